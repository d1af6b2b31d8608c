package com.renrevia.services.webservices;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Site;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web service for crawlers (the search engine's indexer): the discussion boards of a repository,
 * their forums and the published topics with their published messages. Repositories, boards and
 * forums are named by their reference keys, locales by their codes, topics by their GUIDs. Each
 * call reads the database afresh in an editing context of its own.
 */
public class DiscussionBoardCrawler
{
	/** The reference keys of the repository's discussion boards. */
	public String[] discussionBoards(String repositoryKey) throws CVDatabaseException
	{
		EOEditingContext ec = EOFactory.editingContext();
		ec.lock();
		try
		{
			NSArray boards = ContentCrawler.repository(ec, repositoryKey).discussionBoards();
			String[] keys = new String[boards == null ? 0 : boards.count()];
			for (int i = 0; i < keys.length; i++)
			{
				keys[i] = ((DiscussionBoard) boards.objectAtIndex(i)).referenceKey();
			}
			return keys;
		}
		finally
		{
			ec.unlock();
		}
	}

	/** The reference keys of the board's forums. */
	public String[] forums(String repositoryKey, String boardKey) throws CVDatabaseException
	{
		EOEditingContext ec = EOFactory.editingContext();
		ec.lock();
		try
		{
			DiscussionBoard board = DiscussionBoard.forReferenceKey(ec, ContentCrawler.repository(ec, repositoryKey), boardKey);
			if (board == null)
			{
				throw new CVDatabaseException("No discussion board " + boardKey + " in repository " + repositoryKey);
			}
			NSArray forums = board.forums();
			String[] keys = new String[forums == null ? 0 : forums.count()];
			for (int i = 0; i < keys.length; i++)
			{
				keys[i] = ((DBForum) forums.objectAtIndex(i)).referenceKey();
			}
			return keys;
		}
		finally
		{
			ec.unlock();
		}
	}

	/** The GUIDs of the forum's topics published in the locale, newest first. */
	public String[] topicIDs(String repositoryKey, String forumKey, String localeCode) throws CVDatabaseException
	{
		EOEditingContext ec = EOFactory.editingContext();
		ec.lock();
		try
		{
			Site repository = ContentCrawler.repository(ec, repositoryKey);
			DBForum forum = DBForum.forReferenceKey(ec, repository, forumKey);
			if (forum == null)
			{
				throw new CVDatabaseException("No forum " + forumKey + " in repository " + repositoryKey);
			}
			NSArray topics = DBTopic.topicsForForumAndLocale(ec, forum, ContentCrawler.locale(ec, localeCode));
			java.util.List<String> ids = new java.util.ArrayList<String>();
			for (int i = 0; i < topics.count(); i++)
			{
				DBTopic topic = (DBTopic) topics.objectAtIndex(i);
				if (topic.isPublished())
				{
					ids.add(topic.guid());
				}
			}
			return ids.toArray(new String[ids.size()]);
		}
		finally
		{
			ec.unlock();
		}
	}

	/**
	 * The published topic with its published messages, or null when there is no such topic:
	 * 
	 * <pre>
	 * &lt;topic id=".." board=".." forum=".." locale=".." type=".." closed="Y|N" solved="Y|N" user=".." dateAdded=".."&gt;
	 *   &lt;title&gt;..&lt;/title&gt;&lt;body&gt;..&lt;/body&gt;
	 *   &lt;message id=".." parent=".." user=".." dateAdded=".." solvedAnswer="Y|N" helpfulAnswer="Y|N"&gt;
	 *     &lt;title&gt;..&lt;/title&gt;&lt;body&gt;..&lt;/body&gt;
	 *   &lt;/message&gt;...
	 * &lt;/topic&gt;
	 * </pre>
	 */
	public String topic(String topicID) throws CVDatabaseException, CVXMLException
	{
		EOEditingContext ec = EOFactory.editingContext();
		ec.lock();
		try
		{
			DBTopic topic = (DBTopic) AbstractEO.objectForID(ec, DBTopic.eoEntityName(), topicID);
			if (topic == null || !topic.isPublished())
			{
				return null;
			}
			Document document = DOMHelper.createDocumentWithRoot("topic", false);
			Element root = document.getDocumentElement();
			root.setAttribute("id", topic.guid());
			setIfPresent(root, "board", topic.discussionBoard() == null ? null : topic.discussionBoard().referenceKey());
			setIfPresent(root, "forum", topic.forum() == null ? null : topic.forum().referenceKey());
			setIfPresent(root, "locale", topic.locale() == null ? null : topic.locale().localeCode());
			setIfPresent(root, "type", topic.type() == null ? null : topic.type().toString());
			root.setAttribute("closed", topic.isClosed() ? AbstractEO.yes() : AbstractEO.no());
			root.setAttribute("solved", topic.isSolved() ? AbstractEO.yes() : AbstractEO.no());
			setIfPresent(root, "user", topic.userName());
			setIfPresent(root, "dateAdded", topic.dateAdded() == null ? null : topic.dateAdded().toString());
			addText(root, "title", topic.title());
			addText(root, "body", topic.body());
			NSArray messages = DBMessage.messagesForTopic(ec, topic, null);
			for (int i = 0; i < messages.count(); i++)
			{
				DBMessage message = (DBMessage) messages.objectAtIndex(i);
				if (!message.isPublished())
				{
					continue;
				}
				Element element = document.createElement("message");
				root.appendChild(element);
				element.setAttribute("id", message.guid());
				setIfPresent(element, "parent", message.parent() == null ? null : message.parent().guid());
				setIfPresent(element, "user", message.userName());
				setIfPresent(element, "dateAdded", message.dateAdded() == null ? null : message.dateAdded().toString());
				element.setAttribute("solvedAnswer", message.isSolvedAnswer() ? AbstractEO.yes() : AbstractEO.no());
				element.setAttribute("helpfulAnswer", message.isHelpfulAnswer() ? AbstractEO.yes() : AbstractEO.no());
				addText(element, "title", message.title());
				addText(element, "body", message.body());
			}
			return DOMHelper.printOmitXMLDeclaration(document);
		}
		finally
		{
			ec.unlock();
		}
	}

	private static void setIfPresent(Element element, String name, String value)
	{
		if (value != null)
		{
			element.setAttribute(name, value);
		}
	}

	private static void addText(Element parent, String name, String text)
	{
		Element element = parent.getOwnerDocument().createElement(name);
		element.setTextContent(text == null ? "" : text);
		parent.appendChild(element);
	}
}
