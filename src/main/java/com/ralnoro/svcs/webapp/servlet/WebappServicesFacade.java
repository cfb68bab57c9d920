/*
 * Looks up the session context, user context and profile that are kept as attributes of the HTTP
 * session, for callers such as the preference resolver. getProfile builds on getUserContext. Both
 * context getters log an error naming the application key and return null when their attribute is
 * absent.
 */
package com.ralnoro.svcs.webapp.servlet;

import com.ralnoro.framework.services.SASServicesException;
import com.ralnoro.framework.services.SASServicesFacade;
import com.ralnoro.framework.webapp.helpers.FrameworkHelper;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.ProfileInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebappServicesFacade extends SASServicesFacade implements WebappServicesFacadeInterface {

	private static final Logger logger= LogManager.getLogger(WebappServicesFacade.class);
	
	public static final String DEFAULT_PR_DAV_REPOSITORY = "DAV";
	

	@Override
	public SessionContextInterface getSessionContext(HttpServletRequest request) throws SASServicesException, RemoteException {
		HttpSession session= request.getSession();

		if (null == session) {
			return null;
		}
		
		// The attribute key is the interface's fully qualified name; a missing value is logged,
		// not thrown, so callers must handle a null result.
		SessionContextInterface sessionContext= (SessionContextInterface)session.getAttribute("com.ralnoro.services.session.SessionContextInterface");
		
		if (null == sessionContext) {
			logger.error("Unable to return session context; check the configuration of this application (" +
				FrameworkHelper.getApplicationKey(request) + ") to ensure that it has a LocalPlatformServicesFilter defined.");
		}
		
		return sessionContext;
	}
	
	@Override
	public UserContextInterface getUserContext(HttpServletRequest request) throws SASServicesException {
		HttpSession session= request.getSession();

		if (null == session) {
			return null;
		}
		
		UserContextInterface uci= (UserContextInterface)session.getAttribute("sasUserContext_s");
		
		if (null == uci) {
			logger.error("Unable to return user context; check the configuration of this application (" +
				FrameworkHelper.getApplicationKey(request) + ") to ensure that it has a LocalPlatformServicesFilter defined.");
		}
		
		return uci;
	}		
	
	@Override
	public ProfileInterface getProfile(HttpServletRequest request) throws SASServicesException {
		ProfileInterface pi= null;
		
		try {
			UserContextInterface userContext= null;
			
			// A null request skips the lookup and so ends in the same SASServicesException as a
			// missing user context.
			if( null != request ){
				userContext = getUserContext(request);
			} 
			if (null == userContext) {
				throw new SASServicesException("Unable to obtain a user context.");
			}
			pi= userContext.getProfile(); 
    }
    catch (RemoteException re) {
      // A request carrying an alertRequest parameter suppresses the error log, but the failure is
      // still wrapped and thrown in every case.
      if(request.getParameter( "alertRequest" ) == null){
    	  logger.error(re);
      }
      throw new SASServicesException(re);
    }
    return pi;
  }	
	

	
}
