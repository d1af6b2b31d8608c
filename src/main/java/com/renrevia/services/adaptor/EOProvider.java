package com.renrevia.services.adaptor;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.services.query.DocumentQueryFactory;
import com.renrevia.services.query.QueryDateFilter;
import com.renrevia.services.query.SiteQueryFactory;
import com.renrevia.services.query.TagQueryFactory;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableSet;

import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Runs saved queries (their XML, see services.query) against the published documents of a
 * channel: the published records (ContentTextPub) in a locale, visible in the query's views, of
 * the query's documents (document queries) or filed under its categories (tag queries), inside
 * its date restriction, newest first.
 */
public class EOProvider
{
	/**
	 * The published documents the query selects.
	 * 
	 * @param view when given, only documents visible in this view (instead of the query's views)
	 * @param user when given and no security tags are, only documents the user may view
	 * @param categoryTags when given, documents must also be filed under each of these categories
	 * @param maxResults the most documents returned; 0 for all
	 * @param securityTags when given, only documents without user groups or with one of these
	 */
	public NSArray contentForQueryXML(EOEditingContext ec, Locale locale, Site view, ContentChannel channel, UserInformation user, NSArray categoryTags,
			int maxResults, String queryXML, NSArray securityTags) throws CVXMLException, ParseException
	{
		NSArray sites = (view != null) ? new NSArray(view) : SiteQueryFactory.parseQueryForSites(ec, queryXML);
		NSArray candidates = ContentTextPub.publishedContent(ec, locale, channel, sites.count() > 0 ? sites : null);

		String type = DocumentQueryFactory.parseQueryForType(queryXML);
		NSArray documents = null;
		NSArray tagSets = null;
		boolean matchAny = false;
		if ("DOCUMENT".equals(type))
		{
			documents = DocumentQueryFactory.parseQueryForDocuments(ec, locale, queryXML);
		}
		else if ("TAG".equals(type))
		{
			matchAny = TagQueryFactory.parseQueryForUseOrBoolean(ec, queryXML);
			boolean hierarchical = TagQueryFactory.parseQueryForUseHierarchical(ec, queryXML);
			NSArray tags = TagQueryFactory.parseQueryForTags(ec, queryXML);
			NSMutableArray sets = new NSMutableArray();
			for (int i = 0; i < tags.count(); i++)
			{
				NSMutableSet set = new NSMutableSet();
				addTag(set, (Tag) tags.objectAtIndex(i), hierarchical);
				sets.addObject(set);
			}
			tagSets = sets;
		}
		QueryDateFilter dateFilter = DocumentQueryFactory.parseQueryForDateFilter(queryXML);

		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < candidates.count(); i++)
		{
			ContentTextPub pub = (ContentTextPub) candidates.objectAtIndex(i);
			ContentText text = pub.contentText();
			if (text == null)
			{
				continue;
			}
			if (documents != null && !documents.containsObject(pub))
			{
				continue;
			}
			NSArray categories = text.categories() == null ? NSArray.EmptyArray : text.categories();
			if (tagSets != null && !matchesTags(categories, tagSets, matchAny))
			{
				continue;
			}
			if (categoryTags != null && !categories.containsAll(categoryTags))
			{
				continue;
			}
			if (!isVisible(text, user, securityTags))
			{
				continue;
			}
			if (!dateFilter.includesDate((Date) text.storedValueForKey(dateFilter.dateKey())))
			{
				continue;
			}
			result.addObject(pub);
		}
		Collections.sort(result, new Comparator<Object>()
		{
			public int compare(Object a, Object b)
			{
				Date dateA = ((ContentTextPub) a).dateAdded();
				Date dateB = ((ContentTextPub) b).dateAdded();
				if (dateA == null || dateB == null)
				{
					return dateA == null ? (dateB == null ? 0 : 1) : -1;
				}
				return dateB.compareTo(dateA);
			}
		});
		if (maxResults > 0 && result.count() > maxResults)
		{
			return new NSArray(result.subList(0, maxResults));
		}
		return result;
	}

	private static void addTag(NSMutableSet set, Tag tag, boolean withChildren)
	{
		if (tag == null || set.containsObject(tag))
		{
			return;
		}
		set.addObject(tag);
		NSArray children = withChildren ? tag.children() : null;
		for (int i = 0; children != null && i < children.count(); i++)
		{
			addTag(set, (Tag) children.objectAtIndex(i), true);
		}
	}

	/** Each set stands for one category of the query (with its children when hierarchical). */
	private static boolean matchesTags(NSArray categories, NSArray tagSets, boolean matchAny)
	{
		if (tagSets.count() == 0)
		{
			return false;
		}
		for (int i = 0; i < tagSets.count(); i++)
		{
			NSMutableSet set = (NSMutableSet) tagSets.objectAtIndex(i);
			boolean hit = false;
			for (int j = 0; !hit && j < categories.count(); j++)
			{
				hit = set.containsObject(categories.objectAtIndex(j));
			}
			if (hit && matchAny)
			{
				return true;
			}
			if (!hit && !matchAny)
			{
				return false;
			}
		}
		return !matchAny;
	}

	private static boolean isVisible(ContentText text, UserInformation user, NSArray securityTags)
	{
		if (securityTags != null)
		{
			NSArray groups = text.userGroups();
			if (groups == null || groups.count() == 0)
			{
				return true;
			}
			for (int i = 0; i < groups.count(); i++)
			{
				if (securityTags.containsObject(groups.objectAtIndex(i)))
				{
					return true;
				}
			}
			return false;
		}
		return user == null || text.userCanViewDocument(user);
	}
}
