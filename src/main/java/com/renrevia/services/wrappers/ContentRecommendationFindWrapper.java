package com.renrevia.services.wrappers;

import com.webobjects.foundation.NSArray;

/**
 * The recommendations a search on RecommendedFind found, handed to RecommendedList.
 */
public class ContentRecommendationFindWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	private NSArray results = NSArray.EmptyArray;

	public NSArray getResults() {
		return results;
	}

	public void setResults(NSArray value) {
		results = (value == null) ? NSArray.EmptyArray : value;
	}
}
