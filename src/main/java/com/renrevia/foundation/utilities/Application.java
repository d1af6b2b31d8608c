package com.renrevia.foundation.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

import er.extensions.appserver.ERXApplication;

/**
 * The product's base application. It holds the settings of the installation, read once from the
 * resource repository.properties; a JVM system property of the same name as a setting replaces
 * the value of the file.
 */
public class Application extends ERXApplication {

	private static final Logger logger = Logger.getLogger(Application.class);

	public static final String REPOSITORY_PROPERTIES = "repository.properties";

	/** The settings of this installation. */
	public static PropertiesConfiguration appData = loadSettings();

	/** The repository settings: the same store as appData. */
	public static PropertiesConfiguration repositoryPropertiesData = appData;

	private static Application instance = null;

	/** The number of this instance (setting instance.number). */
	public String instanceNumber;

	public Application() {
		super();
		String number = getProperty("instance.number");
		instanceNumber = StringUtils.hasValue(number) ? number.trim() : "1";
		instance = this;
	}

	private static PropertiesConfiguration loadSettings() {
		PropertiesConfiguration settings = new PropertiesConfiguration();
		settings.setDelimiterParsingDisabled(true);
		try {
			settings.load(Application.class.getClassLoader().getResource(REPOSITORY_PROPERTIES));
		}
		catch (ConfigurationException e) {
			logger.error("Unable to read " + REPOSITORY_PROPERTIES, e);
		}
		for (Iterator keys = settings.getKeys(); keys.hasNext();) {
			String key = (String) keys.next();
			String override = System.getProperty(key);
			if (override != null) {
				settings.setProperty(key, override);
			}
		}
		return settings;
	}

	/** The running application, or null before it is created. */
	public static Application appInstance() {
		return instance;
	}

	/** The setting named key (with references to other settings resolved), or null. */
	public static String getProperty(String key) {
		return appData.getString(key);
	}

	/** The repository setting named key, or null. */
	public static String getRepositoryProperty(String key) {
		return repositoryPropertiesData.getString(key);
	}

	public static String getDatabasePassword() {
		return getProperty("JDBCPassword");
	}

	public static boolean isOSWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** The number of this instance: a key that tells apart rows written by different instances. */
	public String getInstanceNumber() {
		return instanceNumber;
	}

	/** True when the application runs in a servlet container (not started by its own main). */
	public boolean isRunningAsServlet() {
		return !wasMainInvoked();
	}

	private static File directory(String key) {
		File directory = new File(getProperty(key));
		if (!directory.isDirectory() && !directory.mkdirs()) {
			logger.error("Unable to create the directory " + directory + " (setting " + key + ")");
		}
		return directory;
	}

	/** The folder of this installation (setting IM_HOME). */
	public File applicationHomeDir() {
		return directory("IM_HOME");
	}

	/** The folder of the log files (setting logs.dir). */
	public File logsDirectory() {
		return directory("logs.dir");
	}

	/** The folder of the repository backups (setting backups.dir). */
	public File backupsDirectory() {
		return directory("backups.dir");
	}

	/** The folder of the spell checker dictionaries, one subfolder per locale (setting spellchecker.dir). */
	public File spellCheckerConfigDir() {
		return directory("spellchecker.dir");
	}

	/** The temporary folder that all instances share (setting temp.dir). */
	public File sharedTempDirectory() {
		return directory("temp.dir");
	}

	/**
	 * Prepares the installation's folders: home, logs, backups and the shared temporary folder,
	 * and empties this instance's part of the temporary folder (work left by an earlier run).
	 */
	public void initializeInfra() {
		applicationHomeDir();
		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements()) {
			// without a log4j configuration of its own, the administration's log goes to logs/IMADMIN/admin.log (Tools > Log files)
			try {
				root.addAppender(new org.apache.log4j.FileAppender(new org.apache.log4j.PatternLayout("%d %-5p %c - %m%n"),
						new File(new File(logsDirectory(), "IMADMIN"), "admin.log").getPath()));
				root.setLevel(org.apache.log4j.Level.INFO);
			}
			catch (IOException e) {
				logger.error("Unable to open the log file in " + logsDirectory(), e);
			}
		}
		backupsDirectory();
		File instanceTemp = new File(sharedTempDirectory(), "instance" + instanceNumber);
		try {
			if (instanceTemp.isDirectory()) {
				org.apache.commons.io.FileUtils.cleanDirectory(instanceTemp);
			}
		}
		catch (IOException e) {
			logger.error("Unable to clean " + instanceTemp, e);
		}
		logger.info("Installation folder " + applicationHomeDir());
	}

	/** A new, empty folder in this instance's part of the temporary folder. */
	public File createUniqueDirectoryInAppInstanceTempDirectory() throws IOException {
		File instanceTemp = new File(sharedTempDirectory(), "instance" + instanceNumber);
		instanceTemp.mkdirs();
		return Files.createTempDirectory(instanceTemp.toPath(), "work").toFile();
	}

	/** The value of a configuration parameter in the default (system-wide) configuration. */
	public String defaultConfigValueForKey(String key) {
		return CVConfiguration.getDefaultConfig().valueForKey(key);
	}

	/** The address under which browsers reach this application. */
	public String webObjectsURL() {
		return getProperty("webobjects.url");
	}
}
