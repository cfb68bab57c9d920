/*
 * Stand-in for the configuration server: reads the site's settings, each application's settings and
 * the registrations from a properties file, and builds external addresses from the registrations.
 *
 * site.<setting>=value                   a site setting
 * app.<id>.name=Application Name         an application, known by the id within the file
 * app.<id>.setting.<setting>=value       one of its settings
 * app.<id>.protocol, .host, .port        where it is deployed; an application with a host is registered
 * app.<id>.externalProtocol, .externalHost, .externalPort
 *                                        how browsers reach it, the internal values where absent
 * app.<id>.contextRoot=/root             its context root
 */
package com.ralnoro.svcs.config.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class PropertiesConfigurationService implements ConfigurationServiceInterface, UrlGeneratorInterface {
	private final Properties site = new Properties();
	private final Map<String, Properties> settings = new HashMap<String, Properties>();
	private final Map<String, ApplicationRegistration> registrations = new HashMap<String, ApplicationRegistration>();

	public PropertiesConfigurationService(Resource file) throws IOException {
		Properties p = PropertiesLoaderUtils.loadProperties(file);
		Map<String, String> names = new HashMap<String, String>();
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("site.")) {
				site.setProperty(key.substring(5), p.getProperty(key));
			} else if (key.startsWith("app.") && key.endsWith(".name")) {
				names.put(key.substring(4, key.length() - 5), p.getProperty(key));
			}
		}
		for (Map.Entry<String, String> app : names.entrySet()) {
			String prefix = "app." + app.getKey() + ".";
			Properties s = new Properties();
			for (String key : p.stringPropertyNames()) {
				if (key.startsWith(prefix + "setting.")) {
					s.setProperty(key.substring(prefix.length() + 8), p.getProperty(key));
				}
			}
			settings.put(app.getValue(), s);
			String host = p.getProperty(prefix + "host");
			if (null != host) {
				String protocol = p.getProperty(prefix + "protocol", "http");
				String port = p.getProperty(prefix + "port", "80");
				registrations.put(app.getValue(), new ApplicationRegistration(protocol, host, Integer.parseInt(port),
						p.getProperty(prefix + "externalProtocol", protocol), p.getProperty(prefix + "externalHost", host),
						Integer.parseInt(p.getProperty(prefix + "externalPort", port)), p.getProperty(prefix + "contextRoot", "")));
			}
		}
	}

	/**
	 * @return the application's settings, empty for an application the file does not name.
	 */
	@Override
	public Properties getSettings(String application) {
		Properties s = settings.get(application);
		return (null == s) ? new Properties() : s;
	}

	@Override
	public List<ApplicationRegistration> getRegistrations() {
		return new ArrayList<ApplicationRegistration>(registrations.values());
	}

	@Override
	public SiteConfiguration getSiteConfiguration() {
		SiteConfiguration configuration = new SiteConfiguration();
		configuration.setConfiguration(site);
		return configuration;
	}

	/**
	 * @throws IllegalArgumentException where the application is not registered.
	 */
	@Override
	public String generateExternalUrl(String application, String path, String parameters) {
		ApplicationRegistration r = registrations.get(application);
		if (null == r) {
			throw new IllegalArgumentException("Application not registered: " + application);
		}
		String url = r.getExternalProtocol() + "://" + r.getExternalHost() + ":" + r.getExternalPort() + r.getContextRoot() + "/" + path;
		return (null == parameters || parameters.isEmpty()) ? url : url + "?" + parameters;
	}
}
