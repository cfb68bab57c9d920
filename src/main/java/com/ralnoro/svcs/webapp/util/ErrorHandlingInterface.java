package com.ralnoro.svcs.webapp.util;

/**
 * Handles the error reports of a web application.
 */
public interface ErrorHandlingInterface {
	/**
	 * Reports an error.
	 * 
	 * @param report the report of the error.
	 */
	void report(ErrorReport report);
}
