package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity ContentTextPub (table CONTENTTEXTPUB).
 */
public class ContentTextPub extends DatedEO
{
	public static String eoEntityName()
	{
		return "ContentTextPub";
	}

	public ContentText contentText()
	{
		return (ContentText) storedValueForKey("contentText");
	}

	public Content content()
	{
		return (Content) storedValueForKey("content");
	}

	public Locale locale()
	{
		return (Locale) storedValueForKey("locale");
	}

	public NSArray<ContentValue> contentValues()
	{
		return (NSArray<ContentValue>) storedValueForKey("contentValues");
	}

	protected String[] ownedRelationshipKeys()
	{
		return new String[] { "contentValues" };
	}

	/** The newest version of the published document in the locale, or null. */
	public ContentText latestContentTextForLocale(Locale locale)
	{
		return content() == null ? null : content().latestInLocale(locale);
	}

	/** The published records of the channel's documents in the locale that may be seen in one of the sites (those without views in any). */
	public static NSArray publishedContent(EOEditingContext ec, Locale locale, ContentChannel channel, NSArray sites)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("content.contentChannel = %@ and locale = %@", new NSArray(new Object[] { channel, locale }));
		NSArray pubs = fetchWithQualifier(ec, eoEntityName(), q);
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < pubs.count(); i++)
		{
			ContentTextPub pub = (ContentTextPub) pubs.objectAtIndex(i);
			NSArray views = pub.contentText() == null ? null : pub.contentText().views();
			boolean visible = sites == null || views == null || views.count() == 0;
			for (int j = 0; !visible && j < sites.count(); j++)
				visible = views.containsObject(sites.objectAtIndex(j));
			if (visible)
				result.addObject(pub);
		}
		return result;
	}

	/** The published records of the channel's documents in the locale that may be seen in the site's repository. */
	public static NSArray publishedContentForOwnerSiteAndContentChannel(EOEditingContext ec, Locale locale, ContentChannel channel, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return publishedContent(ec, locale, channel, site.allSitesInFamily());
	}
}
