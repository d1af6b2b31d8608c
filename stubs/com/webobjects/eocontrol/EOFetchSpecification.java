// Stand-in for WebObjects EOControl: what to fetch (entity, qualifier, sort orderings, limit), written from this project's callers.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public class EOFetchSpecification {

	/**
	 * Unlike WebObjects' EOFetchSpecification, which has setters for the entity name, qualifier
	 * and sort orderings, this stub fixes them at construction.
	 */
	private final String entityName;
	private final EOQualifier qualifier;
	private final NSArray sortOrderings;
	private int fetchLimit;
	private boolean usesDistinct;

	public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings) {
		this.entityName = entityName;
		this.qualifier = qualifier;
		this.sortOrderings = sortOrderings;
	}

	public String entityName() {
		return entityName;
	}

	public EOQualifier qualifier() {
		return qualifier;
	}

	public NSArray sortOrderings() {
		return sortOrderings;
	}

	/** 0: no limit. */
	public int fetchLimit() {
		return fetchLimit;
	}

	public void setFetchLimit(int fetchLimit) {
		this.fetchLimit = fetchLimit;
	}

	public boolean usesDistinct() {
		return usesDistinct;
	}

	public void setUsesDistinct(boolean usesDistinct) {
		this.usesDistinct = usesDistinct;
	}

	public String toString() {
		return "EOFetchSpecification(" + entityName + ", " + qualifier + ", " + sortOrderings + ")";
	}
}
