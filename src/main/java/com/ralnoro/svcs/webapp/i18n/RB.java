/*
 * Looks up texts in this package's Resources bundle. Every lookup goes through getString(key,
 * locale), which turns a null locale into the JVM default before asking ResourceBundle. get
 * differs only in answering a missing key with the key itself. formatString differs only in
 * running the text through MessageFormat in that same locale.
 */
package com.ralnoro.svcs.webapp.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the localized texts of this library, held in the Resources bundle of this package.
 */
public class RB {
	private static final String BUNDLE_NAME = "com.ralnoro.svcs.webapp.i18n.Resources";

	/**
	 * @param key the key of the text.
	 * @return the text in the JVM default locale.
	 * @throws MissingResourceException if the bundle has no such key.
	 */
	public static String getString(String key) {
		return getString(key, Locale.getDefault());
	}

	/**
	 * @param key the key of the text.
	 * @param locale the locale of the text; <code>null</code> for the JVM default.
	 * @return the text in the given locale.
	 * @throws MissingResourceException if the bundle has no such key.
	 */
	public static String getString(String key, Locale locale) {
		// ResourceBundle caches loaded bundles, so fetching the bundle on each call does not
		// reread it. The lookup falls back through parent locales before it throws.
		return ResourceBundle.getBundle(BUNDLE_NAME, orDefault(locale)).getString(key);
	}

	/**
	 * @param key the key of the text.
	 * @param locale the locale of the text; <code>null</code> for the JVM default.
	 * @return the text in the given locale, or the key itself if the bundle has no such key.
	 */
	public static String get(String key, Locale locale) {
		try {
			return getString(key, locale);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * @param key the key of a <code>MessageFormat</code> pattern.
	 * @param locale the locale of the text; <code>null</code> for the JVM default.
	 * @param args the arguments of the pattern.
	 * @return the pattern in the given locale, formatted with the arguments.
	 */
	public static String formatString(String key, Locale locale, Object... args) {
		// Unlike get, a missing key throws here. The locale is resolved again so that numbers and
		// dates in the arguments follow the text's locale.
		return new MessageFormat(getString(key, locale), orDefault(locale)).format(args);
	}

	private static Locale orDefault(Locale locale) {
		return (null == locale) ? Locale.getDefault() : locale;
	}
}
