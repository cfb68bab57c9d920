/*
 * Stand-in for the framework's LocaleUtil: turns locale text such as "fr_CA" into a Locale.
 */
package com.ralnoro.framework.commons.util;

import java.util.Locale;

public class LocaleUtil {

	/**
	 * @return the locale named by the text, or null where the text names no locale.
	 */
	public static Locale getLocaleFromString(String s) {
		if (null == s || !s.trim().matches("[A-Za-z]{2,8}([_-][A-Za-z0-9]+){0,2}")) {
			return null;
		}
		String[] parts = s.trim().split("[_-]");
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}
}
