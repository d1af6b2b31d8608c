package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * A translation batch: documents of a channel to be exported for translation into some locales, each locale
 * with its owner. Status: "P" in process, "C" canceled, "E" exported, "D" completed. Overwrite type and workflow
 * resolution are the one-letter options chosen in ContentBatchAdd.
 */
public class ContentBatchRequest extends DatedEO {

	public static String eoEntityName() {
		return "ContentBatchRequest";
	}

	protected String[] ownedRelationshipKeys() {
		return new String[] { "batchDocuments", "batchLocaleOwners" };
	}

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public String description() {
		return (String) storedValueForKey("description");
	}

	public void setDescription(String value) {
		takeStoredValueForKey(value, "description");
	}

	public String status() {
		return (String) storedValueForKey("status");
	}

	public void setStatus(String value) {
		takeStoredValueForKey(value, "status");
	}

	public String overwriteType() {
		return (String) storedValueForKey("overwriteType");
	}

	public void setOverwriteType(String value) {
		takeStoredValueForKey(value, "overwriteType");
	}

	public String workflowResolution() {
		return (String) storedValueForKey("workflowResolution");
	}

	public void setWorkflowResolution(String value) {
		takeStoredValueForKey(value, "workflowResolution");
	}

	public void setDateExported(NSTimestamp value) {
		takeStoredValueForKey(value, "dateExported");
	}

	public Site site() {
		return (Site) storedValueForKey("site");
	}

	public ContentChannel channel() {
		return (ContentChannel) storedValueForKey("channel");
	}

	public NSArray<ContentBatchDocument> batchDocuments() {
		return (NSArray<ContentBatchDocument>) storedValueForKey("batchDocuments");
	}

	public NSArray<ContentBatchLocaleOwner> batchLocaleOwners() {
		return (NSArray<ContentBatchLocaleOwner>) storedValueForKey("batchLocaleOwners");
	}

	/** The destination locales of the batch (those of its locale owners). */
	public NSArray<Locale> locales() {
		NSMutableArray<Locale> result = new NSMutableArray<Locale>();
		NSArray<ContentBatchLocaleOwner> owners = batchLocaleOwners();
		if (owners != null) {
			for (int i = 0; i < owners.count(); i++) {
				Locale locale = owners.objectAtIndex(i).locale();
				if (locale != null && !result.containsObject(locale))
					result.addObject(locale);
			}
		}
		return result;
	}

	/** The document versions in the batch, each once. */
	public NSArray<ContentText> contentTexts() {
		NSMutableArray<ContentText> result = new NSMutableArray<ContentText>();
		NSArray<ContentBatchDocument> documents = batchDocuments();
		if (documents != null) {
			for (int i = 0; i < documents.count(); i++) {
				ContentText contentText = documents.objectAtIndex(i).contentText();
				if (contentText != null && !result.containsObject(contentText))
					result.addObject(contentText);
			}
		}
		return result;
	}

	/** Adds a document version to the batch for translation into the locale (inserted into this batch's editing context). */
	public ContentBatchDocument createContentBatchDocument(ContentText contentText, Locale locale) {
		ContentBatchDocument document = new ContentBatchDocument();
		editingContext().insertObject(document);
		document.addObjectToBothSidesOfRelationshipWithKey(contentText, "contentText");
		document.addObjectToBothSidesOfRelationshipWithKey(locale, "locale");
		document.addObjectToBothSidesOfRelationshipWithKey(this, "batchRequest");
		document.takeStoredValueForKey("P", "status");
		return document;
	}

	/** The batches of a repository, newest first. */
	public static NSArray batchesForRepository(EOEditingContext ec, Site site) throws CVDatabaseException {
		try {
			return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), equalsQualifier("site", site),
					new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)));
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the translation batches", e);
		}
	}

	/** How many batches of the repository have this name (case-insensitive). */
	public static int countBatchesWithName(EOEditingContext ec, Site site, String name) {
		NSArray batches = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("site", site));
		int count = 0;
		for (int i = 0; i < batches.count(); i++) {
			String batchName = ((ContentBatchRequest) batches.objectAtIndex(i)).name();
			if (batchName != null && batchName.equalsIgnoreCase(name))
				count++;
		}
		return count;
	}
}
