/*
 * Writes ACTIVITYLOG rows for workflow steps. Add and update record the step's name in the given
 * locale and delete records its reference key, with user and details left null.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;
import com.renrevia.model.WorkflowStep;

/** Activity log of workflow steps. */
public class WorkflowStepActivityLog extends ActivityLog {

	public static void logAddWorkflowStep(WorkflowStep step, Locale locale) {
		log("ADD_WORKFLOWSTEP", step, step.name(locale), null, null);
	}

	public static void logUpdateWorkflowStep(WorkflowStep step, Locale locale) {
		log("UPDATE_WORKFLOWSTEP", step, step.name(locale), null, null);
	}

	public static void logDeleteWorkflowStep(WorkflowStep step) {
		log("DELETE_WORKFLOWSTEP", step, step.referenceKey(), null, null);
	}
}
