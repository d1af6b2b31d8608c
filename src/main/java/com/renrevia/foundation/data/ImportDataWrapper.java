package com.renrevia.foundation.data;

import java.io.File;
import java.util.HashMap;

import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSet;

/**
 * What an import (restore, copy or merge) of exported repository data does: the folder of the
 * unpacked export, the parts to import, the repository it goes into and how identifiers are
 * replaced, and the mail settings for the notice when it is done.
 */
public class ImportDataWrapper {

	public String smtpServer;
	public boolean useSmtpAuthentication;
	public String smtpUserName;
	public String smtpPassword;
	public String adminEmail;

	/** The export has the old single-file form (export.data instead of head.txt). */
	public boolean isOldStyleExport = false;
	/** After the import the user must log in again (the repository changed under the session). */
	public boolean returnToLoginScreen = false;
	/** When set, every SITEID/OWNERSITEID of the import and the source repository become this site. */
	public String replaceSiteGuidInImport = "";
	/** The reference key of the site in replaceSiteGuidInImport. */
	public String replaceSiteRefkeyInImport = "";
	/** RECORDIDs of the locales of this installation. */
	public NSMutableSet localeListIds = null;
	/** RECORDIDs of the system data lists of this installation. */
	public NSMutableSet systemDataListIds = null;

	private File importDir;
	private boolean exportRepository = false;
	private boolean exportContentData = false;
	private boolean exportCategories = false;
	private boolean exportUserGroups = false;
	private boolean clone = false;
	private boolean merge = false;
	private String currentRepositoryGUID;
	private String currentSiteObjectID;
	private int currentTagObjectID;
	private String currentUserID;
	private String currentName;
	private String sourceRepositoryGUID;
	private String newRepositoryRefKey;
	private String newRepositoryName;
	private HashMap guidReplacementMap = new HashMap();
	private NSMutableSet excludeSet = new NSMutableSet();
	private NSSet existingCategoriesRefKeys = new NSSet();
	private NSSet existingUserGroupsRefKeys = new NSSet();
	private NSMutableDictionary channelRefKeyReplaceDict = new NSMutableDictionary();
	private NSSet systemChannelIDs = new NSSet();
	private final NSMutableArray channelsWithFiles = new NSMutableArray();

	public ImportDataWrapper(String smtpServer, boolean useSmtpAuthentication, String smtpUserName, String smtpPassword,
			String adminEmail) {
		this.smtpServer = smtpServer;
		this.useSmtpAuthentication = useSmtpAuthentication;
		this.smtpUserName = smtpUserName;
		this.smtpPassword = smtpPassword;
		this.adminEmail = adminEmail;
	}

	/** The folder the export was unpacked into. */
	public File getImportDir() {
		return importDir;
	}

	public void setImportDir(File value) {
		importDir = value;
	}

	public boolean getExportRepository() {
		return exportRepository;
	}

	public void setExportRepository(boolean value) {
		exportRepository = value;
	}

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

	/** Import as a copy: every imported record gets a new RECORDID. */
	public boolean isClone() {
		return clone;
	}

	public void setClone(boolean value) {
		clone = value;
	}

	/** Merge the export into the repository (the differences are worked out first). */
	public boolean isMerge() {
		return merge;
	}

	public void setMerge(boolean value) {
		merge = value;
	}

	/** The RECORDID of the repository the import runs in. */
	public String getCurrentRepositoryGUID() {
		return currentRepositoryGUID;
	}

	public void setCurrentRepositoryGUID(String value) {
		currentRepositoryGUID = value;
	}

	/** The OBJECTID a new top-level site gets in this installation. */
	public String getCurrentSiteObjectID() {
		return currentSiteObjectID;
	}

	public void setCurrentSiteObjectID(String value) {
		currentSiteObjectID = value;
	}

	/** The number (OBJECTID) a new top-level tag gets in this installation. */
	public int getCurrentTagObjectID() {
		return currentTagObjectID;
	}

	public void setCurrentTagObjectID(int value) {
		currentTagObjectID = value;
	}

	/** The RECORDID of the user who runs the import. */
	public String getCurrentUserID() {
		return currentUserID;
	}

	public void setCurrentUserID(String value) {
		currentUserID = value;
	}

	public String getCurrentName() {
		return currentName;
	}

	public void setCurrentName(String value) {
		currentName = value;
	}

	/** The RECORDID of the repository the export was made from. */
	public String getSourceRepositoryGUID() {
		return sourceRepositoryGUID;
	}

	public void setSourceRepositoryGUID(String value) {
		sourceRepositoryGUID = value;
	}

	/** The reference key of the repository the import creates or restores. */
	public String getNewRepositoryRefKey() {
		return newRepositoryRefKey;
	}

	public void setNewRepositoryRefKey(String value) {
		newRepositoryRefKey = value;
	}

	public String getNewRepositoryName() {
		return newRepositoryName;
	}

	public void setNewRepositoryName(String value) {
		newRepositoryName = value;
	}

	/** RECORDIDs of the export to replace by RECORDIDs of this installation (old to new). */
	public HashMap getGuidReplacementMap() {
		return guidReplacementMap;
	}

	public void setGuidReplacementMap(HashMap value) {
		guidReplacementMap = value == null ? new HashMap() : value;
	}

	/** RECORDIDs of the export that are not imported. */
	public NSMutableSet getExcludeSet() {
		return excludeSet;
	}

	public void setExcludeSet(NSMutableSet value) {
		excludeSet = value == null ? new NSMutableSet() : value;
	}

	/** Reference keys of the categories the repository has already (they are not imported again). */
	public NSSet getExistingCategoriesRefKeys() {
		return existingCategoriesRefKeys;
	}

	public void setExistingCategoriesRefKeys(NSSet value) {
		existingCategoriesRefKeys = value == null ? new NSSet() : value;
	}

	/** Reference keys of the user groups the repository has already. */
	public NSSet getExistingUserGroupsRefKeys() {
		return existingUserGroupsRefKeys;
	}

	public void setExistingUserGroupsRefKeys(NSSet value) {
		existingUserGroupsRefKeys = value == null ? new NSSet() : value;
	}

	/** New reference keys for imported channels whose keys are taken (old key to new key). */
	public NSMutableDictionary getChannelRefKeyReplaceDict() {
		return channelRefKeyReplaceDict;
	}

	public void setChannelRefKeyReplaceDict(NSMutableDictionary value) {
		channelRefKeyReplaceDict = value == null ? new NSMutableDictionary() : value;
	}

	/** RECORDIDs of the system channels of this installation (shared, never imported). */
	public NSSet getSystemChannelIDs() {
		return systemChannelIDs;
	}

	public void setSystemChannelIDs(NSSet value) {
		systemChannelIDs = value == null ? new NSSet() : value;
	}

	/** Notes a channel (RECORDID) whose content files are in the export. */
	public void addChannelWithFile(String channelID) {
		if (channelID != null && !channelsWithFiles.containsObject(channelID)) {
			channelsWithFiles.addObject(channelID);
		}
	}

	public NSMutableArray getChannelsWithFiles() {
		return channelsWithFiles;
	}
}
