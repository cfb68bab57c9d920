/*
 * Stand-in for the preferences service client's SASPreferences: the current user's preferences.
 */
package com.ralnoro.svcs.prefs.client;

public interface SASPreferences {
	String getPreference(String name, String defaultValue);

	void setPreference(String name, String value);
}
