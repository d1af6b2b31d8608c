package com.renrevia.services.discussion;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBForumModerationTask;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBMessageFilter;
import com.renrevia.model.DBPost;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Task;
import com.renrevia.model.TaskStatus;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.discussion.filters.IMessageFilter;
import com.renrevia.services.tasks.events.AbstractTaskEvent;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * What the topic and message edit pages have in common: the posted text, its author and the
 * files uploaded with it. Uploaded files wait in the session's temporary directory until the
 * post is saved; the file names are those shown on the page (the stored attachment of an
 * existing post, or the newly uploaded file).
 */
public abstract class AbstractDBMessageWrapper
{
	private static Logger logger = Logger.getLogger(AbstractDBMessageWrapper.class);

	private NSMutableArray<File> uploadedFiles = new NSMutableArray<File>();
	private NSMutableArray<String> fileNameArray = new NSMutableArray<String>();
	private Exception uploadFailureException = null;

	protected String title = null;
	protected String body = null;
	protected UserInformation activeUser = null;
	protected String ipAddress = null;
	protected Locale selectedLocale = null;
	protected Integer selectedType = null;

	public void setTitle(String value)
	{
		title = value;
	}

	public void setBody(String value)
	{
		body = value;
	}

	public void setActiveUser(UserInformation value)
	{
		activeUser = value;
	}

	/** The address the post was made from; written to the log when the post is saved. */
	public void setIpAddress(String value)
	{
		ipAddress = value;
	}

	public void setSelectedLocale(Locale value)
	{
		selectedLocale = value;
	}

	public void setSelectedType(Integer value)
	{
		selectedType = value;
	}

	/** Records why the last upload failed; null clears it. */
	public void setUploadFailureException(Exception value)
	{
		uploadFailureException = value;
	}

	public boolean didUploadFail()
	{
		return uploadFailureException != null;
	}

	public void addUploadedFile(File file)
	{
		if (file != null && !uploadedFiles.containsObject(file))
		{
			uploadedFiles.addObject(file);
		}
	}

	public NSArray<File> getUploadedFiles()
	{
		return uploadedFiles.immutableClone();
	}

	public boolean hasUploadedFiles()
	{
		return uploadedFiles.count() > 0;
	}

	/** Forgets the uploaded files (the files themselves stay where they are). */
	public void clearUploadedFiles()
	{
		uploadedFiles.removeAllObjects();
	}

	public void addToFileNameArray(String fileName)
	{
		if (fileName != null && !fileNameArray.containsObject(fileName))
		{
			fileNameArray.addObject(fileName);
		}
	}

	public NSArray<String> fileNameArray()
	{
		return fileNameArray.immutableClone();
	}

	public boolean hasFileNames()
	{
		return fileNameArray.count() > 0;
	}

	public void resetFileNameArray()
	{
		fileNameArray.removeAllObjects();
	}

	/** The type to store: the selected one, or the normal type when none was selected. */
	protected Integer typeToStore()
	{
		return selectedType != null ? selectedType : Integer.valueOf(DBPost.TYPE_NORMAL);
	}

	/**
	 * Stores the text, type and locale of the post, and its author when it is new. The title and
	 * text are stored as the active message filters of the post's board leave them.
	 */
	protected void fillPost(AbstractEO post, boolean isNew)
	{
		if (isNew)
		{
			post.takeStoredValueForKey(activeUser == null ? null : activeUser.guid(), "userID");
			post.takeStoredValueForKey(activeUser == null ? null : activeUser.fullName(), "userName");
		}
		DiscussionBoard board = (DiscussionBoard) post.valueForKeyPath(post instanceof DBMessage ? "topic.forum.discussionBoard" : "forum.discussionBoard");
		post.takeStoredValueForKey(filtered(board, title), "title");
		post.takeStoredValueForKey(filtered(board, body), "body");
		post.takeStoredValueForKey(typeToStore(), "type");
	}

	/**
	 * The text passed through the board's active message filters in their sort order. A filter
	 * whose class cannot be used is logged and passed over.
	 */
	protected String filtered(DiscussionBoard board, String text)
	{
		if (board == null || text == null || board.messageFilters() == null)
		{
			return text;
		}
		NSArray filters = EOSortOrdering.sortedArrayUsingKeyOrderArray(board.messageFilters(),
				new NSArray(EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareAscending)));
		for (int i = 0; i < filters.count(); i++)
		{
			DBMessageFilter filter = (DBMessageFilter) filters.objectAtIndex(i);
			if (filter.isActive())
			{
				try
				{
					text = ((IMessageFilter) Class.forName(filter.filterClass().trim()).getDeclaredConstructor().newInstance()).filter(text);
				}
				catch (ReflectiveOperationException | ClassCastException e)
				{
					logger.error("Message filter " + filter.filterName() + " (" + filter.filterClass() + ") not applied: " + e);
				}
			}
		}
		return text;
	}

	/**
	 * Puts a post that is not published up for moderation: a moderation task of the repository
	 * in the post's locale, open for the users who may moderate, who are told by mail when the
	 * repository has such tasks enabled. Saves.
	 */
	protected void requestModeration(EOEditingContext ec, DBForum forum, DBTopic topic, DBMessage message, CVMailInfo mailInfo, Site site, Locale locale)
	{
		DBForumModerationTask task = new DBForumModerationTask();
		ec.insertObject(task);
		Site repository = site.rootParent();
		task.addObjectToBothSidesOfRelationshipWithKey(repository, "site");
		task.addObjectToBothSidesOfRelationshipWithKey(selectedLocale != null ? selectedLocale : locale, "locale");
		task.addObjectToBothSidesOfRelationshipWithKey(forum, "forum");
		// a task is about a topic or about one of its messages, never both (the task pages test the topic first)
		if (message != null)
		{
			task.addObjectToBothSidesOfRelationshipWithKey(message, "message");
		}
		else
		{
			task.addObjectToBothSidesOfRelationshipWithKey(topic, "topic");
		}
		task.takeStoredValueForKey(title, "taskName");
		TaskStatus status = task.createTaskStatus(ec, activeUser, null, "");
		status.setStatus(Integer.valueOf(Task.STATUS_NEW));
		task.setTaskStatus(status);
		ec.saveChanges();
		if (mailInfo != null && AbstractTaskEvent.isTaskEnabled(task.taskType(), repository))
		{
			AbstractTaskEvent.notifyForTask(task, mailInfo, null, "");
		}
	}
}
