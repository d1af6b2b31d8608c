/*
 * Appends moderation events as log rows: each public method names the action and passes IDs to
 * log, which inserts one entry and saves it straight away in an editing context from EOFactory.
 * Only guid strings are stored, so deletion events take IDs rather than objects.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;

/**
 * The moderation history of topics and messages: publishing, unpublishing and deleting.
 */
public class DBTopicLog extends DatedEO {

	public static String eoEntityName() {
		return "DBTopicLog";
	}

	private static void log(String action, String topicID, String messageID, String forumID, Locale locale, UserInformation user) {
		EOEditingContext ec = EOFactory.editingContext();
		// The lock covers both insert and save; the finally unlocks even when saveChanges throws,
		// and the exception still reaches the caller.
		ec.lock();
		try {
			DBTopicLog entry = new DBTopicLog();
			ec.insertObject(entry);
			entry.takeStoredValueForKey(action, "action");
			entry.takeStoredValueForKey(topicID, "topicID");
			entry.takeStoredValueForKey(messageID, "messageID");
			entry.takeStoredValueForKey(forumID, "forumID");
			// A null locale or user leaves its column null.
			entry.takeStoredValueForKey(locale == null ? null : locale.guid(), "localeID");
			entry.takeStoredValueForKey(user == null ? null : user.guid(), "userID");
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
	}

	public static void createLogForTopicPublished(DBTopic topic, Locale locale, UserInformation user) {
		// The topic must not be null; a topic without a forum logs a null forum ID.
		log("TOPIC_PUBLISHED", topic.guid(), null, topic.forum() == null ? null : topic.forum().guid(), locale, user);
	}

	public static void createLogForTopicUnpublished(DBTopic topic, Locale locale, UserInformation user) {
		log("TOPIC_UNPUBLISHED", topic.guid(), null, topic.forum() == null ? null : topic.forum().guid(), locale, user);
	}

	public static void createLogForTopicDeleted(String topicID, DBForum forum, Locale locale, UserInformation user) {
		log("TOPIC_DELETED", topicID, null, forum == null ? null : forum.guid(), locale, user);
	}

	public static void createLogForMessagePublished(DBMessage message, DBTopic topic, Locale locale, UserInformation user) {
		// The forum comes from the topic, not from the message.
		log("MESSAGE_PUBLISHED", topic.guid(), message.guid(), topic.forum() == null ? null : topic.forum().guid(), locale, user);
	}

	public static void createLogForMessageUnpublished(DBMessage message, DBTopic topic, Locale locale, UserInformation user) {
		log("MESSAGE_UNPUBLISHED", topic.guid(), message.guid(), topic.forum() == null ? null : topic.forum().guid(), locale, user);
	}

	/**
	 * The parameter order here is message, forum, topic, unlike log's topic, message, forum.
	 */
	public static void createLogForMessageDeleted(String messageID, String forumID, String topicID, Locale locale, UserInformation user) {
		log("MESSAGE_DELETED", topicID, messageID, forumID, locale, user);
	}
}
