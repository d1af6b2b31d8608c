package com.renrevia.foundation.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The configuration parameters of one repository, kept in the file
 * <config.dir>/<repository reference key>.properties. The configuration of the SYSTEM repository
 * is the default configuration: it starts from the shipped template (CVConfigParameterChecker)
 * and gives every other repository the values it does not set itself.
 * In the file, KEY holds the value (encrypted with CVEncryption when KEY.encrypted=true) and
 * KEY.editable=false marks a value sites may not change.
 */
public class CVConfiguration {

	private static final Logger logger = Logger.getLogger(CVConfiguration.class);

	public static final String SYSTEM = "SYSTEM";
	static final String ENCRYPTED_SUFFIX = ".encrypted";
	static final String EDITABLE_SUFFIX = ".editable";

	private static final Map<String, CVConfiguration> configurations = new HashMap<String, CVConfiguration>();

	private final String referenceKey;
	private final File file;
	private final Map<String, CVConfigParameter> parameters = new LinkedHashMap<String, CVConfigParameter>();
	private boolean readFailed;

	private CVConfiguration(String referenceKey) {
		this.referenceKey = referenceKey;
		this.file = new File(Application.getProperty("config.dir"), referenceKey + ".properties");
		load();
	}

	/** The default configuration: the one of the SYSTEM repository. */
	public static CVConfiguration getDefaultConfig() {
		return configurationForRepository(SYSTEM);
	}

	/** The configuration of the repository with the reference key (one shared instance each). */
	public static synchronized CVConfiguration configurationForRepository(String referenceKey) {
		CVConfiguration configuration = configurations.get(referenceKey);
		if (configuration == null) {
			configuration = new CVConfiguration(referenceKey);
			configurations.put(referenceKey, configuration);
		}
		return configuration;
	}

	public String referenceKey() {
		return referenceKey;
	}

	public boolean isDefaultConfiguration() {
		return SYSTEM.equals(referenceKey);
	}

	/** Reads the parameters again from the file (the template first, for the default configuration). */
	public synchronized void load() {
		parameters.clear();
		readFailed = false;
		if (isDefaultConfiguration()) {
			for (CVConfigParameter parameter : CVConfigParameterChecker.templateParameters()) {
				parameters.put(parameter.getKey(), new CVConfigParameter(parameter.getKey(), parameter.getValue(), true,
						parameter.getIsEditable(), parameter.isEncrypted(), this));
			}
		}
		if (!file.exists()) {
			return;
		}
		Properties stored = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				stored.load(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			logger.error("Unable to read the configuration " + file, e);
			readFailed = true;
			return;
		}
		for (String key : new TreeSet<String>(stored.stringPropertyNames())) {
			if (key.endsWith(ENCRYPTED_SUFFIX) || key.endsWith(EDITABLE_SUFFIX)) {
				continue;
			}
			boolean encrypted = "true".equalsIgnoreCase(stored.getProperty(key + ENCRYPTED_SUFFIX));
			boolean editable = !"false".equalsIgnoreCase(stored.getProperty(key + EDITABLE_SUFFIX));
			String value = stored.getProperty(key);
			if (encrypted && value.length() > 0) {
				value = CVEncryption.decrypt(value);
			}
			parameters.put(key, new CVConfigParameter(key, value, isDefaultConfiguration(), editable, encrypted, this));
		}
	}

	/** Writes the parameters of this configuration to its file. */
	public synchronized void saveProperties() {
		if (readFailed) {
			throw new IllegalStateException("Unable to write the configuration " + file + " because it could not be read");
		}
		Properties stored = new Properties();
		for (CVConfigParameter parameter : parameters.values()) {
			String value = parameter.getValue() == null ? "" : parameter.getValue();
			if (parameter.isEncrypted()) {
				stored.setProperty(parameter.getKey() + ENCRYPTED_SUFFIX, "true");
				if (value.length() > 0) {
					value = CVEncryption.encrypt(value);
				}
			}
			if (!parameter.getIsEditable()) {
				stored.setProperty(parameter.getKey() + EDITABLE_SUFFIX, "false");
			}
			stored.setProperty(parameter.getKey(), value);
		}
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				stored.store(out, "Configuration parameters of repository " + referenceKey);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			throw new IllegalStateException("Unable to write the configuration " + file, e);
		}
	}

	/**
	 * The parameter for the key: the value of this configuration, or else the default
	 * configuration's value (marked as default); null when neither has the key.
	 */
	public synchronized CVConfigParameter getParameterForKey(String key) {
		CVConfigParameter parameter = parameters.get(key);
		if (parameter == null && !isDefaultConfiguration()) {
			CVConfigParameter defaultParameter = getDefaultConfig().getParameterForKey(key);
			if (defaultParameter != null) {
				parameter = new CVConfigParameter(key, defaultParameter.getValue(), true, defaultParameter.getIsEditable(),
						defaultParameter.isEncrypted(), this);
			}
		}
		return parameter;
	}

	/** The value of the parameter for the key, or null. */
	public String valueForKey(String key) {
		CVConfigParameter parameter = getParameterForKey(key);
		return parameter == null ? null : parameter.getValue();
	}

	/** True when this configuration sets the key itself. */
	public synchronized boolean hasOwnParameter(String key) {
		return parameters.containsKey(key);
	}

	/** Every parameter this configuration answers for (its own and the defaults), sorted by key. */
	public synchronized NSArray allParameters() {
		TreeSet<String> keys = new TreeSet<String>(parameters.keySet());
		if (!isDefaultConfiguration()) {
			keys.addAll(getDefaultConfig().parameterKeys());
		}
		NSMutableArray result = new NSMutableArray();
		for (String key : keys) {
			result.addObject(getParameterForKey(key));
		}
		return result;
	}

	synchronized java.util.Set<String> parameterKeys() {
		return new TreeSet<String>(parameters.keySet());
	}

	/** Sets the value of the key in this configuration (saved by saveProperties). */
	public synchronized void setParameter(String key, String value, boolean encrypted, boolean editable) {
		parameters.put(key, new CVConfigParameter(key, value, isDefaultConfiguration(), editable, encrypted, this));
	}

	/** Removes the key from this configuration; with store the file is written at once. */
	public synchronized void removeAndStoreConfigParameter(String key, boolean store) {
		parameters.remove(key);
		if (store) {
			saveProperties();
		}
	}
}
