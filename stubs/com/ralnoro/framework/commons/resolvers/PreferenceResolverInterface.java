/*
 * Stand-in for the framework's PreferenceResolverInterface: reads and stores the current user's
 * preferences.
 */
package com.ralnoro.framework.commons.resolvers;

import java.util.List;

public interface PreferenceResolverInterface {
	Object getPreferenceValue(String name);

	List getPreferences(String name);

	void setPreference(String name, Object value);
}
