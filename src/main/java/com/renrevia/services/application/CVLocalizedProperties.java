package com.renrevia.services.application;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.model.Locale;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

/**
 * The UI texts of the application. The texts ship as the class-path resource
 * Localizable.properties (English); a locale may add its own texts in
 * Localizable_&lt;localeCode&gt;.properties, which win over the English ones.
 */
public class CVLocalizedProperties {

	private static final Logger logger = Logger.getLogger(CVLocalizedProperties.class);

	public static final String RESOURCE_NAME = "Localizable";

	private Properties defaultTexts = null;

	/** Texts of each locale code that has its own file; a code without a file maps to an empty set. */
	private final Map<String, Properties> localeTexts;

	/** Keys already reported as having no text. */
	private final Set<String> missingKeys = new HashSet<String>();

	CVLocalizedProperties(int initialLocaleCapacity) throws CVSystemException {
		localeTexts = new HashMap<String, Properties>(Math.max(initialLocaleCapacity, 1) * 4);
		defaultTexts = load(RESOURCE_NAME + ".properties", true);
	}

	private static Properties load(String resourceName, boolean required) throws CVSystemException {
		Properties texts = new Properties();
		InputStream in = CVLocalizedProperties.class.getClassLoader().getResourceAsStream(resourceName);
		if (in == null) {
			if (required) {
				throw new CVSystemException("The UI texts " + resourceName + " are missing from the class path");
			}
			return texts;
		}
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			texts.load(reader);
		}
		catch (Exception e) {
			throw new CVSystemException("Unable to read the UI texts " + resourceName, e);
		}
		return texts;
	}

	private synchronized Properties textsForLocaleCode(String localeCode) {
		Properties texts = localeTexts.get(localeCode);
		if (texts == null) {
			try {
				texts = load(RESOURCE_NAME + "_" + localeCode + ".properties", false);
			}
			catch (CVSystemException e) {
				logger.error(e, e);
				texts = new Properties();
			}
			localeTexts.put(localeCode, texts);
		}
		return texts;
	}

	/**
	 * The text for key in the locale with the given code (null: English). A key that has no text
	 * is answered with the key itself, so the page still shows what is missing.
	 */
	public String resourceForKeyAndLocaleCode(String key, String localeCode) {
		if (key == null) {
			return "";
		}
		String value = null;
		if (localeCode != null && localeCode.length() > 0) {
			value = textsForLocaleCode(localeCode).getProperty(key);
		}
		if (value == null) {
			Properties texts;
			synchronized (this) {
				texts = defaultTexts;
			}
			value = texts.getProperty(key);
		}
		if (value == null) {
			synchronized (missingKeys) {
				if (missingKeys.add(key)) {
					logger.warn("No UI text for key " + key);
				}
			}
			value = key;
		}
		return value;
	}

	/**
	 * The UI texts of the locale with the given code (null: English), sorted by key, each as a row
	 * with the key under "searchString" and the text under "name".
	 */
	public NSArray<NSDictionary<String, String>> resourcesForLocaleCode(String localeCode) {
		java.util.TreeSet<String> keys = new java.util.TreeSet<String>();
		synchronized (this) {
			keys.addAll(defaultTexts.stringPropertyNames());
		}
		if (localeCode != null && localeCode.length() > 0) {
			keys.addAll(textsForLocaleCode(localeCode).stringPropertyNames());
		}
		NSMutableArray<NSDictionary<String, String>> rows = new NSMutableArray<NSDictionary<String, String>>();
		for (String key : keys) {
			rows.addObject(new NSDictionary<String, String>(new String[] { key, resourceForKeyAndLocaleCode(key, localeCode) }, new String[] { "searchString", "name" }));
		}
		return rows;
	}

	/**
	 * Reads the texts of the given locale (and the English texts) again from their files.
	 */
	public synchronized void reloadResourcesForlocale(Locale locale) throws CVSystemException {
		defaultTexts = load(RESOURCE_NAME + ".properties", true);
		if (locale != null) {
			localeTexts.remove(locale.localeCode());
		}
	}

	/**
	 * Forgets every text read so far; they are read again from their files on next use.
	 */
	public synchronized void resetAllProperties() {
		try {
			defaultTexts = load(RESOURCE_NAME + ".properties", true);
		}
		catch (CVSystemException e) {
			logger.error(e, e);
		}
		localeTexts.clear();
	}
}
