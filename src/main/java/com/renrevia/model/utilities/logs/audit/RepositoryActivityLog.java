/*
 * Writes ACTIVITYLOG rows for sites as repositories. Add and update take the site's name in the
 * given locale and delete takes its reference key, with user and details null.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;
import com.renrevia.model.Site;

/** Activity log of repositories (sites without a parent). */
public class RepositoryActivityLog extends ActivityLog {

	public static void logAddRepository(Site site, Locale locale) {
		log("ADD_REPOSITORY", site, site.name(locale), null, null);
	}

	public static void logUpdateRepository(Site site, Locale locale) {
		log("UPDATE_REPOSITORY", site, site.name(locale), null, null);
	}

	public static void logDeleteRepository(Site site) {
		log("DELETE_REPOSITORY", site, site.referenceKey(), null, null);
	}
}
