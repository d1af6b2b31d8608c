/*
 * Records one document chosen for a global search and replace request, and what became of it.
 * Replace status and document status are stored as enum names in string attributes and turned back
 * with valueOf. getProcessingStats fetches the details of a request and tallies them by status
 * into a GSRProcessingStats. migrateGSRSearchResults goes around editing contexts: with plain SQL
 * it copies the selected GSRSEARCHRESULT rows of one instance and session into GSRDOCDETAIL as
 * pending details.
 */
package com.renrevia.model;

import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A document of a search and replace request, with the outcome of the replace (ReplaceStatus).
 */
public class GSRDocDetail extends DatedEO {

	public static String eoEntityName() {
		return "GSRDocDetail";
	}

	public String documentID() {
		return (String) storedValueForKey("documentID");
	}

	public void setVersion(String value) {
		takeStoredValueForKey(value, "version");
	}

	public void setIndexMasterIdentifiers(String value) {
		takeStoredValueForKey(value, "indexMasterIdentifiers");
	}

	public ContentText contentText() {
		return (ContentText) storedValueForKey("contentText");
	}

	public void setContentText(ContentText value) {
		takeStoredValueForKey(value, "contentText");
	}

	public void setContentChannel(ContentChannel value) {
		takeStoredValueForKey(value, "contentChannel");
	}

	public void setWorkflowStep(WorkflowStep value) {
		takeStoredValueForKey(value, "workflowStep");
	}

	public Locale locale() {
		return (Locale) storedValueForKey("locale");
	}

	public GSRDocTranslationInfo gsrDocTranslationInfo() {
		return (GSRDocTranslationInfo) storedValueForKey("gsrDocTranslationInfo");
	}

	public void setGsrDocTranslationInfo(GSRDocTranslationInfo value) {
		takeStoredValueForKey(value, "gsrDocTranslationInfo");
	}

	/** What became of a document of the request. */
	public enum ReplaceStatus {
		/**
		 * hasError tests only the FAILED prefix, so any new failure value must start with FAILED
		 * to be counted as failed.
		 */
		PENDING, UPDATED, PUBLISHED, FAILED_ON_REFIND, FAILED_DOC_NOT_LATEST, FAILED_DOC_LOCKED, FAILED_USER_DOES_NOT_HAVE_PERMISSIONS,
		FAILED_DOC_NOT_EDITABLE_IN_WORKFLOW_STEP, FAILED_USER_CANNOT_EDIT_DOC_IN_THIS_WORKFLOW_STEP, FAILED_INVALID_ATTACHMENT, FAILED_SYSTEM_ERROR;

		public boolean isPublished() {
			return this == PUBLISHED;
		}

		/** Updated, and not published. */
		public boolean isUpdated() {
			return this == UPDATED;
		}

		public boolean hasError() {
			// For example, FAILED_DOC_LOCKED has an error, while PENDING, UPDATED and PUBLISHED do
			// not.
			return name().startsWith("FAILED");
		}
	}

	/** Counts of the documents of a request by their outcome. */
	public static class GSRProcessingStats {
		/**
		 * These counters have no setters; only getProcessingStats, in the enclosing class, writes
		 * them directly.
		 */
		private int documentsSelected;
		private int documentsPending;
		private int documentsUpdated;
		private int documentsPublished;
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

		public int getDocumentsPublished() {
			return documentsPublished;
		}

		public int getDocumentsFailed() {
			return documentsFailed;
		}
	}

	public ReplaceStatus replaceStatus() {
		String value = (String) storedValueForKey("replaceStatus");
		// Null stays null; a stored string that names no constant makes valueOf throw
		// IllegalArgumentException.
		return value == null ? null : ReplaceStatus.valueOf(value);
	}

	public void setReplaceStatus(ReplaceStatus value) {
		// Stores the constant's name, e.g. "FAILED_DOC_LOCKED", so renaming a constant leaves
		// existing rows unreadable by replaceStatus().
		takeStoredValueForKey(value == null ? null : value.name(), "replaceStatus");
	}

	public void setDocStatus(IContentText.Status value) {
		takeStoredValueForKey(value == null ? null : value.name(), "docStatus");
	}

	public void setNumReplacements(int value) {
		takeStoredValueForKey(Integer.valueOf(value), "numReplacements");
	}

	public static GSRProcessingStats getProcessingStats(EOEditingContext ec, GSRRequest request) {
		GSRProcessingStats stats = new GSRProcessingStats();
		// Every detail of the request is loaded into the editing context just to read its status.
		NSArray details = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("request", request));
		for (int i = 0; i < details.count(); i++) {
			ReplaceStatus status = ((GSRDocDetail) details.objectAtIndex(i)).replaceStatus();
			// Every detail counts as selected. One with a null status falls into no other count,
			// so selected can exceed the sum of the other four; every non-null value lands in
			// exactly one of them.
			stats.documentsSelected++;
			if (status == ReplaceStatus.PENDING)
				stats.documentsPending++;
			else if (status != null && status.isUpdated())
				stats.documentsUpdated++;
			else if (status != null && status.isPublished())
				stats.documentsPublished++;
			else if (status != null && status.hasError())
				stats.documentsFailed++;
		}
		return stats;
	}

	/**
	 * Copies the documents selected in the search results of a session into document details of
	 * the request, all of them pending.
	 */
	public static void migrateGSRSearchResults(String instance, String sessionID, String requestID) throws CVDatabaseException {
		// Each copied row gets a new record id from the database's RANDOM_UUID with dashes removed
		// and upper-cased, the database's current time for both dates, and the request id and
		// status from parameters. Only rows marked SELECTED 'Y' for the instance and session are
		// copied.
		String sql = "INSERT INTO GSRDOCDETAIL (RECORDID, DATEADDED, DATEMODIFIED, REQUESTID, CONTENTTEXTID, DOCUMENTID, VERSION, "
				+ "INDEXMASTERIDENTIFIERS, CONTENTCHANNELID, WORKFLOWSTEPID, LOCALEID, CHANNELNAME, REPLACESTATUS) "
				+ "SELECT UPPER(REPLACE(CAST(RANDOM_UUID() AS VARCHAR), '-', '')), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?, CONTENTTEXTID, "
				+ "DOCUMENTID, VERSION, INDEXMASTERIDENTIFIERS, CONTENTCHANNELID, WORKFLOWSTEPID, LOCALEID, CHANNELNAME, ? "
				+ "FROM GSRSEARCHRESULT WHERE INSTANCE = ? AND SESSIONID = ? AND SELECTED = 'Y'";
		Connection connection = null;
		try {
			connection = IMConnectionPool.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			// Parameter order must follow the placeholders: request id, status, instance, session.
			statement.setString(1, requestID);
			statement.setString(2, ReplaceStatus.PENDING.name());
			statement.setString(3, instance);
			statement.setString(4, sessionID);
			statement.executeUpdate();
			statement.close();
		} catch (Exception e) {
			// Any failure, checked or not, is wrapped with the session and request ids in the
			// message.
			throw new CVDatabaseException("Unable to move the search results of session " + sessionID + " into request " + requestID, e);
		} finally {
			// Runs whether the insert succeeded or failed; a failing close is only logged, so it
			// never hides the original exception.
			GSRSearchResult.close(connection);
		}
	}
}
