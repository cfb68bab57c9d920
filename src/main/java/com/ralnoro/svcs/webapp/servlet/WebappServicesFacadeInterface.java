/*
 * Declares three lookups keyed by the HTTP request: the session context, the user context and the
 * profile of its session. Each may fail with SASServicesException. Only the session context lookup
 * also declares RemoteException, so its callers must handle both.
 */
package com.ralnoro.svcs.webapp.servlet;

import com.ralnoro.framework.services.SASServicesException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.ProfileInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives web applications the platform services of the current request's session.
 */
public interface WebappServicesFacadeInterface {

	SessionContextInterface getSessionContext(HttpServletRequest request) throws SASServicesException, RemoteException;

	UserContextInterface getUserContext(HttpServletRequest request) throws SASServicesException;

	ProfileInterface getProfile(HttpServletRequest request) throws SASServicesException;
}
