package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;

/**
 * Entity ContentLog (table CONTENTLOG).
 */
public class ContentLog extends DatedEO
{
	public static String eoEntityName()
	{
		return "ContentLog";
	}

	/** Writes a log record of the action on the document with the given id (in its own editing context). */
	public static void createLogForIDAndAction(String contentID, Locale locale, ContentChannel channel, Site site, int action)
	{
		EOEditingContext ec = new EOEditingContext();
		ContentLog log = new ContentLog();
		ec.insertObject(log);
		log.takeStoredValueForKey(contentID, "contentID");
		log.takeStoredValueForKey(Integer.valueOf(action), "action");
		log.takeStoredValueForKey(locale == null ? null : com.webobjects.eoaccess.EOUtilities.localInstanceOfObject(ec, locale), "locale");
		log.takeStoredValueForKey(channel == null ? null : com.webobjects.eoaccess.EOUtilities.localInstanceOfObject(ec, channel), "contentChannel");
		log.takeStoredValueForKey(site == null ? null : com.webobjects.eoaccess.EOUtilities.localInstanceOfObject(ec, site), "site");
		ec.saveChanges();
	}

	/** Adds (saved by the caller) a log record of an action on an alias of the document. */
	public static ContentLog createLogForAliasedContent(EOEditingContext ec, String contentID, Locale locale, ContentChannel channel, Site site, int action)
			throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		ContentLog log = new ContentLog();
		ec.insertObject(log);
		log.takeStoredValueForKey(contentID, "contentID");
		log.takeStoredValueForKey(Integer.valueOf(action), "action");
		log.takeStoredValueForKey(locale, "locale");
		log.takeStoredValueForKey(channel, "contentChannel");
		log.takeStoredValueForKey(site, "site");
		return log;
	}
}
