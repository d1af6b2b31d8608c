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
}
