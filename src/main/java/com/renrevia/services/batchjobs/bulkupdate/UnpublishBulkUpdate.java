package com.renrevia.services.batchjobs.bulkupdate;

import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentLog;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.logs.audit.ContentActivityLog;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.wrappers.ContentHelper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Bulk unpublish: unpublishes the published version of each selected record in the locale the
 * user works in, and in each other selected locale the user may unpublish in (the available
 * locales). Records with no published version there are skipped.
 * <p>
 * Columns of a locale's counters: 0 unpublished, 1 skipped.
 */
public class UnpublishBulkUpdate extends AbstractBulkUpdate
{
	private final ContentChannel schemaOwner;
	private final NSArray<Locale> availableLocales;
	private final NSArray<Locale> selectedLocales;
	private final Locale selectedLocale;
	private final Site activeSite;
	private final UserInformation activeUser;
	private final CVServerConnectionInfo liveConnectionInfo;

	/** The selected locales the user may unpublish in. */
	private NSArray<Locale> localeList = NSArray.EmptyArray;

	/** The versions unpublished, whose search indexes are updated once for the batch. */
	private final NSMutableArray<ContentText> unpublishedTexts = new NSMutableArray<ContentText>();

	public UnpublishBulkUpdate(BulkUpdateRequest request, EOEditingContext ec, ContentChannel schemaOwner,
			NSArray<Locale> availableLocales, NSArray<Locale> selectedLocales, Locale selectedLocale, Site activeSite,
			UserInformation activeUser, CVServerConnectionInfo liveConnectionInfo)
	{
		super(request, ec);
		this.schemaOwner = schemaOwner;
		this.availableLocales = (availableLocales == null ? NSArray.EmptyArray : availableLocales);
		this.selectedLocales = (selectedLocales == null ? NSArray.EmptyArray : selectedLocales);
		this.selectedLocale = selectedLocale;
		this.activeSite = activeSite;
		this.activeUser = activeUser;
		this.liveConnectionInfo = liveConnectionInfo;
	}

	@Override
	public void validateArguments()
	{
		super.validateArguments();
		require(schemaOwner, "content channel");
		require(selectedLocale, "locale");
		require(activeSite, "repository");
		require(activeUser, "user");
	}

	/**
	 * Works out which of the selected locales the user may unpublish in.
	 */
	public void initializeLocaleList()
	{
		NSMutableArray<Locale> locales = new NSMutableArray<Locale>();
		for (Locale locale : selectedLocales)
		{
			if (availableLocales.containsObject(locale) && !locale.equals(selectedLocale))
				locales.addObject(locale);
		}
		localeList = locales;
	}

	/**
	 * Sets up the counters of the selected locales; call before the first record.
	 */
	public void initializeLocaleCounters()
	{
		initializeLocaleCounters(selectedLocales, 2);
	}

	@Override
	protected boolean handleContentText(ContentText contentText) throws Exception
	{
		boolean unpublished = unpublish(contentText.getPublishedVersionForLocale(selectedLocale));
		for (int i = 0; i < selectedLocales.count(); i++)
		{
			Locale locale = selectedLocales.objectAtIndex(i);
			if (localeList.containsObject(locale) && unpublish(contentText.getPublishedVersionForLocale(locale)))
				countForLocale(i, 0);
			else if (!locale.equals(selectedLocale))
				countForLocale(i, 1);
		}
		return unpublished;
	}

	private boolean unpublish(ContentText contentText) throws Exception
	{
		if (contentText == null || !(contentText.isPublished() || contentText.isPending()))
			return false;
		contentText.unpublishThisVersion();
		ContentHelper.writeHistoryForUnPublish(ec, contentText, activeUser, "");
		ContentActivityLog.logUnpublishContent(contentText);
		unpublishedTexts.addObject(contentText);
		return true;
	}

	/**
	 * Logs the unpublished contents, removes their live search indexes and indexes their latest
	 * versions again (a version that was live may now be pending).
	 */
	public void writeIndexes() throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSMutableArray<String> deleteKeys = new NSMutableArray<String>();
		for (ContentText contentText : unpublishedTexts)
		{
			ContentLog.createLogForIDAndAction(contentText.content().guid(), null, schemaOwner, activeSite, 2);
			deleteKeys.addObject(LuceneIndexerConsumer.createDeleteKey(contentText));
			LuceneIndexerConsumer.indexContentTextRecord(contentText.latestVersionContentText());
		}
		if (deleteKeys.count() > 0)
			LuceneIndexerConsumer.deleteIndexesForLocalizedGuids(deleteKeys, activeSite, false);
	}
}
