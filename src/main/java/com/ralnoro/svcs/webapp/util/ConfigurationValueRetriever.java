package com.ralnoro.svcs.webapp.util;

/**
 * Retrieves configured values by name.
 */
public interface ConfigurationValueRetriever {
	/**
	 * @param name the name of the value.
	 * @return the configured value, or <code>null</code> if none is configured.
	 */
	String getProperty(String name);
}
