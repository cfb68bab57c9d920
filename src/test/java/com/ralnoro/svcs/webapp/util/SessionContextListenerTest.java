/*
 * Checks SessionContextListener, an RMI-exported listener for session context state changes. State
 * 1 leaves the HTTP session alone. State 2 invalidates the session and unexports the listener, and
 * a repeated state 2 must not throw even though the session is already invalid.
 */
package com.ralnoro.svcs.webapp.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.services.session.SessionContextStateChangedEvent;

import java.rmi.NoSuchObjectException;
import java.rmi.server.UnicastRemoteObject;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class SessionContextListenerTest {

	@Test
	void stateChangeTwoInvalidatesSessionAndUnexportsListener() throws Exception {
		MockHttpSession session = new MockHttpSession();
		SessionContextListener listener = new SessionContextListener(session);
		listener.contextStateChanged(new SessionContextStateChangedEvent(1));
		assertFalse(session.isInvalid());
		listener.contextStateChanged(new SessionContextStateChangedEvent(2));
		assertTrue(session.isInvalid());
		// unexportObject throws NoSuchObjectException only when the object is no longer exported,
		// which shows that the listener already unexported itself.
		assertThrows(NoSuchObjectException.class, () -> UnicastRemoteObject.unexportObject(listener, true));
		assertDoesNotThrow(() -> listener.contextStateChanged(new SessionContextStateChangedEvent(2)));
	}
}
