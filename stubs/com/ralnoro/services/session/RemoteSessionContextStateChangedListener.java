/*
 * Stand-in for the platform's RemoteSessionContextStateChangedListener: told of a session context's
 * state changes.
 */
package com.ralnoro.services.session;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteSessionContextStateChangedListener extends Remote {
	void contextStateChanged(SessionContextStateChangedEvent event) throws RemoteException;
}
