/*
 * Stand-in for the framework's ClientApplicationNameHolder: holds the name of the client
 * application for the current thread.
 */
package com.ralnoro.framework.commons.holders;

public class ClientApplicationNameHolder {
	private static final ThreadLocal<String> name = new ThreadLocal<String>();

	public static String get() {
		return name.get();
	}

	public static String getBaseApplicationName() {
		return name.get();
	}

	public static void set(String applicationName) {
		name.set(applicationName);
	}
}
