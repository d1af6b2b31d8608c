package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A saved document query of a repository (its type is a QUERY_TYPE lookup code), possibly tied to a channel.
 */
public class Query extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "Query";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new QueryResource();
	}

	public LookupCode queryType() {
		return (LookupCode) storedValueForKey("queryType");
	}

	public static Query queryForRefKey(EOEditingContext ec, Site site, String referenceKey) throws CVDatabaseException {
		try {
			NSArray found = fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("site", site), equalsQualifier("referenceKey", referenceKey)), 1);
			return found.count() > 0 ? (Query) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the query " + referenceKey, e);
		}
	}

	/** The queries of the repository for the channel (all of the repository's when channel is null), by name in the locale. */
	public static NSArray valuesForContentChannelAndSiteInLocale(EOEditingContext ec, Site site, Locale locale, ContentChannel channel) throws CVDatabaseException {
		try {
			EOQualifier qualifier = channel == null ? equalsQualifier("site", site) : and(equalsQualifier("site", site), equalsQualifier("contentChannel", channel));
			NSMutableArray queries = new NSMutableArray(fetchWithQualifier(ec, eoEntityName(), qualifier));
			DiscussionBoard.sortByName(queries, locale);
			return queries;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the queries", e);
		}
	}
}
