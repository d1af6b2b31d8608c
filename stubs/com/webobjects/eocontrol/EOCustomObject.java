// Stand-in for WebObjects EOControl: the base of enterprise objects, holding a row's values and relationships, written from this project's callers.
package com.webobjects.eocontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSValidation;

/**
 * Values live in a map by column (attribute keys match columns case-insensitively); a to-one
 * relationship is its foreign key column plus the resolved object once asked for; a to-many
 * relationship is an NSMutableArray fetched on first access. The field names end in '$' so that
 * key-value coding never takes them for keys.
 */
public abstract class EOCustomObject implements EOEnterpriseObject {

	EOEditingContext editingContext$;
	String entityName$;
	private EOEntity entity$;
	/** Column values (the foreign key columns included), by upper-case column name. */
	final HashMap<String, Object> values$ = new HashMap<String, Object>();
	/** Resolved to-one objects and fetched to-many arrays, by relationship key. */
	final HashMap<String, Object> relationships$ = new HashMap<String, Object>();
	/** The row as last fetched or saved; null for an object never stored. */
	HashMap<String, Object> snapshot$;
	/** The members of each fetched to-many array as last fetched or saved. */
	final HashMap<String, List<Object>> toManySnapshot$ = new HashMap<String, List<Object>>();
	/** True when the values must be read again from the database before use. */
	boolean fault$;

	public EOEditingContext editingContext() {
		return editingContext$;
	}

	public String entityName() {
		if (entityName$ == null) {
			EOEntity e = EOModel.entityForClass(getClass());
			if (e != null) {
				entityName$ = e.name();
			}
		}
		return entityName$;
	}

	/** The model's description of this object's entity, or null for a record of no entity. */
	public EOEntity entity() {
		if (entity$ == null && entityName() != null) {
			entity$ = EOModel.entityNamed(entityName());
		}
		return entity$;
	}

	/** The primary key (RECORDID), assigned by EOEditingContext.insertObject. */
	Object primaryKey$() {
		return values$.get(EOEntity.PrimaryKeyColumn);
	}

	public EOGlobalID permanentGlobalID() {
		return editingContext$ == null ? null : editingContext$.globalIDForObject(this);
	}

	// hooks

	/** Called by EOEditingContext.insertObject; subclasses set their initial values here. */
	public void awakeFromInsertion(EOEditingContext ec) {
		// subclasses set their initial values
	}

	/** Called by EOEditingContext.saveChanges before inserted and updated objects are written; subclasses throw to refuse. */
	public void validateForSave() throws NSValidation.ValidationException {
		// subclasses check their values
	}

	// key-value coding

	/** The value of the accessor method or field for the key, or else the stored value. */
	public Object valueForKey(String key) {
		Object accessor = NSKeyValueCoding.DefaultImplementation._getter(getClass(), key);
		if (accessor != null) {
			return NSKeyValueCoding.DefaultImplementation._get(this, accessor);
		}
		return storedValueForKey(key);
	}

	public void takeValueForKey(Object value, String key) {
		Object accessor = NSKeyValueCoding.DefaultImplementation._setter(getClass(), key);
		if (accessor != null) {
			NSKeyValueCoding.DefaultImplementation._set(this, accessor, value);
		} else {
			takeStoredValueForKey(value, key);
		}
	}

	public Object valueForKeyPath(String keyPath) {
		return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
	}

	/** The attribute, to-one object or to-many array for the key. */
	public Object storedValueForKey(String key) {
		willRead$();
		EOEntity e = entity();
		if (e == null) {
			return values$.get(key.toUpperCase());
		}
		EORelationship r = e.relationshipNamed(key);
		if (r != null) {
			return r.isToMany() ? toMany$(r) : toOne$(r);
		}
		String column = key.toUpperCase();
		EORelationship owner = e.relationshipForForeignKey(column);
		if (owner != null) {
			return foreignKey$(owner);
		}
		checkColumn$(e, column, key);
		return values$.get(column);
	}

	public void takeStoredValueForKey(Object value, String key) {
		willRead$();
		if (value == NSKeyValueCoding.NullValue) {
			value = null;
		}
		EOEntity e = entity();
		if (e == null) {
			values$.put(key.toUpperCase(), value);
			return;
		}
		EORelationship r = e.relationshipNamed(key);
		if (r != null) {
			if (r.isToMany()) {
				NSMutableArray array = toMany$(r);
				array.setArray(value == null ? NSArray.EmptyArray : (Collection) value);
			} else {
				relationships$.put(r.name(), value);
				values$.put(r.foreignKeyColumn(), value == null ? null : ((EOCustomObject) value).primaryKey$());
			}
			return;
		}
		String column = key.toUpperCase();
		EORelationship owner = e.relationshipForForeignKey(column);
		if (owner != null) {
			relationships$.remove(owner.name());
		} else {
			checkColumn$(e, column, key);
		}
		if (column.equals(EOEntity.PrimaryKeyColumn) && editingContext$ != null && !same$(value, primaryKey$())) {
			editingContext$._primaryKeyChanged(this, primaryKey$(), value);
		}
		values$.put(column, value);
	}

	private static boolean same$(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private void checkColumn$(EOEntity e, String column, String key) {
		Map<String, ?> columns = e.attributesIfLoaded();
		if (columns == null && editingContext$ != null) {
			columns = e.attributes();
		}
		if (columns != null && !columns.containsKey(column)) {
			throw new NSKeyValueCoding.UnknownKeyException(e.name() + " has no attribute or relationship \"" + key + "\" (table "
					+ e.externalName() + " has no column " + column + ")", this, key);
		}
	}

	void willRead$() {
		if (editingContext$ != null) {
			editingContext$._processChangesFromOtherContexts();
			if (fault$) {
				editingContext$._fireFault(this);
			}
		}
	}

	private Object toOne$(EORelationship r) {
		if (relationships$.containsKey(r.name())) {
			return relationships$.get(r.name());
		}
		Object key = values$.get(r.foreignKeyColumn());
		if (key == null) {
			relationships$.put(r.name(), null);
			return null;
		}
		if (editingContext$ == null) {
			return null;
		}
		Object destination = editingContext$._objectForPrimaryKey(r.destinationEntity(), key);
		relationships$.put(r.name(), destination);
		return destination;
	}

	NSMutableArray toMany$(EORelationship r) {
		NSMutableArray array = (NSMutableArray) relationships$.get(r.name());
		if (array == null) {
			if (editingContext$ != null && snapshot$ != null) {
				array = new NSMutableArray(editingContext$._fetchToMany(this, r));
			} else {
				array = new NSMutableArray();
			}
			relationships$.put(r.name(), array);
			toManySnapshot$.put(r.name(), new ArrayList<Object>(array));
		}
		return array;
	}

	/** The value of a to-one relationship's foreign key: the resolved object's key, or the stored column. */
	Object foreignKey$(EORelationship r) {
		if (relationships$.containsKey(r.name())) {
			Object destination = relationships$.get(r.name());
			return destination == null ? null : ((EOCustomObject) destination).primaryKey$();
		}
		return values$.get(r.foreignKeyColumn());
	}

	private EORelationship relationship$(String key) {
		EORelationship r = entity() == null ? null : entity().relationshipNamed(key);
		if (r == null) {
			throw new NSKeyValueCoding.UnknownKeyException(entityName() + " has no relationship \"" + key + "\"", this, key);
		}
		return r;
	}

	// relationships

	public void addObjectToPropertyWithKey(Object eo, String key) {
		EORelationship r = relationship$(key);
		if (r.isToMany()) {
			willRead$();
			NSMutableArray array = toMany$(r);
			if (array.indexOfIdenticalObject(eo) < 0) {
				array.addObject(eo);
			}
		} else {
			takeStoredValueForKey(eo, key);
		}
	}

	public void removeObjectFromPropertyWithKey(Object eo, String key) {
		EORelationship r = relationship$(key);
		if (r.isToMany()) {
			willRead$();
			toMany$(r).removeIdenticalObject(eo);
		} else if (storedValueForKey(key) == eo) {
			takeStoredValueForKey(null, key);
		}
	}

	/** Sets or adds the object and updates the other side: the inverse to-many, to-one or many-to-many. */
	public void addObjectToBothSidesOfRelationshipWithKey(EORelationshipManipulation eo, String key) {
		EORelationship r = relationship$(key);
		EORelationship inverse = r.inverseRelationship();
		EOCustomObject other = (EOCustomObject) eo;
		if (!r.isToMany()) {
			EOCustomObject old = (EOCustomObject) storedValueForKey(key);
			if (old != null && old != other && inverse != null) {
				old.removeFromLoadedToMany$(this, inverse);
			}
			takeStoredValueForKey(other, key);
			if (other != null && inverse != null) {
				other.addToLoadedToMany$(this, inverse);
			}
			return;
		}
		addObjectToPropertyWithKey(other, key);
		if (inverse == null || other == null) {
			return;
		}
		if (inverse.isToMany()) {
			other.addObjectToPropertyWithKey(this, inverse.name());
		} else {
			EOCustomObject oldOwner = (EOCustomObject) other.storedValueForKey(inverse.name());
			if (oldOwner != null && oldOwner != this) {
				oldOwner.removeFromLoadedToMany$(other, r);
			}
			other.takeStoredValueForKey(this, inverse.name());
		}
	}

	public void removeObjectFromBothSidesOfRelationshipWithKey(EORelationshipManipulation eo, String key) {
		EORelationship r = relationship$(key);
		EORelationship inverse = r.inverseRelationship();
		EOCustomObject other = (EOCustomObject) eo;
		if (!r.isToMany()) {
			if (storedValueForKey(key) == other) {
				takeStoredValueForKey(null, key);
			}
			if (other != null && inverse != null) {
				other.removeFromLoadedToMany$(this, inverse);
			}
			return;
		}
		removeObjectFromPropertyWithKey(other, key);
		if (inverse == null || other == null) {
			return;
		}
		if (inverse.isToMany()) {
			other.removeObjectFromPropertyWithKey(this, inverse.name());
		} else if (other.storedValueForKey(inverse.name()) == this) {
			other.takeStoredValueForKey(null, inverse.name());
		}
	}

	public void addObjectsToBothSidesOfRelationshipWithKey(NSArray objects, String key) {
		if (objects != null) {
			for (Object o : new ArrayList<Object>(objects)) {
				addObjectToBothSidesOfRelationshipWithKey((EORelationshipManipulation) o, key);
			}
		}
	}

	/**
	 * The inverse side of a to-one: a one-to-many array is changed only when it was fetched (an array
	 * fetched later takes in-memory changes into account).
	 */
	private void addToLoadedToMany$(EOCustomObject eo, EORelationship toMany) {
		NSMutableArray array = (NSMutableArray) relationships$.get(toMany.name());
		if (array == null && snapshot$ == null) {
			// A new object has no rows to fetch later: its to-many is made now, to hold what is added before the save.
			array = toMany$(toMany);
		}
		if (array != null && array.indexOfIdenticalObject(eo) < 0) {
			array.addObject(eo);
		}
	}

	private void removeFromLoadedToMany$(EOCustomObject eo, EORelationship toMany) {
		NSMutableArray array = (NSMutableArray) relationships$.get(toMany.name());
		if (array != null) {
			array.removeIdenticalObject(eo);
		}
	}

	public String toString() {
		return "<" + (entityName() == null ? getClass().getSimpleName() : entityName()) + " " + values$.get(EOEntity.PrimaryKeyColumn) + ">";
	}
}
