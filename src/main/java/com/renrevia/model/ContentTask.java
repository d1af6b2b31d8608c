/*
 * A task subclass whose only addition is the content version the task works on.
 */
package com.renrevia.model;

/**
 * Entity ContentTask (table TASK).
 */
public class ContentTask extends Task
{
	public static String eoEntityName()
	{
		return "ContentTask";
	}

	public ContentText contentText()
	{
		return (ContentText) storedValueForKey("contentText");
	}
}
