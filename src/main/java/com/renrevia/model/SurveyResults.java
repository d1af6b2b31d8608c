/*
 * Maps a filled-in survey record. It provides the fetches that count and list results by survey,
 * document, locale, site, date range and record id. Most queries build a list of qualifiers, add
 * the optional ones only for non-null filters, AND them together and sort by dateAdded,
 * descending. The date and record-id query also turns runtime failures into CVDatabaseException.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * One filled-in survey: who answered, where, in which locale, about which document; the answers are its details.
 */
public class SurveyResults extends DatedEO {

	public static String eoEntityName() {
		return "SurveyResults";
	}

	/**
	 * Reports the detail rows to the base class as owned, and the newsletters as joined
	 * relationships.
	 */
	protected String[] ownedRelationshipKeys() {
		return new String[] { "surveyResultsDetails" };
	}

	protected String[] joinedRelationshipKeys() {
		return new String[] { "newsLetters" };
	}

	public Survey survey() {
		return (Survey) storedValueForKey("survey");
	}

	public Site site() {
		return (Site) storedValueForKey("site");
	}

	public UserInformation user() {
		return (UserInformation) storedValueForKey("user");
	}

	public void setLocale(Locale value) {
		takeStoredValueForKey(value, "locale");
	}

	public NSArray surveyResultsDetails() {
		return (NSArray) storedValueForKey("surveyResultsDetails");
	}

	/**
	 * ORs one equality test per value; every caller here checks the array for null before calling.
	 */
	private static EOQualifier in(String key, NSArray values) {
		NSMutableArray or = new NSMutableArray();
		for (int i = 0; values != null && i < values.count(); i++)
			or.addObject(equalsQualifier(key, values.objectAtIndex(i)));
		return new EOOrQualifier(or);
	}

	public static NSArray<SurveyResults> surveyResultsForSurvey(EOEditingContext ec, Survey survey) throws CVDatabaseException {
		try {
			// A plain fetch with no sort order, so this code does not set the order of the
			// results.
			return fetchWithQualifier(ec, eoEntityName(), equalsQualifier("survey", survey));
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the results of a survey", e);
		}
	}

	/** The ratings given to the document in the locale with the rating survey, newest first, at most fetchLimit. */
	public static NSArray resultsForContentAndRating(EOEditingContext ec, Content content, Locale locale, Survey rating, int fetchLimit) {
		return fetchRecords(ec, eoEntityName(), and(equalsQualifier("content", content), equalsQualifier("locale", locale),
				equalsQualifier("survey", rating)), new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)), false,
				fetchLimit);
	}

	/**
	 * Counts by fetching every matching result and taking the size of the array.
	 */
	public static Integer numberOfRatingsForContentAndSurvey(EOEditingContext ec, Content content, Locale locale, Survey rating) {
		return Integer.valueOf(fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("content", content), equalsQualifier("locale", locale),
				equalsQualifier("survey", rating))).count());
	}

	/** How many ratings of the document in the locale chose the answer. */
	public static Integer numberOfResultsForContentAndAnswer(EOEditingContext ec, Content content, Locale locale, SurveyAnswer answer) {
		// Queries detail rows rather than results, and reaches the document and the locale through
		// the surveyResults key path.
		return Integer.valueOf(fetchWithQualifier(ec, SurveyResultsDetails.eoEntityName(), and(equalsQualifier("surveyResults.content", content),
				equalsQualifier("surveyResults.locale", locale), equalsQualifier("answer", answer))).count());
	}

	/** The results of the survey in the locale (all locales when null) given in one of the allowed sites, newest first. */
	public static NSArray surveyResultsForSurveyAndLocaleAndAllowedSites(EOEditingContext ec, Survey survey, Locale locale, NSArray allowedSites) {
		// The survey test is always present; the locale and site tests are added only when their
		// arguments are non-null.
		NSMutableArray qualifiers = new NSMutableArray(equalsQualifier("survey", survey));
		if (locale != null)
			qualifiers.addObject(equalsQualifier("locale", locale));
		if (allowedSites != null)
			qualifiers.addObject(in("site", allowedSites));
		return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), new EOAndQualifier(qualifiers),
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)));
	}

	/**
	 * As surveyResultsForSurveyAndLocaleAndAllowedSites, added after from and before to (when given) and, when recordIDs is
	 * not null, only those results.
	 */
	public static NSArray surveyResultsForSurveyAndLocaleAndDateAdded(EOEditingContext ec, Survey survey, Locale locale, NSTimestamp from, NSTimestamp to,
			NSArray allowedSites, NSArray recordIDs) throws CVDatabaseException {
		try {
			NSMutableArray qualifiers = new NSMutableArray(equalsQualifier("survey", survey));
			if (locale != null)
				qualifiers.addObject(equalsQualifier("locale", locale));
			if (allowedSites != null)
				qualifiers.addObject(in("site", allowedSites));
			if (from != null)
				qualifiers.addObject(new EOKeyValueQualifier("dateAdded", EOQualifier.QualifierOperatorGreaterThan, from));
			if (to != null)
				qualifiers.addObject(new EOKeyValueQualifier("dateAdded", EOQualifier.QualifierOperatorLessThan, to));
			if (recordIDs != null) {
				// An empty id list returns an empty array at once. So an empty list means no
				// results, while null means no id filter.
				if (recordIDs.count() == 0)
					return NSArray.EmptyArray;
				qualifiers.addObject(in("recordID", recordIDs));
			}
			return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), new EOAndQualifier(qualifiers),
					new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)));
		} catch (RuntimeException e) {
			// Wraps runtime failures from building or running the fetch in a checked
			// CVDatabaseException.
			throw new CVDatabaseException("Unable to fetch survey results", e);
		}
	}
}
