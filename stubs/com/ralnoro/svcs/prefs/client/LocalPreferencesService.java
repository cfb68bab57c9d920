/*
 * Stand-in for the preferences server: keeps each user's preferences in memory. The current user is
 * the name of the Spring Security authentication.
 */
package com.ralnoro.svcs.prefs.client;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class LocalPreferencesService implements SASPreferences, SASPreferencesAdmin {
	private final Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();

	@Override
	public String getPreference(String name, String defaultValue) {
		return getPreference(currentUser(), name, defaultValue);
	}

	@Override
	public synchronized String getPreference(String userId, String name, String defaultValue) {
		String value = users.getOrDefault(userId, new HashMap<String, String>()).get(name);
		return (null == value) ? defaultValue : value;
	}

	/**
	 * A null value removes the preference.
	 */
	@Override
	public synchronized void setPreference(String name, String value) {
		Map<String, String> values = users.computeIfAbsent(currentUser(), u -> new HashMap<String, String>());
		if (null == value) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	private static String currentUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return (null == authentication) ? null : authentication.getName();
	}
}
