package com.renrevia.model.utilities;

import org.apache.log4j.Logger;

import com.renrevia.model.utilities.logs.LogTableWriter;

/**
 * Writes import log entries: one row of IMPORTLOG per import run, keyed by the reference key of
 * what was imported into (a channel's reference key, "DATA", "USER" or "EDITOR") and of the
 * repository.
 */
public class ImportLogger {

	private static final Logger logger = Logger.getLogger(ImportLogger.class);

	public static void writeLogEntry(ImportLogBean bean, String objectRefKey, String siteRefKey) {
		if (logger.isDebugEnabled()) {
			logger.debug("Import log for " + objectRefKey + " in " + siteRefKey + ": " + bean.getSuccessfulRows() + " rows imported, "
					+ bean.getFailedRows() + " failed");
		}
		LogTableWriter.insertRow("IMPORTLOG",
				new String[] { "SITEID", "SITEREFKEY", "OBJECTREFKEY", "USERNAME", "SUCCESSFULROWS", "FAILEDROWS", "IPADDRESS", "IMPORTTYPE", "ERRORMSG" },
				new Object[] { bean.getSiteGuid(), siteRefKey != null ? siteRefKey : bean.getSiteRefKey(), objectRefKey, bean.getUserID(),
						bean.getSuccessfulRows(), bean.getFailedRows(), bean.getIpAddress(), bean.getType(), bean.getErrorMsg() });
	}

	/** The OBJECTREFKEY of the entries about object: a channel's reference key; null (every entry of the type) otherwise. */
	private static String objectRefKey(com.renrevia.model.AbstractEO object) {
		return object instanceof com.renrevia.model.ContentChannel ? ((com.renrevia.model.ContentChannel) object).referenceKey() : null;
	}

	/** The texts of the site's import log entries of a type (and about object), oldest first. */
	public static String logText(com.renrevia.model.Site site, com.renrevia.model.LookupCode type, com.renrevia.model.AbstractEO object) {
		StringBuilder text = new StringBuilder();
		String key = objectRefKey(object);
		try (java.sql.Connection c = LogTableWriter.openConnection();
				java.sql.PreparedStatement s = c.prepareStatement("SELECT ERRORMSG FROM IMPORTLOG WHERE SITEID = ? AND IMPORTTYPE = ?"
						+ (key != null ? " AND OBJECTREFKEY = ?" : "") + " ORDER BY DATEADDED")) {
			s.setString(1, site.guid());
			s.setString(2, type.systemValue());
			if (key != null) s.setString(3, key);
			try (java.sql.ResultSet rs = s.executeQuery()) {
				while (rs.next()) {
					if (rs.getString(1) != null) text.append(rs.getString(1));
				}
			}
		} catch (Exception e) {
			logger.error("Unable to read the import logs of " + site, e);
		}
		return text.toString();
	}

	/** Deletes the site's import log entries of a type (and about object). */
	public static void deleteLogEntries(com.renrevia.model.Site site, com.renrevia.model.LookupCode type, com.renrevia.model.AbstractEO object) {
		String key = objectRefKey(object);
		try (java.sql.Connection c = LogTableWriter.openConnection();
				java.sql.PreparedStatement s = c.prepareStatement("DELETE FROM IMPORTLOG WHERE SITEID = ? AND IMPORTTYPE = ?"
						+ (key != null ? " AND OBJECTREFKEY = ?" : ""))) {
			s.setString(1, site.guid());
			s.setString(2, type.systemValue());
			if (key != null) s.setString(3, key);
			s.executeUpdate();
			if (!c.getAutoCommit()) c.commit();
		} catch (Exception e) {
			logger.error("Unable to delete the import logs of " + site, e);
		}
	}
}
