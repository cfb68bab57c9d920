/*
 * Stand-in for the configuration service client's ApplicationRegistration: where an application is
 * deployed, inside the site and as browsers reach it.
 */
package com.ralnoro.svcs.config.client;

public class ApplicationRegistration {
	private final String protocol;
	private final String host;
	private final int port;
	private final String externalProtocol;
	private final String externalHost;
	private final int externalPort;
	private final String contextRoot;

	public ApplicationRegistration(String protocol, String host, int port, String externalProtocol,
			String externalHost, int externalPort, String contextRoot) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.externalProtocol = externalProtocol;
		this.externalHost = externalHost;
		this.externalPort = externalPort;
		this.contextRoot = contextRoot;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getExternalProtocol() {
		return externalProtocol;
	}

	public String getExternalHost() {
		return externalHost;
	}

	public int getExternalPort() {
		return externalPort;
	}

	String getContextRoot() {
		return contextRoot;
	}
}
