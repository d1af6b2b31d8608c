package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * Entity TranslationTask (table TASK).
 */
public class TranslationTask extends ContentTask
{
	public static String eoEntityName()
	{
		return "TranslationTask";
	}

	/** Deletes the translation tasks of the request and the request itself (saved by the caller). */
	public static void deleteTaskAndContentLocaleRequest(EOEditingContext ec, ContentLocaleRequest request)
	{
		NSArray tasks = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("contentLocaleRequest", request));
		for (int i = 0; i < tasks.count(); i++)
		{
			TranslationTask task = (TranslationTask) tasks.objectAtIndex(i);
			task.removeDependents();
			ec.deleteObject(task);
		}
		request.removeDependents();
		ec.deleteObject(request);
	}

	/** The open, unassigned tasks of this kind the user may take (see Task.openTasksOfEntity). */
	public static NSArray openTasksForUser(EOEditingContext ec, Site repository, NSArray channelPrivileges, NSArray views, NSArray skills, NSArray locales,
			boolean assignedOnly, boolean skillsOn, Site view, Locale locale, ContentChannel channel)
	{
		return openTasksOfEntity(eoEntityName(), ec, repository, channelPrivileges, views, null, skills, locales, skillsOn, view, locale, channel);
	}

	/** Closes the open translation tasks of the request, as done by the user. */
	public static void clearTasksForContentLocaleRequest(ContentLocaleRequest request, UserInformation user)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("contentLocaleRequest = %@ and status < %@", new NSArray(new Object[] { request, Integer.valueOf(STATUS_IGNORED) }));
		NSArray tasks = fetchWithQualifier(request.editingContext(), eoEntityName(), q);
		for (int i = 0; i < tasks.count(); i++)
			((Task) tasks.objectAtIndex(i)).closeTask(user, "");
	}
}
