package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * A document version of a translation batch and the locale it goes to; status "P" pending, "D" done.
 */
public class ContentBatchDocument extends DatedEO {

	public static String eoEntityName() {
		return "ContentBatchDocument";
	}

	public ContentText contentText() {
		return (ContentText) storedValueForKey("contentText");
	}

	public static NSArray batchDocumentsForBatchAndLocale(EOEditingContext ec, ContentBatchRequest batch, Locale locale) throws CVDatabaseException {
		try {
			return fetchWithQualifier(ec, eoEntityName(), new EOAndQualifier(new NSArray(new Object[] { equalsQualifier("batchRequest", batch),
					equalsQualifier("locale", locale) })));
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the batch documents", e);
		}
	}

	/** The batch documents (of any batch) of a document version. */
	public static NSArray batchDocumentsForContentText(EOEditingContext ec, ContentText contentText) throws CVDatabaseException {
		try {
			return fetchWithQualifier(ec, eoEntityName(), equalsQualifier("contentText", contentText));
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the batch documents", e);
		}
	}

	/** The documents of the batch that are done. */
	public static NSArray completedDocumentsForBatch(EOEditingContext ec, ContentBatchRequest batch) {
		return fetchWithQualifier(ec, eoEntityName(), new EOAndQualifier(new NSArray(new Object[] { equalsQualifier("batchRequest", batch),
				equalsQualifier("status", "D") })));
	}

	/** True when the document version is in another batch that is still in process or exported. */
	public static boolean documentAlreadyInABatch(EOEditingContext ec, ContentText contentText, ContentBatchRequest batch) throws CVDatabaseException {
		NSArray documents = batchDocumentsForContentText(ec, contentText);
		for (int i = 0; i < documents.count(); i++) {
			ContentBatchRequest other = (ContentBatchRequest) ((ContentBatchDocument) documents.objectAtIndex(i)).storedValueForKey("batchRequest");
			if (other != null && other != batch && ("P".equals(other.status()) || "E".equals(other.status())))
				return true;
		}
		return false;
	}
}
