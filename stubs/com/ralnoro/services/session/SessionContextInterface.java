/*
 * Stand-in for the platform's SessionContextInterface: a user's platform session.
 */
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

public interface SessionContextInterface {
	UserContextInterface getUserContext() throws RemoteException;

	void unlock(Object lockObject) throws LockingException;

	void destroy(long timeout) throws ServiceException;
}
