package com.renrevia.services.notification.templates;

import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Task;
import com.renrevia.services.application.CVConfigurationManager;

/**
 * Gives the notification template of a type for a repository and locale.
 * <p>
 * The task types are those of Task.taskTypeDictionary(); a task type's template is named after
 * its resource key (e.g. TASK_TYPE_WORKFLOWTASK). The notices that are no tasks have their own
 * types.
 */
public class NotificationTemplateFactory
{
	/** Notice: a password reset was requested. */
	public static final int RESET_PASSWORD = 20;

	/** Notice: a user was imported. */
	public static final int USER_IMPORTED = 21;

	/**
	 * @param useCache true to use the template kept by NotificationTemplateManager (for sending),
	 *            false to read it again (for editing)
	 * @throws CVException if the type is unknown or its template cannot be read
	 */
	public static AbstractNotificationTemplate getTemplate(Integer type, Site site, Locale locale, boolean useCache) throws CVException
	{
		int t = type.intValue();
		if (useCache)
		{
			AbstractNotificationTemplate cached = NotificationTemplateManager.getInstance().cachedTemplate(t, site, locale);
			if (cached != null)
				return cached;
		}
		AbstractNotificationTemplate template;
		if (t == RESET_PASSWORD)
			template = new AccountNotificationTemplate(t, "NOTIFICATION_RESETPASSWORD", site, locale);
		else if (t == USER_IMPORTED)
			template = new AccountNotificationTemplate(t, "NOTIFICATION_USERIMPORTED", site, locale);
		else
		{
			String name = (String) Task.taskTypeDictionary().objectForKey(type);
			if (name == null)
				throw new CVException("Unknown notification type " + type);
			if (name.equals("TASK_TYPE_INACTIVEACCOUNTTASK"))
				template = new AccountNotificationTemplate(t, name, site, locale);
			else
				template = new TaskNotificationTemplate(t, name, site, locale);
		}
		template.fromAddress = CVConfigurationManager.cachedInstanceForRepository(site.referenceKey()).valueForKey("ADMIN_EMAIL");
		template.load();
		if (useCache)
			NotificationTemplateManager.getInstance().cacheTemplate(template, site, locale);
		return template;
	}

	/**
	 * @return the task type of a task entity, e.g. WorkflowTask
	 * @throws IllegalArgumentException if the entity is no task type
	 */
	public static Integer typeForTaskEntity(String entityName)
	{
		String resourceKey = "TASK_TYPE_" + entityName.toUpperCase();
		for (Object key : Task.taskTypeDictionary().allKeys())
		{
			if (resourceKey.equals(Task.taskTypeDictionary().objectForKey(key)))
				return (Integer) key;
		}
		throw new IllegalArgumentException("No task type for " + entityName);
	}
}
