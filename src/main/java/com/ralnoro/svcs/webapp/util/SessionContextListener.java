package com.ralnoro.svcs.webapp.util;

import com.ralnoro.services.session.RemoteSessionContextStateChangedListener;
import com.ralnoro.services.session.SessionContextStateChangedEvent;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Remote listener that invalidates the HTTP session and unexports itself
 * when the session context reports the matching state change.
 */
public class SessionContextListener extends UnicastRemoteObject implements RemoteSessionContextStateChangedListener
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger(SessionContextListener.class);
    
    // an instance of the session
	private HttpSession session = null;

	/**
	 * Constructor
	 * @param session the session
	 * @throws RemoteException
	 */
	public SessionContextListener(HttpSession session)
		throws RemoteException
    {
    	// The superclass constructor has already exported this object for remote calls. This is
    	// why it can throw RemoteException.
    	this.session = session;
    }
     
	/* (non-Javadoc)
	 * @see com.ralnoro.services.session.RemoteSessionContextStateChangedListener#contextStateChanged(com.ralnoro.services.session.SessionContextStateChangedEvent)
	 */
	public void contextStateChanged(SessionContextStateChangedEvent event) 
		throws RemoteException
	{
		// Only state change 2 is acted on. All other events are ignored.
		if(2 == event.getStateChange())
		{
			try
			{
				// Invalidating an already invalidated session throws, and the exception is caught
				// so unexporting still happens.
				session.invalidate();
			}
			catch(Exception e)   
			{
				if(logger.isDebugEnabled())
				{
					logger.debug("Exception occurred when destroying HttpSession.", e);
				}
			}
			
			try
			{
				// With force set to true, unexporting proceeds even while calls such as this one
				// are in progress.
				unexportObject(this, true);
			}
			catch(Exception e)   
			{
				if(logger.isDebugEnabled())
				{
					logger.debug("Exception occurred while unexporting listener.", e);
				}
			}
			
			// A repeated event then fails on the null session, but that exception is caught and
			// logged at debug.
			session = null;
		}
	}
}
