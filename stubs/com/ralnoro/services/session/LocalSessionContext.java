/*
 * Stand-in for the platform's session server: a session context of one user, locked by each lock
 * object until that object unlocks it. Destroying it fails while it is locked.
 */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

import java.util.HashSet;
import java.util.Set;

public class LocalSessionContext implements SessionContextInterface {
	private final UserContextInterface userContext;
	private final Set<Object> locks = new HashSet<Object>();

	public LocalSessionContext(UserContextInterface userContext) {
		this.userContext = userContext;
	}

	public synchronized void lock(Object lockObject) {
		locks.add(lockObject);
	}

	@Override
	public UserContextInterface getUserContext() {
		return userContext;
	}

	@Override
	public synchronized void unlock(Object lockObject) {
		locks.remove(lockObject);
	}

	/**
	 * A locked context fails at once, without waiting for the timeout.
	 */
	@Override
	public synchronized void destroy(long timeout) throws LockingException {
		if (!locks.isEmpty()) {
			throw new LockingException("Session context is locked by " + locks.size() + " object(s).");
		}
	}
}
