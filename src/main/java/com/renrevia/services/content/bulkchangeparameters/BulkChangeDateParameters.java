package com.renrevia.services.content.bulkchangeparameters;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Map;

/**
 * Parameters of a bulk display start or end date change: the new date, whether workflow is
 * bypassed and the record published directly, the repository, the content channel and the locales.
 */
public class BulkChangeDateParameters extends AbstractBulkChangeParameters implements IMultipleSelectedLocalesParameters
{
	private NSTimestamp timestamp = null;
	private boolean bypassWorkflowAndPublish = false;

	public NSTimestamp getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(NSTimestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public boolean isBypassWorkflowAndPublish()
	{
		return bypassWorkflowAndPublish;
	}

	public void setBypassWorkflowAndPublish(boolean bypassWorkflowAndPublish)
	{
		this.bypassWorkflowAndPublish = bypassWorkflowAndPublish;
	}

	@Override
	protected void appendValues(StringBuilder xml)
	{
		super.appendValues(xml);
		appendValue(xml, "timestamp", timestamp);
		appendValue(xml, "bypassWorkflowAndPublish", Boolean.valueOf(bypassWorkflowAndPublish));
	}

	@Override
	protected void readValues(Map<String, String> values, Map<String, NSArray<String>> lists)
	{
		super.readValues(values, lists);
		timestamp = timestampValue(values.get("timestamp"));
		bypassWorkflowAndPublish = Boolean.parseBoolean(values.get("bypassWorkflowAndPublish"));
	}

	/**
	 * Reads parameters stored by {@link #toXML()}.
	 */
	public static BulkChangeDateParameters fromXML(String xml) throws CVXMLException
	{
		return parse(new BulkChangeDateParameters(), xml);
	}
}
