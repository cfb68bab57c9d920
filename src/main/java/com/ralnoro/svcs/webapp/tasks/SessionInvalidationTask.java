/*
 * Holds a session and invalidates it only when run, so an executor can end the session later on
 * its own thread.
 */
package com.ralnoro.svcs.webapp.tasks;

import javax.servlet.http.HttpSession;

/**
 * Invalidates an HTTP session, on the thread that runs it.
 */
public class SessionInvalidationTask implements Runnable {
	private final HttpSession session;

	/**
	 * @param session the session to invalidate.
	 */
	public SessionInvalidationTask(HttpSession session) {
		this.session = session;
	}

	public void run() {
		session.invalidate();
	}
}
