/*
 * Secured activity entity: a system value, sort and sub category lookup codes, the app item it
 * belongs to and localized names in SecuredActivityResource rows. The static queries fetch either
 * every activity or those whose sort category has a given system value. They then order the result
 * by name in a locale through the inherited sortByName.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * Entity SecuredActivity (table SECUREDACTIVITY).
 */
public class SecuredActivity extends AbstractResourceOwner
{
	public static String eoEntityName()
	{
		return "SecuredActivity";
	}

	public String systemValue()
	{
		return (String) storedValueForKey("systemValue");
	}

	public LookupCode sortCategory()
	{
		return (LookupCode) storedValueForKey("sortCategory");
	}

	public LookupCode subCategory()
	{
		return (LookupCode) storedValueForKey("subCategory");
	}

	public SecuredAppItem securedAppItem()
	{
		return (SecuredAppItem) storedValueForKey("securedAppItem");
	}

	public NSArray<SecuredActivityResource> securedActivityResources()
	{
		return (NSArray<SecuredActivityResource>) storedValueForKey("securedActivityResources");
	}

	protected String resourcesKey()
	{
		return "securedActivityResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new SecuredActivityResource();
	}

	/** All secured activities, sorted by their names in the locale. */
	public static NSArray allActivities(EOEditingContext ec, Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// A null qualifier selects every activity, which is then sorted by its name in the given
		// locale.
		return sortByName(fetchCheckedWithQualifier(ec, eoEntityName(), null), locale);
	}

	/** All secured activities, sorted by their names in the default locale. */
	public static NSArray allActivities(EOEditingContext ec) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// Same list, named and sorted in the default locale of the editing context.
		return allActivities(ec, Locale.defaultLocale(ec));
	}

	/** The activities of the category (system value of their sort category), sorted by name. */
	private static NSArray activitiesOfCategory(EOEditingContext ec, Locale locale, String category)
	{
		// caseInsensitiveLike with no wildcard compares the whole value ignoring case, so a stored
		// "collaboration" also matches the "COLLABORATION" passed below.
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("sortCategory.systemValue caseInsensitiveLike %@", new NSArray(category));
		return sortByName(fetchWithQualifier(ec, eoEntityName(), q), locale);
	}

	/**
	 * Each public category method passes one fixed system value; note that configurationActivities
	 * uses MANAGEMENT and contentActivities uses CONTENTACTIVITY rather than their own names.
	 */
	public static NSArray collaborationActivities(EOEditingContext ec, Locale locale)
	{
		return activitiesOfCategory(ec, locale, "COLLABORATION");
	}

	public static NSArray configurationActivities(EOEditingContext ec, Locale locale)
	{
		return activitiesOfCategory(ec, locale, "MANAGEMENT");
	}

	public static NSArray contentActivities(EOEditingContext ec, Locale locale)
	{
		return activitiesOfCategory(ec, locale, "CONTENTACTIVITY");
	}

	public static NSArray dataActivities(EOEditingContext ec, Locale locale)
	{
		return activitiesOfCategory(ec, locale, "DATA");
	}

	public static NSArray designActivities(EOEditingContext ec, Locale locale)
	{
		return activitiesOfCategory(ec, locale, "DESIGN");
	}

	public static NSArray reportActivities(EOEditingContext ec, Locale locale)
	{
		return activitiesOfCategory(ec, locale, "REPORT");
	}

	public static NSArray supportActivities(EOEditingContext ec, Locale locale)
	{
		return activitiesOfCategory(ec, locale, "SUPPORT");
	}

	public static NSArray userActivities(EOEditingContext ec, Locale locale)
	{
		return activitiesOfCategory(ec, locale, "USER");
	}
}
