package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * Entity DBForumModerationTask (table TASK).
 */
public class DBForumModerationTask extends Task
{
	public static String eoEntityName()
	{
		return "DBForumModerationTask";
	}

	public DBForum forum()
	{
		return (DBForum) storedValueForKey("forum");
	}

	public DBTopic topic()
	{
		return (DBTopic) storedValueForKey("topic");
	}

	public DBMessage message()
	{
		return (DBMessage) storedValueForKey("message");
	}

	private static NSArray openTasksFor(String key, AbstractEO record)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat(key + " = %@ and status < %@", new NSArray(new Object[] { record, Integer.valueOf(STATUS_IGNORED) }));
		return fetchWithQualifier(record.editingContext(), eoEntityName(), q);
	}

	/** The open moderation task of the message, or null. */
	public static DBForumModerationTask taskAssignedToMessage(DBMessage message)
	{
		NSArray tasks = openTasksFor("message", message);
		return tasks.count() > 0 ? (DBForumModerationTask) tasks.objectAtIndex(0) : null;
	}

	/** The open moderation task of the topic, or null. */
	public static DBForumModerationTask taskAssignedToTopic(DBTopic topic)
	{
		NSArray tasks = openTasksFor("topic", topic);
		return tasks.count() > 0 ? (DBForumModerationTask) tasks.objectAtIndex(0) : null;
	}

	/** Closes the open moderation tasks of the message, as done by the user. */
	public static void clearTasksForIMessage(DBMessage message, UserInformation user)
	{
		closeAll(openTasksFor("message", message), user);
	}

	/** Closes the open moderation tasks of the topic, as done by the user. */
	public static void clearTasksForIMessage(DBTopic topic, UserInformation user)
	{
		closeAll(openTasksFor("topic", topic), user);
	}

	private static void closeAll(NSArray tasks, UserInformation user)
	{
		for (int i = 0; i < tasks.count(); i++)
			((Task) tasks.objectAtIndex(i)).closeTask(user, "");
	}

	/** The open, unassigned moderation tasks of the repository in the locales (and, when given, the locale). */
	public static NSArray openTasksForUsers(EOEditingContext ec, Site repository, NSArray views, NSArray skills, boolean assignedOnly, boolean skillsOn,
			NSArray locales, Site view, Locale locale)
	{
		return openTasksOfEntity(eoEntityName(), ec, repository, null, views, null, skills, locales, skillsOn, view, locale, null);
	}
}
