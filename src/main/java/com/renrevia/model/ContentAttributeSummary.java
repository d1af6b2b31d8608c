package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * Entity ContentAttributeSummary (table CONTENTATTRIBUTESUMMARY).
 */
public class ContentAttributeSummary extends DatedEO
{
	public static String eoEntityName()
	{
		return "ContentAttributeSummary";
	}

	/** The name of the summary that counts a document's case links. */
	public static final String CASELINK = "CASELINK";

	/** Counts one case link less for the document in the repository (saved at once). */
	public static void decrementCaselinkCount(String contentID, String siteID)
	{
		EOEditingContext ec = new EOEditingContext();
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("name = %@ and content.recordID = %@ and site.recordID = %@", new NSArray(new Object[] { CASELINK, contentID, siteID }));
		NSArray summaries = fetchWithQualifier(ec, eoEntityName(), q, 1);
		if (summaries.count() == 0)
			return;
		ContentAttributeSummary summary = (ContentAttributeSummary) summaries.objectAtIndex(0);
		Integer count = (Integer) summary.storedValueForKey("count");
		summary.takeStoredValueForKey(Integer.valueOf(Math.max(0, (count == null ? 0 : count.intValue()) - 1)), "count");
		ec.saveChanges();
	}
}
