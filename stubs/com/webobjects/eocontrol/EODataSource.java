// Stand-in for WebObjects EOControl: a source of objects for display groups, written from this project's callers.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public abstract class EODataSource {

	public abstract NSArray fetchObjects();

	public abstract EOEditingContext editingContext();
}
