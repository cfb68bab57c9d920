/*
 * Stand-in for the platform's information service Filter: an attribute, a condition and a value to
 * compare it with.
 */
package com.ralnoro.services.information;

public class Filter {
	private final String attribute;
	private final int condition;
	private final String value;

	public Filter(String attribute, int condition, String value) {
		this.attribute = attribute;
		this.condition = condition;
		this.value = value;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}
}
