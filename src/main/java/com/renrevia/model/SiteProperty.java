/*
 * Maps the SiteProperty entity, which holds XML content for a site under one XML schema.
 * propertyForSiteWithSchema finds the record for a site and schema pair, whose xmlContent callers
 * can then read or set.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * Entity SiteProperty (table SITEPROPERTY).
 */
public class SiteProperty extends DatedEO
{
	public static String eoEntityName()
	{
		return "SiteProperty";
	}

	public String xmlContent()
	{
		return (String) storedValueForKey("xmlContent");
	}

	public void setXmlContent(String value)
	{
		takeStoredValueForKey(value, "xmlContent");
	}

	public XMLSchema schema()
	{
		return (XMLSchema) storedValueForKey("schema");
	}

	/** The site's property record of the schema, or null. */
	public static SiteProperty propertyForSiteWithSchema(EOEditingContext ec, Site site, XMLSchema schema)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("site = %@ and schema = %@", new NSArray(new Object[] { site, schema }));
		// The fetch asks for at most one row, and only that first match is used.
		NSArray found = fetchWithQualifier(ec, eoEntityName(), q, 1);
		// Null when the site has no record for the schema.
		return found.count() > 0 ? (SiteProperty) found.objectAtIndex(0) : null;
	}
}
