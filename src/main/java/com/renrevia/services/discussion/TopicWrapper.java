package com.renrevia.services.discussion;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBTopic;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.logs.audit.DiscussionTopicActivityLog;
import com.renrevia.services.application.CVMailInfo;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Creates or changes a topic from the topic edit page. A topic written in the management
 * console is published at once; its attachments are stored afterwards by CVFTPHelper.
 */
public class TopicWrapper extends AbstractDBMessageWrapper
{
	private static Logger logger = Logger.getLogger(TopicWrapper.class);

	private DBTopic topic = null;
	private DBForum forum = null;

	public DBTopic getTopic()
	{
		return topic;
	}

	/** The topic to change; null creates a new one in the forum. */
	public void setTopic(DBTopic value)
	{
		topic = value;
	}

	public void setForum(DBForum value)
	{
		forum = value;
	}

	/**
	 * Saves the topic. A new topic is logged as added by the user; the metrics of the topic are
	 * computed again.
	 */
	public void doSave(EOEditingContext ec, UserInformation user, CVMailInfo mailInfo, Site site, Locale locale) throws CVDatabaseException
	{
		boolean isNew = (topic == null);
		try
		{
			if (isNew)
			{
				topic = new DBTopic();
				ec.insertObject(topic);
				topic.addObjectToBothSidesOfRelationshipWithKey(forum, "forum");
				topic.takeStoredValueForKey(AbstractEO.no(), "closed");
				topic.takeStoredValueForKey(AbstractEO.no(), "solved");
				topic.takeStoredValueForKey(AbstractEO.no(), "helpful");
				topic.takeStoredValueForKey(AbstractEO.no(), "answered");
				topic.publishTopic();
			}
			if (activeUser == null)
			{
				activeUser = user;
			}
			fillPost(topic, isNew);
			Locale topicLocale = (selectedLocale != null) ? selectedLocale : locale;
			if (topic.locale() != topicLocale)
			{
				if (topic.locale() != null)
				{
					topic.removeObjectFromBothSidesOfRelationshipWithKey(topic.locale(), "locale");
				}
				topic.addObjectToBothSidesOfRelationshipWithKey(topicLocale, "locale");
			}
			ec.saveChanges();
		}
		catch (RuntimeException e)
		{
			throw new CVDatabaseException("Unable to save the topic \"" + title + "\"", e);
		}
		logger.info((isNew ? "Topic added: " : "Topic changed: ") + topic.guid() + " by " + (user == null ? null : user.guid()) + " from " + ipAddress
				+ " in " + (site == null ? null : site.referenceKey()));
		if (isNew)
		{
			DiscussionTopicActivityLog.logAddTopic(topic, user);
		}
		if (!topic.isPublished())
		{
			requestModeration(ec, topic.forum(), topic, null, mailInfo, site, locale);
		}
		DiscussionServices.computeMetricsForTopic(ec, topic.guid(), false);
	}
}
