/*
 * Resolves user preferences and the user's locale for the current request. Preferences are read
 * and written as attributes of the user's profile, under a profile name taken from the application
 * settings. When the profile yields nothing, the value comes from those same settings. Every read
 * or write gets the profile through getProfile. That method fetches the profile from the injected
 * services facade and refreshes it at most once per request, first persisting any change that
 * setPreference flagged as dirty in the session. The request comes from RequestHolder, and
 * setServices must be called before any lookup.
 */
package com.ralnoro.svcs.webapp.resolvers;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.framework.commons.resolvers.LocaleResolverInterface;
import com.ralnoro.framework.commons.resolvers.PreferenceResolverInterface;
import com.ralnoro.framework.webapp.helpers.FrameworkHelper;
import com.ralnoro.framework.webapp.holders.RequestHolder;
import com.ralnoro.framework.webapp.resolvers.BasicPreferenceResolver;
import com.ralnoro.services.user.ProfileInterface;
import com.ralnoro.svcs.webapp.servlet.WebappServicesFacadeInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SASPreferenceResolver extends BasicPreferenceResolver implements PreferenceResolverInterface, LocaleResolverInterface {

	private static final String DEFAULT_PROFILE_NAME = "SAS";
	private static final Logger logger = LogManager.getLogger(SASPreferenceResolver.class);
	private WebappServicesFacadeInterface services;
	
	public void setServices(WebappServicesFacadeInterface srvcs) {
		services= srvcs;
	}
	
	private ProfileInterface getProfile(HttpServletRequest request) {
		ProfileInterface profile= null;
		
		try {
			/* Refresh the profile only once per request */
			profile= services.getProfile(request);
			// This request attribute records that the current request has already refreshed the
			// profile, so later lookups in the same request reuse the profile as it is.
			Object o= request.getAttribute("sas.framework.ProfileRefreshed");
			if (null == o) {
				// setPreference sets this session flag after a write. Because it lives in the
				// session, it outlasts the request, so the next request saves the change before
				// reloading.
				if (null != request.getSession().getAttribute("sas.framework.ProfileDirty")) {
					/* Persist pending changes first so the refresh does not discard them */
					profile.persist(null, true);
					request.getSession().removeAttribute("sas.framework.ProfileDirty");
				}
				profile.refresh();
				request.setAttribute("sas.framework.ProfileRefreshed", Boolean.TRUE);
			}
		} catch (Exception e) {
			// On any failure, including a missing services facade or session, only a warning is
			// logged, and the method returns whatever profile it had obtained, which may be null.
			if (logger.isWarnEnabled()) logger.warn("A profile cannot be obtained for the current user, which is only valid before a user is authenticated.");
		}
		
		return profile;
	}
	
	/**
	 * Returns "SAS" only when no settings exist; with settings it returns the App.ProfileKey
	 * value, which is null if that key is absent.
	 */
	private String getProfileName(HttpServletRequest request) {
		Properties settings= FrameworkHelper.getApplicationSettings(request);
		
		if (null == settings) {
			if (logger.isWarnEnabled()) logger.warn("Unable to retrieve settings for the application, using a default profile name of '" + DEFAULT_PROFILE_NAME + "'.");
			return DEFAULT_PROFILE_NAME;
		}
	
		return settings.getProperty("App.ProfileKey");
	}
	
	@Override
	protected Object getPreference(String name) {
		HttpServletRequest request= (HttpServletRequest)RequestHolder.getRequest();
		String preference= null;
		Properties settings= FrameworkHelper.getApplicationSettings(request);
		
		try {
			// A null profile makes the getAttribute call throw, which the catch turns into a
			// warning and a null preference, so the settings fallback below still applies.
			ProfileInterface pi= getProfile(request);
			String profileName= getProfileName(request);
			preference= pi.getAttribute(profileName, name);
		} catch (Exception e) {
			if (logger.isWarnEnabled()) logger.warn("A profile cannot be obtained for the current user, which is only valid before a user is authenticated.");
		}
		
		if (null == preference && null != settings) {
			// Used both when the profile has no value and when it could not be read, if there are
			// settings.
			preference= settings.getProperty(name);
		}
		
		return preference;
	}

	public List getPreferences(String name) {
		HttpServletRequest request= (HttpServletRequest)RequestHolder.getRequest();
		List l= null;
		Properties settings= FrameworkHelper.getApplicationSettings(request);
		
		try {
			ProfileInterface pi= getProfile(request);
			String profileName= getProfileName(request);
			l= pi.getAttributes(profileName, name);
		} catch (Exception e) {
			if (logger.isWarnEnabled()) logger.warn("A profile cannot be obtained for the current user, which is only valid before a user is authenticated.");
		}
	
		// Returns null, never an empty list, when neither the profile nor the settings hold the
		// name, or there are no settings. A setting yields a one-element list.
		if (null == l && null != settings) {
			String preference= settings.getProperty(name);
			if (null != preference) {
				l= new ArrayList();
				l.add(preference);
			}
		}

		return l;
	}

	public void setPreference(String name, Object value) {
		HttpServletRequest request= (HttpServletRequest)RequestHolder.getRequest();
		ProfileInterface pi= getProfile(request);
		String profileName= getProfileName(request);
		
		try {
			// A null value removes the attribute. A collection calls addAttribute once per
			// element, each converted with String.valueOf. Any other value replaces the attribute
			// with its string form.
			if (null == value) {
				pi.removeAttribute(profileName, name);
			} else if (value instanceof Collection) {
				Collection c= (Collection)value;
			
				for (Iterator it= c.iterator(); it.hasNext();) {
					pi.addAttribute(profileName, name, String.valueOf(it.next()));
				}
			} else {
				pi.setAttribute(profileName, name, String.valueOf(value));
			}
			
			// Flags the session so that the first getProfile call of the next request persists the
			// change before refreshing.
			request.getSession().setAttribute("sas.framework.ProfileDirty", Boolean.TRUE);
		} catch (Exception e) {
			// Any failure is rethrown unchecked with the name and value, including the one raised
			// when getProfile returned no profile.
			throw new RuntimeException("Unable to store object in profile, name=" + name + ", value=" + value);
		}
	}
	
	/**
	 * Takes the first non-null of the LocaleHolder locale, the current request's locale and the
	 * JVM default, so the result is never null.
	 */
	public Locale getUserLocale() {
		Locale locale= LocaleHolder.getLocale();
		
		if ((null == locale) && (null != RequestHolder.getRequest())) {
			if (logger.isInfoEnabled()) logger.info("LocaleHolder doesn't currently contain a locale, using a request based one.");
			locale= RequestHolder.getRequest().getLocale();
		}
		
		if (null == locale) {
			if (logger.isInfoEnabled()) logger.info("LocaleHolder doesn't currently contain a locale, using the default of the VM.");
			locale= Locale.getDefault();
		}
		
		return locale;
	}

}
