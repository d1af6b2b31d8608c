// Stand-in for WebObjects EOControl: orders objects by the value of a key path, in memory or in SQL, written from this project's callers.
package com.webobjects.eocontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

/**
 * Unlike WebObjects' EOSortOrdering, which implements Serializable, NSCoding and
 * EOKeyValueArchiving, this stub implements no interface.
 */
public class EOSortOrdering {

	public static final NSSelector CompareAscending = new NSSelector("compareAscending", new Class[] { Object.class });
	public static final NSSelector CompareDescending = new NSSelector("compareDescending", new Class[] { Object.class });
	public static final NSSelector CompareCaseInsensitiveAscending = new NSSelector("compareCaseInsensitiveAscending", new Class[] { Object.class });
	public static final NSSelector CompareCaseInsensitiveDescending = new NSSelector("compareCaseInsensitiveDescending", new Class[] { Object.class });

	private final String key;
	private final NSSelector selector;

	public EOSortOrdering(String key, NSSelector selector) {
		this.key = key;
		this.selector = selector;
	}

	public static EOSortOrdering sortOrderingWithKey(String key, NSSelector selector) {
		return new EOSortOrdering(key, selector);
	}

	public String key() {
		return key;
	}

	public NSSelector selector() {
		return selector;
	}

	public boolean isAscending() {
		return selector.equals(CompareAscending) || selector.equals(CompareCaseInsensitiveAscending);
	}

	public boolean isCaseInsensitive() {
		return selector.equals(CompareCaseInsensitiveAscending) || selector.equals(CompareCaseInsensitiveDescending);
	}

	/** The objects sorted by the orderings (first ordering first); null values sort first when ascending. */
	public static NSArray sortedArrayUsingKeyOrderArray(NSArray array, NSArray sortOrderings) {
		NSMutableArray sorted = new NSMutableArray(array == null ? NSArray.EmptyArray : array);
		sortArrayUsingKeyOrderArray(sorted, sortOrderings);
		return sorted.immutableClone();
	}

	public static void sortArrayUsingKeyOrderArray(NSMutableArray array, NSArray sortOrderings) {
		if (array == null || sortOrderings == null || sortOrderings.count() == 0) {
			return;
		}
		final List<EOSortOrdering> orderings = new ArrayList<EOSortOrdering>();
		for (Object o : sortOrderings) {
			orderings.add((EOSortOrdering) o);
		}
		List<Object> objects = new ArrayList<Object>(array);
		Collections.sort(objects, new Comparator<Object>() {
			public int compare(Object a, Object b) {
				for (EOSortOrdering s : orderings) {
					int c = s.compareValues(NSKeyValueCodingAdditions.Utility.valueForKeyPath(a, s.key),
							NSKeyValueCodingAdditions.Utility.valueForKeyPath(b, s.key));
					if (c != 0) {
						return s.isAscending() ? c : -c;
					}
				}
				return 0;
			}
		});
		array.setArray(objects);
	}

	/**
	 * WebObjects looks up the EOSortOrdering.ComparisonSupport registered for the value's class,
	 * but this stub fixes the order: null or NullValue first, strings case-insensitively when
	 * asked, Comparable or Number through EOQualifier.compare, else by toString text.
	 */
	private int compareValues(Object a, Object b) {
		if (a == NSKeyValueCoding.NullValue) {
			a = null;
		}
		if (b == NSKeyValueCoding.NullValue) {
			b = null;
		}
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		if (isCaseInsensitive() && a instanceof String && b instanceof String) {
			return ((String) a).compareToIgnoreCase((String) b);
		}
		if (a instanceof Comparable || a instanceof Number) {
			return EOQualifier.compare(a, b);
		}
		return a.toString().compareTo(b.toString());
	}

	public String toString() {
		return "(" + key + " " + selector.name() + ")";
	}
}
