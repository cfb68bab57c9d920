package com.ralnoro.svcs.webapp.util;

/**
 * Decides whether a URL may be trusted, for example as a redirect destination.
 */
public interface TrustedUrlOracle {
	/**
	 * @param url the URL to check.
	 * @return <code>true</code> if the URL is trusted.
	 */
	boolean isUrlTrusted(String url);

	/**
	 * Trusts the URLs that match the given pattern.
	 * 
	 * @param url the URL pattern to trust.
	 */
	void addTrustedUrl(String url);
}
