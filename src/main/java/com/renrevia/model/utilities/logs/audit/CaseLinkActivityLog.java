/*
 * Writes one ACTIVITYLOG row for each case link added or removed. The row is named by the link's
 * case value and carries the document's guid as details.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.CaseLinkContent;
import com.renrevia.model.UserInformation;

/** Activity log of case links added to or removed from a document. */
public class CaseLinkActivityLog extends ActivityLog {

	/**
	 * link must not be null. A missing case link, document or user only leaves that column null.
	 */
	public static void logAddCaseLink(CaseLinkContent link, UserInformation user) {
		log("ADD_CASELINK", link, link.caseLink() != null ? link.caseLink().caseValue() : null, idOf(user),
				link.content() != null ? link.content().guid() : null);
	}

	public static void logRemoveCaseLink(CaseLinkContent link, UserInformation user) {
		log("REMOVE_CASELINK", link, link.caseLink() != null ? link.caseLink().caseValue() : null, idOf(user),
				link.content() != null ? link.content().guid() : null);
	}
}
