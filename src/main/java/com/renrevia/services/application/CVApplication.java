package com.renrevia.services.application;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.log4j.Logger;

import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * The product's application: at start it points EOF at the database named in the installation
 * settings and checks that the database can be reached; it keeps the application-wide UI texts.
 */
public class CVApplication extends com.renrevia.foundation.utilities.Application {

	private static final Logger logger = Logger.getLogger(CVApplication.class);

	/**
	 * The state of the application as found at start.
	 */
	public static class AppStatus {
		/** True when a connection to the configured database could be opened and used. */
		public boolean dbOK = false;
	}

	public AppStatus appStatus = null;

	private CVLocalizedProperties localizedResources = null;

	private boolean tagLibraryApplication = true;

	public CVApplication() {
		super();
		NSMutableDictionary connectionDictionary = new NSMutableDictionary();
		putSetting(connectionDictionary, "driver", getProperty("JDBCDriver"));
		putSetting(connectionDictionary, "URL", getProperty("JDBCURL"));
		putSetting(connectionDictionary, "username", getProperty("JDBCUser"));
		putSetting(connectionDictionary, "password", getDatabasePassword());
		EOObjectStoreCoordinator.defaultCoordinator().setConnectionDictionary(connectionDictionary);
		appStatus = checkDatabase();
	}

	private static void putSetting(NSMutableDictionary dictionary, String key, String value) {
		if (value != null) {
			dictionary.setObjectForKey(value.trim(), key);
		}
	}

	/**
	 * Opens a connection with the configured JDBC settings and asks the database a question.
	 */
	private static AppStatus checkDatabase() {
		AppStatus status = new AppStatus();
		String driver = getProperty("JDBCDriver");
		String url = getProperty("JDBCURL");
		Connection connection = null;
		try {
			if (driver != null && driver.trim().length() > 0) {
				Class.forName(driver.trim());
			}
			connection = DriverManager.getConnection(url == null ? null : url.trim(), getProperty("JDBCUser"), getDatabasePassword());
			connection.getMetaData().getDatabaseProductName();
			status.dbOK = connection.isValid(10);
			if (!status.dbOK) {
				logger.error("The database connection is not valid: " + url);
			}
		}
		catch (Throwable e) {
			status.dbOK = false;
			logger.error("Database check failed for " + url, e);
		}
		finally {
			if (connection != null) {
				try {
					connection.close();
				}
				catch (Exception e) {
					logger.warn(e, e);
				}
			}
		}
		return status;
	}

	/** The UI texts of the application. */
	public void setLocalizedResources(CVLocalizedProperties resources) {
		localizedResources = resources;
	}

	/** The UI texts of the application, loaded on first use when start-up did not set them. */
	public CVLocalizedProperties localizedResources() {
		if (localizedResources == null) {
			localizedResources = CVLocalizedResourceManager.getInstance();
		}
		return localizedResources;
	}

	/** Whether the application serves as a JSP tag library (its components embedded in JSP pages). */
	public void setTagLibraryApplication(boolean value) {
		tagLibraryApplication = value;
	}
}
