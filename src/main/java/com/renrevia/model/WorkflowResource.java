/*
 * Localized resource row of a workflow; workflowKey names its link back.
 */
package com.renrevia.model;

/**
 * Entity WorkflowResource (table WORKFLOWRESOURCE).
 */
public class WorkflowResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "WorkflowResource";
	}

	public static String workflowKey()
	{
		return "workflow";
	}
}
