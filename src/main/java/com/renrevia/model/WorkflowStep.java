/*
 * Maps one step of a workflow. The order among steps comes from sortOrder, and first, last,
 * previous and next steps are all worked out from the workflow's steps sorted by it. A step keeps
 * editing settings, notification timings, its conditions, the content placed at it, and rejection
 * steps that are handled as a joined relationship. Localized names live in WorkflowStepResource
 * rows. Static helpers find a workflow's first step or look a step up by reference key or by name,
 * and a user may act on a step when admin-type or when the step is among the user's steps.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity WorkflowStep (table WORKFLOWSTEP).
 */
public class WorkflowStep extends AbstractResourceOwner
{
	public static String eoEntityName()
	{
		return "WorkflowStep";
	}

	public String referenceKey()
	{
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value)
	{
		takeStoredValueForKey(value, "referenceKey");
	}

	public String allowDocumentEditing()
	{
		return (String) storedValueForKey("allowDocumentEditing");
	}

	public void setAllowDocumentEditing(String value)
	{
		takeStoredValueForKey(value, "allowDocumentEditing");
	}

	public String allowPropertiesEditing()
	{
		return (String) storedValueForKey("allowPropertiesEditing");
	}

	public void setAllowPropertiesEditing(String value)
	{
		takeStoredValueForKey(value, "allowPropertiesEditing");
	}

	public Long defaultNotificationQueueTime()
	{
		return (Long) storedValueForKey("defaultNotificationQueueTime");
	}

	public void setDefaultNotificationQueueTime(Long value)
	{
		takeStoredValueForKey(value, "defaultNotificationQueueTime");
	}

	public Long repeatNotificationInterval()
	{
		return (Long) storedValueForKey("repeatNotificationInterval");
	}

	public void setRepeatNotificationInterval(Long value)
	{
		takeStoredValueForKey(value, "repeatNotificationInterval");
	}

	public Integer sortOrder()
	{
		return (Integer) storedValueForKey("sortOrder");
	}

	public Workflow workflow()
	{
		return (Workflow) storedValueForKey("workflow");
	}

	/** The stored next step, else the step of the same workflow that follows this one in sort order (null after the last). */
	public WorkflowStep nextWorkflowStep()
	{
		// A stored next step always takes precedence over one derived from sort order.
		WorkflowStep next = (WorkflowStep) storedValueForKey("nextWorkflowStep");
		// Without a workflow or its own sortOrder, nothing can be derived, so the stored value
		// (null) is returned.
		if (next != null || workflow() == null || sortOrder() == null)
			return next;
		NSArray steps = workflow().workflowSteps();
		for (int i = 0; steps != null && i < steps.count(); i++)
		{
			WorkflowStep step = (WorkflowStep) steps.objectAtIndex(i);
			// This picks the smallest sortOrder strictly above this step's. With order 2 and
			// others at 1, 3 and 5, it gives 3. Steps with an equal or null order are skipped.
			if (step.sortOrder() != null && step.sortOrder().intValue() > sortOrder().intValue()
					&& (next == null || step.sortOrder().intValue() < next.sortOrder().intValue()))
				next = step;
		}
		return next;
	}

	public NSArray<WorkflowStep> rejectionSteps()
	{
		return (NSArray<WorkflowStep>) storedValueForKey("rejectionSteps");
	}

	public NSArray<WorkflowCondition> workflowConditions()
	{
		return (NSArray<WorkflowCondition>) storedValueForKey("workflowConditions");
	}

	public NSArray<ContentText> contentTextList()
	{
		return (NSArray<ContentText>) storedValueForKey("contentTextList");
	}

	public NSArray<WorkflowStepResource> workflowStepResources()
	{
		return (NSArray<WorkflowStepResource>) storedValueForKey("workflowStepResources");
	}

	protected String resourcesKey()
	{
		return "workflowStepResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new WorkflowStepResource();
	}

	/**
	 * rejectionSteps is the one relationship passed to the base class as a joined relationship.
	 */
	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "rejectionSteps" };
	}

	/** The first step (lowest sort order) of the workflow, or null. */
	public static WorkflowStep firstWorkflowStepForWorkflow(Workflow workflow)
	{
		// The workflow must not be null. The result is the head of its steps sorted by ascending
		// sortOrder.
		NSArray steps = workflow.sortedWorkflowSteps();
		return steps.count() > 0 ? (WorkflowStep) steps.objectAtIndex(0) : null;
	}

	/** The steps of the same workflow that come before this one. */
	public NSArray lessThanWorkflowSteps()
	{
		NSMutableArray result = new NSMutableArray();
		NSArray steps = workflow() == null ? NSArray.EmptyArray : workflow().sortedWorkflowSteps();
		// The loop stops at this very instance (compared with !=). For steps ordered A, B, this,
		// C, it returns A and B. If this instance is not in the list, every step is returned.
		for (int i = 0; i < steps.count() && steps.objectAtIndex(i) != this; i++)
			result.addObject(steps.objectAtIndex(i));
		return result;
	}

	public boolean hasNoContentMappedToThisStepInWorkflow()
	{
		// A null relationship counts the same as an empty one.
		return contentTextList() == null || contentTextList().count() == 0;
	}

	/**
	 * Delegates to the inherited setName(locale, value).
	 */
	public void setName(EOEditingContext ec, Locale locale, String value)
	{
		setName(locale, value);
	}

	public void setSortOrder(Number value)
	{
		takeStoredValueForKey(value == null ? null : Integer.valueOf(value.intValue()), "sortOrder");
	}

	/** The conditions of other steps that advance to this step. */
	public NSArray hasAnotherConditionPointingToThisStep(EOEditingContext ec)
	{
		// Conditions that belong to this step itself are excluded, so a step whose own condition
		// advances to itself yields an empty result.
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("advanceStep = %@ and workflowStep <> %@", new NSArray(new Object[] { this, this }));
		return fetchWithQualifier(ec, WorkflowCondition.eoEntityName(), q);
	}

	public boolean isFirstWorkflowStep()
	{
		// This is false when there is no workflow. Otherwise the step is compared with the head of
		// the sorted steps.
		return workflow() != null && equals(firstWorkflowStepForWorkflow(workflow()));
	}

	/** True when a role of the user may act on this step. */
	public boolean userCanPerformStep(UserInformation user)
	{
		// Admin-type users pass at once, and workflowStepsForUser is consulted only for the
		// others.
		return user.isSuperUserOrAdminOrSupportOrSiteAdmin() || user.workflowStepsForUser().containsObject(this);
	}

	/** The step of the workflow with the reference key, or null. */
	public static WorkflowStep workflowStepForReferenceKeyAndWorkflow(EOEditingContext ec, Site site, Workflow workflow, String referenceKey) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// The fetch stops at one row, and null is returned when no step of the workflow has the
		// key.
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("workflow = %@ and referenceKey = %@", new NSArray(new Object[] { workflow, referenceKey }));
		NSArray found = fetchCheckedWithQualifier(ec, eoEntityName(), q, 1);
		return found.count() > 0 ? (WorkflowStep) found.objectAtIndex(0) : null;
	}

	/** The step of the workflow with the name in the locale (ignoring case), or null. */
	public static WorkflowStep workflowStepWithName(EOEditingContext ec, Locale locale, Workflow workflow, String name)
	{
		// Returns the first match in the relationship's own order, not in sort order. A null name
		// always gives null.
		NSArray steps = workflow.workflowSteps();
		for (int i = 0; steps != null && i < steps.count(); i++)
		{
			WorkflowStep step = (WorkflowStep) steps.objectAtIndex(i);
			if (name != null && name.equalsIgnoreCase(step.name(locale)))
				return step;
		}
		return null;
	}

	public boolean isLastWorkflowStep()
	{
		NSArray steps = workflow() == null ? NSArray.EmptyArray : workflow().sortedWorkflowSteps();
		// The step is last when it equals the tail of the ascending sort. A workflow with no steps
		// gives false.
		return steps.count() > 0 && equals(steps.lastObject());
	}

	/** The steps, last (highest sort order) first. */
	public static NSArray sortWorkflowArrayDescending(NSArray steps)
	{
		// A null array is treated as empty, so the result is never null.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(steps == null ? NSArray.EmptyArray : steps,
				new NSArray(EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareDescending)));
	}
}
