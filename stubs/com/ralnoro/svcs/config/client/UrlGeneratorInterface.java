/*
 * Stand-in for the configuration service client's UrlGeneratorInterface: the address of a page of a
 * registered application as a browser reaches it.
 */
package com.ralnoro.svcs.config.client;

public interface UrlGeneratorInterface {
	String generateExternalUrl(String application, String path, String parameters);
}
