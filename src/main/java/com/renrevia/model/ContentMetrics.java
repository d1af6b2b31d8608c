/*
 * Holds an access counter and a last-accessed time tied to a document and a tag; countAsInt reads
 * the counter as a primitive int.
 */
package com.renrevia.model;

import com.webobjects.foundation.NSTimestamp;

/**
 * Entity ContentMetrics (table CONTENTMETRICS).
 */
public class ContentMetrics extends DatedEO
{
	public static String eoEntityName()
	{
		return "ContentMetrics";
	}

	public void setCount(Integer value)
	{
		takeStoredValueForKey(value, "count");
	}

	public NSTimestamp lastAccessed()
	{
		return (NSTimestamp) storedValueForKey("lastAccessed");
	}

	public void setLastAccessed(NSTimestamp value)
	{
		takeStoredValueForKey(value, "lastAccessed");
	}

	public Content content()
	{
		return (Content) storedValueForKey("content");
	}

	public Tag tag()
	{
		return (Tag) storedValueForKey("tag");
	}

	public int countAsInt()
	{
		Integer count = (Integer) storedValueForKey("count");
		// A count that was never stored reads as 0, so callers can increment it without a null
		// check.
		return count == null ? 0 : count.intValue();
	}
}
