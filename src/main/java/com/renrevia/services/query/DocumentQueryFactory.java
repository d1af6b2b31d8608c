package com.renrevia.services.query;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.Locale;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The documents of a saved document query, and the other parts of a saved query that the query
 * provider needs (its type and date restriction).
 */
public class DocumentQueryFactory
{
	/**
	 * The published documents named by the query XML (document elements), each in the locale
	 * when it is published there, otherwise as named.
	 */
	public static NSArray parseQueryForDocuments(EOEditingContext ec, Locale locale, String queryXML) throws CVXMLException
	{
		NSArray named = AbstractEO.objectsForIDs(ec, ContentTextPub.eoEntityName(), new QueryXML(queryXML).ids("document"));
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < named.count(); i++)
		{
			ContentTextPub pub = (ContentTextPub) named.objectAtIndex(i);
			ContentTextPub inLocale = pub;
			if (locale != null && pub.locale() != locale && pub.content() != null)
			{
				NSArray peers = AbstractEO.fetchWithQualifier(ec, ContentTextPub.eoEntityName(),
						new com.webobjects.eocontrol.EOAndQualifier(new NSArray(new Object[] { AbstractEO.equalsQualifier("content", pub.content()),
								AbstractEO.equalsQualifier("locale", locale) })), 1);
				if (peers.count() > 0)
				{
					inLocale = (ContentTextPub) peers.objectAtIndex(0);
				}
			}
			if (!result.containsObject(inLocale))
			{
				result.addObject(inLocale);
			}
		}
		return result;
	}

	/** The type of the query (TAG, DOCUMENT or GENERAL), or null when the XML names none. */
	public static String parseQueryForType(String queryXML) throws CVXMLException
	{
		return new QueryXML(queryXML).attribute("type");
	}

	/** The date restriction of the query XML (dateFilter element); an empty filter when it has none. */
	public static QueryDateFilter parseQueryForDateFilter(String queryXML) throws CVXMLException
	{
		QueryDateFilter filter = new QueryDateFilter();
		org.w3c.dom.Element element = new QueryXML(queryXML).element("dateFilter");
		if (element != null)
		{
			filter.setUsageValue(attribute(element, "usageValue"));
			filter.setFilterType(attribute(element, "filterType"));
			filter.setEventQuery(attribute(element, "eventQuery"));
			filter.setDateFormat(attribute(element, "dateFormat"));
			filter.setRangeKey(attribute(element, "rangeKey"));
			filter.setRangeValue(attribute(element, "rangeValue"));
			filter.setStartDate(attribute(element, "startDate"));
			filter.setEndDate(attribute(element, "endDate"));
			filter.setRangeStart(attribute(element, "rangeStart"));
			filter.setRangeStartQual(attribute(element, "rangeStartQual"));
			filter.setRangeStartUnits(attribute(element, "rangeStartUnits"));
			filter.setRangeEnd(attribute(element, "rangeEnd"));
			filter.setRangeEndQual(attribute(element, "rangeEndQual"));
			filter.setRangeEndUnits(attribute(element, "rangeEndUnits"));
		}
		return filter;
	}

	private static String attribute(org.w3c.dom.Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
