/*
 * Stand-in for the platform's UserContextInterface: a signed-on user.
 */
package com.ralnoro.services.user;

import java.rmi.RemoteException;

public interface UserContextInterface {
	ProfileInterface getProfile() throws RemoteException;

	String getName() throws RemoteException;
}
