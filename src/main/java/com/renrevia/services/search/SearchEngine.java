package com.renrevia.services.search;

import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.model.ContentText;
import com.renrevia.model.Site;
import com.renrevia.model.WorkTeam;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

/**
 * A search of the repository's full text index. The caller sets the kind of search and adds
 * criteria by name (as the content find, data form find and global find and replace pages name
 * them), then runs performSearch and reads the record ids of what was found.
 */
public interface SearchEngine {

	/** 0: full text search; 1: attribute (parametric) search; 2: find for global find and replace. */
	public void setSearchType(int searchType);

	/** 2: an attribute search matches all the attribute values; 3: any of them. */
	public void setMatchType(int matchType);

	/** The repository whose index is searched. */
	public void setRepositoryReferenceKey(String referenceKey);

	/** Searches only the published records of the documents. */
	public void setPublishedRecordsOnly(boolean publishedRecordsOnly);

	/** Finds the documents that are like this version (related content). */
	public void setRelatedSearchContentText(ContentText contentText);

	public void addCriteria(String name, String value);

	public void addCriteria(String name, Boolean value);

	public void addCriteria(String name, NSTimestamp value);

	public void addCriteria(String name, Site value);

	public void addCriteria(String name, WorkTeam value);

	public void addCriteria(String name, NSMutableArray values);

	public void addCriteria(String name, NSMutableDictionary values);

	/** Only documents that may be seen in one of the sites. */
	public void addViewCriteria(NSArray<Site> sites);

	/** Applies the user group criterion ("securitytags"). */
	public void checkSecurity(boolean checkSecurity);

	/** For global find and replace: the search string must match as whole words. */
	public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly);

	/** For global find and replace: the search string must match in its case. */
	public void setCaseSensitive(boolean caseSensitive);

	/** The field the results are sorted by (empty: by relevance). */
	public void setSortBy(String sortBy);

	/** "ascending" or "descending". */
	public void setDirection(String direction);

	/** At most this many results. */
	public void setMaxRecords(int maxRecords);

	/** False when only the record ids of every match are needed, not a sorted and limited list of results. */
	public void setNeedResults(boolean needResults);

	/**
	 * Runs the search; false when there was nothing to search for (the caller then applies no
	 * restriction of its own).
	 */
	public boolean performSearch() throws CVSystemException;

	/** The record ids of what the last search found, in result order. */
	public NSArray<String> getPrimaryKeys();
}
