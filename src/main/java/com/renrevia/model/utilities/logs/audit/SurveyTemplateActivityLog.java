/*
 * Writes ACTIVITYLOG rows for survey templates. Add and update name the entry by the survey's name
 * in the given locale and delete by its reference key, leaving user and details null.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;
import com.renrevia.model.Survey;

/** Activity log of survey templates (surveys, data forms, ratings). */
public class SurveyTemplateActivityLog extends ActivityLog {

	public static void logAddSurveyTemplate(Survey survey, Locale locale) {
		log("ADD_SURVEYTEMPLATE", survey, survey.name(locale), null, null);
	}

	public static void logUpdateSurveyTemplate(Survey survey, Locale locale) {
		log("UPDATE_SURVEYTEMPLATE", survey, survey.name(locale), null, null);
	}

	public static void logDeleteSurveyTemplate(Survey survey) {
		log("DELETE_SURVEYTEMPLATE", survey, survey.referenceKey(), null, null);
	}
}
