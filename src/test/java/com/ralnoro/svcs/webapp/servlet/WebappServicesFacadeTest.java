/*
 * Tests WebappServicesFacade on a mock request. The facade reads the session context and the user
 * context from session attributes and gets the profile from the user context. Missing contexts
 * give null, while a profile that cannot be had is a SASServicesException.
 */
package com.ralnoro.svcs.webapp.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.framework.services.SASServicesException;
import com.ralnoro.services.session.LocalSessionContext;
import com.ralnoro.services.user.LocalProfile;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.ProfileInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class WebappServicesFacadeTest {
	private final WebappServicesFacade facade = new WebappServicesFacade();
	private final MockHttpServletRequest request = new MockHttpServletRequest();

	@Test
	void givesSessionContextUserContextAndProfileOfTheSession() throws Exception {
		LocalProfile profile = new LocalProfile();
		LocalUserContext user = new LocalUserContext("alice", profile);
		LocalSessionContext context = new LocalSessionContext(user);
		// The session context is found under its interface's fully qualified name, and the user
		// context under sasUserContext_s.
		request.getSession().setAttribute("com.ralnoro.services.session.SessionContextInterface", context);
		request.getSession().setAttribute("sasUserContext_s", user);
		assertSame(context, facade.getSessionContext(request));
		assertSame(user, facade.getUserContext(request));
		assertSame(profile, facade.getProfile(request));
	}

	@Test
	void missingContextsGiveNullAndProfileFailures() throws Exception {
		// With no attributes set, both context lookups give null instead of throwing.
		assertNull(facade.getSessionContext(request));
		assertNull(facade.getUserContext(request));
		assertEquals("Unable to obtain a user context.", assertThrows(SASServicesException.class, () -> facade.getProfile(request)).getMessage());
		// A null request fails with the same exception type.
		assertThrows(SASServicesException.class, () -> facade.getProfile(null));

		// A user context whose getProfile fails remotely; the facade keeps that RemoteException as
		// the cause.
		request.getSession().setAttribute("sasUserContext_s", new UserContextInterface() {
			public ProfileInterface getProfile() throws RemoteException {
				throw new RemoteException("down");
			}

			public String getName() {
				return "alice";
			}
		});
		assertInstanceOf(RemoteException.class, assertThrows(SASServicesException.class, () -> facade.getProfile(request)).getCause());
	}
}
