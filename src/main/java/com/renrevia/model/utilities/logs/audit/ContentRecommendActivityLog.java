/*
 * Writes an ACTIVITYLOG row for a rejected recommendation, with no name or user and with the
 * recommended document's guid, if any, as details.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.ContentRecommendation;

/** Activity log of content recommendations. */
public class ContentRecommendActivityLog extends ActivityLog {

	public static void logRejectRecommendation(ContentRecommendation recommendation) {
		log("REJECT_RECOMMENDATION", recommendation, null, null, recommendation.content() != null ? recommendation.content().guid() : null);
	}
}
