// Stand-in for WebObjects EOAccess: convenience fetches, raw SQL and object transfer between editing contexts, written from this project's callers.
package com.webobjects.eoaccess;

import java.util.Enumeration;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

public class EOUtilities {

	/** Raised by objectMatchingKeyAndValue when several objects match. */
	public static class MoreThanOneException extends RuntimeException {
		public MoreThanOneException(String message) {
			super(message);
		}
	}

	public static NSArray objectsForEntityNamed(EOEditingContext ec, String entityName) {
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, null, null));
	}

	public static NSArray objectsMatchingKeyAndValue(EOEditingContext ec, String entityName, String key, Object value) {
		EOQualifier q = new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value == null ? NSKeyValueCoding.NullValue : value);
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, q, null));
	}

	/** The one object whose key has the value; EOObjectNotAvailableException when none, MoreThanOneException when several. */
	public static EOEnterpriseObject objectMatchingKeyAndValue(EOEditingContext ec, String entityName, String key, Object value) {
		NSArray found = objectsMatchingKeyAndValue(ec, entityName, key, value);
		if (found.count() == 0) {
			throw new EOObjectNotAvailableException("No " + entityName + " with " + key + " = " + value);
		}
		if (found.count() > 1) {
			throw new MoreThanOneException(found.count() + " objects of " + entityName + " with " + key + " = " + value);
		}
		return (EOEnterpriseObject) found.objectAtIndex(0);
	}

	/** The objects whose keys have all the values of the dictionary. */
	public static NSArray objectsMatchingValues(EOEditingContext ec, String entityName, NSDictionary values) {
		NSMutableArray qualifiers = new NSMutableArray();
		Enumeration keys = values.keyEnumerator();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			qualifiers.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, values.objectForKey(key)));
		}
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, new EOAndQualifier(qualifiers), null));
	}

	/** The object with the primary key (RECORDID); EOObjectNotAvailableException when there is no such row. */
	public static EOEnterpriseObject objectWithPrimaryKeyValue(EOEditingContext ec, String entityName, Object value) {
		EOEntity entity = EOModel.entityNamed(entityName);
		EOEnterpriseObject eo = ec.faultForGlobalID(new EOGlobalID(entityName, entity.rootEntity().name(), value), ec);
		if (eo == null) {
			throw new EOObjectNotAvailableException("No " + entityName + " with primary key " + value);
		}
		return eo;
	}

	/** The same object in another editing context (the object itself when it is there already). */
	public static EOEnterpriseObject localInstanceOfObject(EOEditingContext ec, EOEnterpriseObject eo) {
		if (eo == null || eo.editingContext() == ec) {
			return eo;
		}
		if (eo.editingContext() != null && eo.editingContext().insertedObjects().containsObject(eo)) {
			throw new IllegalStateException("localInstanceOfObject: " + eo + " is not saved yet");
		}
		// the key is read without touching the other editing context (it may be another thread's)
		EOGlobalID gid = eo.editingContext() != null ? eo.editingContext().globalIDForObject(eo) : null;
		Object key = gid != null ? gid.keyValue() : eo.storedValueForKey(EOEntity.PrimaryKeyAttribute);
		return objectWithPrimaryKeyValue(ec, eo.entityName(), key);
	}

	public static NSArray localInstancesOfObjects(EOEditingContext ec, NSArray objects) {
		NSMutableArray result = new NSMutableArray();
		if (objects != null) {
			for (Object o : objects) {
				result.addObject(localInstanceOfObject(ec, (EOEnterpriseObject) o));
			}
		}
		return result.immutableClone();
	}

	/**
	 * Runs the SQL (as given) on the model's database; each row is an NSMutableDictionary keyed by the
	 * given keys in column order, or by the column labels, in upper case ("count" gives "COUNT");
	 * SQL NULL is NSKeyValueCoding.NullValue.
	 */
	public static NSArray rawRowsForSQL(EOEditingContext ec, String modelName, String sql, NSArray keys) {
		return EODatabaseContext.defaultContext().rawRowsForSQL(sql, keys);
	}

	/** The object of the entity for a raw row holding its primary key (RECORDID or recordID). */
	public static EOEnterpriseObject objectFromRawRow(EOEditingContext ec, String entityName, NSDictionary row) {
		Object key = row.objectForKey(EOEntity.PrimaryKeyColumn);
		if (key == null) {
			key = row.objectForKey(EOEntity.PrimaryKeyAttribute);
		}
		if (key == null || key == NSKeyValueCoding.NullValue) {
			throw new IllegalArgumentException("objectFromRawRow: the row has no RECORDID: " + row);
		}
		return objectWithPrimaryKeyValue(ec, entityName, key);
	}

	/** {"recordID" = the object's RECORDID}. */
	public static NSDictionary primaryKeyForObject(EOEditingContext ec, EOEnterpriseObject eo) {
		return new NSDictionary(eo.storedValueForKey(EOEntity.PrimaryKeyAttribute), EOEntity.PrimaryKeyAttribute);
	}
}
