package com.renrevia.services.query;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Site;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * The views (sites) a saved query restricts its documents to.
 */
public class SiteQueryFactory
{
	/** The sites named by the query XML (site elements); empty when it names none. */
	public static NSArray parseQueryForSites(EOEditingContext ec, String queryXML) throws CVXMLException
	{
		if (queryXML == null || queryXML.trim().length() == 0)
		{
			return NSArray.EmptyArray;
		}
		return AbstractEO.objectsForIDs(ec, Site.eoEntityName(), new QueryXML(queryXML).ids("site"));
	}
}
