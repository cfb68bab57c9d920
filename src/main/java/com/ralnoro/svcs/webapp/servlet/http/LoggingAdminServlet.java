package com.ralnoro.svcs.webapp.servlet.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.security.web.csrf.CsrfToken;

/**
 * Renders every configured Log4j logger as a table row with one radio button per level. GET shows
 * the current levels and POST applies the chosen ones. Under SingleThreadModel the container never
 * runs two requests through the same instance at once.
 */
public class LoggingAdminServlet extends HttpServlet implements SingleThreadModel 
{
    private static final long serialVersionUID = 1L;

    // here's where we keep track of the content type and our
    // name for the ROOT logger.
    private static final String CONTENT_TYPE = "text/html"; //$NON-NLS-1$
    /**
     * Display label for the root logger, whose Log4j name is empty. setClass maps this label back
     * to the root logger.
     */
    private static final String ROOT = "Root"; //$NON-NLS-1$
    
    // name of our embedded parameter
    private static final String EMBEDDED_PARM_KEY = "embedded"; //$NON-NLS-1$

    // These are the priorities you can choose from
    // when changing logger levels.
    private static final String[] PRIORITIES = { "ALL", //$NON-NLS-1$
													 "TRACE", //$NON-NLS-1$
													 "DEBUG", //$NON-NLS-1$
													 "INFO", //$NON-NLS-1$
													 "WARN", //$NON-NLS-1$
													 "ERROR", //$NON-NLS-1$
													 "FATAL", //$NON-NLS-1$
													 "OFF" }; //$NON-NLS-1$
	// here are the priorities correlated to the Log4J Levels
	// that can be used to set loggers.
	private static final Level[] LEVELS = { Level.ALL,
												Level.TRACE,
												Level.DEBUG,
												Level.INFO,
												Level.WARN,
												Level.ERROR,
												Level.FATAL,
												Level.OFF };

	// number of levels we're mapping
	private static final int NUM_LEVELS = LEVELS.length;
	
	// used to determine if the site is administrative site
	// can be changed for non SAS sites.
	private boolean applySecurity = true;
	
	/**
	 * @param applySecurity 
	 */
	public void setApplySecurity(boolean applySecurity)
	{
		this.applySecurity = applySecurity;
	}

    /**
     * Process doGet
     *
     * @param  HttpServletRequest request
     * @param  HttpServletResponse response
     */
    public void doGet(	HttpServletRequest request,
						HttpServletResponse response)
		throws ServletException, IOException
    {
    	
        
        // setup writer
        response.setContentType(CONTENT_TYPE);
		// Content type is set before getWriter because a charset set after the writer is obtained
		// is ignored.
		PrintWriter out = response.getWriter();
		
		// check to see if this servlet is being called with embedded
		// parameters
		String embedded_parm = request.getParameter(EMBEDDED_PARM_KEY);
		
		// if true, omit certain pieces of output and default in styles
		boolean embedded = "true".equalsIgnoreCase(embedded_parm); //$NON-NLS-1$
		
		// output the header
		printHeader(out, request, embedded);
        
        // The header is already written at this point, so the refusal page still carries the style
        // block and, when not embedded, the opening html/body tags.
        if (applySecurity && !request.isUserInRole("ROLE_ADMIN")) //$NON-NLS-1$
        {
        	printNotAuthorized(out);
        	// printNotAuthorized has closed the writer, so nothing more may be written.
        	return;
        }
        // Tells a parent window that the console has loaded, so a page hosting it in a frame can
        // react.
        out.println("<script type=\"text/javascript\">window.onload = function() { window.parent.postMessage('sas_logging_loaded', '*'); }</script>"); //$NON-NLS-1$
        
        // sort the loggers
		// we override the equals and hashCode methods of our comparator
		// since sorted collection methods may call equals and hashcode
		List<Logger> loggers = getSortedLoggers();
		
		// Keep track of the current logger count
		// these are used to set up the form for name resolution
		int loggerNum = 0;
		
		// output the form
		// If we're being embedded in someone elses
		// JSP/Servlet, we don't want to output the form
		// tags.
		if (!embedded)
		{
			// Generate a form that posts back to this servlet
			out.println("<FORM action=\"" + request.getContextPath() + request.getServletPath() + "\" method=\"post\">"); //$NON-NLS-1$ //$NON-NLS-2$
		}

        // Spring Security's CSRF support exposes its token under this attribute. Echoing it as a
        // hidden field lets the POST pass the CSRF check. When it is absent, no field is written.
        CsrfToken csrfToken = (CsrfToken) request.getAttribute("_csrf"); //$NON-NLS-1$
        if (null != csrfToken)
        {
            out.println("<input type=\"hidden\" name=\"" + csrfToken.getParameterName() + "\"" + //$NON-NLS-1$ //$NON-NLS-2$
                        " value=\"" + csrfToken.getToken() + "\"" + //$NON-NLS-1$ //$NON-NLS-2$ 
                        " />"); //$NON-NLS-1$
        }
         
		// table header
        out.println("<table width=\"100%\" border=\"1\">");
        out.println("<tr>");   
		out.println("<th class=\"centeredTableHeader\">Context</th>");

		// PRIORITIES and LEVELS are parallel arrays: index idx names and holds the same level.
		// Both must keep the same order and length because the loop bound comes from LEVELS.
		for (int idx = 0; idx < NUM_LEVELS; idx++)
		{
		    out.println("<th class=\"centeredTableHeader\">" + PRIORITIES[idx] + "</th>");
		}
		out.println("</tr>");        
		
		// display the root logger first, then
		// the remaining loggers sorted by name.
		displayLogger(out, LogManager.getRootLogger(), loggerNum++, request);
		Iterator<Logger> ii = loggers.iterator();
		while (ii.hasNext())
		{
			displayLogger(out, ii.next(), loggerNum++, request);
		}
			
		// that's a wrap
		out.println("</table>");

		// output the last part
		if ( !embedded )
		{
			out.println("<br><br>Enter new logging context:<br>");
			out.println("<input style=\"width: 60%;\" type=\"text\" name=\"newLogger\" />");
			// The option texts must stay level names that Level.toLevel can parse. Any other value
			// falls back to WARN.
			out.println("<select name=\"newLevel\"><option>ALL</option><option>TRACE</option><option>DEBUG</option><option>INFO</option><option>WARN</option><option>ERROR</option><option>FATAL</option><option>OFF</option></select>");
			out.println("<br><br>");	
			out.println("<input type=\"submit\" name=\"Submit\" value=\"Set Options\">");
			out.println("</FORM>");
			out.println("</body></html>");
		}			
		out.flush();
		out.close();	
    }
    
    /**
     * initializes the servlet
     * due to the sensitive nature of the application, the servlet is
     * defaulted to apply security filtering. In the case of non-SAS servers
     * that are trying to use the console, the implementing application can
     * call setApplySecurity(false) in the constructor to disable the default.
     * security 
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
    	super.init(config);
    	// Only the exact value "false" disables the role check. A missing or different value keeps
    	// whatever applySecurity already holds, and init never turns it back on.
    	String parm = config.getInitParameter("applySecurity"); //$NON-NLS-1$
    	if ("false".equals(parm)) //$NON-NLS-1$
    	{
    		applySecurity = false;
    	}
    }

    /**
     * print the "You are not authorized" message 
     * 
     * @param out
     */
    private void printNotAuthorized(PrintWriter out)
    {
    	out.println("<H1>You are not authorized to manage logging levels</H1>");
    	out.println("</body></html>");
    	out.flush();
    	out.close();
    }
    
    /**
     * Display a row on the output form table.
     * 
     * @param out PrintWriter to write to.
	 * @param logger	org.apache.logging.log4j.Logger
     * @param String    row - row number (used to compute
     *					color and pass to form method)
     */
    private void displayLogger(PrintWriter out, Logger logger, int row, HttpServletRequest request)
    {
    	// get the string representation of the logger
		String loggerName = null;
		// Log4j names the root logger with the empty string.
		if ( logger.getName().equals("") ) //$NON-NLS-1$
		{
			loggerName = ROOT;
		}
		else
		{
			loggerName = logger.getName();
		}
		
		// alternate the row style between odd and even rows.
		String color = ( row % 2 == 1 ) ? "dataRow1_tableRow" : "dataRow2_tableRow";  //$NON-NLS-1$ //$NON-NLS-2$
		
		// lets see what level this guy is at.
        Level lvl = logger.getLevel();
		
		// indicate that we've got a logger to display.
    	out.println("<tr class=\"" + color + "\">");
		out.println("<td class=\"textTableCell\" style=\"border-bottom: none\">" + loggerName + "</td>");

		// output radio button levels
		String base = "<td class=\"textTableCellCentered\" style=\"border-bottom: none\"><input type=\"radio\" name=_c"; //$NON-NLS-1$
		// All radios in a row share the name _c<row>, so each logger submits at most one level,
		// sent as its PRIORITIES text.
		for (int idx = 0; idx < NUM_LEVELS; idx++) 
		{
			StringBuffer sb = new StringBuffer(base);
			sb.append(Integer.toString(row)).append(" value=\"").append(PRIORITIES[idx]).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
			
			// If the level is null or matches none of the eight, no radio is checked. On submit
			// that row sends no value, and setClass turns the missing value into WARN.
			if (null != lvl && lvl.equals(LEVELS[idx]))
			{
				sb.append(" checked"); //$NON-NLS-1$
			}
			sb.append("></td>"); //$NON-NLS-1$

			out.println(sb.toString());
		}
		
		// indicate that we've finished with this row
		out.println("</tr>");
	}

    /** 
     * Process the HTTP Post request
     * redisplays the loggers that have been modifed
     * 
     * @param	HttpServletRequest
     * @param	HttpVSerlvetResponse
     */
    public void doPost(	HttpServletRequest request,
						HttpServletResponse response)
		throws ServletException, IOException
    {
    	// only administrators may change logging levels
    	if (applySecurity && !request.isUserInRole("ROLE_ADMIN")) //$NON-NLS-1$
    	{
    		// Renders the not-authorized page and changes no levels.
    		doGet(request, response);
    		return;
    	}
    	int loggerNum = 0;
		// Root is always row 0, matching the order doGet wrote.
		setClass(ROOT, request.getParameter("_c" + Integer.toString(loggerNum++)), false ); //$NON-NLS-1$
		List<Logger> loggers = getSortedLoggers();
		Iterator<Logger> ii = loggers.iterator();
		while (ii.hasNext())
		{
			Logger logger = ii.next();
			// Figure out what was set on the form, and setClassPriority
			// accordingly.
			String loggerStr = request.getParameter("_c" + Integer.toString(loggerNum++)); //$NON-NLS-1$

			String loggerName = logger.getName();
			if ( !"root".equals(loggerName) ) //$NON-NLS-1$
			{
				// With forceSet false, only loggers whose chosen level differs from the current
				// one are reconfigured.
				setClass(logger.getName(), loggerStr, false);
			}
		}

		// if a new logger has been added, retrieve that.
		String newLogger = request.getParameter("newLogger"); //$NON-NLS-1$
		String newLevel = request.getParameter("newLevel"); //$NON-NLS-1$

		// add a new logger if it was previously nonexistent
		if ( null != newLogger && !"".equals(newLogger.trim()) ) //$NON-NLS-1$
		{
			// escape the name to prevent cross site scripting
			String newLoggerTrimmed = newLogger.trim();
			// The escaped text becomes the logger name itself. A name containing &, <, > or a
			// quote is therefore registered in its escaped form.
			String escapedNewLogger = StringEscapeUtils.escapeHtml4(newLoggerTrimmed);		
			// forceSet makes Configurator create a config entry even when the inherited level
			// already matches, so the new name shows up in the list on redisplay.
			setClass(escapedNewLogger, newLevel, true);
		}
			
		// redisplay the loggers
    	doGet(request, response);
	}
	
    /** 
     * private method to set a particular class with the priority indicated.
     */
    private synchronized void setClass(String className, String level, boolean forceSet)
	{
        Logger logger = null;
        try
		{   
			logger = (className.equals(ROOT)) ? LogManager.getRootLogger() : LogManager.getLogger(className);			
			// A null or unrecognised level text becomes WARN. Matching ignores case, so "debug"
			// and "DEBUG" give the same level.
			Level newLevel = Level.toLevel(level, Level.WARN);
			if (forceSet || !newLevel.equals(logger.getLevel()))
			{
			    Configurator.setLevel(logger.getName(), newLevel);
			}				
		}
        catch (Exception e)
        {
        	// A failure is printed and swallowed, so the remaining rows are still processed.
        	System.out.println("ERROR Setting LOG4J Logger:" + e); //$NON-NLS-1$
		}
	}
	/**
	 * Returns a sorted java.util.List for the context.
	 * 
	 */
	private List<Logger> getSortedLoggers()
	{
        // get the currently configured loggers
	    LoggerContext logContext = (LoggerContext) LogManager.getContext(false);

		// set a comparator to sort get the list
		// in the proper order.
		Comparator<Logger> comp = new LoggerComparator();
		
	    // the root logger is displayed separately,
	    // so it is left out of this list.
	    List<Logger> list = new ArrayList<Logger>();

		// Only names with an explicit LoggerConfig are listed, not every logger obtained in code.
		// The root config is keyed by the empty name and is skipped below.
		Map<String, LoggerConfig> logConfigs = logContext.getConfiguration().getLoggers();
		Collection<String> loggerNames = logConfigs.keySet();

		for (String name : loggerNames)
		{
			if ( !name.equalsIgnoreCase("root") && !name.equals("") )  //$NON-NLS-1$ //$NON-NLS-2$
			{
				list.add(logContext.getLogger(name));
			}
		}
		// Sorting by name gives doGet and doPost the same row order.
		Collections.sort(list, comp);

	    return list;
	}
		
    /** 
     * Carries out the work of comparing two logger names.
     * used to sort them for display on the class console.
     */
    private class LoggerComparator implements Comparator<Logger>
    {
	public int compare(Logger logger1, Logger logger2)
	    {
		// Log4J treats the root logger differently than others,
		// so an empty name is mapped to ROOT:
		String logger1Name = null;
		String logger2Name = null;
		if ( null != logger1) 
		{
		    // An empty name sorts as "Root", consistent with the displayed label.
		    logger1Name = (logger1.getName().equals("") ? ROOT : logger1.getName()); //$NON-NLS-1$
		}
		if ( null != logger2) 
		{
		    logger2Name = (logger2.getName().equals("") ? ROOT : logger2.getName()); //$NON-NLS-1$
		}
		return logger1Name.compareTo(logger2Name);
	    }
	
	
	/**
	* overrides the Objects equals method comparing classes
	*/
	@Override
	public boolean equals(Object o)
	{
		// All instances compare equal because the ordering has no per-instance state.
		return o instanceof LoggerComparator;
	}
	
	/**
	 * overrides the Objects hashCode method
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}	
	
    }

	/**
	 * @param out
	 */
	private void printHeader(PrintWriter out, HttpServletRequest request, boolean embedded)
	{		
		// Standard HTML header
		if ( !embedded )
		{
			// When embedded, only the style block is written, into the host page. The class names
			// below are the ones displayLogger emits.
			out.println("<html><head><title>Log4J Control Console</title></head><body><h1 align=\"center\">Log4J Control Console</H1>");
		}			
		
		// Formatting stuff
		out.println("<STYLE type=\"text/css\">");
	    out.println(".dataRow1_tableRow {");
	    out.println("    background-color : #f9f9f9;");
	    out.println("}");
	    out.println(".dataRow2_tableRow {");
	    out.println("    background-color : #ffffff;");
	    out.println("}");
	    out.println(".centeredTableHeader {");
	    out.println("    font-family : 'trebuchet ms',arial,'arial unicode ms',sans-serif;");
	    out.println("    background-color : #f4f4f4;");
	    out.println("    filter: progid:DXImageTransform.Microsoft.Gradient(GradientType=0,StartColorStr='#ffffff',EndColorStr='#e1e1e1');");
	    out.println("    font-size : small;");
	    out.println("    font-weight: normal;");
	    out.println("    border-top: none;");
	    out.println("    border-bottom: 1px solid #cecfd2;");
	    out.println("    border-left: none;");
	    out.println("    border-right: 1px solid #cecfd2;");
	    out.println("    text-align: center;");
	    out.println("    padding: 0px 3px 0px 3px;");
	    out.println("}");
	    out.println(".textTableCell {");
	    out.println("    border-top: none;");
	    out.println("    border-bottom: none;");
	    out.println("    border-left: none;");
	    out.println("    border-right: 1px solid #cecfd2;");
	    out.println("    font-size: small;");
	    out.println("    text-align: left;");
	    out.println("    vertical-align: middle;");
	    out.println("    padding: 0px 3px 0px 3px;");
	    out.println("}");    
	    out.println(".textTableCellCentered {");
	    out.println("    border-top: none;");
	    out.println("    border-bottom: none;");
	    out.println("    border-left: none;");
	    out.println("    border-right: 1px solid #cecfd2;");
	    out.println("    font-size: small;");
	    out.println("    text-align: center;");
	    out.println("    vertical-align: middle;");
	    out.println("    padding: 0px 3px 0px 3px;");
	    out.println("}");  
	    out.println("</STYLE>");		
	}	
	
}
