/*
 * Writes and reads workflow history entries for content versions.
 * createdAndInitializeHistoryRecord creates an entry in the caller's editing context and links it
 * to the version. It also copies the user's full name, the step's GUID and the step's localized
 * name into the entry's own fields, and leaves saving to the caller. The two fetch methods select
 * entries by the version's document and locale (one also by major version) and sort them by
 * dateAdded in the requested direction.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * Entity ContentHistory (table CONTENTHISTORY).
 */
public class ContentHistory extends DatedEO
{
	public static String eoEntityName()
	{
		return "ContentHistory";
	}

	public String workflowStepID()
	{
		return (String) storedValueForKey("workflowStepID");
	}

	public String workflowStepName()
	{
		return (String) storedValueForKey("workflowStepName");
	}

	public void setComments(String value)
	{
		takeStoredValueForKey(value, "comments");
	}

	public String userName()
	{
		return (String) storedValueForKey("userName");
	}

	public ContentText contentText()
	{
		return (ContentText) storedValueForKey("contentText");
	}

	public LookupCode descLookupCode()
	{
		return (LookupCode) storedValueForKey("descLookupCode");
	}

	public void setDescLookupCode(LookupCode value)
	{
		takeStoredValueForKey(value, "descLookupCode");
	}

	/** A new history entry (inserted, saved by the caller) of the version by the user at the step (the version's own step for null). */
	public static ContentHistory createdAndInitializeHistoryRecord(EOEditingContext ec, ContentText contentText, UserInformation user, WorkflowStep step)
	{
		ContentHistory history = new ContentHistory();
		// Inserting first places the entry in ec, so nothing reaches the database until the caller
		// saves ec.
		ec.insertObject(history);
		// A null step falls back to the version's current step; when both are null, the step
		// fields stay empty.
		WorkflowStep atStep = step != null ? step : contentText.workflowStep();
		// Setting both sides also adds the entry to any inverse relationship on the version in
		// memory.
		history.addObjectToBothSidesOfRelationshipWithKey(contentText, "contentText");
		// Without a user, both the user link and userName stay unset.
		if (user != null)
		{
			history.takeStoredValueForKey(user, "user");
			history.takeStoredValueForKey(user.fullName(), "userName");
		}
		if (atStep != null)
		{
			history.takeStoredValueForKey(atStep.guid(), "workflowStepID");
			// The step name is resolved in the version's locale and stored as plain text.
			history.takeStoredValueForKey(atStep.name(contentText.locale()), "workflowStepName");
		}
		return history;
	}

	/** The history of the document's versions in the locale, oldest first when ascending. */
	public static NSArray historyForContentAndLocale(EOEditingContext ec, Content content, Locale locale, boolean ascending)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("contentText.content = %@ and contentText.locale = %@", new NSArray(new Object[] { content, locale }));
		return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), q,
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", ascending ? EOSortOrdering.CompareAscending : EOSortOrdering.CompareDescending)));
	}

	/** The history of the document's versions with the major version in the locale, oldest first when ascending. */
	public static NSArray historyForContentVersionAndLocale(EOEditingContext ec, Content content, int majorVersion, Locale locale, boolean ascending)
	{
		// The major version is boxed for the qualifier; for example, 2 selects the entries of
		// versions 2.0, 2.1 and so on.
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("contentText.content = %@ and contentText.locale = %@ and contentText.majorVersion = %@",
				new NSArray(new Object[] { content, locale, Integer.valueOf(majorVersion) }));
		return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), q,
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", ascending ? EOSortOrdering.CompareAscending : EOSortOrdering.CompareDescending)));
	}
}
