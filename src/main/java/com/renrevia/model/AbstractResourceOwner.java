package com.renrevia.model;

import java.util.Collections;
import java.util.Comparator;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;

/**
 * A record whose name is kept per locale in resource records (AbstractLocaleResource).
 */
public abstract class AbstractResourceOwner extends DatedEO
{
	/** The to-many relationship that holds this record's resources. */
	protected abstract String resourcesKey();

	/** A new, not yet inserted resource of this record's resource entity. */
	protected abstract AbstractLocaleResource newResource();

	protected NSArray resourceList()
	{
		NSArray resources = (NSArray) storedValueForKey(resourcesKey());
		return resources == null ? NSArray.EmptyArray : resources;
	}

	/** The resource of the given locale, or null. */
	public AbstractLocaleResource resourceForLocale(Locale locale)
	{
		if (locale == null)
			return null;
		NSArray resources = resourceList();
		for (int i = 0; i < resources.count(); i++)
		{
			AbstractLocaleResource resource = (AbstractLocaleResource) resources.objectAtIndex(i);
			Locale resourceLocale = resource.locale();
			if (resourceLocale != null && locale.guid() != null && locale.guid().equals(resourceLocale.guid()))
				return resource;
		}
		return null;
	}

	/**
	 * The resource of the given locale; when there is none, a new resource that is neither
	 * inserted nor related yet.
	 */
	public AbstractLocaleResource resourceInstanceForLocale(Locale locale)
	{
		AbstractLocaleResource resource = resourceForLocale(locale);
		return resource != null ? resource : newResource();
	}

	/**
	 * The name in the given locale; without one, the name in the default locale, and without
	 * that, the first name there is (null when the record has no names).
	 */
	public String name(Locale locale)
	{
		AbstractLocaleResource resource = resourceForLocale(locale);
		if (resource == null && editingContext() != null)
			resource = resourceForLocale(Locale.defaultLocale(editingContext()));
		if (resource == null && resourceList().count() > 0)
			resource = (AbstractLocaleResource) resourceList().objectAtIndex(0);
		return resource == null ? null : resource.name();
	}

	/** The name in the locale with the given code. */
	public String name(String localeCode)
	{
		EOEditingContext ec = editingContext();
		return name(ec == null ? null : Locale.localeWithCodeOrID(ec, localeCode));
	}

	public String displayName(Locale locale)
	{
		return name(locale);
	}

	public String name(EOEditingContext ec, Locale locale)
	{
		return name(locale);
	}

	/** The schemas this record (a site or a channel) owns. */
	public NSArray xmlSchemas()
	{
		return fetchWithQualifier(editingContext(), XMLSchema.eoEntityName(), equalsQualifier("ownerID", guid()));
	}

	/** Sets the name in the given locale, adding a resource for the locale when there is none. */
	public void setName(Locale locale, String value)
	{
		AbstractLocaleResource resource = resourceForLocale(locale);
		if (resource == null)
		{
			resource = newResource();
			editingContext().insertObject(resource);
			resource.addObjectToBothSidesOfRelationshipWithKey(locale, AbstractLocaleResource.localeKey());
			addObjectToBothSidesOfRelationshipWithKey(resource, resourcesKey());
		}
		resource.setName(value);
	}

	/**
	 * Sets the name in the given locale (nothing is stored until the editing context is saved);
	 * when the locale's resource cannot be added, CVDatabaseException and the old name stays.
	 */
	public void setDisplayName(Locale locale, String value) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		try
		{
			setName(locale, value);
		}
		catch (RuntimeException e)
		{
			com.renrevia.foundation.exceptions.CVDatabaseException exception = new com.renrevia.foundation.exceptions.CVDatabaseException(e);
			exception.appendLogInfo("Unable to set the name of " + entityName() + " " + guid() + " for locale " + locale);
			throw exception;
		}
	}

	/** True when the name matches the pattern, where * stands for any text; case is ignored. */
	public static boolean nameMatches(String name, String pattern)
	{
		if (pattern == null)
			return true;
		if (name == null)
			return false;
		StringBuilder regex = new StringBuilder();
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				regex.append(".*");
			regex.append(java.util.regex.Pattern.quote(parts[i]));
		}
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(name).matches();
	}

	/**
	 * The records sorted by their names in the locale, ignoring case; ComparisonException when
	 * the list holds something that has no localized name.
	 */
	public static NSArray sortListByName(NSArray owners, Locale locale) throws NSComparator.ComparisonException
	{
		for (int i = 0; owners != null && i < owners.count(); i++)
		{
			if (!(owners.objectAtIndex(i) instanceof AbstractResourceOwner))
				throw new NSComparator.ComparisonException("Cannot sort " + owners.objectAtIndex(i) + " by name");
		}
		return sortByName(owners, locale);
	}

	/** As sortListByName, for the model's own use. */
	static NSArray sortByName(NSArray owners, final Locale locale)
	{
		NSMutableArray result = new NSMutableArray(owners == null ? NSArray.EmptyArray : owners);
		Collections.sort(result, new Comparator()
		{
			public int compare(Object a, Object b)
			{
				String na = ((AbstractResourceOwner) a).name(locale);
				String nb = ((AbstractResourceOwner) b).name(locale);
				return String.CASE_INSENSITIVE_ORDER.compare(na == null ? "" : na, nb == null ? "" : nb);
			}
		});
		return result;
	}

	protected String[] ownedRelationshipKeys()
	{
		return new String[] { resourcesKey() };
	}
}
