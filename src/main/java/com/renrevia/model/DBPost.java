/*
 * Shared model for topics and messages: typed reads of stored keys, yes/no flags for published and
 * moderate, and the post type number with its label keys.
 */
package com.renrevia.model;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/**
 * What a topic (DBTopic) and a message (DBMessage) of a discussion board share: title, body, type,
 * author, publication, attachments and moderation.
 */
public abstract class DBPost extends DatedEO {

	public String title() {
		return (String) storedValueForKey("title");
	}

	public String body() {
		return (String) storedValueForKey("body");
	}

	public Integer type() {
		return (Integer) storedValueForKey("type");
	}

	public String userID() {
		return (String) storedValueForKey("userID");
	}

	public String userName() {
		return (String) storedValueForKey("userName");
	}

	public boolean isPublished() {
		return isYes("published");
	}

	public NSArray attachments() {
		return (NSArray) storedValueForKey("attachments");
	}

	/**
	 * Numbers stored under type; isType compares against them.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_QUESTION = 1;
	public static final int TYPE_ANNOUNCEMENT = 2;

	/**
	 * The constructor takes the objects first and the keys second, so this maps type number to
	 * label key, e.g. 2 to DB_TYPE_ANNOUNCEMENT.
	 */
	private static final NSDictionary TYPES = new NSDictionary(new Object[] { "DB_TYPE_NORMAL", "DB_TYPE_QUESTION", "DB_TYPE_ANNOUNCEMENT" },
			new Object[] { Integer.valueOf(TYPE_NORMAL), Integer.valueOf(TYPE_QUESTION), Integer.valueOf(TYPE_ANNOUNCEMENT) });

	/** Type number -> localized resource key of its label. */
	public static NSDictionary typeDictionary() {
		return TYPES;
	}

	protected boolean isType(int type) {
		Integer value = type();
		// A post with no stored type matches none of the constants.
		return value != null && value.intValue() == type;
	}

	public boolean isAnnouncementType() {
		return isType(TYPE_ANNOUNCEMENT);
	}

	public boolean hasAttachments() {
		NSArray attachments = attachments();
		// Null and empty both count as having no attachments.
		return attachments != null && attachments.count() > 0;
	}

	/** Waiting for a moderator. */
	public boolean needsModeration() {
		return isYes("moderate");
	}

	public void setModerate(boolean value) {
		// Publishing a topic or message clears this flag.
		setYes(value, "moderate");
	}
}
