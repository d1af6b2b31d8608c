package com.renrevia.services.notification.templates;

import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.webobjects.foundation.NSArray;

/**
 * The notification of a task: sent to the user a task is assigned to, or to the users who may
 * take an unassigned task.
 */
public class TaskNotificationTemplate extends AbstractNotificationTemplate
{
	/** Tokens: the task, the document it is about, the user it is assigned to, and a link. */
	private static final NSArray<String> KEYS = new NSArray<String>(new String[] { "TASKID", "TASKNAME", "DOCUMENTID", "LOCALE",
			"ASSIGNEE", "COMMENTS", "REPOSITORY", "URL" });

	public TaskNotificationTemplate(int type, String name, Site site, Locale locale)
	{
		super(type, name, site, locale);
	}

	protected NSArray<String> replacementKeys()
	{
		return KEYS;
	}
}
