package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A list of values for list-type attributes: static (its own items) or taken from a channel's documents (the
 * values and display texts at two XPaths); its type is a DATALIST_TYPE lookup code. Lists of the SYSTEM site are system lists.
 */
public class DataList extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "DataList";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new DataListResource();
	}

	protected String[] ownedRelationshipKeys() {
		return new String[] { resourcesKey(), "items" };
	}

	public String valueSource() {
		return (String) storedValueForKey("valueSource");
	}

	public String displaySource() {
		return (String) storedValueForKey("displaySource");
	}

	public ContentChannel contentChannel() {
		return (ContentChannel) storedValueForKey("contentChannel");
	}

	/** The values of the lists per list and locale ("guid/localeGUID" -> item values), as readers cached them. */
	private static final Map<String, NSArray> VALUES = new ConcurrentHashMap<String, NSArray>();

	private boolean hasType(String systemValue) {
		LookupCode type = (LookupCode) storedValueForKey("dataListType");
		return type != null && systemValue.equals(type.systemValue());
	}

	public boolean isStaticType() {
		return hasType("STATIC");
	}

	public boolean isChannelType() {
		return hasType("CHANNEL");
	}

	/** A list of the SYSTEM site (shared by all repositories). */
	public boolean isSystemList() {
		Site owner = (Site) storedValueForKey("ownerSite");
		return owner != null && "-1".equals(owner.guid());
	}

	/** The values of the static list's items in the locale, in their sort order (cached until removeValuesFromCache). */
	public NSArray valuesForLocale(Locale locale) throws CVDatabaseException {
		String key = guid() + "/" + (locale == null ? "" : locale.guid());
		NSArray values = VALUES.get(key);
		if (values == null) {
			NSMutableArray result = new NSMutableArray();
			NSArray items = DataListItem.sortedItemsForDataList(editingContext(), this, true);
			for (int i = 0; i < items.count(); i++) {
				String value = ((DataListItem) items.objectAtIndex(i)).value(locale);
				if (value != null)
					result.addObject(value);
			}
			values = result;
			VALUES.put(key, values);
		}
		return values;
	}

	/** The items of a static list: by name in the locale when it sorts alphabetically (sort type "A"), else in their sort order. */
	public NSArray sortedDataListItems(final Locale locale) throws CVDatabaseException {
		NSArray items = DataListItem.sortedItemsForDataList(editingContext(), this, true);
		if (!"A".equals(storedValueForKey("sortType")))
			return items;
		NSMutableArray byName = new NSMutableArray(items);
		DiscussionBoard.sortByName(byName, locale);
		return byName;
	}

	/** Drops the cached values of this list for the locale, so that they are read again. */
	public void removeValuesFromCache(Locale locale) {
		VALUES.remove(guid() + "/" + (locale == null ? "" : locale.guid()));
	}

	/** The lists of the repository and the system lists, by name in the locale. */
	public static NSArray sortedDataListsForOwnerSite(EOEditingContext ec, Site site, Locale locale) throws CVDatabaseException {
		try {
			EOQualifier qualifier = new EOOrQualifier(new NSArray(new Object[] { equalsQualifier("ownerSite", site), equalsQualifier("ownerSite.recordID", "-1") }));
			NSMutableArray lists = new NSMutableArray(fetchWithQualifier(ec, eoEntityName(), qualifier));
			DiscussionBoard.sortByName(lists, locale);
			return lists;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the data lists", e);
		}
	}

	public static DataList dataListForRefKey(EOEditingContext ec, Site site, String referenceKey) throws CVDatabaseException {
		try {
			NSArray found = fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("ownerSite", site), equalsQualifier("referenceKey", referenceKey)), 1);
			return found.count() > 0 ? (DataList) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the data list " + referenceKey, e);
		}
	}
}
