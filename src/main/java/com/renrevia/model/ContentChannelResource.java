/*
 * Supplies the entity name and the contentChannel key for a channel resource record held per
 * locale.
 */
package com.renrevia.model;

/**
 * Entity ContentChannelResource (table CONTENTCHANNELRESOURCE).
 */
public class ContentChannelResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "ContentChannelResource";
	}

	public static String contentChannelKey()
	{
		return "contentChannel";
	}
}
