/*
 * Checks ServletUtil.getTimeoutUrl, which builds the logon manager's timed-out address for a
 * request in the web app that ExampleWebApp starts. The locale comes from LocaleHolder, or else
 * from the request's preferred locale. The query string's own parameters follow the locale and the
 * application name, sorted by name, with the two parameters the URL sets itself replaced. clear()
 * resets the thread's locale and the development-mode system property so that they do not leak
 * into other tests.
 */
package com.ralnoro.svcs.webapp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.svcs.webapp.ExampleWebApp;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

class ServletUtilTest {

	@AfterEach
	void clear() {
		LocaleHolder.set(null);
		System.clearProperty("sas.development.mode");
	}

	@Test
	void timeoutUrlOfTheLogonManagerWithTheRequestsQueryParameters() {
		MockServletContext servletContext = ExampleWebApp.start();
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/page");
		// The query string's locale and application parameters are expected to be replaced by the
		// URL's own values. x%20y is re-encoded as x+y. The posted parameter appears only among
		// the request parameters, not in the query string, so it is left out.
		request.setQueryString("a=1&_locale=xx&b=x%20y&_sasapp=z");
		request.addParameter("a", "1");
		request.addParameter("_locale", "xx");
		request.addParameter("b", "x y");
		request.addParameter("_sasapp", "z");
		request.addParameter("posted", "p");
		LocaleHolder.set(Locale.CANADA_FRENCH);
		assertEquals("http://localhost:8080/SASLogon/TimedOut.do?_locale=fr_CA&_sasapp=Example+Web+App&a=1&b=x+y",
				ServletUtil.getTimeoutUrl(request));

		LocaleHolder.set(null);
		request.addPreferredLocale(Locale.KOREA);
		// With no query string, no request parameters are copied. Development mode instead adds
		// d_host and d_port taken from the mock request: localhost and port 80.
		request.setQueryString(null);
		System.setProperty("sas.development.mode", "true");
		assertEquals("http://localhost:8080/SASLogon/TimedOut.do?_locale=ko_KR&_sasapp=Example+Web+App&d_host=localhost&d_port=80",
				ServletUtil.getTimeoutUrl(request));
	}

	@Test
	void noUrlWithoutWebApplicationContext() {
		// A request without a web application context is expected to give null rather than throw.
		assertNull(ServletUtil.getTimeoutUrl(new MockHttpServletRequest()));
	}
}
