package com.renrevia.search;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A facet of the search engine's answer: a value the results can be narrowed to (with the number
 * of results that have it), or a category of such values (e.g. the channels).
 */
public class ResultFacet {

	private final String id;
	private final String desc;
	private final int count;
	private final NSMutableArray<ResultFacet> facets = new NSMutableArray<ResultFacet>();

	ResultFacet(String id, String desc, int count) {
		this.id = id;
		this.desc = desc;
		this.count = count;
	}

	/** The id the engine narrows by. */
	public String getId() {
		return id;
	}

	/** The text shown for the facet. */
	public String getDesc() {
		return desc;
	}

	/** The number of results with this value. */
	public int getCount() {
		return count;
	}

	/** The values of a category. */
	public NSArray<ResultFacet> getFacets() {
		return facets;
	}

	void addFacet(ResultFacet facet) {
		facets.addObject(facet);
	}
}
