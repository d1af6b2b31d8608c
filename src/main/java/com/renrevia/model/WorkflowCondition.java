/*
 * Maps a condition that belongs to one workflow step. A condition holds a name, text settings,
 * yes/no flags for master and translated documents, and to-many links to tags, locales, user
 * groups, views and work teams. It also holds the advanceStep it points to. The static helpers
 * load the conditions of a step, either in their sort order with unordered ones last, or one at a
 * time by name.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity WorkflowCondition (table WORKFLOWCONDITION).
 */
public class WorkflowCondition extends DatedEO
{
	public static String eoEntityName()
	{
		return "WorkflowCondition";
	}

	public String conditionName()
	{
		return (String) storedValueForKey("conditionName");
	}

	public void setConditionName(String value)
	{
		takeStoredValueForKey(value, "conditionName");
	}

	public String conditionContains()
	{
		return (String) storedValueForKey("conditionContains");
	}

	public void setConditionContains(String value)
	{
		takeStoredValueForKey(value, "conditionContains");
	}

	public String evaluateAll()
	{
		return (String) storedValueForKey("evaluateAll");
	}

	public void setEvaluateAll(String value)
	{
		takeStoredValueForKey(value, "evaluateAll");
	}

	public Integer sortOrder()
	{
		return (Integer) storedValueForKey("sortOrder");
	}

	/**
	 * The master and translated document flags are stored as yes/no values and are read and
	 * written through isYes and setYes.
	 */
	public boolean isMasterDocument()
	{
		return isYes("masterDocument");
	}

	public void setIsMasterDocument(boolean value)
	{
		setYes(value, "masterDocument");
	}

	public boolean isTranslatedDocument()
	{
		return isYes("translatedDocument");
	}

	public void setIsTranslatedDocument(boolean value)
	{
		setYes(value, "translatedDocument");
	}

	public String jumpToPublish()
	{
		return (String) storedValueForKey("jumpToPublish");
	}

	public void setJumpToPublish(String value)
	{
		takeStoredValueForKey(value, "jumpToPublish");
	}

	public WorkflowStep workflowStep()
	{
		return (WorkflowStep) storedValueForKey("workflowStep");
	}

	public WorkflowStep advanceStep()
	{
		return (WorkflowStep) storedValueForKey("advanceStep");
	}

	public NSArray<Tag> categories()
	{
		return (NSArray<Tag>) storedValueForKey("categories");
	}

	public static String categoriesKey()
	{
		return "categories";
	}

	public NSArray<Locale> locales()
	{
		return (NSArray<Locale>) storedValueForKey("locales");
	}

	public static String localesKey()
	{
		return "locales";
	}

	public NSArray<Tag> userGroups()
	{
		return (NSArray<Tag>) storedValueForKey("userGroups");
	}

	public static String userGroupsKey()
	{
		return "userGroups";
	}

	public NSArray<Site> views()
	{
		return (NSArray<Site>) storedValueForKey("views");
	}

	public NSArray<WorkTeam> workTeams()
	{
		return (NSArray<WorkTeam>) storedValueForKey("workTeams");
	}

	/**
	 * These five to-many relationships are handed to the DatedEO base as joined relationships. The
	 * views and workTeams setters replace them as a whole.
	 */
	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "categories", "locales", "userGroups", "views", "workTeams" };
	}

	/**
	 * Any Number is accepted and cut to an int by intValue, so 2.7 is stored as 2, while null
	 * clears the order.
	 */
	public void setSortOrder(Number value)
	{
		takeStoredValueForKey(value == null ? null : Integer.valueOf(value.intValue()), "sortOrder");
	}

	/**
	 * replaceToManyWith swaps the whole view set for the given array instead of adding to it.
	 */
	public void setViews(NSArray views)
	{
		replaceToManyWith("views", views);
	}

	public void setWorkTeams(NSArray teams)
	{
		replaceToManyWith("workTeams", teams);
	}

	/** The conditions of the step in their sort order. */
	public static NSArray sortedWorkflowContitions(EOEditingContext ec, WorkflowStep step)
	{
		// The fetch is sorted ascending by sortOrder. Wherever it places conditions with a null
		// sortOrder, the two passes below rebuild the list so that they come last.
		NSArray sorted = fetchWithQualifierAndSortOrdering(ec, eoEntityName(), equalsQualifier("workflowStep", step),
				new NSArray(EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareAscending)));
		// a condition added without a sort order comes after the ordered ones
		NSMutableArray result = new NSMutableArray();
		// The first pass keeps the ordered conditions in fetched order. For example, orders [null,
		// 1, 3, null] yield 1 and 3 here.
		for (int i = 0; i < sorted.count(); i++)
			if (((WorkflowCondition) sorted.objectAtIndex(i)).sortOrder() != null)
				result.addObject(sorted.objectAtIndex(i));
		// The second pass appends the unordered ones, giving [1, 3, null, null] for the example
		// above.
		for (int i = 0; i < sorted.count(); i++)
			if (((WorkflowCondition) sorted.objectAtIndex(i)).sortOrder() == null)
				result.addObject(sorted.objectAtIndex(i));
		return result;
	}

	/** The condition of the step with the name (ignoring case), or null. */
	public static WorkflowCondition workflowConditionWithName(EOEditingContext ec, WorkflowStep step, String name) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// caseInsensitiveLike treats * and ? in the name as wildcards, so a patterned name can
		// match another condition.
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("workflowStep = %@ and conditionName caseInsensitiveLike %@", new NSArray(new Object[] { step, name }));
		// The fetch stops at one row, so when several conditions match, only one of them is
		// returned.
		NSArray found = fetchCheckedWithQualifier(ec, eoEntityName(), q, 1);
		return found.count() > 0 ? (WorkflowCondition) found.objectAtIndex(0) : null;
	}
}
