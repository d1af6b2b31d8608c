package com.renrevia.services.tasks.events;

import com.renrevia.model.Content;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Task;
import com.renrevia.model.TaskStatus;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.notification.templates.AbstractNotificationTemplate;
import com.renrevia.services.notification.templates.NotificationTemplateFactory;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Common part of the events that create tasks and send their notifications. Whether a task type
 * is in use in a repository is an option of its notification template
 * (AbstractNotificationTemplate.TASK_ENABLED_PARAMETER).
 */
public abstract class AbstractTaskEvent
{
	protected static Logger logger = Logger.getLogger(AbstractTaskEvent.class);

	/**
	 * @return true if tasks of the type are created in the repository
	 */
	public static boolean isTaskEnabled(Integer taskType, Site site)
	{
		Site repository = site.rootParent();
		try
		{
			AbstractNotificationTemplate template = NotificationTemplateFactory.getTemplate(taskType, repository, repository.defaultLocale(), true);
			return template.isParameterSet(AbstractNotificationTemplate.TASK_ENABLED_PARAMETER);
		}
		catch (Exception e)
		{
			// without a readable template the option cannot be off: the type keeps its tasks
			logger.error("Notification template of task type " + taskType + " cannot be read", e);
			return true;
		}
	}

	/**
	 * Creates a task of the given entity for a record in the record's editing context (not
	 * saved), assigned to the given user or unassigned, with its first status.
	 */
	protected static Task createContentTask(Task task, ContentText contentText, Locale locale, Site site, UserInformation assignee,
			UserInformation creator, String comments)
	{
		EOEditingContext ec = contentText.editingContext();
		ec.insertObject(task);
		Content content = contentText.content();
		task.addObjectToBothSidesOfRelationshipWithKey(site.rootParent(), "site");
		task.addObjectToBothSidesOfRelationshipWithKey(content, "content");
		task.addObjectToBothSidesOfRelationshipWithKey(contentText, "contentText");
		task.addObjectToBothSidesOfRelationshipWithKey(locale, "locale");
		task.takeStoredValueForKey(contentText.documentID(), "taskName");
		task.takeStoredValueForKey(comments, "comments");
		addFirstStatus(task, creator, assignee, comments);
		return task;
	}

	protected static void addFirstStatus(Task task, UserInformation creator, UserInformation assignee, String comments)
	{
		TaskStatus status = task.createTaskStatus(task.editingContext(), creator, assignee, comments == null ? "" : comments);
		status.setStatus(Integer.valueOf(assignee == null ? Task.STATUS_NEW : Task.STATUS_ASSIGNED));
		task.setTaskStatus(status);
	}

	/**
	 * @return the address of the management console of the repository, or "" when none is set
	 */
	protected static String consoleUrl(Site site)
	{
		CVConfigurationManager manager = CVConfigurationManager.cachedInstanceForRepository(site.rootParent().referenceKey());
		String url = (manager == null ? null : manager.valueForKey("MANAGEMENT_CONSOLE_URL"));
		return url == null ? "" : url.trim();
	}

	/**
	 * The token values of a task's notification.
	 */
	protected static Map<String, String> taskValues(Task task, UserInformation assignee, String comments)
	{
		Site site = (Site) task.storedValueForKey("site");
		Map<String, String> values = new HashMap<String, String>();
		values.put("TASKID", task.taskID());
		values.put("TASKNAME", task.taskName());
		ContentText contentText = (ContentText) task.storedValueForKey("contentText");
		values.put("DOCUMENTID", contentText == null ? "" : contentText.documentID());
		values.put("LOCALE", task.locale() == null ? "" : task.locale().localeDesc());
		values.put("ASSIGNEE", assignee == null ? "" : assignee.fullName());
		values.put("COMMENTS", comments == null ? "" : comments);
		values.put("REPOSITORY", site == null ? "" : site.referenceKey());
		values.put("URL", site == null ? "" : consoleUrl(site) + "?repository=" + site.referenceKey() + "&taskid=" + task.taskID());
		return values;
	}

	/**
	 * Sends the task's notification: to the assignee, or, for an unassigned task, to every user
	 * who may take it. Mail failures are logged; the task stands.
	 */
	public static void notifyForTask(Task task, CVMailInfo mailInfo, UserInformation assignee, String comments)
	{
		Site site = (Site) task.storedValueForKey("site");
		if (site == null)
		{
			logger.warn("Task " + task.taskID() + " belongs to no repository; no notification sent");
			return;
		}
		NSArray<UserInformation> recipients = (assignee != null) ? new NSArray<UserInformation>(assignee) : task.usersForTask(false);
		for (UserInformation user : recipients)
		{
			if (user.email() == null || user.email().trim().length() == 0)
				continue;
			try
			{
				Locale locale = user.locale() != null ? user.locale() : site.defaultLocale();
				AbstractNotificationTemplate template = NotificationTemplateFactory.getTemplate(task.taskType(), site, locale, true);
				template.send(mailInfo, new NSArray<String>(user.email()), taskValues(task, user, comments));
			}
			catch (Exception e)
			{
				logger.error("Notification of task " + task.taskID() + " to " + user.email() + " failed", e);
			}
		}
	}

	/**
	 * Sends an account notice to a user. Mail failures are logged.
	 */
	protected static void notifyUser(int type, UserInformation user, CVMailInfo mailInfo, Site site, Locale locale, String url, int validity)
	{
		if (user.email() == null || user.email().trim().length() == 0)
			return;
		Site repository = site.rootParent();
		Map<String, String> values = new HashMap<String, String>();
		values.put("USERNAME", user.fullName());
		values.put("LOGIN", user.login());
		values.put("REPOSITORY", repository.referenceKey());
		values.put("URL", url);
		values.put("VALIDITY", String.valueOf(validity));
		try
		{
			AbstractNotificationTemplate template = NotificationTemplateFactory.getTemplate(Integer.valueOf(type), repository, locale, true);
			template.send(mailInfo, new NSArray<String>(user.email()), values);
		}
		catch (Exception e)
		{
			logger.error("Notification " + type + " to " + user.email() + " failed", e);
		}
	}

	/**
	 * Closes the open tasks in the list (they are replaced by a newer one).
	 */
	protected static void closeTasks(NSArray<? extends Task> tasks, UserInformation user, String comments)
	{
		NSMutableArray<Task> open = new NSMutableArray<Task>();
		for (Task task : tasks)
		{
			if (task.status() == null || task.status().intValue() != Task.STATUS_CLOSED)
				open.addObject(task);
		}
		for (Task task : open)
			task.closeTask(user, comments);
	}
}
