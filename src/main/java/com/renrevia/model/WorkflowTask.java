package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * Entity WorkflowTask (table TASK).
 */
public class WorkflowTask extends ContentTask
{
	public static String eoEntityName()
	{
		return "WorkflowTask";
	}

	public WorkflowStep workflowStep()
	{
		return (WorkflowStep) storedValueForKey("workflowStep");
	}

	/** The open, unassigned tasks of this kind the user may take (see Task.openTasksOfEntity). */
	public static NSArray openTasksForUser(EOEditingContext ec, Site repository, NSArray channelPrivileges, NSArray views, NSArray steps, NSArray skills,
			NSArray locales, boolean assignedOnly, boolean skillsOn, Site view, Locale locale, ContentChannel channel)
	{
		return openTasksOfEntity(eoEntityName(), ec, repository, channelPrivileges, views, steps, skills, locales, skillsOn, view, locale, channel);
	}

	/** The open workflow tasks of the document version. */
	public static NSArray openTaskForRecord(ContentText contentText)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("contentText = %@ and status < %@", new NSArray(new Object[] { contentText, Integer.valueOf(STATUS_IGNORED) }));
		return fetchWithQualifier(contentText.editingContext(), eoEntityName(), q);
	}
}
