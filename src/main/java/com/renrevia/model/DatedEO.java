/*
 * Stamps every record with two dates. On insertion, dateAdded (if still unset) and dateModified
 * get the same instant. Each save validation then moves dateModified forward, so subclasses never
 * set either date themselves.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSValidation;

/**
 * A record that keeps when it was added (DATEADDED) and last changed (DATEMODIFIED).
 */
public abstract class DatedEO extends AbstractEO
{
	public static String dateAddedKey()
	{
		return "dateAdded";
	}

	public NSTimestamp dateAdded()
	{
		return (NSTimestamp) storedValueForKey("dateAdded");
	}

	public NSTimestamp dateModified()
	{
		return (NSTimestamp) storedValueForKey("dateModified");
	}

	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		NSTimestamp now = new NSTimestamp();
		// A dateAdded already present at insertion is kept, not overwritten; otherwise both dates
		// start equal.
		if (dateAdded() == null)
			takeStoredValueForKey(now, "dateAdded");
		takeStoredValueForKey(now, "dateModified");
	}

	public void validateForSave() throws NSValidation.ValidationException
	{
		super.validateForSave();
		// Runs only after the superclass checks pass, so a save that fails validation throws
		// before dateModified changes.
		takeStoredValueForKey(new NSTimestamp(), "dateModified");
	}
}
