/*
 * Stand-in for the framework's VersionInfo: the version and build date of the package that holds a
 * named class, read from its manifest and from the class file.
 */
package com.ralnoro.framework.commons.util;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class VersionInfo {
	private final Class<?> versionClass;

	private VersionInfo(Class<?> versionClass) {
		this.versionClass = versionClass;
	}

	public static VersionInfo getVersionInfo(String className) throws ClassNotFoundException {
		return new VersionInfo(Class.forName(className));
	}

	public String getBuildVersion() {
		return versionClass.getPackage().getSpecificationVersion();
	}

	public String getImplementationVersion() {
		return versionClass.getPackage().getImplementationVersion();
	}

	/**
	 * @return the time the class file was written, in the given locale or else the JVM default, or
	 *         null where it cannot be read.
	 */
	public String getBuildDateString(Locale locale) {
		URL url = versionClass.getResource("/" + versionClass.getName().replace('.', '/') + ".class");
		try {
			URLConnection c = url.openConnection();
			long time = (c instanceof JarURLConnection) ? ((JarURLConnection) c).getJarEntry().getTime() : c.getLastModified();
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, null == locale ? Locale.getDefault() : locale)
					.format(new Date(time));
		} catch (IOException e) {
			return null;
		}
	}
}
