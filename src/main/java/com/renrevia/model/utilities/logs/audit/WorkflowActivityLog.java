/*
 * Writes ACTIVITYLOG rows for workflows with no user id or details. Each entry is named by the
 * workflow's name in the given locale on add and update, and by its reference key on delete.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;
import com.renrevia.model.Workflow;

/** Activity log of workflows. */
public class WorkflowActivityLog extends ActivityLog {

	public static void logAddWorkflow(Workflow workflow, Locale locale) {
		log("ADD_WORKFLOW", workflow, workflow.name(locale), null, null);
	}

	public static void logUpdateWorkflow(Workflow workflow, Locale locale) {
		log("UPDATE_WORKFLOW", workflow, workflow.name(locale), null, null);
	}

	public static void logDeleteWorkflow(Workflow workflow) {
		log("DELETE_WORKFLOW", workflow, workflow.referenceKey(), null, null);
	}
}
