/*
 * Lookup categories addressed by their fixed system value, with names per locale kept as
 * LookupCategoryResource records supplied through newResource. Every named accessor goes through
 * categoryForSystemValue, which wraps fetch failures in CVDatabaseException.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * A group of lookup codes, known by its system value (for example DATALIST_TYPE).
 */
public class LookupCategory extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "LookupCategory";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new LookupCategoryResource();
	}

	public String systemValue() {
		return (String) storedValueForKey("systemValue");
	}

	/** The category with the given system value, or null. */
	public static LookupCategory categoryForSystemValue(EOEditingContext ec, String systemValue) throws CVDatabaseException {
		try {
			// There is no sort ordering and the limit is one, so when several categories share a
			// system value, which one is returned is not defined; none found gives null.
			NSArray found = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("systemValue", systemValue), 1);
			return found.count() > 0 ? (LookupCategory) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			// Only runtime failures are converted, and the message carries the system value that
			// was asked for.
			throw new CVDatabaseException("Unable to fetch the lookup category " + systemValue, e);
		}
	}

	/**
	 * Each of these fixed-value accessors returns null, not an exception, when the seeded category
	 * is absent.
	 */
	public static LookupCategory securedActivityCategory(EOEditingContext ec) throws CVDatabaseException {
		return categoryForSystemValue(ec, "SECURED_ACTIVITY_CATEGORY");
	}

	public static LookupCategory securedActivitySubCategory(EOEditingContext ec) throws CVDatabaseException {
		return categoryForSystemValue(ec, "SECURED_ACTIVITY_SUBCATEGORY");
	}

	public static LookupCategory securedActivityUsage(EOEditingContext ec) throws CVDatabaseException {
		return categoryForSystemValue(ec, "SECURED_ACTIVITY_USAGE");
	}

	public static LookupCategory eventEmailCategory(EOEditingContext ec) throws CVDatabaseException {
		return categoryForSystemValue(ec, "EVENT_EMAIL");
	}
}
