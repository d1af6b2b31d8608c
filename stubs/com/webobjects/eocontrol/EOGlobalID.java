// Stand-in for WebObjects EOControl: identifies a row (root entity and primary key) across editing contexts, written from this project's callers.
package com.webobjects.eocontrol;

import java.io.Serializable;

public class EOGlobalID implements Serializable {

	private final String entityName;
	private final String rootEntityName;
	private final Object keyValue;

	public EOGlobalID(String entityName, String rootEntityName, Object keyValue) {
		this.entityName = entityName;
		this.rootEntityName = rootEntityName;
		this.keyValue = keyValue;
	}

	public String entityName() {
		return entityName;
	}

	/** The primary key (RECORDID). */
	public Object keyValue() {
		return keyValue;
	}

	public boolean equals(Object o) {
		return o instanceof EOGlobalID && ((EOGlobalID) o).rootEntityName.equals(rootEntityName) && ((EOGlobalID) o).keyValue.equals(keyValue);
	}

	public int hashCode() {
		return rootEntityName.hashCode() * 31 + keyValue.hashCode();
	}

	public String toString() {
		return "EOGlobalID(" + entityName + ", " + keyValue + ")";
	}
}
