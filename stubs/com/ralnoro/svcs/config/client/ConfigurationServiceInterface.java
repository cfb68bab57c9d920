/*
 * Stand-in for the configuration service client's ConfigurationServiceInterface: the site's and each
 * application's settings, and the applications registered on the site.
 */
package com.ralnoro.svcs.config.client;

import java.util.List;
import java.util.Properties;

public interface ConfigurationServiceInterface {
	Properties getSettings(String application);

	List<ApplicationRegistration> getRegistrations();

	SiteConfiguration getSiteConfiguration();
}
