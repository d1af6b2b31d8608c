/*
 * Logs adding and deleting discussion topics by title. Adding records the acting user's guid, and
 * deleting records the topic's stored user id.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.DBTopic;
import com.renrevia.model.UserInformation;

/** Activity log of discussion topics. */
public class DiscussionTopicActivityLog extends ActivityLog {

	public static void logAddTopic(DBTopic topic, UserInformation user) {
		log("ADD_TOPIC", topic, topic.title(), idOf(user), null);
	}

	public static void logDeleteTopic(DBTopic topic) {
		log("DELETE_TOPIC", topic, topic.title(), topic.userID(), null);
	}
}
