package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * Entity Workflow (table WORKFLOW).
 */
public class Workflow extends AbstractResourceOwner
{
	public static String eoEntityName()
	{
		return "Workflow";
	}

	public String referenceKey()
	{
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value)
	{
		takeStoredValueForKey(value, "referenceKey");
	}

	public boolean doNotPublishAtEnd()
	{
		return isYes("doNotPublishAtEnd");
	}

	public void setDoNotPublishAtEnd(boolean value)
	{
		setYes(value, "doNotPublishAtEnd");
	}

	public NSArray<WorkflowStep> workflowSteps()
	{
		return (NSArray<WorkflowStep>) storedValueForKey("workflowSteps");
	}

	public NSArray<WorkflowResource> workflowResources()
	{
		return (NSArray<WorkflowResource>) storedValueForKey("workflowResources");
	}

	protected String resourcesKey()
	{
		return "workflowResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new WorkflowResource();
	}

	/** The workflows of the site's repository, sorted by name. */
	public static NSArray sortedWorkflowForRepository(EOEditingContext ec, Site site, Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return sortByName(fetchCheckedWithQualifier(ec, eoEntityName(), equalsQualifier("ownerSite", site.rootParent())), locale);
	}

	/** The steps in their sort order. */
	public NSArray sortedWorkflowSteps()
	{
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(workflowSteps() == null ? NSArray.EmptyArray : workflowSteps(),
				new NSArray(EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareAscending)));
	}

	protected String[] ownedRelationshipKeys()
	{
		return new String[] { resourcesKey(), "workflowSteps" };
	}

	/** Also takes the workflow off the channels that use it, so that none keeps a deleted workflow. */
	protected void removeDependents()
	{
		super.removeDependents();
		NSArray channels = fetchWithQualifier(editingContext(), "ContentChannel", equalsQualifier("workflow", this));
		for (int i = 0; i < channels.count(); i++)
			((AbstractEO) channels.objectAtIndex(i)).takeValueForKey(null, "workflow");
	}

	/** The workflows of the site's repository. */
	public static NSArray allWorkflows(EOEditingContext ec, Site site)
	{
		return fetchWithQualifier(ec, eoEntityName(), equalsQualifier("ownerSite", site.rootParent()));
	}

	/** The workflow of the site's repository with the reference key, or null. */
	public static Workflow workflowForRefKey(EOEditingContext ec, Site site, String referenceKey)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("ownerSite = %@ and referenceKey = %@", new NSArray(new Object[] { site.rootParent(), referenceKey }));
		NSArray found = fetchWithQualifier(ec, eoEntityName(), q, 1);
		return found.count() > 0 ? (Workflow) found.objectAtIndex(0) : null;
	}

	/** The workflow of the site's repository with the name in the locale (ignoring case), or null. */
	public static Workflow workflowWithName(EOEditingContext ec, Site site, Locale locale, String name)
	{
		NSArray all = allWorkflows(ec, site);
		for (int i = 0; i < all.count(); i++)
		{
			Workflow workflow = (Workflow) all.objectAtIndex(i);
			if (name != null && name.equalsIgnoreCase(workflow.name(locale)))
				return workflow;
		}
		return null;
	}
}
