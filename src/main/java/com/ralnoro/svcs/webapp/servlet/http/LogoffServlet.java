package com.ralnoro.svcs.webapp.servlet.http;

import com.ralnoro.framework.commons.resolvers.LocaleResolverInterface;
import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.webapp.tasks.SessionInvalidationTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Executor;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Base implementation for logging the user off of an application.
 * This implementation builds a destination logoff URL and redirects the browser.
 * Subclasses may override the {@link #onLogoff(HttpServletRequest)} method to provide additional
 * processing.
 */
public class LogoffServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Logger used only for the development-mode debug message.
	 */
	private static final Logger logger = LogManager.getLogger(LogoffServlet.class);
	
	/**
	 * When null, no _redirect_url parameter is sent.
	 */
	private String redirectUrl = null;
	private boolean invalidateSession = false;
	
	private UrlGeneratorInterface urlGenerator;
	private LocaleResolverInterface localeResolver;
	/**
	 * Optional. When absent, session invalidation runs on the request thread.
	 */
	private Executor executor;
	
	private static final String LOGOFF = "logout"; //$NON-NLS-1$
    
	private static final String EQUALS = "="; //$NON-NLS-1$
	private static final String AMPERSAND = "&"; //$NON-NLS-1$
	
	/**
	 * @param e the executor
	 */
	@Autowired(required=false)
	public void setExecutor(Executor e) {
		executor = e;
	}
	
	/**
	 * @param u the URL generator
	 */
	@Autowired
	public void setUrlGenerator(UrlGeneratorInterface u) {
		urlGenerator = u;
	}
	
	/**
	 *  @param l the locale resolver
	 */
	@Autowired(required=false)
	public void setLocaleResolver(LocaleResolverInterface l) {
		localeResolver = l;
	}
	
	/**
	 * @param u the redirect URL
	 */
	public void setRedirectUrl(String u) {
		redirectUrl = u;
	}
	
	/**
	 * @param i true to invalidate the session, false otherwise
	 */
	public void setInvalidateSession(boolean i) {
		invalidateSession = i;
	}
	
	/**
	 * Handle a GET request.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		try {
			process(request, response);
		}
		catch (Exception e) {
			// Any failure, including one from onLogoff or URL generation, reaches the container as
			// a ServletException, and no redirect is sent.
			throw new ServletException(e);
		}
	}
	
	/**
	 * Handle a POST request.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		try {
			process(request, response);
		}
		catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	/**
	 * Process the request.
	 *
	 * @param  HttpServletRequest request
	 * @param  HttpServletResponse response
	 */
	private void process(HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		// an subclass' hook for additional processing
		onLogoff(request);
		
		// invalidate session if necessary
		invalidateSessionIfRequested(request);
		
		// build the logoff URL and redirect
		String url = urlGenerator.generateExternalUrl("Logon Manager 9.4", LOGOFF, addParameters(request)); //$NON-NLS-1$
		// encodeRedirectURL may add the session id to the URL when cookies are not in use.
		response.sendRedirect(response.encodeRedirectURL(url));
	}
	
	/**
	 * Invalidate the session if requested
	 *
	 * @param request the HttpServletRequest
	 */
	private void invalidateSessionIfRequested(HttpServletRequest request)
	{
		if (invalidateSession)
		{
			// getSession() creates a session if none exists, so there is always one to invalidate.
			HttpSession session = request.getSession();
			
			//only use async task executor if it was injected
			//otherwise, just invalidate the session
			SessionInvalidationTask task = new SessionInvalidationTask(session);
			// Without an executor, the session is gone before the redirect parameters are built.
			if (null == executor)
			{
				task.run();
			}
			else
			{
				executor.execute(task);
			}
		}
	}
	
	/**
	 * Add any additional parameters to the logoff url.
	 *
	 * @param request the HttpServletRequest
	 */
	private String addParameters(HttpServletRequest request) {
		Locale userLocale = getLocale(request);
		// After a synchronous invalidation this creates a fresh session. Only its servlet context
		// is read.
		HttpSession session = request.getSession();
        // If the init parameter is missing, encode returns null and the text "_sasapp=null" is
        // sent.
        String appName = session.getServletContext().getInitParameter("application-name"); //$NON-NLS-1$
        
		// build the parameter string
		StringBuffer params = new StringBuffer();
		
		// build the locale and application parameters
		params.append("_locale").append(EQUALS).append(encode(userLocale.toString())); //$NON-NLS-1$
		params.append(AMPERSAND);
		params.append("_sasapp").append(EQUALS).append(encode(appName)); //$NON-NLS-1$

		// add the user id
		params.append(AMPERSAND);
		// The user id comes from the thread-bound security context, not the session, so it
		// survives invalidation.
		params.append("sas.framework.userid").append(EQUALS).append(encode(getUserId())); //$NON-NLS-1$
		
		// if we're called with this parameter, pass it along
		String value = request.getParameter("disable.logon"); //$NON-NLS-1$
		if (null != value)
		{
			params.append(AMPERSAND).append("disable.logon").append(EQUALS).append(encode(value)); //$NON-NLS-1$
		}

		// We always want the user to see the logon screen (no SSO) at logout.
		// If a redirectUrl is set, we pass it along, to be added as a button
		// on the logon screen.
		if (null != redirectUrl)
		{
			params.append(AMPERSAND);
			params.append("_redirect_url").append(EQUALS).append(encode(redirectUrl)); //$NON-NLS-1$
		}
		
		// If this is operating in development mode 
		// this is a non-SAS product mode
		if (Boolean.getBoolean("sas.development.mode")) { //$NON-NLS-1$
		    // this property should only be set in non-SAS applications.
		    String host = request.getServerName();
		    int port = request.getServerPort();
		    if (logger.isDebugEnabled()) {
		        logger.debug("In development mode, adding host and port parameters to request: " + host + ", " + port); //$NON-NLS-1$ //$NON-NLS-2$
		    }
		    // Reached only when the JVM system property sas.development.mode equals "true",
		    // ignoring case.
		    params.append(AMPERSAND);
		    params.append("d_host").append(EQUALS).append(encode(host)).append(AMPERSAND); //$NON-NLS-1$
		    params.append("d_port").append(EQUALS).append(encode(String.valueOf(port))); //$NON-NLS-1$
		}

		// Example result: "_locale=en_US&_sasapp=My+App&sas.framework.userid=user1".
		return params.toString();
	}

	/**
	 * Precedence: the _locale parameter, then the resolver, then the request's own locale. The
	 * request locale falls back to the server default, so the result is never null.
	 */
	private Locale getLocale(HttpServletRequest request) {
		Locale locale = null;
		
		String str = request.getParameter("_locale"); //$NON-NLS-1$
		if (str != null) {
			// If the string yields no locale, the next source is tried.
			locale = LocaleUtil.getLocaleFromString(str);
		}
		
		if (null == locale && null != localeResolver) {
			locale = localeResolver.getUserLocale();
		}
		
		if (null == locale) {
			locale = request.getLocale();
		}

		return locale;
	}
	
	private String getUserId() {
		String id;
		
		SecurityContext sc = SecurityContextHolder.getContext();
		if (null != sc && null != sc.getAuthentication()) {
			id = sc.getAuthentication().getName();
			
			if (null == id) {
				// "<unknown>" is sent encoded as "%3Cunknown%3E".
				id = "<unknown>"; //$NON-NLS-1$
			}
		}
		else {
			id = "<unknown>"; //$NON-NLS-1$
		}
		
		return id;
	}
	
	/**
	 * Form encoding in UTF-8: "a b&c" becomes "a+b%26c". A null input is returned unchanged.
	 */
	private String encode(String s) {
		if (null == s) {
			return s;
		}
		
		try { 
			return URLEncoder.encode(s, "UTF-8"); //$NON-NLS-1$
		}
		catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(
                "Received UnsupportedEncodingException for '" //$NON-NLS-1$
        		+ "UTF-8" + "' which is a required encoding per the " //$NON-NLS-1$ //$NON-NLS-2$
				+ "java.nio.charset.CharSet class.", e); //$NON-NLS-1$
		}
	}
	 
	/** 
	 * Called when the user is logging out of an application.
	 * Subclasses may override this method to do additional work upon logout.
	 *
	 * @param request the HttpServletRequest
	 */
	protected void onLogoff(HttpServletRequest request) {
	}
	
}
