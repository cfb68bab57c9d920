/*
 * Stand-in for the framework's FrameworkHelper: the application's key, settings, configuration and
 * user locale for a request, from its servlet context, the configuration service bean of its web
 * application context, and LocaleHolder.
 */
package com.ralnoro.framework.webapp.helpers;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.framework.config.ApplicationConfiguration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class FrameworkHelper {

	public static String getApplicationKey(HttpServletRequest request) {
		return request.getServletContext().getInitParameter("application-name");
	}

	/**
	 * @return the application's settings, or null without a configuration service.
	 */
	public static Properties getApplicationSettings(HttpServletRequest request) {
		WebApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());
		ConfigurationServiceInterface service = (null == ac) ? null : ac.getBeanProvider(ConfigurationServiceInterface.class).getIfAvailable();
		return (null == service) ? null : service.getSettings(getApplicationKey(request));
	}

	/**
	 * @return the application's configuration, or null without a configuration service.
	 */
	public static ApplicationConfiguration getApplicationConfiguration(HttpServletRequest request) {
		Properties settings = getApplicationSettings(request);
		return (null == settings) ? null : new ApplicationConfiguration(getApplicationKey(request), settings);
	}

	public static Locale getUserLocale(HttpServletRequest request) {
		return LocaleHolder.getLocale();
	}
}
