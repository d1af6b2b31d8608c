package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * A filter that checks posted messages of a board (its class does the work). Filters without a board are the
 * default filters a board can choose from.
 */
public class DBMessageFilter extends DatedEO {

	public static String eoEntityName() {
		return "DBMessageFilter";
	}

	public String filterName() {
		return (String) storedValueForKey("filterName");
	}

	public void setFilterName(String value) {
		takeStoredValueForKey(value, "filterName");
	}

	public String filterClass() {
		return (String) storedValueForKey("filterClass");
	}

	public void setFilterClass(String value) {
		takeStoredValueForKey(value, "filterClass");
	}

	public void setSortOrder(Integer value) {
		takeStoredValueForKey(value, "sortOrder");
	}

	public boolean isActive() {
		return isYes("active");
	}

	public void setActive(boolean value) {
		setYes(value, "active");
	}

	public boolean isCustomFilter() {
		return isYes("customFilter");
	}

	public void setCustomFilter(boolean value) {
		setYes(value, "customFilter");
	}

	/** The default filters (those without a board): filter name -> filter class. */
	public static NSMutableDictionary defaultFiltersDict() {
		NSMutableDictionary result = new NSMutableDictionary();
		EOEditingContext ec = EOFactory.editingContext();
		NSArray defaults = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("discussionBoard", null));
		for (int i = 0; i < defaults.count(); i++) {
			DBMessageFilter filter = (DBMessageFilter) defaults.objectAtIndex(i);
			if (filter.filterName() != null && filter.filterClass() != null)
				result.setObjectForKey(filter.filterClass(), filter.filterName());
		}
		return result;
	}
}
