/*
 * Locale resource rows of schemas, with two lookups that both go through each schema's
 * resourceForLocale: one for a single schema, one for all of a site's schemas whose type matches a
 * code.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity XMLSchemaResource (table XMLSCHEMARESOURCE).
 */
public class XMLSchemaResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "XMLSchemaResource";
	}

	public static String xmlSchemaKey()
	{
		return "xmlSchema";
	}

	/** The schema's resource in the locale, or null. */
	public static XMLSchemaResource fetchResourceForXMLSchemaInLocale(EOEditingContext ec, Locale locale, XMLSchema schema)
	{
		// A null schema gives null without looking at any resources.
		return schema == null ? null : (XMLSchemaResource) schema.resourceForLocale(locale);
	}

	/** The resources in the locale of the site's schemas of the type (lookup code system value). */
	public static NSArray schemaResourcesForLookupCodeAndLocaleInSite(EOEditingContext ec, String typeCode, Locale locale, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// caseInsensitiveLike ignores case and treats * and ? in typeCode as wildcards, so a code
		// containing them can match several schema types.
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("schemaType.systemValue caseInsensitiveLike %@ and ownerID = %@", new NSArray(new Object[] { typeCode, site.guid() }));
		NSArray schemas = fetchCheckedWithQualifier(ec, XMLSchema.eoEntityName(), q);
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < schemas.count(); i++)
		{
			AbstractLocaleResource resource = ((XMLSchema) schemas.objectAtIndex(i)).resourceForLocale(locale);
			// Schemas with no resource in the locale are left out, so the result can be shorter
			// than the list of schemas.
			if (resource != null)
				result.addObject(resource);
		}
		return result;
	}
}
