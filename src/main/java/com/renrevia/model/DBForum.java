/*
 * A forum belongs to a discussion board and a category. Its names and descriptions live in
 * per-locale DBForumResource records, which the base class creates through newResource. Static
 * finders fetch forums by board, by category, or by reference key within a repository. The list
 * finders copy each fetch into a mutable array and sort it by name in the given locale. The
 * instance counters fetch topics or messages through the forum's own editing context and return
 * the size of the result.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * A forum of a discussion board, filed under a category (tag). Its privileges follow the board's unless it
 * overrides them (OVERRIDE 'Y').
 */
public class DBForum extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "DBForum";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new DBForumResource();
	}

	protected String[] ownedRelationshipKeys() {
		// Using resourcesKey() instead of a literal keeps this list in step with the key that
		// method returns.
		return new String[] { resourcesKey(), "privileges", "topics" };
	}

	public String referenceKey() {
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value) {
		takeStoredValueForKey(value, "referenceKey");
	}

	public NSTimestamp startDate() {
		return (NSTimestamp) storedValueForKey("startDate");
	}

	public void setStartDate(NSTimestamp value) {
		takeStoredValueForKey(value, "startDate");
	}

	public NSTimestamp endDate() {
		return (NSTimestamp) storedValueForKey("endDate");
	}

	public void setEndDate(NSTimestamp value) {
		takeStoredValueForKey(value, "endDate");
	}

	public void setUserID(String value) {
		takeStoredValueForKey(value, "userID");
	}

	public void setUserName(String value) {
		takeStoredValueForKey(value, "userName");
	}

	public boolean isOverriden() {
		// Whether the forum's own privileges replace the board's depends only on this stored flag.
		return isYes("override");
	}

	public void setOverride(boolean value) {
		setYes(value, "override");
	}

	public DiscussionBoard discussionBoard() {
		return (DiscussionBoard) storedValueForKey("discussionBoard");
	}

	public static String discussionBoardKey() {
		return "discussionBoard";
	}

	public Tag category() {
		return (Tag) storedValueForKey("category");
	}

	public static String categoryKey() {
		return "category";
	}

	public NSArray privileges() {
		return (NSArray) storedValueForKey("privileges");
	}

	public String description(Locale locale) {
		DBForumResource resource = (DBForumResource) resourceForLocale(locale);
		// Returns null when the forum has no resource in the locale.
		return resource == null ? null : resource.description();
	}

	public void setNameAndDescription(Locale locale, String name, String description) {
		// setName runs first because the next line fetches the locale's resource and calls
		// setDescription on it, so a resource must exist for the locale once setName has returned.
		setName(locale, name);
		((DBForumResource) resourceForLocale(locale)).setDescription(description);
	}

	/** The forum of the repository's boards with the reference key, or null. */
	public static DBForum forReferenceKey(EOEditingContext ec, Site site, String referenceKey) {
		// The query is scoped through the board's owner site, and the trailing 1 limits the fetch
		// to one row. If several of the site's boards use the same key, only one of those forums
		// is returned.
		NSArray found = fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("discussionBoard.ownerSite", site), equalsQualifier("referenceKey", referenceKey)), 1);
		return found.count() > 0 ? (DBForum) found.objectAtIndex(0) : null;
	}

	public static int forumCountForCategoryAndDiscussionBoard(EOEditingContext ec, DiscussionBoard board, Tag category) {
		// The count comes from fetching every matching forum and taking the size of the array.
		return fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("discussionBoard", board), equalsQualifier("category", category))).count();
	}

	/** The forums of the board in the category, by name in the locale. */
	public static NSArray forumsForDiscussionBoardAndCategoryAndLocale(EOEditingContext ec, DiscussionBoard board, Tag category, Locale locale) {
		// The fetch result is copied into a mutable array, which is then handed to sortByName and
		// returned.
		NSMutableArray forums = new NSMutableArray(fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("discussionBoard", board), equalsQualifier("category", category))));
		DiscussionBoard.sortByName(forums, locale);
		return forums;
	}

	/** The forums of the board, by name in the locale. */
	public static NSArray forumsForDiscussionBoardAndLocale(EOEditingContext ec, DiscussionBoard board, Locale locale) {
		NSMutableArray forums = new NSMutableArray(fetchWithQualifier(ec, eoEntityName(), equalsQualifier("discussionBoard", board)));
		DiscussionBoard.sortByName(forums, locale);
		return forums;
	}

	public int topicCountForForum() {
		// The count uses this forum's editing context, so it sees the topics fetched through that
		// context.
		return fetchWithQualifier(editingContext(), DBTopic.eoEntityName(), equalsQualifier("forum", this)).count();
	}

	public int messageCountForForum() {
		// The topic.forum key path counts the messages of every topic in this forum.
		return fetchWithQualifier(editingContext(), DBMessage.eoEntityName(), equalsQualifier("topic.forum", this)).count();
	}
}
