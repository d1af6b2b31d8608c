package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * A destination locale of a translation batch and the user who owns its translation.
 */
public class ContentBatchLocaleOwner extends DatedEO {

	public static String eoEntityName() {
		return "ContentBatchLocaleOwner";
	}

	public Locale locale() {
		return (Locale) storedValueForKey("locale");
	}

	public UserInformation owner() {
		return (UserInformation) storedValueForKey("owner");
	}

	public void setOwner(UserInformation value) {
		takeStoredValueForKey(value, "owner");
	}

	/** The owner entry of the batch for the locale, or null. */
	public static ContentBatchLocaleOwner localeOwnerForBatchAndLocale(EOEditingContext ec, ContentBatchRequest batch, Locale locale) throws CVDatabaseException {
		try {
			NSArray found = fetchWithQualifier(ec, eoEntityName(), new EOAndQualifier(new NSArray(new Object[] { equalsQualifier("batchRequest", batch),
					equalsQualifier("locale", locale) })), 1);
			return found.count() > 0 ? (ContentBatchLocaleOwner) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the locale owner of a batch", e);
		}
	}
}
