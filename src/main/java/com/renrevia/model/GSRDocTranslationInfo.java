package com.renrevia.model;

/**
 * The translation request a replaced document had, kept so that it can be carried over to the new version.
 */
public class GSRDocTranslationInfo extends DatedEO {

	public static String eoEntityName() {
		return "GSRDocTranslationInfo";
	}

	public boolean basedOnVersionInRequest() {
		return isYes("basedOnVersionInRequest");
	}

	public void setBasedOnVersionInRequest(boolean value) {
		setYes(value, "basedOnVersionInRequest");
	}

	public ContentLocaleRequest contentLocaleRequest() {
		return (ContentLocaleRequest) storedValueForKey("contentLocaleRequest");
	}

	public void setContentLocaleRequest(ContentLocaleRequest value) {
		takeStoredValueForKey(value, "contentLocaleRequest");
	}
}
