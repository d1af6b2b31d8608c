/*
 * Locale resource record of a Tag, created by Tag.newResource and kept under Tag's "tagResources"
 * key.
 */
package com.renrevia.model;

/**
 * Entity TagResource (table TAGRESOURCE).
 */
public class TagResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "TagResource";
	}

	public static String tagKey()
	{
		return "tag";
	}
}
