/*
 * Writes ACTIVITYLOG rows for discussion forums. Add and update are named in the given locale and
 * delete by the forum's reference key, while user and details stay null.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.DBForum;
import com.renrevia.model.Locale;

/** Activity log of discussion forums. */
public class DiscussionForumActivityLog extends ActivityLog {

	public static void logAddForum(DBForum forum, Locale locale) {
		log("ADD_FORUM", forum, forum.name(locale), null, null);
	}

	public static void logUpdateForum(DBForum forum, Locale locale) {
		log("UPDATE_FORUM", forum, forum.name(locale), null, null);
	}

	public static void logDeleteForum(DBForum forum) {
		log("DELETE_FORUM", forum, forum.referenceKey(), null, null);
	}
}
