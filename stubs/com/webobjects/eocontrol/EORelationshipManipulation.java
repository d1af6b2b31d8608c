// Stand-in for WebObjects EOControl: adding and removing objects of relationships, written from this project's callers.
package com.webobjects.eocontrol;

public interface EORelationshipManipulation {

	public void addObjectToPropertyWithKey(Object eo, String key);

	public void removeObjectFromPropertyWithKey(Object eo, String key);

	public void addObjectToBothSidesOfRelationshipWithKey(EORelationshipManipulation eo, String key);

	public void removeObjectFromBothSidesOfRelationshipWithKey(EORelationshipManipulation eo, String key);
}
