/*
 * Orders the values of a WebObjects dictionary by key.
 */
package com.renrevia.foundation.utilities;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Sorting helpers.
 */
public class SortUtils {

	private SortUtils() {
	}

	/** The objects of the dictionary ordered by their keys (case-insensitively ascending). */
	public static NSArray sortAscendingDictionaryKeyObjects(NSMutableDictionary dictionary) {
		NSMutableArray result = new NSMutableArray();
		if (dictionary == null) {
			return result;
		}
		// Keys are turned into strings and sorted case-insensitively, so "apple", "Banana",
		// "cherry" keep that order. Each value is then looked up again by that string. A null
		// dictionary gives an empty array.
		List<String> keys = new java.util.ArrayList<String>();
		for (Enumeration e = dictionary.keyEnumerator(); e.hasMoreElements();) {
			keys.add(e.nextElement().toString());
		}
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		for (String key : keys) {
			result.addObject(dictionary.objectForKey(key));
		}
		return result;
	}
}
