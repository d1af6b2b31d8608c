package com.renrevia.foundation.data;

import com.webobjects.foundation.NSArray;

/**
 * What an export of repository data covers and where its result goes: the parts to export, the
 * channels, whether the zip file stays on the server or is mailed/downloaded, and the mail
 * settings for the notice when it is done.
 */
public class ExportDataWrapper {

	public String smtpServer;
	public boolean useSmtpAuthentication;
	public String smtpUserName;
	public String smtpPassword;
	public String adminEmail;

	private boolean exportRepository = false;
	private boolean exportContentData = false;
	private boolean exportCategories = false;
	private boolean exportUserGroups = false;
	private boolean includeContent = false;
	private NSArray contentChannels = NSArray.EmptyArray;
	private boolean leaveOnServer = false;
	private boolean notifyWhenDone = false;
	private boolean batchJob = false;
	private String userEmail;
	private String fullName;
	private String zipFileName;
	private String activeLocaleDateTimeFormat;

	public ExportDataWrapper(String smtpServer, boolean useSmtpAuthentication, String smtpUserName, String smtpPassword,
			String adminEmail) {
		this.smtpServer = smtpServer;
		this.useSmtpAuthentication = useSmtpAuthentication;
		this.smtpUserName = smtpUserName;
		this.smtpPassword = smtpPassword;
		this.adminEmail = adminEmail;
	}

	/** Export the repository itself (sites, channels, schemas, roles, workflows ...). */
	public boolean getExportRepository() {
		return exportRepository;
	}

	public void setExportRepository(boolean value) {
		exportRepository = value;
	}

	/** Export the content (documents) of the channels. */
	public boolean getExportContentData() {
		return exportContentData;
	}

	public void setExportContentData(boolean value) {
		exportContentData = value;
	}

	public boolean getExportCategories() {
		return exportCategories;
	}

	public void setExportCategories(boolean value) {
		exportCategories = value;
	}

	public boolean getExportUserGroups() {
		return exportUserGroups;
	}

	public void setExportUserGroups(boolean value) {
		exportUserGroups = value;
	}

	/** Include the content files (attachments, media) of the exported documents. */
	public boolean isIncludeContent() {
		return includeContent;
	}

	public void setIncludeContent(boolean value) {
		includeContent = value;
	}

	/** The channels whose content is exported (all channels when empty). */
	public NSArray getContentChannels() {
		return contentChannels;
	}

	public void setContentChannels(NSArray value) {
		contentChannels = value == null ? NSArray.EmptyArray : value;
	}

	/** Keep the zip file on the server (backups) instead of handing it to the user. */
	public boolean isLeaveOnServer() {
		return leaveOnServer;
	}

	public void setLeaveOnServer(boolean value) {
		leaveOnServer = value;
	}

	public boolean isNotifyWhenDone() {
		return notifyWhenDone;
	}

	public void setNotifyWhenDone(boolean value) {
		notifyWhenDone = value;
	}

	/** True when a batch job runs the export (no page waits for it). */
	public boolean isBatchJob() {
		return batchJob;
	}

	public void setBatchJob(boolean value) {
		batchJob = value;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String value) {
		userEmail = value;
	}

	/** The name of the user the export runs for. */
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String value) {
		fullName = value;
	}

	/** The name of the zip file (without path); a name is made from the date when none is set. */
	public String getZipFileName() {
		return zipFileName;
	}

	public void setZipFileName(String value) {
		zipFileName = value;
	}

	/** The date and time format of the user's locale, for dates in the export information. */
	public String getActiveLocaleDateTimeFormat() {
		return activeLocaleDateTimeFormat;
	}

	public void setActiveLocaleDateTimeFormat(String value) {
		activeLocaleDateTimeFormat = value;
	}
}
