/*
 * Checks error reports built by WebAppErrorReportFactory from a request, both as
 * ErrorHandlingLoggingStrategy writes them to the log and as ErrorReportFormatter lays them out.
 * The constructor builds a servlet context named Reports, a web application context holding a
 * properties configuration service, a session with a user, a services facade and an in-memory
 * metadata service. Each test therefore starts from a request whose application settings, user and
 * metadata all resolve. The tests cover masking and exclusion of sensitive entries, fallbacks when
 * a lookup fails or data is missing, and the layout of 35-column names and 78-column rules.
 */
package com.ralnoro.svcs.webapp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.framework.config.ApplicationRegistration;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.LocalInformationService;
import com.ralnoro.services.session.LocalSessionContext;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.svcs.config.client.PropertiesConfigurationService;
import com.ralnoro.svcs.webapp.LogCapture;
import com.ralnoro.svcs.webapp.servlet.WebappServicesFacade;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

class ErrorReportTest {
	private static final String METADATA_ID = "A5DRX6L4.AP000001";
	private final WebAppErrorReportFactory factory = new WebAppErrorReportFactory();
	private final MockHttpServletRequest request;

	ErrorReportTest() throws Exception {
		MockServletContext servletContext = new MockServletContext();
		servletContext.addInitParameter("application-name", "Reports");
		GenericWebApplicationContext context = new GenericWebApplicationContext(servletContext);
		// app.r is named Reports, which matches the init parameter, so these settings apply to the
		// request. Version.Class names the class whose package supplies the Version row; here that
		// row is 3.17 ( 3.17.0 ), the specification version followed by the implementation
		// version.
		context.registerBean(PropertiesConfigurationService.class, new ByteArrayResource(("app.r.name=Reports\n"
				+ "app.r.setting.Version.Class=org.apache.commons.lang3.StringUtils\n"
				+ "app.r.setting.WebApp.ExcludedErrorAttributesList=/excluded-error-attributes.txt\n"
				+ "app.r.setting.App.ProductName=Reporting\napp.r.setting.Locale.DefaultLocale=en_GB\n").getBytes()));
		context.refresh();
		// The context is registered as the root web application context so that lookups starting
		// from the servlet context find the configuration service.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		request = new MockHttpServletRequest(servletContext, "POST", "/page");
		LocalUserContext user = new LocalUserContext("u1", null);
		// The session holds a session context for user u1, plus the user id and name attributes.
		// The report reads these for its reference prefix and its User name row.
		request.getSession().setAttribute("com.ralnoro.services.session.SessionContextInterface", new LocalSessionContext(user));
		request.getSession().setAttribute("sas.framework.userid", "u1");
		request.getSession().setAttribute("sas.framework.user.name", "Alice");
		factory.setServicesFacade(new WebappServicesFacade());
		LocalInformationService metadata = new LocalInformationService();
		metadata.add(METADATA_ID, "Sales", "Table");
		factory.setInformationService(metadata);
	}

	/**
	 * Pads the name to 35 columns before the colon; for example "name" gets 31 spaces. A name of
	 * exactly 35 characters gets none, and a longer one makes repeat throw, so callers pass names
	 * already cut to 35.
	 */
	private static String row(String name, String value) {
		return name + " ".repeat(35 - name.length()) + ": " + value + "\n";
	}

	@Test
	void reportFromRequestIsLoggedComplete() {
		// The User-Agent value is expected to give a browser type and a version cut to three
		// parts: 120.0.6099.71 becomes 120.0.6099.
		request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.71 Safari/537.36");
		request.setAttribute("table", METADATA_ID);
		// A plain Object is not serializable, so its value is expected to show as (not
		// serializable) rather than as its text.
		request.setAttribute("handler", new Object());
		request.setAttribute("secret.key", "s");
		request.getSession().setAttribute("PWD", "s3cret");
		request.setAttribute("form.FILTERED", "f");
		// The pwd value is expected to be masked as eight asterisks, while userPassword stays
		// visible. Masking therefore matches the whole name, not any name that contains
		// "password".
		request.addParameter("pwd", "hunter2");
		request.addParameter("userPassword", "shown");
		request.addParameter("name", "Al");
		request.addParameter("form.internal", "i");
		StringWriter log = LogCapture.of(ErrorHandlingLoggingStrategy.class);
		ErrorReport report = factory.newReport(request, new IllegalStateException("boom"));
		new ErrorHandlingLoggingStrategy().report(report);
		String text = log.toString();

		assertTrue(text.startsWith("ERROR Error Report\n \nGenerated: "));
		// The reference is the session's user id, an underscore, then the report id.
		assertTrue(text.contains("Reference: u1_" + report.getId() + "\n"));
		assertTrue(text.contains("An error occurred in the application Reports.\n \nException\n \nboom\njava.lang.IllegalStateException: boom\n\tat "));
		assertTrue(text.contains("Application Information for Reports:"));
		assertTrue(text.contains(row("Product name", "Reporting")));
		assertTrue(text.contains(row("Software component name", "Reports")));
		assertTrue(text.contains(row("Version", "3.17 ( 3.17.0 )")));
		assertTrue(text.contains(row("Browser type", "Chrome")));
		assertTrue(text.contains(row("Browser version", "120.0.6099")));
		assertTrue(text.contains(row("Client address", "127.0.0.1")));
		assertTrue(text.contains(row("User name", "Alice")));
		// A section heading is followed by \n\r and a rule of 78 equals signs. Rows appear sorted
		// by name, with a rule of 78 dashes after each row.
		assertTrue(text.contains("Form Parameters:\n\r" + "=".repeat(78) + "\n" + row("name", "Al") + "-".repeat(78) + "\n"
				+ row("pwd", "********") + "-".repeat(78) + "\n" + row("userPassword", "shown")));
		assertTrue(text.contains(row("handler", "(not serializable)")));
		assertTrue(text.contains(row("table", METADATA_ID + " (Sales, Table)")));
		assertTrue(text.contains(row("Session id", request.getSession().getId())));
		assertTrue(text.contains(row("sas.framework.userid", "u1")));
		assertTrue(text.contains("System Properties:"));
		assertTrue(text.contains(row("java.version", System.getProperty("java.version"))));
		// Excluded attributes and parameters must not appear even by name, and the session's PWD
		// value must not appear anywhere in the log.
		assertFalse(text.contains("secret.key") || text.contains("FILTERED") || text.contains("form.internal") || text.contains("s3cret"));
		// Each report gets a new id, even when built from the same request.
		assertNotEquals(report.getId(), factory.newReport(request, null).getId());
	}

	@Test
	void failedMetadataLookupAndMissingUser() {
		// A search that always throws, so the metadata lookup for the table attribute fails.
		factory.setInformationService((user, filter) -> {
			throw new ServiceException("down");
		});
		request.getSession().removeAttribute("sas.framework.userid");
		request.setAttribute("table", METADATA_ID);
		ErrorReport report = factory.newReport(request, new RuntimeException());
		// The failure is expected to be folded into the attribute's value, with the exception
		// message, instead of aborting the report.
		assertEquals(METADATA_ID + " (metadata unavailable: down)", report.getRequestAttributes().get("table"));
		// Without the userid session attribute, the user id falls back to (no user).
		assertEquals("(no user)", report.getUserId());
		// A bare request has no web application context, so no configuration service is found and
		// the settings are null.
		assertNull(factory.newReport(new MockHttpServletRequest(), null).getSettings());
	}

	@Test
	void formatterSortsCutsAndWrapsRowsAndShowsNoneForEmptySection() {
		ErrorReport report = new ErrorReport(new RuntimeException("x"));
		Map<String, String> attributes = new HashMap<String, String>();
		// The rows sort as B, then the 40-character name, then b, because uppercase sorts before
		// lowercase. The long name is cut to 35 characters. The 95-character value wraps into
		// lines of 40, 40 and 15 characters, and each continuation line is indented 37 spaces: the
		// 35-column name plus ": ".
		attributes.put("b", "v".repeat(95));
		attributes.put("B", "1");
		attributes.put("a".repeat(40), "2");
		report.setRequestAttributes(attributes);
		// The URL row is expected to show the URL followed by the IP URL in parentheses.
		report.setRegistration(new ApplicationRegistration() {
			public String getUrl() {
				return "http://web:8080/r";
			}

			public String getIPUrl() {
				return "http://127.0.0.1/r";
			}
		});
		String text = new ErrorReportFormatter(Locale.ENGLISH) {
			@Override
			protected void formatFooter() {
				// The overridden footer shows that formatSection is available to subclasses; an
				// empty map prints None under the heading.
				formatSection("Extra", new HashMap<String, String>());
			}
		}.format(report);
		String rule = "-".repeat(78) + "\n";
		assertTrue(text.contains(row("B", "1") + rule + row("a".repeat(35), "2") + rule
				+ row("b", "v".repeat(40)) + " ".repeat(37) + "v".repeat(40) + "\n" + " ".repeat(37) + "v".repeat(15) + "\n" + rule));
		assertTrue(text.contains("Extra:\n\r" + "=".repeat(78) + "\nNone\n"));
		// This report has no settings, so there is no version class and the Version row is empty.
		assertTrue(text.contains(row("Version", "")));
		assertTrue(text.contains(row("URL", "http://web:8080/r (http://127.0.0.1/r)")));
		// With a null exception, both the message line and the stack trace line print null.
		assertTrue(new ErrorReportFormatter(Locale.ENGLISH).format(new ErrorReport(null)).contains("Exception\n \nnull\nnull\n"));
	}
}
