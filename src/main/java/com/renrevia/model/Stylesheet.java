package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * Entity Stylesheet (table STYLESHEET).
 */
public class Stylesheet extends AbstractResourceOwner
{
	public static String eoEntityName()
	{
		return "Stylesheet";
	}

	public String referenceKey()
	{
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value)
	{
		takeStoredValueForKey(value, "referenceKey");
	}

	public LookupCode lookupCode()
	{
		return (LookupCode) storedValueForKey("lookupCode");
	}

	public void setSuperTypeCode(LookupCode value)
	{
		takeStoredValueForKey(value, "superTypeCode");
	}

	public NSArray<StylesheetResource> stylesheetResources()
	{
		return (NSArray<StylesheetResource>) storedValueForKey("stylesheetResources");
	}

	protected String resourcesKey()
	{
		return "stylesheetResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new StylesheetResource();
	}

	/** The stylesheet's XML in the locale (in the default locale when it has none there). */
	public String xml(Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		try
		{
			AbstractLocaleResource resource = resourceForLocale(locale);
			if (resource == null)
				resource = resourceForLocale(Locale.defaultLocale(editingContext()));
			return resource == null ? null : ((StylesheetResource) resource).xml();
		}
		catch (RuntimeException e)
		{
			throw new com.renrevia.foundation.exceptions.CVDatabaseException(e);
		}
	}

	/** The stylesheets of the site's repository that belong to no channel. */
	public static NSArray allHeterogeneousStylesheetsForSite(EOEditingContext ec, Site site)
	{
		return fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("site = %@ and contentChannel = nil", new NSArray(site.rootParent())));
	}

	/** The stylesheet of the channel (its own or one made for its schemas) or, without one, of the site's repository with the reference key, or null. */
	public static Stylesheet stylesheetWithNameAndContentChannel(EOEditingContext ec, String referenceKey, ContentChannel channel, Locale locale, Site site)
	{
		if (referenceKey == null)
			return null; // without a key there is nothing to match
		EOQualifier q = channel != null
				? EOQualifier.qualifierWithQualifierFormat("referenceKey = %@ and (contentChannel = %@ or xmlSchema.ownerChannel = %@)", new NSArray(new Object[] { referenceKey, channel, channel }))
				: EOQualifier.qualifierWithQualifierFormat("referenceKey = %@ and site = %@ and contentChannel = nil", new NSArray(new Object[] { referenceKey, site.rootParent() }));
		NSArray found = fetchWithQualifier(ec, eoEntityName(), q, 1);
		return found.count() > 0 ? (Stylesheet) found.objectAtIndex(0) : null;
	}
}
