package com.ralnoro.svcs.webapp.servlet.listeners;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Shuts down a <code>PoolingHttpClientConnectionManager</code> upon
 * application undeployment.
 *
 * <p>This implementation makes certain assumptions:
 * <ul>
 * <li>The application context of the web application includes a
 * <code>PoolingHttpClientConnectionManager</code>, either as the only bean of
 * that type or registered under the bean name
 * "com.ralnoro.svcs.httpConnectionManager"</li>
 * </ul>
 * </p>
 *
 * <p>Further, the {@link #contextInitialized(ServletContextEvent)} method will
 * retrieve a servlet context initialization parameter named
 * "MultiThreadedHttpConnectionManagerListenerSleepTime" to configure the
 * listener. The value of this parameter must be a string that can be parsed to
 * an integer. This integer represents the number of seconds to sleep after
 * shutting down the <code>PoolingHttpClientConnectionManager</code>.
 * The listener will assume a default sleep time of one second if this
 * parameter is not present.</p>
 */
public class MultiThreadedHttpConnectionManagerListener implements
		ServletContextListener {
	/** Log4j Logger. */
	private static final Logger logger = 
			LogManager.getLogger(MultiThreadedHttpConnectionManagerListener.class);
	
	/** Parameter name for configuring the sleep time. */
	private static final String SLEEP_TIME_PARAMETER_NAME = 
			"MultiThreadedHttpConnectionManagerListenerSleepTime";

	/**
	 * Number of seconds to sleep after shutting down the
	 * <code>PoolingHttpClientConnectionManager</code>.
	 */
	private int sleepTime = 1;

	/**
	 * Reads the optional sleep setting once at startup. An absent parameter keeps the default of
	 * one second. A value that is not an integer makes parseInt throw NumberFormatException out of
	 * this method.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		final String sSleepTime = event.getServletContext()
				.getInitParameter(SLEEP_TIME_PARAMETER_NAME);

		if (null != sSleepTime) {
			sleepTime = Integer.parseInt(sSleepTime);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("sleepTime= " + sleepTime + " second(s)");
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		final boolean debugEnabled = logger.isDebugEnabled();
		if (debugEnabled) {
			logger.debug("Shutting down MultiThreadedHttpConnectionManager.");
		}

		// get application context from servlet context
		final WebApplicationContext applicationContext = WebApplicationContextUtils
				.getWebApplicationContext(event.getServletContext());

		// first look for the http connection manager by implementation class,
		// then by bean name if more than one such bean exists
		PoolingHttpClientConnectionManager httpConnectionManager = null;
		// Without a root web application context there is no manager to shut down, but the wait
		// below still runs.
		if (applicationContext != null) {
			// Only the several-candidates case falls back to the bean name; any other lookup
			// failure is not caught here.
			try {
				// retrieve by implementation class
				httpConnectionManager = applicationContext.getBean(
						PoolingHttpClientConnectionManager.class);
			} catch (final NoUniqueBeanDefinitionException e) {
				// fallback to using the bean name
				httpConnectionManager = applicationContext.getBean(
						"com.ralnoro.svcs.httpConnectionManager", PoolingHttpClientConnectionManager.class);
			}
		}
		if (httpConnectionManager != null) {
			httpConnectionManager.shutdown();
		}

		try {
			// Seconds become milliseconds in int arithmetic, so a setting of 5 waits 5000 ms. The
			// wait runs whether or not a manager was found.
			Thread.sleep(sleepTime * 1000);
		} catch (InterruptedException e) {
			// An interrupt only ends the wait early; the method still completes normally.
			logger.warn("Sleep Interrupted: " + e);
		}
		if (debugEnabled) {
			logger.debug("MultiThreadedHttpConnectionManagerListener finished sleeping.");
		}
	}
}
