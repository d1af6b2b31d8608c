package com.renrevia.services.webservices;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.services.adaptor.QueryProcessor;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * Web service for crawlers (the search engine's indexer): the published documents of a
 * repository, channel by channel and locale by locale. Repositories and channels are named by
 * their reference keys, locales by their codes (en_US), documents by their document IDs. Each
 * call reads the database afresh in an editing context of its own.
 */
public class ContentCrawler
{
	/** The reference keys of the content channels of the repository. */
	public String[] channels(String repositoryKey) throws CVDatabaseException
	{
		EOEditingContext ec = EOFactory.editingContext();
		ec.lock();
		try
		{
			Site repository = repository(ec, repositoryKey);
			NSArray channels = repository.contentChannelList();
			String[] keys = new String[channels == null ? 0 : channels.count()];
			for (int i = 0; i < keys.length; i++)
			{
				keys[i] = ((ContentChannel) channels.objectAtIndex(i)).referenceKey();
			}
			return keys;
		}
		finally
		{
			ec.unlock();
		}
	}

	/** The document IDs of the channel's documents published in the locale. */
	public String[] documentIDs(String repositoryKey, String channelKey, String localeCode) throws CVDatabaseException
	{
		EOEditingContext ec = EOFactory.editingContext();
		ec.lock();
		try
		{
			Site repository = repository(ec, repositoryKey);
			ContentChannel channel = ContentChannel.contentChannelForRefKey(ec, repository, channelKey);
			if (channel == null)
			{
				throw new CVDatabaseException("No channel " + channelKey + " in repository " + repositoryKey);
			}
			NSArray pubs = ContentTextPub.publishedContentForOwnerSiteAndContentChannel(ec, locale(ec, localeCode), channel, repository);
			String[] ids = new String[pubs.count()];
			for (int i = 0; i < ids.length; i++)
			{
				ContentText text = ((ContentTextPub) pubs.objectAtIndex(i)).contentText();
				ids[i] = (text == null) ? null : text.documentID();
			}
			return ids;
		}
		finally
		{
			ec.unlock();
		}
	}

	/**
	 * The published version of the document in the locale, as a query result (see
	 * QueryProcessor), or null when it is not published there.
	 */
	public String document(String repositoryKey, String documentID, String localeCode) throws CVDatabaseException, CVXMLException
	{
		EOEditingContext ec = EOFactory.editingContext();
		ec.lock();
		try
		{
			Site repository = repository(ec, repositoryKey);
			NSArray pubs = ContentTextPub.fetchWithQualifier(ec, ContentTextPub.eoEntityName(),
					EOQualifier.qualifierWithQualifierFormat("contentText.documentID = %@ and locale = %@ and content.contentChannel.site = %@",
							new NSArray(new Object[] { documentID, locale(ec, localeCode), repository })),
					1);
			if (pubs.count() == 0 || ((ContentTextPub) pubs.objectAtIndex(0)).contentText() == null)
			{
				return null;
			}
			return QueryProcessor.applyResultsWrapping(((ContentTextPub) pubs.objectAtIndex(0)).contentText());
		}
		finally
		{
			ec.unlock();
		}
	}

	static Site repository(EOEditingContext ec, String repositoryKey) throws CVDatabaseException
	{
		Site repository = (repositoryKey == null) ? null : Site.parentSiteWithRefKey(ec, repositoryKey.trim().toUpperCase());
		if (repository == null)
		{
			throw new CVDatabaseException("No repository " + repositoryKey);
		}
		return repository;
	}

	static Locale locale(EOEditingContext ec, String localeCode) throws CVDatabaseException
	{
		Locale locale = Locale.localeForLocaleCode(ec, localeCode);
		if (locale == null)
		{
			throw new CVDatabaseException("No locale " + localeCode);
		}
		return locale;
	}
}
