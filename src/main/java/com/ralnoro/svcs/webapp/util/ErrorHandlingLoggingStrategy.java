/*
 * Formats each error report in a locale chosen from the report's settings and writes the text to
 * the Log4j logger at error level.
 */
package com.ralnoro.svcs.webapp.util;

import com.ralnoro.framework.commons.util.LocaleUtil;

import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Report errors to the configured Log4j logger.
 */
public class ErrorHandlingLoggingStrategy implements ErrorHandlingInterface {
	/**
	 * Logger for reporting errors.
	 */
	private static final Logger logger = LogManager
			.getLogger(ErrorHandlingLoggingStrategy.class);

	@Override
	public void report(ErrorReport report) {
		Properties settings = report.getSettings();
		Locale locale = Locale.getDefault();
		// The JVM default locale applies unless the settings contain a "Locale.DefaultLocale" key,
		// whose value LocaleUtil converts.
		if (settings.containsKey("Locale.DefaultLocale")) {
			final String siteLocaleSetting = settings.getProperty("Locale.DefaultLocale");
			locale = LocaleUtil.getLocaleFromString(siteLocaleSetting);
		}
		
		ErrorReportFormatter textFormatter = new ErrorReportFormatter(locale);
		logger.error(textFormatter.format(report));
	}
}
