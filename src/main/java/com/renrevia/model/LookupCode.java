/*
 * Lookup codes belong to a category and are found by the category's system value together with
 * their own. Two private paths do the work: codesForCategory returns a category's codes in sort
 * order, optionally active only, and codeForSystemValue returns a single code. The many named
 * accessors only fix those two system values, and a few helpers narrow a category's list in memory
 * while keeping the fetched order. Runtime fetch failures are rethrown as CVDatabaseException
 * everywhere except in codeForSystemValue and the application accessors that call it directly.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A value of a lookup category: its system value is what the code tests, its names (per locale) what users see.
 * The codes the application looks up by fixed values are seeded by sql/data-b.sql.
 */
public class LookupCode extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "LookupCode";
	}

	protected String resourcesKey() {
		return "resources";
	}

	/**
	 * Supplies the per-locale resource subtype for this owner, as LookupCategory does with its own
	 * resource class.
	 */
	protected AbstractLocaleResource newResource() {
		return new LookupCodeResource();
	}

	public String systemValue() {
		return (String) storedValueForKey("systemValue");
	}

	public void setSystemValue(String value) {
		takeStoredValueForKey(value, "systemValue");
	}

	/**
	 * Reads the flag that codesForCategory matches against yes() when activeOnly is set.
	 */
	public boolean isActive() {
		return isYes("isActive");
	}

	/** A new code is active, so that the lists of its category show it. */
	public void awakeFromInsertion(EOEditingContext ec) {
		// The superclass setup runs first; the flag is then set to yes() so that a new code passes
		// the activeOnly filter of codesForCategory.
		super.awakeFromInsertion(ec);
		takeStoredValueForKey(yes(), "isActive");
	}

	/** The codes of a category (by its system value), in their sort order; only active ones when activeOnly. */
	public static NSArray codesForCategory(EOEditingContext ec, String categorySystemValue, boolean activeOnly) throws CVDatabaseException {
		try {
			// The key path follows the lookupCategory relationship, so codes are matched by their
			// category's system value instead of by a category object.
			EOQualifier qualifier = equalsQualifier("lookupCategory.systemValue", categorySystemValue);
			// With activeOnly the category test is joined with isActive = yes(); a code whose flag
			// holds any other value is left out.
			if (activeOnly)
				qualifier = new EOAndQualifier(new NSArray(new Object[] { qualifier, equalsQualifier("isActive", yes()) }));
			// Codes are ordered by sortOrder and, on ties, by systemValue: codes C(0), B(1) and
			// A(1) come back as C, A, B.
			NSArray orderings = new NSArray(new Object[] { EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareAscending),
					EOSortOrdering.sortOrderingWithKey("systemValue", EOSortOrdering.CompareAscending) });
			return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), qualifier, orderings);
		} catch (RuntimeException e) {
			// Runtime failures of the fetch are rethrown as the checked CVDatabaseException,
			// naming the category.
			throw new CVDatabaseException("Unable to fetch the lookup codes of " + categorySystemValue, e);
		}
	}

	/**
	 * Declares no checked exception; runtime failures pass through to its callers unwrapped.
	 */
	private static LookupCode codeForSystemValue(EOEditingContext ec, String categorySystemValue, String systemValue) {
		EOQualifier qualifier = new EOAndQualifier(new NSArray(new Object[] { equalsQualifier("lookupCategory.systemValue", categorySystemValue),
				equalsQualifier("systemValue", systemValue) }));
		// With a fetch limit of one, an arbitrary match is returned if a category holds two codes
		// with the same system value, and null when none matches.
		NSArray found = fetchWithQualifier(ec, eoEntityName(), qualifier, 1);
		return found.count() > 0 ? (LookupCode) found.objectAtIndex(0) : null;
	}

	/** The code of a category with the given system value, or null. */
	public static LookupCode lookupCodeForSystemValue(EOEditingContext ec, String categorySystemValue, String systemValue) throws CVDatabaseException {
		try {
			// Runs the same fetch as codeForSystemValue, turning runtime failures into
			// CVDatabaseException with both system values in the message.
			return codeForSystemValue(ec, categorySystemValue, systemValue);
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the lookup code " + categorySystemValue + "/" + systemValue, e);
		}
	}

	public static LookupCode codeForID(EOEditingContext ec, String guid) throws CVDatabaseException {
		try {
			// The guid is passed straight to objectForID, and runtime failures are wrapped like
			// those of the other fetches.
			return (LookupCode) objectForID(ec, eoEntityName(), guid);
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the lookup code " + guid, e);
		}
	}

	public static NSArray activeCodesForCategory(EOEditingContext ec, String categorySystemValue, Locale locale) throws CVDatabaseException {
		// Same result as codesForCategory with activeOnly true: active codes in sortOrder order,
		// then by systemValue.
		return codesForCategory(ec, categorySystemValue, true);
	}

	public static NSArray activeCodesForCategory(EOEditingContext ec, LookupCategory category, Locale locale) throws CVDatabaseException {
		// A null category yields the shared empty array without any fetch; otherwise the
		// category's system value drives the query.
		return category == null ? NSArray.EmptyArray : codesForCategory(ec, category.systemValue(), true);
	}

	public static NSArray valuesForCategoryInLocale(EOEditingContext ec, Locale locale, String categorySystemValue) throws CVDatabaseException {
		// Same query as activeCodesForCategory, with the category passed after the locale.
		return codesForCategory(ec, categorySystemValue, true);
	}

	/**
	 * The three application codes go through codeForSystemValue directly, so they declare no
	 * checked exception, and fetch failures surface as runtime exceptions.
	 */
	public static LookupCode applicationSiteCode(EOEditingContext ec) {
		return codeForSystemValue(ec, "APPLICATION", "SITE");
	}

	public static LookupCode applicationSystemCode(EOEditingContext ec) {
		return codeForSystemValue(ec, "APPLICATION", "SYSTEM");
	}

	public static LookupCode applicationExternalCode(EOEditingContext ec) {
		return codeForSystemValue(ec, "APPLICATION", "EXTERNAL");
	}

	/**
	 * From here on, each accessor names a fixed category and code value and returns null when that
	 * pair is not in the table.
	 */
	public static LookupCode surveyCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SURVEY_TYPE", "SURVEY");
	}

	public static LookupCode userFormCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SURVEY_TYPE", "USERFORM");
	}

	public static LookupCode ratingCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SURVEY_TYPE", "RATING");
	}

	public static LookupCode newsLetterFormCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SURVEY_TYPE", "NEWSLETTERFORM");
	}

	public static LookupCode channelAlertFormCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SURVEY_TYPE", "CHANNELALERTFORM");
	}

	public static LookupCode siteSchemaCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SCHEMA_TYPE", "SITE");
	}

	public static LookupCode userSchemaCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SCHEMA_TYPE", "USER");
	}

	public static LookupCode subjectTagCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "TAG_TYPE", "subjecttag");
	}

	public static LookupCode securityTagCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "TAG_TYPE", "SECURITYTAG");
	}

	public static LookupCode metricTagCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "TAG_TYPE", "METRICTAG");
	}

	public static LookupCode importLogContentCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "IMPORT_LOG", "CONTENT");
	}

	public static LookupCode importLogDataFormCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "IMPORT_LOG", "DATAFORM");
	}

	public static LookupCode importLogUserImportCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "IMPORT_LOG", "USER");
	}

	public static LookupCode contentHistoryCreatedCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "CONTENT_HISTORY", "CREATED");
	}

	public static LookupCode contentHistoryPublishedCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "CONTENT_HISTORY", "PUBLISHED");
	}

	public static LookupCode contentHistoryLocalizationRequested(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "CONTENT_HISTORY", "LOCALIZATION_REQUESTED");
	}

	public static LookupCode contentHistoryLocalizationCleared(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "CONTENT_HISTORY", "LOCALIZATION_CLEARED");
	}

	public static LookupCode defaultPriorityCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "PRIORITY", "MEDIUM");
	}

	/**
	 * The two sort direction codes are looked up one by one here, apart from the full SORT_TYPE
	 * list that sortTypeCodes returns.
	 */
	public static LookupCode sortAscendingLookupCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SORT_TYPE", "ASCENDING");
	}

	public static LookupCode sortDescendingLookupCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SORT_TYPE", "DESCENDING");
	}

	public static LookupCode searchResultSortDateModifiedLookupCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SEARCH_SORT", "SEARCH_SORT_DATE_MODIFIED");
	}

	public static LookupCode documentQueryCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "QUERY_TYPE", "DOCUMENT");
	}

	public static LookupCode noDateRestrictionCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "QUERY_USAGE", "NO_RESTRICTION");
	}

	/**
	 * Returns one of the two role codes that restrictedCategoryCodesForRoles keeps.
	 */
	public static LookupCode webBasedRoleCode(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "ROLE_TYPE", "WEB_BASED");
	}

	public static LookupCode radioButtonCodeForSurvey(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SURVEY_QUESTION_TYPE", "SURVEY_RADIOBUTTON");
	}

	public static LookupCode textAreaCodeForSurvey(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SURVEY_QUESTION_TYPE", "SURVEY_TEXTAREA");
	}

	public static LookupCode longTextAreaCodeForSurvey(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SURVEY_QUESTION_TYPE", "SURVEY_LONGTEXTAREA");
	}

	public static LookupCode fileCodeForSurvey(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SURVEY_QUESTION_TYPE", "SURVEY_FILE");
	}

	public static LookupCode textFieldCodeForSurvey(EOEditingContext ec) throws CVDatabaseException {
		return lookupCodeForSystemValue(ec, "SURVEY_QUESTION_TYPE", "SURVEY_TEXTFIELD");
	}

	/**
	 * Each list accessor returns only the active codes of its category, ordered by sortOrder and
	 * then by systemValue.
	 */
	public static NSArray allEmailTypesCodes(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "EMAIL_TYPE", true);
	}

	public static NSArray allEventEmailCodes(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "EVENT_EMAIL", true);
	}

	public static NSArray allQuestionTypesForSurvey(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "SURVEY_QUESTION_TYPE", true);
	}

	public static NSArray dateParameters(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "QUERY_DATE_PARAMETER", true);
	}

	public static NSArray priorityValuesForLocale(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "PRIORITY", true);
	}

	public static NSArray queryDateOptions(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "QUERY_DATE_OPTION", true);
	}

	public static NSArray queryTypesForLocale(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "QUERY_TYPE", true);
	}

	public static NSArray queryUsageOptions(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "QUERY_USAGE", true);
	}

	public static NSArray schemaValuesForLocale(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "SCHEMA_ATTRIBUTE_TYPE", true);
	}

	public static NSArray searchSortCodes(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "SEARCH_SORT", true);
	}

	public static NSArray sortTypeCodes(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return codesForCategory(ec, "SORT_TYPE", true);
	}

	/** The role types a super user may give a role: all but the super user type. */
	public static NSArray allCodesForRoleExceptSuperUser(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		// Codes are filtered in memory after the fetch, so the result keeps the fetched order; a
		// category without a SUPER_USER code is returned whole.
		NSMutableArray result = new NSMutableArray();
		NSArray all = codesForCategory(ec, "ROLE_TYPE", true);
		// The result is a new mutable array, so adding to it or removing from it leaves the
		// fetched array unchanged.
		for (int i = 0; i < all.count(); i++) {
			LookupCode code = (LookupCode) all.objectAtIndex(i);
			if (!"SUPER_USER".equals(code.systemValue()))
				result.addObject(code);
		}
		return result;
	}

	/** The role types any administrator may give a role: the web based and view administrator types. */
	public static NSArray restrictedCategoryCodesForRoles(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		NSMutableArray result = new NSMutableArray();
		// Only two system values are kept; if neither exists among the active role codes, the
		// result is empty.
		NSArray all = codesForCategory(ec, "ROLE_TYPE", true);
		for (int i = 0; i < all.count(); i++) {
			LookupCode code = (LookupCode) all.objectAtIndex(i);
			if ("WEB_BASED".equals(code.systemValue()) || "VIEW_ADMINISTRATOR".equals(code.systemValue()))
				result.addObject(code);
		}
		return result;
	}

	/**
	 * The schema types an owner can have: a site (repository) has the SITE and USER schema types, a
	 * content channel the others (CONTENT, META, RESPONSE).
	 */
	public static NSArray schemaTypesForOwnerInLocale(EOEditingContext ec, Locale locale, AbstractEO owner) throws CVDatabaseException {
		// All active schema types are fetched once and then split by the kind of owner.
		NSArray all = codesForCategory(ec, "SCHEMA_TYPE", true);
		NSMutableArray result = new NSMutableArray();
		// Any owner that is not a ContentChannel, null included, is handled as a site.
		boolean channel = owner instanceof ContentChannel;
		for (int i = 0; i < all.count(); i++) {
			LookupCode code = (LookupCode) all.objectAtIndex(i);
			// A code is kept when exactly one of channel and siteType is true: for a channel owner
			// SITE is dropped and CONTENT kept, and for a site owner SITE and USER are kept and
			// CONTENT dropped.
			boolean siteType = "SITE".equals(code.systemValue()) || "USER".equals(code.systemValue());
			if (channel != siteType)
				result.addObject(code);
		}
		return result;
	}
}
