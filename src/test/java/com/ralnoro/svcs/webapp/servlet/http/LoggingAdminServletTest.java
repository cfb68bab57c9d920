/*
 * Drives LoggingAdminServlet through service() with mock GET and POST requests against the test
 * log4j configuration, where the root logger is WARN. Form rows are named _cN: _c0 is the root,
 * and the higher numbers are the configured loggers in name order. Log4j is reconfigured before
 * and after every test so that levels set by a POST do not reach other tests.
 */
package com.ralnoro.svcs.webapp.servlet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.security.web.csrf.DefaultCsrfToken;

class LoggingAdminServletTest {
	private final LoggingAdminServlet servlet = new LoggingAdminServlet();

	@BeforeEach
	@AfterEach
	void init() throws Exception {
		((LoggerContext) LogManager.getContext(false)).reconfigure();
		servlet.init(new MockServletConfig());
	}

	/**
	 * Params come in name, value pairs; for example, ("_c0", "DEBUG") sends _c0=DEBUG, and an odd
	 * count throws ArrayIndexOutOfBoundsException. The CSRF token is set as the _csrf request
	 * attribute, which the page echoes in a hidden field.
	 */
	private String call(String method, String role, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/logging");
		request.setServletPath("/logging");
		request.addUserRole(role);
		request.setAttribute("_csrf", new DefaultCsrfToken("X-CSRF-TOKEN", "_csrf", "token-1"));
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response.getContentAsString();
	}

	@Test
	void listsRootAndConfiguredLoggersWithTheirLevelChecked() throws Exception {
		String page = call("GET", "ROLE_ADMIN");
		assertTrue(page.contains("<input type=\"hidden\" name=\"_csrf\" value=\"token-1\" />"));
		assertTrue(page.contains(">Root</td>"));
		assertTrue(page.contains("name=_c0 value=\"WARN\" checked>"));
		// the example's loggers, sorted by name, after the root
		assertTrue(page.indexOf(">com.ralnoro.svcs.webapp.servlet.listeners</td>") < page.indexOf(">org.apache.http.impl.conn</td>"));
		// The rows after the root show each logger's configured level, for example DEBUG for _c3
		// and INFO for _c4.
		assertTrue(page.contains("name=_c3 value=\"DEBUG\" checked>"));
		assertTrue(page.contains("name=_c4 value=\"INFO\" checked>"));
	}

	@Test
	void refusesUserWithoutAdminRoleAndChangesNothing() throws Exception {
		// A non-admin POST gets only the refusal text and no table, and the root level stays WARN.
		String page = call("POST", "ROLE_USER", "_c0", "DEBUG");
		assertTrue(page.contains("You are not authorized to manage logging levels"));
		assertFalse(page.contains("<table"));
		assertEquals(Level.WARN, LogManager.getRootLogger().getLevel());
	}

	@Test
	void postChangesLevelsOfRootAndLoggersAndAddsNewLogger() throws Exception {
		// _c1 is the first configured logger by name. The new logger's name is trimmed before it
		// is added.
		String page = call("POST", "ROLE_ADMIN", "_c0", "ERROR", "_c1", "TRACE", "newLogger", " a.b.New ", "newLevel", "INFO");
		assertEquals(Level.ERROR, LogManager.getRootLogger().getLevel());
		assertEquals(Level.TRACE, LogManager.getLogger("com.ralnoro.svcs.webapp.resolvers").getLevel());
		// Setting the root level does not add a logger config named Root.
		assertFalse(configuredLoggers().contains("Root"));
		assertTrue(configuredLoggers().contains("a.b.New"));
		assertTrue(page.contains(">a.b.New</td>"));

		int before = configuredLoggers().size();
		// A blank new logger name adds nothing.
		call("POST", "ROLE_ADMIN", "newLogger", "  ", "newLevel", "INFO");
		assertEquals(before, configuredLoggers().size());
		// rows sent without a level fall back to WARN
		assertEquals(Level.WARN, LogManager.getLogger("com.ralnoro.svcs.webapp.resolvers").getLevel());
	}

	private static java.util.Set<String> configuredLoggers() {
		return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getLoggers().keySet();
	}
}
