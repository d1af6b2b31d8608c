package com.renrevia.services.discussion;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DBTopicLog;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.UserInformation;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Answers to questions and moderation of messages. A message can be marked as the correct
 * (solved) answer or as a helpful answer of its topic; a board limits how many of each a topic
 * may have (SOLVEDQUANTITY, HELPFULQUANTITY). The topic's solved, helpful and answered flags
 * follow its messages.
 */
public class MessageServices
{
	private static Logger logger = Logger.getLogger(MessageServices.class);

	/** True when the topic of the message has as many correct answers as its board allows. */
	public static boolean solvedAnswersQuantityReached(DBMessage message)
	{
		DBTopic topic = message.topic();
		DiscussionBoard board = message.discussionBoard();
		if (topic == null || board == null || board.solvedQuantity() == null)
		{
			return false;
		}
		return DBMessage.solvedMessagesForTopic(message.editingContext(), topic, null).count() >= board.solvedQuantity().intValue();
	}

	/** True when the topic of the message has as many helpful answers as its board allows. */
	public static boolean helpfulAnswersQuantityReached(DBMessage message)
	{
		DBTopic topic = message.topic();
		DiscussionBoard board = message.discussionBoard();
		if (topic == null || board == null || board.helpfulQuantity() == null)
		{
			return false;
		}
		return DBMessage.helpfulMessagesForTopic(message.editingContext(), topic, null).count() >= board.helpfulQuantity().intValue();
	}

	/**
	 * Marks the message as a correct answer.
	 * 
	 * @param save save, and compute the topic's metrics again
	 */
	public static void markAsCorrectAnswer(DBMessage message, UserInformation user, boolean save) throws CVDatabaseException
	{
		mark(message, user, true, false, save);
	}

	/**
	 * Marks the message as a helpful answer.
	 * 
	 * @param save save, and compute the topic's metrics again
	 */
	public static void markAsHelpfulAnswer(DBMessage message, UserInformation user, boolean save) throws CVDatabaseException
	{
		mark(message, user, false, true, save);
	}

	/**
	 * Takes both marks off the message.
	 * 
	 * @param save save, and compute the topic's metrics again
	 */
	public static void markAsNone(DBMessage message, UserInformation user, boolean save) throws CVDatabaseException
	{
		mark(message, user, false, false, save);
	}

	/** Unpublishes the message, saves and logs it. */
	public static void unpublishMessage(DBMessage message, UserInformation user) throws CVDatabaseException
	{
		try
		{
			message.takeStoredValueForKey(AbstractEO.no(), "published");
			message.editingContext().saveChanges();
		}
		catch (RuntimeException e)
		{
			throw new CVDatabaseException("Unable to unpublish message " + message.guid(), e);
		}
		DBTopic topic = message.topic();
		if (topic != null)
		{
			DBTopicLog.createLogForMessageUnpublished(message, topic, topic.locale(), user);
		}
	}

	private static void mark(DBMessage message, UserInformation user, boolean solved, boolean helpful, boolean save) throws CVDatabaseException
	{
		EOEditingContext ec = message.editingContext();
		try
		{
			message.takeStoredValueForKey(solved ? AbstractEO.yes() : AbstractEO.no(), "solvedAnswer");
			message.takeStoredValueForKey(helpful ? AbstractEO.yes() : AbstractEO.no(), "helpfulAnswer");
			DBTopic topic = message.topic();
			if (topic != null)
			{
				// the topic's flags follow all its messages, this one as now marked
				boolean anySolved = solved;
				boolean anyHelpful = helpful;
				java.util.Enumeration e = DBMessage.messagesForTopic(ec, topic, null).objectEnumerator();
				while (e.hasMoreElements())
				{
					DBMessage other = (DBMessage) e.nextElement();
					if (other != message)
					{
						anySolved = anySolved || other.isSolvedAnswer();
						anyHelpful = anyHelpful || other.isHelpfulAnswer();
					}
				}
				topic.takeStoredValueForKey(anySolved ? AbstractEO.yes() : AbstractEO.no(), "solved");
				topic.takeStoredValueForKey(anyHelpful ? AbstractEO.yes() : AbstractEO.no(), "helpful");
				topic.takeStoredValueForKey(anySolved || anyHelpful ? AbstractEO.yes() : AbstractEO.no(), "answered");
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("Message " + message.guid() + " marked solved=" + solved + " helpful=" + helpful + " by " + (user == null ? null : user.guid()));
			}
			if (save)
			{
				ec.saveChanges();
				if (topic != null)
				{
					DiscussionServices.computeMetricsForTopic(ec, topic.guid(), true);
				}
			}
		}
		catch (RuntimeException e)
		{
			throw new CVDatabaseException("Unable to mark message " + message.guid(), e);
		}
	}
}
