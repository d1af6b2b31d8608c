package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Content;
import com.renrevia.model.UserInformation;

/** Activity log of related-content links: the document acted on and the guid of the related document. */
public class ContentRelatedActivityLog extends ActivityLog {

	public static void logAddRelatedContent(UserInformation user, Content content, String relatedContentID) {
		log("ADD_RELATED_CONTENT", content, null, idOf(user), relatedContentID);
	}

	public static void logRemoveRelatedContent(UserInformation user, Content content, String relatedContentID) {
		log("REMOVE_RELATED_CONTENT", content, null, idOf(user), relatedContentID);
	}
}
