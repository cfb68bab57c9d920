/*
 * Stand-in for the framework's UserResolverInterface: names the current user.
 */
package com.ralnoro.framework.commons.resolvers;

import javax.servlet.http.HttpSession;

public interface UserResolverInterface {
	String getUserId();

	String getUserName();

	String getUserName(HttpSession session);
}
