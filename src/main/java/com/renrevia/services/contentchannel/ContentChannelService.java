package com.renrevia.services.contentchannel;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Query;
import com.renrevia.model.Site;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Deletes content channels together with what belongs to them.
 */
public class ContentChannelService
{
	private static Logger logger = Logger.getLogger(ContentChannelService.class);

	/**
	 * Deletes the channel of the repository with its documents (every version and locale), its
	 * schemas, preview URLs and privileges, and the repository's queries on the channel; saves.
	 */
	public static void deleteContentChannel(EOEditingContext ec, Site site, ContentChannel channel) throws CVDatabaseException
	{
		try
		{
			deleteAll(ec, channel.allContent());
			NSArray queries = AbstractEO.fetchWithQualifier(ec, Query.eoEntityName(),
					new EOAndQualifier(new NSArray(new Object[] { AbstractEO.equalsQualifier("site", site), AbstractEO.equalsQualifier("contentChannel", channel) })));
			deleteAll(ec, queries);
			String guid = channel.guid();
			channel.prepareForDeletion();
			ec.deleteObject(channel);
			ec.saveChanges();
			logger.info("Content channel " + guid + " of repository " + site.referenceKey() + " deleted");
		}
		catch (RuntimeException e)
		{
			throw new CVDatabaseException("Unable to delete the content channel " + channel.guid(), e);
		}
	}

	private static void deleteAll(EOEditingContext ec, NSArray records) throws CVDatabaseException
	{
		NSArray copy = (records == null) ? NSArray.EmptyArray : new NSArray(records);
		for (int i = 0; i < copy.count(); i++)
		{
			AbstractEO record = (AbstractEO) copy.objectAtIndex(i);
			record.prepareForDeletion();
			ec.deleteObject(record);
		}
	}
}
