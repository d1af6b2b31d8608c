/*
 * Writes ACTIVITYLOG rows for survey answers. The entry is named by the answer's name in the given
 * locale on add and update, and by its reference key on delete.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;
import com.renrevia.model.SurveyAnswer;

/** Activity log of survey answers. */
public class SurveyAnswerActivityLog extends ActivityLog {

	public static void logAddSurveyAnswer(SurveyAnswer answer, Locale locale) {
		log("ADD_SURVEYANSWER", answer, answer.name(locale), null, null);
	}

	public static void logUpdateSurveyAnswer(SurveyAnswer answer, Locale locale) {
		log("UPDATE_SURVEYANSWER", answer, answer.name(locale), null, null);
	}

	public static void logDeleteSurveyAnswer(SurveyAnswer answer) {
		log("DELETE_SURVEYANSWER", answer, answer.referenceKey(), null, null);
	}
}
