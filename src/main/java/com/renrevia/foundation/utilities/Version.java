package com.renrevia.foundation.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of the program, from the resource version.properties (keys version and build).
 */
public class Version {

	private static Properties properties = null;

	private Version() {
	}

	private static synchronized Properties properties() {
		if (properties == null) {
			Properties loaded = new Properties();
			InputStream in = Version.class.getClassLoader().getResourceAsStream("version.properties");
			if (in == null) {
				throw new IllegalStateException("The resource version.properties is missing");
			}
			try {
				try {
					loaded.load(in);
				}
				finally {
					in.close();
				}
			}
			catch (IOException e) {
				throw new IllegalStateException("Unable to read version.properties", e);
			}
			properties = loaded;
		}
		return properties;
	}

	/** The full version with the build number, e.g. "1.0.0 (build 1)". */
	public static String versionNumber() {
		return properties().getProperty("version") + " (build " + properties().getProperty("build") + ")";
	}

	/** Major and minor version only, e.g. "1.0". */
	public static String shortVersionNmber() {
		String[] parts = properties().getProperty("version").split("\\.");
		return parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
	}
}
