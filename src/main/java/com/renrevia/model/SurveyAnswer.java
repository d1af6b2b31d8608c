/*
 * Maps a possible answer record, with accessors for its reference key, number value, sort order
 * and default flag. It looks up answers within a question by localized name or by reference key,
 * and fetches every answer of a survey in sorted order. Names are per-locale SurveyAnswerResource
 * rows created through newResource. The two lookups turn runtime failures into
 * CVDatabaseException; the survey-wide fetch does not.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A possible answer of a question, with its number value (the score in a rating).
 */
public class SurveyAnswer extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "SurveyAnswer";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new SurveyAnswerResource();
	}

	public String referenceKey() {
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value) {
		takeStoredValueForKey(value, "referenceKey");
	}

	public Integer numberValue() {
		return (Integer) storedValueForKey("numberValue");
	}

	public void setNumberValue(Integer value) {
		takeStoredValueForKey(value, "numberValue");
	}

	public Integer sortOrder() {
		return (Integer) storedValueForKey("sortOrder");
	}

	public void setSortOrder(Integer value) {
		takeStoredValueForKey(value, "sortOrder");
	}

	public void setDefaultAnswer(String value) {
		takeStoredValueForKey(value, "defaultAnswer");
	}

	public SurveyQuestion surveyQuestion() {
		return (SurveyQuestion) storedValueForKey("surveyQuestion");
	}

	public static String surveyQuestionKey() {
		return "surveyQuestion";
	}

	/**
	 * Builds an OR with one equality test per value; a null array gives an OR with no parts.
	 */
	private static EOQualifier in(String key, NSArray values) {
		NSMutableArray or = new NSMutableArray();
		for (int i = 0; values != null && i < values.count(); i++)
			or.addObject(equalsQualifier(key, values.objectAtIndex(i)));
		return new EOOrQualifier(or);
	}

	/**
	 * Accepts any Number and stores its int value, which drops fractions: 2.7 is stored as 2. A
	 * plain Integer argument picks the Integer overload instead, which stores the value as given.
	 */
	public void setNumberValue(Number value) {
		takeStoredValueForKey(value == null ? null : Integer.valueOf(value.intValue()), "numberValue");
	}

	/**
	 * Uses the same conversion for the sort order; null is stored as null.
	 */
	public void setSortOrder(Number value) {
		takeStoredValueForKey(value == null ? null : Integer.valueOf(value.intValue()), "sortOrder");
	}

	/** The answer of the question with this name (in any locale, case-insensitive), or null. */
	public static SurveyAnswer answerForNameAndQuestion(EOEditingContext ec, SurveyQuestion question, String name) throws CVDatabaseException {
		try {
			// Fetches every answer of the question, then compares names in memory. Names are
			// trimmed and compared ignoring case, in any locale, and the first match in fetch
			// order wins.
			NSArray answers = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("surveyQuestion", question));
			for (int i = 0; i < answers.count(); i++) {
				SurveyAnswer answer = (SurveyAnswer) answers.objectAtIndex(i);
				NSArray resources = answer.resourceList();
				for (int j = 0; j < resources.count(); j++) {
					String resourceName = ((AbstractLocaleResource) resources.objectAtIndex(j)).name();
					if (resourceName != null && name != null && resourceName.trim().equalsIgnoreCase(name.trim()))
						return answer;
				}
			}
			return null;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch an answer by name", e);
		}
	}

	public static SurveyAnswer answerForReferenceKeyAndQuestion(EOEditingContext ec, SurveyQuestion question, String referenceKey) throws CVDatabaseException {
		try {
			// Limits the fetch to one row; the method returns null when none matches.
			NSArray found = fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("surveyQuestion", question), equalsQualifier("referenceKey", referenceKey)), 1);
			return found.count() > 0 ? (SurveyAnswer) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch an answer by reference key", e);
		}
	}

	/** All answers of the survey, by question order and then answer order. */
	public static NSArray sortedAnswersForSurvey(EOEditingContext ec, Survey survey) {
		// Follows the key path surveyQuestion.survey, so one fetch covers every question. Example:
		// answers 1 and 2 of the question with sortOrder 1 come before answer 1 of the question
		// with sortOrder 2.
		return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), equalsQualifier("surveyQuestion.survey", survey),
				new NSArray(new Object[] { EOSortOrdering.sortOrderingWithKey("surveyQuestion.sortOrder", EOSortOrdering.CompareAscending),
						EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareAscending) }));
	}
}
