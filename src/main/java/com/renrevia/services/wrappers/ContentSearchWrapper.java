/*
 * Carries the criteria of one content search, and the page that set them, between the search page
 * and the results page. Every member is a plain field with a getter and setter; nothing is checked
 * or derived here, so the pages that set the values decide what they mean. Apart from
 * sortDirection, which starts as descending, every field starts null or false until a page sets
 * it.
 */
package com.renrevia.services.wrappers;

import com.renrevia.model.Locale;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.WorkflowStep;
import com.webobjects.appserver.WOComponent;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

/**
 * The criteria of a content search as ContentFind set them, kept with the results so that the
 * results page can sort again and the search page can be filled in again to refine the search.
 */
public class ContentSearchWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	/**
	 * Typed Object so it can hold either a LookupCode or a sort field name of the search engine;
	 * callers must check which one they get.
	 */
	private Object sortCode;
	/**
	 * Results sort descending until a page sets another direction.
	 */
	private String sortDirection = "descending";
	/**
	 * Kept as the text entered on the page; converting it to a number is left to whoever runs the
	 * search.
	 */
	private String maxRecords;
	private String fullTextSearchString;
	/**
	 * Held by reference: the pages that put values into the returned dictionary change the
	 * criteria directly.
	 */
	private NSMutableDictionary searchAttributtesValues;
	private String docIdText;
	private String ownerName;
	private String authorName;
	private String originalAuthorName;
	private String caseNumber;
	private WorkflowStep workflowStep;
	private WorkTeam workTeam;
	private NSArray selectedSites;
	private NSArray selectedTags;
	private Locale selectedLocale;
	private String status;
	private String lockStatus;
	/**
	 * All boolean criteria start false; nothing here keeps the any and all pairs from both being
	 * true.
	 */
	private boolean matchAnyTopics;
	private boolean matchAllTopics;
	private NSTimestamp startDate;
	private NSTimestamp endDate;
	private boolean matchAll;
	private boolean matchAny;
	private boolean useFullTextSearch;
	private boolean useParametricSearch;
	/**
	 * Transient, so it does not survive serialization and is null in a deserialized wrapper.
	 */
	private transient WOComponent retPage;
	private NSMutableDictionary dataListValues;
	private NSMutableArray usergroups;
	private NSMutableArray destinationLocales;

	/** The sort of the results (a LookupCode, or a sort field of the search engine). */
	public Object sortCode() {
		return sortCode;
	}

	public void setSortCode(Object value) {
		// Setters store the given objects without copying, so later changes to a mutable array or
		// dictionary passed in show up here.
		sortCode = value;
	}

	public String sortDirection() {
		return sortDirection;
	}

	public void setSortDirection(String value) {
		sortDirection = value;
	}

	public String maxRecords() {
		return maxRecords;
	}

	public void setMaxRecords(String value) {
		maxRecords = value;
	}

	public String fullTextSearchString() {
		return fullTextSearchString;
	}

	public void setFullTextSearchString(String value) {
		fullTextSearchString = value;
	}

	/** Values to search for, by schema attribute. */
	public NSMutableDictionary searchAttributtesValues() {
		// Returns the held dictionary itself, not a copy, and is null until a page sets one.
		return searchAttributtesValues;
	}

	public void setSearchAttributtesValues(NSMutableDictionary value) {
		searchAttributtesValues = value;
	}

	public String docIdText() {
		return docIdText;
	}

	public void setDocIdText(String value) {
		docIdText = value;
	}

	public String ownerName() {
		return ownerName;
	}

	public void setOwnerName(String value) {
		ownerName = value;
	}

	public String authorName() {
		return authorName;
	}

	public void setAuthorName(String value) {
		authorName = value;
	}

	public String originalAuthorName() {
		return originalAuthorName;
	}

	public void setOriginalAuthorName(String value) {
		originalAuthorName = value;
	}

	public String caseNumber() {
		return caseNumber;
	}

	public void setCaseNumber(String value) {
		caseNumber = value;
	}

	public WorkflowStep workflowStep() {
		return workflowStep;
	}

	public void setWorkflowStep(WorkflowStep value) {
		workflowStep = value;
	}

	public WorkTeam workTeam() {
		return workTeam;
	}

	public void setWorkTeam(WorkTeam value) {
		workTeam = value;
	}

	public NSArray selectedSites() {
		return selectedSites;
	}

	public void setSelectedSites(NSArray value) {
		selectedSites = value;
	}

	public NSArray selectedTags() {
		return selectedTags;
	}

	public void setSelectedTags(NSArray value) {
		selectedTags = value;
	}

	public Locale selectedLocale() {
		return selectedLocale;
	}

	public void setSelectedLocale(Locale value) {
		selectedLocale = value;
	}

	public String status() {
		return status;
	}

	public void setStatus(String value) {
		status = value;
	}

	/** Whether to find checked-out documents only, not checked-out ones only, or both. */
	public String lockStatus() {
		return lockStatus;
	}

	public void setLockStatus(String value) {
		lockStatus = value;
	}

	public boolean matchAnyTopics() {
		return matchAnyTopics;
	}

	public void setMatchAnyTopics(boolean value) {
		matchAnyTopics = value;
	}

	public boolean matchAllTopics() {
		return matchAllTopics;
	}

	public void setMatchAllTopics(boolean value) {
		matchAllTopics = value;
	}

	public NSTimestamp startDate() {
		return startDate;
	}

	public void setStartDate(NSTimestamp value) {
		startDate = value;
	}

	public NSTimestamp endDate() {
		return endDate;
	}

	public void setEndDate(NSTimestamp value) {
		endDate = value;
	}

	public boolean matchAll() {
		return matchAll;
	}

	public void setMatchAll(boolean value) {
		matchAll = value;
	}

	public boolean matchAny() {
		return matchAny;
	}

	public void setMatchAny(boolean value) {
		matchAny = value;
	}

	public boolean useFullTextSearch() {
		return useFullTextSearch;
	}

	public void setUseFullTextSearch(boolean value) {
		useFullTextSearch = value;
	}

	public boolean useParametricSearch() {
		return useParametricSearch;
	}

	public void setUseParametricSearch(boolean value) {
		useParametricSearch = value;
	}

	/** The search page, to go back to when refining the search. */
	public WOComponent retPage() {
		return retPage;
	}

	public void setRetPage(WOComponent value) {
		// The page is stored as given; refining the search returns to this same component
		// instance.
		retPage = value;
	}

	/** Values chosen from data lists, by schema attribute. */
	public NSMutableDictionary dataListValues() {
		return dataListValues;
	}

	public void setDataListValues(NSMutableDictionary value) {
		dataListValues = value;
	}

	/** The user groups the documents must belong to. */
	public NSMutableArray usergroups() {
		return usergroups;
	}

	public void setUsergroups(NSMutableArray value) {
		usergroups = value;
	}

	/** The locales a translation search looks at. */
	public NSMutableArray getDestinationLocales() {
		return destinationLocales;
	}

	public void setDestinationLocales(NSMutableArray value) {
		destinationLocales = value;
	}
}
