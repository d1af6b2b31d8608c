package com.renrevia.foundation.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The shipped template of the configuration parameters (resource
 * CVConfigParameterTemplate.properties): every parameter the program knows, with its default.
 * In the template, KEY=default value; KEY.editable=false marks a parameter sites may not set;
 * KEY.encrypted=true one whose value is stored encrypted.
 */
public class CVConfigParameterChecker {

	private static final Logger logger = Logger.getLogger(CVConfigParameterChecker.class);

	public static final String TEMPLATE = "CVConfigParameterTemplate.properties";

	private static Properties template = null;

	private CVConfigParameterChecker() {
	}

	private static synchronized Properties template() {
		if (template == null) {
			Properties loaded = new Properties();
			InputStream in = CVConfigParameterChecker.class.getClassLoader().getResourceAsStream(TEMPLATE);
			if (in == null) {
				throw new IllegalStateException("The resource " + TEMPLATE + " is missing");
			}
			try {
				try {
					loaded.load(new java.io.InputStreamReader(in, "UTF-8"));
				}
				finally {
					in.close();
				}
			}
			catch (IOException e) {
				throw new IllegalStateException("Unable to read " + TEMPLATE, e);
			}
			template = loaded;
		}
		return template;
	}

	private static boolean isFlag(String key) {
		return key.endsWith(CVConfiguration.ENCRYPTED_SUFFIX) || key.endsWith(CVConfiguration.EDITABLE_SUFFIX);
	}

	/** The parameters of the template, sorted by key. */
	static List<CVConfigParameter> templateParameters() {
		Properties properties = template();
		List<CVConfigParameter> result = new ArrayList<CVConfigParameter>();
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			if (!isFlag(key)) {
				result.add(getDefaultConfigurationParameter(key));
			}
		}
		return result;
	}

	/** The template's parameter for the key, with the shipped default value. */
	public static CVConfigParameter getDefaultConfigurationParameter(String key) {
		Properties properties = template();
		String value = properties.getProperty(key);
		if (value == null || isFlag(key)) {
			throw new IllegalArgumentException("No configuration parameter " + key + " in " + TEMPLATE);
		}
		boolean editable = !"false".equalsIgnoreCase(properties.getProperty(key + CVConfiguration.EDITABLE_SUFFIX));
		boolean encrypted = "true".equalsIgnoreCase(properties.getProperty(key + CVConfiguration.ENCRYPTED_SUFFIX));
		return new CVConfigParameter(key, value, true, editable, encrypted, null);
	}

	/** The key under which the parameter of the template named fieldName is stored. */
	public static String getFieldNameAsString(String fieldName) {
		return getDefaultConfigurationParameter(fieldName).getKey();
	}

	/**
	 * Brings the stored default configuration up to the template: parameters the template has
	 * and the stored file lacks are written to it.
	 */
	public static void synchronizeParameterKeys() {
		CVConfiguration defaults = CVConfiguration.getDefaultConfig();
		defaults.load();
		defaults.saveProperties();
		logger.info("Configuration parameters synchronized with " + TEMPLATE);
	}
}
