/*
 * Stand-in for the platform's InformationServiceInterface: searches the metadata that a user may see.
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.List;

public interface InformationServiceInterface {
	List search(UserContextInterface user, Filter filter) throws ServiceException, RemoteException;
}
