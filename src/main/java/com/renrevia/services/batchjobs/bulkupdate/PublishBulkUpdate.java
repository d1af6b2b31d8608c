package com.renrevia.services.batchjobs.bulkupdate;

import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.tasks.events.CreateContentChangedTask;
import com.renrevia.services.wrappers.ContentHelper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Bulk publish: publishes the latest version of each selected record, in its own locale and in
 * each other selected locale. A published version is live, pending (its display start date has
 * not come yet) or expired (its display end date has passed). Records already published, checked
 * out, or in a locale the user may not publish in are skipped.
 * <p>
 * Columns of a locale's counters: 0 live, 1 pending, 2 expired, 3 skipped, 4 errors.
 */
public class PublishBulkUpdate extends AbstractBulkUpdate
{
	private static final int LIVE = 0;
	private static final int PENDING = 1;
	private static final int EXPIRED = 2;
	private static final int SKIPPED = 3;
	private static final int ERRORS = 4;

	private final ContentChannel schemaOwner;
	private final Site activeSite;
	private final UserInformation activeUser;
	private final NSArray<Locale> selectedLocales;
	private final CVMailInfo mailInfo;
	private final CVServerConnectionInfo stagingConnectionInfo;
	private final CVServerConnectionInfo liveConnectionInfo;
	private final CVConfigurationManager configManager;

	private int publishedLive = 0;
	private int publishedPending = 0;
	private int publishedExpired = 0;

	/** The versions published, indexed once for the batch. */
	private final NSMutableArray<ContentText> publishedTexts = new NSMutableArray<ContentText>();
	private final NSMutableArray<ContentTextPub> publishedPubs = new NSMutableArray<ContentTextPub>();

	public PublishBulkUpdate(BulkUpdateRequest request, EOEditingContext ec, ContentChannel schemaOwner, Site activeSite,
			UserInformation activeUser, NSArray<Locale> selectedLocales, CVMailInfo mailInfo,
			CVServerConnectionInfo stagingConnectionInfo, CVServerConnectionInfo liveConnectionInfo,
			CVConfigurationManager configManager)
	{
		super(request, ec);
		this.schemaOwner = schemaOwner;
		this.activeSite = activeSite;
		this.activeUser = activeUser;
		this.selectedLocales = (selectedLocales == null ? NSArray.EmptyArray : selectedLocales);
		this.mailInfo = mailInfo;
		this.stagingConnectionInfo = stagingConnectionInfo;
		this.liveConnectionInfo = liveConnectionInfo;
		this.configManager = configManager;
	}

	@Override
	public void validateArguments()
	{
		super.validateArguments();
		require(schemaOwner, "content channel");
		require(activeSite, "repository");
		require(activeUser, "user");
	}

	/**
	 * Sets up the counters of the selected locales; call before the first record.
	 */
	public void initializeLocaleCounters()
	{
		initializeLocaleCounters(selectedLocales, 5);
	}

	@Override
	protected boolean handleContentText(ContentText contentText) throws Exception
	{
		int outcome = publish(contentText.latestVersionContentText());
		switch (outcome)
		{
		case LIVE: publishedLive++; break;
		case PENDING: publishedPending++; break;
		case EXPIRED: publishedExpired++; break;
		}
		for (int i = 0; i < selectedLocales.count(); i++)
		{
			Locale locale = selectedLocales.objectAtIndex(i);
			if (locale.equals(contentText.locale()))
				continue;
			try
			{
				countForLocale(i, publish(contentText.content().latestContentTextForLocale(locale)));
			}
			catch (Exception e)
			{
				logger.error("Publishing document " + contentText.documentID() + " in " + locale.localeDesc() + " failed", e);
				countForLocale(i, ERRORS);
			}
		}
		return outcome != SKIPPED;
	}

	/**
	 * Publishes one version.
	 * 
	 * @return the column of the outcome: LIVE, PENDING, EXPIRED or SKIPPED
	 */
	private int publish(ContentText contentText) throws Exception
	{
		if (contentText == null || contentText.isPublished() || contentText.isCheckedOut()
				|| !activeUser.canPublishInContentChannelAndLocale(schemaOwner, contentText.locale()))
			return SKIPPED;

		ContentTextPub contentTextPub = contentText.publishRecord(true, true);
		publishedTexts.addObject(contentText);
		if (contentTextPub == null)
		{
			ContentHelper.writeHistoryForPendingPublish(ec, contentText, activeUser, "", null);
			return PENDING;
		}
		publishedPubs.addObject(contentTextPub);
		ContentHelper.writeHistoryForPublish(ec, contentText, activeUser, "", null);
		if (contentText.owner() != null && !contentText.owner().equals(activeUser))
			CreateContentChangedTask.postEvent(contentText, mailInfo, activeSite);
		return contentText.isExpired() ? EXPIRED : LIVE;
	}

	/**
	 * Indexes the published versions for search.
	 */
	public void createIndexes()
	{
		for (ContentText contentText : publishedTexts)
			LuceneIndexerConsumer.indexContentTextRecord(contentText);
		for (ContentTextPub contentTextPub : publishedPubs)
			LuceneIndexerConsumer.indexISearchableRecord(contentTextPub);
	}

	@Override
	public void updateSummary()
	{
		BulkUpdateRequest.BulkUpdateSummary summary = fillSummary();
		summary.setNumPublishedLive(Integer.valueOf(publishedLive));
		summary.setNumPublishedPending(Integer.valueOf(publishedPending));
		summary.setNumPublishedExpired(Integer.valueOf(publishedExpired));
		request.persistBulkUpdateStatus(summary);
	}

	public int getPublishedLive()
	{
		return publishedLive;
	}

	public int getPublishedPending()
	{
		return publishedPending;
	}

	public int getPublishedExpired()
	{
		return publishedExpired;
	}
}
