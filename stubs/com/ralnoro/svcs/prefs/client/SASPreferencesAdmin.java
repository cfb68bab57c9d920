/*
 * Stand-in for the preferences service client's SASPreferencesAdmin: any user's preferences.
 */
package com.ralnoro.svcs.prefs.client;

public interface SASPreferencesAdmin {
	String getPreference(String userId, String name, String defaultValue);
}
