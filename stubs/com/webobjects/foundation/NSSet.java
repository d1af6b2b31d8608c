// Stand-in for WebObjects Foundation: an immutable java.util.Set, written from this project's callers.
package com.webobjects.foundation;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class NSSet<E> extends AbstractSet<E> implements Cloneable, Serializable {

	protected LinkedHashSet<E> _set;

	public NSSet() {
		_set = new LinkedHashSet<E>();
	}

	public NSSet(E object) {
		_set = new LinkedHashSet<E>();
		// A null object gives an empty set in this stub, unlike WebObjects' NSSet, which throws
		// IllegalArgumentException when asked to hold null.
		if (object != null) {
			_set.add(object);
		}
	}

	public NSSet(E[] objects) {
		_set = new LinkedHashSet<E>();
		for (E o : objects) {
			if (o != null) {
				_set.add(o);
			}
		}
	}

	public NSSet(Collection<? extends E> objects) {
		_set = objects == null ? new LinkedHashSet<E>() : new LinkedHashSet<E>(objects);
	}

	// java.util.Set

	public Iterator<E> iterator() {
		return Collections.unmodifiableSet(_set).iterator();
	}

	public int size() {
		return _set.size();
	}

	public boolean contains(Object o) {
		return _set.contains(o);
	}

	// Foundation

	public int count() {
		return _set.size();
	}

	public boolean containsObject(Object object) {
		return _set.contains(object);
	}

	public NSArray<E> allObjects() {
		return new NSArray<E>(_set);
	}

	public Enumeration<E> objectEnumerator() {
		return Collections.enumeration(new NSArray<E>(_set));
	}

	public NSSet<E> setByIntersectingSet(Collection<?> other) {
		LinkedHashSet<E> result = new LinkedHashSet<E>(_set);
		result.retainAll(other);
		return new NSSet<E>(result);
	}

	public NSSet<E> setBySubtractingSet(Collection<?> other) {
		LinkedHashSet<E> result = new LinkedHashSet<E>(_set);
		result.removeAll(other);
		return new NSSet<E>(result);
	}

	public NSSet<E> immutableClone() {
		return new NSSet<E>(_set);
	}

	public NSMutableSet<E> mutableClone() {
		return new NSMutableSet<E>(_set);
	}

	public Object clone() {
		return immutableClone();
	}
}
