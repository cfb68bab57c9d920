/*
 * Stand-in for the configuration service client's SiteConfiguration: a set of configuration settings.
 */
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public class SiteConfiguration {
	private Properties configuration = new Properties();

	public void setConfiguration(Properties p) {
		configuration = p;
	}

	public String getConfigurationProperty(String name) {
		return configuration.getProperty(name);
	}
}
