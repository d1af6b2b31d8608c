/*
 * Maps an XMLAttributeUserGroup row: a Tag with an isDefault yes/no flag read through isYes.
 */
package com.renrevia.model;

/**
 * Entity XMLAttributeUserGroup (table XMLATTRIBUTEUSERGROUP).
 */
public class XMLAttributeUserGroup extends DatedEO
{
	public static String eoEntityName()
	{
		return "XMLAttributeUserGroup";
	}

	public boolean isDefault()
	{
		return isYes("isDefault");
	}

	public Tag tag()
	{
		return (Tag) storedValueForKey("tag");
	}
}
