package com.ralnoro.svcs.webapp.util;

import com.ralnoro.framework.config.ApplicationConfiguration;
import com.ralnoro.framework.config.ApplicationRegistration;
import com.ralnoro.svcs.webapp.i18n.RB;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Formats an error report into plain text. Most of the methods in this class
 * are overridable to allow sub-classes to re-format the information in a
 * customized way.
 */
public class ErrorReportFormatter
{
	private static final Logger logger = LogManager.getLogger(ErrorReportFormatter.class);

	private Locale locale;

	/** a byte array to store the output */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	/** writer for baos */
	private PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos, Charset.forName("UTF-8")));

	public static final int MAX_NAME_WIDTH_FOR_TEXT = 35; // width for a name
	public static final int MAX_VALUE_WIDTH_FOR_TEXT = 40; // width for a value

	/**
	 * Creates a new instance using the JVM default locale.
	 */
	public ErrorReportFormatter()
	{
		this.setLocale(Locale.getDefault());
	}

	/**
	 * Creates a new instance using the specified locale.
	 * 
	 * @param loc
	 *            the locale to use when formatting reports.
	 */
	public ErrorReportFormatter(Locale loc)
	{
		this.setLocale(loc);
	}

	/**
	 * Format an error report into a plain text message.
	 * 
	 * @param report
	 *            the error report to format.
	 * @return String representation of contents of the error report.
	 */
	public String format(ErrorReport report)
	{
		// The sections are written in this order, and that is their order in the output.
		formatPreface(report);
		formatApplicationSummary(report);
		formatUserInformation(report);
		formatDetails(report);
		formatSystemProperties();
		formatFooter();

		// Closing flushes the UTF-8 writer's buffered bytes into baos before they are read. After
		// this, later writes are dropped, so an instance formats one report and a second call
		// returns the first text again.
		pw.close();
		try
		{
			// Decodes with the same charset the writer encoded with.
			return baos.toString("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.warn("Unable to encode output stream as UTF-8, using platform default.", e);
			return baos.toString();
		}
	}

	/**
	 * Sets the locale used when formatting error reports.
	 * 
	 * @param l
	 *            the locale to use.
	 */
	public void setLocale(Locale l)
	{
		this.locale = l;
	}

	/**
	 * Returns the locale used when formatting error reports.
	 * 
	 * @return the locale used when formatting error reports.
	 */
	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * Returns a print writer for the formatter.
	 * 
	 * @return a print writer for the formatter.
	 */
	public PrintWriter getWriter()
	{
		return pw;
	}

	/**
	 * Writes the header and preface for the report.
	 */
	private void formatPreface(ErrorReport report)
	{
		formatHeader();

		// Reference has the form userId_id, e.g. "u1_42". A null user id gives "null_42".
		String reportId = report.getUserId() + "_" + report.getId();
		String title = RB.getString("ErrorReportFormatter.message.title.txt", locale);
		String ref = RB.formatString("ErrorReportFormatter.reference.fmt.txt", locale, reportId);
		// The timestamp is formatted with the JVM default locale's date and time style, not with
		// this formatter's locale.
		String now = RB.formatString("ErrorReportFormatter.generated.date.fmt.txt", locale, DateFormat.getDateTimeInstance().format(new Date()));

		formatTitle(title, ref, now);

		String message = RB.formatString("ErrorReportFormatter.message.fmt.txt", locale, report.getType());
		formatMessage(message);

		Throwable t = report.getException();
		title = RB.getString("ErrorReportFormatter.exception.title.txt", locale);
		// With no exception, both the message and the stack trace print as "null".
		message = (null == t) ? null : t.getMessage();

		formatException(title, message, this.getStackTrace(t));

		title = RB.getString("ErrorReportFormatter.summary.title.txt", locale);
		formatSummary(title);
	}

	/**
	 * Hook for adding summary to the report.... called immediately before the
	 * summary sections (e.g., application information, user information).
	 * 
	 * @param title
	 *            the title for the summary section
	 */
	protected void formatSummary(String title)
	{
		pw.println(title);
		pw.println(" ");
	}

	/**
	 * Adds application information to the formatted report.
	 */
	private void formatApplicationSummary(ErrorReport report)
	{
		// Insertion order does not matter because formatSection sorts by name. Keys and values
		// must be Strings for formatSection's casts, and a null value prints as blank.
		Map entries = new HashMap();

		ApplicationRegistration reg = report.getRegistration();
		ApplicationConfiguration cfg = report.getConfig();

		entries.put(RB.get("ErrorReportFormatter.version.title.txt", locale), report.getAppVersion());
		entries.put(RB.get("ErrorReportFormatter.build.title.txt", locale), report.getAppBuildDate());

		if (null != cfg)
		{
			entries.put(RB.get("ErrorReportFormatter.software.component.name.txt", locale), cfg.getName());
			entries.put(RB.get("ErrorReportFormatter.software.component.product.txt", locale), cfg.getProductName());
			entries.put(RB.get("ErrorReportFormatter.software.component.id.txt", locale), cfg.getProductId());
			entries.put(RB.get("ErrorReportFormatter.software.component.desc.txt", locale), cfg.getDescription());
		}

		if (null != reg)
		{
			// A null IP URL still prints as "(null)" through string concatenation.
			entries.put(RB.get("ErrorReportFormatter.software.component.uri.txt", locale), reg.getUrl() + " (" + reg.getIPUrl() + ")");
		}

		String title = RB.formatString("ErrorReportFormatter.application.info.title.fmt.txt", locale, report.getType());

		formatSection(title, entries);
	}

	/**
	 * Hook for adding user information to the formatted report.
	 * 
	 * @param report
	 *            the error report parsed to format the error information.
	 */
	protected void formatUserInformation(ErrorReport report)
	{
		// All five rows are always present, with missing values shown blank, so this section never
		// falls back to the "none" text.
		Map entries = new HashMap();

		String s = report.getUserId();
		if (null == s)
			s = "";
		entries.put(RB.get("ErrorReportFormatter.user.id.txt", locale), s);

		s = report.getUserName();
		if (null == s)
			s = "";
		entries.put(RB.get("ErrorReportFormatter.user.name.txt", locale), s);

		s = report.getBrowserType();
		if (null == s)
			s = "";
		entries.put(RB.get("ErrorReportFormatter.browser.type.txt", locale), s);

		s = report.getBrowserVersion();
		if (null == s)
			s = "";
		entries.put(RB.get("ErrorReportFormatter.browser.version.txt", locale), s);

		s = report.getHostIP();
		if (null == s)
			s = "";
		entries.put(RB.get("ErrorReportFormatter.client.host.ip.txt", locale), s);

		s = RB.getString("ErrorReportFormatter.user.info.title.txt", locale);
		formatSection(s, entries);
	}

	/**
	 * Hook for adding session, other parameters, etc. to the formatted report.
	 */
	protected void formatDetails(ErrorReport report)
	{
		// Each subsection starts from a fresh map, so rows never carry over into the next section.
		Map entries = new HashMap();
		Map map = null;

		// Form Parameters
		map = report.getHttpFormParameters();
		// A null or empty map omits the whole section, including its title, rather than printing
		// the "none" text.
		if (null != map && map.size() > 0)
		{
			String name;
			String value;
			Iterator iter = map.keySet().iterator();

			while (iter.hasNext())
			{
				// Keys must be Strings, or the cast throws ClassCastException.
				name = (String) iter.next();
				// String.valueOf turns every value into text for formatSection's String cast. A
				// null value prints as "null".
				value = String.valueOf(map.get(name));
				entries.put(name, value);
			}

			String title = RB.get("ErrorReportFormatter.form.parameters.title.txt", locale);
			formatSection(title, entries);
		}

		// Request Attributes
		entries = new HashMap();
		map = report.getRequestAttributes();
		if (null != map && map.size() > 0)
		{
			String name;
			String value;
			Iterator iter = map.keySet().iterator();

			while (iter.hasNext())
			{
				name = (String) iter.next();
				value = String.valueOf(map.get(name));
				entries.put(name, value);
			}

			String title = RB.getString("ErrorReportFormatter.request.title.txt", locale);
			formatSection(title, entries);
		}

		// Session Information
		entries = new HashMap();
		String s = null;

		s = report.getSessionId();
		if (null != s)
		{
			entries.put(RB.getString("ErrorReportFormatter.session.id.txt", locale), s);
		}

		s = report.getSessionCreateTime();
		if (null != s)
		{
			entries.put(RB.getString("ErrorReportFormatter.session.create.time.txt", locale), s);
		}

		s = report.getSessionLastAccessedTime();
		if (null != s)
		{
			entries.put(RB.getString("ErrorReportFormatter.session.last.accessed.time.txt", locale), s);
		}

		map = report.getSessionAttributes();
		if (null != map && map.size() > 0)
		{
			String name;
			String value;
			Iterator iter = map.keySet().iterator();

			while (iter.hasNext())
			{
				name = (String) iter.next();
				value = String.valueOf(map.get(name));
				// Attributes share the map with the session rows above, so an attribute named like
				// one of those labels replaces that row.
				entries.put(name, value);
			}
		}

		// The section is printed only if at least one session row or attribute was collected.
		if (null != entries && false == entries.isEmpty())
		{
			String title = RB.getString("ErrorReportFormatter.session.title.txt", locale);
			formatSection(title, entries);
		}
	}

	/**
	 * Adds system properties to the formatted report.
	 */
	private void formatSystemProperties()
	{
		Map entries = new HashMap();
		Properties properties = System.getProperties();
		if (null != properties && properties.size() > 0)
		{
			Enumeration enames = properties.propertyNames();
			String name;
			String value;
			while (enames.hasMoreElements())
			{
				name = (String) enames.nextElement();
				value = properties.getProperty(name);
				// getProperty returns null for non-String values, and these are shown as "null".
				if (null == value)
					value = "null";

				entries.put(name, value);
			}

			String title = RB.getString("ErrorReportFormatter.system.properties.title.txt", locale);
			formatSection(title, entries);
		}
	}

	/**
	 * Hook for adding closing information to the formatted report.
	 */
	protected void formatFooter()
	{
	}

	/**
	 * Hook for adding header information to the formatted report.
	 */
	protected void formatHeader()
	{
	}

	/**
	 * Hook for adding title information to the formatted report.
	 * 
	 * @param title
	 *            the title.
	 * @param ref
	 *            the error reference, in a form userid_uniqueid
	 * @param now
	 *            the time the report was generated.
	 */
	protected void formatTitle(String title, String ref, String now)
	{
		pw.println(title);
		pw.println(" ");
		pw.println(now);
		pw.println(ref);
		pw.println(leadTextRule());
		pw.println(" ");
	}

	/**
	 * Hook for adding the message information to the formatted report.
	 * 
	 * @param message
	 *            the message to add.
	 */
	protected void formatMessage(String message)
	{
		pw.println(message);
		pw.println(" ");
	}

	/**
	 * Hook for adding title information and exception message to the formatted
	 * report.
	 * 
	 * @param title
	 *            the title.
	 * @param heading
	 *            the exception heading.
	 * @param stackTrace
	 *            the exception stack trace.
	 */
	protected void formatException(String title, String heading, String stackTrace)
	{
		pw.println(title);
		pw.println(" ");
		if (null == heading)
		{
			pw.println("null");
		}
		else
		{
			pw.println(heading);
		}
		if (null == stackTrace)
		{
			pw.println("null");
		}
		else
		{
			pw.println(stackTrace);
		}

		pw.println(" ");
	}

	/**
	 * Format information into a plain text section. The default implementation
	 * formats the information into a table-like format with names in the left
	 * column and values in the right. Entries are sorted by name.
	 * 
	 * @param sectionTitle
	 *            the title for the section
	 * @param entries
	 *            Map of (text) name to (String) value.
	 */
	protected void formatSection(String sectionTitle, Map entries)
	{
		StringBuffer buffer = new StringBuffer();
		String none = this.getNoneAvailableText();

		buffer.append("\n\r");
		buffer.append(sectionTitle);
		buffer.append(":\n\r");
		buffer.append(leadTextRule());
		buffer.append("\n");

		// An empty map prints the text from getNoneAvailableText() instead of rows.
		if (0 == entries.size())
		{
			buffer.append(none);
		}
		else
		{
			// sort the entries
			String[] names = new String[entries.size()];
			int n = 0;
			Iterator enames = entries.keySet().iterator();

			while (enames.hasNext())
			{
				names[n++] = (String) enames.next();
			}

			// Exchange sort by String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
			// Cost grows with n squared.
			for (int i = 0; i < n - 1; i++)
			{
				for (int j = i + 1; j < n; j++)
				{
					if (names[i].compareTo(names[j]) > 0)
					{
						String temp = names[i];
						names[i] = names[j];
						names[j] = temp;
					}
				}
			}

			for (int i = 0; i < n; i++)
			{
				String name = names[i];
				String value = (String) entries.get(name);
				if (null == value)
					value = "";
				// Names longer than 35 characters are cut to 35.
				if (name.length() > MAX_NAME_WIDTH_FOR_TEXT)
					name = name.substring(0, MAX_NAME_WIDTH_FOR_TEXT);

				// Pads every name to 35 columns, so with ": " values start at column 37. A
				// 10-character name gets 25 spaces.
				buffer.append(name + this.spacer(MAX_NAME_WIDTH_FOR_TEXT - name.length()));
				buffer.append(": ");

				// Wraps long values into 40-character lines. A 95-character value prints as 40, 40
				// and 15 characters. An 80-character value prints as exactly two lines.
				while (value.length() > MAX_VALUE_WIDTH_FOR_TEXT)
				{
					buffer.append(value.substring(0, MAX_VALUE_WIDTH_FOR_TEXT));
					buffer.append("\n");
					value = value.substring(MAX_VALUE_WIDTH_FOR_TEXT);
					if (value.length() > 0)
					{
						// 37 is the name width plus ": ", so continuation lines align under the
						// value.
						buffer.append(this.spacer(MAX_NAME_WIDTH_FOR_TEXT + 2));
					}
				}

				buffer.append(value);
				buffer.append("\n");
				buffer.append(this.textRule());
				buffer.append("\n");
			}// for i
		}

		pw.println(buffer.toString());
	}

	/**
	 * Format a stack trace message into plain text.
	 * 
	 * @param exception
	 *            exception to extract a stack trace from.
	 * @return the stack trace text, or "null" if there is no exception.
	 */
	private String getStackTrace(Throwable exception)
	{
		StringBuffer str = new StringBuffer();

		ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
		// No charset is given, so this writer and tmpStream.toString() both use the platform
		// default and match each other.
		PrintWriter pwtr = new PrintWriter(tmpStream);

		if (exception == null)
		{
			str.append("null");
		}
		else
		{
			exception.printStackTrace(pwtr);
			// Closing flushes the trace into tmpStream before it is read.
			pwtr.close();
			str.append(tmpStream.toString());
		}

		return str.toString();
	}

	/**
	 * Hook to provide alternate text for "none" in a section.
	 * 
	 * @return text that should be displayed when there is nothing to display.
	 */
	protected String getNoneAvailableText()
	{
		return RB.getString("ErrorReportFormatter.none.txt", locale);
	}

	/**
	 * Convenience method to generate a character rule of a specified length.
	 * 
	 * @param lineChar
	 *            the character to repeat
	 * @param width
	 *            the number of repeats
	 * @return a character rule of a specified length.
	 */
	private String textRule(char lineChar, int width)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < width; i++)
		{
			sb.append(lineChar);
		}

		return sb.toString();
	}

	/**
	 * Convenience method to generate a thin rule of a fixed length.
	 * 
	 * @return a thin rule of a fixed length.
	 */
	private String textRule()
	{
		// A row is 35 + 2 + 40 = 77 columns, so the 78-character rules span the widest row.
		return this.textRule('-', 78);
	}

	/**
	 * Convenience method to generate a thick rule of a fixed length.
	 * 
	 * @return a thick rule of a fixed length.
	 */
	private String leadTextRule()
	{
		return this.textRule('=', 78);
	}

	/**
	 * Generate n spaces.
	 * 
	 * @param pad
	 *            the number of sequential spaces to generate.
	 * @return n spaces.
	 */
	private String spacer(int pad)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pad; i++)
			sb.append(" ");

		return sb.toString();
	}

}
