/*
 * Binds a SessionManager into a mock session and invalidates the session to check its
 * end-of-session work. That work is removing the session from the servlet context's user map,
 * saving the profile, unlocking and destroying the session context, and logging logon and logoff,
 * as captured from SessionManager's logger.
 */
package com.ralnoro.svcs.webapp.servlet;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.services.session.LocalSessionContext;
import com.ralnoro.services.user.LocalProfile;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.svcs.webapp.LogCapture;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

class SessionManagerTest {
	private final MockServletContext servletContext = new MockServletContext();
	private final MockHttpSession session = new MockHttpSession(servletContext, "s1");
	private final LocalProfile profile = new LocalProfile();
	private final LocalSessionContext context = new LocalSessionContext(new LocalUserContext("alice", profile));
	private final Object lock = new Object();
	private final StringWriter log = LogCapture.of(SessionManager.class);

	@Test
	void invalidationPersistsUnlocksAndDestroysTheContextWithAudits() {
		// A mutable copy, because the manager removes s1 from it and Map.of is immutable.
		Map<String, String> userMap = new HashMap<String, String>(Map.of("s1", "alice", "s2", "bob"));
		servletContext.setAttribute("com.ralnoro.web.UserMap", userMap);
		// Locked with the same object the manager is given, so invalidation can release this lock.
		context.lock(lock);
		session.setAttribute("manager", new SessionManager(context, lock));
		profile.setAttribute("App", "color", "red");
		session.invalidate();
		assertEquals(Set.of("s2"), userMap.keySet());
		// Refreshing after invalidation still reads red, so the profile was saved before the
		// context was destroyed.
		profile.refresh();
		assertEquals("red", profile.getAttribute("App", "color"));
		assertDoesNotThrow(() -> context.destroy(0));
		assertEquals("INFO Logon: user=alice, session=s1\nINFO Logoff: user=alice, session=s1\n", log.toString());
	}

	@Test
	void contextStillLockedIsNotDestroyedNorAudited() {
		context.lock(lock);
		// A second holder keeps the context locked after the manager releases its lock, so the
		// context is neither destroyed nor logged off.
		context.lock("another request");
		session.setAttribute("manager", new SessionManager(context, lock));
		session.invalidate();
		assertEquals("INFO Logon: user=alice, session=s1\nDEBUG SessionContext was still locked. Unable to destroy.\n", log.toString());
	}
}
