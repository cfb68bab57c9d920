/*
 * Checks that the listener shuts down the PoolingHttpClientConnectionManager of the root web
 * application context when the servlet context is destroyed. isShutDown probes a pool by asking it
 * for a connection. A live pool returns a pending request without connecting, while a shut-down
 * one throws IllegalStateException.
 */
package com.ralnoro.svcs.webapp.servlet.listeners;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.svcs.webapp.ExampleWebApp;

import javax.servlet.ServletContextEvent;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

class MultiThreadedHttpConnectionManagerListenerTest {

	/**
	 * The same event is passed to both calls, as a container would do for one servlet context.
	 */
	private static void startAndStop(MockServletContext servletContext) {
		MultiThreadedHttpConnectionManagerListener listener = new MultiThreadedHttpConnectionManagerListener();
		ServletContextEvent event = new ServletContextEvent(servletContext);
		listener.contextInitialized(event);
		listener.contextDestroyed(event);
	}

	private static boolean isShutDown(PoolingHttpClientConnectionManager pool) {
		try {
			pool.requestConnection(new HttpRoute(new HttpHost("localhost")), null);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	void shutsDownTheOnlyPoolOfTheExample() {
		// The example defines exactly one pool, so it is found by type.
		MockServletContext servletContext = ExampleWebApp.start();
		PoolingHttpClientConnectionManager pool = WebApplicationContextUtils.getWebApplicationContext(servletContext)
				.getBean(PoolingHttpClientConnectionManager.class);
		assertFalse(isShutDown(pool));
		startAndStop(servletContext);
		assertTrue(isShutDown(pool));
	}

	@Test
	void fallsBackToBeanNameWhenThereAreTwoPools() {
		MockServletContext servletContext = new MockServletContext();
		servletContext.addInitParameter("MultiThreadedHttpConnectionManagerListenerSleepTime", "0");
		GenericWebApplicationContext context = new GenericWebApplicationContext(servletContext);
		// With two pools, lookup by type is ambiguous, so the listener picks the bean named
		// com.ralnoro.svcs.httpConnectionManager and leaves other running.
		context.registerBean("other", PoolingHttpClientConnectionManager.class);
		context.registerBean("com.ralnoro.svcs.httpConnectionManager", PoolingHttpClientConnectionManager.class);
		context.refresh();
		// Stored under the root attribute so that WebApplicationContextUtils finds it, as it would
		// after ContextLoaderListener ran.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		startAndStop(servletContext);
		assertTrue(isShutDown(context.getBean("com.ralnoro.svcs.httpConnectionManager", PoolingHttpClientConnectionManager.class)));
		assertFalse(isShutDown(context.getBean("other", PoolingHttpClientConnectionManager.class)));
	}
}
