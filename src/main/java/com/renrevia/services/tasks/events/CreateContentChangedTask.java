package com.renrevia.services.tasks.events;

import com.renrevia.model.ContentChangeTask;
import com.renrevia.model.ContentText;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.notification.templates.NotificationTemplateFactory;

/**
 * A record was published by someone other than its owner: creates a content-changed task for the
 * owner and notifies the owner.
 */
public class CreateContentChangedTask extends AbstractTaskEvent
{
	public static void postEvent(ContentText contentText, CVMailInfo mailInfo, Site site)
	{
		Integer type = NotificationTemplateFactory.typeForTaskEntity(ContentChangeTask.eoEntityName());
		if (contentText.owner() == null || !isTaskEnabled(type, site))
			return;
		ContentChangeTask task = (ContentChangeTask) createContentTask(new ContentChangeTask(), contentText, contentText.locale(), site,
				contentText.owner(), null, contentText.prettyPrintVersion());
		contentText.editingContext().saveChanges();
		if (contentText.owner().receiveAssignedNotifications())
			notifyForTask(task, mailInfo, contentText.owner(), contentText.prettyPrintVersion());
	}
}
