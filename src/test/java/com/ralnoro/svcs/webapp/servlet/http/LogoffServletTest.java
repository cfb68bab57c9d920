/*
 * Runs LogoffServlet as the /logoff bean of a DispatcherServlet over the example web app's root
 * context. It checks the redirect to the logon manager's logout address and the invalidation of
 * the session. The root context is started once for the class, and each test inits a new
 * dispatcher so that setter changes to the LogoffServlet bean stay within that test.
 */
package com.ralnoro.svcs.webapp.servlet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.svcs.webapp.ExampleWebApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.DispatcherServlet;

class LogoffServletTest {
	private static MockServletContext servletContext;
	private final DispatcherServlet dispatcher = new DispatcherServlet();
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	private MockHttpServletRequest request;
	private MockHttpSession session;
	private LogoffServlet logoff;

	@BeforeAll
	static void startExample() {
		servletContext = ExampleWebApp.start();
	}

	@BeforeEach
	void startDispatcher() throws Exception {
		dispatcher.init(new MockServletConfig(servletContext, "logoff"));
		logoff = dispatcher.getWebApplicationContext().getBean("/logoff", LogoffServlet.class);
		request = new MockHttpServletRequest(servletContext, "GET", "/logoff");
		request.setServletPath("/logoff");
		// The session exists before the request so that its invalidation can be checked
		// afterwards.
		session = (MockHttpSession) request.getSession();
	}

	@AfterEach
	void clear() {
		SecurityContextHolder.clearContext();
		LocaleHolder.set(null);
	}

	@Test
	void redirectsToLogonManagerWithParametersAndInvalidatesSession() throws Exception {
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", "admin"));
		logoff.setRedirectUrl("http://localhost:8080/after");
		request.addParameter("_locale", "fr_CA");
		request.addParameter("disable.logon", "true");
		dispatcher.service(request, response);
		// _locale passes the request's fr_CA through, and _sasapp is the application-name context
		// parameter, form-encoded. The user id is the authenticated name, disable.logon is passed
		// on, and the redirect URL is percent-encoded.
		assertEquals("http://localhost:8080/SASLogon/logout?_locale=fr_CA&_sasapp=Example+Web+App"
				+ "&sas.framework.userid=admin&disable.logon=true&_redirect_url=http%3A%2F%2Flocalhost%3A8080%2Fafter",
				response.getRedirectedUrl());
		assertTrue(session.isInvalid());
	}

	@Test
	void invalidatesThroughExecutorWithResolverLocaleAndUnknownUser() throws Exception {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Collects tasks instead of running them, so the session stays valid until the test runs
		// the task.
		logoff.setExecutor(tasks::add);
		LocaleHolder.set(Locale.GERMANY);
		// The malformed _locale value is ignored in favour of the resolver's de_DE. With no
		// authentication the user id is <unknown>, and no redirect URL is added when none is set.
		request.addParameter("_locale", "!");
		dispatcher.service(request, response);
		assertEquals("http://localhost:8080/SASLogon/logout?_locale=de_DE&_sasapp=Example+Web+App"
				+ "&sas.framework.userid=%3Cunknown%3E", response.getRedirectedUrl());
		assertFalse(session.isInvalid());
		tasks.get(0).run();
		assertTrue(session.isInvalid());
	}
}
