/*
 * Task entity whose one helper moves every one of a user's tasks with a status numerically below
 * STATUS_IGNORED to STATUS_CLOSED.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * Entity InactiveAccountTask (table TASK).
 */
public class InactiveAccountTask extends Task
{
	public static String eoEntityName()
	{
		return "InactiveAccountTask";
	}

	/** Closes the open inactive-account tasks of the user. */
	public static void clearTasksForUser(EOEditingContext ec, UserInformation user)
	{
		NSArray tasks = fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("user = %@ and status < %@",
				new NSArray(new Object[] { user, Integer.valueOf(STATUS_IGNORED) })));
		// Statuses change only in the editing context and reach the database when the caller saves
		// ec; with no matching tasks nothing changes.
		for (int i = 0; i < tasks.count(); i++)
			((Task) tasks.objectAtIndex(i)).takeStoredValueForKey(Integer.valueOf(STATUS_CLOSED), "status");
	}
}
