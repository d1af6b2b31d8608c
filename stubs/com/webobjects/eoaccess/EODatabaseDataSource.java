// Stand-in for WebObjects EOAccess: fetches the objects of an entity for a display group, written from this project's callers.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EODataSource;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;

public class EODatabaseDataSource extends EODataSource {

	private final EOEditingContext editingContext;
	private final EOFetchSpecification fetchSpecification;

	public EODatabaseDataSource(EOEditingContext editingContext, String entityName) {
		this.editingContext = editingContext;
		this.fetchSpecification = new EOFetchSpecification(entityName, null, null);
	}

	public EOEditingContext editingContext() {
		return editingContext;
	}

	/** All objects of the entity that match the fetch specification. */
	public NSArray fetchObjects() {
		return editingContext.objectsWithFetchSpecification(fetchSpecification);
	}
}
