/*
 * Tests PreferenceResolver, SASPreferenceResolver and SASUserResolver against a properties-backed
 * configuration and a local preferences service. The resolvers read static holders and Spring
 * Security's context. clear() empties these after every test so that one test's user, client
 * application, locale or request does not leak into the next.
 */
package com.ralnoro.svcs.webapp.resolvers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.framework.commons.resolvers.LocaleResolverInterface;
import com.ralnoro.framework.webapp.holders.RequestHolder;
import com.ralnoro.svcs.config.client.PropertiesConfigurationService;
import com.ralnoro.svcs.prefs.client.LocalPreferencesService;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class PreferenceResolverTest {

	@AfterEach
	void clear() {
		SecurityContextHolder.clearContext();
		ClientApplicationNameHolder.set(null);
		LocaleHolder.set(null);
		RequestHolder.set(null);
	}

	@Test
	void preferencesOfTheUserWithTheApplicationsSettingAsDefault() throws Exception {
		PreferenceResolver resolver = new PreferenceResolver();
		resolver.setConfigurationService(new PropertiesConfigurationService(new ByteArrayResource(
				("app.r.name=Reports\napp.r.setting.color=red\n"
				+ "app.i.name=SAS Application Infrastructure\napp.i.setting.color=blue\n").getBytes())));
		LocalPreferencesService preferences = new LocalPreferencesService();
		resolver.setPreferences(preferences);
		resolver.setPreferencesAdmin(preferences);
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("alice", ""));

		// With no client application named, the default comes from the setting of app i, so the
		// value is blue. Naming Reports below switches it to red.
		assertEquals("blue", resolver.getPreferenceValue("color"));
		ClientApplicationNameHolder.set("Reports");
		assertEquals("red", resolver.getPreferenceValue("color"));
		// Written for the authenticated user only: alice then reads green, while bob, with nothing
		// stored, still gets the application's red.
		resolver.setPreference("color", "green");
		assertEquals(List.of("green"), resolver.getPreferences("color"));
		assertEquals("green", resolver.getPreference("alice", "color"));
		assertEquals("red", resolver.getPreference("bob", "color"));
		// An unknown key gives a list holding one null, not an empty list.
		assertEquals(Collections.singletonList(null), resolver.getPreferences("size"));
		// A non-string value such as the integer 3 fails with ClassCastException.
		assertThrows(ClassCastException.class, () -> resolver.setPreference("size", 3));
		// Storing null removes alice's value, so the application default shows again.
		resolver.setPreference("color", null);
		assertEquals("red", resolver.getPreferenceValue("color"));
	}

	@Test
	void localeFromHolderThenRequestThenJvmDefault() {
		PreferenceResolver preferenceResolver = new PreferenceResolver();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addPreferredLocale(Locale.ITALY);
		for (LocaleResolverInterface resolver : List.of(preferenceResolver, new SASPreferenceResolver())) {
			// Both holders are reset because the previous pass of the loop left JAPAN and the
			// request set.
			LocaleHolder.set(null);
			RequestHolder.set(null);
			assertEquals(Locale.getDefault(), resolver.getUserLocale());
			RequestHolder.set(request);
			assertEquals(Locale.ITALY, resolver.getUserLocale());
			LocaleHolder.set(Locale.JAPAN);
			assertEquals(Locale.JAPAN, resolver.getUserLocale());
		}
		// setLocale puts CHINA where resolveLocale reads it. A later null locale leaves the holder
		// at CHINA instead of clearing it.
		preferenceResolver.setLocale(request, null, Locale.CHINA);
		assertEquals(Locale.CHINA, preferenceResolver.resolveLocale(request));
		preferenceResolver.setLocale(request, null, null);
		assertEquals(Locale.CHINA, LocaleHolder.getLocale());
	}

	@Test
	void userResolverNamesTheAuthenticatedUser() {
		SASUserResolver users = new SASUserResolver();
		// With no authentication in the security context, the user id is null.
		assertNull(users.getUserId());
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("alice", ""));
		assertEquals("alice", users.getUserId());
		assertEquals("alice", users.getUserName(null));
	}
}
