/*
 * Logs the deletion of a discussion message, named by its title and carrying the message's own
 * user id.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.DBMessage;

/** Activity log of discussion messages. */
public class DiscussionMessageActivityLog extends ActivityLog {

	public static void logDeleteMessage(DBMessage message) {
		log("DELETE_MESSAGE", message, message.title(), message.userID(), null);
	}
}
