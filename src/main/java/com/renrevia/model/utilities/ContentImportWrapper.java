/*
 * Holds one imported record's values as plain fields with getters and setters, plus two ids made
 * lazily through LogTableWriter.newRecordID. Values are kept as set: nothing is checked or copied,
 * primitive flags start false and object fields start null. Once an id has been read it stays
 * fixed, so every caller asking the same wrapper gets the same id.
 */
package com.renrevia.model.utilities;

import com.renrevia.model.ContentChannel;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.utilities.logs.LogTableWriter;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

/**
 * Carries the values of one imported record (and the defaults of the import run) to
 * Content.importData, which writes the rows with plain JDBC. The ids of the new CONTENT and
 * CONTENTTEXT rows are made here, on first request, so that the import thread can collect the
 * new documents afterwards (getContentTextID).
 */
public class ContentImportWrapper {

	private String aliasID;
	private ContentChannel contentChannel;
	private NSTimestamp dateAdded;
	private NSTimestamp dateModified;
	private NSTimestamp displayEndDate;
	private NSTimestamp displayStartDate;
	private String documentID;
	/**
	 * Like the other boolean fields, false unless a caller sets it.
	 */
	private boolean event;
	private NSTimestamp eventEndDate;
	private NSTimestamp eventStartDate;
	private boolean hasWorkflow;
	private String historyStatusID;
	private String localeID;
	/**
	 * The setter keeps the array it is given, so later changes made through either reference are
	 * seen by both.
	 */
	private NSMutableArray masterIdentifierAtts;
	private String metaXml;
	private UserInformation owner;
	private String priorityID;
	private boolean publish;
	private NSMutableDictionary rawRecord;
	private String repositoryID;
	/**
	 * The selection arrays are stored as passed in; a null selection stays null.
	 */
	private NSArray selectedContentTags;
	private NSArray selectedSecurityTags;
	private NSArray selectedSites;
	private String userID;
	private String userName;
	private WorkflowStep workflowStep;
	private String xml;
	/**
	 * Both ids stay null until their getter first runs; there is no setter, so once made they
	 * cannot be replaced.
	 */
	private String contentID;
	private String contentTextID;

	/** The RECORDID of the CONTENT row for this record, made on first request. */
	public String getContentID() {
		// The first call asks LogTableWriter.newRecordID for a new id and keeps it, so later
		// calls, and any rows that refer to this CONTENT row, all get the same value.
		if (contentID == null) {
			contentID = LogTableWriter.newRecordID();
		}
		return contentID;
	}

	/** The RECORDID of the CONTENTTEXT row for this record, made on first request. */
	public String getContentTextID() {
		// Made the same way but independently of getContentID: calling one getter does not create
		// the other id.
		if (contentTextID == null) {
			contentTextID = LogTableWriter.newRecordID();
		}
		return contentTextID;
	}

	public String getAliasID() {
		return aliasID;
	}

	public void setAliasID(String value) {
		this.aliasID = value;
	}

	public ContentChannel getContentChannel() {
		return contentChannel;
	}

	public void setContentChannel(ContentChannel value) {
		this.contentChannel = value;
	}

	public NSTimestamp getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(NSTimestamp value) {
		this.dateAdded = value;
	}

	public NSTimestamp getDateModified() {
		return dateModified;
	}

	public void setDateModified(NSTimestamp value) {
		this.dateModified = value;
	}

	public NSTimestamp getDisplayEndDate() {
		return displayEndDate;
	}

	public void setDisplayEndDate(NSTimestamp value) {
		this.displayEndDate = value;
	}

	public NSTimestamp getDisplayStartDate() {
		return displayStartDate;
	}

	public void setDisplayStartDate(NSTimestamp value) {
		this.displayStartDate = value;
	}

	public String getDocumentID() {
		return documentID;
	}

	public void setDocumentID(String value) {
		this.documentID = value;
	}

	public boolean isEvent() {
		return event;
	}

	public void setEvent(boolean value) {
		this.event = value;
	}

	public NSTimestamp getEventEndDate() {
		return eventEndDate;
	}

	public void setEventEndDate(NSTimestamp value) {
		this.eventEndDate = value;
	}

	public NSTimestamp getEventStartDate() {
		return eventStartDate;
	}

	public void setEventStartDate(NSTimestamp value) {
		this.eventStartDate = value;
	}

	public boolean isHasWorkflow() {
		return hasWorkflow;
	}

	public void setHasWorkflow(boolean value) {
		this.hasWorkflow = value;
	}

	public String getHistoryStatusID() {
		return historyStatusID;
	}

	public void setHistoryStatusID(String value) {
		this.historyStatusID = value;
	}

	public String getLocaleID() {
		return localeID;
	}

	public void setLocaleID(String value) {
		this.localeID = value;
	}

	public NSMutableArray getMasterIdentifierAtts() {
		return masterIdentifierAtts;
	}

	public void setMasterIdentifierAtts(NSMutableArray value) {
		this.masterIdentifierAtts = value;
	}

	public String getMetaXml() {
		return metaXml;
	}

	public void setMetaXml(String value) {
		this.metaXml = value;
	}

	public UserInformation getOwner() {
		return owner;
	}

	public void setOwner(UserInformation value) {
		this.owner = value;
	}

	public String getPriorityID() {
		return priorityID;
	}

	public void setPriorityID(String value) {
		this.priorityID = value;
	}

	public boolean isPublish() {
		return publish;
	}

	public void setPublish(boolean value) {
		this.publish = value;
	}

	/** The record as read from the import file (kept with the values taken from it). */
	public void setRawRecord(NSMutableDictionary value) {
		// The dictionary is kept by reference, not copied, so changes the caller makes afterwards
		// show here too.
		this.rawRecord = value;
	}

	public String getRepositoryID() {
		return repositoryID;
	}

	public void setRepositoryID(String value) {
		this.repositoryID = value;
	}

	public NSArray getSelectedContentTags() {
		return selectedContentTags;
	}

	public void setSelectedContentTags(NSArray value) {
		this.selectedContentTags = value;
	}

	public NSArray getSelectedSecurityTags() {
		return selectedSecurityTags;
	}

	public void setSelectedSecurityTags(NSArray value) {
		this.selectedSecurityTags = value;
	}

	public NSArray getSelectedSites() {
		return selectedSites;
	}

	public void setSelectedSites(NSArray value) {
		this.selectedSites = value;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String value) {
		this.userID = value;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public WorkflowStep getWorkflowStep() {
		return workflowStep;
	}

	public void setWorkflowStep(WorkflowStep value) {
		this.workflowStep = value;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String value) {
		this.xml = value;
	}

}
