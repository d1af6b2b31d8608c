/*
 * Backs the page that summarizes a finished bulk update on content and lets the user export its
 * report as a spreadsheet. Callers fill it through setters: the action performed, counts,
 * per-locale counters, chosen locales and deleted record IDs. The getters turn these into
 * localized titles and display strings, reading the per-locale row picked by index. doneAction
 * returns either to the bulk update report list or to the content search results, handing over the
 * content wrapper. viewReportDetailsAction starts the export on a BackgroundThread, whose
 * ReturnPageFlow later writes the spreadsheet result or an error flag back onto this same page.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.batchjobs.BulkUpdateAction;
import com.renrevia.services.download.MSExcelFileDownload;
import com.renrevia.services.spreadsheet.SpreadSheetDetails;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.util.concurrent.ExecutionException;

public class BatchUpdateSummary
    extends AdminHoverListPage
{
    public boolean error = false;

    public String errorMessage = "";

    public String numOfItemsUpdated = "0";

    /**
     * Held as text for display; hasErrors parses it back to decide whether any errors occurred.
     */
    public String numOfErrors = "0";

    public String numOfSkips = "0";

    private String numOfPublishedLive = "0";

    private String numOfPublishedPending = "0";

    private String numOfPublishedExpired = "0";

    private String pageTitle = "";

    /**
     * One row per locale, read at row index; the getters read columns 0 to 4 and treat a null
     * array as all zeros.
     */
    private Integer[][] localeCounters = null;

    private BulkUpdateAction actionPerformed = null;

    private NSArray selectedLocales = null;

    private Locale selectedLocale = null;

    public Locale aLocale = null;

    /**
     * Record IDs removed by a DELETE; doneAction drops each one from the search results.
     */
    private NSArray<String> deletedContentTextIDs = null;

    public BatchUpdateSummary(WOContext aContext)
    {
        super(aContext);
    }

    /**
     * Row of localeCounters read by every per-locale getter; this class never assigns it, so it
     * must be set from outside before those getters run.
     */
    public int index = 0;

    private ContentWrapper contentWrapper = null;

    /**
     * Wrappers of any other type are ignored, leaving the current contentWrapper unchanged.
     */
    public void useWrapper(EOBaseWrapper wrapperToUse)
    {
        if (wrapperToUse instanceof ContentWrapper)
        {
            contentWrapper = (ContentWrapper) wrapperToUse;
        }
    }

    /**
     * Defaults to true, so doneAction goes to the bulk update report list unless a caller turns
     * this off.
     */
    private boolean returnToBulkReportList = true;

    /**
     * On the search results path the branches are checked in order. With no search wrapper, the
     * document filter is applied and its result becomes the next page. A DELETE with recorded IDs
     * first removes each deleted record from the cached results. The other listed actions hand the
     * wrapper over unchanged. A DELETE with no recorded IDs matches no branch, so the results page
     * is returned without useWrapper being called.
     */
    public WOComponent doneAction()
    {
        WOComponent nextPage = null;
        // if request was made from Bulk Update Report List Page,
        // then return to Bulk Update Report List Page
        if (returnToBulkReportList)
        {
            nextPage = pageWithName(BulkUpdateReportList.class);
            ((BulkUpdateReportList) nextPage).useWrapper(contentWrapper);
            ((BulkUpdateReportList) nextPage).initializeForRendering();
        }
        else
        {
            nextPage = pageWithName(ContentSearchResults.class);
            // since there is no search list wrapper, then apply the DF
            if (contentWrapper.contentSearchWrapper() == null)
            {
                ((ContentSearchResults) nextPage).useWrapper(contentWrapper);
                // applyDocumentFilter returns the page to show, which replaces the results page
                // just created.
                nextPage = ((ContentSearchResults) nextPage).applyDocumentFilter();
            }
            else if (actionPerformed == BulkUpdateAction.DELETE && deletedContentTextIDs != null &&
                     deletedContentTextIDs.count() > 0)
            {
                // remove the document from the search results list
                for (String recordID : deletedContentTextIDs)
                {
                    contentWrapper.removeSearchResultByRecordID(recordID);
                }
                ((ContentSearchResults) nextPage).useWrapper(contentWrapper);
            }
            else if (actionPerformed == BulkUpdateAction.PUBLISH ||
                     actionPerformed == BulkUpdateAction.UNPUBLISH ||
                     actionPerformed == BulkUpdateAction.TRANSLATE ||
                     actionPerformed == BulkUpdateAction.CHANGEOWNER ||
                     actionPerformed == BulkUpdateAction.CHANGESTARTDATE ||
                     actionPerformed == BulkUpdateAction.CHANGEENDDATE ||
                     actionPerformed == BulkUpdateAction.CHANGECATEGORIES ||
                     actionPerformed == BulkUpdateAction.CHANGEVIEWS)
            {
                ((ContentSearchResults) nextPage).useWrapper(contentWrapper);
            }
        }
        return nextPage;
    }

    /**
     * Null or empty input leaves the previously loaded locales in place; otherwise the IDs are
     * fetched as Locale objects from the default editing context.
     */
    public void setSelectedLocales(NSArray localeIDs)
    {
        if (localeIDs != null && localeIDs.count() > 0)
        {
            selectedLocales = AbstractEO.objectsForIDs(super.defaultEditingContext(), Locale.eoEntityName(), localeIDs);
        }
    }

    public NSArray getSelectedLocales()
    {
        return selectedLocales;
    }

    /**
     * A failed lookup is logged, and the previously selected locale is kept.
     */
    public void setSelectedLocale(String localeID)
    {
        try
        {
            selectedLocale = (Locale) AbstractEO.objectForID(super.defaultEditingContext(), Locale.eoEntityName(),
                                                             localeID);
        }
        catch (CVDatabaseException e)
        {
            logger.error(e, e);
        }

    }

    public Locale getSelectedLocale()
    {
        return selectedLocale;
    }

    public void setLocaleCounters(Integer localeCounters[][])
    {
        this.localeCounters = localeCounters;
    }

    public NSArray getDeletedContentTextIDs()
    {
        return deletedContentTextIDs;
    }

    public void setDeletedContentTextIDs(NSArray recordIDs)
    {
        this.deletedContentTextIDs = recordIDs;
    }

    public void setActionPerformed(BulkUpdateAction action)
    {
        this.actionPerformed = action;
    }

    /**
     * Maps the action to a localization key and returns its localized text, which getSuccess uses
     * as its label.
     */
    public String getPerformedAction()
    {
        String title = "";
        switch (actionPerformed)
        {
            case DELETE:
            {
                title = "BATCHUPDATESUMMARY_DELETED";
                break;
            }
            case PUBLISH:
            {
                title = "BATCHUPDATESUMMARY_PUBLISHED";
                break;
            }
            case UNPUBLISH:
            {
                title = "BATCHUPDATESUMMARY_UNPUBLISHED";
                break;
            }
            case TRANSLATE:
            {
                title = "BATCHUPDATESUMMARY_TRANSLATED";
                break;
            }
            case CHANGEOWNER:
            {
                title = "BATCHUPDATESUMMARY_CHANGEDOWNER";
                break;
            }
            case CHANGESTARTDATE:
            {
                title = "BATCHUPDATESUMMARY_CHANGEDSTARTDATE";
                break;
            }
            case CHANGEENDDATE:
            {
                title = "BATCHUPDATESUMMARY_CHANGEDENDDATE";
                break;
            }
            case CHANGECATEGORIES:
            {
                title = "BATCHUPDATESUMMARY_CHANGEDCATEGORIES";
                break;
            }
            case CHANGEVIEWS:
            {
                title = "BATCHUPDATESUMMARY_CHANGEDVIEWS";
                break;
            }
        }
        return getLocalizedResource(title);
    }

    /**
     * Text that is not an integer is logged and treated as no errors, so "3" gives true while "0"
     * or "abc" gives false.
     */
    public boolean hasErrors()
    {
        boolean _hasErrors = false;
        try
        {
            int i = Integer.parseInt(numOfErrors);
            if (i > 0)
            {
                _hasErrors = true;
            }
        }
        catch (Exception e)
        {
            logger.error(e, e);
        }

        return _hasErrors;
    }

    public boolean hideLocalizedResults()
    {
        // Translate results omit the per-locale breakdown.
        return (actionPerformed == BulkUpdateAction.TRANSLATE);
    }

    public boolean hasLocalizedResults()
    {
        return (selectedLocales != null && selectedLocales.count() > 0);
    }

    /**
     * Joins the action label with column 0 of the current locale row; for a row {5, 2, 0, 1, 0}
     * this gives the label, a space and 5. With no counters the count is 0.
     */
    public String getSuccess()
    {
        return getPerformedAction() + " " + (localeCounters == null ? 0 : localeCounters[index][0]);
    }

    /**
     * Uses column 1 of the same row after the skipped label, so the row above gives 2.
     */
    public String getFailures()
    {
        return getLocalizedResource("BATCHUPDATESUMMARY_SKIPPED") + " " +
               (localeCounters == null ? 0 : localeCounters[index][1]);
    }

    public boolean isPublishAction()
    {
        return actionPerformed.equals(BulkUpdateAction.PUBLISH);
    }

    /**
     * Unlike getPerformedAction, the lookup happens inside each case, so an action not listed here
     * returns null.
     */
    public String getPageTitle()
    {
        String titleToUse = null;
        switch (actionPerformed)
        {
            case DELETE:
            {
                titleToUse = getLocalizedResource("DELETE_ACTION");
                break;
            }
            case PUBLISH:
            {
                titleToUse = getLocalizedResource("PUBLISH_ACTION");
                break;
            }
            case UNPUBLISH:
            {
                titleToUse = getLocalizedResource("UNPUBLISH_ACTION");
                break;
            }
            case TRANSLATE:
            {
                titleToUse = getLocalizedResource("TRANSLATE_ACTION");
                break;
            }
            case CHANGEOWNER:
            {
                titleToUse = getLocalizedResource("CHANGEOWNER_ACTION");
                break;
            }
            case CHANGESTARTDATE:
            {
                titleToUse = getLocalizedResource("CHANGESTARTDATE_ACTION");
                break;
            }
            case CHANGEENDDATE:
            {
                titleToUse = getLocalizedResource("CHANGEENDDATE_ACTION");
                break;
            }
            case CHANGECATEGORIES:
            {
                titleToUse = getLocalizedResource("CHANGECATEGORIES_ACTION");
                break;
            }
            case CHANGEVIEWS:
            {
                titleToUse = getLocalizedResource("CHANGEVIEWS_ACTION");
                break;
            }
        }
        return titleToUse;
    }

    public boolean isReturnToBulkReportList()
    {
        return returnToBulkReportList;
    }

    public void setReturnToBulkReportList(boolean returnToBulkReportList)
    {
        this.returnToBulkReportList = returnToBulkReportList;
    }

    /**
     * GUID of the bulk update request whose report is exported; viewReportDetailsAction passes it
     * to the spreadsheet builder, and hasBulkUpdateRequest checks whether it is set.
     */
    private String requestGUID = null;

    public String getRequestGUID()
    {
        return requestGUID;
    }

    public void setRequestGUID(String requestGUID)
    {
        this.requestGUID = requestGUID;
    }

    /**
     * Starts the report export in the background and returns the progress page at once. The
     * builder is both the job and, through get, the source of the result. This page is passed as
     * both the success and the error target, so when the job ends ReturnPageFlow fills this page's
     * spreadsheet fields and the progress component returns here.
     */
    public WOComponent viewReportDetailsAction()
    {
        WOComponent nextPage = null;

        ProgressComponent progressComponent = pageWithName(ProgressComponent.class);
        TokenScanner unInitializedTokenScanner = newUninitializedTokenScanner();

        String bulkUpdateRequestGUID = requestGUID;
        BulkUpdateReportSummarySpreadSheetBuilder builder = new BulkUpdateReportSummarySpreadSheetBuilder(bulkUpdateRequestGUID,
                                                                                                          cvSession().activeLocale(),
                                                                                                          unInitializedTokenScanner);

        BackgroundThread<SpreadSheetDetails> thread = new BackgroundThread<SpreadSheetDetails>("Bulk Update Summary Excel Export",
                                                                                               new ReturnPageFlow(this,
                                                                                                                  this),
                                                                                               builder);

        // The builder reports progress through the thread, and the thread and progress component
        // are linked both ways before ThreadPool.execute, so the links exist when the job starts.
        builder.setProgressStatus(thread);

        // tie thread to progress component
        thread.setProgressComponent(progressComponent);
        progressComponent.useThread(thread);

        // use the clear wrapper for the progress page
        progressComponent.setWrapperPage("ClearWrapper");

        // set the progress page title
        progressComponent.setPageTitle(super.getLocalizedResource("EXPORTDATA_PAGE_TITLE"));

        // start the thread running
        ThreadPool.execute(thread);
        nextPage = progressComponent;

        return nextPage;
    }

    /**
     * setErrorMessage only records that the job threw a RuntimeException. getReturnPage checks
     * that flag first; otherwise it calls get on the builder, treating an ExecutionException as
     * the error case. On success the page gets the builder's SpreadSheetDetails with the error
     * flag cleared; on failure it gets null details with the error flag set.
     */
    public static class ReturnPageFlow
        implements BackgroundThread.IBackgroundJobPageFlow<SpreadSheetDetails>
    {
        private boolean hasUnhandledException;

        private BatchUpdateSummary successPage;

        private BatchUpdateSummary errorPage;

        public ReturnPageFlow(BatchUpdateSummary successPage, BatchUpdateSummary errorPage)
        {
            if (successPage == null || errorPage == null)
            {
                throw new IllegalArgumentException("ERROR: successPage and errorPage cannot be null");
            }

            this.successPage = successPage;
            this.errorPage = errorPage;
        }

        public WOComponent getReturnPage(BackgroundThread.IRunnableFuture<SpreadSheetDetails> spreadSheetBuilder)
        {
            WOComponent returnPage = errorPage;

            if (hasUnhandledException)
            {
                errorPage.setSpreadSheetDetails(null);
                errorPage.setSpreadSheetExportError(true);
                returnPage = errorPage;
            }
            else
            {
                try
                {
                    successPage.setSpreadSheetDetails(spreadSheetBuilder.get());
                    successPage.setSpreadSheetExportError(false);
                    returnPage = successPage;
                }
                catch (ExecutionException e)
                {
                    errorPage.setSpreadSheetDetails(null);
                    errorPage.setSpreadSheetExportError(true);
                    returnPage = errorPage;
                }
            }

            return returnPage;
        }

        public void setErrorMessage(String errorMessage, Exception e)
        {
            // The message and exception are not kept; BackgroundThread has already logged them.
            hasUnhandledException = true;
        }

    }

    public boolean hasBulkUpdateRequest()
    {
        return requestGUID != null;
    }

    /**
     * Set by ReturnPageFlow after the export; non-null means a download is available.
     */
    private SpreadSheetDetails spreadSheetDetails;

    public boolean hasSpreadsheetToDownload()
    {
        return spreadSheetDetails != null;
    }

    private boolean spreadSheetExportError;

    /**
     * Opens the download page named by the details and lets the details fill it. With no details
     * it throws IllegalStateException, so hasSpreadsheetToDownload tells whether this call will
     * succeed.
     */
    public WOComponent spreadSheetDownloadPage()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("spreadSheetDownloadPage(): spreadSheetDetails=" + spreadSheetDetails);
        }

        if (hasSpreadsheetToDownload())
        {
            MSExcelFileDownload excelPage = (MSExcelFileDownload) pageWithName(spreadSheetDetails.getDownloadPageName());
            spreadSheetDetails.populate(excelPage);
            return excelPage;
        }
        else
        {
            throw new IllegalStateException("ERROR: There is no spreadsheet to download.");
        }
    }

    public SpreadSheetDetails getSpreadSheetDetails()
    {
        return spreadSheetDetails;
    }

    public void setSpreadSheetDetails(SpreadSheetDetails spreadSheetDetails)
    {
        this.spreadSheetDetails = spreadSheetDetails;
    }

    public boolean isSpreadSheetExportError()
    {
        return spreadSheetExportError;
    }

    public void setSpreadSheetExportError(boolean spreadSheetExportError)
    {
        this.spreadSheetExportError = spreadSheetExportError;
    }

    public String getNumOfPublishedLive()
    {
        return numOfPublishedLive;
    }

    /**
     * Counts arrive as ints and are stored as strings, which the getters return unchanged; for
     * example, 12 becomes "12".
     */
    public void setNumOfPublishedLive(int numOfPublishedLive)
    {
        this.numOfPublishedLive = String.valueOf(numOfPublishedLive);
    }

    public String getNumOfPublishedPending()
    {
        return numOfPublishedPending;
    }

    public void setNumOfPublishedPending(int numOfPublishedPending)
    {
        this.numOfPublishedPending = String.valueOf(numOfPublishedPending);
    }

    public String getNumOfPublishedExpired()
    {
        return numOfPublishedExpired;
    }

    public void setNumOfPublishedExpired(int numOfPublishedExpired)
    {
        this.numOfPublishedExpired = String.valueOf(numOfPublishedExpired);
    }

    /**
     * The per-locale publish counts read columns 0, 1 and 2 of row index; skipped is column 3 and
     * errors is column 4.
     */
    public String getLocaleCounterPublishedLive()
    {
        int count = (localeCounters == null ? 0 : localeCounters[index][0]);
        return String.valueOf(count);
    }

    public String getLocaleCounterPublishedPending()
    {
        int count = (localeCounters == null ? 0 : localeCounters[index][1]);
        return String.valueOf(count);
    }

    public String getLocaleCounterPublishedExpired()
    {
        int count = (localeCounters == null ? 0 : localeCounters[index][2]);
        return String.valueOf(count);
    }

    public String getLocaleCounterSkipped()
    {
        int count = (localeCounters == null ? 0 : localeCounters[index][3]);
        return String.valueOf(count);
    }

    public String getLocaleCounterErrors()
    {
        int count = (localeCounters == null ? 0 : localeCounters[index][4]);
        return String.valueOf(count);
    }

    /**
     * True when column 4 of the current row is above zero; false when there are no counters.
     */
    public boolean getLocaleCounterHasErrors()
    {
        return localeCounters == null ? false : localeCounters[index][4] > 0;
    }
}
