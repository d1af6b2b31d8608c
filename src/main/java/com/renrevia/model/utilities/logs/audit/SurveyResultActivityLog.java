/*
 * Logs one RATING row per survey result detail, with the question's guid as details.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.SurveyResultsDetails;
import com.renrevia.model.UserInformation;

/** Activity log of survey results: one entry per rating given. */
public class SurveyResultActivityLog extends ActivityLog {

	public static void logRating(SurveyResultsDetails detail) {
		// A detail without survey results leaves the user id null.
		UserInformation user = detail.surveyResults() != null ? detail.surveyResults().user() : null;
		// A chosen answer is logged as the text of its number value; otherwise the user's free
		// text is logged, which may be null.
		String answer = detail.answer() != null ? String.valueOf(detail.answer().numberValue()) : detail.userAnswerText();
		log("RATING", detail, answer, idOf(user), detail.question() != null ? detail.question().guid() : null);
	}
}
