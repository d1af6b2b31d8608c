// Stand-in for WebObjects Foundation: a mutable NSArray, written from this project's callers.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class NSMutableArray<E> extends NSArray<E> {

	public NSMutableArray() {
		super();
	}

	public NSMutableArray(int capacity) {
		super();
		_objects.ensureCapacity(capacity);
	}

	public NSMutableArray(E object) {
		super(object);
	}

	public NSMutableArray(E[] objects) {
		super(objects);
	}

	public NSMutableArray(Collection<? extends E> objects) {
		super(objects);
	}

	// java.util.List

	public void add(int index, E object) {
		_objects.add(index, object);
		modCount++;
	}

	public E set(int index, E object) {
		return _objects.set(index, object);
	}

	public E remove(int index) {
		modCount++;
		return _objects.remove(index);
	}

	public void clear() {
		modCount++;
		_objects.clear();
	}

	// Foundation

	public void addObject(E object) {
		// A null element is added in this stub, unlike WebObjects, which throws
		// IllegalArgumentException.
		_objects.add(object);
		modCount++;
	}

	public void addObjects(E... objects) {
		for (E o : objects) {
			addObject(o);
		}
	}

	public void addObjectsFromArray(Collection<? extends E> objects) {
		if (objects != null) {
			_objects.addAll(new ArrayList<E>(objects));
			modCount++;
		}
	}

	public void insertObjectAtIndex(E object, int index) {
		add(index, object);
	}

	/** Removes every element equal to the object; true when one was there. */
	public boolean removeObject(Object object) {
		modCount++;
		return _objects.removeAll(Collections.singleton(object));
	}

	public boolean removeIdenticalObject(Object object) {
		boolean removed = false;
		for (int i = _objects.size() - 1; i >= 0; i--) {
			if (_objects.get(i) == object) {
				_objects.remove(i);
				removed = true;
			}
		}
		modCount++;
		return removed;
	}

	public E removeObjectAtIndex(int index) {
		return remove(index);
	}

	public E removeLastObject() {
		return _objects.isEmpty() ? null : remove(_objects.size() - 1);
	}

	public void removeAllObjects() {
		clear();
	}

	public void setArray(Collection<? extends E> objects) {
		ArrayList<E> copy = objects == null ? new ArrayList<E>() : new ArrayList<E>(objects);
		_objects.clear();
		_objects.addAll(copy);
		modCount++;
	}

	public void sortUsingComparator(NSComparator comparator) throws NSComparator.ComparisonException {
		try {
			Collections.sort(_objects, NSComparator.asJavaComparator(comparator));
		} catch (NSComparator.WrappedComparisonException e) {
			throw (NSComparator.ComparisonException) e.getCause();
		}
	}

	public Object clone() {
		return mutableClone();
	}
}
