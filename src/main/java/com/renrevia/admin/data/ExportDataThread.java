package com.renrevia.admin.data;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.data.ExportDataWrapper;
import com.renrevia.foundation.interfaces.IProgressStatus;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVMail;
import com.renrevia.services.application.DataExporter;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Runs a data export on a progress thread and hands the result to the next page, which must
 * implement ExportSummaryable. Batch runs keep the file on the server; otherwise the file goes to
 * the next page for the user to download.
 */
public class ExportDataThread extends CVProgressThread {

	public static Logger logger = Logger.getLogger(ExportDataThread.class);

	// export_wrapper fields
	public boolean exportContents = true;
	public NSArray selectedChannels = null;
	public boolean exportAll = true;

	public static final String EXPORT_FILE_NAME = "export.data";
	private NSArray dependentChannels = null;
	private com.webobjects.foundation.NSArray dataListsForChannel = null;
	private ExportDataWrapper wrapper = null;
	private IProgressStatus ipStatus = this;
	private String tempDirectory;
	private HashMap guidReplacementMap = new HashMap();
	File tempDir = null;
	private String activeSiteID;
	private String localeID;
	private String localeDateTimeFormat;
	private String localeCode;

	public ExportDataThread(ExportDataWrapper wrapper, String localeID, String activeSiteID) {
		super("ExportDataThread");
		// This constructor takes no temp dir, so it accepts only exports that stay on the server
		// or run as batch jobs. User downloads must use the constructor that takes tempDir.
		if (wrapper.isLeaveOnServer() == false && wrapper.isBatchJob() == false) // if userSelects
			// if we're putting the file onSite for the user to download, no temp dir is needed, otherwise we expect the temp dir to be
			// provided for this version of the constructor
			throw new IllegalArgumentException(
					"when export is being downloaded by user, tempDir must not be null, it must exist, and it must be a directory");

		init(wrapper, localeID, activeSiteID);
		// Uses the date format of the locale looked up in init; the batch constructor takes it
		// from hmap instead.
		this.wrapper.setActiveLocaleDateTimeFormat(localeDateTimeFormat);
	}

	public ExportDataThread(ExportDataWrapper wrapper, String localeID, String activeSiteID, File tempDir) {
		super("ExportDataThread");

		// Only a user download needs tempDir, and it must be an existing directory; for server or
		// batch exports tempDir may be null.
		if (wrapper.isLeaveOnServer() == false && wrapper.isBatchJob() == false) // if userSelects
			// if we're putting the file onSite for the user to download, no temp dir is needed, otherwise we expect the temp dir to be
			// provided for this version of the constructor
			if (tempDir == null || tempDir.isDirectory() == false)
				throw new IllegalArgumentException(
						"when export is being downloaded by user, tempDir must not be null, it must exist, and it must be a directory");

		init(wrapper, localeID, activeSiteID);
		this.tempDir = tempDir;
		this.wrapper.setActiveLocaleDateTimeFormat(localeDateTimeFormat);
	}

	/**
	 * Creates a batch export thread.
	 * @param wrapper
	 * @param localeID
	 * @param activeSiteID
	 */
	public ExportDataThread(ExportDataWrapper wrapper, String localeID, IProgressStatus ipStatus, final HashMap hmap, String activeSiteID) {
		super("ExportDataThread");
		init(wrapper, localeID, activeSiteID);

		this.ipStatus = ipStatus == null ? this : ipStatus;
		this.wrapper.setActiveLocaleDateTimeFormat((String) hmap.get("dateTimeFormat"));
		this.wrapper.setFullName((String) hmap.get("UserName"));
		this.wrapper.setZipFileName((String) hmap.get("ZIPFILENAME"));
		this.wrapper.setBatchJob(true);
	}

	/**
	 * Holds the editing context lock while the locale and site are read. If a lookup fails, the
	 * error is only logged and the ID, format and code fields stay null.
	 */
	private void init(ExportDataWrapper wrapper, String localeID, String activeSiteID) {
		this.wrapper = wrapper;

		EOEditingContext ec = EOFactory.actionEditingContext();
		EOFactory.lock(ec);

		try {

			Locale locale = (Locale) Locale.objectForID(ec, "Locale", localeID);
			Site activeSite = Site.forGUID(ec, activeSiteID);

			this.localeID = locale.guid();
			this.localeDateTimeFormat = locale.dateTimeFormat();
			this.localeCode = locale.localeCode();
			this.activeSiteID = activeSite.guid();

		} catch (Exception e) {
			logger.error("creating ", e);
		} finally {
			EOFactory.unlock(ec);
		}
	}

	public com.webobjects.foundation.NSArray getDataListsForChannel() {
		return this.dataListsForChannel;
	}

	public void setDataListsForChannel(com.webobjects.foundation.NSArray dataListsForChannel) {
		this.dataListsForChannel = dataListsForChannel;
	}

	public NSArray getDependentChannels() {
		return dependentChannels;
	}

	/**
	 * @param dependentChannels
	 *            The dependentChannels to set.
	 */
	public void setDependentChannels(NSArray dependentChannels) {
		this.dependentChannels = dependentChannels;
	}

	/**
	 * This method creates a DataExporter object and invokes the export() method on it with the appropriate parameters.
	 */
	@Override
	public void performAction() {
		File file = null;

		try {
			DataExporter dex = null;

			// Must match the test in the constructors: only a user download passes tempDir to the
			// exporter.
			if (wrapper.isLeaveOnServer() || wrapper.isBatchJob())
				dex = new DataExporter(activeSiteID, localeID, this, wrapper);
			else
				dex = new DataExporter(activeSiteID, localeID, this, wrapper, tempDir);

			dex.setDependentChannels(dependentChannels);
			dex.setDataListsForChannel(dataListsForChannel);
			dex.setGuidReplacementMap(guidReplacementMap);

			file = dex.export();

			if (logger.isDebugEnabled()) logger.debug("DATA EXPORT FILE:  " + file);

			// The next page must implement ExportSummaryable, or this cast throws and the error
			// page is shown.
			ExportSummaryable nextPage = (ExportSummaryable) getNextPageComponent();

			if (wrapper.isLeaveOnServer() || wrapper.isBatchJob() == true) {
				if (logger.isDebugEnabled()) logger.debug(" File Path: " + file.getPath());
			} else {
				// Only a user download gets the file; for server and batch exports the page gets
				// just the summary.
				nextPage.setFile(file);
			}

			nextPage.setSummaryDict(ipStatus.getSumaryDict());
			// send mail
			if (wrapper.isNotifyWhenDone()) {
				NSDictionary di = ipStatus.getSumaryDict();
				// Joins the non-empty counts in key order. For example, VIEWS "3" and CHANNELS "2"
				// give "\n\r3 <views label>,\n\r2 <channels label>".
				String temp = "";
				// Same keys, in the same order, as ExportSummary uses, so the mail lists items as
				// the page does.
				NSMutableArray keys = new NSMutableArray();
				keys.addObject("VIEWS");
				keys.addObject("CHANNELS");
				keys.addObject("DEPENDENTCHANNELS");
				keys.addObject("CATEGORIES");
				keys.addObject("ROLES");
				keys.addObject("USERS");
				keys.addObject("NEWSLTTERS");
				keys.addObject("DATAFORMS");
				keys.addObject("DATALISTS");
				keys.addObject("IMPORT");

				if (di != null) {
					for (int i = 0; i < keys.count(); i++) {
						String key = (String) keys.objectAtIndex(i);
						String value = (String) di.objectForKey(key);
						if (value != null && value.trim().length() > 0) {
							if (temp.equals("") == false) temp += ",";
							temp += ("\n\r" + value + " " + getLocalizedResource("EXPORTSUMMARY_" + key));
						}
					}
				}
				sendMailToUser(getLocalizedResource("IMPORTDATATHREAD_STATEMENTS_GENERATED") + temp);
			}
			((ProgressComponent) getProgressComponent()).setReturnComponent(getNextPageComponent());
		} catch (Exception e) {
			logger.error("Exception performing export", e);
			((ProgressComponent) getProgressComponent()).setReturnComponent(getErrorPage());
		} finally {
			// Set even on failure so that whatever waits on this thread stops waiting.
			done = true;
		}
	}

	private void sendMailToUser(String logs) {

		// Mail goes out only when the user email is set and non-empty; a send failure is logged
		// and does not fail the export.
		if (wrapper.getUserEmail() != null && wrapper.getUserEmail().equals("") == false) {
			try {
				CVMail.sendPlainTextMail(wrapper.smtpServer, wrapper.useSmtpAuthentication, wrapper.smtpUserName, wrapper.smtpPassword,
						wrapper.adminEmail, new NSArray(wrapper.getUserEmail()), null, null, getLocalizedResource("SITE_WIDE_IMPORT_EMAIL_SUBJECT"),
						logs);
			} catch (Exception e) {
				logger.error("ImportDataThread.sendMailToUser() unable to sendMail to user ", e);
			}

		}
	}

	@Override
	public HashMap getGuidReplacementMap() {
		return guidReplacementMap;
	}

	@Override
	public void setGuidReplacementMap(HashMap guidReplacementMap) {
		this.guidReplacementMap = guidReplacementMap;
	}

	// ********************************************************************
	// getLocalizedResource()
	// ********************************************************************
	/**
	 * This method obtains the localized resource string for the specified resource selector from the resource bundle of the locale of
	 * this thread.
	 * @param resourceSelector
	 *            the resource selector for the resource for which the localized string is required.
	 * @return the localized resource string for the specified resource selector.
	 */
	public String getLocalizedResource(String resourceSelector) {
		String resourceString = null;

		try {
			resourceString = CVLocalizedResourceManager.resourceForKeyAndLocale(resourceSelector, localeCode);
		} catch (Throwable e) {// keeps a failed lookup from crashing the thread
			ExceptionLogWriter.logException(e, "CVSession.getLocalizedResource() resourceSelector = " + resourceSelector);
		}

		return resourceString;
	} // End of getLocalizedResource()

}
