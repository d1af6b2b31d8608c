// Stand-in for WebObjects EOControl: an object stored in the database through an editing context, written from this project's callers.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSValidation;

public interface EOEnterpriseObject extends NSKeyValueCodingAdditions, EORelationshipManipulation {

	public EOEditingContext editingContext();

	public String entityName();

	public Object storedValueForKey(String key);

	public void takeStoredValueForKey(Object value, String key);

	/** Called by EOEditingContext.insertObject once the object is registered. */
	public void awakeFromInsertion(EOEditingContext ec);

	/** Called by EOEditingContext.saveChanges for inserted and updated objects before anything is written. */
	public void validateForSave() throws NSValidation.ValidationException;
}
