/*
 * Holds one locale's event text: typed access to the event it belongs to, its XML text and its
 * needsTranslation string, plus the entity and relationship key names.
 */
package com.renrevia.model;

/**
 * The name of a Event in one locale.
 */
public class EventResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "EventResource";
	}

	public Event event() {
		return (Event) storedValueForKey("event");
	}

	public static String eventKey() {
		return "event";
	}

	public String xml() {
		return (String) storedValueForKey("xml");
	}

	public void setXml(String value) {
		takeStoredValueForKey(value, "xml");
	}

	public String needsTranslation() {
		// Held and returned as a raw string; no yes/no conversion is applied here.
		return (String) storedValueForKey("needsTranslation");
	}

	public void setNeedsTranslation(String value) {
		takeStoredValueForKey(value, "needsTranslation");
	}
}
