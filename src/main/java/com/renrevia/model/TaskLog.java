package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * Entity TaskLog (table TASKLOG).
 */
public class TaskLog extends DatedEO
{
	public static String eoEntityName()
	{
		return "TaskLog";
	}

	private static NSArray entriesFor(EOEditingContext ec, String referenceID, int type)
	{
		return fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("referenceID = %@ and logType = %@",
				new NSArray(new Object[] { referenceID, Integer.valueOf(type) })));
	}

	/** The log entry of the type for the record, or null. */
	public static TaskLog findTaskLogByIDAndType(EOEditingContext ec, String referenceID, int type)
	{
		NSArray entries = entriesFor(ec, referenceID, type);
		return entries.count() > 0 ? (TaskLog) entries.objectAtIndex(0) : null;
	}

	/** Deletes (saved by the caller) the log entries of the type for the record. */
	public static void deleteTaskLogEntriesForIDAndType(EOEditingContext ec, String referenceID, int type)
	{
		NSArray entries = entriesFor(ec, referenceID, type);
		for (int i = 0; i < entries.count(); i++)
			ec.deleteObject((TaskLog) entries.objectAtIndex(i));
	}
}
