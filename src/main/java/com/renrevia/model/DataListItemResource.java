/*
 * Gives the entity name, the name of the key that links to the owning data list item, and typed
 * access to the localized text stored under "value".
 */
package com.renrevia.model;

/**
 * The name of a DataListItem in one locale.
 */
public class DataListItemResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "DataListItemResource";
	}

	public static String dataListItemKey() {
		return "dataListItem";
	}

	public String value() {
		return (String) storedValueForKey("value");
	}

	public void setValue(String value) {
		takeStoredValueForKey(value, "value");
	}
}
