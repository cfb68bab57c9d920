/*
 * Collects one error, and what was known around it, for an ErrorHandlingInterface to report. The
 * throwable and an id are fixed at construction. Every other field starts null and is filled by
 * whichever setters the caller can supply, so a handler must expect any of them to be missing.
 * Setters keep the given objects as they are, maps included, so later changes made by the caller
 * show through the report.
 */
package com.ralnoro.svcs.webapp.util;

import com.ralnoro.framework.config.ApplicationConfiguration;
import com.ralnoro.framework.config.ApplicationRegistration;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The report of an error in a web application: the exception and what was known of the
 * application, the request, the session and the user when it happened.
 */
public class ErrorReport {
	/** Ids count up from the time the class is loaded, so a later start does not reuse them. */
	private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

	/**
	 * Taken once per instance from the shared counter. getAndIncrement is atomic, so reports built
	 * at the same time on different threads never share an id. Example: if the class loads at 1000
	 * ms, the first report gets 1000 and the next gets 1001.
	 */
	private final long id = nextId.getAndIncrement();
	/**
	 * The only field the constructor sets; it is stored as given, null included.
	 */
	private final Throwable exception;
	private ApplicationRegistration registration;
	private String type;
	private ApplicationConfiguration config;
	private Properties settings;
	private String appVersion;
	private String appBuildDate;
	/**
	 * Host and browser details are plain strings set by the caller; the report reads nothing from
	 * a request itself.
	 */
	private String hostIP;
	private String browserType;
	private String browserVersion;
	/**
	 * Raw maps with no declared key or value types; the setter keeps the caller's map, not a copy.
	 */
	private Map requestAttributes;
	private Map httpFormParameters;
	private String sessionId;
	/**
	 * Times are kept as text in whatever form the caller chose; the report neither parses nor
	 * formats them.
	 */
	private String sessionCreateTime;
	private String sessionLastAccessedTime;
	private Map sessionAttributes;
	private String userId;
	private String userName;

	/**
	 * @param t the error to report.
	 */
	public ErrorReport(Throwable t) {
		this.exception = t;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * @return the id of this report, which no other report of this class loader shares.
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the registration of the application, if a caller has handed it in.
	 */
	public ApplicationRegistration getRegistration() {
		return registration;
	}

	public void setRegistration(ApplicationRegistration registration) {
		this.registration = registration;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ApplicationConfiguration getConfig() {
		return config;
	}

	public void setConfig(ApplicationConfiguration config) {
		this.config = config;
	}

	public Properties getSettings() {
		return settings;
	}

	public void setSettings(Properties settings) {
		this.settings = settings;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppBuildDate() {
		return appBuildDate;
	}

	public void setAppBuildDate(String appBuildDate) {
		this.appBuildDate = appBuildDate;
	}

	public String getHostIP() {
		return hostIP;
	}

	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	public String getBrowserType() {
		return browserType;
	}

	public void setBrowserType(String browserType) {
		this.browserType = browserType;
	}

	public String getBrowserVersion() {
		return browserVersion;
	}

	public void setBrowserVersion(String browserVersion) {
		this.browserVersion = browserVersion;
	}

	public Map getRequestAttributes() {
		return requestAttributes;
	}

	public void setRequestAttributes(Map requestAttributes) {
		this.requestAttributes = requestAttributes;
	}

	public Map getHttpFormParameters() {
		return httpFormParameters;
	}

	public void setHttpFormParameters(Map httpFormParameters) {
		this.httpFormParameters = httpFormParameters;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionCreateTime() {
		return sessionCreateTime;
	}

	public void setSessionCreateTime(String sessionCreateTime) {
		this.sessionCreateTime = sessionCreateTime;
	}

	public String getSessionLastAccessedTime() {
		return sessionLastAccessedTime;
	}

	public void setSessionLastAccessedTime(String sessionLastAccessedTime) {
		this.sessionLastAccessedTime = sessionLastAccessedTime;
	}

	public Map getSessionAttributes() {
		return sessionAttributes;
	}

	public void setSessionAttributes(Map sessionAttributes) {
		this.sessionAttributes = sessionAttributes;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
