/*
 * Logs adding and updating locales, naming each ACTIVITYLOG entry by the locale code, without user
 * or details.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;

/** Activity log of locales. */
public class LocaleActivityLog extends ActivityLog {

	public static void logAddLocale(Locale locale) {
		log("ADD_LOCALE", locale, locale.localeCode(), null, null);
	}

	public static void logUpdateLocale(Locale locale) {
		log("UPDATE_LOCALE", locale, locale.localeCode(), null, null);
	}
}
