/*
 * Exposes a stored record that ties one content channel to one privilege, and reads both through
 * the entity's key-value storage.
 */
package com.renrevia.model;

/**
 * Entity ContentChannelPrivilege (table CONTENTCHANNELPRIVILEGE).
 */
public class ContentChannelPrivilege extends DatedEO
{
	public static String eoEntityName()
	{
		return "ContentChannelPrivilege";
	}

	public ContentChannel contentChannel()
	{
		return (ContentChannel) storedValueForKey("contentChannel");
	}

	public Privilege privilege()
	{
		return (Privilege) storedValueForKey("privilege");
	}
}
