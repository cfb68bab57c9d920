package com.ralnoro.svcs.webapp.util;

import com.ralnoro.framework.commons.util.VersionInfo;
import com.ralnoro.framework.services.SASServicesException;
import com.ralnoro.framework.webapp.helpers.FrameworkHelper;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.servlet.util.ClientInfo;
import com.ralnoro.svcs.webapp.i18n.RB;
import com.ralnoro.svcs.webapp.servlet.WebappServicesFacadeInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Helper class for creating ErrorReport objects in generic SAS web applications.
 */
public class WebAppErrorReportFactory {

     /** The resource bundle key is built off this leader ... */
    private static final String RB_KEY = "WebAppErrorReportFactory.";

    /** List of names to exclude from any of the ServletRequest, session or HTTP Parameters */
    private static final String EXCLUDED_ERROR_ATTRIBUTES_LIST = "WebApp.ExcludedErrorAttributesList";
    
    /** Wildcard for parameter names */
    private static final String WILDCARD = "*";
    
    /** Text to replace actual password value with */
    private static final String HIDE_PASSWORD_TEXT = "********";
    
    /** List of password parmaters - MUST BE IN THIS SEQUENCE - binary search */
    private static final String PASSWORDS[] = { "PASSWD", "PASSWORD", "PW", "PWD", "PX" };
    /**
     * Marks a missing value. It is compared against String.valueOf output, which turns a null
     * reference into "null".
     */
    private static final String NULL = "null";

    /** Services used to resolve metadata ids */
    private WebappServicesFacadeInterface services;
    private InformationServiceInterface isi;

    /**
     * Called to inject the services facade object
     *
     * @param s the facade object
     */
    public void setServicesFacade(WebappServicesFacadeInterface s) {
      services=s;
    }

    /**
     * Called to inject the IS.
     *
     * @param i the instance of the IS
     */
    public void setInformationService(InformationServiceInterface i) {
      this.isi=i;
    }

    /**
     * Helper method that handles populating an ErrorReport object while creating a new object
     * instance.
     *
     * @param request the current ServletRequest object
     * @param t the associated throwable instance
     *
     * @return - the new ErrorReport instance
     */

	public ErrorReport newReport(HttpServletRequest request, Throwable t) {	        
      // Return variable ...
        ErrorReport report = new ErrorReport(t);
     // Populate the type attribute, WebApp uses the application key
      report.setType(FrameworkHelper.getApplicationKey(request));
        
        // Configuration artifacts for WebApp ...
        report.setConfig(FrameworkHelper.getApplicationConfiguration(request));
        Properties settings = FrameworkHelper.getApplicationSettings(request);
        report.setSettings(settings);
        // Built before any loop, because the same list filters request attributes, form parameters
        // and session attributes.
        List excludes=initializeExcludedAttributes(settings);
        setVersionAndBuildDate(report,settings,request);

        // Pull data from the request
        report.setHostIP(request.getRemoteAddr());
        ClientInfo ci = new ClientInfo(request);
        report.setBrowserType(ci.getBrowserType());
        report.setBrowserVersion(ci.getBrowserVersion());
        HashMap requestAttributes = new HashMap();
        for(Enumeration names=request.getAttributeNames();names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if(exclude(name,excludes)) { continue; }
            Object attribute = request.getAttribute(name);
            String value = NULL;
            try {
              // Objects that are not Serializable get a placeholder text instead of their string
              // form. A toString that throws also gets the placeholder.
              if(attribute instanceof Serializable) {
                value = String.valueOf(attribute);
                // Values whose string form is "null" are left out of the map entirely.
                if (!NULL.equals(value)) {
                  if (null!=value) value= omitPasswords(name,value);
                  requestAttributes.put(name, normalize(request,value));
                }
              } else {
                requestAttributes.put(name, RB.getString(RB_KEY + "not.serial.txt"));
              }
            } catch (Exception e) {
              requestAttributes.put(name, RB.getString(RB_KEY + "not.serial.txt"));
            }
        }
        report.setRequestAttributes(requestAttributes);

        // Iterate over the HTTP form parameters, skipping excluded names
        HashMap httpParameters = new HashMap();
        for(Enumeration names=request.getParameterNames();names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if(exclude(name,excludes)) { continue; }
            // Only the first value of a multi-valued parameter is recorded.
            String value = request.getParameter(name);
            if (null!=value) {
              value= omitPasswords(name,value);
              httpParameters.put(name, normalize(request,value));
            }
        }
        report.setHttpFormParameters(httpParameters);

        // Pull data from the session
        HttpSession session = request.getSession();
        report.setSessionId(session.getId());
        Date date = new Date(session.getCreationTime());
        report.setSessionCreateTime(date.toString());
        date = new Date(session.getLastAccessedTime());
        report.setSessionLastAccessedTime(date.toString());
        HashMap sessionAttributes = new HashMap();
        for(Enumeration names=session.getAttributeNames();names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if(exclude(name,excludes)) { continue; }
            Object attribute = session.getAttribute(name);
            String value=NULL;
            try {
              if(attribute instanceof Serializable) {
                value = String.valueOf(attribute);
                if (!NULL.equals(value)) {
                  value= omitPasswords(name,value);
                  sessionAttributes.put(name, normalize(request,value));
                }
              } else {
                sessionAttributes.put(name, RB.getString(RB_KEY + "not.serial.txt"));
              }
            } catch (Exception e) {
              sessionAttributes.put(name, RB.getString(RB_KEY + "not.serial.txt"));
            }
          }
        report.setSessionAttributes(sessionAttributes);

        // Pull user data and update the report
        String userid = (String) session.getAttribute(
                "sas.framework.userid");
        // A missing user id or name is shown as the localized no-user text, never as null.
        if ( null == userid ) {
            userid = RB.getString(RB_KEY + "no.user.txt");
        }
        report.setUserId(userid);

        String username = (String) session.getAttribute(
                "sas.framework.user.name");
        if ( null == username ) {
            username = RB.getString(RB_KEY + "no.user.txt");
        }
        report.setUserName(username);

        // And done
        return report;
    }

    /**
      * Helper method to set WebApp version and build date attributes on the
      * ErrorReport object
      *
      * @param report
      * @param settings
      * @param request
      */

    private void setVersionAndBuildDate(ErrorReport report, Properties settings, HttpServletRequest request) {
      // Set version info ...
      VersionInfo versionInfo=null;
      // If there are no settings, the property is absent or the class cannot be found, the version
      // and build date are left unset rather than failing the report.
      String versionClassName=(null==settings) ? null : settings.getProperty("Version.Class");
      if (null!=versionClassName) {
        try {
          versionInfo=VersionInfo.getVersionInfo(versionClassName);
        } catch (ClassNotFoundException e) {
        }
      }
      if (null!=versionInfo) {
        // Reads as "build version ( implementation version )".
        report.setAppVersion(versionInfo.getBuildVersion() + " ( " +
            versionInfo.getImplementationVersion() + " )");
        report.setAppBuildDate(versionInfo.getBuildDateString(
                FrameworkHelper.getUserLocale(request)));
      }
    }

    /**
      * Helper to convert p'word values to *****
      *
      * @param name - the parameter or attribute name
      * @param value - the host value (string)
      * @return - the "normalized" (no p'words) value
      */
    private String omitPasswords(String name, String value) {
      name=name.toUpperCase();
      // Matching is exact and case-insensitive because the name is upper-cased first. PASSWORDS
      // must stay in ascending order, or the binary search can miss entries. So "pwd" is masked,
      // but "userPassword" or "PASSWORD2" are not.
      if (0<=Arrays.binarySearch(PASSWORDS,name)) {
        return HIDE_PASSWORD_TEXT;
      }
      return value;
    }

    /**
      * Helper method used to normalize values stored in hash maps. It will convert 17-byte Strings
      * to Metadata objects, when possible.
      * 
      * Also, this is where we convert null to "null".
      *
      * @param request the request object
      * @param value the current value
      *
      * @return the value (either the same that came in, or a more descriptive one).
      */
     private String normalize(HttpServletRequest request, String value) {

       // null? return "null"
       if (null==value) {
         return NULL;
       }

       // null string? return "null"
       if (NULL.equals(value.trim())) {
         return NULL;
       }

       // Length 17 ...
       if (17!=value.length()) {
         return value;
       }

       // Dot in right place >:^)
       if ('.'!=value.charAt(8)) {
         return value;
       }

       // OK, possible metadata id
       Locale locale=FrameworkHelper.getUserLocale(request);
       String retValue=value;

       // The lookup needs both the facade and the information service. If either is unset, or
       // there is no session or user context, the value is kept as is. If the search finds several
       // matches, only the first one's name and type are used.
       if (null != services) {
         try {
           SessionContextInterface sci=services.getSessionContext(request);
           if (null!=sci) {
             UserContextInterface uci = sci.getUserContext();
             if (null!=uci && null!=isi) {
               Filter filter = new Filter("Id",0,value);
               List items=isi.search(uci,filter);
               if ((null!=items)&&(items.size()>0)) {
                 MetadataInterface mi=(MetadataInterface)items.get(0);
                 retValue=RB.formatString(RB_KEY + "normalized.metadata.fmt.txt",locale,retValue,
                                           mi.getName(), mi.getType());
               }
             }
           }
         } catch (IllegalStateException e) {
           retValue= createMetadataExceptionMessage(retValue,e.getMessage(),locale);
         } catch (RemoteException e) {
           retValue= createMetadataExceptionMessage(retValue,e.getMessage(),locale);
         } catch (ServiceException e) {
           retValue= createMetadataExceptionMessage(retValue,e.getMessage(),locale);
         } catch (SASServicesException e) {
           retValue= createMetadataExceptionMessage(retValue,e.getMessage(),locale);
         }
       }

       // The return value ...
       return retValue;
     }

     /**
       * Helper method used by normalize()
       *
       * @param value
       * @param exceptionMsg
       * @param l
       *
       * @return - new value to be stored on the hash map
       */
     private String createMetadataExceptionMessage(String value, String exceptionMsg, Locale l) {
       // The message receives the original value and the exception text, in that order.
       return RB.formatString(RB_KEY + "metadata.unavailable.fmt.txt",l,
                                 new Object[] {value,exceptionMsg});
     }

    /**
      * Helper method that  sets up the inital list of excluded attributes and parameters.
      * <p>
      *
      * A file named by the property <b>WebApp.ExcludedErrorAttributesList</b> is read
      * <em>iff</em> this property is found in the configurations Properties object.
      *
      * @param settings the properties object
      */

    private List initializeExcludedAttributes(Properties settings) {
      List attributes = new ArrayList();
      // Do exclude the Old WebApp common items
      attributes.add("com.ralnoro.web.EXCEPTION");
      attributes.add("com.ralnoro.web.primary.menubar");
      attributes.add("com.ralnoro.web.secondary.menubar");
      attributes.add("Error.Already.Processed");
      // Do exclude the new WebApp error form items
      attributes.add("*.FILTERED");
      BufferedReader br=null;

      // Back yourself into a corner ...
      if (null==settings) {
        return attributes;
      }

      // With no list configured, only the built-in exclusions apply.
      if (!settings.containsKey(EXCLUDED_ERROR_ATTRIBUTES_LIST)) {
        return attributes;
      }

      // Was an attribute list specified, open and read in names
      String attrResource=settings.getProperty(EXCLUDED_ERROR_ATTRIBUTES_LIST);
      try {
        // A relative resource name resolves against this class's package, and a leading "/" makes
        // it classpath-absolute.
        InputStream instr= WebAppErrorReportFactory.class.getResourceAsStream(attrResource);
        // Don't die if an invalid resource was specified
        if (null==instr) { return attributes; }

        // Resource is valid, read it in ...
        String str;
        br=new BufferedReader(new InputStreamReader(instr));
        while (null!=(str=br.readLine())) {
          // Each line becomes an entry as it stands, with no trimming, so stray spaces stop exact
          // matches.
          attributes.add(str);
        }
        br.close();

      } catch (Exception e) {
        // Do nothing - just return whatever we have right now
      } finally {
        if (null!=br) {
          try { br.close(); } catch (IOException e) { }
        }
      }
      // Return the list ...
      return attributes;
    }

    /**
     * Helper method that determines if parameters and attributes are to be excluded
     * from the error report object.
     *
     * @param name the name of the attribute or parameter
     * @param excludedNames list of parameters excluded
     *
     * @return - true iff this parameter/attribute will not be added to the
     *           error report
     */
    private boolean exclude(String name, List excludedNames) {
        // Exact match?
        if (excludedNames.contains(name)) {
            return true;
        }
        // Check for wildcards
        for (Iterator i=excludedNames.iterator();i.hasNext();) {
            String ex=(String)i.next();
            // A leading "*" makes the entry a suffix match, so "*.FILTERED" excludes any name
            // ending in ".FILTERED". A trailing "*" makes it a prefix match. A lone "*" empties to
            // "", which every name starts and ends with, so it excludes everything.
            if ((ex.startsWith(WILDCARD))&&(name.endsWith(ex.substring(1)))) { return true; }
            if ((ex.endsWith(WILDCARD))&&(name.startsWith(ex.substring(0,ex.length()-1)))) {
              return true;
            }
        }
        return false;
    }

}
