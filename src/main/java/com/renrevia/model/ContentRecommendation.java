/*
 * Models user recommendations and finds them for lists and searches. The status and priority
 * helpers map stored numbers to resource keys and display states through two dictionaries and an
 * array. Each finder starts from baseQualifiers (repository, statuses, optional locale), adds its
 * own conditions and passes the list to fetch, which combines them with AND and sorts the newest
 * first by dateAdded. The filters compare stored ID columns, so inQualifier turns entity values
 * into their GUIDs before building the OR.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * A recommendation to change a document (or write a new one), made by a user and handled through a
 * ContentRecommendationTask. Status 1 is new (open), 2 completed, 3 and above the reasons for rejecting it;
 * priority 0 low, 1 medium, 2 high.
 */
public class ContentRecommendation extends DatedEO {

	public static String eoEntityName() {
		return "ContentRecommendation";
	}

	protected String[] ownedRelationshipKeys() {
		return new String[] { "tasks" };
	}

	protected String[] joinedRelationshipKeys() {
		return new String[] { "categories", "views" };
	}

	public Integer status() {
		return (Integer) storedValueForKey("status");
	}

	public static String statusKey() {
		return "status";
	}

	public Integer priority() {
		return (Integer) storedValueForKey("priority");
	}

	public String title() {
		return (String) storedValueForKey("title");
	}

	public String completedUserName() {
		return (String) storedValueForKey("completedUserName");
	}

	public ContentChannel contentChannel() {
		return (ContentChannel) storedValueForKey("contentChannel");
	}

	/** The categories of the recommendation. */
	public NSArray tags() {
		return (NSArray) storedValueForKey("categories");
	}

	public Content content() {
		return (Content) storedValueForKey("content");
	}

	/**
	 * Status 1 is the only open state; isStatusOpen and isStatusClosed treat every other stored
	 * number as closed.
	 */
	public static final int STATUS_NEW = 1;
	// the numbers ContentReview.getRecommendationStatus reads: 1 new, 2-5 rejected, 6 document created
	public static final int STATUS_COMPLETED = 6;

	/** How the history list shows a recommendation. */
	public enum DisplayStatus {
		NEW, COMPLETED, REJECTED
	}

	/**
	 * NSDictionary takes the values first and then the keys, so 1 maps to the NEW key and 6 to the
	 * COMPLETED key.
	 */
	private static final NSDictionary<Integer, String> STATUSES = new NSDictionary<Integer, String>(
			new String[] { "RECOMMENDATION_STATUS_NEW", "RECOMMENDATION_STATUS_COMPLETED" },
			new Integer[] { Integer.valueOf(STATUS_NEW), Integer.valueOf(STATUS_COMPLETED) });

	/**
	 * Only 2, 3 and 5 have rejection keys; for a stored 4, resourceForStatusInt finds no key and
	 * returns null.
	 */
	private static final NSDictionary<Integer, String> REJECTIONS = new NSDictionary<Integer, String>(
			new String[] { "RECOMMENDATION_STATUS_REJECTED_DUPLICATE", "RECOMMENDATION_STATUS_REJECTED_NOT_VALID",
					"RECOMMENDATION_STATUS_REJECTED_NO_ACTION" },
			new Integer[] { Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(5) });

	/**
	 * Indexed by the priority number: 0 low, 1 medium, 2 high.
	 */
	private static final String[] PRIORITIES = { "RECOMMENDATION_PRIORITY_LOW", "RECOMMENDATION_PRIORITY_MEDIUM", "RECOMMENDATION_PRIORITY_HIGH" };

	/**
	 * These name plain ID attributes, which the finders below compare against GUIDs.
	 */
	public static String siteIDNonClassKey() {
		return "siteID";
	}

	public static String contentChannelIDKey() {
		return "contentChannelID";
	}

	public static String contentIDNonClassKey() {
		return "contentID";
	}

	public static String localeIDNonClassKey() {
		return "localeID";
	}

	public static String dateModifiedKey() {
		return "dateModified";
	}

	/** Status number -> localized resource key, for the open and completed statuses. */
	public static NSDictionary<Integer, String> statusDictionary() {
		return STATUSES;
	}

	/** Status number -> localized resource key, for the reasons of a rejection. */
	public static NSDictionary<Integer, String> statusRejectionDictionary() {
		return REJECTIONS;
	}

	/**
	 * Looks in the open/completed table first, then in the rejections: 6 gives the COMPLETED key,
	 * 3 the NOT_VALID key, and 4 or null gives null.
	 */
	public static String resourceForStatusInt(Integer status) {
		if (status == null)
			return null;
		String key = STATUSES.objectForKey(status);
		return key != null ? key : REJECTIONS.objectForKey(status);
	}

	public static String resourceForPriorityInt(Integer priority) {
		// Out-of-range numbers return null instead of throwing: -1 and 3 both give null, while 2
		// gives the HIGH key.
		if (priority == null || priority.intValue() < 0 || priority.intValue() >= PRIORITIES.length)
			return null;
		return PRIORITIES[priority.intValue()];
	}

	public String resourceForPriority() {
		return resourceForPriorityInt(priority());
	}

	public boolean isStatusOpen() {
		return status() != null && status().intValue() == STATUS_NEW;
	}

	/** Completed or rejected. */
	public boolean isStatusClosed() {
		// A null status is neither open nor closed, because both checks require a value.
		return status() != null && status().intValue() != STATUS_NEW;
	}

	/**
	 * A null status yields no display state, and any number other than 1 or 6 shows as REJECTED,
	 * including numbers missing from both dictionaries.
	 */
	public DisplayStatus getDisplayImageStatus() {
		Integer status = status();
		if (status == null)
			return null;
		if (status.intValue() == STATUS_NEW)
			return DisplayStatus.NEW;
		if (status.intValue() == STATUS_COMPLETED)
			return DisplayStatus.COMPLETED;
		return DisplayStatus.REJECTED;
	}

	/** The task that handles this recommendation, or null. */
	public ContentRecommendationTask task() {
		NSArray tasks = (NSArray) storedValueForKey("tasks");
		// Only the first entry of the tasks relationship is returned; any further tasks are
		// ignored.
		return tasks == null || tasks.count() == 0 ? null : (ContentRecommendationTask) tasks.objectAtIndex(0);
	}

	/**
	 * The callers' conditions are combined with AND and sorted newest first; a runtime failure
	 * during the fetch is rethrown as CVDatabaseException with the cause kept.
	 */
	private static NSArray fetch(EOEditingContext ec, NSMutableArray qualifiers) throws CVDatabaseException {
		try {
			return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), new EOAndQualifier(qualifiers),
					new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)));
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch recommendations", e);
		}
	}

	/**
	 * Builds one equality per value and joins them with OR; entity values are compared by GUID,
	 * since the columns hold IDs. Every caller passes a non-empty list, because each one checks
	 * the count first.
	 */
	private static EOQualifier inQualifier(String key, NSArray values) {
		NSMutableArray or = new NSMutableArray();
		for (int i = 0; i < values.count(); i++) {
			Object value = values.objectAtIndex(i);
			or.addObject(equalsQualifier(key, value instanceof AbstractEO ? ((AbstractEO) value).guid() : value));
		}
		return new EOOrQualifier(or);
	}

	/**
	 * site must not be null, because its GUID is read unconditionally; a null or empty statuses
	 * list applies no status filter.
	 */
	private static NSMutableArray baseQualifiers(Site site, NSArray statuses, Locale locale) {
		NSMutableArray qualifiers = new NSMutableArray();
		qualifiers.addObject(equalsQualifier("siteID", site.guid()));
		if (statuses != null && statuses.count() > 0)
			qualifiers.addObject(inQualifier("status", statuses));
		if (locale != null)
			qualifiers.addObject(equalsQualifier("localeID", locale.guid()));
		return qualifiers;
	}

	/** The recommendations of the repository with one of the statuses (in the locale, when given). */
	public static NSArray allRecommendationsInSiteWithStatus(EOEditingContext ec, Site site, NSMutableArray statuses, Locale locale) throws CVDatabaseException {
		return fetch(ec, baseQualifiers(site, statuses, locale));
	}

	/** As allRecommendationsInSiteWithStatus, limited to the documents of channels of the allowed sites. */
	public static NSArray recommendationsForuserInSite(EOEditingContext ec, Site site, NSMutableArray statuses, NSArray allowedSites, Locale locale)
			throws CVDatabaseException {
		NSMutableArray qualifiers = baseQualifiers(site, statuses, locale);
		NSMutableArray channelIDs = new NSMutableArray();
		if (allowedSites != null) {
			for (int i = 0; i < allowedSites.count(); i++) {
				// Each site's contentChannelList is read through key-value coding; a site with no
				// channels adds nothing.
				NSArray channels = (NSArray) ((Site) allowedSites.objectAtIndex(i)).valueForKey("contentChannelList");
				for (int j = 0; channels != null && j < channels.count(); j++)
					channelIDs.addObject(((AbstractEO) channels.objectAtIndex(j)).guid());
			}
		}
		// With no allowed sites, or no channels among them, no recommendation qualifies, so the
		// fetch is skipped and an empty array is returned.
		if (channelIDs.count() == 0)
			return NSArray.EmptyArray;
		qualifiers.addObject(inQualifier("contentChannelID", channelIDs));
		return fetch(ec, qualifiers);
	}

	/**
	 * The recommendations of the repository matching every given filter (a null or empty filter is not applied): channels,
	 * requesting and completing users, case number, priorities, statuses, locales, creation dates, document id and
	 * title (both contained, case-insensitive); with onlyOwn, only those the active user requested.
	 */
	public static NSArray findRecommendations(EOEditingContext ec, Site site, boolean channelsOnly, NSArray channels, UserInformation activeUser,
			UserInformation requestUser, UserInformation completedUser, String caseNumber, NSArray priorities, NSArray statuses, NSArray locales,
			NSTimestamp createdOnOrAfter, NSTimestamp createdBefore, String documentID, boolean onlyOwn, String title) throws CVDatabaseException {
		// No locale is passed here; locales are filtered further down through the locales list
		// instead.
		NSMutableArray qualifiers = baseQualifiers(site, statuses, null);
		// The channels list applies only when channelsOnly is true; its entries may be entities or
		// IDs, since inQualifier handles both.
		if (channelsOnly && channels != null && channels.count() > 0)
			qualifiers.addObject(inQualifier("contentChannelID", channels));
		if (requestUser != null)
			qualifiers.addObject(equalsQualifier("requestUserID", requestUser.guid()));
		if (completedUser != null)
			qualifiers.addObject(equalsQualifier("completedUserID", completedUser.guid()));
		// When requestUser and onlyOwn are both set, two requestUserID equalities are combined
		// with AND, so two different users match nothing.
		if (onlyOwn && activeUser != null)
			qualifiers.addObject(equalsQualifier("requestUserID", activeUser.guid()));
		// The case number is trimmed and must match exactly, unlike the document id and title.
		if (caseNumber != null && caseNumber.trim().length() > 0)
			qualifiers.addObject(equalsQualifier("caseNumber", caseNumber.trim()));
		if (priorities != null && priorities.count() > 0)
			qualifiers.addObject(inQualifier("priority", priorities));
		if (locales != null && locales.count() > 0)
			qualifiers.addObject(inQualifier("localeID", locales));
		// The date range is half-open: on or after the start and strictly before the end. For
		// example, a start and an end at midnight a day apart cover exactly that one day.
		if (createdOnOrAfter != null)
			qualifiers.addObject(new EOKeyValueQualifier("dateAdded", EOQualifier.QualifierOperatorGreaterThanOrEqualTo, createdOnOrAfter));
		if (createdBefore != null)
			qualifiers.addObject(new EOKeyValueQualifier("dateAdded", EOQualifier.QualifierOperatorLessThan, createdBefore));
		// The trimmed text is wrapped in * wildcards, so "ab" matches any document id that
		// contains ab, in any case.
		if (documentID != null && documentID.trim().length() > 0)
			qualifiers.addObject(new EOKeyValueQualifier("documentID", EOQualifier.QualifierOperatorCaseInsensitiveLike, "*" + documentID.trim() + "*"));
		if (title != null && title.trim().length() > 0)
			qualifiers.addObject(new EOKeyValueQualifier("title", EOQualifier.QualifierOperatorCaseInsensitiveLike, "*" + title.trim() + "*"));
		return fetch(ec, qualifiers);
	}
}
