package com.renrevia.services.discussion;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DBTopicMetrics;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Keeps the metrics of discussion topics up to date: per topic the number of published messages
 * and, when answers are counted, the number of helpful and solved answers (DBTopicMetrics).
 * Forums and boards hold no counts of their own; their figures are the sums over their topics in
 * a locale, so bringing a forum or board up to date means computing each of its topics again.
 * Every computation saves the editing context it works in.
 */
public class DiscussionServices
{
	private static Logger logger = Logger.getLogger(DiscussionServices.class);

	/**
	 * Computes the metrics of one topic.
	 * 
	 * @param countAnswers also count the helpful and solved answers (needed after answers were
	 *            marked or messages deleted)
	 */
	public static void computeMetricsForTopic(EOEditingContext ec, String topicID, boolean countAnswers) throws CVDatabaseException
	{
		DBTopic topic = (DBTopic) AbstractEO.objectForID(ec, DBTopic.eoEntityName(), topicID);
		if (topic == null)
		{
			logger.warn("No topic " + topicID + " to compute the metrics of");
			return;
		}
		try
		{
			updateTopic(ec, topic, countAnswers);
			ec.saveChanges();
		}
		catch (RuntimeException e)
		{
			throw new CVDatabaseException("Unable to compute the metrics of topic " + topicID, e);
		}
	}

	/** Computes the metrics of every topic of the forum in the locale. */
	public static void computeMetricsForForum(EOEditingContext ec, String forumID, String localeID) throws CVDatabaseException
	{
		computeForTopics(ec, scope("forum", DBForum.eoEntityName(), ec, forumID, localeID), false, "forum " + forumID);
	}

	/** Computes the metrics of every topic of the board in the locale. */
	public static void computeMetricsForBoard(EOEditingContext ec, String boardID, String localeID) throws CVDatabaseException
	{
		computeForTopics(ec, scope("forum.discussionBoard", DiscussionBoard.eoEntityName(), ec, boardID, localeID), false, "board " + boardID);
	}

	/** Computes the metrics of every topic of the board, in all its locales. */
	public static void computeMetricsForBoardInAllLocales(EOEditingContext ec, DiscussionBoard board, boolean countAnswers) throws CVDatabaseException
	{
		computeForTopics(ec, AbstractEO.equalsQualifier("forum.discussionBoard", board), countAnswers, "board " + board.guid());
	}

	/**
	 * Computes everything of a board again, answers included, in an editing context of its own
	 * (used by the statistics button and the nightly merger job). Failures are logged.
	 */
	public static void recomputeMetricsForBoard(DiscussionBoard board)
	{
		EOEditingContext ec = EOFactory.editingContext();
		ec.lock();
		try
		{
			DiscussionBoard local = (DiscussionBoard) AbstractEO.objectForID(ec, DiscussionBoard.eoEntityName(), board.guid());
			if (local != null)
			{
				computeMetricsForBoardInAllLocales(ec, local, true);
			}
		}
		catch (Exception e)
		{
			ec.revert();
			logger.error("Unable to recompute the metrics of board " + board.guid(), e);
		}
		finally
		{
			ec.unlock();
		}
	}

	/**
	 * After a change to a message: computes its topic, which also brings the forum and board
	 * figures (sums over the topics) up to date.
	 * 
	 * @param caller who asked, for the log
	 */
	public static void computeMetrics(EOEditingContext ec, String boardID, String forumID, String topicID, boolean countAnswers, String localeID,
			String caller) throws CVDatabaseException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(caller + ": metrics of topic " + topicID + " (forum " + forumID + ", board " + boardID + ", locale " + localeID + ")");
		}
		computeMetricsForTopic(ec, topicID, countAnswers);
	}

	/**
	 * After a change to a topic (published, unpublished): computes the topics of its forum in the
	 * locale.
	 * 
	 * @param caller who asked, for the log
	 */
	public static void computeMetrics(EOEditingContext ec, String boardID, String forumID, String localeID, String caller) throws CVDatabaseException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(caller + ": metrics of forum " + forumID + " (board " + boardID + ", locale " + localeID + ")");
		}
		computeMetricsForForum(ec, forumID, localeID);
	}

	private static EOQualifier scope(String key, String entityName, EOEditingContext ec, String id, String localeID) throws CVDatabaseException
	{
		EOQualifier byOwner = AbstractEO.equalsQualifier(key, AbstractEO.objectForID(ec, entityName, id));
		if (localeID == null)
		{
			return byOwner;
		}
		Locale locale = (Locale) AbstractEO.objectForID(ec, Locale.eoEntityName(), localeID);
		return new EOAndQualifier(new NSArray(new Object[] { byOwner, AbstractEO.equalsQualifier("locale", locale) }));
	}

	private static void computeForTopics(EOEditingContext ec, EOQualifier qualifier, boolean countAnswers, String what) throws CVDatabaseException
	{
		try
		{
			NSArray topics = AbstractEO.fetchWithQualifier(ec, DBTopic.eoEntityName(), qualifier);
			for (int i = 0; i < topics.count(); i++)
			{
				updateTopic(ec, (DBTopic) topics.objectAtIndex(i), countAnswers);
			}
			ec.saveChanges();
		}
		catch (RuntimeException e)
		{
			throw new CVDatabaseException("Unable to compute the metrics of " + what, e);
		}
	}

	private static void updateTopic(EOEditingContext ec, DBTopic topic, boolean countAnswers)
	{
		DBTopicMetrics metrics = topic.metricsForTopic();
		if (metrics == null)
		{
			metrics = new DBTopicMetrics();
			ec.insertObject(metrics);
			metrics.addObjectToBothSidesOfRelationshipWithKey(topic, "topic");
			countAnswers = true;
		}
		NSArray messages = DBMessage.messagesForTopic(ec, topic, null);
		int published = 0;
		int helpful = 0;
		int solved = 0;
		for (int i = 0; i < messages.count(); i++)
		{
			DBMessage message = (DBMessage) messages.objectAtIndex(i);
			if (message.isPublished())
			{
				published++;
			}
			if (message.isHelpfulAnswer())
			{
				helpful++;
			}
			if (message.isSolvedAnswer())
			{
				solved++;
			}
		}
		metrics.takeStoredValueForKey(Integer.valueOf(published), "messageCount");
		if (countAnswers)
		{
			metrics.takeStoredValueForKey(Integer.valueOf(helpful), "helpfulCount");
			metrics.takeStoredValueForKey(Integer.valueOf(solved), "solvedCount");
		}
	}
}
