package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Entity ReviewDateTask (table TASK).
 */
public class ReviewDateTask extends ContentTask
{
	public static String eoEntityName()
	{
		return "ReviewDateTask";
	}

	/** The open, unassigned tasks of this kind the user may take (see Task.openTasksOfEntity). */
	public static NSArray openTasksForUser(EOEditingContext ec, Site repository, NSArray channelPrivileges, NSArray views, NSArray skills, NSArray locales,
			boolean assignedOnly, boolean skillsOn, Site view, Locale locale, ContentChannel channel)
	{
		return openTasksOfEntity(eoEntityName(), ec, repository, channelPrivileges, views, null, skills, locales, skillsOn, view, locale, channel);
	}
}
