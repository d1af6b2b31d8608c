/*
 * Reads and writes a task status record's stored values by key, and turns its numeric status into
 * a label from Task.STATUS. Only comments, priority and status have setters here; the assigned and
 * modifier names are read-only.
 */
package com.renrevia.model;

/**
 * Entity TaskStatus (table TASKSTATUS).
 */
public class TaskStatus extends DatedEO
{
	public static String eoEntityName()
	{
		return "TaskStatus";
	}

	public String comments()
	{
		return (String) storedValueForKey("comments");
	}

	public void setComments(String value)
	{
		takeStoredValueForKey(value, "comments");
	}

	public Integer priority()
	{
		return (Integer) storedValueForKey("priority");
	}

	public void setPriority(Integer value)
	{
		takeStoredValueForKey(value, "priority");
	}

	public Integer status()
	{
		return (Integer) storedValueForKey("status");
	}

	public void setStatus(Integer value)
	{
		takeStoredValueForKey(value, "status");
	}

	public String userAssignedID()
	{
		return (String) storedValueForKey("userAssignedID");
	}

	public String userAssignedName()
	{
		return (String) storedValueForKey("userAssignedName");
	}

	public String userModifiedName()
	{
		return (String) storedValueForKey("userModifiedName");
	}

	public String getStatusString()
	{
		Integer s = status();
		// A null, negative or too large status yields null instead of an index error; for example
		// -1 gives null, while 0 gives Task.STATUS[0].
		return s == null || s.intValue() < 0 || s.intValue() >= Task.STATUS.length ? null : Task.STATUS[s.intValue()];
	}
}
