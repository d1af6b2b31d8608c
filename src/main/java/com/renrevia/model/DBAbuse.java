/*
 * Abuse reports are fetched by topic or by message, either all of them or only those still active.
 * Each finder passes the caller's orderings, together with dateAdded and true, to the shared
 * sorted fetch. The topic finders match only rows whose message is null, so reports filed against
 * a topic's messages are left out.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * A report of abuse on a topic or message: type 1 while it waits for a moderator, 2 once cleared.
 */
public class DBAbuse extends DatedEO {

	public static String eoEntityName() {
		return "DBAbuse";
	}

	public void setType(Integer value) {
		takeStoredValueForKey(value, "type");
	}

	public static final int TYPE_ACTIVE = 1;
	public static final int TYPE_CLEARED = 2;

	public boolean isActive() {
		Integer type = (Integer) storedValueForKey("type");
		// A null type counts as not active.
		return type != null && type.intValue() == TYPE_ACTIVE;
	}

	public static NSArray allAbusesForTopic(EOEditingContext ec, DBTopic topic, NSArray orderings) {
		return fetchSorted(ec, eoEntityName(), and(equalsQualifier("topic", topic), equalsQualifier("message", null)), orderings, "dateAdded", true);
	}

	public static NSArray allAbusesForMessage(EOEditingContext ec, DBMessage message, NSArray orderings) {
		return fetchSorted(ec, eoEntityName(), equalsQualifier("message", message), orderings, "dateAdded", true);
	}

	public static NSArray activeAbusesForTopic(EOEditingContext ec, DBTopic topic, NSArray orderings) {
		// This is the same query as allAbusesForTopic, with a further condition that the type is
		// TYPE_ACTIVE (1).
		return fetchSorted(ec, eoEntityName(), and(equalsQualifier("topic", topic), equalsQualifier("message", null),
				equalsQualifier("type", Integer.valueOf(TYPE_ACTIVE))), orderings, "dateAdded", true);
	}

	public static NSArray activeAbusesForMessage(EOEditingContext ec, DBMessage message, NSArray orderings) {
		// Unlike the topic finders, this query has no topic condition; the message alone selects
		// the reports.
		return fetchSorted(ec, eoEntityName(), and(equalsQualifier("message", message), equalsQualifier("type", Integer.valueOf(TYPE_ACTIVE))),
				orderings, "dateAdded", true);
	}
}
