/*
 * Stand-in for the platform's user server: a user with a name and a profile.
 */
package com.ralnoro.services.user;

public class LocalUserContext implements UserContextInterface {
	private final String name;
	private final ProfileInterface profile;

	public LocalUserContext(String name, ProfileInterface profile) {
		this.name = name;
		this.profile = profile;
	}

	@Override
	public ProfileInterface getProfile() {
		return profile;
	}

	@Override
	public String getName() {
		return name;
	}
}
