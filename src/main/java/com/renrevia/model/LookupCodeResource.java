package com.renrevia.model;

/**
 * The name of a LookupCode in one locale.
 */
public class LookupCodeResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "LookupCodeResource";
	}

	public LookupCode lookupCode() {
		return (LookupCode) storedValueForKey("lookupCode");
	}

	public static String lookupCodeKey() {
		return "lookupCode";
	}
}
