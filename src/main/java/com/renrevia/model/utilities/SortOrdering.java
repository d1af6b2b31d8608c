package com.renrevia.model.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;

/**
 * A list ordering on one field, ascending or descending. Choosing the field that the current
 * ordering already uses reverses the direction; choosing another field starts ascending on it.
 */
public class SortOrdering {

	private final ISortByField field;
	private final boolean ascending;

	public SortOrdering(ISortByField field, boolean ascending) {
		if (field == null) {
			throw new IllegalArgumentException("SortOrdering needs a field");
		}
		this.field = field;
		this.ascending = ascending;
	}

	public ISortByField field() {
		return field;
	}

	public boolean isAscending() {
		return ascending;
	}

	/**
	 * The ordering after the user picked sortByField, given the ordering in use (may be null).
	 */
	public static SortOrdering getSortOrdering(SortOrdering current, ISortByField sortByField) {
		if (current != null && current.field.getName().equals(sortByField.getName())) {
			return new SortOrdering(sortByField, !current.ascending);
		}
		return new SortOrdering(sortByField, true);
	}

	/** A new array with the elements of array in this order; the field is read by key-value coding. */
	public NSArray sortArray(NSArray array) {
		if (array == null) {
			return null;
		}
		List<Object> list = new ArrayList<Object>(array);
		final String key = field.getName();
		final ISortBy sortBy = field.getSortBy();
		Collections.sort(list, new Comparator<Object>() {
			public int compare(Object a, Object b) {
				int result = sortBy.compareAscending(NSKeyValueCoding.Utility.valueForKey(a, key),
						NSKeyValueCoding.Utility.valueForKey(b, key));
				return ascending ? result : -result;
			}
		});
		return new NSArray(list);
	}
}
