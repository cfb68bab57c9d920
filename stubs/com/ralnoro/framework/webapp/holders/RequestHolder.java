/*
 * Stand-in for the framework's RequestHolder: holds the request being served by the current thread.
 */
package com.ralnoro.framework.webapp.holders;

import javax.servlet.ServletRequest;

public class RequestHolder {
	private static final ThreadLocal<ServletRequest> request = new ThreadLocal<ServletRequest>();

	public static ServletRequest getRequest() {
		return request.get();
	}

	public static void set(ServletRequest r) {
		request.set(r);
	}
}
