/*
 * Stand-in for the framework's SessionManagerInterface: marks the object that manages a session's
 * platform resources.
 */
package com.ralnoro.framework.webapp.servlet.http;

public interface SessionManagerInterface {
}
