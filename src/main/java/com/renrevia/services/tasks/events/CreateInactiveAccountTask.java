package com.renrevia.services.tasks.events;

import com.renrevia.model.InactiveAccountTask;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.notification.templates.NotificationTemplateFactory;
import com.webobjects.foundation.NSTimestamp;

/**
 * A user's account was locked after failed logins: creates an inactive-account task (for the
 * administrators; it is closed when the account is unlocked) and mails the user a link that
 * unlocks the account today.
 */
public class CreateInactiveAccountTask extends AbstractTaskEvent
{
	/**
	 * @param managementConsoleUrl the address of the management console, or null when not set
	 * @param validityMinutes how long the user's unlock token is valid
	 */
	public static void postEvent(UserInformation user, CVMailInfo mailInfo, Site site, String managementConsoleUrl, Locale locale,
			int validityMinutes)
	{
		Integer type = NotificationTemplateFactory.typeForTaskEntity(InactiveAccountTask.eoEntityName());
		if (!isTaskEnabled(type, site))
			return;
		InactiveAccountTask task = new InactiveAccountTask();
		user.editingContext().insertObject(task);
		task.addObjectToBothSidesOfRelationshipWithKey(site.rootParent(), "site");
		task.addObjectToBothSidesOfRelationshipWithKey(user, "user");
		task.addObjectToBothSidesOfRelationshipWithKey(locale, "locale");
		task.takeStoredValueForKey(user.login(), "taskName");
		addFirstStatus(task, null, null, "");
		user.editingContext().saveChanges();

		// the unlock link AdminLogin reads: the user's GUID, today's stamp (month + day of month) and the user's url token
		NSTimestamp today = new NSTimestamp();
		String console = (managementConsoleUrl == null || managementConsoleUrl.trim().length() == 0) ? consoleUrl(site) : managementConsoleUrl.trim();
		String url = console + "?repository=" + site.rootParent().referenceKey() + "&ut=" + user.guid() + "&ts=" + (today.getMonth() + today.getDate()) + "&token=" + user.urlToken();
		notifyUser(type.intValue(), user, mailInfo, site, locale, url, validityMinutes);
	}
}
