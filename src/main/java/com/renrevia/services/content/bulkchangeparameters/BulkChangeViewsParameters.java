/*
 * Holds the view IDs to add and remove and the workflow-bypass flag for a bulk view change. It
 * adds two list elements and one value element to the shared XML form. The setters turn null into
 * the empty array, and readValues goes through them so absent lists read back as empty. fromXML
 * fills a new instance through the shared parse.
 */
package com.renrevia.services.content.bulkchangeparameters;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.webobjects.foundation.NSArray;

import java.util.Map;

/**
 * Parameters of a bulk view change: the views to add and to remove, whether workflow is
 * bypassed and the record published directly, the repository, the content channel and the locales.
 */
public class BulkChangeViewsParameters extends AbstractBulkChangeParameters implements IMultipleSelectedLocalesParameters
{
	private NSArray<String> viewIDsToAdd = NSArray.EmptyArray;
	private NSArray<String> viewIDsToRemove = NSArray.EmptyArray;
	private boolean bypassWorkflowAndPublish = false;

	public NSArray<String> getViewIDsToAdd()
	{
		return viewIDsToAdd;
	}

	public void setViewIDsToAdd(NSArray<String> ids)
	{
		// Keeps the field non-null, so appendList writes the element even when no views were
		// chosen.
		this.viewIDsToAdd = (ids == null ? NSArray.EmptyArray : ids);
	}

	public NSArray<String> getViewIDsToRemove()
	{
		return viewIDsToRemove;
	}

	public void setViewIDsToRemove(NSArray<String> ids)
	{
		this.viewIDsToRemove = (ids == null ? NSArray.EmptyArray : ids);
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
		appendList(xml, "viewIDsToAdd", viewIDsToAdd);
		appendList(xml, "viewIDsToRemove", viewIDsToRemove);
		// Always written as "true" or "false", since the boxed primitive is never null.
		appendValue(xml, "bypassWorkflowAndPublish", Boolean.valueOf(bypassWorkflowAndPublish));
	}

	@Override
	protected void readValues(Map<String, String> values, Map<String, NSArray<String>> lists)
	{
		super.readValues(values, lists);
		setViewIDsToAdd(lists.get("viewIDsToAdd"));
		setViewIDsToRemove(lists.get("viewIDsToRemove"));
		// A missing or unrecognised value parses as false, meaning the changes go through
		// workflow.
		bypassWorkflowAndPublish = Boolean.parseBoolean(values.get("bypassWorkflowAndPublish"));
	}

	/**
	 * Reads parameters stored by {@link #toXML()}.
	 */
	public static BulkChangeViewsParameters fromXML(String xml) throws CVXMLException
	{
		return parse(new BulkChangeViewsParameters(), xml);
	}
}
