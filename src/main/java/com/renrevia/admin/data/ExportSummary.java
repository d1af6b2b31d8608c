/*
 * Summary page shown after an export or import runs. The export thread hands it the result file
 * and the summary dictionary through ExportSummaryable. values() yields the summary keys that have
 * a non-blank count, in the fixed order of keys. title() and val() then render whichever key is
 * currently held in item. downloadPage() builds a zip download component on first use and returns
 * that same component afterwards.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.services.download.ZipFileDownload;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.util.Vector;

public class ExportSummary extends AdminBasePage implements ExportSummaryable {
	public NSMutableArray stmts;
	public String statement;
	public Vector sql;
	public String data;
	public File file = null;
	public NSDictionary summaryDict = null;
	public String item = null;
	public boolean isExport = true;
	public NSMutableArray keys = null;
	public String fileName = null;
	private String donePage = "ManagementHome";
	private ZipFileDownload zipFileDownload = null;

	public ExportSummary(WOContext aContext) {
		super(aContext);
		// This order sets the display order and matches the key list ExportDataThread uses for its
		// notification mail, so changes should be made in both places.
		this.keys = new NSMutableArray();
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
	}

	public void setIsImport(boolean val) {
		// The flag is stored inverted: setIsImport(true) leaves isExport false.
		this.isExport = !val;
	}

	/**
	 * @return the done page
	 */
	public WOComponent doneAction() {
		return pageWithName(donePage);
	}

	public WOComponent downloadPage() {
		// Built only once per page, so a fileName set after the first download call no longer
		// reaches the component.
		if (this.zipFileDownload == null) {
			this.zipFileDownload = pageWithName(ZipFileDownload.class);
			this.zipFileDownload.setFile(this.file);
			if (fileName != null) zipFileDownload.setDownloadFilename(fileName);
			this.zipFileDownload.setDoCleanUp(false);
		}
		return this.zipFileDownload;
	}

	/**
	 * @return Returns the title.
	 */
	public String title() {

		// The resource key is built from item; item "USERS" looks up "EXPORTSUMMARY_USERS".
		return super.getLocalizedResource("EXPORTSUMMARY_" + item);

	}

	public String val() {
		// Gives an empty string when there is no dictionary, but null when the dictionary lacks
		// the key.
		return summaryDict != null ? (String) summaryDict.objectForKey(item) : "";
	}

	public NSArray values() {
		NSMutableArray vals = new NSMutableArray();
		if (summaryDict != null) {
			for (int i = 0; i < keys.count(); i++) {
				String key = (String) keys.objectAtIndex(i);
				String value = (String) summaryDict.objectForKey(key);
				// Blank or missing counts are dropped; with {"USERS":"5","ROLES":" "} only USERS
				// is returned.
				if (value != null && value.trim().length() > 0) vals.addObject(key);
			}
		}
		// Every call also clears the session cache data and parent sites, so this has side effects
		// beyond building the list.
		cvSession().clearSessionCacheData();
		cvSession().clearParentSitesInSession();

		return vals;
	}

	public boolean shouldDownloadFile() {
		// ExportDataThread sets the file only for user downloads, so leave-on-server and batch
		// exports show no download.
		return this.file != null;
	}

	@Override
	public void setFile(File file) {
		this.file = file;
	}

	public void setFileName(String filename) {
		fileName = filename;
	}

	@Override
	public void setSummaryDict(NSDictionary summaryDict) {
		this.summaryDict = summaryDict;
		if (this.summaryDict != null) {
		}
	}

	/**
	 * @return the done page
	 */
	public String getDonePage() {
		return donePage;
	}

	/**
	 * @param donePage
	 *            the donePage to set
	 */
	public void setDonePage(String donePage) {
		this.donePage = donePage;
	}

}
