/*
 * Looks up a named setting by checking JVM system properties first and falling back to a
 * configuration built from the configuration service. The application name that selects which
 * settings are read can come from the servlet context's "application-name" init parameter, from
 * setApplicationName, or, when neither has set it, from ClientApplicationNameHolder on the first
 * lookup. Whichever name is chosen is kept in a field and reused by later calls.
 */
package com.ralnoro.svcs.webapp.util;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.SiteConfiguration;

import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.ServletContextAware;

/**
 * Retrieves any configured value from the configured
 * <code>ConfigurationServiceInterface</code> implementation or from
 * system properties. System properties will trump any site configuration
 * values.
 */
public class ConfigurationServiceRetriever implements ServletContextAware,
        ConfigurationValueRetriever {

    private static final Logger LOGGER = LogManager
            .getLogger(ConfigurationServiceRetriever.class);

    private ConfigurationServiceInterface configurationService;

    private String currentApplicationName;

    @Autowired
    public ConfigurationServiceRetriever(
            ConfigurationServiceInterface configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        String applicationName = null;
        if (null != servletContext) {
            // The name changes only when the init parameter exists; a null context or an absent
            // parameter keeps any name set earlier through setApplicationName.
            if (null != (applicationName = servletContext
                    .getInitParameter("application-name"))) {
                setApplicationName(applicationName);
            }
        }
    }

    public void setApplicationName(String name) {
        currentApplicationName = name;
    }

    @Override
    public String getProperty(String name) {
        // A system property wins over site or application settings: if system property foo holds
        // bar, the result is bar and the configuration service is never consulted.
        String value = System.getProperty(name);

        if (null == value) {
            final SiteConfiguration config = getCurrentConfiguration();
            // The service's site configuration can come back null, so a null result leaves the
            // value null instead of failing.
            if (null != config) {
                value = config.getConfigurationProperty(name);
            }
        }

        return value;
    }

    SiteConfiguration getCurrentConfiguration() {
        if (null == configurationService) {
            LOGGER.warn("No configuration service configured. Cannot obtain site settings.");
            return new SiteConfiguration();
        }

        // The name found here is stored in the field, so the holder is asked again only while it
        // keeps yielding null.
        if (null == currentApplicationName) {
            // attempt to determine the current application
            currentApplicationName = ClientApplicationNameHolder
                    .getBaseApplicationName();
        }

        SiteConfiguration configuration = null;
        if (null == currentApplicationName) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not determine current application name. "
                        + "Using site configuration.");
            }

            configuration = configurationService.getSiteConfiguration();
        } else {
            Properties appSettings = configurationService
                    .getSettings(currentApplicationName);
            // A missing settings object becomes empty Properties so the wrapped configuration
            // always has settings to read.
            if (null == appSettings) {
                appSettings = new Properties();
            }

            configuration = new SiteConfiguration();
            configuration.setConfiguration(appSettings);
        }

        return configuration;
    }
}
