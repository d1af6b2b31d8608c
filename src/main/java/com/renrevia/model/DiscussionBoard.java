/*
 * Models a discussion board as an owner of per-locale names, with typed access to its stored
 * attributes and relationships. Relationship keys are given in two groups: owned ones (resources,
 * forums, message filters, privileges) and joined ones (views, locales, categories). Static
 * finders look boards up by repository and reference key, or by any of a set of views. The topic,
 * message and last-post figures each run a fresh fetch through the board's own editing context, so
 * they reflect stored data rather than cached relationships.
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
 * A discussion board of a repository: its forums, the views (sites) and locales it is shown in, the categories its
 * forums are filed under, its message filters and the privileges of its audiences.
 */
public class DiscussionBoard extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "DiscussionBoard";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new DiscussionBoardResource();
	}

	/**
	 * The resources key comes from resourcesKey(), so the two stay in step if that key changes.
	 */
	protected String[] ownedRelationshipKeys() {
		return new String[] { resourcesKey(), "forums", "messageFilters", "privileges" };
	}

	protected String[] joinedRelationshipKeys() {
		return new String[] { "views", "locales", "categories" };
	}

	public String referenceKey() {
		return (String) storedValueForKey("referenceKey");
	}

	public Integer solvedQuantity() {
		return (Integer) storedValueForKey("solvedQuantity");
	}

	public Integer helpfulQuantity() {
		return (Integer) storedValueForKey("helpfulQuantity");
	}

	public boolean allowAbuse() {
		return isYes("allowAbuse");
	}

	public NSArray views() {
		return (NSArray) storedValueForKey("views");
	}

	public NSArray locales() {
		return (NSArray) storedValueForKey("locales");
	}

	public NSArray categories() {
		return (NSArray) storedValueForKey("categories");
	}

	public NSArray forums() {
		return (NSArray) storedValueForKey("forums");
	}

	public NSArray messageFilters() {
		return (NSArray) storedValueForKey("messageFilters");
	}

	public NSArray privileges() {
		return (NSArray) storedValueForKey("privileges");
	}

	/** The board of the repository with the reference key, or null. */
	public static DiscussionBoard forReferenceKey(EOEditingContext ec, Site site, String referenceKey) {
		// The fetch is limited to one row; if several boards of the site shared a reference key,
		// which one comes back is up to the fetch.
		NSArray found = fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("ownerSite", site), equalsQualifier("referenceKey", referenceKey)), 1);
		return found.count() > 0 ? (DiscussionBoard) found.objectAtIndex(0) : null;
	}

	/** The boards shown in any of the views, each once; sorted by name in the locale when sortByName. */
	public static NSArray discussionBoardsForViews(EOEditingContext ec, NSArray views, Locale locale, boolean sortByName) {
		NSMutableArray result = new NSMutableArray();
		// A null view list gives an empty mutable array rather than null, so callers can iterate
		// without a check.
		if (views == null)
			return result;
		// Every board is fetched and filtered in memory, so the cost grows with the total number
		// of boards, not the number that match.
		NSArray all = fetchWithQualifier(ec, eoEntityName(), null);
		for (int i = 0; i < all.count(); i++) {
			DiscussionBoard board = (DiscussionBoard) all.objectAtIndex(i);
			NSArray boardViews = board.views();
			// A board with a null view relationship is skipped. The break after the first matching
			// view adds each board at most once; for example, a board in views A and B, with both
			// requested, is added a single time.
			for (int j = 0; boardViews != null && j < boardViews.count(); j++) {
				if (views.containsObject(boardViews.objectAtIndex(j))) {
					result.addObject(board);
					break;
				}
			}
		}
		// Without sorting, boards keep the order the fetch returned them in.
		if (sortByName)
			sortByName(result, locale);
		return result;
	}

	/**
	 * Sorts in place by localized name, ignoring case. A null name counts as an empty string, so
	 * unnamed boards sort first, e.g. null, "alpha", "Beta". Collections.sort is stable, so equal
	 * names keep their previous order.
	 */
	static void sortByName(NSMutableArray owners, final Locale locale) {
		java.util.Collections.sort(owners, new java.util.Comparator<Object>() {
			public int compare(Object a, Object b) {
				String nameA = ((AbstractResourceOwner) a).name(locale);
				String nameB = ((AbstractResourceOwner) b).name(locale);
				return (nameA == null ? "" : nameA).compareToIgnoreCase(nameB == null ? "" : nameB);
			}
		});
	}

	/** The repository of the board. */
	public Site site() {
		return (Site) storedValueForKey("ownerSite");
	}

	public boolean hasLocale(Locale locale) {
		NSArray locales = locales();
		return locales != null && locales.containsObject(locale);
	}

	/**
	 * The editing context argument is not used; the result is the size of the joined categories,
	 * or 0 when that relationship is null.
	 */
	public int numberOfCategoriesForDiscussion(EOEditingContext ec) {
		NSArray categories = categories();
		return categories == null ? 0 : categories.count();
	}

	/**
	 * Matches topics through the key path forum.discussionBoard, that is, topics whose forum
	 * belongs to this board.
	 */
	private NSArray allTopics() {
		return fetchWithQualifier(editingContext(), DBTopic.eoEntityName(), equalsQualifier("forum.discussionBoard", this));
	}

	public int topicCountForDiscussion() {
		return allTopics().count();
	}

	public int messageCountForDiscussion() {
		// Fetches all messages of the board's topics only to count them, so the cost grows with
		// the number of messages.
		return fetchWithQualifier(editingContext(), DBMessage.eoEntityName(), equalsQualifier("topic.forum.discussionBoard", this)).count();
	}

	/** When the last topic or message of the board was posted, or null. */
	public NSTimestamp lastPostDateForDiscussion() {
		// Keeps the latest non-null topic date. With no topics, or no topic that has a date, the
		// result stays null.
		NSTimestamp last = null;
		NSArray topics = allTopics();
		for (int i = 0; i < topics.count(); i++) {
			NSTimestamp date = ((DBTopic) topics.objectAtIndex(i)).lastPostDateForTopic();
			if (date != null && (last == null || date.after(last)))
				last = date;
		}
		return last;
	}
}
