package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * An item of a static data list: per locale a name (shown) and a value (stored).
 */
public class DataListItem extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "DataListItem";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new DataListItemResource();
	}

	public void setSortOrder(Integer value) {
		takeStoredValueForKey(value, "sortOrder");
	}

	public void setIsDefaultValue(boolean value) {
		setYes(value, "isDefaultValue");
	}

	/** Sets the name and the value of the item in the locale, adding them for the locale when it has none. */
	public void setNameAndValue(Locale locale, String name, String value) {
		setName(locale, name);
		((DataListItemResource) resourceForLocale(locale)).setValue(value);
	}

	/** The value of the item in the locale, or null when it has none there. */
	public String value(Locale locale) {
		DataListItemResource resource = (DataListItemResource) resourceForLocale(locale);
		return resource == null ? null : resource.value();
	}

	/** The items of the list, in their sort order (bySortOrder) or by date added. */
	public static NSArray sortedItemsForDataList(EOEditingContext ec, DataList dataList, boolean bySortOrder) throws CVDatabaseException {
		try {
			return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), equalsQualifier("dataList", dataList),
					new NSArray(EOSortOrdering.sortOrderingWithKey(bySortOrder ? "sortOrder" : "dateAdded", EOSortOrdering.CompareAscending)));
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the items of a data list", e);
		}
	}
}
