/*
 * Tests ConfigServiceTrustedUrlOracle built from a properties configuration. The whitelist and
 * blacklist are settings of app r, the application the servlet context names. The logon manager's
 * registered internal and external addresses are trusted as well. System properties with the list
 * names replace both configured lists, so they are cleared after every test.
 */
package com.ralnoro.svcs.webapp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.svcs.config.client.PropertiesConfigurationService;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.MockServletContext;

class ConfigServiceTrustedUrlOracleTest {
	/**
	 * bad.example.com is in both lists and comes out untrusted, so the blacklist wins. Hosts match
	 * case-insensitively, as Internal.Host shows.
	 */
	private static final String CONFIG = "app.r.name=Reports\n"
			+ "app.r.setting.Trusted.Whitelist=*.good.example.com, example.org/app/, https://secure.example.net:8443/x, bad.example.com\n"
			+ "app.r.setting.Trusted.Blacklist=bad.example.com, http://evil.example.com/admin/\n"
			+ "app.l.name=Logon Manager 9.4\napp.l.host=Internal.Host\napp.l.port=8080\n"
			+ "app.l.externalProtocol=https\napp.l.externalHost=www.example.com\napp.l.externalPort=443\n";

	private static ConfigServiceTrustedUrlOracle oracle() throws Exception {
		PropertiesConfigurationService config = new PropertiesConfigurationService(new ByteArrayResource(CONFIG.getBytes()));
		ConfigurationServiceRetriever retriever = new ConfigurationServiceRetriever(config);
		MockServletContext servletContext = new MockServletContext();
		servletContext.addInitParameter("application-name", "Reports");
		retriever.setServletContext(servletContext);
		ConfigServiceTrustedUrlOracle oracle = new ConfigServiceTrustedUrlOracle("Trusted.Whitelist", "Trusted.Blacklist", retriever);
		oracle.setConfigurationService(config);
		return oracle;
	}

	private static void assertTrusted(ConfigServiceTrustedUrlOracle oracle, boolean trusted, String... urls) {
		for (String url : urls) {
			assertEquals(trusted, oracle.isUrlTrusted(url), url);
		}
	}

	@AfterEach
	void clearSystemProperties() {
		System.clearProperty("Trusted.Whitelist");
		System.clearProperty("Trusted.Blacklist");
	}

	@Test
	void trustsConfiguredAndRegisteredUrlsUnlessBlacklisted() throws Exception {
		ConfigServiceTrustedUrlOracle oracle = oracle();
		// The logon manager's external and internal addresses are trusted, the internal one only
		// with its port 8080.
		assertTrusted(oracle, true, "https://www.example.com/SASLogon/x", "https://www.example.com:443/", "http://internal.host:8080/a",
				"http://example.org/app/page");
		assertTrusted(oracle, false, "http://internal.host/a", "http://bad.example.com", "http://bad.example.com/page",
				"https://bad.example.com:8443/page", "http://evil.example.com/admin/users", "http://other.example.com/");
		oracle.addTrustedUrl("other.example.com");
		assertTrusted(oracle, true, "http://other.example.com/");
	}

	@Test
	void patternRules() throws Exception {
		ConfigServiceTrustedUrlOracle oracle = oracle();
		// A leading *. also matches the bare domain and deeper subdomains. A pattern without a
		// port accepts only the scheme's default port, so :8080 fails. Path patterns match
		// case-sensitively as prefixes that include the trailing slash. The full URL pattern
		// rejects both /x/y and the http scheme. The host is taken from the parsed URL, so
		// matching text in the query does not count.
		assertTrusted(oracle, true, "http://good.example.com", "https://a.b.GOOD.example.com:443/x", "http://EXAMPLE.org/app/",
				"https://secure.example.net:8443/x");
		assertTrusted(oracle, false, "http://notgood.example.com/", "http://good.example.com:8080/", "http://example.org/App/page",
				"http://example.org/app", "https://secure.example.net:8443/x/y", "http://secure.example.net:8443/x",
				"http://evil.example.com/admin", "http://evil.com?.good.example.com");
		// A wildcard inside a host is refused, and a blacklist pattern is refused even with a
		// leading wildcard.
		assertThrows(IllegalArgumentException.class, () -> oracle.addTrustedUrl("a.*.example.com"));
		assertThrows(IllegalArgumentException.class, () -> oracle.addBlacklistedPattern("*.example.com"));
	}

	@Test
	void systemPropertiesReplaceTheConfiguredLists() throws Exception {
		// bad.example.com is now trusted because the JVM blacklist holds only example.org.
		// good.example.com is not trusted because the configured whitelist is gone. The registered
		// logon address stays trusted, and the blank entry is kept as given.
		System.setProperty("Trusted.Whitelist", "jvm.example.com, ,bad.example.com");
		System.setProperty("Trusted.Blacklist", "example.org");
		ConfigServiceTrustedUrlOracle oracle = oracle();
		assertTrusted(oracle, true, "http://jvm.example.com/", "http://bad.example.com/", "http://internal.host:8080/");
		assertTrusted(oracle, false, "http://good.example.com/", "http://example.org/app/page");
		assertEquals(List.of("jvm.example.com", " ", "bad.example.com"), oracle.getJvmWhitelistedPatterns());
	}

	@Test
	void badEntryFailsOnlyTheFirstCheck() throws Exception {
		System.setProperty("Trusted.Whitelist", "a.*.example.com");
		ConfigServiceTrustedUrlOracle oracle = oracle();
		assertThrows(IllegalArgumentException.class, () -> oracle.isUrlTrusted("http://internal.host:8080/"));
		assertTrusted(oracle, true, "http://internal.host:8080/");
	}
}
