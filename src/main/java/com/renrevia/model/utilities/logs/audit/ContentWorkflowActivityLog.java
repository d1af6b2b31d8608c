package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.ContentText;
import com.renrevia.model.UserInformation;

/** Activity log of documents sent into their workflow. */
public class ContentWorkflowActivityLog extends ActivityLog {

	public static void logStartWorkflow(ContentText contentText, UserInformation user) {
		log("START_WORKFLOW", contentText, contentText.documentID(), idOf(user), null);
	}
}
