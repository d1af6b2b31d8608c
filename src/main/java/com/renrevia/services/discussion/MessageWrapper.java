package com.renrevia.services.discussion;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.DBForumModerationTask;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DBTopicLog;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVMailInfo;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Creates or changes a message (a reply to a topic or to another message) from the message edit
 * page. A message saved unpublished waits for moderation; its attachments are stored afterwards
 * by CVFTPHelper.
 */
public class MessageWrapper extends AbstractDBMessageWrapper
{
	private static Logger logger = Logger.getLogger(MessageWrapper.class);

	private DBMessage message = null;
	private DBMessage parentMessage = null;
	private DBTopic topic = null;
	private boolean isNew = true;
	private boolean publish = true;

	public DBMessage getMessage()
	{
		return message;
	}

	public void setMessage(DBMessage value)
	{
		message = value;
	}

	/** The message replied to; null for a reply to the topic. */
	public void setParentMessage(DBMessage value)
	{
		parentMessage = value;
	}

	public void setTopic(DBTopic value)
	{
		topic = value;
	}

	public void setNew(boolean value)
	{
		isNew = value;
	}

	public void setPublish(boolean value)
	{
		publish = value;
	}

	/**
	 * Saves the message, published or put up for moderation as chosen, and computes the metrics
	 * of its topic again.
	 */
	public void doSave(EOEditingContext ec, UserInformation user, CVMailInfo mailInfo, Site site, Locale locale) throws CVDatabaseException
	{
		boolean create = isNew || message == null;
		boolean wasPublished = !create && message.isPublished();
		try
		{
			if (create)
			{
				message = new DBMessage();
				ec.insertObject(message);
				message.addObjectToBothSidesOfRelationshipWithKey(topic, "topic");
				if (parentMessage != null)
				{
					message.addObjectToBothSidesOfRelationshipWithKey(parentMessage, "parent");
				}
				message.takeStoredValueForKey(AbstractEO.no(), "helpfulAnswer");
				message.takeStoredValueForKey(AbstractEO.no(), "solvedAnswer");
			}
			if (activeUser == null)
			{
				activeUser = user;
			}
			fillPost(message, create);
			if (publish)
			{
				message.publishMessage();
			}
			else
			{
				message.takeStoredValueForKey(AbstractEO.no(), "published");
				message.setModerate(true);
			}
			ec.saveChanges();
		}
		catch (RuntimeException e)
		{
			throw new CVDatabaseException("Unable to save the message \"" + title + "\"", e);
		}
		logger.info((create ? "Message added: " : "Message changed: ") + message.guid() + " by " + (user == null ? null : user.guid()) + " from "
				+ ipAddress + " in " + (site == null ? null : site.referenceKey()));
		DBTopic messageTopic = message.topic();
		if (publish && !wasPublished && messageTopic != null)
		{
			DBTopicLog.createLogForMessagePublished(message, messageTopic, messageTopic.locale(), user);
			if (!create)
			{
				// a moderated message published here needs no more moderation
				DBForumModerationTask.clearTasksForIMessage(message, user);
				ec.saveChanges();
			}
		}
		if (!publish && messageTopic != null)
		{
			requestModeration(ec, messageTopic.forum(), messageTopic, message, mailInfo, site, locale);
		}
		if (messageTopic != null)
		{
			DiscussionServices.computeMetricsForTopic(ec, messageTopic.guid(), false);
		}
	}
}
