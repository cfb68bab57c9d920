package com.ralnoro.svcs.webapp.util;

import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Whitelists/blacklists URLs based on values obtained from
 * {@link ConfigurationServiceInterface}.
 */
public class ConfigServiceTrustedUrlOracle implements TrustedUrlOracle {

	private static final Logger logger = LogManager
			.getLogger(ConfigServiceTrustedUrlOracle.class);

	private ConfigurationServiceInterface configurationService;

    /**
     * Volatile so that a thread seeing true also sees the pattern sets that were filled before it
     * was set.
     */
    private volatile boolean initialized = false;

    private final Object initLock = new Object();

    /**
     * Insertion-ordered, so patterns are tried in load order. Pattern does not override equals, so
     * the same text added twice gives two entries.
     */
    private Set<Pattern> disallowedUrlPatterns = new LinkedHashSet<Pattern>();

    private Set<Pattern> allowedUrlPatterns = new LinkedHashSet<Pattern>();

    private String whitelistPropName;

    private String blacklistPropName;

    private ConfigurationValueRetriever configValueRetriever;
    
    /**
     * The configuration service arrives separately through the setter. It must be in place before
     * the first isUrlTrusted call, because loading the system URLs reads it.
     */
    public ConfigServiceTrustedUrlOracle(String whitelistPropName,
            String blacklistPropName, ConfigurationValueRetriever configRetriever) {
        this.whitelistPropName = whitelistPropName;
        this.blacklistPropName = blacklistPropName;
        this.configValueRetriever = configRetriever;
    }

    /**
     * Sets the instance of {@link ConfigurationServiceInterface} used to
     * obtain the trusted URLs.
     *
     * @param s
     *            the desired {@link ConfigurationServiceInterface} instance
     */
    @Autowired
    public void setConfigurationService(
            ConfigurationServiceInterface s) {
        this.configurationService = s;
    }

    /**
     * Initialize the service by loading and configuring all of the values
     * from the configuration service, system properties, and the
     * <code>SiteConfiguration</code>.
     */
    void initializeLazy() {
    	// Double-checked: the unlocked read skips the lock once loading is done, and the second
    	// read under the lock keeps two threads from loading the same patterns twice.
    	if (!initialized) {
        	synchronized(initLock) {
        		if (!initialized) {
        			// If an entry throws here, the exception reaches this caller and the entries after
        			// it stay unloaded. The load still counts as done, so it never runs twice.
        			try {
        				for (String urlPattern : getConfiguredBlacklistedPatterns()) {
        				    addBlacklistedPattern(urlPattern);
        				}

        				for (String urlPattern : getJvmBlacklistedPatterns()) {
        				    addBlacklistedPattern(urlPattern);
        				}

        				// The addresses of every registered application are whitelisted ahead of the
        				// configured and system-property entries.
        				for (String url : getSystemUrls()) {
        				    addPermittedUrlPattern(url);
        				}

        				for (String urlPattern : getConfiguredWhitelistedPatterns()) {
        				    addPermittedUrlPattern(urlPattern);
        				}
        
        				for (String urlPattern : getJvmWhitelistedPatterns()) {
        				    addPermittedUrlPattern(urlPattern);
        				}
        			
        			} finally {
        			    initialized = true;
        			}
        		}
        	}
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTrustedUrl(String url) {
        // Adds straight to the allowed set without triggering the lazy load, so it behaves the
        // same before or after that load.
        addPermittedUrlPattern(url);
    }

    /**
     * Obtains the blacklisted URL patterns from a special system property named
     * by {@link #blacklistPropName}, parses them assuming ',' is the
     * delimiter, and returns them.
     *
     * @return the blacklisted patterns specified by the system property.
     */
    List<String> getJvmBlacklistedPatterns() {
        // split keeps blanks between commas and the spaces around entries, so "a.com, ,b.com"
        // gives "a.com", " " and "b.com". The add methods trim each entry and skip the blank one.
        List<String> patterns = Collections.emptyList();
        final String property = System.getProperty(blacklistPropName);
        if (null != property) {
            patterns = Arrays.asList(property.split(","));
        }
        return patterns;
    }

    /**
     * Obtains the whitelisted URL patterns from a special system property named
     * by {@link #whitelistPropName}, parses them using ',' delimiter and
     * returns them.
     *
     * @return the whitelisted patterns specified by the system property.
     */
    List<String> getJvmWhitelistedPatterns() {
        List<String> patterns = Collections.emptyList();
        final String property = System.getProperty(this.whitelistPropName);
        if (null != property) {
            patterns = Arrays.asList(property.split(","));
        }
        return patterns;
    }

    /**
     * Turns one whitelist entry into an anchored regex. For example, "example.com/app/" becomes
     * ^https?://(?ui:\Qexample.com\E)(:80|:443)?\Q/app/\E.*$
     */
    void addPermittedUrlPattern(String pattern) {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding allowed pattern: " + pattern);
        }

        pattern = pattern.trim();

        if (!StringUtils.hasText(pattern)) {
            return;
        }

        UriComponents uri = UriComponentsBuilder.fromUriString(pattern).build();

        StringBuilder sb = new StringBuilder("^");
        boolean eitherScheme = false;
        // Both checks are needed: a value such as "host:8080" has no "://" but parses with "host"
        // as its scheme.
        if (pattern.indexOf("://") == -1 || null == uri.getScheme()) {
            sb.append("https?");
            eitherScheme = true;
            // Reparsed with an http prefix only to split host, port and path; eitherScheme keeps
            // the regex open to https as well.
            uri = UriComponentsBuilder.fromUriString("http://" + pattern)
                    .build();
        } else {
            sb.append(uri.getScheme());
        }
        sb.append("://");

        String host = uri.getHost();
        String path = uri.getPath();
        
        // When parsing yields no host, the path text is taken as the host and no path is matched.
        if (null == host) {
        	host = path;
        	path = null;
        }
        host = host.trim();
        
        // Only a leading "*." acts as a wildcard. "*.example.com" matches example.com itself and
        // any depth of subdomain, such as a.b.example.com. A "*." later in the host is rejected.
        int wildcardPos = host.indexOf("*.");
        if (wildcardPos > -1) {
            if (wildcardPos != 0) {
                // wildcards are only supported as a host prefix
                throw new IllegalArgumentException("Invalid URL wildcard syntax. Wildcard must be located at beginning of host or nowhere at all.");
            }
            // insert a possible match for no subdomain; a subdomain holds none of the characters
            // that end a host or mark its user info
            sb.append("([^/?#@:\\\\]*\\.)?");
            addHostPattern(sb, host.substring(2));
        } else {
            addHostPattern(sb, host);
        }

        // Without an explicit port, the default port may appear or be left out. With one, exactly
        // that port must appear. For a scheme other than http or https with no port, the regex
        // allows no port text at all.
        if (-1 == uri.getPort()) {
            // spec says 80 is assumed port for http and 443 is assumed port for
            // https

            if (eitherScheme) {
                // don't know whether we're http or https. allow 80 or 443
                sb.append("(:80|:443)?");
            } else if ("http".equals(uri.getScheme())) {
                sb.append("(:80)?");
            } else if ("https".equals(uri.getScheme())) {
                sb.append("(:443)?");
            }
        } else {
            sb.append(":");
            sb.append(uri.getPort());
        }

        // A missing, empty or "/" path whitelists the host with any path after it.
        if (null == path || path.isEmpty() || (null != path && "/".equals(path))) {
            // allow an empty path or a path that is merely '/'
            sb.append("($|/$|/.*$)?");
        } else {
            // the path is quoted because characters like '*' would not
            // match correctly
            sb.append(Pattern.quote(path));

            // A trailing slash allows anything beneath the path. Otherwise the URL must end
            // exactly at the path, so "/app" matches neither "/app/x" nor "/app?x=1".
            if (path.endsWith("/")) {
                sb.append(".*");
            }
            
            sb.append("$");
        }

        String regex = sb.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("Constructed URL whitelist regular expression "
                    + regex);
        }
        allowedUrlPatterns.add(Pattern.compile(regex));
    }

    /**
     * Indicates whether the specified url matches at least one allowed URL
     * regular expression.
     *
     * @param url
     *            The URL to check
     *
     * @return <code>true</code> if the manager has been explicitly
     *         configured to whitelist the URL. <code>false</code> otherwise.
     *         If the manager has not been explicitly configured, this method
     *         will return <code>false</code> for every <code>url</code>.
     */
    boolean isWhitelisted(final String url) {
        for (final Pattern pattern : allowedUrlPatterns) {
            if (pattern.matcher(url).matches()) {
                if (logger.isDebugEnabled()) {
                    final String fmt = "Found whitelist match for url %s using pattern %s";
                    logger.debug(String.format(fmt, url, pattern.toString()));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates whether the specified url matches at least one disallowed URL
     * regular expression.
     *
     * @param url
     *            The URL to check.
     *
     * @return <code>true</code> if the manager has been explicitly
     *         configured to blacklist the URL. <code>false</code> otherwise.
     *         If the manager has not been explicitly configured, this method
     *         will return <code>false</code> for every <code>url</code>.
     */
    boolean isBlacklisted(final String url) {
        for (final Pattern pattern : disallowedUrlPatterns) {
            if (pattern.matcher(url).matches()) {
                if (logger.isDebugEnabled()) {
                    final String fmt = "Found blacklisted match for URL %s using pattern %s";
                    logger.debug(String.format(fmt, url, pattern.toString()));
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Case-insensitive, Unicode-aware matching applies only to the host; scheme and path stay
     * case-sensitive. Quoting makes dots in the host literal.
     */
    static void addHostPattern(StringBuilder sb, String host) {
        // embed a case-insensitive modifier and a quotation in the regular
        // expression
    	sb.append("(?ui:"); 
        sb.append(Pattern.quote(host));
        sb.append(")");
    }

    /**
     * Works like addPermittedUrlPattern with these differences: a missing scheme allows any
     * scheme, a missing port allows any port of one to five digits, and wildcards are refused.
     */
    void addBlacklistedPattern(String pattern) {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding blacklisted pattern: " + pattern);
        }

        pattern = pattern.trim();

        if (!StringUtils.hasText(pattern)) {
            return;
        }

        UriComponents uri = UriComponentsBuilder.fromUriString(pattern).build();

        StringBuilder sb = new StringBuilder("^");
        if (pattern.indexOf("://") == -1 || null == uri.getScheme()) {
            // scheme is not specified so we must allow all schemes
            sb.append(".*?");

            // add http:// to pattern so the UriComponentsBuilder can parse it
            // correctly. following the URI spec, they don't require a protocol.
            uri = UriComponentsBuilder.fromUriString("http://" + pattern)
                    .build();
        } else {
            sb.append(uri.getScheme());
        }
        sb.append("://");

        // get the host name
        String host = uri.getHost();
        
        // get the path name
        String path = uri.getPath();
        
        // if host is null, it really should contain the host and the
        // path should be null
        if (null == host) {
        	host = path;
        	path = null;
        }
        host = host.trim();
        
        // Any "*." in the host is rejected, not only a leading one.
        if (host.contains("*.")) {
        	throw new IllegalArgumentException("Wildcards not allowed in blacklist: " + pattern);
        }
        
        addHostPattern(sb, host);

        if (-1 == uri.getPort()) {
            sb.append("(:\\d{1,5}+)?");
        } else {
            sb.append(":");
            sb.append(uri.getPort());
        }

        if (null == path || path.isEmpty() || (null != path && "/".equals(path))) {
            // allow an empty path or a path that is merely '/'
            sb.append("($|/$|/.*$)?");
        } else {
            // the path is quoted because characters like '*' would not
            // match correctly
            sb.append(Pattern.quote(path));

            if (path.endsWith("/")) {
                sb.append(".*");
            }

            sb.append("$");
        }

        String regex = sb.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("Constructed URL blacklist regular expression "
                    + regex);
        }
        disallowedUrlPatterns.add(Pattern.compile(regex));
    }

    static Set<String> getUrls(String protocol, String host, int port) {
        final Set<String> urls = new HashSet<String>(2);
        StringBuilder sb = new StringBuilder(protocol.toLowerCase(Locale.ENGLISH));
        sb.append("://");
        sb.append(host.toLowerCase(Locale.ENGLISH));
        final String excludingPort = sb.toString();
        urls.add(excludingPort + ":" + port + "/");
		if ((80 == port && "http".equals(protocol))
				|| (443 == port && protocol.equals("https")))
        {
            // allow omitting the port in the specification
            urls.add(excludingPort + "/");
        }
        return urls;
    }

    /**
     * Both the external and the internal address of a registration are whitelisted; duplicates
     * collapse in the set.
     */
    static Set<String> getUrls(ApplicationRegistration registration) {
        final Set<String> urls = new HashSet<String>(2);
        urls.addAll(getUrls(registration.getExternalProtocol(),
                registration.getExternalHost(),
                registration.getExternalPort()));
        urls.addAll(getUrls(registration.getProtocol(),
                registration.getHost(), registration.getPort()));
        return urls;
    }

    /**
     * Returns a <code>Set</code> of allowed internal URLs to be allowed by
     * default. It obtains the internal URLs from the application registrations
     * obtained from the configuration service.
     *
     * @return a <code>Set</code> of allowed internal URLs to be allowed by
     *         default.
     */
    Set<String> getSystemUrls() {
        final List<ApplicationRegistration> registrations = configurationService
                .getRegistrations();
        // create a set of registered applications in the system to determine the
        // set of whitelisted URLs within the application space
        Set<String> urls = Collections.emptySet();
        // If there are no registrations, the result is an empty set rather than null.
        if (null != registrations) {
            urls = new HashSet<String>(registrations.size() * 2);
            for (ApplicationRegistration registration : registrations) {
                urls.addAll(getUrls(registration));
            }
        }
        return urls;
    }

    /**
     * Gets the configured whitelist patterns from the configuration service.
     *
     * @return the configured whitelist patterns from the configuration service.
     */
    Set<String> getConfiguredWhitelistedPatterns() {
        // Duplicate entries collapse into one here. Trimming and skipping of blanks happen later,
        // when each entry is added.
        final String property = configValueRetriever
                .getProperty(this.whitelistPropName);
        if (null != property) {
            return StringUtils.commaDelimitedListToSet(property);
        }
        return Collections.emptySet();
    }

    /**
     * Gets the configured blacklist patterns from the configuration service.
     *
     * @return the configured blacklist patterns from the configuration service.
     */
    Set<String> getConfiguredBlacklistedPatterns() {
        final String property = configValueRetriever
                .getProperty(this.blacklistPropName);
        if (null != property) {
            return StringUtils.commaDelimitedListToSet(property);
        }
        return Collections.emptySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUrlTrusted(final String url) {
    	
    	// ensure we're initialized
    	initializeLazy();
    	
        // The blacklist wins, so a URL on both lists is refused. With an empty whitelist, every
        // URL is refused.
        final boolean blacklisted = isBlacklisted(url);
        if (blacklisted) {
            logger.warn("Disallowing access to " + url
                    + " because it was blacklisted");
            return false;
        }

        final boolean whitelisted = isWhitelisted(url);
        if (whitelisted && logger.isDebugEnabled()) {
            logger.debug("Allowing access to '" + url
                    + "' because of whitelisted match");
        } else if (!whitelisted && logger.isDebugEnabled()) {
            logger.debug("Disallowing access to " + url
                    + " because no whitelisted match was found");
        }

        return whitelisted;
    }
}
