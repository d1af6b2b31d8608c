// Stand-in for WebObjects Foundation: a mutable NSSet, written from this project's callers.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class NSMutableSet<E> extends NSSet<E> {

	public NSMutableSet() {
		super();
	}

	public NSMutableSet(int capacity) {
		super();
	}

	public NSMutableSet(E object) {
		super(object);
	}

	public NSMutableSet(E[] objects) {
		super(objects);
	}

	public NSMutableSet(Collection<? extends E> objects) {
		super(objects);
	}

	// java.util.Set

	public Iterator<E> iterator() {
		return _set.iterator();
	}

	public boolean add(E object) {
		return _set.add(object);
	}

	public boolean remove(Object object) {
		return _set.remove(object);
	}

	public void clear() {
		_set.clear();
	}

	// Foundation

	public void addObject(E object) {
		// A null element is added in this stub, unlike WebObjects, which throws
		// IllegalArgumentException.
		_set.add(object);
	}

	public void addObjectsFromArray(Collection<? extends E> objects) {
		_set.addAll(new ArrayList<E>(objects));
	}

	public void removeObject(Object object) {
		_set.remove(object);
	}

	public void removeAllObjects() {
		_set.clear();
	}

	public void intersectSet(Collection<?> other) {
		_set.retainAll(new ArrayList<Object>(other));
	}

	public void unionSet(Collection<? extends E> other) {
		_set.addAll(new ArrayList<E>(other));
	}

	public Object clone() {
		return mutableClone();
	}
}
