package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Entity SecuredAppItem (table SECUREDAPPITEM).
 */
public class SecuredAppItem extends DatedEO
{
	public static String eoEntityName()
	{
		return "SecuredAppItem";
	}

	public String className()
	{
		return (String) storedValueForKey("className");
	}

	public void setClassName(String value)
	{
		takeStoredValueForKey(value, "className");
	}

	public String classMethod()
	{
		return (String) storedValueForKey("classMethod");
	}

	public void setClassMethod(String value)
	{
		takeStoredValueForKey(value, "classMethod");
	}

	public NSArray<SecuredActivity> securedActivities()
	{
		return (NSArray<SecuredActivity>) storedValueForKey("securedActivities");
	}

	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "securedActivities" };
	}

	/** All items, in a mutable array (ListACL sorts it in place). */
	public static NSArray allSecuredAppItems(EOEditingContext ec)
	{
		return new com.webobjects.foundation.NSMutableArray(fetchWithQualifier(ec, eoEntityName(), null));
	}

	/** Makes the item guarded by exactly the given activities. */
	public void setSecuredActivities(NSArray activities)
	{
		replaceToManyWith("securedActivities", activities);
	}
}
