/*
 * Holds one global search and replace request: the find and replace texts, yes/no options,
 * requestor and last editor, joined channels and locales, and owned document details. The state is
 * stored as a RequestState name, and isStartable, isStoppable and isDeletable derive the allowed
 * actions from it. Static finders fetch a request by id, a repository's requests filtered by
 * state, and those marked running. calculateTotalTime turns dateAdded and dateCompleted into a
 * readable duration.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;
import java.util.ArrayList;

/**
 * A global search and replace request: the texts, options and documents (GSRDocDetail) of one run.
 */
public class GSRRequest extends DatedEO {

	public static String eoEntityName() {
		return "GSRRequest";
	}

	/**
	 * docDetails is the only owned relationship; channels and locales are only joined.
	 */
	protected String[] ownedRelationshipKeys() {
		return new String[] { "docDetails" };
	}

	protected String[] joinedRelationshipKeys() {
		return new String[] { "channels", "locales" };
	}

	public String findText() {
		return (String) storedValueForKey("findText");
	}

	public void setFindText(String value) {
		takeStoredValueForKey(value, "findText");
	}

	public String replaceText() {
		return (String) storedValueForKey("replaceText");
	}

	public void setReplaceText(String value) {
		takeStoredValueForKey(value, "replaceText");
	}

	public Integer numDocsSelected() {
		return (Integer) storedValueForKey("numDocsSelected");
	}

	public NSTimestamp dateCompleted() {
		return (NSTimestamp) storedValueForKey("dateCompleted");
	}

	public void setDateCompleted(NSTimestamp value) {
		takeStoredValueForKey(value, "dateCompleted");
	}

	/**
	 * Every yes/no option is read and written through isYes and setYes under the key of the same
	 * name.
	 */
	public boolean matchCase() {
		return isYes("matchCase");
	}

	public void setMatchCase(boolean value) {
		setYes(value, "matchCase");
	}

	public boolean matchWholeWordsOnly() {
		return isYes("matchWholeWordsOnly");
	}

	public void setMatchWholeWordsOnly(boolean value) {
		setYes(value, "matchWholeWordsOnly");
	}

	public boolean retainCase() {
		return isYes("retainCase");
	}

	public void setRetainCase(boolean value) {
		setYes(value, "retainCase");
	}

	public boolean bypassWorkflow() {
		return isYes("bypassWorkflow");
	}

	public void setBypassWorkflow(boolean value) {
		setYes(value, "bypassWorkflow");
	}

	public boolean suppressNotificationToOwner() {
		return isYes("suppressNotificationToOwner");
	}

	public void setSuppressNotificationToOwner(boolean value) {
		setYes(value, "suppressNotificationToOwner");
	}

	public boolean suppressSubscriptions() {
		return isYes("suppressSubscriptions");
	}

	public void setSuppressSubscriptions(boolean value) {
		setYes(value, "suppressSubscriptions");
	}

	public boolean suppressTranslation() {
		return isYes("suppressTranslation");
	}

	public void setSuppressTranslation(boolean value) {
		setYes(value, "suppressTranslation");
	}

	public UserInformation requestor() {
		return (UserInformation) storedValueForKey("requestor");
	}

	public static String requestorKey() {
		return "requestor";
	}

	public UserInformation lastModifiedBy() {
		return (UserInformation) storedValueForKey("lastModifiedBy");
	}

	public void setLastModifiedBy(UserInformation value) {
		takeStoredValueForKey(value, "lastModifiedBy");
	}

	public static String lastModifiedByKey() {
		return "lastModifiedBy";
	}

	public static String siteKey() {
		return "site";
	}

	public NSArray channels() {
		return (NSArray) storedValueForKey("channels");
	}

	public static String channelsKey() {
		return "channels";
	}

	public NSArray locales() {
		return (NSArray) storedValueForKey("locales");
	}

	public static String localesKey() {
		return "locales";
	}

	/** The states of a request; ALL and PENDING (any state but completed) only filter lists. */
	public enum RequestState {
		/**
		 * requestsForSite reads PENDING and ALL as filters; it does not compare them with stored
		 * states.
		 */
		STOPPED, RUNNING, COMPLETED, PENDING, ALL
	}

	public RequestState requestState() {
		String value = (String) storedValueForKey("requestState");
		// A stored string that names no constant makes valueOf throw IllegalArgumentException;
		// null stays null.
		return value == null ? null : RequestState.valueOf(value);
	}

	public void setRequestState(RequestState value) {
		takeStoredValueForKey(value == null ? null : value.name(), "requestState");
	}

	public void setNumDocsSelected(int value) {
		takeStoredValueForKey(Integer.valueOf(value), "numDocsSelected");
	}

	public String requestorFullName() {
		return requestor() == null ? null : requestor().fullName();
	}

	public String lastModifiedByFullName() {
		return lastModifiedBy() == null ? null : lastModifiedBy().fullName();
	}

	/** A stopped request can be (re)started. */
	public boolean isStartable() {
		// A request whose state is null is neither startable nor stoppable, but it is deletable,
		// since null is not RUNNING.
		return requestState() == RequestState.STOPPED;
	}

	public boolean isStoppable() {
		return requestState() == RequestState.RUNNING;
	}

	/** Any request that is not running can be deleted. */
	public boolean isDeletable() {
		return requestState() != RequestState.RUNNING;
	}

	/** This request in another editing context. */
	public GSRRequest localInstanceIn(EOEditingContext ec) {
		// The result belongs to the given context, so changes made to it there do not touch this
		// instance until that context saves.
		return (GSRRequest) EOUtilities.localInstanceOfObject(ec, this);
	}

	public static GSRRequest forGUID(EOEditingContext ec, String guid) throws CVDatabaseException {
		try {
			// Runtime failures of the lookup are wrapped in CVDatabaseException, with the id in
			// the message.
			return (GSRRequest) objectForID(ec, eoEntityName(), guid);
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the search and replace request " + guid, e);
		}
	}

	/** The requests of a repository in the given state (ALL: every state, PENDING: every state but COMPLETED), newest first. */
	public static NSArray<GSRRequest> requestsForSite(EOEditingContext ec, Site site, RequestState state) {
		EOQualifier qualifier = equalsQualifier("site", site);
		// PENDING keeps every request whose state is not COMPLETED. A state of null or ALL adds no
		// state condition, so the site's requests of every state come back. Any other value must
		// match the stored name exactly.
		if (state == RequestState.PENDING)
			qualifier = new EOAndQualifier(new NSArray(new Object[] { qualifier, notEqualsQualifier("requestState", RequestState.COMPLETED.name()) }));
		else if (state != null && state != RequestState.ALL)
			qualifier = new EOAndQualifier(new NSArray(new Object[] { qualifier, equalsQualifier("requestState", state.name()) }));
		// Sorted by dateAdded, descending, so the newest request comes first.
		return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), qualifier,
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)));
	}

	/** The requests marked running (after a restart, none of them really runs any more). */
	public static ArrayList<GSRRequest> runningRequests(EOEditingContext ec) {
		// The fetched NSArray is copied into a new ArrayList, which callers can change without
		// touching the fetch result.
		return new ArrayList<GSRRequest>(fetchWithQualifier(ec, eoEntityName(), equalsQualifier("requestState", RequestState.RUNNING.name())));
	}

	/** How long the request took to complete ("2 days, 01:02:03 hours" or "01:02:03 hours"); null while not completed. */
	public String calculateTotalTime() {
		if (dateCompleted() == null || dateAdded() == null)
			return null;
		// Counts whole seconds, truncated. For example, 93784 s gives 1 day, 2 hours, 3 minutes
		// and 4 seconds, printed as "1 days, 02:03:04 hours".
		long seconds = (dateCompleted().getTime() - dateAdded().getTime()) / 1000;
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		// Taking seconds % 3600 works for minutes because a day is a whole number of hours.
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		if (days > 0)
			return String.format("%d days, %02d:%02d:%02d hours", days, hours, minutes, secs);
		// Under a day, only hours, minutes and seconds are printed, each padded to two digits.
		return String.format("%02d:%02d:%02d hours", hours, minutes, secs);
	}
}
