/*
 * Writes ACTIVITYLOG rows for survey questions with no user id or details. Add and update name the
 * entry in the given locale, and delete names it by the question's reference key.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;
import com.renrevia.model.SurveyQuestion;

/** Activity log of survey questions. */
public class SurveyQuestionActivityLog extends ActivityLog {

	public static void logAddSurveyQuestion(SurveyQuestion question, Locale locale) {
		log("ADD_SURVEYQUESTION", question, question.name(locale), null, null);
	}

	public static void logUpdateSurveyQuestion(SurveyQuestion question, Locale locale) {
		log("UPDATE_SURVEYQUESTION", question, question.name(locale), null, null);
	}

	public static void logDeleteSurveyQuestion(SurveyQuestion question) {
		log("DELETE_SURVEYQUESTION", question, question.referenceKey(), null, null);
	}
}
