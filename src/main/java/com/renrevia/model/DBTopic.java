package com.renrevia.model;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSTimestamp;

/**
 * A topic of a forum, in one locale: its first post, type (normal, question, announcement) and state.
 */
public class DBTopic extends DBPost {

	public static String eoEntityName() {
		return "DBTopic";
	}

	protected String[] ownedRelationshipKeys() {
		return new String[] { "messages", "attachments", "abuses", "metrics" };
	}

	public boolean isClosed() {
		return isYes("closed");
	}

	public boolean isSolved() {
		return isYes("solved");
	}

	public boolean isAnswered() {
		return isYes("answered");
	}

	public boolean isHelpful() {
		return isYes("helpful");
	}

	public DBForum forum() {
		return (DBForum) storedValueForKey("forum");
	}

	public Locale locale() {
		return (Locale) storedValueForKey("locale");
	}

	public DBTopic redirectedTopic() {
		return (DBTopic) storedValueForKey("redirectedTopic");
	}

	/** An entity (forum or board) in a locale, whose metrics need computing. */
	public static class EntityInLocale {
		private final String entityID;
		private final String localeID;

		public EntityInLocale(String entityID, String localeID) {
			this.entityID = entityID;
			this.localeID = localeID;
		}

		public String getEntityID() {
			return entityID;
		}

		public String getLocaleID() {
			return localeID;
		}
	}

	private static void remember(java.util.Map<String, EntityInLocale> map, AbstractEO entity, Locale locale) {
		if (entity == null)
			return;
		String localeID = locale == null ? null : locale.guid();
		map.put(entity.guid() + "/" + localeID, new EntityInLocale(entity.guid(), localeID));
	}

	/**
	 * Moves the topic into another forum. With leaveRedirect, a closed topic titled with redirectTitle stays in the
	 * old forum until redirectExpiration, pointing to the moved one. The forums, boards (per locale) and topics whose
	 * metrics change are added to the maps and the set.
	 */
	public void moveTopic(EOEditingContext ec, DBForum newForum, UserInformation user, boolean leaveRedirect, NSTimestamp redirectExpiration,
			java.util.Map<String, EntityInLocale> forumMetrics, java.util.Map<String, EntityInLocale> boardMetrics, NSMutableSet<String> topicMetrics,
			String redirectTitle) {
		DBForum oldForum = forum();
		remember(forumMetrics, oldForum, locale());
		remember(forumMetrics, newForum, locale());
		remember(boardMetrics, oldForum == null ? null : oldForum.discussionBoard(), locale());
		remember(boardMetrics, newForum.discussionBoard(), locale());
		topicMetrics.addObject(guid());
		if (leaveRedirect && oldForum != null) {
			DBTopic redirect = new DBTopic();
			ec.insertObject(redirect);
			redirect.takeStoredValueForKey(redirectTitle, "title");
			redirect.takeStoredValueForKey(type(), "type");
			redirect.takeStoredValueForKey(user == null ? null : user.guid(), "userID");
			redirect.takeStoredValueForKey(user == null ? null : user.fullName(), "userName");
			redirect.takeStoredValueForKey(redirectExpiration, "redirectExpirationDate");
			redirect.setYes(true, "published");
			redirect.setYes(true, "closed");
			redirect.addObjectToBothSidesOfRelationshipWithKey(locale(), "locale");
			redirect.addObjectToBothSidesOfRelationshipWithKey(oldForum, "forum");
			redirect.addObjectToBothSidesOfRelationshipWithKey(this, "redirectedTopic");
		}
		if (oldForum != null)
			removeObjectFromBothSidesOfRelationshipWithKey(oldForum, "forum");
		addObjectToBothSidesOfRelationshipWithKey(newForum, "forum");
	}

	public boolean isNormalType() {
		return isType(TYPE_NORMAL);
	}

	public boolean isQuestionType() {
		return isType(TYPE_QUESTION);
	}

	public boolean isOpen() {
		return !isClosed();
	}

	public DiscussionBoard discussionBoard() {
		return forum() == null ? null : forum().discussionBoard();
	}

	public void publishTopic() {
		setYes(true, "published");
		setModerate(false);
	}

	public void unPublishTopic() {
		setYes(false, "published");
	}

	public int messageCountForTopic() {
		return fetchWithQualifier(editingContext(), DBMessage.eoEntityName(), equalsQualifier("topic", this)).count();
	}

	/** When the last message of the topic (or the topic itself) was posted. */
	public NSTimestamp lastPostDateForTopic() {
		NSArray last = fetchRecords(editingContext(), DBMessage.eoEntityName(), equalsQualifier("topic", this),
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)), false, 1);
		return last.count() > 0 ? ((DBMessage) last.objectAtIndex(0)).dateAdded() : dateAdded();
	}

	/** The metrics record of the topic, or null before any were computed. */
	public DBTopicMetrics metricsForTopic() {
		NSArray metrics = (NSArray) storedValueForKey("metrics");
		return metrics == null || metrics.count() == 0 ? null : (DBTopicMetrics) metrics.objectAtIndex(0);
	}

	public static NSArray topicsForForumAndLocale(EOEditingContext ec, DBForum forum, Locale locale) {
		return fetchSorted(ec, eoEntityName(), and(equalsQualifier("forum", forum), equalsQualifier("locale", locale)), null, "dateAdded", true);
	}

	public static int topicCountForForumAndLocale(EOEditingContext ec, DBForum forum, Locale locale) {
		return fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("forum", forum), equalsQualifier("locale", locale))).count();
	}

	/** The topics of the forum in the locale that wait for a moderator. */
	public static NSArray topicsForForumAndModerationAndLocaleAndOrderings(EOEditingContext ec, DBForum forum, Locale locale, NSArray orderings) {
		return fetchSorted(ec, eoEntityName(), and(equalsQualifier("forum", forum), equalsQualifier("locale", locale), equalsQualifier("moderate", yes())),
				orderings, "dateAdded", true);
	}
}
