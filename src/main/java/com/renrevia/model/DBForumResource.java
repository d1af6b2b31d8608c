/*
 * Holds a forum's description in one locale under the stored key description; forumKey names the
 * relationship key that points to its forum.
 */
package com.renrevia.model;

/**
 * The name of a DBForum in one locale.
 */
public class DBForumResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "DBForumResource";
	}

	public static String forumKey() {
		return "forum";
	}

	public String description() {
		return (String) storedValueForKey("description");
	}

	public void setDescription(String value) {
		takeStoredValueForKey(value, "description");
	}
}
