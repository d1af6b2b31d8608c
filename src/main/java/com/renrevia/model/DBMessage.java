/*
 * Maps reply records: accessors read stored keys, and static finders fetch a topic's messages
 * through fetchSorted with the caller's orderings, optionally narrowed to those awaiting
 * moderation or marked solved or helpful. The thread shape comes from the parent link alone: level
 * counts ancestors, and allMessagesForTopicAndParent fetches the whole topic and keeps in memory
 * the messages that descend from a given parent.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

/**
 * A reply in a topic, possibly to another message (its parent).
 */
public class DBMessage extends DBPost {

	public static String eoEntityName() {
		return "DBMessage";
	}

	protected String[] ownedRelationshipKeys() {
		return new String[] { "attachments", "abuses" };
	}

	public boolean isHelpfulAnswer() {
		return isYes("helpfulAnswer");
	}

	public boolean isSolvedAnswer() {
		return isYes("solvedAnswer");
	}

	public DBTopic topic() {
		return (DBTopic) storedValueForKey("topic");
	}

	public DBMessage parent() {
		return (DBMessage) storedValueForKey("parent");
	}

	public DiscussionBoard discussionBoard() {
		// A message without a topic yields null instead of failing on the chained call.
		return topic() == null ? null : topic().discussionBoard();
	}

	/** How deep the message is in its thread: 0 for a reply to the topic. */
	public int level() {
		int level = 0;
		// Each step climbs one parent: a reply to a reply to the topic has one parent, whose
		// parent is null, so level is 1.
		for (DBMessage parent = parent(); parent != null; parent = parent.parent())
			level++;
		return level;
	}

	public void publishMessage() {
		setYes(true, "published");
		// Clearing moderate makes needsModeration return false once the message is published.
		setModerate(false);
	}

	public static NSArray messagesForTopic(EOEditingContext ec, DBTopic topic, NSArray orderings) {
		return fetchSorted(ec, eoEntityName(), equalsQualifier("topic", topic), orderings, "dateAdded", false);
	}

	public static NSArray messagesForTopicAndModeration(EOEditingContext ec, DBTopic topic, NSArray orderings) {
		return fetchSorted(ec, eoEntityName(), and(equalsQualifier("topic", topic), equalsQualifier("moderate", yes())), orderings, "dateAdded", false);
	}

	public static NSArray solvedMessagesForTopic(EOEditingContext ec, DBTopic topic, NSArray orderings) {
		return fetchSorted(ec, eoEntityName(), and(equalsQualifier("topic", topic), equalsQualifier("solvedAnswer", yes())), orderings, "dateAdded", false);
	}

	public static NSArray helpfulMessagesForTopic(EOEditingContext ec, DBTopic topic, NSArray orderings) {
		return fetchSorted(ec, eoEntityName(), and(equalsQualifier("topic", topic), equalsQualifier("helpfulAnswer", yes())), orderings, "dateAdded", false);
	}

	public static NSArray solvedAndHelpfulMessagesForTopic(EOEditingContext ec, DBTopic topic, NSArray orderings) {
		// Either flag set is enough; the topic condition is ANDed on in the next line.
		EOQualifier either = new EOOrQualifier(new NSArray(new Object[] { equalsQualifier("solvedAnswer", yes()), equalsQualifier("helpfulAnswer", yes()) }));
		return fetchSorted(ec, eoEntityName(), and(equalsQualifier("topic", topic), either), orderings, "dateAdded", false);
	}

	/** Every message of the topic below parent (children, their children, ...); only published ones when publishedOnly. */
	public static NSArray allMessagesForTopicAndParent(EOEditingContext ec, DBTopic topic, DBMessage parent, boolean publishedOnly, NSArray orderings) {
		// Fetches every message of the topic and filters in memory, so the cost grows with the
		// size of the topic.
		NSArray all = messagesForTopic(ec, topic, orderings);
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < all.count(); i++) {
			DBMessage message = (DBMessage) all.objectAtIndex(i);
			if (publishedOnly && !message.isPublished())
				continue;
			// Ancestors are matched by reference, so parent must be the same object the fetch
			// returns; with a null parent nothing matches and the result is empty. Example: for C
			// under B under A, parent A keeps both B and C.
			for (DBMessage ancestor = message.parent(); ancestor != null; ancestor = ancestor.parent()) {
				if (ancestor == parent) {
					result.addObject(message);
					// Stops climbing so that each message is added at most once.
					break;
				}
			}
		}
		return result;
	}
}
