// Stand-in for WebObjects Foundation: an immutable java.util.List, written from this project's callers.
package com.webobjects.foundation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.RandomAccess;

public class NSArray<E> extends AbstractList<E> implements RandomAccess, Cloneable, Serializable, NSKeyValueCodingAdditions {

	public static final NSArray EmptyArray = new NSArray();

	protected ArrayList<E> _objects;

	public NSArray() {
		_objects = new ArrayList<E>();
	}

	public NSArray(E object) {
		_objects = new ArrayList<E>(1);
		// A null argument gives an empty array in this stub; WebObjects' NSArray throws an
		// IllegalArgumentException instead, because it never holds null
		// (NSKeyValueCoding.NullValue stands in for it).
		if (object != null) {
			_objects.add(object);
		}
	}

	public NSArray(E[] objects) {
		_objects = new ArrayList<E>(objects == null ? 0 : objects.length);
		if (objects != null) {
			for (E o : objects) {
				if (o != null) {
					_objects.add(o);
				}
			}
		}
	}

	public NSArray(Collection<? extends E> objects) {
		// Null elements of the collection are kept in this stub; WebObjects' NSArray throws an
		// IllegalArgumentException when asked to hold a null element.
		_objects = objects == null ? new ArrayList<E>() : new ArrayList<E>(objects);
	}

	// java.util.List

	public E get(int index) {
		return _objects.get(index);
	}

	public int size() {
		return _objects.size();
	}

	public int indexOf(Object o) {
		return _objects.indexOf(o);
	}

	public boolean contains(Object o) {
		return _objects.contains(o);
	}

	// Foundation

	public int count() {
		return _objects.size();
	}

	public E objectAtIndex(int index) {
		return _objects.get(index);
	}

	public E lastObject() {
		return _objects.isEmpty() ? null : _objects.get(_objects.size() - 1);
	}

	public boolean containsObject(Object object) {
		return _objects.contains(object);
	}

	/** Index of the first equal object, or NotFound. */
	public int indexOfObject(Object object) {
		return _objects.indexOf(object);
	}

	public int indexOfIdenticalObject(Object object) {
		for (int i = 0; i < _objects.size(); i++) {
			if (_objects.get(i) == object) {
				return i;
			}
		}
		return -1;
	}

	public Enumeration<E> objectEnumerator() {
		return Collections.enumeration(new ArrayList<E>(_objects));
	}

	public Enumeration<E> reverseObjectEnumerator() {
		ArrayList<E> reversed = new ArrayList<E>(_objects);
		Collections.reverse(reversed);
		return Collections.enumeration(reversed);
	}

	public ArrayList<E> arrayList() {
		return new ArrayList<E>(_objects);
	}

	public NSArray<E> arrayByAddingObject(E object) {
		NSMutableArray<E> result = new NSMutableArray<E>(_objects);
		result.addObject(object);
		return new NSArray<E>(result);
	}

	public NSArray<E> sortedArrayUsingComparator(NSComparator comparator) throws NSComparator.ComparisonException {
		ArrayList<E> sorted = new ArrayList<E>(_objects);
		try {
			Collections.sort(sorted, NSComparator.asJavaComparator(comparator));
		} catch (NSComparator.WrappedComparisonException e) {
			throw (NSComparator.ComparisonException) e.getCause();
		}
		return new NSArray<E>(sorted);
	}

	public String componentsJoinedByString(String separator) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < _objects.size(); i++) {
			if (i > 0) {
				b.append(separator);
			}
			b.append(_objects.get(i));
		}
		return b.toString();
	}

	public static NSArray<String> componentsSeparatedByString(String string, String separator) {
		NSMutableArray<String> result = new NSMutableArray<String>();
		if (string == null || string.length() == 0) {
			return result.immutableClone();
		}
		if (separator == null || separator.length() == 0) {
			result.addObject(string);
			return result.immutableClone();
		}
		int start = 0;
		int at;
		while ((at = string.indexOf(separator, start)) >= 0) {
			result.addObject(string.substring(start, at));
			start = at + separator.length();
		}
		result.addObject(string.substring(start));
		return result.immutableClone();
	}

	public NSArray<E> immutableClone() {
		return new NSArray<E>(_objects);
	}

	public NSMutableArray<E> mutableClone() {
		return new NSMutableArray<E>(_objects);
	}

	public Object clone() {
		return immutableClone();
	}

	// key-value coding

	/**
	 * "@count", "@sum.key", "@avg.key", "@min.key", "@max.key" aggregate over the elements; any other
	 * key gives the array of each element's value for the key (NullValue for null).
	 */
	public Object valueForKey(String key) {
		if (key != null && key.startsWith("@")) {
			int dot = key.indexOf('.');
			String op = dot < 0 ? key.substring(1) : key.substring(1, dot);
			String rest = dot < 0 ? null : key.substring(dot + 1);
			return aggregate(op, rest);
		}
		NSMutableArray<Object> values = new NSMutableArray<Object>(_objects.size());
		for (E o : _objects) {
			Object v = NSKeyValueCoding.Utility.valueForKey(o, key);
			values.addObject(v == null ? NSKeyValueCoding.NullValue : v);
		}
		return values.immutableClone();
	}

	public void takeValueForKey(Object value, String key) {
		for (E o : _objects) {
			NSKeyValueCoding.Utility.takeValueForKey(o, value, key);
		}
	}

	public Object valueForKeyPath(String keyPath) {
		if (keyPath != null && keyPath.startsWith("@")) {
			return valueForKey(keyPath);
		}
		int dot = keyPath.indexOf('.');
		if (dot < 0) {
			return valueForKey(keyPath);
		}
		NSMutableArray<Object> values = new NSMutableArray<Object>(_objects.size());
		for (E o : _objects) {
			Object v = NSKeyValueCodingAdditions.Utility.valueForKeyPath(o, keyPath);
			values.addObject(v == null ? NSKeyValueCoding.NullValue : v);
		}
		return values.immutableClone();
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		for (E o : _objects) {
			NSKeyValueCodingAdditions.Utility.takeValueForKeyPath(o, value, keyPath);
		}
	}

	private Object aggregate(String op, String keyPath) {
		if (op.equals("count")) {
			return Integer.valueOf(_objects.size());
		}
		ArrayList<Object> values = new ArrayList<Object>();
		for (E o : _objects) {
			Object v = keyPath == null ? o : NSKeyValueCodingAdditions.Utility.valueForKeyPath(o, keyPath);
			if (v != null && v != NSKeyValueCoding.NullValue) {
				values.add(v);
			}
		}
		if (op.equals("sum") || op.equals("avg")) {
			BigDecimal sum = BigDecimal.ZERO;
			for (Object v : values) {
				sum = sum.add(v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
			}
			if (op.equals("sum")) {
				return sum;
			}
			return values.isEmpty() ? null : sum.divide(BigDecimal.valueOf(values.size()), java.math.MathContext.DECIMAL64);
		}
		if (op.equals("min") || op.equals("max")) {
			Comparable best = null;
			for (Object v : values) {
				Comparable c = (Comparable) v;
				if (best == null || (op.equals("min") ? c.compareTo(best) < 0 : c.compareTo(best) > 0)) {
					best = c;
				}
			}
			return best;
		}
		throw new NSKeyValueCoding.UnknownKeyException("NSArray: unknown operator @" + op, this, "@" + op);
	}
}
