/*
 * Gives key-value access to a stored bulk update request and the document entries it owns. The
 * request's state, kept as the enum constant's name, decides which user actions are allowed. Its
 * outcome summary lives in one text column as Base64 of a Java-serialized BulkUpdateSummary.
 * persistBulkUpdateStatus writes that column, and getBulkUpdateSummary builds a fresh copy on each
 * call, so changes to a summary count only once it is written back.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A bulk update of documents (publish, unpublish, translate, change owner, dates, categories, views or
 * delete): its parameters (XML), state, documents (BulkUpdateDocDetail) and summary of the outcome.
 */
public class BulkUpdateRequest extends DatedEO {

	public static String eoEntityName() {
		return "BulkUpdateRequest";
	}

	protected String[] ownedRelationshipKeys() {
		return new String[] { "docDetails" };
	}

	public Integer requestTypeNum() {
		return (Integer) storedValueForKey("requestTypeNum");
	}

	public void setRequestTypeNum(Integer value) {
		takeStoredValueForKey(value, "requestTypeNum");
	}

	public String parameterXML() {
		return (String) storedValueForKey("parameterXML");
	}

	public void setParameterXML(String value) {
		takeStoredValueForKey(value, "parameterXML");
	}

	public NSTimestamp dateCompleted() {
		return (NSTimestamp) storedValueForKey("dateCompleted");
	}

	public void setDateCompleted(NSTimestamp value) {
		takeStoredValueForKey(value, "dateCompleted");
	}

	public ContentChannel contentChannel() {
		return (ContentChannel) storedValueForKey("contentChannel");
	}

	public static String contentChannelKey() {
		return "contentChannel";
	}

	public static String requestorKey() {
		return "requestor";
	}

	public static String lastModifiedByKey() {
		return "lastModifiedBy";
	}

	public static String siteKey() {
		return "site";
	}

	public NSArray<BulkUpdateDocDetail> docDetails() {
		return (NSArray<BulkUpdateDocDetail>) storedValueForKey("docDetails");
	}

	/** The states of a bulk update request. */
	public enum RequestState {
		QUEUED, RUNNING, STOPPED, COMPLETED, CANCELLED;

		/** The UI text key of this state. */
		public String getLocalizedResourceKey() {
			// Example: RUNNING gives BULKUPDATE_STATE_RUNNING, so renaming a constant changes both
			// the stored value and its UI key.
			return "BULKUPDATE_STATE_" + name();
		}
	}

	/** The outcome of a bulk update: counts, counters per locale, missing and deleted documents. */
	public static class BulkUpdateSummary implements Serializable {
		/**
		 * A fixed serialVersionUID lets summaries stored before a field change still be read; a
		 * field absent from the stream stays null, since deserialization runs none of this class's
		 * field initializers.
		 */
		private static final long serialVersionUID = 1L;

		private Integer numSelected = Integer.valueOf(0);
		private Integer numProcessed = Integer.valueOf(0);
		private Integer numUpdated = Integer.valueOf(0);
		private Integer numErrors = Integer.valueOf(0);
		private Integer numSkips = Integer.valueOf(0);
		private Integer numPublishedLive = Integer.valueOf(0);
		private Integer numPublishedPending = Integer.valueOf(0);
		private Integer numPublishedExpired = Integer.valueOf(0);
		private Integer[][] localeCounters;
		/**
		 * Starts empty so callers can add entries through the getter; localeCounters and
		 * deletedContentTextIDs have no initial value and stay null until set.
		 */
		private HashMap<String, NSMutableArray<String>> missingDocsInLocale = new HashMap<String, NSMutableArray<String>>();
		private NSArray<String> deletedContentTextIDs;

		public Integer getNumSelected() {
			return numSelected;
		}

		public void setNumSelected(Integer value) {
			numSelected = value;
		}

		public Integer getNumProcessed() {
			return numProcessed;
		}

		public void setNumProcessed(Integer value) {
			numProcessed = value;
		}

		public Integer getNumUpdated() {
			return numUpdated;
		}

		public void setNumUpdated(Integer value) {
			numUpdated = value;
		}

		public Integer getNumErrors() {
			return numErrors;
		}

		public void setNumErrors(Integer value) {
			numErrors = value;
		}

		public Integer getNumSkips() {
			return numSkips;
		}

		public void setNumSkips(Integer value) {
			numSkips = value;
		}

		public Integer getNumPublishedLive() {
			return numPublishedLive;
		}

		public void setNumPublishedLive(Integer value) {
			numPublishedLive = value;
		}

		public Integer getNumPublishedPending() {
			return numPublishedPending;
		}

		public void setNumPublishedPending(Integer value) {
			numPublishedPending = value;
		}

		public Integer getNumPublishedExpired() {
			return numPublishedExpired;
		}

		public void setNumPublishedExpired(Integer value) {
			numPublishedExpired = value;
		}

		/** Per locale (first index): published live, pending and expired counts. */
		public Integer[][] getLocaleCounters() {
			return localeCounters;
		}

		public void setLocaleCounters(Integer[][] value) {
			localeCounters = value;
		}

		/** Locale code -> document ids that had no version in that locale. */
		public Map<String, NSMutableArray<String>> getMissingDocsInLocale() {
			// Returns the live map, so changes made through it go into this summary and are stored
			// by the next persistBulkUpdateStatus.
			return missingDocsInLocale;
		}

		public void setMissingDocsInLocale(Map<String, NSMutableArray<String>> value) {
			// Copies the given map into a new HashMap, so later changes to the caller's map don't
			// reach the summary; null gives an empty map.
			missingDocsInLocale = value == null ? new HashMap<String, NSMutableArray<String>>() : new HashMap<String, NSMutableArray<String>>(value);
		}

		public NSArray<String> getDeletedContentTextIDs() {
			return deletedContentTextIDs;
		}

		public void setDeletedContentTextIDs(NSArray<String> value) {
			deletedContentTextIDs = value;
		}
	}

	public RequestState requestState() {
		String value = (String) storedValueForKey("requestState");
		// RequestState.valueOf throws IllegalArgumentException for a stored name that matches no
		// constant.
		return value == null ? null : RequestState.valueOf(value);
	}

	public void setRequestState(RequestState value) {
		takeStoredValueForKey(value == null ? null : value.name(), "requestState");
	}

	public void setRequestTypeNum(int value) {
		// Boxes the primitive into the same requestTypeNum key that the Integer setter writes.
		takeStoredValueForKey(Integer.valueOf(value), "requestTypeNum");
	}

	public String requestorFullName() {
		UserInformation requestor = (UserInformation) storedValueForKey("requestor");
		// Null when no requestor is related.
		return requestor == null ? null : requestor.fullName();
	}

	/** A stopped request can be queued again. */
	public boolean isStartable() {
		return requestState() == RequestState.STOPPED;
	}

	/** A request that has not started yet, or was stopped, can be cancelled. */
	public boolean isCancelable() {
		return requestState() == RequestState.QUEUED || requestState() == RequestState.STOPPED;
	}

	public boolean isDeletable() {
		// Together with isStartable and isCancelable, this means a RUNNING request can be neither
		// started, cancelled nor deleted.
		return requestState() == RequestState.COMPLETED || requestState() == RequestState.CANCELLED;
	}

	/** The stored summary of the outcome (an empty one before anything was stored). */
	public BulkUpdateSummary getBulkUpdateSummary() {
		String stored = (String) storedValueForKey("bulkUpdateSummary");
		// A null or empty column means nothing was stored yet and yields a new summary with zero
		// counts.
		if (stored != null && stored.length() > 0) {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(stored)));
				try {
					// The stream is closed in finally even when the read or cast fails; any
					// failure, such as bad Base64, an incompatible class or a wrong type, becomes
					// IllegalStateException.
					return (BulkUpdateSummary) in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new IllegalStateException("Unable to read the summary of bulk update request " + guid(), e);
			}
		}
		return new BulkUpdateSummary();
	}

	/** Stores the summary with the request (saved with the editing context). */
	public void persistBulkUpdateStatus(BulkUpdateSummary summary) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(summary);
			// Closing before toByteArray flushes the object stream's buffered bytes; reading the
			// array first could store a truncated value.
			out.close();
			// Base64 text lets the serialized bytes fit the string column that
			// getBulkUpdateSummary decodes.
			takeStoredValueForKey(Base64.getEncoder().encodeToString(bytes.toByteArray()), "bulkUpdateSummary");
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Unable to store the summary of bulk update request " + guid(), e);
		}
	}

	public static BulkUpdateRequest forGUID(EOEditingContext ec, String guid) throws CVDatabaseException {
		try {
			// Runtime failures from objectForID become a CVDatabaseException that names the id.
			return (BulkUpdateRequest) objectForID(ec, eoEntityName(), guid);
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the bulk update request " + guid, e);
		}
	}

	/** The requests of a repository, newest first. */
	public static NSArray<BulkUpdateRequest> requestsForSite(EOEditingContext ec, Site site) {
		return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), equalsQualifier("site", site),
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)));
	}

	/** How long the request took to complete ("2 days, 01:02:03 hours" or "01:02:03 hours"); null while not completed. */
	public String calculateTotalTime() {
		if (dateCompleted() == null || dateAdded() == null)
			return null;
		// Integer division drops the milliseconds, and the remainders split the rest. Example:
		// 93,784 seconds gives 1 day, 2 hours, 3 minutes and 4 seconds, formatted "1 days,
		// 02:03:04 hours".
		long seconds = (dateCompleted().getTime() - dateAdded().getTime()) / 1000;
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		// Without a full day the day part is left out, so 3,725 seconds gives "01:02:05 hours".
		if (days > 0)
			return String.format("%d days, %02d:%02d:%02d hours", days, hours, minutes, secs);
		return String.format("%02d:%02d:%02d hours", hours, minutes, secs);
	}
}
