/*
 * Runs one bulk update action over the pending document details of a stored bulk update request,
 * reports progress while it works, and passes the resulting counts to a summary page. The
 * constructor only stores GUIDs, connection information and the action's arguments. performAction
 * locks one editing context and loads the request. It then fetches the details still in PENDING
 * status and switches on the action to a dedicated bulk update object, which is validated, given
 * each record in turn and then finalized. Its counters are copied into locals and saved with a
 * completion date in one editing-context save. On failure the context is reverted, pending details
 * are marked as system failures and the summary is persisted; in every path the next page receives
 * the counters and the thread is marked done.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.foundation.database.TransactionManager;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.BulkUpdateDocDetail;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.batchjobs.BulkUpdateAction;
import com.renrevia.services.batchjobs.bulkupdate.ChangeCategoriesBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.ChangeEndDateBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.ChangeOwnerBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.ChangeStartDateBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.ChangeViewsBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.DeleteBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.PublishBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.RequestTranslationBulkUpdate;
import com.renrevia.services.batchjobs.bulkupdate.UnpublishBulkUpdate;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Progress thread that processes the selected bulk update action.
 */
public class BulkUpdateThread extends CVProgressThread
{
	
	/** Logging service */
	public static Logger logger = Logger.getLogger(BulkUpdateThread.class);
	
    /** The GUID of the active site. */
    private String activeSiteGuid = null;

    /** The GUID of the active user. */
    private String activeUserGuid = null;

    /** The GUID of the active locale. */
    private String activeLocaleGuid = null;
    /**
     * GUID of the content channel; every action except TRANSLATE resolves it as the schema owner
     * passed to its bulk update object.
     */
    private String contentChannelGuid = null;

    /** The mail configuration information. */
    private CVMailInfo mailInfo = null;

    /** The staging database connection information. */
    private CVServerConnectionInfo stagingConnectionInfo = null;

    /** The system configuration information. */
    private CVConfigurationManager configManager = null;

    /** The live database connection information. */
    private CVServerConnectionInfo liveConnectionInfo = null;

    /** The bulkUpdateAction to perform. */
    private BulkUpdateAction actionToPerform = null;

    /** The GUIDs of the selected locales. */
    private NSArray < String > selectedLocaleIDs = null;

    /** Whether the update is part of In-Place Editing. */
    private boolean inPlaceEditing = false;
    
    /**
     * The GUIDs of all available locales for the content channel.
     */
    private NSArray < String > availableLocaleIDs;

    /** The GUID of the selected User object. */
    private String selectedUserGuid = null;

    /** The GUID of the selected Locale object. */
    private String selectedLocaleGuid = null;

    /** The GUIDs of the View objects to remove. */
    private NSArray < String > viewIDsToRemove = null;

    /** The GUIDs of the View objects to add. */
    private NSArray < String > viewIDsToAdd = null;

    /** The GUIDs of the Category objects to remove. */
    private NSArray < String > tagIDsToRemove = null;

    /** The GUIDs of the Category objects to add. */
    private NSArray < String > tagIDsToAdd = null;

    /** The new start time/date. */
    private NSTimestamp newStartDate = null;

    /** The new end time/date. */
    private NSTimestamp newEndDate = null;

    /** The GUID of the BulkUpdateRequest for this thread. */
    private String bulkUpdateRequestGuid = null;
    
    
    /**
     * Constructor.
     * 
     * @param activeSiteGuid
     *            The GUID of the active site.
     * @param activeUserGuid
     *            The GUID of the active user.
     * @param activeLocaleGuid
     *            The GUID of the active locale.
     * @param contentChannelGuid
     *            The GUID of the active content Channel.
     * @param mailInfo
     *            The mail configuration information.
     * @param stagingConnectionInfo
     *            The staging database connection information.
     * @param liveConnectionInfo
     *            The live database connection information.
     * @param configManager
     *            The configuration manager.
     * @param selectedLocaleIDs
     *            The GUIDs of the selected locales.
     * @param inPlaceEditing
     *            If the update is part of In-Place Editing.
     */
    public BulkUpdateThread(String activeSiteGuid, String activeUserGuid, String activeLocaleGuid,
                            String contentChannelGuid, CVMailInfo mailInfo,
                            CVServerConnectionInfo stagingConnectionInfo, CVServerConnectionInfo liveConnectionInfo,
                            CVConfigurationManager configManager, BulkUpdateAction actionToPerform,
                            NSArray < String > selectedLocaleIDs, boolean inPlaceEditing,
                            NSArray < String > availableLocaleIDs, String selectedUserGuid, String selectedLocaleGuid,
                            NSArray < String > viewIDsToRemove, NSArray < String > viewIDsToAdd,
                            NSArray < String > tagIDsToRemove, NSArray < String > tagIDsToAdd, NSTimestamp newStartDate,
                            NSTimestamp newEndDate, String bulkUpdateRequestGuid)
    {
        // Names the progress thread; the constructor does no work beyond storing its arguments,
        // and nothing is looked up until performAction runs.
        super("Bulk Update Thread");
        this.activeSiteGuid = activeSiteGuid;
        this.activeUserGuid = activeUserGuid;
        this.activeLocaleGuid = activeLocaleGuid;
        this.contentChannelGuid = contentChannelGuid;
        this.mailInfo = mailInfo;
        this.stagingConnectionInfo = stagingConnectionInfo;
        this.liveConnectionInfo = liveConnectionInfo;
        this.configManager = configManager;
        this.actionToPerform = actionToPerform;
        this.selectedLocaleIDs = selectedLocaleIDs;
        this.inPlaceEditing = inPlaceEditing;
        this.availableLocaleIDs = availableLocaleIDs;
        this.selectedUserGuid = selectedUserGuid;
        this.selectedLocaleGuid = selectedLocaleGuid;
        this.viewIDsToRemove = viewIDsToRemove;
        this.viewIDsToAdd = viewIDsToAdd;
        this.tagIDsToRemove = tagIDsToRemove;
        this.tagIDsToAdd = tagIDsToAdd;
        this.newStartDate = newStartDate;
        this.newEndDate = newEndDate;
        this.bulkUpdateRequestGuid = bulkUpdateRequestGuid;
    }

    /**
     * Performs the requested action.
     */
    public void performAction()
    {
        // These locals are what the summary page finally shows. Each action overwrites only the
        // counters it reports, and the rest keep these starting values, so an action's unreported
        // counters read as 0 on the page.
        int updated = 0;
        int errors = 0;
        int skipped = 0;
        int processed = 0;
        int publishedLive = 0;
        int publishedPending = 0;
        int publishedExpired = 0;
        int count = 0;
        NSArray < String > deletedContentTextIDs = null;
        // Stays null unless the chosen action supplies locale counters; DELETE and TRANSLATE never
        // set it, so the summary page receives null for those actions.
        java.lang.Integer[][] localeCounters = (java.lang.Integer[][]) null;

        // Progress is kept as string percentages: the total is fixed at "100" and the current
        // value climbs from "0" as records are handled.
        super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_ANALYZING"));
        super.setTotalProgress("100");
        super.setCurrentProgress("0");

        // All lookups, record changes and saves below go through this one editing context. It is
        // locked here, and the lock is released either in the early-return branch or in the
        // finally block, which pair with this call.
        EOEditingContext ec = EOFactory.actionEditingContext();
        ec.lock();
        
        BulkUpdateRequest bulkUpdateRequest = null;
        try
        {
            // Loads the stored request by its GUID; the pending details and the summary written on
            // failure both hang off this object.
            bulkUpdateRequest =
                    (BulkUpdateRequest) AbstractEO.objectForID(ec, BulkUpdateRequest.eoEntityName(),
                                                               bulkUpdateRequestGuid);
        }
        catch (CVDatabaseException cvde)
        {
            // This failure happens before any detail is fetched, so count and processed are both
            // still 0 and the reported error count is 0 - 0 = 0.
            BulkUpdateThread.logger.error(cvde, cvde);
            errors = count - processed;
            // The request could not be loaded, so this branch fills the summary page with the
            // initial counters by itself, because the try/finally further down has not been
            // entered yet.
            BatchUpdateSummary returnPage = (BatchUpdateSummary) super.getNextPageComponent();
            returnPage.setDeletedContentTextIDs(deletedContentTextIDs);
            returnPage.setLocaleCounters(localeCounters);
            returnPage.numOfErrors = String.valueOf(errors);
            returnPage.numOfItemsUpdated = String.valueOf(updated);
            returnPage.numOfSkips = String.valueOf(skipped);
            returnPage.setNumOfPublishedLive(publishedLive);
            returnPage.setNumOfPublishedPending(publishedPending);
            returnPage.setNumOfPublishedExpired(publishedExpired);

            // This return leaves before the main try/finally, so the lock taken above must be
            // released here and the thread marked done here or it would stay unfinished.
            ec.unlock();
            super.setDone(true);
            return;
        }
        
        // Starts as an empty array so that, if the fetch below throws, the failure loop in the
        // catch block has nothing to iterate rather than a null.
        NSArray<BulkUpdateDocDetail> docDetailList = new NSArray<BulkUpdateDocDetail>();
        
        try
        {
            // Only details still in PENDING status are fetched. Their number becomes count, which
            // drives both the "N of count" text and the percentage. When count is 0 no loop body
            // runs, so the percentage divisions below never divide by zero.
            docDetailList = BulkUpdateDocDetail.bulkUpdateDocDetailListForBulkUpdateRequestAndUpdateStatus(ec, bulkUpdateRequest, BulkUpdateDocDetail.UpdateStatus.PENDING);
            count = docDetailList.count();
            
	        // A null action would make this switch throw NullPointerException, which the outer
	        // catch handles like any other failure. An action with no matching case does nothing
	        // here but still receives a completion date and a save.
	        switch (actionToPerform)
	        {
	            // Delete
	            case DELETE:
	            {
	                // Each case first shows its action name as the major status, then resolves the
	                // GUID fields it needs into objects in the shared editing context.
	                super.setMajorStatus(getLocalizedResource("DELETE_ACTION"));
	                Site activeSite = (Site) AbstractEO.objectForID(ec, Site.eoEntityName(), activeSiteGuid);
                    ContentChannel schemaOwner = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), contentChannelGuid);
	                
	                // DELETE needs the site, the schema owner and both staging and live connection
	                // information, but no user or locale list.
	                DeleteBulkUpdate deleteBulkUpdate = new DeleteBulkUpdate(bulkUpdateRequest, ec, schemaOwner, activeSite, stagingConnectionInfo, liveConnectionInfo);
	                // Called before any record is handled. If it throws, no record has been
	                // touched yet, and the outer catch marks every pending detail as a system
	                // failure.
	                deleteBulkUpdate.validateArguments();
	                
	                Connection connection = null;
	                Statement stmt = null;
	            	try
	            	{
                        // DELETE is the only action that opens its own JDBC connection. The
                        // connection and its statement are passed to handleRecord for each record;
                        // every other action passes null for both.
                        connection = TransactionManager.createConnection();
                        // Auto-commit is turned off so the work sent through this connection is
                        // grouped into one transaction instead of being committed statement by
                        // statement.
                        connection.setAutoCommit(false);
                        stmt = connection.createStatement();
                        
	                    for (BulkUpdateDocDetail docDetail: docDetailList)
	                    {
	                        // getProcessed() + 1 gives the position of the record about to be
	                        // handled, so the first pass shows "1 of count".
	                        super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_PROCESSING") +
	                                             " " + (deleteBulkUpdate.getProcessed() + 1) + " " +
	                                             getLocalizedResource("BULKUPDATETHREAD_OF") + " " + count);
	                        // Each pending detail is handed over with the shared connection and
	                        // statement, and the action object keeps its own updated, skipped,
	                        // error and processed counts.
	                        deleteBulkUpdate.handleRecord(docDetail, connection, stmt);
	                        // Integer arithmetic: with count 3, after the first record 100 * 1 / 3
	                        // is 33, so the bar reads "33". After the last record it reads 100 * 3
	                        // / 3 = "100".
	                        super.setCurrentProgress(String.valueOf(Math.round(100 * deleteBulkUpdate.getProcessed() / count)));
	                    }
	                    // Logs and the index are written once, after every record, and before the
	                    // summary is updated, so the summary reflects the completed run.
	                    deleteBulkUpdate.writeLogsAndIndex();
                        deleteBulkUpdate.updateSummary();
                        super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_SAVINGCHANGES"));
                        // Only DELETE reports the IDs of deleted content text; for every other
                        // action this stays null on the summary page.
                        deletedContentTextIDs = deleteBulkUpdate.getDeletedContentTextIDs();
                        updated = deleteBulkUpdate.getUpdated();
                        skipped = deleteBulkUpdate.getSkipped();
                        errors = deleteBulkUpdate.getErrors();
                        // processed is copied only here, after the loop and the finishing calls. A
                        // failure during the loop therefore leaves the local processed at 0.
                        processed = deleteBulkUpdate.getProcessed();
            		}
            		catch (ClassNotFoundException cnfe)
            		{
            			// The exception is logged and rethrown. The finally below closes the
            			// statement and connection first, and the outer catch then handles the
            			// failure.
            			BulkUpdateThread.logger.error(cnfe, cnfe);
            			throw cnfe;
            		}
            		catch (SQLException sqle)
            		{
            			BulkUpdateThread.logger.error(sqle, sqle);
            			throw sqle;
            		}
            		finally
            		{
            		    // Runs whether the deletion succeeds or fails; the statement is closed
            		    // before the connection that created it.
            		    TransactionManager.closeStatement(stmt);
            		    TransactionManager.closeConnection(connection);
            		}
	                break;
	            }
	            // Publish
	            case PUBLISH:
	            {
	                // PUBLISH needs the site, the acting user, the schema owner, the selected
	                // locales, the mail settings, both connection sets and the configuration
	                // manager.
	                super.setMajorStatus(getLocalizedResource("PUBLISH_ACTION"));
	                Site activeSite = (Site) AbstractEO.objectForID(ec, Site.eoEntityName(), activeSiteGuid);
	                UserInformation activeUser = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), activeUserGuid);
	                ContentChannel schemaOwner = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), contentChannelGuid);
	                NSArray<Locale> selectedLocales = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), selectedLocaleIDs);

                    PublishBulkUpdate publishBulkUpdate = new PublishBulkUpdate(bulkUpdateRequest, ec, schemaOwner, activeSite, activeUser, selectedLocales, mailInfo, stagingConnectionInfo, liveConnectionInfo, configManager);
                    publishBulkUpdate.validateArguments();
                    // Locale counters are set up after validation and before any record, so every
                    // handled record can be counted per locale.
                    publishBulkUpdate.initializeLocaleCounters();
                    
	                for (BulkUpdateDocDetail docDetail: docDetailList)
	                {
	                    super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_PROCESSING") +
	                                         " " + (publishBulkUpdate.getProcessed() + 1) + " " +
	                                         getLocalizedResource("BULKUPDATETHREAD_OF") + " " + count);
	                    // No JDBC connection is passed here; the action works through the editing
	                    // context it was given.
	                    publishBulkUpdate.handleRecord(docDetail, null, null);
	                    super.setCurrentProgress(String.valueOf(Math.round(100 * publishBulkUpdate.getProcessed() / count)));
	                }

	                // Indexes are created once, after all records are published, and before the
	                // summary is updated.
	                publishBulkUpdate.createIndexes();
	                publishBulkUpdate.updateSummary();
	                super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_SAVINGCHANGES"));
                    // PUBLISH reports results through locale counters and the live, pending and
                    // expired counts; updated is not read, so it keeps its initial 0.
                    localeCounters = publishBulkUpdate.getLocaleCounters();
                    publishedLive = publishBulkUpdate.getPublishedLive();
                    publishedPending = publishBulkUpdate.getPublishedPending();
                    publishedExpired = publishBulkUpdate.getPublishedExpired();
	                errors = publishBulkUpdate.getErrors();
	                skipped = publishBulkUpdate.getSkipped();
	                processed = publishBulkUpdate.getProcessed();
	                break;
	            }
	            // Unpublish
	            case UNPUBLISH:
	            {
	                // UNPUBLISH is the only action that also takes the single selected locale and
	                // the list of all available locales for the channel.
	                super.setMajorStatus(getLocalizedResource("UNPUBLISH_ACTION"));
	                Site activeSite = (Site) AbstractEO.objectForID(ec, Site.eoEntityName(), activeSiteGuid);
	                UserInformation activeUser = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), activeUserGuid);
	                ContentChannel schemaOwner = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), contentChannelGuid);
	                Locale selectedLocale = (Locale) AbstractEO.objectForID(ec, Locale.eoEntityName(), selectedLocaleGuid);
	                NSArray<Locale> selectedLocales = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), selectedLocaleIDs);
	                NSArray<Locale> availableLocales = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), availableLocaleIDs);

                    UnpublishBulkUpdate unpublishBulkUpdate = new UnpublishBulkUpdate(bulkUpdateRequest, ec, schemaOwner, availableLocales, selectedLocales, selectedLocale, activeSite, activeUser, liveConnectionInfo);
                    unpublishBulkUpdate.validateArguments();
                    // The locale list and the locale counters are both initialized in this order
                    // after validation, before the first record is handled.
                    unpublishBulkUpdate.initializeLocaleList();
                    unpublishBulkUpdate.initializeLocaleCounters();
                    
	                for (BulkUpdateDocDetail docDetail: docDetailList)
	                {
	                    super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_PROCESSING") +
	                                         " " + (unpublishBulkUpdate.getProcessed() + 1) + " " +
	                                         getLocalizedResource("BULKUPDATETHREAD_OF") + " " + count);
	                    unpublishBulkUpdate.handleRecord(docDetail, null, null);
	                    super.setCurrentProgress(String.valueOf(Math.round(100 * unpublishBulkUpdate.getProcessed() / count)));
	                }

                    // Indexes are written once after the loop rather than per record, then the
                    // summary is updated.
                    unpublishBulkUpdate.writeIndexes();
                    unpublishBulkUpdate.updateSummary();
	                super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_SAVINGCHANGES"));
                    // UNPUBLISH reports locale counters plus updated, error, skipped and processed
                    // counts; the three published counters stay 0.
                    localeCounters = unpublishBulkUpdate.getLocaleCounters();
                    updated = unpublishBulkUpdate.getUpdated();
                    errors = unpublishBulkUpdate.getErrors();
                    skipped = unpublishBulkUpdate.getSkipped();
                    processed = unpublishBulkUpdate.getProcessed();
	                break;
	            }
	            // Translate
	            case TRANSLATE:
	            {
	                // TRANSLATE uses neither the schema owner nor any connection information: only
	                // the site, the acting user, the selected locales and the mail settings.
	                super.setMajorStatus(getLocalizedResource("TRANSLATE_ACTION"));
	                Site activeSite = (Site) AbstractEO.objectForID(ec, Site.eoEntityName(), activeSiteGuid);
	                UserInformation activeUser = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), activeUserGuid);
	                NSArray<Locale> selectedLocales = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), selectedLocaleIDs);

                    RequestTranslationBulkUpdate requestTranslationBulkUpdate = new RequestTranslationBulkUpdate(bulkUpdateRequest, ec, selectedLocales, activeSite, activeUser, mailInfo);
                    requestTranslationBulkUpdate.validateArguments();

	                for (BulkUpdateDocDetail docDetail: docDetailList)
	                {
	                    super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_PROCESSING") +
	                                         " " + (requestTranslationBulkUpdate.getProcessed() + 1) + " " +
	                                         getLocalizedResource("BULKUPDATETHREAD_OF") + " " + count);
	                    requestTranslationBulkUpdate.handleRecord(docDetail, null, null);
	                    super.setCurrentProgress(String.valueOf(Math.round(100 * requestTranslationBulkUpdate.getProcessed() / count)));
	                }

                    // TRANSLATE writes no indexes and reports no locale counters, so
                    // localeCounters stays null for the summary page.
                    requestTranslationBulkUpdate.updateSummary();
	                super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_SAVINGCHANGES"));
                    updated = requestTranslationBulkUpdate.getUpdated();
                    errors = requestTranslationBulkUpdate.getErrors();
                    skipped = requestTranslationBulkUpdate.getSkipped();
                    processed = requestTranslationBulkUpdate.getProcessed();
	                break;
	            }
	            // Change Owner
	            case CHANGEOWNER:
	            {
	                // CHANGEOWNER resolves the selected user, the new owner, instead of the acting
	                // user, and needs no site, mail or connection settings.
	                super.setMajorStatus(getLocalizedResource("CHANGEOWNER_ACTION"));
	                ContentChannel schemaOwner = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), contentChannelGuid);
	                UserInformation selectedUser = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), selectedUserGuid);
                    NSArray<Locale> selectedLocales = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), selectedLocaleIDs);

                    ChangeOwnerBulkUpdate changeOwnerBulkUpdate = new ChangeOwnerBulkUpdate(bulkUpdateRequest, ec, selectedUser, selectedLocales, schemaOwner);
                    changeOwnerBulkUpdate.validateArguments();
                    
                    for (BulkUpdateDocDetail docDetail: docDetailList)
                    {
                        super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_PROCESSING") +
                                             " " + (changeOwnerBulkUpdate.getProcessed() + 1) + " " +
                                             getLocalizedResource("BULKUPDATETHREAD_OF") + " " + count);
                        changeOwnerBulkUpdate.handleRecord(docDetail, null, null);
                        super.setCurrentProgress(String.valueOf(Math.round(100 * changeOwnerBulkUpdate.getProcessed() / count)));
                    }

                    // Indexes are written after every record's owner has changed, before the
                    // summary is updated.
                    changeOwnerBulkUpdate.writeIndexes();
                    changeOwnerBulkUpdate.updateSummary();
	                super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_SAVINGCHANGES"));
                    localeCounters = changeOwnerBulkUpdate.getLocaleCounters();
                    updated = changeOwnerBulkUpdate.getUpdated();
                    errors = changeOwnerBulkUpdate.getErrors();
                    skipped = changeOwnerBulkUpdate.getSkipped();
                    processed = changeOwnerBulkUpdate.getProcessed();
	                break;
	            }
	            // Change Start Date
	            case CHANGESTARTDATE:
	            {
	                // The start and end date actions are built from the same kinds of arguments;
	                // only the timestamp passed in differs.
	                super.setMajorStatus(getLocalizedResource("CHANGESTARTDATE_ACTION"));
	                Site activeSite = (Site) AbstractEO.objectForID(ec, Site.eoEntityName(), activeSiteGuid);
	                UserInformation activeUser = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), activeUserGuid);
	                ContentChannel schemaOwner = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), contentChannelGuid);
                    NSArray<Locale> selectedLocales = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), selectedLocaleIDs);

                    // inPlaceEditing is forwarded so the action can tell an in-place edit from an
                    // ordinary bulk update.
                    ChangeStartDateBulkUpdate changeStartDateBulkUpdate = new ChangeStartDateBulkUpdate(bulkUpdateRequest, ec, newStartDate, inPlaceEditing, schemaOwner, mailInfo, activeSite, activeUser, selectedLocales, stagingConnectionInfo, liveConnectionInfo, configManager);
                    changeStartDateBulkUpdate.validateArguments();
                    
                    for (BulkUpdateDocDetail docDetail: docDetailList)
                    {
                        super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_PROCESSING") +
                                             " " + (changeStartDateBulkUpdate.getProcessed() + 1) + " " +
                                             getLocalizedResource("BULKUPDATETHREAD_OF") + " " + count);
                        changeStartDateBulkUpdate.handleRecord(docDetail, null, null);
                        super.setCurrentProgress(String.valueOf(Math.round(100 * changeStartDateBulkUpdate.getProcessed() / count)));
                    }

                    // No index step follows the start date loop; only the summary is updated
                    // before the counters are read.
                    changeStartDateBulkUpdate.updateSummary();
	                super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_SAVINGCHANGES"));
                    localeCounters = changeStartDateBulkUpdate.getLocaleCounters();
                    updated = changeStartDateBulkUpdate.getUpdated();
                    errors = changeStartDateBulkUpdate.getErrors();
                    skipped = changeStartDateBulkUpdate.getSkipped();
                    processed = changeStartDateBulkUpdate.getProcessed();
	                break;
	            }
	            // Change End Date
	            case CHANGEENDDATE:
	            {
	                // Mirrors the start date case, but passes newEndDate to
	                // ChangeEndDateBulkUpdate.
	                super.setMajorStatus(getLocalizedResource("CHANGEENDDATE_ACTION"));
	                Site activeSite = (Site) AbstractEO.objectForID(ec, Site.eoEntityName(), activeSiteGuid);
	                UserInformation activeUser = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), activeUserGuid);
	                ContentChannel schemaOwner = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), contentChannelGuid);
                    NSArray<Locale> selectedLocales = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), selectedLocaleIDs);

                    ChangeEndDateBulkUpdate changeEndDateBulkUpdate = new ChangeEndDateBulkUpdate(bulkUpdateRequest, ec, newEndDate, inPlaceEditing, schemaOwner, mailInfo, activeSite, activeUser, selectedLocales, stagingConnectionInfo, liveConnectionInfo, configManager);
                    changeEndDateBulkUpdate.validateArguments();

                    for (BulkUpdateDocDetail docDetail: docDetailList)
                    {
                        super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_PROCESSING") +
                                             " " + (changeEndDateBulkUpdate.getProcessed() + 1) + " " +
                                             getLocalizedResource("BULKUPDATETHREAD_OF") + " " + count);
                        changeEndDateBulkUpdate.handleRecord(docDetail, null, null);
                        super.setCurrentProgress(String.valueOf(Math.round(100 * changeEndDateBulkUpdate.getProcessed() / count)));
                    }

                    // As with start dates, the summary is updated directly after the loop.
                    changeEndDateBulkUpdate.updateSummary();
	                super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_SAVINGCHANGES"));
                    localeCounters = changeEndDateBulkUpdate.getLocaleCounters();
                    updated = changeEndDateBulkUpdate.getUpdated();
                    errors = changeEndDateBulkUpdate.getErrors();
                    skipped = changeEndDateBulkUpdate.getSkipped();
                    processed = changeEndDateBulkUpdate.getProcessed();
	                break;
	            }
	            // Change Categories
	            case CHANGECATEGORIES:
	            {
	                // Category changes are given as two tag GUID lists, to add and to remove,
	                // resolved here into Tag objects.
	                super.setMajorStatus(getLocalizedResource("CHANGECATEGORIES_ACTION"));
	                Site activeSite = (Site) AbstractEO.objectForID(ec, Site.eoEntityName(), activeSiteGuid);
	                UserInformation activeUser = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), activeUserGuid);
	                ContentChannel schemaOwner = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), contentChannelGuid);
	                NSArray<Locale> selectedLocales = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), selectedLocaleIDs);
	                NSArray<Tag> tagsToAdd = AbstractEO.objectsForIDs(ec, Tag.eoEntityName(), tagIDsToAdd);
	                NSArray<Tag> tagsToRemove = AbstractEO.objectsForIDs(ec, Tag.eoEntityName(), tagIDsToRemove);

	                // Receives both the removal and the addition lists together, so each record
	                // can get both changes in one handleRecord call.
	                ChangeCategoriesBulkUpdate changeCategoriesBulkUpdate = new ChangeCategoriesBulkUpdate(bulkUpdateRequest, ec, schemaOwner, tagsToRemove, tagsToAdd, activeSite, activeUser, selectedLocales, mailInfo, stagingConnectionInfo, liveConnectionInfo, inPlaceEditing, configManager);
	                changeCategoriesBulkUpdate.validateArguments();
	                
                    for (BulkUpdateDocDetail docDetail: docDetailList)
                    {
                        super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_PROCESSING") +
                                             " " + (changeCategoriesBulkUpdate.getProcessed() + 1) + " " +
                                             getLocalizedResource("BULKUPDATETHREAD_OF") + " " + count);
                        changeCategoriesBulkUpdate.handleRecord(docDetail, null, null);
                        super.setCurrentProgress(String.valueOf(Math.round(100 * changeCategoriesBulkUpdate.getProcessed() / count)));
                    }
                    
                    changeCategoriesBulkUpdate.updateSummary();
	                super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_SAVINGCHANGES"));
                    localeCounters = changeCategoriesBulkUpdate.getLocaleCounters();
                    updated = changeCategoriesBulkUpdate.getUpdated();
                    errors = changeCategoriesBulkUpdate.getErrors();
                    skipped = changeCategoriesBulkUpdate.getSkipped();
                    processed = changeCategoriesBulkUpdate.getProcessed();
	                break;
	            }
	            // Change Views
	            case CHANGEVIEWS:
	            {
	                // View changes are given as GUID lists that are resolved as Site objects, so
	                // views here are sites to add or remove.
	                super.setMajorStatus(getLocalizedResource("CHANGEVIEWS_ACTION"));
	                Site activeSite = (Site) AbstractEO.objectForID(ec, Site.eoEntityName(), activeSiteGuid);
	                UserInformation activeUser = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), activeUserGuid);
	                ContentChannel schemaOwner = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), contentChannelGuid);
	                NSArray<Locale> selectedLocales = AbstractEO.objectsForIDs(ec, Locale.eoEntityName(), selectedLocaleIDs);
	                NSArray<Site> viewsToAdd = AbstractEO.objectsForIDs(ec, Site.eoEntityName(), viewIDsToAdd);
	                NSArray<Site> viewsToRemove = AbstractEO.objectsForIDs(ec, Site.eoEntityName(), viewIDsToRemove);

	                ChangeViewsBulkUpdate changeViewsBulkUpdate = new ChangeViewsBulkUpdate(bulkUpdateRequest, ec, schemaOwner, viewsToRemove, viewsToAdd, activeSite, activeUser, selectedLocales, mailInfo, stagingConnectionInfo, liveConnectionInfo, inPlaceEditing, configManager);
                    changeViewsBulkUpdate.validateArguments();

	                for (BulkUpdateDocDetail docDetail: docDetailList)
	                {
	                    super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_PROCESSING") +
	                                         " " + (changeViewsBulkUpdate.getProcessed() + 1) + " " +
	                                         getLocalizedResource("BULKUPDATETHREAD_OF") + " " + count);
	                    changeViewsBulkUpdate.handleRecord(docDetail, null, null);
	                    super.setCurrentProgress(String.valueOf(Math.round(100 * changeViewsBulkUpdate.getProcessed() / count)));
	                }

	                changeViewsBulkUpdate.updateSummary();
	                super.setMinorStatus(getLocalizedResource("BULKUPDATETHREAD_SAVINGCHANGES"));
                    localeCounters = changeViewsBulkUpdate.getLocaleCounters();
                    updated = changeViewsBulkUpdate.getUpdated();
                    errors = changeViewsBulkUpdate.getErrors();
                    skipped = changeViewsBulkUpdate.getSkipped();
                    processed = changeViewsBulkUpdate.getProcessed();
	                break;
	            }
	        }
	        // Reached only when the chosen case finished without throwing. The completion date is
	        // stamped and then one save commits everything the action changed in the editing
	        // context.
	        bulkUpdateRequest.setDateCompleted(new NSTimestamp());
            ec.saveChanges();
        }
        catch (Exception ex)
        {
        	// Discards every unsaved change in the editing context, so each fetched detail returns
        	// to its last saved status before the loop below inspects it.
        	ec.revert();
        	
            BulkUpdateThread.logger.error(ex, ex);
            
            // Example: 10 pending details and a failure inside the loop. The local processed is
            // still 0 because it is copied only after the loop, so errors becomes 10 - 0 = 10.
            errors = count - processed;
            
            // Mark every record that was not yet handled as failed
            for (BulkUpdateDocDetail docDetail: docDetailList)
            {
            	// Details already saved with another status are left as they are; only those still
            	// PENDING are marked as failed by a system error.
            	if (docDetail.updateStatus() == BulkUpdateDocDetail.UpdateStatus.PENDING)
            	{
            		docDetail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.FAILED_SYSTEM_ERROR);
            	}
            }
            
            // The request's summary is rewritten with the selected count and the error, updated
            // and processed counts worked out above, then persisted, stamped as completed and
            // saved, so a failed run is also recorded as finished.
            BulkUpdateRequest.BulkUpdateSummary bulkUpdateSummary = bulkUpdateRequest.getBulkUpdateSummary();
        	bulkUpdateSummary.setNumSelected(count);
            bulkUpdateSummary.setNumErrors(new Integer(errors));
            bulkUpdateSummary.setNumUpdated(new Integer(updated));
            bulkUpdateSummary.setNumProcessed(new Integer(processed));
        	bulkUpdateRequest.persistBulkUpdateStatus(bulkUpdateSummary);
        	bulkUpdateRequest.setDateCompleted(new NSTimestamp());
        	
            // If this save throws, the finally block still fills the summary page and unlocks the
            // context, and the exception then leaves performAction.
            ec.saveChanges();
        }
        finally
        {
            // Runs after success, after the failure handling, and after any exception thrown out
            // of the catch block. The next page always receives the counters as they stand at that
            // point.
            BatchUpdateSummary returnPage = (BatchUpdateSummary) super.getNextPageComponent();
            returnPage.setDeletedContentTextIDs(deletedContentTextIDs);
            returnPage.setLocaleCounters(localeCounters);
            // Errors, updated items and skips are assigned as strings to public fields; the
            // published counts and locale data go through setters.
            returnPage.numOfErrors = String.valueOf(errors);
            returnPage.numOfItemsUpdated = String.valueOf(updated);
            returnPage.numOfSkips = String.valueOf(skipped);
            returnPage.setNumOfPublishedLive(publishedLive);
            returnPage.setNumOfPublishedPending(publishedPending);
            returnPage.setNumOfPublishedExpired(publishedExpired);
            
            // Releases the lock taken when the editing context was created, before the thread is
            // marked done, so no caller sees it done while the context is still locked.
            ec.unlock();
            super.setDone(true);
        }
    }

    /**
     * Utility method for getting a resource string from the localized resource
     * manager.
     * 
     * @param key
     *            The key for the resource string.
     * @return The resource string.
     */
    private String getLocalizedResource(String key)
    {
        // Every status message is looked up by key in the active locale, so progress text appears
        // in that locale rather than a fixed language.
        return CVLocalizedResourceManager.resourceForKeyAndLocale(key, activeLocaleGuid);
    }

}
