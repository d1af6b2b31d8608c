/*
 * Writes ACTIVITYLOG rows for user-group tags with the same columns as categories but USERGROUP
 * activities. The entry uses the localized name on add and update and the reference key on delete.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;
import com.renrevia.model.Tag;

/** Activity log of user groups (tags). */
public class UserGroupActivityLog extends ActivityLog {

	public static void logAddUserGroup(Tag tag, Locale locale) {
		log("ADD_USERGROUP", tag, tag.name(locale), null, null);
	}

	public static void logUpdateUserGroup(Tag tag, Locale locale) {
		log("UPDATE_USERGROUP", tag, tag.name(locale), null, null);
	}

	public static void logDeleteUserGroup(Tag tag) {
		log("DELETE_USERGROUP", tag, tag.referenceKey(), null, null);
	}
}
