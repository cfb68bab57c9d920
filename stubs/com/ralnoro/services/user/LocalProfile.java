/*
 * Stand-in for the platform's profile store: changes stand apart from the saved copy until persist,
 * and refresh reloads the saved copy.
 */
package com.ralnoro.services.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalProfile implements ProfileInterface {
	private Map<String, List<String>> saved = new HashMap<String, List<String>>();
	private Map<String, List<String>> current = new HashMap<String, List<String>>();

	@Override
	public synchronized String getAttribute(String profileKey, String name) {
		List<String> values = current.get(key(profileKey, name));
		return (null == values) ? null : values.get(0);
	}

	@Override
	public synchronized List getAttributes(String profileKey, String name) {
		List<String> values = current.get(key(profileKey, name));
		return (null == values) ? null : new ArrayList<String>(values);
	}

	@Override
	public synchronized void setAttribute(String profileKey, String name, String value) {
		removeAttribute(profileKey, name);
		addAttribute(profileKey, name, value);
	}

	@Override
	public synchronized void addAttribute(String profileKey, String name, String value) {
		current.computeIfAbsent(key(profileKey, name), k -> new ArrayList<String>()).add(value);
	}

	@Override
	public synchronized void removeAttribute(String profileKey, String name) {
		current.remove(key(profileKey, name));
	}

	@Override
	public synchronized void persist(Object context, boolean force) {
		saved = copy(current);
	}

	@Override
	public synchronized void refresh() {
		current = copy(saved);
	}

	private static String key(String profileKey, String name) {
		return profileKey + "/" + name;
	}

	private static Map<String, List<String>> copy(Map<String, List<String>> attributes) {
		Map<String, List<String>> copy = new HashMap<String, List<String>>();
		attributes.forEach((k, v) -> copy.put(k, new ArrayList<String>(v)));
		return copy;
	}
}
