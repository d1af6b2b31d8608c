/*
 * Runs the queued bulk update requests of one repository in the order they were added, one at a
 * time. runJob passes each QUEUED request to runRequest. runRequest saves the request as RUNNING,
 * builds the action's update through createUpdate, hands it each pending record and then runs the
 * action's closing step. Whether it succeeds or fails, the request is saved as COMPLETED with a
 * completion date, so a request never runs twice. createUpdate reads the request's stored
 * parameters and resolves their IDs in the job's editing context, which every step shares.
 */
package com.renrevia.services.batchjobs;

import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.BatchJob;
import com.renrevia.model.BulkUpdateDocDetail;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.batchjobs.bulkupdate.AbstractBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.BulkUpdateHelper;
import com.renrevia.services.batchjobs.bulkupdate.ChangeCategoriesBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.ChangeEndDateBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.ChangeOwnerBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.ChangeStartDateBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.ChangeViewsBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.DeleteBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.PublishBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.RequestTranslationBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.UnpublishBulkUpdate;
import com.renrevia.services.content.bulkchangeparameters.AbstractBulkChangeParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeCategoriesParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeDateParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeOwnerParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeViewsParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkUnpublishParameters;
import com.renrevia.services.notification.EmailNotificationUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Runs the queued bulk update requests of a repository (the updates of more records than may be
 * updated at once from the result list), oldest first, with the parameters stored in each request.
 */
public class BulkUpdateJob extends BatchJobBase
{
	private static Logger logger = Logger.getLogger(BulkUpdateJob.class);

	public static final String JOB_NAME = "BulkUpdateJob";

	public String getDisplayName()
	{
		return "BATCHJOB_BULKUPDATE_NAME";
	}

	public String getDescription()
	{
		return "BATCHJOB_BULKUPDATE_DESCRIPTION";
	}

	/**
	 * Creates the job for a repository: every 5 minutes.
	 */
	public static BatchJob createBulkUpdater(EOEditingContext ec, Site site) throws Exception
	{
		// The 5 is the interval the javadoc gives in minutes; the null stands where
		// ContentMetricsMergerJob passes a daily cron expression.
		return createJobForSite(ec, site, BulkUpdateJob.class, JOB_NAME, 5, null, 3);
	}

	protected String runJob(EOEditingContext ec, Site site) throws Exception
	{
		// Sorting by dateAdded ascending means that, when two requests touch the same records, the
		// later request's changes are applied last.
		NSArray<BulkUpdateRequest> requests = EOSortOrdering.sortedArrayUsingKeyOrderArray(BulkUpdateRequest.requestsForSite(ec, site),
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareAscending)));
		int run = 0;
		int failed = 0;
		for (BulkUpdateRequest request : requests)
		{
			// Only QUEUED requests run, so a request already RUNNING or COMPLETED is never taken
			// up again by this loop.
			if (request.requestState() != BulkUpdateRequest.RequestState.QUEUED)
				continue;
			if (runRequest(ec, site, request))
				run++;
			else
				failed++;
		}
		// A failed request is counted here but still ends COMPLETED (see runRequest).
		return "Bulk update requests run: " + run + ", failed: " + failed;
	}

	/**
	 * Runs one request. On failure, its records still pending are marked failed.
	 * 
	 * @return true if the request ran to its end
	 */
	private boolean runRequest(EOEditingContext ec, Site site, BulkUpdateRequest request)
	{
		// The pending details are fetched before the try so the catch block can mark the same
		// records as failed.
		NSArray<BulkUpdateDocDetail> details = BulkUpdateDocDetail.bulkUpdateDocDetailListForBulkUpdateRequestAndUpdateStatus(ec,
				request, BulkUpdateDocDetail.UpdateStatus.PENDING);
		try
		{
			// Saving RUNNING before any work keeps that state in the store, so the revert in the
			// catch block cannot undo it.
			request.setRequestState(BulkUpdateRequest.RequestState.RUNNING);
			ec.saveChanges();

			// A stored number outside the enum's range makes getEnum throw, and the request fails
			// through the catch block. With nine actions, 9 or -1 are rejected.
			BulkUpdateAction action = BulkUpdateAction.getEnum(request.requestTypeNum().intValue());
			AbstractBulkUpdate update = createUpdate(ec, site, request, action);
			// The arguments are checked before any record is handled, so bad parameters fail the
			// request before it changes anything.
			update.validateArguments();
			// The locale counters and list must be set up before the first handleRecord call,
			// which relies on them.
			if (update instanceof PublishBulkUpdate)
				((PublishBulkUpdate) update).initializeLocaleCounters();
			if (update instanceof UnpublishBulkUpdate)
			{
				((UnpublishBulkUpdate) update).initializeLocaleList();
				((UnpublishBulkUpdate) update).initializeLocaleCounters();
			}
			for (BulkUpdateDocDetail detail : details)
				update.handleRecord(detail, null, null);

			// These closing steps run once, after all records; the other actions have none here.
			if (update instanceof DeleteBulkUpdate)
				((DeleteBulkUpdate) update).writeLogsAndIndex();
			else if (update instanceof PublishBulkUpdate)
				((PublishBulkUpdate) update).createIndexes();
			else if (update instanceof UnpublishBulkUpdate)
				((UnpublishBulkUpdate) update).writeIndexes();
			else if (update instanceof ChangeOwnerBulkUpdate)
				((ChangeOwnerBulkUpdate) update).writeIndexes();
			// The summary is written before the request is marked COMPLETED and saved, so both go
			// out in the same save.
			update.updateSummary();
			request.setRequestState(BulkUpdateRequest.RequestState.COMPLETED);
			request.setDateCompleted(new NSTimestamp());
			ec.saveChanges();
			return true;
		}
		catch (Exception e)
		{
			logger.error("Bulk update request " + request.guid() + " failed", e);
			// The revert drops every unsaved change of the failing request. The details then show
			// their last saved status, so a record whose change was never saved reads as PENDING
			// again.
			ec.revert();
			for (BulkUpdateDocDetail detail : details)
			{
				if (detail.updateStatus() == BulkUpdateDocDetail.UpdateStatus.PENDING)
					detail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.FAILED_SYSTEM_ERROR);
			}
			// The summary is persisted into the request, so the error count is kept with it when
			// the request is saved below.
			BulkUpdateRequest.BulkUpdateSummary summary = request.getBulkUpdateSummary();
			summary.setNumErrors(Integer.valueOf(details.count()));
			request.persistBulkUpdateStatus(summary);
			// Failure also ends in COMPLETED with a date. runJob only takes QUEUED requests, so
			// the failed request is not retried.
			request.setRequestState(BulkUpdateRequest.RequestState.COMPLETED);
			request.setDateCompleted(new NSTimestamp());
			ec.saveChanges();
			return false;
		}
	}

	/**
	 * Creates the update of the request's action from the parameters stored with it.
	 */
	private AbstractBulkUpdate createUpdate(EOEditingContext ec, Site site, BulkUpdateRequest request, BulkUpdateAction action)
			throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// Unreadable parameters throw here. runRequest catches this and fails the request instead
		// of stopping the job.
		AbstractBulkChangeParameters parameters = (AbstractBulkChangeParameters) BulkUpdateHelper.getParametersForRequest(request);
		if (parameters == null)
			throw new IllegalStateException("Parameters of bulk update request " + request.guid() + " cannot be read");
		ContentChannel schemaOwner = request.contentChannel();
		UserInformation requestor = (UserInformation) request.storedValueForKey(BulkUpdateRequest.requestorKey());
		// Every action except DELETE receives this locale list, resolved from the IDs stored in
		// the parameters.
		NSArray<Locale> locales = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), parameters.getLocaleIDs());
		CVMailInfo mailInfo = EmailNotificationUtils.mailInfoForSite(site);
		// The false argument gives the staging connection and true the live one. Each action takes
		// only the ones it needs.
		CVServerConnectionInfo staging = connectionInfoForSite(site, false);
		CVServerConnectionInfo live = connectionInfoForSite(site, true);
		CVConfigurationManager configManager = CVConfigurationManager.cachedInstanceForRepository(site.referenceKey());

		// Each case casts the parameters to the subclass its action stores. A mismatched type
		// throws ClassCastException, which runRequest handles as a failure.
		switch (action)
		{
		case DELETE:
			return new DeleteBulkUpdate(request, ec, schemaOwner, site, staging, live);
		case PUBLISH:
			return new PublishBulkUpdate(request, ec, schemaOwner, site, requestor, locales, mailInfo, staging, live, configManager);
		case UNPUBLISH:
		{
			BulkUnpublishParameters unpublish = (BulkUnpublishParameters) parameters;
			// Unpublish resolves the available locales and the selected locale separately from the
			// shared locale list.
			NSArray<Locale> available = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), unpublish.getAvailableLocaleIDs());
			Locale selectedLocale = (Locale) AbstractEO.objectForID(ec, Locale.eoEntityName(), unpublish.getSelectedLocaleID());
			return new UnpublishBulkUpdate(request, ec, schemaOwner, available, locales, selectedLocale, site, requestor, live);
		}
		case TRANSLATE:
			return new RequestTranslationBulkUpdate(request, ec, locales, site, requestor, mailInfo);
		case CHANGEOWNER:
		{
			BulkChangeOwnerParameters owner = (BulkChangeOwnerParameters) parameters;
			UserInformation newOwner = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), owner.getUserInformationID());
			return new ChangeOwnerBulkUpdate(request, ec, newOwner, locales, schemaOwner);
		}
		case CHANGESTARTDATE:
		{
			BulkChangeDateParameters date = (BulkChangeDateParameters) parameters;
			// Start and end date changes share one parameter class: the new timestamp and whether
			// to bypass workflow and publish.
			return new ChangeStartDateBulkUpdate(request, ec, date.getTimestamp(), date.isBypassWorkflowAndPublish(), schemaOwner,
					mailInfo, site, requestor, locales, staging, live, configManager);
		}
		case CHANGEENDDATE:
		{
			BulkChangeDateParameters date = (BulkChangeDateParameters) parameters;
			return new ChangeEndDateBulkUpdate(request, ec, date.getTimestamp(), date.isBypassWorkflowAndPublish(), schemaOwner,
					mailInfo, site, requestor, locales, staging, live, configManager);
		}
		case CHANGECATEGORIES:
		{
			BulkChangeCategoriesParameters categories = (BulkChangeCategoriesParameters) parameters;
			// The categories to remove and to add are resolved as Tag records from their stored
			// IDs.
			NSArray<Tag> toRemove = AbstractEO.objectsForIDs(ec, Tag.eoEntityName(), categories.getCategoryIDsToRemove());
			NSArray<Tag> toAdd = AbstractEO.objectsForIDs(ec, Tag.eoEntityName(), categories.getCategoryIDsToAdd());
			return new ChangeCategoriesBulkUpdate(request, ec, schemaOwner, toRemove, toAdd, site, requestor, locales, mailInfo,
					staging, live, categories.isBypassWorkflowAndPublish(), configManager);
		}
		case CHANGEVIEWS:
		{
			BulkChangeViewsParameters views = (BulkChangeViewsParameters) parameters;
			// Views are repository (Site) records, resolved from the IDs to remove and to add.
			NSArray<Site> toRemove = AbstractEO.objectsForIDs(ec, Site.eoEntityName(), views.getViewIDsToRemove());
			NSArray<Site> toAdd = AbstractEO.objectsForIDs(ec, Site.eoEntityName(), views.getViewIDsToAdd());
			return new ChangeViewsBulkUpdate(request, ec, schemaOwner, toRemove, toAdd, site, requestor, locales, mailInfo,
					staging, live, views.isBypassWorkflowAndPublish(), configManager);
		}
		}
		// Every constant of the enum returns from a case above, so this is reached only by an
		// action added to the enum without a case here.
		throw new IllegalStateException("Unknown bulk update action " + action);
	}
}
