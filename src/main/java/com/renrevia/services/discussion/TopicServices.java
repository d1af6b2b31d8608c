package com.renrevia.services.discussion;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.DBTopic;

/**
 * Opens and closes topics: a closed topic takes no more replies.
 */
public class TopicServices
{
	/**
	 * @param save save the topic's editing context
	 */
	public static void closeTopic(DBTopic topic, boolean save) throws CVDatabaseException
	{
		setClosed(topic, true, save);
	}

	/**
	 * @param save save the topic's editing context
	 */
	public static void openTopic(DBTopic topic, boolean save) throws CVDatabaseException
	{
		setClosed(topic, false, save);
	}

	private static void setClosed(DBTopic topic, boolean closed, boolean save) throws CVDatabaseException
	{
		try
		{
			topic.takeStoredValueForKey(closed ? AbstractEO.yes() : AbstractEO.no(), "closed");
			if (save)
			{
				topic.editingContext().saveChanges();
			}
		}
		catch (RuntimeException e)
		{
			throw new CVDatabaseException("Unable to " + (closed ? "close" : "open") + " topic " + topic.guid(), e);
		}
	}
}
