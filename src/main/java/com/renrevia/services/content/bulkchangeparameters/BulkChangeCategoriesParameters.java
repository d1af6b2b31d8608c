/*
 * Holds the category IDs to add and remove and the workflow-bypass flag for a bulk category
 * change. It extends the shared XML form with two list elements and one value element. Both ID
 * arrays are kept non-null by their setters, which readValues also uses so a missing list reads
 * back as empty. fromXML fills a new instance through the shared parse.
 */
package com.renrevia.services.content.bulkchangeparameters;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.webobjects.foundation.NSArray;

import java.util.Map;

/**
 * Parameters of a bulk category change: the categorys to add and to remove, whether workflow is
 * bypassed and the record published directly, the repository, the content channel and the locales.
 */
public class BulkChangeCategoriesParameters extends AbstractBulkChangeParameters implements IMultipleSelectedLocalesParameters
{
	private NSArray<String> categoryIDsToAdd = NSArray.EmptyArray;
	private NSArray<String> categoryIDsToRemove = NSArray.EmptyArray;
	private boolean bypassWorkflowAndPublish = false;

	public NSArray<String> getCategoryIDsToAdd()
	{
		return categoryIDsToAdd;
	}

	public void setCategoryIDsToAdd(NSArray<String> ids)
	{
		// null becomes the empty array, so appendList always writes this list and callers need no
		// null check.
		this.categoryIDsToAdd = (ids == null ? NSArray.EmptyArray : ids);
	}

	public NSArray<String> getCategoryIDsToRemove()
	{
		return categoryIDsToRemove;
	}

	public void setCategoryIDsToRemove(NSArray<String> ids)
	{
		this.categoryIDsToRemove = (ids == null ? NSArray.EmptyArray : ids);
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
		appendList(xml, "categoryIDsToAdd", categoryIDsToAdd);
		appendList(xml, "categoryIDsToRemove", categoryIDsToRemove);
		// Boxed so that appendValue writes "true" or "false"; a primitive is never null, so this
		// element is always written.
		appendValue(xml, "bypassWorkflowAndPublish", Boolean.valueOf(bypassWorkflowAndPublish));
	}

	@Override
	protected void readValues(Map<String, String> values, Map<String, NSArray<String>> lists)
	{
		super.readValues(values, lists);
		setCategoryIDsToAdd(lists.get("categoryIDsToAdd"));
		setCategoryIDsToRemove(lists.get("categoryIDsToRemove"));
		// Boolean.parseBoolean gives false for a missing element or any text other than "true"
		// (case ignored), so XML without the flag reads as not bypassing workflow.
		bypassWorkflowAndPublish = Boolean.parseBoolean(values.get("bypassWorkflowAndPublish"));
	}

	/**
	 * Reads parameters stored by {@link #toXML()}.
	 */
	public static BulkChangeCategoriesParameters fromXML(String xml) throws CVXMLException
	{
		return parse(new BulkChangeCategoriesParameters(), xml);
	}
}
