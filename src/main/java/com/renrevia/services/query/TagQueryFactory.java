package com.renrevia.services.query;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Tag;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * The categories of a saved tag query and how they are matched: all of them or any (matchAll),
 * each with its child categories or alone (hierarchical).
 */
public class TagQueryFactory
{
	/** True when a document needs only one of the categories (matchAll="false"). */
	public static boolean parseQueryForUseOrBoolean(EOEditingContext ec, String queryXML) throws CVXMLException
	{
		return "false".equalsIgnoreCase(new QueryXML(queryXML).attribute("matchAll"));
	}

	/** True when a category also matches documents filed under its child categories. */
	public static boolean parseQueryForUseHierarchical(EOEditingContext ec, String queryXML) throws CVXMLException
	{
		return "true".equalsIgnoreCase(new QueryXML(queryXML).attribute("hierarchical"));
	}

	/** The categories named by the query XML (tag elements). */
	public static NSArray parseQueryForTags(EOEditingContext ec, String queryXML) throws CVXMLException
	{
		return AbstractEO.objectsForIDs(ec, Tag.eoEntityName(), new QueryXML(queryXML).ids("tag"));
	}
}
