/*
 * Stand-in for the framework's LocaleResolverInterface: resolves the current user's locale.
 */
package com.ralnoro.framework.commons.resolvers;

import java.util.Locale;

public interface LocaleResolverInterface {
	Locale getUserLocale();
}
