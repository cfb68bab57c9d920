/*
 * Stand-in for the framework's ApplicationRegistration: the addresses an application is deployed at.
 */
package com.ralnoro.framework.config;

public interface ApplicationRegistration {
	String getUrl();

	String getIPUrl();
}
