/*
 * Stand-in for the platform's SessionContextStateChangedEvent: the new state of a session context.
 */
package com.ralnoro.services.session;

import java.io.Serializable;

public class SessionContextStateChangedEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int stateChange;

	public SessionContextStateChangedEvent(int stateChange) {
		this.stateChange = stateChange;
	}

	public int getStateChange() {
		return stateChange;
	}
}
