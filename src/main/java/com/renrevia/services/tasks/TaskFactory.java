package com.renrevia.services.tasks;

import com.renrevia.model.Task;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.tasks.events.AbstractTaskEvent;

/**
 * Task notifications sent from the task pages.
 */
public class TaskFactory
{
	/**
	 * Tells a user that a task was assigned to him, with the notification template of the task's
	 * type.
	 * 
	 * @param comments comments to show in the notification, or null for those of the task's
	 *            current status
	 */
	public static void generateAssignedNotificationForTask(Task task, CVMailInfo mailInfo, UserInformation assignee, String comments)
	{
		String text = comments;
		if (text == null && task.taskStatus() != null)
			text = task.taskStatus().comments();
		AbstractTaskEvent.notifyForTask(task, mailInfo, assignee, text);
	}
}
