/*
 * Keeps a repository's replacement tokens, with their per-locale texts in LocalizedTokens rows
 * reached through the localizedTokens relationship. Lookups by locale scan that relationship in
 * memory, and setReplacementText creates the localized row the first time a locale gets a text.
 * The static token queries all go through one private tokens method. It fetches every token of the
 * site by guid, then filters, sorts and truncates in Java. The public variants only fix its match
 * mode and its name-or-value switch.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A replacement token of a repository: a name (stored as NAME.LOCALECODE, upper case) that documents use and
 * that is replaced by its text, kept per locale in LocalizedTokens.
 */
public class ReplacementTokens extends DatedEO {

	public static String eoEntityName() {
		return "ReplacementTokens";
	}

	protected String[] ownedRelationshipKeys() {
		return new String[] { "localizedTokens" };
	}

	public String tokenName() {
		return (String) storedValueForKey("tokenName");
	}

	public void setSiteID(String value) {
		takeStoredValueForKey(value, "siteID");
	}

	public void setLocaleID(String value) {
		takeStoredValueForKey(value, "localeID");
	}

	public String lastModifiedBy() {
		return (String) storedValueForKey("lastModifiedBy");
	}

	public void setLastModifiedBy(String value) {
		takeStoredValueForKey(value, "lastModifiedBy");
	}

	public Locale locale() {
		return (Locale) storedValueForKey("locale");
	}

	public void setLocale(Locale value) {
		takeStoredValueForKey(value, "locale");
	}

	/** The columns a token list can be sorted by. */
	public enum SortBy {
		TOKENNAME, REPLACEMENTTEXT, LASTMODIFIEDBY, TOKENTYPE, DATEADDED, DATEMODIFIED
	}

	/** Sets the name, also on the localized texts (which carry it for searches). */
	public void setTokenName(String value) {
		takeStoredValueForKey(value, "tokenName");
		// Copies the new name onto each existing localized text so the two stay equal; a token
		// with no localized texts skips the loop.
		NSArray localized = (NSArray) storedValueForKey("localizedTokens");
		for (int i = 0; localized != null && i < localized.count(); i++)
			((LocalizedTokens) localized.objectAtIndex(i)).takeStoredValueForKey(value, "tokenName");
	}

	/** The text of the token in the locale, or null. */
	public LocalizedTokens localizedToken(Locale locale) {
		NSArray localized = (NSArray) storedValueForKey("localizedTokens");
		for (int i = 0; localized != null && i < localized.count(); i++) {
			LocalizedTokens token = (LocalizedTokens) localized.objectAtIndex(i);
			// Matching is by object identity, so the locale must be the instance in this token's
			// editing context (EOF keeps one instance per object there); a null locale never
			// matches.
			if (locale != null && token.locale() == locale)
				return token;
		}
		return null;
	}

	/**
	 * This and the next two readers return null when the token has no text in that locale, not an
	 * empty value.
	 */
	public String replacementText(Locale locale) {
		LocalizedTokens token = localizedToken(locale);
		return token == null ? null : token.replacementText();
	}

	public String tokenType(Locale locale) {
		LocalizedTokens token = localizedToken(locale);
		return token == null ? null : token.tokenType();
	}

	public NSTimestamp getLocalizedTokenDateModified(Locale locale) {
		LocalizedTokens token = localizedToken(locale);
		return token == null ? null : token.dateModified();
	}

	/**
	 * Sets the text and type of the token in the locale, adding the localized text when there is
	 * none; CVDatabaseException when the localized text cannot be added.
	 */
	public void setReplacementText(Locale locale, String text, String type) throws com.renrevia.foundation.exceptions.CVDatabaseException {
		// A missing text is created here, inserted into this token's editing context and linked
		// both ways to the locale and to this token, so later localizedToken calls find it; the
		// name is copied the same way setTokenName does.
		LocalizedTokens token = localizedToken(locale);
		if (token == null) {
			try {
				token = new LocalizedTokens();
				editingContext().insertObject(token);
				token.addObjectToBothSidesOfRelationshipWithKey(locale, "locale");
				token.addObjectToBothSidesOfRelationshipWithKey(this, "tokenOwner");
				token.takeStoredValueForKey(tokenName(), "tokenName");
			} catch (RuntimeException e) {
				com.renrevia.foundation.exceptions.CVDatabaseException exception = new com.renrevia.foundation.exceptions.CVDatabaseException(e);
				exception.appendLogInfo("ReplacementTokens.setReplacementText() unable to add the text of " + tokenName() + " for locale " + locale);
				throw exception;
			}
		}
		token.takeStoredValueForKey(text, "replacementText");
		// The non-formatted copy removes everything between angle brackets and trims, e.g.
		// "<b>Hello</b> world " becomes "Hello world"; a null text stays null in both fields.
		token.takeStoredValueForKey(text == null ? null : text.replaceAll("<[^>]*>", "").trim(), "replacementTextNonFormatted");
		token.takeStoredValueForKey(type, "tokenType");
	}

	public static int numberOfTokensForSite(EOEditingContext ec, Site site) {
		// Counts by fetching all of the site's tokens by guid; site must not be null.
		return fetchWithQualifier(ec, eoEntityName(), equalsQualifier("siteID", site.guid())).count();
	}

	/**
	 * Sort key of a token: text fields are lower-cased so ordering ignores case, dates are used as
	 * they are, and TOKENNAME or any other value falls to the token name.
	 */
	private static Comparable sortValue(ReplacementTokens token, SortBy sortBy, Locale locale) {
		switch (sortBy) {
		case REPLACEMENTTEXT:
			return lower(token.replacementText(locale));
		case LASTMODIFIEDBY:
			return lower(token.lastModifiedBy());
		case TOKENTYPE:
			return lower(token.tokenType(locale));
		case DATEADDED:
			return token.dateAdded();
		case DATEMODIFIED:
			return token.dateModified();
		default:
			return lower(token.tokenName());
		}
	}

	private static String lower(String value) {
		return value == null ? null : value.toLowerCase();
	}

	/** The tokens of the repository that match (nameOrValue: 0 name, 1 value in the locale, 2 either), sorted and limited. */
	private static NSArray tokens(EOEditingContext ec, Site site, Locale locale, String term, boolean startsWith, int nameOrValue, final SortBy sortBy,
			final boolean ascending, int fetchLimit) {
		// Every token of the site is fetched and filtered in memory; a null term keeps them all,
		// whatever nameOrValue says.
		NSArray all = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("siteID", site.guid()));
		java.util.List<ReplacementTokens> result = new java.util.ArrayList<ReplacementTokens>();
		String match = term == null ? null : term.toLowerCase();
		for (int i = 0; i < all.count(); i++) {
			ReplacementTokens token = (ReplacementTokens) all.objectAtIndex(i);
			if (match != null) {
				// Only the part of the name before the first dot is matched, so "TITLE.EN" matches
				// the term "tit" but not "en".
				String name = lower(token.tokenName());
				if (name != null && name.indexOf('.') > -1)
					name = name.substring(0, name.indexOf('.'));
				String value = lower(token.replacementText(locale));
				boolean nameMatches = name != null && (startsWith ? name.startsWith(match) : name.contains(match));
				boolean valueMatches = value != null && (startsWith ? value.startsWith(match) : value.contains(match));
				// nameOrValue 0 keeps name matches only, 1 keeps value matches only, 2 keeps
				// either; e.g. with 1, a token whose name matches but whose text in the locale is
				// null is dropped.
				if (!((nameOrValue != 1 && nameMatches) || (nameOrValue != 0 && valueMatches)))
					continue;
			}
			result.add(token);
		}
		java.util.Collections.sort(result, new java.util.Comparator<ReplacementTokens>() {
			@SuppressWarnings("unchecked")
			public int compare(ReplacementTokens a, ReplacementTokens b) {
				// A null sortBy sorts by name. Null keys come first in ascending order and last in
				// descending, because the whole result of the comparison is negated.
				Comparable x = sortValue(a, sortBy == null ? SortBy.TOKENNAME : sortBy, locale);
				Comparable y = sortValue(b, sortBy == null ? SortBy.TOKENNAME : sortBy, locale);
				int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
				return ascending ? order : -order;
			}
		});
		// A fetchLimit of zero or less keeps every match; otherwise the first fetchLimit entries
		// after sorting are kept.
		if (fetchLimit > 0 && result.size() > fetchLimit)
			result = result.subList(0, fetchLimit);
		// mutable: the list page drops the tokens it deletes from it
		return new com.webobjects.foundation.NSMutableArray(result);
	}

	/**
	 * No term is passed, so every token of the site is returned, sorted and limited.
	 */
	public static NSArray tokensForSiteAndSortBy(EOEditingContext ec, Site site, SortBy sortBy, Locale locale, boolean ascending, int fetchLimit) {
		return tokens(ec, site, locale, null, false, 2, sortBy, ascending, fetchLimit);
	}

	/**
	 * The six search variants differ only in startsWith (prefix versus substring) and nameOrValue
	 * (0 name, 1 value in the locale, 2 either); matching ignores case on both sides.
	 */
	public static NSArray tokensForSiteInLocaleWhereNameStartsWithPrefixSorted(EOEditingContext ec, Site site, Locale locale, String prefix, SortBy sortBy,
			boolean ascending, int fetchLimit) {
		return tokens(ec, site, locale, prefix, true, 0, sortBy, ascending, fetchLimit);
	}

	public static NSArray tokensForSiteInLocaleWhereNameContainsSubStringSorted(EOEditingContext ec, Site site, Locale locale, String part, SortBy sortBy,
			boolean ascending, int fetchLimit) {
		return tokens(ec, site, locale, part, false, 0, sortBy, ascending, fetchLimit);
	}

	public static NSArray tokensForSiteWhereValueInLocaleStartsWithPrefixSorted(EOEditingContext ec, Site site, Locale locale, String prefix, SortBy sortBy,
			boolean ascending, int fetchLimit) {
		return tokens(ec, site, locale, prefix, true, 1, sortBy, ascending, fetchLimit);
	}

	public static NSArray tokensForSiteWhereValueInLocaleContainsSubStringSorted(EOEditingContext ec, Site site, Locale locale, String part, SortBy sortBy,
			boolean ascending, int fetchLimit) {
		return tokens(ec, site, locale, part, false, 1, sortBy, ascending, fetchLimit);
	}

	public static NSArray tokensForSiteWhereNameOrValueInLocaleStartsWithPrefixSorted(EOEditingContext ec, Site site, Locale locale, String prefix,
			SortBy sortBy, boolean ascending, int fetchLimit) {
		return tokens(ec, site, locale, prefix, true, 2, sortBy, ascending, fetchLimit);
	}

	public static NSArray tokensForSiteWhereNameOrValueInLocaleContainsSubStringSorted(EOEditingContext ec, Site site, Locale locale, String part,
			SortBy sortBy, boolean ascending, int fetchLimit) {
		return tokens(ec, site, locale, part, false, 2, sortBy, ascending, fetchLimit);
	}
}
