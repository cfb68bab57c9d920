package com.ralnoro.svcs.webapp.resolvers;

import com.ralnoro.framework.commons.resolvers.UserResolverInterface;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A user resolver that reads the current user from the Spring security context.
 */
public class SASUserResolver implements UserResolverInterface {
	private static final Logger logger = LogManager.getLogger(SASUserResolver.class);

	

	public String getUserId() {		
		// The user id and the user name are the same value: the name of the current
		// authentication.
		return getUserName();
	}
	
	public String getUserName() {		
		try {
			SecurityContext securityContext= SecurityContextHolder.getContext();
			// With no authentication in the context this throws. That exception is logged, and
			// null is returned to the caller.
			return securityContext.getAuthentication().getName();
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return null;
		}
	}
	
	public String getUserName(HttpSession session) {
		//the session is not needed; the name comes from the security context
		return getUserName();
	}
}
