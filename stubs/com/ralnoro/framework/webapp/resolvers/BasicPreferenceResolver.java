/*
 * Stand-in for the framework's BasicPreferenceResolver: the base of the preference resolvers, whose
 * public read of one preference calls the subclass's lookup.
 */
package com.ralnoro.framework.webapp.resolvers;

import com.ralnoro.framework.commons.resolvers.PreferenceResolverInterface;

public abstract class BasicPreferenceResolver implements PreferenceResolverInterface {

	public Object getPreferenceValue(String name) {
		return getPreference(name);
	}

	protected abstract Object getPreference(String name);
}
