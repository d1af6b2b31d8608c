/*
 * Writes ACTIVITYLOG rows for sites as views, without user or details. Add and update name them in
 * the given locale, and delete names them by reference key.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;
import com.renrevia.model.Site;

/** Activity log of views (sites below a repository). */
public class ViewActivityLog extends ActivityLog {

	public static void logAddView(Site site, Locale locale) {
		log("ADD_VIEW", site, site.name(locale), null, null);
	}

	public static void logUpdateView(Site site, Locale locale) {
		log("UPDATE_VIEW", site, site.name(locale), null, null);
	}

	public static void logDeleteView(Site site) {
		log("DELETE_VIEW", site, site.referenceKey(), null, null);
	}
}
