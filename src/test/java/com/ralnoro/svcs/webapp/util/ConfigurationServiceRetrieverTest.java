/*
 * Checks the order in which ConfigurationServiceRetriever looks up a property: a JVM system
 * property first, then the settings of the current application, then the site-wide value. The
 * application is named by ClientApplicationNameHolder, by the servlet context's application-name
 * init parameter, or by setApplicationName. The holder is per thread and the system property is
 * JVM-wide, so clear() resets both after each test to keep other tests unaffected.
 */
package com.ralnoro.svcs.webapp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.svcs.config.client.PropertiesConfigurationService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.MockServletContext;

class ConfigurationServiceRetrieverTest {

	@AfterEach
	void clear() {
		System.clearProperty("color");
		ClientApplicationNameHolder.set(null);
	}

	@Test
	void systemPropertyThenApplicationSettingsThenSiteConfiguration() throws Exception {
		PropertiesConfigurationService config = new PropertiesConfigurationService(new ByteArrayResource(
				"site.color=grey\napp.a.name=A\napp.a.setting.color=red\napp.b.name=B\napp.b.setting.color=blue\n".getBytes()));
		// No application name is set yet, so only the site.color entry can apply, giving grey.
		assertEquals("grey", new ConfigurationServiceRetriever(config).getProperty("color"));

		ClientApplicationNameHolder.set("B");
		ConfigurationServiceRetriever retriever = new ConfigurationServiceRetriever(config);
		assertEquals("blue", retriever.getProperty("color"));
		MockServletContext servletContext = new MockServletContext();
		servletContext.addInitParameter("application-name", "A");
		retriever.setServletContext(servletContext);
		// The init parameter A is expected to win over the holder's B, so app.a's red applies.
		assertEquals("red", retriever.getProperty("color"));
		retriever.setServletContext(new MockServletContext());
		// A later context without the parameter is expected to keep the name A rather than fall
		// back to the holder's B.
		assertEquals("red", retriever.getProperty("color"));
		retriever.setApplicationName("Unknown");
		// A name that matches no app entry gives null rather than the site value grey.
		assertNull(retriever.getProperty("color"));

		System.setProperty("color", "black");
		assertEquals("black", retriever.getProperty("color"));
		System.clearProperty("color");
		// A retriever without a configuration service is expected to return null rather than
		// throw.
		assertNull(new ConfigurationServiceRetriever(null).getProperty("color"));
	}
}
