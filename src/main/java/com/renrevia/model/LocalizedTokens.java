package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * The text of a replacement token in one locale (TOKENOWNER is the token), with its type (plain or rich text).
 */
public class LocalizedTokens extends DatedEO {

	public static String eoEntityName() {
		return "LocalizedTokens";
	}

	public String replacementText() {
		return (String) storedValueForKey("replacementText");
	}

	public String replacementTextNonFormatted() {
		return (String) storedValueForKey("replacementTextNonFormatted");
	}

	public String tokenType() {
		return (String) storedValueForKey("tokenType");
	}

	public Locale locale() {
		return (Locale) storedValueForKey("locale");
	}

	/** The text of the token in the locale, or null. */
	public static LocalizedTokens fetchResourceForTokenInLocale(EOEditingContext ec, ReplacementTokens token, Locale locale) throws CVDatabaseException {
		try {
			NSArray found = fetchWithQualifier(ec, eoEntityName(), new EOAndQualifier(new NSArray(new Object[] { equalsQualifier("tokenOwner", token),
					equalsQualifier("locale", locale) })), 1);
			return found.count() > 0 ? (LocalizedTokens) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the text of a replacement token", e);
		}
	}
}
