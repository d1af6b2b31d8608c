/*
 * Holds one document's entry in a bulk update request, with its status stored as the enum
 * constant's name, and gives per-request counts and lookups over these entries. getProcessingStats
 * reads every entry of a request once and tallies it into a ProcessingStats. The two finders
 * filter entries either by request and status, or by document version and PENDING.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * A document of a bulk update request and what the update did to it (UpdateStatus).
 */
public class BulkUpdateDocDetail extends DatedEO {

	public static String eoEntityName() {
		return "BulkUpdateDocDetail";
	}

	public void setDocumentID(String value) {
		takeStoredValueForKey(value, "documentID");
	}

	public void setVersion(String value) {
		takeStoredValueForKey(value, "version");
	}

	public void setIndexMasterIdentifiers(String value) {
		takeStoredValueForKey(value, "indexMasterIdentifiers");
	}

	public static String requestKey() {
		return "request";
	}

	public static String contentTextKey() {
		return "contentText";
	}

	public static String contentChannelKey() {
		return "contentChannel";
	}

	public static String localeKey() {
		return "locale";
	}

	/** What the update did to a document. */
	public enum UpdateStatus {
		/**
		 * Statuses are stored by name, so renaming a constant leaves stored rows that updateStatus
		 * can no longer read; hasError also depends on the FAILED prefix.
		 */
		PENDING, UPDATED, UPDATED_WITH_WARNINGS, SKIPPED, CANCELLED, FAILED_EXISTING_UNPROCESSED_UPDATE, FAILED_SYSTEM_ERROR;

		public boolean isUpdated() {
			return this == UPDATED || this == UPDATED_WITH_WARNINGS;
		}

		public boolean hasWarning() {
			return this == UPDATED_WITH_WARNINGS;
		}

		public boolean isSkipped() {
			return this == SKIPPED;
		}

		public boolean hasError() {
			// Any constant whose name starts with FAILED counts, here
			// FAILED_EXISTING_UNPROCESSED_UPDATE and FAILED_SYSTEM_ERROR.
			return name().startsWith("FAILED");
		}
	}

	/** Counts of the documents of a request by their outcome. */
	public static class ProcessingStats {
		/**
		 * The outer class increments these private fields directly; there are no setters, so the
		 * counts come only from getProcessingStats.
		 */
		private int documentsSelected;
		private int documentsPending;
		private int documentsUpdated;
		private int documentsFailed;

		public int getDocumentsSelected() {
			return documentsSelected;
		}

		public int getDocumentsPending() {
			return documentsPending;
		}

		public int getDocumentsUpdated() {
			return documentsUpdated;
		}

		public int getDocumentsFailed() {
			return documentsFailed;
		}
	}

	public UpdateStatus updateStatus() {
		String value = (String) storedValueForKey("updateStatus");
		// Enum.valueOf throws IllegalArgumentException for a stored string that matches no
		// constant; a null column gives null.
		return value == null ? null : UpdateStatus.valueOf(value);
	}

	public void setUpdateStatus(UpdateStatus value) {
		takeStoredValueForKey(value == null ? null : value.name(), "updateStatus");
	}

	public static ProcessingStats getProcessingStats(EOEditingContext ec, BulkUpdateRequest request) {
		ProcessingStats stats = new ProcessingStats();
		NSArray details = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("request", request));
		for (int i = 0; i < details.count(); i++) {
			UpdateStatus status = ((BulkUpdateDocDetail) details.objectAtIndex(i)).updateStatus();
			// Every entry counts as selected, but SKIPPED, CANCELLED and null fall into no other
			// count, so the other three may add up to less. Example: PENDING, UPDATED,
			// UPDATED_WITH_WARNINGS, SKIPPED and FAILED_SYSTEM_ERROR give 5 selected, 1 pending, 2
			// updated and 1 failed.
			stats.documentsSelected++;
			if (status == UpdateStatus.PENDING)
				stats.documentsPending++;
			else if (status != null && status.isUpdated())
				stats.documentsUpdated++;
			else if (status != null && status.hasError())
				stats.documentsFailed++;
		}
		return stats;
	}

	public static NSArray<BulkUpdateDocDetail> bulkUpdateDocDetailListForBulkUpdateRequestAndUpdateStatus(EOEditingContext ec, BulkUpdateRequest request,
			UpdateStatus status) {
		// status.name() needs a non-null status; a null one throws NullPointerException before any
		// fetch.
		EOQualifier qualifier = new EOAndQualifier(new NSArray(new Object[] { equalsQualifier("request", request), equalsQualifier("updateStatus", status.name()) }));
		return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), qualifier,
				new NSArray(EOSortOrdering.sortOrderingWithKey("documentID", EOSortOrdering.CompareAscending)));
	}

	/** True when the document version already waits in another bulk update (a pending detail exists for it). */
	public static boolean existingUnprocessedBulkUpdateDocDetailForContentText(EOEditingContext ec, String contentTextID) {
		// Matches on the contentText's recordID across every request, not only the current one,
		// and counts only PENDING entries.
		EOQualifier qualifier = new EOAndQualifier(new NSArray(new Object[] { equalsQualifier("contentText.recordID", contentTextID),
				equalsQualifier("updateStatus", UpdateStatus.PENDING.name()) }));
		return fetchWithQualifier(ec, eoEntityName(), qualifier, 1).count() > 0;
	}
}
