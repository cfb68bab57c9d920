/*
 * Stand-in for the framework's SASServicesFacade: the platform services of a request's session.
 */
package com.ralnoro.framework.services;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.ProfileInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

public abstract class SASServicesFacade {

	public abstract SessionContextInterface getSessionContext(HttpServletRequest request) throws SASServicesException, RemoteException;

	public abstract UserContextInterface getUserContext(HttpServletRequest request) throws SASServicesException;

	public abstract ProfileInterface getProfile(HttpServletRequest request) throws SASServicesException;
}
