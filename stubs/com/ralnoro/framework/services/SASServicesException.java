/*
 * Stand-in for the framework's SASServicesException: a platform service could not be reached.
 */
package com.ralnoro.framework.services;

public class SASServicesException extends Exception {
	private static final long serialVersionUID = 1L;

	public SASServicesException(String message) {
		super(message);
	}

	public SASServicesException(Throwable cause) {
		super(cause);
	}
}
