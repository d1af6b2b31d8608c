package com.renrevia.services.tasks.events;

import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkflowTask;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.notification.templates.NotificationTemplateFactory;

/**
 * A record entered a workflow step: creates its workflow task (closing the open one of an earlier
 * step) and notifies the assignee, or the users who may take it.
 */
public class CreateWorkflowTask extends AbstractTaskEvent
{
	/**
	 * @param contentText the record in workflow
	 * @param assignee the user the task is assigned to, or null for an unassigned task
	 * @param comments comments for the task, or null
	 * @param mailInfo the mail settings
	 * @param action what happened to the record (e.g. NEW, APPROVED, REJECTED), kept in the task's
	 *            history
	 * @param site the repository (or view) the record is worked on in
	 * @param locale the locale of the record
	 * @param actingUser the user who caused the event
	 */
	public static void postEvent(ContentText contentText, UserInformation assignee, String comments, CVMailInfo mailInfo, String action,
			Site site, Locale locale, UserInformation actingUser)
	{
		Integer type = NotificationTemplateFactory.typeForTaskEntity(WorkflowTask.eoEntityName());
		if (!isTaskEnabled(type, site))
			return;
		closeTasks(WorkflowTask.openTaskForRecord(contentText), actingUser, action);
		String text = (comments == null ? action : action + ": " + comments);
		WorkflowTask task = (WorkflowTask) createContentTask(new WorkflowTask(), contentText, locale, site, assignee, actingUser, text);
		if (contentText.workflowStep() != null)
			task.addObjectToBothSidesOfRelationshipWithKey(contentText.workflowStep(), "workflowStep");
		contentText.editingContext().saveChanges();
		if (assignee == null || (!assignee.equals(actingUser) && assignee.receiveAssignedNotifications()))
			notifyForTask(task, mailInfo, assignee, text);
	}
}
