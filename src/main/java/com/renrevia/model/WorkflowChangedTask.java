package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Entity WorkflowChangedTask (table TASK).
 */
public class WorkflowChangedTask extends ContentTask
{
	public static String eoEntityName()
	{
		return "WorkflowChangedTask";
	}

	public WorkflowStep workflowStep()
	{
		return (WorkflowStep) storedValueForKey("workflowStep");
	}

	/** The open, unassigned tasks of this kind the user may take (see Task.openTasksOfEntity). */
	public static NSArray openTasksForUser(EOEditingContext ec, Site repository, NSArray channelPrivileges, NSArray views, NSArray skills,
			boolean assignedOnly, boolean skillsOn, Site view, Locale locale, ContentChannel channel)
	{
		return openTasksOfEntity(eoEntityName(), ec, repository, channelPrivileges, views, null, skills, null, skillsOn, view, locale, channel);
	}
}
