/*
 * Localized resource row of a workflow step; workflowStepKey names its link back.
 */
package com.renrevia.model;

/**
 * Entity WorkflowStepResource (table WORKFLOWSTEPRESOURCE).
 */
public class WorkflowStepResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "WorkflowStepResource";
	}

	public static String workflowStepKey()
	{
		return "workflowStep";
	}
}
