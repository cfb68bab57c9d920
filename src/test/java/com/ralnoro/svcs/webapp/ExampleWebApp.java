/*
 * Each call builds a new mock servlet context and a new root context, so tests that share one keep
 * the returned context in a static field.
 */
package com.ralnoro.svcs.webapp;

import javax.servlet.ServletContextEvent;

import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;

/**
 * Starts the root context of the example web application in example/, on a mock servlet context
 * with the context parameters of its web.xml.
 */
public class ExampleWebApp {

	public static MockServletContext start() {
		MockServletContext servletContext = new MockServletContext("file:example");
		servletContext.addInitParameter("application-name", "Example Web App");
		servletContext.addInitParameter("MultiThreadedHttpConnectionManagerListenerSleepTime", "1");
		// Calling the listener by hand builds the root WebApplicationContext and stores it as a
		// servlet context attribute, where WebApplicationContextUtils finds it.
		new ContextLoaderListener().contextInitialized(new ServletContextEvent(servletContext));
		return servletContext;
	}
}
