/*
 * Attaches a new WriterAppender to the class's log4j core logger and returns the writer it fills,
 * so a test can compare the whole log as one string.
 */
package com.ralnoro.svcs.webapp;

import java.io.StringWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Collects what a class logs, at every level, as "LEVEL message" lines.
 */
public class LogCapture {

	public static StringWriter of(Class<?> c) {
		StringWriter out = new StringWriter();
		WriterAppender appender = WriterAppender.newBuilder().setName("capture-" + System.identityHashCode(out)).setTarget(out)
				.setLayout(PatternLayout.newBuilder().withPattern("%level %m%n").build()).build();
		appender.start();
		((Logger) LogManager.getLogger(c)).addAppender(appender);
		// Level ALL lets DEBUG and TRACE calls reach the appender whatever level is configured.
		Configurator.setLevel(c.getName(), Level.ALL);
		return out;
	}
}
