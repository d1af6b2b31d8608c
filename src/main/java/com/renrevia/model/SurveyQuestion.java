/*
 * Maps a survey question record. It has accessors for its reference key, sort order, required and
 * master flags and type, tests on the type's system value, and lookups of a survey's questions by
 * localized name or reference key. Names are per-locale SurveyQuestionResource rows created
 * through newResource, and the answers are listed with the names as owned relationships. Each type
 * test reads the questionType lookup code and compares its system value, so a question with no
 * type fails every test.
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
 * A question of a survey; its type (a SURVEY_QUESTION_TYPE lookup code) decides how it is answered.
 */
public class SurveyQuestion extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "SurveyQuestion";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new SurveyQuestionResource();
	}

	/**
	 * Reports the locale names and the answers to the base class as relationships this question
	 * owns.
	 */
	protected String[] ownedRelationshipKeys() {
		return new String[] { resourcesKey(), "answers" };
	}

	public String referenceKey() {
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value) {
		takeStoredValueForKey(value, "referenceKey");
	}

	public Integer sortOrder() {
		return (Integer) storedValueForKey("sortOrder");
	}

	public void setSortOrder(Integer value) {
		takeStoredValueForKey(value, "sortOrder");
	}

	public String specialTypeIndicator() {
		return (String) storedValueForKey("specialTypeIndicator");
	}

	/**
	 * Yes/no flags stored under isRequired and isMaster, handled by the inherited helpers.
	 */
	public boolean isRequired() {
		return isYes("isRequired");
	}

	public void setIsRequired(boolean value) {
		setYes(value, "isRequired");
	}

	public boolean isMaster() {
		return isYes("isMaster");
	}

	public void setIsMaster(boolean value) {
		setYes(value, "isMaster");
	}

	public static String surveyKey() {
		return "survey";
	}

	public void setQuestionType(LookupCode value) {
		takeStoredValueForKey(value, "questionType");
	}

	public NSArray surveyResultsDetails() {
		return (NSArray) storedValueForKey("surveyResultsDetails");
	}

	public NSArray<SurveyAnswer> answers() {
		return (NSArray<SurveyAnswer>) storedValueForKey("answers");
	}

	/**
	 * ORs one equality test per value; a null array gives an OR with no parts.
	 */
	private static EOQualifier in(String key, NSArray values) {
		NSMutableArray or = new NSMutableArray();
		for (int i = 0; values != null && i < values.count(); i++)
			or.addObject(equalsQualifier(key, values.objectAtIndex(i)));
		return new EOOrQualifier(or);
	}

	/**
	 * Stores the int value of any Number, so 3.9 becomes 3; null stays null.
	 */
	public void setSortOrder(Number value) {
		takeStoredValueForKey(value == null ? null : Integer.valueOf(value.intValue()), "sortOrder");
	}

	private boolean hasType(String systemValue) {
		// Read by key, because the type has a setter but no typed getter.
		LookupCode type = (LookupCode) storedValueForKey("questionType");
		return type != null && systemValue.equals(type.systemValue());
	}

	public boolean isRadioButton() {
		return hasType("SURVEY_RADIOBUTTON");
	}

	public boolean isCheckBox() {
		return hasType("SURVEY_CHECKBOX");
	}

	public boolean isDropDownList() {
		return hasType("SURVEY_DROPDOWN");
	}

	public boolean isMultiSelectList() {
		return hasType("SURVEY_MULTISELECT");
	}

	public boolean isFile() {
		return hasType("SURVEY_FILE");
	}

	public boolean isTextAreaLong() {
		return hasType("SURVEY_LONGTEXTAREA");
	}

	/** Answered with free text (text field, text area, long text area). */
	public boolean isTextBased() {
		// A long text area question counts here as well as in isTextAreaLong. File, checkbox and
		// list types do not count.
		return hasType("SURVEY_TEXTFIELD") || hasType("SURVEY_TEXTAREA") || hasType("SURVEY_LONGTEXTAREA");
	}

	/** The answers in their sort order. */
	public NSArray sortedAnswers() {
		// Sorts the answers relationship in memory by sortOrder, ascending.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(answers(), new NSArray(EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareAscending)));
	}

	private static SurveyQuestion first(NSArray questions) {
		// Gives null for an empty array, so callers get null rather than an exception when nothing
		// is found.
		return questions.count() > 0 ? (SurveyQuestion) questions.objectAtIndex(0) : null;
	}

	/** The question of the survey with this name (in any locale, case-insensitive), or null. */
	public static SurveyQuestion questionForNameAndSurvey(EOEditingContext ec, Survey survey, String name) throws CVDatabaseException {
		try {
			// Fetches every question of the survey and matches their locale names in memory,
			// trimmed and ignoring case. A null name matches nothing.
			NSArray questions = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("survey", survey));
			for (int i = 0; i < questions.count(); i++) {
				SurveyQuestion question = (SurveyQuestion) questions.objectAtIndex(i);
				NSArray resources = question.resourceList();
				for (int j = 0; j < resources.count(); j++) {
					String resourceName = ((AbstractLocaleResource) resources.objectAtIndex(j)).name();
					if (resourceName != null && name != null && resourceName.trim().equalsIgnoreCase(name.trim()))
						return question;
				}
			}
			return null;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch a question by name", e);
		}
	}

	public static SurveyQuestion questionForReferenceKeyAndSurvey(EOEditingContext ec, Survey survey, String referenceKey) throws CVDatabaseException {
		try {
			// Fetch limit of one row; first turns an empty result into null.
			return first(fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("survey", survey), equalsQualifier("referenceKey", referenceKey)), 1));
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch a question by reference key", e);
		}
	}
}
