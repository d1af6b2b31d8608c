package com.renrevia.model;

/**
 * The name of a LookupCategory in one locale.
 */
public class LookupCategoryResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "LookupCategoryResource";
	}

	public static String lookupCategoryKey() {
		return "lookupCategory";
	}
}
