/*
 * Backs an admin page that summarises one GSR request held in a wrapper and turns submitted action
 * keys into the next page. Viewing report details builds the request's spreadsheet on a pooled
 * background thread and returns a progress page right away. Once the job ends, the nested page
 * flow stores either the built spreadsheet details or an error flag on this same page, and the
 * download method then reads those details. Starting or stopping the request's replacer goes
 * through the replace manager, and a static query loads the request's document-detail rows with
 * channel and workflow-step names for a locale, using SQL picked by database type.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.database.TransactionManager;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Locale;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.download.MSExcelFileDownload;
import com.renrevia.services.spreadsheet.SpreadSheetDetails;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class GSRReportSummary extends AdminBasePage implements INavigationForm
{
    private static Logger logger = Logger.getLogger(GSRReportSummary.class);

    /**
     * Action keys matched by processForm; any other key, or a null one, leaves the next page null.
     */
    private static final String VIEW_REPORT_DETAILS_ACTION = "viewReportDetailsAction";
    private static final String DONE_ACTION = "doneAction";
    private static final String START_OR_STOP_ACTION = "startOrStopAction";

    /**
     * Parameters bind by position: first the locale for the channel name, then the locale for the
     * workflow-step name, then the request GUID. The left outer joins keep a detail row even when
     * its locale, channel or step is missing, and NVL falls back to the reference key when no name
     * exists for that locale.
     */
    private static final String SELECT_DISPLAYABLE_DOCDETAILS_SQL_ORACLE =
                                            "SELECT DD.DOCUMENTID, DD.VERSION, DD.INDEXMASTERIDENTIFIERS, DD.NUMREPLACEMENTS, DD.DOCSTATUS, DD.REPLACESTATUS, "
                                           +" LOC.LOCALEDESC AS LOCALENAME, NVL(CCR.NAME, CC.REFERENCEKEY) AS CHANNELNAME, "
                                            +"NVL(WFSR.NAME, WFS.REFERENCEKEY) AS  WORKFLOWSTEPNAME "
                                            +" FROM GSRDOCDETAIL DD "
                                            +" LEFT OUTER JOIN LOCALE LOC                 ON DD.LOCALEID = LOC.RECORDID "
                                            +" LEFT OUTER JOIN CONTENTCHANNEL CC          ON DD.CONTENTCHANNELID = CC.RECORDID "
                                            +" LEFT OUTER JOIN CONTENTCHANNELRESOURCE CCR ON CC.RECORDID = CCR.CONTENTCHANNELID AND CCR.LOCALEID = ? "
                                            +"LEFT OUTER JOIN WORKFLOWSTEP WFS           ON DD.WORKFLOWSTEPID = WFS.RECORDID "
                                            +" LEFT OUTER JOIN WORKFLOWSTEPRESOURCE WFSR  ON WFS.RECORDID = WFSR.WORKFLOWSTEPID AND WFSR.LOCALEID = ? "
                                            +" WHERE DD.REQUESTID = ? ";

    /**
     * The same query with ISNULL in place of NVL; its parameter order must match the Oracle text
     * because displayableDocDetails binds both the same way.
     */
    private static final String SELECT_DISPLAYABLE_DOCDETAILS_SQL_MSSQL =
                                            "SELECT DD.DOCUMENTID, DD.VERSION, DD.INDEXMASTERIDENTIFIERS, DD.NUMREPLACEMENTS, DD.DOCSTATUS, DD.REPLACESTATUS, "
                                            +" LOC.LOCALEDESC AS LOCALENAME, ISNULL(CCR.NAME, CC.REFERENCEKEY) AS CHANNELNAME, "
                                                +"ISNULL(WFSR.NAME, WFS.REFERENCEKEY) AS  WORKFLOWSTEPNAME "
                                                +" FROM GSRDOCDETAIL DD "
                                                +" LEFT OUTER JOIN LOCALE LOC                 ON DD.LOCALEID = LOC.RECORDID "
                                                +" LEFT OUTER JOIN CONTENTCHANNEL CC          ON DD.CONTENTCHANNELID = CC.RECORDID "
                                                +" LEFT OUTER JOIN CONTENTCHANNELRESOURCE CCR ON CC.RECORDID = CCR.CONTENTCHANNELID AND CCR.LOCALEID = ? "
                                                +"LEFT OUTER JOIN WORKFLOWSTEP WFS           ON DD.WORKFLOWSTEPID = WFS.RECORDID "
                                                +" LEFT OUTER JOIN WORKFLOWSTEPRESOURCE WFSR  ON WFS.RECORDID = WFSR.WORKFLOWSTEPID AND WFSR.LOCALEID = ? "
                                                +" WHERE DD.REQUESTID = ? ";

    /**
     * Must be set before viewReportDetailsAction, startOrStopAction or startOrStopText is called,
     * since each reads the request through it without a null check.
     */
    private GSRRequestWrapper wrapper;

    private Locale aLocale;

    /**
     * channelName reads this without a null check, so it must be set first.
     */
    private ContentChannel aChannel;

    private int index = 0;

    /**
     * Set by ReturnPageFlow: holds the built details when the export succeeds and is null after a
     * failure; being non-null is what makes a download available.
     */
    private SpreadSheetDetails spreadSheetDetails;

    /**
     * Set to true by ReturnPageFlow when the export fails and to false when it succeeds.
     */
    private boolean spreadSheetExportError;

    // Decides which page is shown once the background spreadsheet export has finished
    public static class ReturnPageFlow implements BackgroundThread.IBackgroundJobPageFlow<SpreadSheetDetails>
    {
        /**
         * Set once setErrorMessage is called; after that getReturnPage takes the error branch and
         * never asks the builder for its result.
         */
        private boolean hasUnhandledException;

        private GSRReportSummary successPage;

        private GSRReportSummary errorPage;

        public ReturnPageFlow(GSRReportSummary successPage, GSRReportSummary errorPage)
        {
            // Both pages are required because getReturnPage writes its outcome onto one of them.
            if (successPage == null || errorPage == null)
            {
                throw new IllegalArgumentException("ERROR: successPage and errorPage cannot be null");
            }
            this.successPage = successPage;
            this.errorPage = errorPage;
        }

        @Override
        public WOComponent getReturnPage(BackgroundThread.IRunnableFuture<SpreadSheetDetails> spreadSheetBuilder)
        {
            // The error page is the default, so any path that fails to pick the success page lands
            // on it.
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
                    // get returns the built details; a failure inside the builder comes back as
                    // ExecutionException, and the catch below clears the details so no download is
                    // offered.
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

        @Override
        public void setErrorMessage(String errorMessage, Exception e)
        {
            // The message and exception are not kept; only the flag records that the job failed.
            hasUnhandledException = true;
        }
    }

    public GSRReportSummary(WOContext context)
    {
        super(context);
    }

    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;
        if (actionChoice != null)
        {
            if (actionChoice.equals(VIEW_REPORT_DETAILS_ACTION))
            {
                nextPage = viewReportDetailsAction();
            }
            else if (actionChoice.equals(DONE_ACTION))
            {
                nextPage = doneAction();
            }
            else if (actionChoice.equals(START_OR_STOP_ACTION))
            {
                nextPage = startOrStopAction();
            }
        }
        return nextPage;
    }

    /**
     * Returns the progress page at once while the spreadsheet is built on a pooled thread; the
     * builder, thread and progress component are wired to each other before the job is handed to
     * the pool.
     */
    public WOComponent viewReportDetailsAction()
    {
        WOComponent nextPage = null;

        // Generate ProgressReport
        ProgressComponent progressComponent = pageWithName(ProgressComponent.class);

        // Generate Spreadsheet
        TokenScanner unInitializedTokenScanner = newUninitializedTokenScanner();

        // Instantiate spreadsheet builder that will generate the spreadsheet in the background
        String gsrRequestGUID = wrapper.getRequest().guid();
        // The builder gets the request GUID, the session's active locale and a token scanner that
        // has not yet been initialised.
        GSRReportSummarySpreadSheetBuilder builder = new GSRReportSummarySpreadSheetBuilder(gsrRequestGUID,
                cvSession().activeLocale(), unInitializedTokenScanner);
        // This page is passed as both the success and the error page, so either outcome returns
        // this summary with its details or its error flag set.
        BackgroundThread<SpreadSheetDetails> thread = new BackgroundThread<SpreadSheetDetails>(
                "GFR Report Summary Excel Export", new ReturnPageFlow(this, this), builder);
        // Let builder update progress status on the BackgroundThread object
        builder.setProgressStatus(thread);
        // Let thread acccess activity with the ProgressComponent object
        thread.setProgressComponent(progressComponent);
        // Let the ProgressComponent retain/become aware of the thread it is monitoring
        progressComponent.useThread(thread);
        progressComponent.setWrapperPage("ClearWrapper");
        // The progress page title comes from the localized resource EXPORTDATA_PAGE_TITLE.
        progressComponent.setPageTitle(super.getLocalizedResource("EXPORTDATA_PAGE_TITLE"));
        // Start the spreadsheet generation in a background thread
        ThreadPool.execute(thread);

        nextPage = progressComponent;
        return nextPage;
    }

    public boolean hasSpreadsheetToDownload()
    {
        return (spreadSheetDetails != null);
    }

    public WOComponent spreadSheetDownloadPage()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("spreadSheetDownloadPage(): spreadSheetDetails=" + spreadSheetDetails);
        }
        if (hasSpreadsheetToDownload())
        {
            // The download page name comes from the details and is cast to MSExcelFileDownload;
            // populate then copies the spreadsheet data into that page.
            MSExcelFileDownload excelPage = (MSExcelFileDownload) pageWithName(spreadSheetDetails.getDownloadPageName());
            spreadSheetDetails.populate(excelPage);
            return excelPage;
        }
        else
        {
            // Callers should test hasSpreadsheetToDownload first, because a failed or unfinished
            // export leaves the details null.
            throw new IllegalStateException("ERROR: There is no spreadsheet to download.");
        }

    }

    public WOComponent doneAction()
    {
        // The list page is initialised before it is returned so it can render straight away.
        GSRReportList nextPage = pageWithName(GSRReportList.class);
        nextPage.initializeForRendering();
        return nextPage;
    }

    public WOComponent startOrStopAction()
    {
        // Starting is checked first, so a request that is both startable and stoppable is started.
        // Exceptions from the manager are only logged, and the list page is returned in every
        // case.
        if (wrapper.getRequest().isStartable())
        {
            try
            {
                GSRReplaceManager.getInstance().startReplacer(wrapper.getRequest(), cvSession());
            }
            catch (Exception e)
            {
                logger.error(e,e);
            }
        }
        else if (wrapper.getRequest().isStoppable())
        {
            try
            {
                GSRReplaceManager.getInstance().stopReplacer(wrapper.getRequest(), cvSession());
            }
            catch (Exception e)
            {
                logger.error(e,e);
            }
        }
        return doneAction();
    }

    public Locale getALocale()
    {
        return aLocale;
    }

    public void setALocale(Locale locale)
    {
        aLocale = locale;
    }

    public ContentChannel getAChannel()
    {
        return aChannel;
    }

    public void setAChannel(ContentChannel channel)
    {
        aChannel = channel;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public GSRRequestWrapper getWrapper()
    {
        return wrapper;
    }

    public void setWrapper(GSRRequestWrapper wrapper)
    {
        this.wrapper = wrapper;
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

    /**
     * Returns a resource key, not display text. For example, a stoppable request that cannot be
     * started gives SITE_WIDE_STOP_LABEL, and a request that is neither gives null.
     */
    public String startOrStopText()
    {
        String rv = null;
        if (wrapper.getRequest().isStartable())
        {
            rv = "SITE_WIDE_START_LABEL";
        }
        else if (wrapper.getRequest().isStoppable())
        {
            rv = "SITE_WIDE_STOP_LABEL";
        }
        return rv;
    }

    public static List<DisplayableGSRDocDetail> displayableDocDetails(String requestGUID,
            String activeLocaleGUID)
            throws CVDatabaseException
    {
        // Only the locale is checked here, because it is bound to two of the three parameters; a
        // null request GUID is passed on to the query as it is.
        if (activeLocaleGUID == null)
        {
            throw new IllegalArgumentException("ERROR: activeLocaleGUID cannot be null!");
        }

        // With no matching rows the list is returned empty, never null.
        List<DisplayableGSRDocDetail> rows = new ArrayList<DisplayableGSRDocDetail>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        try
        {
            String sql = selectDisplayableDocDetailsSQL();
            conn = IMConnectionPool.getConnection();
            // Auto-commit is turned off for this read; the statement and connection are closed
            // together in the finally block whether or not the query succeeds.
            conn.setAutoCommit(false);
            pstmt = conn.prepareStatement(sql);
            // Positions follow the placeholders in the SQL: the channel-name locale, then the
            // workflow-step locale, then the request GUID.
            pstmt.setString(1, activeLocaleGUID);
            pstmt.setString(2, activeLocaleGUID);
            pstmt.setString(3, requestGUID);
            ResultSet rs = pstmt.executeQuery();
            if (rs != null)
            {
                while (rs.next())
                {
                    DisplayableGSRDocDetail docDetail = new DisplayableGSRDocDetail();
                    docDetail.setDocumentID(rs.getString("DOCUMENTID"));
                    docDetail.setLocaleName(rs.getString("LOCALENAME"));

                    docDetail.setVersion(rs.getString("VERSION"));
                    docDetail.setIndexMasterIdentifiers(rs.getString("INDEXMASTERIDENTIFIERS"));

                    docDetail.setDocStatusStr(rs.getString("DOCSTATUS"));
                    docDetail.setChannelName(rs.getString("CHANNELNAME"));
                    docDetail.setWorkflowStepName(rs.getString("WORKFLOWSTEPNAME"));
                    // Under JDBC, getInt gives 0 when NUMREPLACEMENTS is SQL NULL.
                    docDetail.setNumReplacements(rs.getInt("NUMREPLACEMENTS"));
                    docDetail.setReplaceStatusStr(rs.getString("REPLACESTATUS"));
                    rows.add(docDetail);
                }
            }
        }
        catch (SQLException e)
        {
            // The log message names both the locale and the request; the SQLException is then
            // wrapped in CVDatabaseException for the caller.
            String msg = "ERROR While displayableDocDetails(" + activeLocaleGUID + ") for GSRRequest: "
                    + requestGUID;
            logger.error(msg, e);
            throw new CVDatabaseException(e);
        }
        finally
        {
            TransactionManager.closeStatementAndConnection(pstmt, conn);
        }
        return rows;
    }

    public static String selectDisplayableDocDetailsSQL()
    {
        // Oracle is checked first; when neither Oracle nor SQL Server is detected, null is
        // returned.
        if (DataBaseTypes.isOracle())
        {
            return SELECT_DISPLAYABLE_DOCDETAILS_SQL_ORACLE;
        }
        else if (DataBaseTypes.isMsSqlServer())
        {
            return SELECT_DISPLAYABLE_DOCDETAILS_SQL_MSSQL;
        }
        else
        {
            return null;
        }
    }

    public String channelName()
    {
        // The channel's name is resolved for the session's current active locale, so the text
        // follows the user's locale.
        return aChannel.name(cvSession().activeLocale());
    }

}
