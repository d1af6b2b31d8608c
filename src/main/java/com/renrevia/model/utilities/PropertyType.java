/*
 * Each constant supplies compareValues for two non-null values. compareAscending deals with
 * missing values first, so compareValues never receives them.
 */
package com.renrevia.model.utilities;

import java.util.Date;

/**
 * The kinds of values a list can be sorted by, each with its own ascending comparison.
 */
public enum PropertyType implements ISortBy {

	CASE_INSENSITIVE_STRING {
		protected int compareValues(Object first, Object second) {
			return first.toString().compareToIgnoreCase(second.toString());
		}
	},
	CASE_SENSITIVE_STRING {
		protected int compareValues(Object first, Object second) {
			return first.toString().compareTo(second.toString());
		}
	},
	NUMERIC {
		protected int compareValues(Object first, Object second) {
			return Double.compare(toDouble(first), toDouble(second));
		}
	},
	TIMESTAMP {
		protected int compareValues(Object first, Object second) {
			return Long.compare(((Date) first).getTime(), ((Date) second).getTime());
		}
	};

	protected abstract int compareValues(Object first, Object second);

	public int compareAscending(Object first, Object second) {
		// Both Java null and NSKeyValueCoding.NullValue count as missing, and a missing value
		// sorts first: (null, 5) gives -1, (5, null) gives 1, and (null, NullValue) gives 0.
		boolean firstNull = (first == null || first == com.webobjects.foundation.NSKeyValueCoding.NullValue);
		boolean secondNull = (second == null || second == com.webobjects.foundation.NSKeyValueCoding.NullValue);
		if (firstNull || secondNull) {
			return firstNull ? (secondNull ? 0 : -1) : 1;
		}
		return compareValues(first, second);
	}

	private static double toDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// A value that is not a Number is parsed from its trimmed text, so " 12 " becomes 12.0.
		// Text that is not a number throws NumberFormatException.
		return Double.parseDouble(value.toString().trim());
	}
}
