/*
 * Stand-in for the platform's ServiceException: a platform service refused a call.
 */
package com.ralnoro.services;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
