/*
 * Checks which Spring contexts ContextRefresher refreshes for a request. By default it refreshes
 * only the context it was built with. When the reloadParent parameter is set, it refreshes that
 * context's parent and the dispatcher servlet's context, which it finds in the servlet context.
 * Each context registers an ArrayList bean, so refreshed() detects a refresh by the bean instance
 * changing. A refresh that fails is expected only to be logged as a warning.
 */
package com.ralnoro.svcs.webapp.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.svcs.webapp.LogCapture;

import java.io.StringWriter;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

class ContextRefresherTest {
	private final MockServletContext servletContext = new MockServletContext();
	/**
	 * Field order matters: servletContext must exist before context() reads it, and root must
	 * exist before servlet and current take it as their parent, which makes those two siblings
	 * beneath it.
	 */
	private final AnnotationConfigWebApplicationContext root = context(null);
	private final AnnotationConfigWebApplicationContext servlet = context(root);
	private final AnnotationConfigWebApplicationContext current = context(root);

	private AnnotationConfigWebApplicationContext context(AnnotationConfigWebApplicationContext parent) {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.setServletContext(servletContext);
		context.setParent(parent);
		// The ArrayList singleton keeps its identity until the context is rebuilt, which is what
		// refreshed() compares.
		context.register(ArrayList.class);
		context.refresh();
		return context;
	}

	/** A refreshed context holds a new instance of its bean. */
	private static boolean refreshed(AnnotationConfigWebApplicationContext context, Runnable refresh) {
		Object before = context.getBean(ArrayList.class);
		refresh.run();
		return before != context.getBean(ArrayList.class);
	}

	@Test
	void refreshesCurrentContextOrParentAndServletContexts() {
		// The key is FrameworkServlet's prefix plus the servlet name, the attribute under which a
		// dispatcher servlet publishes its context. The refresher is expected to find the servlet
		// context here.
		servletContext.setAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "dispatcher", servlet);
		MockHttpServletRequest request = new MockHttpServletRequest();
		ContextRefresher refresher = new ContextRefresher(current, servletContext);
		assertTrue(refreshed(current, () -> refresher.refresh(request)));
		assertFalse(refreshed(root, () -> refresher.refresh(request)));
		assertFalse(refreshed(servlet, () -> refresher.refresh(request)));

		// TRUE in capitals here and lowercase true in the other test both trigger the parent
		// reload, so the value is read without regard to case.
		request.addParameter("reloadParent", "TRUE");
		assertTrue(refreshed(root, () -> refresher.refresh(request)));
		assertTrue(refreshed(servlet, () -> refresher.refresh(request)));
		assertFalse(refreshed(current, () -> refresher.refresh(request)));
	}

	@Test
	void contextThatCannotBeRefreshedIsOnlyLogged() {
		StringWriter log = LogCapture.of(ContextRefresher.class);
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("reloadParent", "true");
		// The refresher is built on root, whose parent is null, so the parent reload cannot
		// succeed. The test expects a WARN line ending in null, not a thrown exception.
		new ContextRefresher(root, servletContext).refresh(request);
		assertTrue(log.toString().contains("WARN Unable to refresh application context, null"));
	}
}
