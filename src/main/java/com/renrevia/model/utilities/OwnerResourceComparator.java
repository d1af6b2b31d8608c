/*
 * Orders records with localized names by their name in the given locale, ignoring case. compare
 * throws a ComparisonException for any object that is not an AbstractResourceOwner, reads each
 * record's name in the locale, places a missing name before a present one, and flips the sign of
 * the result for descending order.
 */
package com.renrevia.model.utilities;

import com.renrevia.model.AbstractResourceOwner;
import com.renrevia.model.Locale;
import com.webobjects.foundation.NSComparator;

/**
 * Orders records with localized names (workflows, tags, channels ...) by their name in a locale,
 * ignoring case; ascending unless told otherwise. Records without a name come first.
 */
public class OwnerResourceComparator extends NSComparator {

	private final Locale locale;
	private final boolean ascending;

	public OwnerResourceComparator(Locale locale) {
		this(locale, true);
	}

	public OwnerResourceComparator(Locale locale, boolean ascending) {
		this.locale = locale;
		this.ascending = ascending;
	}

	public int compare(Object first, Object second) throws ComparisonException {
		if (!(first instanceof AbstractResourceOwner) || !(second instanceof AbstractResourceOwner)) {
			throw new ComparisonException("OwnerResourceComparator compares records with localized names only");
		}
		String firstName = ((AbstractResourceOwner) first).name(locale);
		String secondName = ((AbstractResourceOwner) second).name(locale);
		int result;
		if (firstName == null || secondName == null) {
			// If both names are null the result is OrderedSame; if only the first is null it is
			// OrderedAscending, so the unnamed record sorts before the named one.
			result = firstName == null ? (secondName == null ? OrderedSame : OrderedAscending) : OrderedDescending;
		} else {
			int compared = firstName.compareToIgnoreCase(secondName);
			result = compared < 0 ? OrderedAscending : (compared > 0 ? OrderedDescending : OrderedSame);
		}
		// Negating swaps OrderedAscending and OrderedDescending, so in descending order unnamed
		// records go last.
		return ascending ? result : -result;
	}
}
