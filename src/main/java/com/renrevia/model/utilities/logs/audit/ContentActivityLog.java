/*
 * Writes ACTIVITYLOG rows when a document text is published, published from pending or
 * unpublished. Each entry is named by its document id, with user and details left null.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.ContentText;

/** Activity log of publishing and unpublishing documents. */
public class ContentActivityLog extends ActivityLog {

	public static void logPublishContent(ContentText contentText) {
		log("PUBLISH_CONTENT", contentText, contentText.documentID(), null, null);
	}

	public static void logPublishPendingContent(ContentText contentText) {
		log("PUBLISH_PENDING_CONTENT", contentText, contentText.documentID(), null, null);
	}

	public static void logUnpublishContent(ContentText contentText) {
		log("UNPUBLISH_CONTENT", contentText, contentText.documentID(), null, null);
	}
}
