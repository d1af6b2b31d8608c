/*
 * Maps a stored subscription record to typed accessors, each reading or writing one key through
 * the stored-value methods inherited from DatedEO. setTags brings the to-many tags relationship in
 * line with a wanted list, changing only the differences so both sides of the relationship stay in
 * step. subscriptionsForUser fetches a user's subscriptions from an editing context, with an
 * optional active filter.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * A user's subscription to changes (of a document, channel, forum or topic, or of categories), with its type (how
 * often it is mailed) and whether it is active ('Y'/'N').
 */
public class Subscription extends DatedEO {

	public static String eoEntityName() {
		return "Subscription";
	}

	/**
	 * Names tags as the joined relationship reported to the base class; setTags edits the
	 * relationship under this same key.
	 */
	protected String[] joinedRelationshipKeys() {
		return new String[] { "tags" };
	}

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public String active() {
		return (String) storedValueForKey("active");
	}

	public void setActive(String value) {
		takeStoredValueForKey(value, "active");
	}

	/**
	 * Returned as an Integer, so it is null when the record has no type stored.
	 */
	public Integer subscriptionType() {
		return (Integer) storedValueForKey("subscriptionType");
	}

	public void setSubscriptionType(Integer value) {
		takeStoredValueForKey(value, "subscriptionType");
	}

	public void setLastCrawl(NSTimestamp value) {
		takeStoredValueForKey(value, "lastCrawl");
	}

	public void setEndDate(NSTimestamp value) {
		takeStoredValueForKey(value, "endDate");
	}

	public void setUserID(String value) {
		takeStoredValueForKey(value, "userID");
	}

	public void setLastModifiedBy(String value) {
		takeStoredValueForKey(value, "lastModifiedBy");
	}

	public Content content() {
		return (Content) storedValueForKey("content");
	}

	public void setContent(Content value) {
		takeStoredValueForKey(value, "content");
	}

	public ContentChannel contentChannel() {
		return (ContentChannel) storedValueForKey("contentChannel");
	}

	public void setContentChannel(ContentChannel value) {
		takeStoredValueForKey(value, "contentChannel");
	}

	public DBForum dBForum() {
		return (DBForum) storedValueForKey("dBForum");
	}

	public void setDBForum(DBForum value) {
		takeStoredValueForKey(value, "dBForum");
	}

	public DBTopic dBTopic() {
		return (DBTopic) storedValueForKey("dBTopic");
	}

	public void setDBTopic(DBTopic value) {
		takeStoredValueForKey(value, "dBTopic");
	}

	public Locale locale() {
		return (Locale) storedValueForKey("locale");
	}

	public void setLocale(Locale value) {
		takeStoredValueForKey(value, "locale");
	}

	public NSArray<Tag> tags() {
		return (NSArray<Tag>) storedValueForKey("tags");
	}

	/** Makes the subscription's categories exactly the given tags. */
	public void setTags(NSMutableArray tags) {
		// Copies the current tags first, because removing from both sides changes the live
		// relationship array while the loop is still reading it. A null relationship counts as
		// empty.
		NSArray current = tags() == null ? NSArray.EmptyArray : new NSArray(tags());
		for (int i = 0; i < current.count(); i++) {
			Object tag = current.objectAtIndex(i);
			// A null tags argument removes every current tag. Example: with current {A, B} and
			// wanted {B, C}, this pass removes A, the next pass adds C, and B is left untouched.
			if (tags == null || !tags.containsObject(tag))
				removeObjectFromBothSidesOfRelationshipWithKey((Tag) tag, "tags");
		}
		for (int i = 0; tags != null && i < tags.count(); i++) {
			Object tag = tags.objectAtIndex(i);
			// Checked against the copy taken before the removals, so a tag that was already
			// present is not added a second time.
			if (!current.containsObject(tag))
				addObjectToBothSidesOfRelationshipWithKey((Tag) tag, "tags");
		}
	}

	/** Clears the categories, so that the subscription can be deleted from ec. */
	public void prepareForDeletion(EOEditingContext ec) throws CVDatabaseException {
		prepareForDeletion();
	}

	/** The subscriptions of the user (by guid), newest first; only the active ones when activeOnly. */
	public static NSArray subscriptionsForUser(EOEditingContext ec, String userID, boolean activeOnly) {
		// Every subscription of the user matches this qualifier; the active test is ANDed in only
		// when activeOnly is true.
		EOQualifier qualifier = equalsQualifier("userID", userID);
		if (activeOnly)
			qualifier = new EOAndQualifier(new NSArray(new Object[] { qualifier, equalsQualifier("active", yes()) }));
		return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), qualifier,
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateModified", EOSortOrdering.CompareDescending)));
	}
}
