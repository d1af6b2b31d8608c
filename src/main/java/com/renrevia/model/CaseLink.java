/*
 * Represents a support case, identified by its case value within one repository (Site), that
 * documents are linked to through CaseLinkContent records. A lookup by value fetches at most one
 * case matching both the site and the value. Listing the cases for a document walks that
 * document's CaseLinkContent rows, drops repeats and sorts by case value. Creating a case inserts
 * it and its first link into the editing context and leaves saving to the caller.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A support case (by its value, unique per repository) that documents are linked to.
 */
public class CaseLink extends DatedEO {

	public static String eoEntityName() {
		return "CaseLink";
	}

	protected String[] ownedRelationshipKeys() {
		return new String[] { "caseLinkContents" };
	}

	public String caseValue() {
		return (String) storedValueForKey("caseValue");
	}

	public String descriptionValue() {
		return (String) storedValueForKey("descriptionValue");
	}

	public void setDescriptionValue(String value) {
		takeStoredValueForKey(value, "descriptionValue");
	}

	/** The case with this value in the repository, or null. */
	public static CaseLink getCaseLinkWithValue(EOEditingContext ec, Site site, String value) throws CVDatabaseException {
		try {
			// The fetch limit is 1: with the value unique per repository, any further match would
			// not be read anyway.
			NSArray found = fetchWithQualifier(ec, eoEntityName(), new EOAndQualifier(new NSArray(new Object[] { equalsQualifier("site", site),
					equalsQualifier("caseValue", value) })), 1);
			return found.count() > 0 ? (CaseLink) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			// Runtime failures of the fetch are wrapped with the case value, so callers only
			// handle CVDatabaseException.
			throw new CVDatabaseException("Unable to fetch the case link " + value, e);
		}
	}

	/** The cases linked to a document, by case value. */
	public static NSArray getCaseLinksForContent(EOEditingContext ec, Content content) {
		NSArray links = fetchWithQualifier(ec, CaseLinkContent.eoEntityName(), equalsQualifier("content", content));
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < links.count(); i++) {
			CaseLink caseLink = ((CaseLinkContent) links.objectAtIndex(i)).caseLink();
			// A case linked more than once to the same document is listed once, and link rows
			// whose case is null are skipped.
			if (caseLink != null && !result.containsObject(caseLink))
				result.addObject(caseLink);
		}
		// The sort compares the case values as strings, so "100" comes before "20".
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(result, new NSArray(EOSortOrdering.sortOrderingWithKey("caseValue", EOSortOrdering.CompareAscending)));
	}

	/** A new case in the document's repository, linked to the document (not saved). */
	public static CaseLink addNewCaseLink(EOEditingContext ec, Content content, String value, String description) throws CVDatabaseException {
		CaseLink caseLink = new CaseLink();
		ec.insertObject(caseLink);
		caseLink.takeStoredValueForKey(value, "caseValue");
		caseLink.setDescriptionValue(description);
		// The repository comes from the document's owner site, so the new case always belongs to
		// the document's repository.
		caseLink.addObjectToBothSidesOfRelationshipWithKey(content.ownerSite(), "site");
		// The first link gets incident number 1; the case and the link stay unsaved until the
		// editing context is saved.
		CaseLinkContent.addCaseLinkContent(ec, content, caseLink);
		return caseLink;
	}
}
