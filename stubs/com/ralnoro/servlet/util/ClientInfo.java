/*
 * Stand-in for the platform's ClientInfo: the browser named by a request's User-Agent header, parsed
 * by ua-parser.
 */
package com.ralnoro.servlet.util;

import javax.servlet.http.HttpServletRequest;

import ua_parser.Parser;
import ua_parser.UserAgent;

public class ClientInfo {
	private static final Parser parser = new Parser();

	private final UserAgent agent;

	public ClientInfo(HttpServletRequest request) {
		String header = request.getHeader("User-Agent");
		agent = parser.parseUserAgent(null == header ? "" : header);
	}

	public String getBrowserType() {
		return agent.family;
	}

	/**
	 * @return the major, minor and patch numbers that the header gives, joined with dots.
	 */
	public String getBrowserVersion() {
		StringBuilder version = new StringBuilder();
		for (String part : new String[] { agent.major, agent.minor, agent.patch }) {
			if (null == part) {
				break;
			}
			version.append(version.length() > 0 ? "." : "").append(part);
		}
		return version.toString();
	}
}
