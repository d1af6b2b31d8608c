/*
 * Locale resource row of a schema attribute; schemaAttributeKey gives the key of its relationship
 * to that attribute.
 */
package com.renrevia.model;

/**
 * Entity XMLSchemaAttributeResource (table SCHEMAATTRIBUTERESOURCE).
 */
public class XMLSchemaAttributeResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "XMLSchemaAttributeResource";
	}

	public static String schemaAttributeKey()
	{
		return "schemaAttribute";
	}
}
