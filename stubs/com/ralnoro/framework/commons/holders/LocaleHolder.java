/*
 * Stand-in for the framework's LocaleHolder: holds the user's locale for the current thread.
 */
package com.ralnoro.framework.commons.holders;

import java.util.Locale;

public class LocaleHolder {
	private static final ThreadLocal<Locale> locale = new ThreadLocal<Locale>();

	public static Locale getLocale() {
		return locale.get();
	}

	public static void set(Locale l) {
		locale.set(l);
	}
}
