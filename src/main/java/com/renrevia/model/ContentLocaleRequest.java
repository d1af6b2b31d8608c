/*
 * Reads a document's translation request: the requested major and minor version, the date it was
 * translated and the target locale. Callers can also set the active-request flag.
 */
package com.renrevia.model;

import com.webobjects.foundation.NSTimestamp;

/**
 * Entity ContentLocaleRequest (table CONTENTLOCALEREQUEST).
 */
public class ContentLocaleRequest extends DatedEO
{
	public static String eoEntityName()
	{
		return "ContentLocaleRequest";
	}

	public Integer requestMajorVersion()
	{
		return (Integer) storedValueForKey("requestMajorVersion");
	}

	public Integer requestMinorVersion()
	{
		return (Integer) storedValueForKey("requestMinorVersion");
	}

	public void setActiveRequest(String value)
	{
		takeStoredValueForKey(value, "activeRequest");
	}

	public NSTimestamp dateTranslated()
	{
		return (NSTimestamp) storedValueForKey("dateTranslated");
	}

	public Locale locale()
	{
		return (Locale) storedValueForKey("locale");
	}

	/** "major.minor" of the requested version. */
	public String prettyPrintRequestVersion()
	{
		// A missing part prints as 0, so major 3 with no minor gives "3.0", and neither gives
		// "0.0".
		return (requestMajorVersion() == null ? "0" : requestMajorVersion().toString()) + "." + (requestMinorVersion() == null ? "0" : requestMinorVersion().toString());
	}
}
