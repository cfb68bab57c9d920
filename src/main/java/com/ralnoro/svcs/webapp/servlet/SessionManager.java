package com.ralnoro.svcs.webapp.servlet;

import com.ralnoro.framework.webapp.servlet.http.SessionManagerInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.LockingException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.ProfileInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SessionManager is responsible for the unlocking and destruction of
 * the SessionContext. The SessionContext should be destroyed when the
 * HttpSession is invalidated.
 * 
 */
public class SessionManager implements SessionManagerInterface, HttpSessionBindingListener, Serializable {
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger= LogManager.getLogger(SessionManager.class);
	
	private SessionContextInterface sessionContext;
	private ServletContext context;
	private Object lockObject;
	private String sessionId;
	
	private static final String AUDIT_LOGON_ACTION = "Logon";
	private static final String AUDIT_LOGOFF_ACTION = "Logoff";

	/**
	 * Constructor for a SessionManager object.
	 * 
	 * @param sessionCtx The SessionContext this manager is responsible for.
	 * @param lockObj The Object that locks the SessionContext. Something held in session.
	 */
	public SessionManager(SessionContextInterface sessionCtx, Object lockObj) {
		this.sessionContext= sessionCtx;
		this.lockObject= lockObj;
	}
	
	public SessionContextInterface getSessionContext() {
		return sessionContext;
	}
	
	public Object getLockObject() {
		return lockObject;
	}
	
	public void valueBound(HttpSessionBindingEvent event) {
		try {
			HttpSession session= event.getSession();
			// The session id and servlet context are captured at binding because destroy still
			// needs them after the object is unbound.
			sessionId= session.getId();
			context= session.getServletContext();

			audit(event, AUDIT_LOGON_ACTION);
		}
		catch (RemoteException re) {
			logger.error(re);
		}
	}
	
	public void valueUnbound(HttpSessionBindingEvent event) {
		destroy();
	}
	
	public void destroy() {
		Map userMap= (Map)context.getAttribute("com.ralnoro.web.UserMap");
		
		if (null != userMap) {
			// Entries in the application-wide user map are keyed by session id.
			userMap.remove(sessionId);
		}
		
		try {
			if (null != sessionContext) {
				UserContextInterface user= sessionContext.getUserContext();
				ProfileInterface profile= user.getProfile();
				// The profile is persisted before unlock and destroy so pending changes are saved
				// while the context still exists. Unlock and destroy run even if persisting fails.
				try {
					profile.persist(null, true);
				} finally {
					// Unlocking uses the same lock object passed to the constructor. If the context
					// stays locked, the LockingException is only logged at debug level and the logoff
					// audit is skipped.
					sessionContext.unlock(getLockObject());
					sessionContext.destroy(10000L);
				}
			}
			
			// Runs even when no session context is held, but not after any exception above.
			audit(AUDIT_LOGOFF_ACTION);
		}
		catch (RemoteException re) {
			logger.error(re);
		}
		catch (LockingException le) {
			logger.debug("SessionContext was still locked. Unable to destroy.");
		}
		catch (ServiceException se) {
		    logger.error(se);
		}
	}
	
	private void audit(HttpSessionBindingEvent event, String action) throws RemoteException {
		String user= (null == sessionContext) ? null : sessionContext.getUserContext().getName();
		logger.info(action + ": user=" + user + ", session=" + sessionId);
	}
	
	private void audit(String action) {
		try {
			audit(null, action);
		}
		catch (RemoteException re) {
			logger.error(re);
		}
	}
}
