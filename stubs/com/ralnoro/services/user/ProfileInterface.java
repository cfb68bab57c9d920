/*
 * Stand-in for the platform's ProfileInterface: a user's stored attributes, grouped under profile
 * keys.
 */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;

import java.util.List;

public interface ProfileInterface {
	String getAttribute(String profileKey, String name);

	List getAttributes(String profileKey, String name);

	void setAttribute(String profileKey, String name, String value);

	void addAttribute(String profileKey, String name, String value);

	void removeAttribute(String profileKey, String name);

	void persist(Object context, boolean force) throws ServiceException;

	void refresh();
}
