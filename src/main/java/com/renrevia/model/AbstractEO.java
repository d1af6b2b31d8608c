package com.renrevia.model;

import java.util.Enumeration;

import com.renrevia.foundation.exceptions.CVDatabaseException;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Base class of every entity of the model. Records are keyed by a String GUID held in the
 * attribute "recordID" (column RECORDID); booleans are stored as "Y"/"N".
 */
public abstract class AbstractEO extends EOGenericRecord
{
	public static final String RECORD_ID = "recordID";

	/** The name of the model that raw SQL is run against. */
	public static String modelName()
	{
		return "Renrevia";
	}

	public static String yes()
	{
		return "Y";
	}

	public static String no()
	{
		return "N";
	}

	/** The primary key attribute, for qualifiers and sort orderings on any entity. */
	public static String recordIDNonClassKey()
	{
		return RECORD_ID;
	}

	public String guid()
	{
		return (String) storedValueForKey(RECORD_ID);
	}

	public void setRecordID(String value)
	{
		takeStoredValueForKey(value, RECORD_ID);
	}

	public static EOQualifier equalsQualifier(String key, Object value)
	{
		return new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value);
	}

	public static EOQualifier notEqualsQualifier(String key, Object value)
	{
		return new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorNotEqual, value);
	}

	/** A qualifier matching records whose key equals one of the values. */
	public static EOQualifier orQualifierForKeyAndArray(String key, NSArray values)
	{
		NSMutableArray qualifiers = new NSMutableArray();
		for (int i = 0; values != null && i < values.count(); i++)
			qualifiers.addObject(equalsQualifier(key, values.objectAtIndex(i)));
		return new EOOrQualifier(qualifiers);
	}

	/** The record of the entity with the given GUID, or null when there is none. */
	public static AbstractEO objectForID(EOEditingContext ec, String entityName, String guid) throws CVDatabaseException
	{
		if (guid == null)
			return null;
		NSArray found = fetchCheckedWithQualifier(ec, entityName, equalsQualifier(RECORD_ID, guid), 1);
		return found.count() > 0 ? (AbstractEO) found.objectAtIndex(0) : null;
	}

	/** As objectForID, for the model's own use where a database failure stays a runtime exception. */
	protected static AbstractEO recordForID(EOEditingContext ec, String entityName, String guid)
	{
		if (guid == null)
			return null;
		NSArray found = fetchWithQualifier(ec, entityName, equalsQualifier(RECORD_ID, guid), 1);
		return found.count() > 0 ? (AbstractEO) found.objectAtIndex(0) : null;
	}

	/** The records of the entity with the given GUIDs, in the order of the GUIDs; unknown GUIDs are skipped. */
	public static NSArray objectsForIDs(EOEditingContext ec, String entityName, NSArray guids)
	{
		NSMutableArray result = new NSMutableArray();
		if (guids != null)
		{
			for (int i = 0; i < guids.count(); i++)
			{
				AbstractEO eo = recordForID(ec, entityName, (String) guids.objectAtIndex(i));
				if (eo != null)
					result.addObject(eo);
			}
		}
		return result;
	}

	public static NSArray fetchWithQualifier(EOEditingContext ec, String entityName, EOQualifier qualifier)
	{
		return fetch(ec, entityName, qualifier, null, false, 0);
	}

	public static NSArray fetchWithQualifier(EOEditingContext ec, String entityName, EOQualifier qualifier, int fetchLimit)
	{
		return fetch(ec, entityName, qualifier, null, false, fetchLimit);
	}

	public static NSArray fetchWithQualifierAndSortOrdering(EOEditingContext ec, String entityName, EOQualifier qualifier, NSArray sortOrderings)
	{
		return fetch(ec, entityName, qualifier, sortOrderings, false, 0);
	}

	/** Fetches sorted by the orderings, or by the default key when none are given. */
	protected static NSArray fetchSorted(EOEditingContext ec, String entity, EOQualifier qualifier, NSArray orderings, String defaultKey, boolean descending)
	{
		if (orderings == null || orderings.count() == 0)
			orderings = new NSArray(EOSortOrdering.sortOrderingWithKey(defaultKey, descending ? EOSortOrdering.CompareDescending : EOSortOrdering.CompareAscending));
		return fetchWithQualifierAndSortOrdering(ec, entity, qualifier, orderings);
	}

	/** The qualifiers joined with and. */
	protected static EOQualifier and(Object... qualifiers)
	{
		return new EOAndQualifier(new NSArray(qualifiers));
	}

	/**
	 * Fetches the entity's records with all options (a fetch limit of 0 or less means no limit);
	 * a failure of the database becomes a CVDatabaseException.
	 */
	public static NSArray fetchWithQualifierAndSortOrdering(EOEditingContext ec, String entityName, EOQualifier qualifier, NSArray sortOrderings, boolean usesDistinct, int fetchLimit)
			throws CVDatabaseException
	{
		return fetchCheckedWithQualifierAndSortOrdering(ec, entityName, qualifier, sortOrderings, usesDistinct, fetchLimit);
	}

	/**
	 * As fetchWithQualifierAndSortOrdering, for the model's own use where a database failure stays
	 * a runtime exception.
	 */
	protected static NSArray fetchRecords(EOEditingContext ec, String entityName, EOQualifier qualifier, NSArray sortOrderings, boolean usesDistinct, int fetchLimit)
	{
		return fetch(ec, entityName, qualifier, sortOrderings, usesDistinct, fetchLimit);
	}

	/** Fetches the entity's records; a fetch limit of 0 or less means no limit. */
	private static NSArray fetch(EOEditingContext ec, String entityName, EOQualifier qualifier, NSArray sortOrderings, boolean usesDistinct, int fetchLimit)
	{
		EOFetchSpecification spec = new EOFetchSpecification(entityName, qualifier, sortOrderings);
		spec.setUsesDistinct(usesDistinct);
		if (fetchLimit > 0)
			spec.setFetchLimit(fetchLimit);
		return ec.objectsWithFetchSpecification(spec);
	}

	/** As fetchWithQualifier; a failure of the database becomes a CVDatabaseException. */
	protected static NSArray fetchCheckedWithQualifier(EOEditingContext ec, String entityName, EOQualifier qualifier) throws CVDatabaseException
	{
		return fetchCheckedWithQualifierAndSortOrdering(ec, entityName, qualifier, null, false, 0);
	}

	protected static NSArray fetchCheckedWithQualifier(EOEditingContext ec, String entityName, EOQualifier qualifier, int fetchLimit) throws CVDatabaseException
	{
		return fetchCheckedWithQualifierAndSortOrdering(ec, entityName, qualifier, null, false, fetchLimit);
	}

	protected static NSArray fetchCheckedWithQualifierAndSortOrdering(EOEditingContext ec, String entityName, EOQualifier qualifier, NSArray sortOrderings)
			throws CVDatabaseException
	{
		return fetchCheckedWithQualifierAndSortOrdering(ec, entityName, qualifier, sortOrderings, false, 0);
	}

	protected static NSArray fetchCheckedWithQualifierAndSortOrdering(EOEditingContext ec, String entityName, EOQualifier qualifier, NSArray sortOrderings,
			boolean usesDistinct, int fetchLimit) throws CVDatabaseException
	{
		try
		{
			return fetch(ec, entityName, qualifier, sortOrderings, usesDistinct, fetchLimit);
		}
		catch (RuntimeException e)
		{
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("Fetch of " + entityName + " failed for qualifier " + qualifier);
			throw exception;
		}
	}

	/** The GUIDs of the given records, in their order. */
	public static NSArray<String> recordIDsForAbstractEOs(NSArray eos)
	{
		NSMutableArray<String> result = new NSMutableArray<String>();
		if (eos != null)
		{
			for (int i = 0; i < eos.count(); i++)
				result.addObject(((AbstractEO) eos.objectAtIndex(i)).guid());
		}
		return result;
	}

	/** The list without repeated records, keeping the first occurrence of each. */
	public static NSArray uniqueEOsFromList(NSArray eos)
	{
		NSMutableArray result = new NSMutableArray();
		if (eos != null)
		{
			Enumeration e = eos.objectEnumerator();
			while (e.hasMoreElements())
			{
				Object eo = e.nextElement();
				if (!result.containsObject(eo))
					result.addObject(eo);
			}
		}
		return result;
	}

	/**
	 * Deletes the records this one owns (its localized resources and other dependents) and
	 * removes it from its many-to-many relationships, so that it can then be deleted itself.
	 */
	public void prepareForDeletion() throws CVDatabaseException
	{
		try
		{
			removeDependents();
		}
		catch (RuntimeException e)
		{
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("Unable to prepare " + entityName() + " " + guid() + " for deletion");
			throw exception;
		}
	}

	/** The work of prepareForDeletion, for the model's own use. */
	protected void removeDependents()
	{
		EOEditingContext ec = editingContext();
		String[] owned = ownedRelationshipKeys();
		for (int k = 0; k < owned.length; k++)
		{
			NSArray dependents = toManyCopy(owned[k]);
			for (int i = 0; i < dependents.count(); i++)
			{
				AbstractEO dependent = (AbstractEO) dependents.objectAtIndex(i);
				dependent.removeDependents();
				removeObjectFromBothSidesOfRelationshipWithKey(dependent, owned[k]);
				if (ec != null)
					ec.deleteObject(dependent);
			}
		}
		String[] joined = joinedRelationshipKeys();
		for (int k = 0; k < joined.length; k++)
		{
			NSArray related = toManyCopy(joined[k]);
			for (int i = 0; i < related.count(); i++)
				removeObjectFromBothSidesOfRelationshipWithKey((AbstractEO) related.objectAtIndex(i), joined[k]);
		}
	}

	/** The to-many relationships whose records are deleted with this one. */
	protected String[] ownedRelationshipKeys()
	{
		return new String[0];
	}

	/** The many-to-many relationships that are cleared when this record is deleted. */
	protected String[] joinedRelationshipKeys()
	{
		return new String[0];
	}

	private NSArray toManyCopy(String key)
	{
		NSArray values = (NSArray) storedValueForKey(key);
		return values == null ? NSArray.EmptyArray : new NSArray(values);
	}

	/** Makes the to-many relationship hold exactly the given records (on both sides). */
	protected void replaceToManyWith(String key, NSArray values)
	{
		NSArray current = toManyCopy(key);
		for (int i = 0; i < current.count(); i++)
		{
			if (values == null || !values.containsObject(current.objectAtIndex(i)))
				removeObjectFromBothSidesOfRelationshipWithKey((AbstractEO) current.objectAtIndex(i), key);
		}
		for (int i = 0; values != null && i < values.count(); i++)
		{
			if (!current.containsObject(values.objectAtIndex(i)))
				addObjectToBothSidesOfRelationshipWithKey((AbstractEO) values.objectAtIndex(i), key);
		}
	}

	protected boolean isYes(String key)
	{
		Object value = storedValueForKey(key);
		return value != null && yes().equalsIgnoreCase(value.toString().trim());
	}

	protected void setYes(boolean value, String key)
	{
		takeStoredValueForKey(value ? yes() : no(), key);
	}
}
