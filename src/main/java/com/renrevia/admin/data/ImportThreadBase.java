/*
 * Base for background import jobs that a caller runs as a Runnable. useBaseParameters must come
 * first: it loads the locale, site, user and log lookup code into a new editing context and stores
 * the parse settings and the import file. run() then calls the subclass's performParse and deletes
 * the import file whether parsing succeeds or throws. While saving, subclasses read fields through
 * attributeForKey, collect errors in logs and count saved rows in dataBaseRecords. createLogEntry
 * turns these into a report and writes it to the import log, and sendMailToUser mails the report.
 * session is not assigned here, but createLogEntry and sendMailToUser both read it.
 */
package com.renrevia.admin.data;

import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.ImportLogBean;
import com.renrevia.model.utilities.ImportLogger;
import com.renrevia.services.application.CVMail;
import com.renrevia.services.application.CVSession;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;

import org.apache.log4j.Logger;

public abstract class ImportThreadBase implements Runnable {

	public static Logger logger = Logger.getLogger(ImportThreadBase.class);
	/**
	 * Parse settings for the delimited import file, stored for the subclass's parser.
	 */
	protected char delimiter;
	protected char textQualifier;
	protected File importFile;
	/**
	 * Collects save-time errors, including missing required keys, for the report createLogEntry
	 * builds.
	 */
	protected StringBuffer logs = new StringBuffer();
	protected EOEditingContext editingContext = null;
	protected CVSession session = null;
	protected String ipAddress = null;
	protected String emailAddress = null;
	protected UserInformation user = null;
	protected Site activeSite = null;
	protected Locale locale = null;
	/**
	 * Never incremented here; createLogEntry reports it as the saved-row count.
	 */
	protected int dataBaseRecords = 0;
	protected LookupCode codeForLogs = null;
	private NSMutableArray requieredKeyArray = null;
	private String threadName = null;

	/**
	 * The class is not a Thread, so this name is kept only for getName.
	 */
	public ImportThreadBase(String val) {
		this.threadName = val;
	}

	public abstract void performParse();

	@Override
	public void run() {
		try {
			// Every Throwable is caught and logged, so no failure escapes run.
			performParse();
		} catch (Throwable exception) {
			logger.error("ImportThreadBase.run() Unable to perform import", exception);
		}
		finally{
			// The file is removed even after a failed parse, so it cannot be retried from this
			// object.
			this.importFile.delete();
		}
	}

	public String getName() {
		return this.threadName;
	}

	public void useBaseParameters(File importFile, char delimiter, char textQualifier, String ipAddress, String emailAddress, String userID,
			String logLookupCodeID, String localeID, String siteID) {

		NSMutableDictionary result = null;
		editingContext = EOFactory.actionEditingContext();
		try {
			this.ipAddress = ipAddress;
			this.emailAddress = emailAddress;
			// A null id skips its lookup and leaves that field null.
			if (logLookupCodeID != null) this.codeForLogs = LookupCode.codeForID(editingContext, logLookupCodeID);
			if (localeID != null) this.locale = Locale.forGUID(editingContext, localeID);
			if (siteID != null) this.activeSite = Site.forGUID(editingContext, siteID);
			if (userID != null) this.user = (UserInformation) AbstractEO.objectForID(editingContext, UserInformation.eoEntityName(), userID);
			this.delimiter = delimiter;
			this.textQualifier = textQualifier;
			this.importFile = importFile;

		} catch (Throwable t) {
			// A failure is only logged, and every assignment after the failing step is skipped; if
			// the site lookup throws, the user, delimiter, qualifier and importFile stay unset.
			logger.error(t, t);
		}

	}

	protected String attributeForKey(NSMutableDictionary record, String key) throws CVSystemException {
		String result = null;

		// A present value is returned. A missing optional key gives null, while a missing required
		// key is logged and throws.
		if (record.objectForKey(key) != null) {
			result = (String) record.objectForKey(key);
		} else {
			// check to see if the key is a required field.
			if (this.requieredKeyArray != null && this.requieredKeyArray.containsObject(key)) {
				this.logs.append("\n\t\t This key is a requiered field: KEY: " + key);
				throw new CVSystemException();
			}
		}
		return result;
	}

	protected void sendMailToUser(String logs) {

		// With no address, nothing is sent.
		if (this.emailAddress != null && this.emailAddress.equals("") == false) {
			try {
				CVMail.sendPlainTextMail(this.session.smtpServer(), this.session.useSmtpAuthentication(), this.session.smtpUserName(),
						this.session.smtpPassword(), this.session.getConfigParameter("ADMIN_EMAIL"), new NSArray(
								this.emailAddress), null, null, this.session.getLocalizedResource("SITE_WIDE_IMPORT_EMAIL_SUBJECT"), logs);
			} catch (Exception e) {
				ExceptionLogWriter.logException(e, "ImportThreadBase.sendMailToUser() unable to sendMail to user ");
			}

		}
	}

	protected String createLogEntry(ParseImportedData parser) {
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append("\n\t\t========================================== ");
		logBuffer.append("\n\t\tDate: ");
		logBuffer.append("" + new NSTimestamp());
		logBuffer.append("\n\t\tUser: ");
		logBuffer.append(session.activeUser().fullName());

		// Stays 0 when there is no parser, so the failed count then comes out as minus the saved
		// count.
		int totalRecords = 0;
		if (parser != null) {

			logBuffer.append("\n\t\tRows in file: ");
			logBuffer.append(parser.totalRecords());
			logBuffer.append("\n\t\tSuccessfully parsed records: ");
			totalRecords = parser.successRecords();
			logBuffer.append(totalRecords);
			logBuffer.append("\n\t\tSuccessfully saved records: ");
			logBuffer.append(this.dataBaseRecords);
			if (parser.getErrors() != null && parser.getErrors().length() > 0) {
				logBuffer.append("\n\n\t\t*** Reading file errors: ");
				logBuffer.append(parser.getErrors());
			}
		}

		if (this.logs != null && this.logs.length() > 0) {
			logBuffer.append("\n\n\t\t*** Saving errors: ");
			logBuffer.append(this.logs);
		}
		try {
			ImportLogBean importLogBean = new ImportLogBean();
			importLogBean.setSiteGuid(this.activeSite.guid());
			importLogBean.setUserID(session.activeUser().fullName());
			importLogBean.setSuccessfulRows(new Integer(this.dataBaseRecords));
			// Failed rows are parsed minus saved; 10 parsed and 7 saved records 3 failed.
			importLogBean.setFailedRows(new Integer(totalRecords - this.dataBaseRecords));
			importLogBean.setIpAddress(this.ipAddress);
			importLogBean.setSiteRefKey(this.activeSite.referenceKey());
			importLogBean.setType(this.codeForLogs.systemValue());
			importLogBean.setErrorMsg(logBuffer.toString());
			// If writing the log entry fails, the error is logged and the report text is still
			// returned.
			ImportLogger.writeLogEntry(importLogBean, "EDITOR", this.activeSite.referenceKey());
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "ImportThreadBase.createLogEntry() unable to create ImportLog for users for site"
					+ this.activeSite);
		}
		return logBuffer.toString();
	}
}
