// Stand-in for WebObjects appserver: a list of objects shown in batches, with a selection, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.eocontrol.EODataSource;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.List;

/**
 * Holds the objects given by setObjectArray and shows them in batches of numberOfObjectsPerBatch
 * (0: all at once); batches are numbered from 1. The batch and selection methods return null, which
 * as an action result redraws the page.
 */
public class WODisplayGroup {

	private EODataSource _dataSource;
	private NSArray _allObjects = NSArray.EmptyArray;
	private int _numberOfObjectsPerBatch;
	private int _currentBatchIndex = 1;
	private Object _selectedObject;

	public EODataSource dataSource() {
		return _dataSource;
	}

	public void setDataSource(EODataSource dataSource) {
		_dataSource = dataSource;
	}

	public void setObjectArray(List objects) {
		_allObjects = objects == null ? NSArray.EmptyArray : new NSArray(objects);
		if (_selectedObject != null && !_allObjects.containsObject(_selectedObject)) {
			_selectedObject = null;
		}
		setCurrentBatchIndex(_currentBatchIndex);
	}

	public NSArray allObjects() {
		return _allObjects;
	}

	/** The objects of the current batch. */
	public NSArray displayedObjects() {
		if (_numberOfObjectsPerBatch <= 0) {
			return _allObjects;
		}
		int start = (_currentBatchIndex - 1) * _numberOfObjectsPerBatch;
		int end = Math.min(start + _numberOfObjectsPerBatch, _allObjects.count());
		NSMutableArray batch = new NSMutableArray();
		for (int i = start; i < end; i++) {
			batch.addObject(_allObjects.objectAtIndex(i));
		}
		return batch;
	}

	public int numberOfObjectsPerBatch() {
		return _numberOfObjectsPerBatch;
	}

	/** Sets the batch size and goes back to the first batch. */
	public void setNumberOfObjectsPerBatch(int count) {
		_numberOfObjectsPerBatch = Math.max(0, count);
		_currentBatchIndex = 1;
	}

	/** The number of batches; at least 1. */
	public int batchCount() {
		if (_numberOfObjectsPerBatch <= 0 || _allObjects.count() == 0) {
			return 1;
		}
		return (_allObjects.count() - 1) / _numberOfObjectsPerBatch + 1;
	}

	public int currentBatchIndex() {
		return _currentBatchIndex;
	}

	/** Goes to that batch, kept between 1 and batchCount(). */
	public void setCurrentBatchIndex(int index) {
		_currentBatchIndex = Math.max(1, Math.min(index, batchCount()));
	}

	/** Goes to the next batch (after the last: the first). */
	public Object displayNextBatch() {
		_currentBatchIndex = _currentBatchIndex >= batchCount() ? 1 : _currentBatchIndex + 1;
		return null;
	}

	/** Goes to the previous batch (before the first: the last). */
	public Object displayPreviousBatch() {
		_currentBatchIndex = _currentBatchIndex <= 1 ? batchCount() : _currentBatchIndex - 1;
		return null;
	}

	public Object selectedObject() {
		return _selectedObject;
	}

	/** Selects the object if it is one of allObjects(); returns whether it is. */
	public boolean selectObject(Object object) {
		if (object == null || _allObjects.containsObject(object)) {
			_selectedObject = object;
			return true;
		}
		return false;
	}

	/** Selects the displayed object after the selected one (from the last: the first). */
	public Object selectNext() {
		return _selectRelative(1);
	}

	/** Selects the displayed object before the selected one (from the first: the last). */
	public Object selectPrevious() {
		return _selectRelative(-1);
	}

	private Object _selectRelative(int step) {
		NSArray shown = displayedObjects();
		if (shown.count() > 0) {
			int i = _selectedObject == null ? -1 : shown.indexOfObject(_selectedObject);
			if (i < 0) {
				_selectedObject = shown.objectAtIndex(step > 0 ? 0 : shown.count() - 1);
			} else {
				_selectedObject = shown.objectAtIndex((i + step + shown.count()) % shown.count());
			}
		}
		return null;
	}
}
