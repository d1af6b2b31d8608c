package com.renrevia.services.tasks.events;

import com.renrevia.model.ContentLocaleRequest;
import com.renrevia.model.ContentText;
import com.renrevia.model.Site;
import com.renrevia.model.TranslationTask;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.notification.templates.NotificationTemplateFactory;
import com.webobjects.foundation.NSArray;

/**
 * Translations of a record were requested: creates a translation task per requested locale and
 * notifies the assignee, or the users who may take it.
 */
public class CreateTranslationTask extends AbstractTaskEvent
{
	/**
	 * @param requests the new ContentLocaleRequests, one per locale
	 * @param contentText the record to translate
	 * @param comments the requested locales (and the requester's comment), for the tasks
	 * @param assignee the translator, or null for unassigned tasks
	 */
	public static void postEvent(NSArray<ContentLocaleRequest> requests, ContentText contentText, String comments, CVMailInfo mailInfo,
			Site site, UserInformation assignee)
	{
		Integer type = NotificationTemplateFactory.typeForTaskEntity(TranslationTask.eoEntityName());
		if (!isTaskEnabled(type, site))
			return;
		NSArray<TranslationTask> tasks = new NSArray<TranslationTask>();
		for (ContentLocaleRequest request : requests)
		{
			TranslationTask task = (TranslationTask) createContentTask(new TranslationTask(), contentText, request.locale(), site, assignee,
					null, comments);
			task.addObjectToBothSidesOfRelationshipWithKey(request, "contentLocaleRequest");
			tasks = tasks.arrayByAddingObject(task);
		}
		contentText.editingContext().saveChanges();
		for (TranslationTask task : tasks)
			notifyForTask(task, mailInfo, assignee, comments);
	}
}
