package com.ralnoro.svcs.webapp.util;

import com.ralnoro.framework.webapp.helpers.FrameworkHelper;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.util.JavaScriptUtils;

/**
 * A class of methods used by servlet request processors to accomplish functions
 * common to all requests.
 */
public class ServletUtil
{
	private static final Logger logger = LogManager.getLogger(ServletUtil.class);

	private static final String TIMED_OUT = "TimedOut.do";
	private static final String EQUALS = "=";
	private static final String AMPERSAND = "&";

	/**
	 * Returns the URL to the Time Out page.
	 * 
	 * @param request
	 *            the request is used as an entry point to retrieve information
	 *            required to build the URL.
	 * @return the URL to the Time Out page.
	 */
	public static String getTimeoutUrl(HttpServletRequest request)
	{
		Locale userLocale = getUserLocale(request);
		HttpSession session = request.getSession();

		// A missing init parameter gives an empty _sasapp value, because encode maps null to "".
		String appName = session.getServletContext().getInitParameter("application-name");

		StringBuilder params = new StringBuilder();
		params.append("_locale").append(EQUALS).append(encode(userLocale.toString()));
		params.append(AMPERSAND);
		params.append("_sasapp").append(EQUALS).append(encode(appName));

		// The returned text starts with "&" whenever it is not empty, so it is appended without a
		// separator.
		params.append(getExistingParameters(request));

		// in development mode, pass the host and port along as parameters
		if (Boolean.getBoolean("sas.development.mode"))
		{
			String host = request.getServerName();
			int port = request.getServerPort();
			if (logger.isDebugEnabled())
			{
				logger.debug("In development mode, adding host and port parameters to request: " + host + ", " + port);
			}
			params.append(AMPERSAND);
			params.append("d_host").append(EQUALS).append(encode(host)).append(AMPERSAND);
			params.append("d_port").append(EQUALS).append(encode(String.valueOf(port)));
		}

		// Without a Spring web context there is no URL generator, and the caller gets null.
		ApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(session.getServletContext());
		if (ac == null)
		{
			return null;
		}
		UrlGeneratorInterface urlGenerator = ac.getBean(UrlGeneratorInterface.class);
		return urlGenerator.generateExternalUrl("Logon Manager 9.4", TIMED_OUT, params.toString());
	}

	/**
	 * Retrieve existing query parameters and add to the destination URL
	 * 
	 * @param request
	 *            the request is used as an entry point to retrieve query
	 *            parameters.
	 */
	private static String getExistingParameters(HttpServletRequest request)
	{
		StringBuilder params = new StringBuilder();
		Map<String, String[]> parameterMap = request.getParameterMap();
		String queryString = request.getQueryString();

		if (null == queryString)
		{
			return "";
		}
		for (String key : parameterMap.keySet())
		{
			// Only add the parameter if it is in the query string, as a whole name in its
			// encoded form, and it is not _locale or _sasapp.
			if ((AMPERSAND + queryString).contains(AMPERSAND + encode(key) + EQUALS) && !key.equals("_locale") && !key.equals("_sasapp"))
			{
				String[] values = parameterMap.get(key);

				if (null != values)
				{
					for (String value : values)
					{
						params.append(AMPERSAND).append(encode(key)).append(EQUALS).append(encode(value));
					}
				}
			}
		}
		// The escape is applied after URL encoding, to the whole parameter string.
		return JavaScriptUtils.javaScriptEscape(params.toString());
	}

	/**
	 * Retrieves the user's Locale.
	 * 
	 * @param request
	 *            the servlet request to obtain the user Locale from.
	 * @return the user's locale
	 */
	private static Locale getUserLocale(HttpServletRequest request)
	{
		Locale locale = FrameworkHelper.getUserLocale(request);
		if (null == locale)
		{
			// Falls back to the request locale when the framework has none stored.
			locale = request.getLocale();
		}

		return locale;
	}

	/**
	 * URL encodes the specified value.
	 * 
	 * @param value
	 *            the value to return URL encoded.
	 * @return the URL encoded value.
	 */
	private static String encode(String value)
	{
		if (null == value)
		{
			return "";
		}

		try
		{
			// URLEncoder encodes a space as "+".
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// by definition UTF-8 *must* be supported in all implementations
			// thus this code should never be reachable, and if it is - throw a
			// illegal state exception
			throw new IllegalStateException("Received UnsupportedEncodingException for 'UTF-8' which is a required encoding per the java.nio.charset.CharSet class.", e);
		}

	}

}
