package com.ralnoro.svcs.webapp.util;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * Class used to refresh Spring application contexts.
 */
public class ContextRefresher {
	/**
	 * Logger instance.
	 */
	private static final Logger logger = LogManager
			.getLogger(ContextRefresher.class);
	/**
	 * Constant for looking up a reloadParent parameter.
	 */
	private static final String RELOAD_PARENT = "reloadParent";

	/**
	 * Application context for this class.
	 */
	private ApplicationContext applicationContext;
	/**
	 * Servlet context for this class.
	 */
	private ServletContext servletContext;

	/**
	 * Constructor that initializes the <code>applicationContext</code> and
	 * <code>servletContext</code> using the specified objects.
	 * 
	 * @param applicationContext
	 *            the application context to use by this instance of the
	 *            <code>ContextRefresher</code>.
	 * @param servletContext
	 *            the servlet context to use by this instance of the
	 *            <code>ContextRefresher</code>.
	 */
	public ContextRefresher(ApplicationContext applicationContext,
			ServletContext servletContext) {
		this.setApplicationContext(applicationContext);
		this.setServletContext(servletContext);
	}

	/**
	 * Convenience constructor that only sets the application context. The
	 * servlet context must be set before the <code>refresh</code> method is
	 * called.
	 * 
	 * @param applicationContext
	 *            the application context to use in this instance of the
	 *            <code>ContextRefresher</code>.
	 */
	public ContextRefresher(ApplicationContext applicationContext) {
		// Leaves the servlet context null. It must be set before refresh is called with
		// reloadParent true, because that branch reads it.
		this.setApplicationContext(applicationContext);
	}

	/**
	 * Sets the servlet context to be used by this instance of the
	 * <code>ContextRefresher</code>.
	 * 
	 * @param servletContext
	 *            the servlet context for this instance of the
	 *            <code>ContextRefresher</code>.
	 */
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Sets the application context to be used by this instance of the
	 * <code>ContextRefresher</code>.
	 * 
	 * @param applicationContext
	 *            the application context for this instance of the
	 *            <code>ContextRefresher</code>.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * <p>
	 * Refreshes the Spring contexts accessible from the application context and
	 * servlet context. This method looks for a parameter named
	 * <em>reloadParent</em> accessible from the request parameters of the
	 * specified <code>request</code>. If this parameter evaluates to
	 * <code>true</code>, then the parent context of the application context
	 * will be refreshed, followed by each servlet specific context.
	 * </p>
	 * 
	 * <p>
	 * If the <code>reloadParent</code> parameter is not set, the value of the
	 * parameter evaluates to <code>false</code>, or if the <code>request</code>
	 * does not contain a value for the parameter, then only the application
	 * context of this instance of <code>ContextRefresher</code> will be
	 * refreshed.
	 * </p>
	 * 
	 * <p>
	 * All attempts to refresh an application context are first validated with
	 * <code>instanceof</code> to determine whether the application context is
	 * an instance of <code>ConfigurableWebApplicationContext</code>.
	 * </p>
	 * 
	 * @param request
	 *            the servlet request to use for evaluating the
	 *            <em>reloadParent</em> parameter
	 */
	public void refresh(HttpServletRequest request) {
		final boolean infoEnabled = logger.isInfoEnabled();
		if (infoEnabled) {
			logger.info("Refreshing spring application contexts...");
		}

		// check the parameters. 'reloadParent' would only be true if the user
		// really wants it reloaded.
		final String reloadParentParameter = request.getParameter(RELOAD_PARENT);
		// Only "true", in any letter case, counts. A missing parameter or any other text means
		// false.
		final boolean reloadParent = Boolean.parseBoolean(reloadParentParameter);
		// The parent is refreshed first, then each servlet context. In this branch the current
		// context is refreshed only if it is also one of those servlet-context attributes.
		if (reloadParent) {
			if (infoEnabled) {
				logger.info("Refreshing parent context...");
			}
			// refresh the parent context
			refresh(applicationContext.getParent());
			
			// retrieve the attribute names of the servlet context
			@SuppressWarnings("unchecked")
			final Enumeration<String> attributes = servletContext.getAttributeNames();
			
			// iterate over the attributes and look for context objects
			while (attributes.hasMoreElements()) {
				final String attributeName = attributes.nextElement();
				// FrameworkServlet publishes each servlet's own context under an attribute with
				// this prefix. The cast expects every such attribute to hold an
				// ApplicationContext.
				if (attributeName.startsWith(FrameworkServlet.SERVLET_CONTEXT_PREFIX)) {
					if (infoEnabled) {
						logger.info("Refreshing context '" + attributeName + "'...");
					}
					refresh((ApplicationContext) servletContext.getAttribute(attributeName));
				}
			}
		} else {
			if (infoEnabled) {
				logger.info("Refreshing only current context...");
			}
			refresh(applicationContext);
		}
	}

	/**
	 * Refreshes a Spring application context.
	 * 
	 * @param applicationContext
	 *            the application context to refresh.
	 */
	private static void refresh(ApplicationContext applicationContext) {
		// A null context, such as the parent of a root context, or a context that is not
		// configurable, is only logged and not refreshed. Refreshing destroys the context's
		// existing singletons and builds them again.
		if (applicationContext instanceof ConfigurableWebApplicationContext) {
			((ConfigurableWebApplicationContext) applicationContext).refresh();
		} else {
			logger.warn("Unable to refresh application context, "
					+ applicationContext);
		}
	}
}
