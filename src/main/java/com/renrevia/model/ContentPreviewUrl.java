package com.renrevia.model;

/**
 * Entity ContentPreviewUrl (table CONTENTPREVIEWURL).
 */
public class ContentPreviewUrl extends DatedEO
{
	public static String eoEntityName()
	{
		return "ContentPreviewUrl";
	}

	public String name()
	{
		return (String) storedValueForKey("name");
	}

	public void setName(String value)
	{
		takeStoredValueForKey(value, "name");
	}

	public String url()
	{
		return (String) storedValueForKey("url");
	}

	public void setUrl(String value)
	{
		takeStoredValueForKey(value, "url");
	}

	public static String contentChannelKey()
	{
		return "contentChannel";
	}

	/**
	 * The preview address for the version: $DOCUMENTID$, $LOCALE$ and $CONTENTTEXTID$ in the
	 * address are replaced by the version's document id, locale code and GUID.
	 */
	public String urlPreserveIQSession(ContentText contentText)
	{
		String url = url() == null ? "" : url();
		url = url.replace("$DOCUMENTID$", contentText.documentID() == null ? "" : contentText.documentID());
		url = url.replace("$LOCALE$", contentText.locale() == null ? "" : contentText.locale().localeCode());
		return url.replace("$CONTENTTEXTID$", contentText.guid() == null ? "" : contentText.guid());
	}
}
