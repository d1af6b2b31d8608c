package com.renrevia.model;

/**
 * Entity UserProperty (table USERPROPERTY): a user's extended properties, the XML of one user schema.
 * The user pages handle them as XMLProperty.
 */
public class UserProperty extends XMLProperty
{
	public static String eoEntityName()
	{
		return "UserProperty";
	}

	public XMLSchema schema()
	{
		return (XMLSchema) storedValueForKey("schema");
	}
}
