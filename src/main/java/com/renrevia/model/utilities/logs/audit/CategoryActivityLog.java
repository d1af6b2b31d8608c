/*
 * Writes ACTIVITYLOG rows for category tags. Add and update name the entry in the given locale,
 * and delete names it by the tag's reference key.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;
import com.renrevia.model.Tag;

/** Activity log of categories (tags). */
public class CategoryActivityLog extends ActivityLog {

	public static void logAddCategory(Tag tag, Locale locale) {
		log("ADD_CATEGORY", tag, tag.name(locale), null, null);
	}

	public static void logUpdateCategory(Tag tag, Locale locale) {
		log("UPDATE_CATEGORY", tag, tag.name(locale), null, null);
	}

	/**
	 * No locale is taken here, so the entry is named by reference key instead.
	 */
	public static void logDeleteCategory(Tag tag) {
		log("DELETE_CATEGORY", tag, tag.referenceKey(), null, null);
	}
}
