/*
 * Tests SASPreferenceResolver over the example web app's root context, reading and writing a
 * LocalProfile reached through the session's user context. JUnit creates a new instance per test,
 * so each test gets a new resolver, profile and session. newRequest begins the next request of the
 * same session and sets it in RequestHolder, which the resolver reads.
 */
package com.ralnoro.svcs.webapp.resolvers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.framework.webapp.holders.RequestHolder;
import com.ralnoro.services.user.LocalProfile;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.svcs.webapp.ExampleWebApp;
import com.ralnoro.svcs.webapp.servlet.WebappServicesFacade;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

class SASPreferenceResolverTest {
	private static MockServletContext servletContext;
	private final SASPreferenceResolver resolver = new SASPreferenceResolver();
	private final LocalProfile profile = new LocalProfile();
	private final MockHttpSession session = new MockHttpSession();

	@BeforeAll
	static void startExample() {
		servletContext = ExampleWebApp.start();
	}

	@BeforeEach
	void signOn() {
		resolver.setServices(new WebappServicesFacade());
		// The facade looks for the user context under this session attribute.
		session.setAttribute("sasUserContext_s", new LocalUserContext("alice", profile));
		newRequest(servletContext);
	}

	@AfterEach
	void clear() {
		RequestHolder.set(null);
	}

	private MockHttpServletRequest newRequest(MockServletContext context) {
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setSession(session);
		RequestHolder.set(request);
		return request;
	}

	@Test
	void storesPreferencesInProfileUnderApplicationKeyWithSettingsAsDefaults() {
		// With nothing stored, the value comes from the Example application's settings.
		assertEquals("en_US", resolver.getPreferenceValue("Locale.DefaultLocale"));
		resolver.setPreference("Locale.DefaultLocale", Locale.FRANCE);
		// A Locale is stored as its toString text under the application key Example.
		assertEquals("fr_FR", profile.getAttribute("Example", "Locale.DefaultLocale"));
		assertEquals("fr_FR", resolver.getPreferenceValue("Locale.DefaultLocale"));
		// List elements are stored as text, so 7 reads back as "7".
		resolver.setPreference("colors", List.of("red", 7));
		assertEquals(List.of("red", "7"), resolver.getPreferences("colors"));
		// Removing a key that has no setting leaves null. Locale.DefaultLocale below instead falls
		// back to its setting, as a one-element list.
		resolver.setPreference("colors", null);
		assertNull(resolver.getPreferences("colors"));
		resolver.setPreference("Locale.DefaultLocale", null);
		assertEquals(List.of("en_US"), resolver.getPreferences("Locale.DefaultLocale"));
	}

	@Test
	void refreshesOncePerRequestAfterPersistingPendingChanges() {
		// The write marks the profile dirty in the session. The first read of the next request
		// saves it, clears the flag and marks that request refreshed.
		resolver.setPreference("color", "red");
		MockHttpServletRequest second = newRequest(servletContext);
		assertEquals("red", resolver.getPreferenceValue("color"));
		assertNull(session.getAttribute("sas.framework.ProfileDirty"));
		assertEquals(Boolean.TRUE, second.getAttribute("sas.framework.ProfileRefreshed"));

		// A change made straight on the profile shows within the same request, because refreshing
		// happens once per request. The next request's refresh drops it and gives back the saved
		// red.
		profile.setAttribute("Example", "color", "unsaved");
		assertEquals("unsaved", resolver.getPreferenceValue("color"));
		newRequest(servletContext);
		assertEquals("red", resolver.getPreferenceValue("color"));
	}

	@Test
	void failuresAndMissingSettings() {
		// A mock context with no application context makes the resolver store under the key SAS
		// and find no settings, so reads give null.
		newRequest(new MockServletContext());
		resolver.setPreference("color", "red");
		assertEquals("red", profile.getAttribute("SAS", "color"));
		assertNull(resolver.getPreferenceValue("size"));
		assertNull(resolver.getPreferences("size"));

		// Without a user context, reads still fall back to the settings, but a write throws.
		session.removeAttribute("sasUserContext_s");
		newRequest(servletContext);
		assertEquals("en_US", resolver.getPreferenceValue("Locale.DefaultLocale"));
		assertEquals("Unable to store object in profile, name=color, value=blue",
				assertThrows(RuntimeException.class, () -> resolver.setPreference("color", "blue")).getMessage());
	}
}
