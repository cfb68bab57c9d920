package com.ralnoro.svcs.webapp.util;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles the format and logging of application status messages. 
 * It supports logging start up and shut down messages as well as methods to
 * obtain the messages.
 */
public class StatusMessageHandler
{
	private static final Logger logger = LogManager.getLogger(StatusMessageHandler.class);

	// default values
	private String applicationName = "UNKNOWN";
	private String applicationMessageId = "UNK";
	/**
	 * {0} is replaced by the padded message id, so id "7" becomes "007" and the code becomes
	 * "SAH007100I".
	 */
	private String initCode = "SAH{0}100I";
	private String termCode = "SAH{0}901I";
	/**
	 * {0} is the code and {1} is the application name, e.g. "SAH007100I Reports application
	 * started."
	 */
	private String initMessage = "{0} {1} application started.";
	private String termMessage = "{0} {1} application terminated.";
	
	/**
	 * Creates an instance of a status message handler.
	 */
	public StatusMessageHandler() {
	}
	
	/**
	 * Sets the application name, or application title for the logged status
	 * messages.
	 * @param applicationName the application name.
	 */
	public void setApplicationName(String applicationName)
	{
		// A null or blank name is ignored, and the previous name stays.
		if (null != applicationName && applicationName.trim().length() > 0) {
			this.applicationName = applicationName;
		}
	}
	
	/**
	 * Sets the identifier that appears in logged status messages.
	 * @param applicationMessageId the identifier for log messages.
	 */
	public void setApplicationMessageId(String applicationMessageId) {
		if (null != applicationMessageId && applicationMessageId.trim().length() > 0) {
			this.applicationMessageId = padMessageId(applicationMessageId);
		}
	}
	
	/**
	 * Sets the initialization message format. The format uses the arguments
	 * code and applicationName per java.text.MessageFormat.
	 * @param initMessage message format for application initialization
	 * @see java.text.MessageFormat
	 */
	public void setInitMessage(String initMessage) {
		// Must not be null, because MessageFormat.format throws on a null pattern. A literal
		// apostrophe must be doubled, since single quotes quote text in MessageFormat.
		this.initMessage = initMessage;
	}
	
	/**
	 * Sets the termination message format. The format uses the arguments
	 * code and applicationName per java.text.MessageFormat.
	 * @param termMessage message format for application termination
	 * @see java.text.MessageFormat
	 */
	public void setTermMessage(String termMessage) {
		this.termMessage = termMessage;
	}
	
	/**
	 * Returns the application start up message.
	 * @return the application start up message.
	 */
	public String initMessage() {
		// The id and name are arguments, not patterns, so braces or quotes in them print as they
		// are.
		String code = MessageFormat.format(initCode, new Object[] {applicationMessageId});
		return MessageFormat.format(initMessage, new Object[] {code, applicationName});
	}
	
	/**
	 * Returns the application termination message.
	 * @return the application termination message.
	 */
	public String termMessage() {
		String code = MessageFormat.format(termCode, new Object[] {applicationMessageId});
		return MessageFormat.format(termMessage, new Object[] {code, applicationName});
	}
	
	/**
	 * Writes the application start up message to the application log.
	 */
	public void writeInitMessage() {
		logger.info(initMessage());
	}
	
	/**
	 * Writes the application termination message to the application log.
	 */
	public void writeTermMessage() {
		logger.info(termMessage());
	}
	
	private String padMessageId(String id)
	{
		// The id is padded to three characters. "7" becomes "007", "42" becomes "042", and a
		// three-character id is unchanged. Blanks around the id are dropped first.
		id = id.trim();
		if (id.length() == 1) {
			id = "00" + id;
		}
		else if (id.length() == 2)
		{
			id = "0" + id;
		}
		else if (id.length() > 3)
		{
			logger.warn("Application message identifier is longer than three characters, truncating...");
			// Longer ids keep their first three characters, so "ABCD" becomes "ABC".
			id = id.substring(0, 3);
		}
		
		return id;
	}
}
