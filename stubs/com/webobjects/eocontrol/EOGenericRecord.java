// Stand-in for WebObjects EOControl: an enterprise object whose values are reached through key-value coding, written from this project's callers.
package com.webobjects.eocontrol;

public class EOGenericRecord extends EOCustomObject {

	public EOGenericRecord() {
	}

	/** A record of the named entity (an entity with no class of its own). */
	public EOGenericRecord(String entityName) {
		this.entityName$ = entityName;
	}
}
