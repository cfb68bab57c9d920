package com.ralnoro.svcs.webapp.resolvers;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.framework.commons.resolvers.LocaleResolverInterface;
import com.ralnoro.framework.webapp.holders.RequestHolder;
import com.ralnoro.framework.webapp.resolvers.BasicPreferenceResolver;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.prefs.client.SASPreferences;
import com.ralnoro.svcs.prefs.client.SASPreferencesAdmin;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.LocaleResolver;

/**
 * A preferences resolver backed by the preferences and configuration services.
 * Configuration settings supply the default value of each preference.
 */
public class PreferenceResolver extends BasicPreferenceResolver implements LocaleResolverInterface, LocaleResolver {
	private static final Logger logger = LogManager.getLogger(PreferenceResolver.class);
	
	private SASPreferences preferences;			//The SASPreferences client used to retrieve user preferences
	private SASPreferencesAdmin preferencesAdmin;
	private ConfigurationServiceInterface configService;
	
	/**
	 * Called by Spring to inject the preferences implementation.
	 */
	@Autowired
	public void setPreferences(SASPreferences _preferences) {
		preferences= _preferences;
	}
	
	/**
	 * Called by Spring to inject the SASPreferencesAdmin implementation.
	 */
	@Autowired
	public void setPreferencesAdmin(SASPreferencesAdmin _preferencesAdmin) {
		preferencesAdmin= _preferencesAdmin;
	}
	
	/**
	 * Called by Spring to inject the ConfigurationService implementation.
	 */
	@Autowired
	public void setConfigurationService(ConfigurationServiceInterface cs) {
		configService= cs;
	}
	
	@Override
	protected Object getPreference(String name) {
		// The application's configuration setting of the same name is passed as the default value.
		// A name missing from the settings passes null as the default.
		Properties p= configService.getSettings(getApplicationName());
		return preferences.getPreference(name, p.getProperty(name));
	}
	
	/**
	 * Same lookup as above, but for the given user through the admin client instead of the current
	 * user's preferences.
	 */
	public String getPreference(String userid, String name) {
		Properties p= configService.getSettings(getApplicationName());
		return preferencesAdmin.getPreference(userid, name, p.getProperty(name));
	}
	
	/**
	 * Gets the <code>List</code> of preferences for the specified name.
	 * @param name The name of the preference to retrieve.
	 * @return The <code>List</code> of preferences for the specified name.
	 */
	public List getPreferences(String name) {
		Object preference= getPreference(name);
		// Always a one-element immutable list, even when the preference is null, because
		// singletonList accepts a null element.
		return Collections.singletonList(preference);
	}

	public void setPreference(String name, Object value) {
		// Only String values are accepted; any other type throws ClassCastException. A null value
		// passes the cast.
		preferences.setPreference(name, (String)value);
	}

	public Locale getUserLocale() {
		// Fallback order is the held locale, then the current request's locale, then the JVM
		// default. The result is never null.
		Locale locale= LocaleHolder.getLocale();
		
		if ((null == locale) && (null != RequestHolder.getRequest())) {
			if (logger.isInfoEnabled()) logger.info("LocaleHolder doesn't currently contain a locale, using a request based one.");
			locale= RequestHolder.getRequest().getLocale();
		}
		
		if (null == locale) {
			if (logger.isInfoEnabled()) logger.info("LocaleHolder doesn't currently contain a locale, using the default of the VM.");
			locale= Locale.getDefault();
		}
		
		return locale;
	}
	
	private String getApplicationName() {
		String application= ClientApplicationNameHolder.get();
		
		// With no client application name held for the thread, settings are read under this fixed
		// name.
		if (null == application) {
			application = "SAS Application Infrastructure";
		}
		
		return application;
	}

	public Locale resolveLocale(HttpServletRequest request) {
		// Both locale interfaces resolve through the same fallback chain, so Spring and the
		// framework see the same locale.
		return getUserLocale();
	}

	public void setLocale(HttpServletRequest request, HttpServletResponse response,
			Locale l) {
		// A null locale leaves the held locale unchanged, and the response is never written to.
		if (l!=null) {
			LocaleHolder.set(l);
		}
	}

}
