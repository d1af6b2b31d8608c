/*
 * Locale records and the queries around them. Every lookup by key goes through one private fetch
 * that filters on a single attribute and sorts by description, ignoring case, so any method taking
 * the first match gets the alphabetically first description. Flags such as active and groupDefault
 * are stored as strings and compared with yes() and no(). The code helpers split a locale code at
 * its first underscore, and lookup by code falls back to lookup by GUID.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * Entity Locale (table LOCALE).
 */
public class Locale extends DatedEO
{
	public static String eoEntityName()
	{
		return "Locale";
	}

	public String localeCode()
	{
		return (String) storedValueForKey("localeCode");
	}

	public void setLocaleCode(String value)
	{
		takeStoredValueForKey(value, "localeCode");
	}

	public static String localeCodeKey()
	{
		return "localeCode";
	}

	public String localeDesc()
	{
		return (String) storedValueForKey("localeDesc");
	}

	public void setLocaleDesc(String value)
	{
		takeStoredValueForKey(value, "localeDesc");
	}

	public Integer localeValue()
	{
		return (Integer) storedValueForKey("localeValue");
	}

	public void setLocaleValue(Integer value)
	{
		takeStoredValueForKey(value, "localeValue");
	}

	public String timeFormat()
	{
		return (String) storedValueForKey("timeFormat");
	}

	public void setTimeFormat(String value)
	{
		takeStoredValueForKey(value, "timeFormat");
	}

	public String timeFormatDisplay()
	{
		return (String) storedValueForKey("timeFormatDisplay");
	}

	public void setTimeFormatDisplay(String value)
	{
		takeStoredValueForKey(value, "timeFormatDisplay");
	}

	public String dateFormat()
	{
		return (String) storedValueForKey("dateFormat");
	}

	public void setDateFormat(String value)
	{
		takeStoredValueForKey(value, "dateFormat");
	}

	public String dateFormatDisplay()
	{
		return (String) storedValueForKey("dateFormatDisplay");
	}

	public void setDateFormatDisplay(String value)
	{
		takeStoredValueForKey(value, "dateFormatDisplay");
	}

	public String encoding()
	{
		return (String) storedValueForKey("encoding");
	}

	public void setEncoding(String value)
	{
		takeStoredValueForKey(value, "encoding");
	}

	/**
	 * Stored as a string flag; activeLocales and inactiveLocales match it against yes() and no(),
	 * so a value that is neither shows up in neither list.
	 */
	public String active()
	{
		return (String) storedValueForKey("active");
	}

	public void setActive(String value)
	{
		takeStoredValueForKey(value, "active");
	}

	public String groupDefault()
	{
		return (String) storedValueForKey("groupDefault");
	}

	public void setGroupDefault(String value)
	{
		takeStoredValueForKey(value, "groupDefault");
	}

	public static String groupDefaultKey()
	{
		return "groupDefault";
	}

	public boolean isRight2Left()
	{
		return isYes("right2Left");
	}

	public boolean supportsSpellChecking()
	{
		return isYes("spellChecking");
	}

	/**
	 * Equality filter on one key, ordered case-insensitively by localeDesc; with two group
	 * defaults described "English" and "french", for example, "English" comes first and wins in
	 * defaultLocale.
	 */
	private static NSArray localesWith(EOEditingContext ec, String key, Object value)
	{
		return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), equalsQualifier(key, value),
				new NSArray(EOSortOrdering.sortOrderingWithKey("localeDesc", EOSortOrdering.CompareCaseInsensitiveAscending)));
	}

	public static NSArray activeLocales(EOEditingContext ec)
	{
		return localesWith(ec, "active", yes());
	}

	public static NSArray inactiveLocales(EOEditingContext ec)
	{
		return localesWith(ec, "active", no());
	}

	/** The group default locale; without one, the first active locale. */
	public static Locale defaultLocale(EOEditingContext ec)
	{
		// The fallback is used only when no locale is flagged as group default; null is returned
		// when there are no active locales either.
		NSArray locales = localesWith(ec, "groupDefault", yes());
		if (locales.count() == 0)
			locales = activeLocales(ec);
		return locales.count() > 0 ? (Locale) locales.objectAtIndex(0) : null;
	}

	public static Locale forGUID(EOEditingContext ec, String guid) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return (Locale) objectForID(ec, eoEntityName(), guid);
	}

	/** The locale with the given locale code, or null. */
	public static Locale localeForLocaleCode(EOEditingContext ec, String localeCode) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// A null code returns null before any fetch is made.
		if (localeCode == null)
			return null;
		NSArray locales = localesWith(ec, "localeCode", localeCode);
		return locales.count() > 0 ? (Locale) locales.objectAtIndex(0) : null;
	}

	/** As determineLocaleForCode, for the model's own use. */
	static Locale localeWithCodeOrID(EOEditingContext ec, String code)
	{
		if (code == null)
			return null;
		NSArray locales = localesWith(ec, "localeCode", code);
		// Unlike localeForLocaleCode this declares no checked exception, and when no locale code
		// matches it treats the code as a record ID through recordForID.
		return locales.count() > 0 ? (Locale) locales.objectAtIndex(0) : (Locale) recordForID(ec, eoEntityName(), code);
	}

	/** The locale for a code that is either a locale code or a locale's GUID. */
	public static Locale determineLocaleForCode(EOEditingContext ec, String code) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// The locale code is tried first, so a value that is both a locale code and some locale's
		// GUID resolves by code.
		Locale locale = localeForLocaleCode(ec, code);
		return locale != null ? locale : forGUID(ec, code);
	}

	public static boolean localeCodeExists(EOEditingContext ec, String localeCode)
	{
		// Short-circuits on null so no query runs; otherwise any locale with that exact code
		// counts.
		return localeCode != null && localesWith(ec, "localeCode", localeCode).count() > 0;
	}

	public static boolean localeDescExists(EOEditingContext ec, String localeDesc)
	{
		// Matching ignores case, so "english" finds an existing "English"; the fetch is limited to
		// one row because only existence matters.
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("localeDesc caseInsensitiveLike %@", new NSArray(localeDesc));
		return fetchWithQualifier(ec, eoEntityName(), q, 1).count() > 0;
	}

	public static boolean localeValueExists(EOEditingContext ec, int localeValue)
	{
		return fetchWithQualifier(ec, eoEntityName(), equalsQualifier("localeValue", Integer.valueOf(localeValue)), 1).count() > 0;
	}

	/** The locales sorted by description. */
	public static NSArray sortLocaleArray(NSArray locales)
	{
		// A null list is treated as empty instead of being passed to the sort.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(locales == null ? NSArray.EmptyArray : locales,
				new NSArray(EOSortOrdering.sortOrderingWithKey("localeDesc", EOSortOrdering.CompareCaseInsensitiveAscending)));
	}

	public boolean isGroupDefault()
	{
		// Calling equals on yes() means a null groupDefault gives false instead of an exception.
		return yes().equals(groupDefault());
	}

	/** The language part of the locale code ("en" of "en_US"). */
	public String languageCode()
	{
		String code = localeCode();
		if (code == null)
			return null;
		// Only the first underscore splits: "en_US" gives "en", and a code without one, such as
		// "fr", is returned whole.
		int separator = code.indexOf('_');
		return separator < 0 ? code : code.substring(0, separator);
	}

	/** The country part of the locale code ("US" of "en_US"); the language code when there is none. */
	public String countryCode()
	{
		String code = localeCode();
		if (code == null)
			return null;
		int separator = code.indexOf('_');
		// Everything after the first underscore is kept, so "en_US_POSIX" gives "US_POSIX", and
		// "fr" gives "fr".
		return separator < 0 ? code : code.substring(separator + 1);
	}

	/** The language code as the search engine takes it (lower case). */
	public String languageCodeForSearch()
	{
		String language = languageCode();
		return language == null ? null : language.toLowerCase();
	}

	public String localeNameString()
	{
		return localeDesc();
	}

	public String localeValueString()
	{
		// A missing value gives the empty string, not null.
		return localeValue() == null ? "" : localeValue().toString();
	}

	/** The date and time format together (NSTimestampFormatter pattern). */
	public String dateTimeFormat()
	{
		return dateFormat() + " " + timeFormat();
	}

	/** The language part of a locale code ("en" of "en_US"). */
	public static String baseCodeForLocale(String localeCode) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		if (localeCode == null)
			return null;
		// Same split as languageCode, but on a code passed in instead of this record's; "de_CH"
		// gives "de".
		int separator = localeCode.indexOf('_');
		return separator < 0 ? localeCode : localeCode.substring(0, separator);
	}

	/** Y when the spell checker supports the locale, N when not. */
	public void setSpellCheckingSupport(String value)
	{
		// Writes the same spellChecking attribute that supportsSpellChecking reads.
		takeStoredValueForKey(value, "spellChecking");
	}
}
