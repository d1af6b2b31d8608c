/*
 * Backs the confirmation page for a GSR request: it shows the find text, replace text, selected
 * document count and the options held in a GSRRequestBean, and lets the user set the workflow,
 * notification, subscription and translation flags. processForm turns the submitted action name
 * into a back, queue or cancel step. Queueing saves a GSRRequest, moves the session's selected
 * search results into document details under the request's guid, deletes those results, and sets a
 * session flag so that invokeAction sends every later action to the report list. A spreadsheet of
 * the selected results is built on a background thread, and ReturnPageFlow hands the result back
 * to this page, which then serves the download page.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.Application;
import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.admin.management.ManagementHome;
import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.database.TransactionManager;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.EOFactory;
import com.renrevia.model.GSRDocDetail;
import com.renrevia.model.GSRRequest;
import com.renrevia.model.GSRSearchResult;
import com.renrevia.model.Locale;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.download.MSExcelFileDownload;
import com.renrevia.services.spreadsheet.SpreadSheetDetails;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class  GSRReplaceOptions extends AdminBasePage
implements INavigationForm
{
	public static Logger logger = Logger.getLogger(GSRReplaceOptions.class);
	
	/**
	 * Session key set once the changes have been queued. While it is set, any action on
	 * this page redirects to the GSR report list.
	 */
	public static final String GSR_REPLACE_INITIATED_KEY = "com.inqura.admin.content.gsr_replace_initiated";
	
	/*
	 * Holds the options of the GSR request being built.
	 */
	private GSRRequestBean gsrRequestBean = null;
	 
	/**
	 * Kept only so that backAction can hand the same list back to GSRList.
	 */
	private ContentTextList contentTextList;

	/**
	 * Oracle form of the query for one session's selected search results. The LEFT OUTER JOINs
	 * keep a row even when its content text, channel or workflow step is missing, leaving those
	 * columns null. NVL falls back to the reference key when no resource row exists for the
	 * locale. Parameters in order: locale, locale, session id, instance.
	 */
	private static final String SELECT_SELECTED_GSRSEARCHRESULTS_ORACLE = 
		"SELECT GSR.DOCUMENTID, GSR.VERSION, GSR.INDEXMASTERIDENTIFIERS, CT.ALIASID, CT.PUBLISHED, CT.PENDING, CT.DISPLAYENDDATE, "+
		  "NVL(CCR.NAME,CC.REFERENCEKEY) AS CHANNELNAME, " +
		  "NVL(WFSR.NAME,WFS.REFERENCEKEY) AS WORKFLOWSTEPNAME "+
		"FROM GSRSEARCHRESULT GSR "+
		"LEFT OUTER JOIN CONTENTTEXT CT ON GSR.CONTENTTEXTID = CT.RECORDID "+
		"LEFT OUTER JOIN CONTENTCHANNEL CC ON GSR.CONTENTCHANNELID = CC.RECORDID "+
		"LEFT OUTER JOIN CONTENTCHANNELRESOURCE CCR ON CC.RECORDID = CCR.CONTENTCHANNELID AND CCR.LOCALEID = ? "+
		"LEFT OUTER JOIN WORKFLOWSTEP WFS ON GSR.WORKFLOWSTEPID = WFS.RECORDID "+
		"LEFT OUTER JOIN WORKFLOWSTEPRESOURCE WFSR ON WFS.RECORDID = WFSR.WORKFLOWSTEPID AND WFSR.LOCALEID = ? "+
		"WHERE GSR.SESSIONID = ? AND GSR.INSTANCE = ? AND GSR.SELECTED = 'Y'";
		
	/**
	 * Same query for SQL Server, with ISNULL in place of NVL; both must keep the same placeholders
	 * and column aliases, because displayableGSRSearchResults binds by position and reads by
	 * alias.
	 */
	private static final String SELECT_SELECTED_GSRSEARCHRESULTS_MSSQL = 		
		"SELECT GSR.DOCUMENTID, GSR.VERSION, GSR.INDEXMASTERIDENTIFIERS, CT.ALIASID, CT.PUBLISHED, CT.PENDING, CT.DISPLAYENDDATE, "+
		  "ISNULL(CCR.NAME,CC.REFERENCEKEY) AS CHANNELNAME, " +
		  "ISNULL(WFSR.NAME,WFS.REFERENCEKEY) AS WORKFLOWSTEPNAME "+
		"FROM GSRSEARCHRESULT GSR "+
		"LEFT OUTER JOIN CONTENTTEXT CT ON GSR.CONTENTTEXTID = CT.RECORDID "+
		"LEFT OUTER JOIN CONTENTCHANNEL CC ON GSR.CONTENTCHANNELID = CC.RECORDID "+
		"LEFT OUTER JOIN CONTENTCHANNELRESOURCE CCR ON CC.RECORDID = CCR.CONTENTCHANNELID AND CCR.LOCALEID = ? "+
		"LEFT OUTER JOIN WORKFLOWSTEP WFS ON GSR.WORKFLOWSTEPID = WFS.RECORDID "+
		"LEFT OUTER JOIN WORKFLOWSTEPRESOURCE WFSR ON WFS.RECORDID = WFSR.WORKFLOWSTEPID AND WFSR.LOCALEID = ? "+
		"WHERE GSR.SESSIONID = ? AND GSR.INSTANCE = ? AND GSR.SELECTED = 'Y'";
	
	/**
	 * The constant names are the strings the *ActionScript methods submit and processForm parses
	 * back with valueOf.
	 */
	private static enum WebAction {
		BACK, QUEUE_CHANGES, CANCEL
	};

	/*
	 * For export to spreadsheet
	 */
	private SpreadSheetDetails spreadSheetDetails;
	/**
	 * Set by ReturnPageFlow when the background build fails and cleared when it succeeds.
	 */
	private boolean spreadSheetExportError;

	/**
	 * Picks the page the background export returns to and stores the build outcome on it;
	 * exportSpreadsheetAction passes this same page as both success and error page.
	 */
	@SuppressWarnings("serial")
	public static class ReturnPageFlow implements BackgroundThread.IBackgroundJobPageFlow<SpreadSheetDetails> {
		private boolean hasUnhandledException;
		private GSRReplaceOptions successPage;
		private GSRReplaceOptions errorPage;
	
		public ReturnPageFlow(GSRReplaceOptions successPage, GSRReplaceOptions errorPage) {
			if (successPage == null || errorPage == null) throw new IllegalArgumentException("ERROR: successPage and errorPage cannot be null");
			this.successPage = successPage;
			this.errorPage = errorPage;
		}
		
		@Override
		public WOComponent getReturnPage(BackgroundThread.IRunnableFuture<SpreadSheetDetails> spreadSheetBuilder) {
			WOComponent returnPage;
			// An error reported through setErrorMessage takes precedence, so the future's result
			// is not read at all in that case.
			if(this.hasUnhandledException) {
				this.errorPage.setSpreadSheetDetails(null);
				this.errorPage.setSpreadSheetExportError(true);
				returnPage = this.errorPage;
			} else {
				try {
					// A build that ended in an ExecutionException is handled like a reported
					// error: details cleared and the error flag set on the error page.
					this.successPage.setSpreadSheetDetails(spreadSheetBuilder.get());
					this.successPage.setSpreadSheetExportError(false);
					returnPage = this.successPage;
				} catch(ExecutionException e) {
					this.errorPage.setSpreadSheetDetails(null);
					this.errorPage.setSpreadSheetExportError(true);
					returnPage = this.errorPage;
				}
			}
			return returnPage;
		}
		@Override
		public void setErrorMessage(String errorMessage, Exception e) {
			// Only the fact that an error happened is recorded; the message and exception are not
			// kept, and getReturnPage reads the flag.
			this.hasUnhandledException = true;
		}
	}

	public GSRReplaceOptions(WOContext context)
	{
		super(context);
	}

	public WOComponent processForm(String actionChoice)
	{
		WOComponent nextPage = null;

		// valueOf throws IllegalArgumentException for a string that names no WebAction, so only
		// the three script-generated values are accepted; the switch covers all three.
		WebAction action = WebAction.valueOf(actionChoice);

		switch (action)
		{
			case BACK:
				nextPage = backAction();
				break;
			case QUEUE_CHANGES:
				nextPage = queueChangesAction();
				break;
			case CANCEL:
				nextPage = cancelAction();
				break;
			default: // do nothing
		}

		return nextPage;
	}

	public String backActionScript() {
		return "javascript:SubmitForm(\'" + WebAction.BACK.toString() + "\');";
	}
	
	/**
	 * Returns to the result list with the same content list and request bean, so the earlier
	 * selections and options carry over.
	 */
	public WOComponent backAction() 
	{
		GSRList nextPage = pageWithName(GSRList.class);
		nextPage.init(getContentTextList());
		nextPage.setGSRRequestBean(getGsrRequestBean());
		return nextPage;
	}
	
	public String queueChangesActionScript() {
		return "javascript:SubmitForm(\'" + WebAction.QUEUE_CHANGES.toString() + "\');";
	}	
	
	/**
	 * Returns null when no request bean is set; otherwise saves the request and moves on to the
	 * report list, or to an error page linked back to GSRFind.
	 */
	public WOComponent queueChangesAction()
	{
		WOComponent nextPage = null;

		if(getGsrRequestBean() != null)
		{
			// Search results are scoped by application instance plus session id; the same pair is
			// used for the count, the migration and the delete below.
			String applicationInstance = ((Application) application()).getInstanceNumber();
			EOEditingContext ec = EOFactory.actionEditingContext();
			// The lock is released in the finally block on both the success and error paths.
			EOFactory.lock(ec);
			try 
			{
				// The four flags are written to the bean before fillGSRRequest so that the new
				// request carries them.
				getGsrRequestBean().setBypassWorkflow(bypassWorkflow());
				getGsrRequestBean().setSuppressNotificationToOwner(suppressNotifications());
				getGsrRequestBean().setSuppressSubscriptions(suppressSubscriptions());
				getGsrRequestBean().setSuppressTranslation(suppressTranslation());
				
				GSRRequest gsrRequest = new GSRRequest();
				ec.insertObject(gsrRequest);
				getGsrRequestBean().fillGSRRequest(ec, gsrRequest);
				
				// Counted before the migration and delete below, which remove the rows being
				// counted.
				int numberOfDocsSelected = GSRSearchResult.selectionCount(applicationInstance, session().sessionID());
				
				gsrRequest.setNumDocsSelected(numberOfDocsSelected);
				// The request is saved first; then the results are copied under its guid, and only
				// after that deleted, because deleting first would leave nothing to migrate.
				ec.saveChanges();
				
				// Move the selected search results into the request's document details
				GSRDocDetail.migrateGSRSearchResults(applicationInstance, session().sessionID(), gsrRequest.guid());
				GSRSearchResult.deleteForIntanceAndSession(applicationInstance, session().sessionID());
				
				nextPage = pageWithName(GSRReportList.class);
				((GSRReportList) nextPage).initializeForRendering();
				
				// Set only after every step succeeded; nothing in this class clears it, so for the
				// rest of the session this page redirects.
				session().setObjectForKey(Boolean.TRUE, GSR_REPLACE_INITIATED_KEY);
			}
			catch (CVDatabaseException e)
			{
				// Discards the unsaved changes held in the editing context before the error page
				// is built.
				ec.revert();
				logger.error(e, e);
				
				nextPage = detailedErrorPage(pageWithName(GSRFind.class),
						getLocalizedResource("GSRLIST_CREATEREQANDDOCDETAILS_ERROR_RETURN_LINK"),
						getLocalizedResource("GSRLIST_CREATEREQANDDOCDETAILS_ERROR_TITLE"),
						getLocalizedResource("GSRLIST_CREATEREQANDDOCDETAILS_ERROR"));
				
			} 
			finally
			{
				EOFactory.unlock(ec);
			}
		}
		return nextPage;
	}

	public String cancelActionScript() {
		return "javascript:SubmitForm(\'" + WebAction.CANCEL.toString() + "\');";
	}
	public WOComponent cancelAction() 
	{
		return pageWithName(ManagementHome.class);
	}

	@Override
	public WOActionResults invokeAction(WORequest request, WOContext context)
	{
		//once the replace has been queued, any action on this page goes to the GSR Report
		//List page.  This also includes the case when the user hits the browser back button.
		Boolean hasGSRReplaceBeenInitiated = (Boolean) session().objectForKey(GSR_REPLACE_INITIATED_KEY);
		// Checked before super.invokeAction, so once the flag is set none of this page's action
		// methods run; a browser back to this page lands on the report list.
		if(hasGSRReplaceBeenInitiated != null && hasGSRReplaceBeenInitiated.booleanValue())
		{
			GSRReportList reportListPage = pageWithName(GSRReportList.class);
			reportListPage.initializeForRendering();
			return reportListPage;
		}

		return super.invokeAction(request, context);
	}


	public GSRRequestBean getGsrRequestBean()
	{
		return gsrRequestBean;
	}


	public void setGsrRequestBean(GSRRequestBean gsrRequestBean)
	{
		this.gsrRequestBean = gsrRequestBean;
	}
	
	public ContentTextList getContentTextList()
	{
		return this.contentTextList;
	}

	public void setContentTextList(ContentTextList contentTextList)
	{
		this.contentTextList = contentTextList;
	}

	public String optionsSectionHeading()
	{
		return getLocalizedResource("GSR_REPLACE_OPTIONS_PAGE_SECTION_HEADING");
	}

	public boolean bypassWorkflow()
	{
		return getGsrRequestBean().isBypassWorkflow();
	}

	public void setBypassWorkflow(boolean bypassWorkflow)
	{
		getGsrRequestBean().setBypassWorkflow(bypassWorkflow);
	}

	public String bypassWorkflowLabel()
	{
		return getLocalizedResource("GSR_BYPASS_WORKFLOW");
	}

	public boolean suppressSubscriptions()
	{
		return getGsrRequestBean().isSuppressSubscriptions();
	}

	public void setSuppressSubscriptions(boolean suppressSubscriptions)
	{
		getGsrRequestBean().setSuppressSubscriptions(suppressSubscriptions);
	}

	public String suppressSubscriptionsLabel()
	{
		return getLocalizedResource("GSR_SUPPRESS_SUBSCRIPTIONS");
	}

	public boolean suppressTranslation()
	{
		return getGsrRequestBean().isSuppressTranslation();
	}

	public void setSuppressTranslation(boolean suppressTranslation)
	{
		getGsrRequestBean().setSuppressTranslation(suppressTranslation);
	}

	public String suppressTranslationsLabel()
	{
		return getLocalizedResource("GSR_SUPPRESS_TRANSLATIONS");
	}

	public boolean suppressNotifications()
	{
		return getGsrRequestBean().isSuppressNotificationToOwner();
		
	}

	public void setSuppressNotifications(boolean suppressNotifications)
	{
		getGsrRequestBean().setSuppressNotificationToOwner(suppressNotifications);
	}

	public String suppressNotificationLabel()
	{
		return getLocalizedResource("GSR_SUPPRESS_NOTIFICATION");
	}
	
	/**
	 * Fills the localized template with the localized yes or no word according to the bean's
	 * match-case setting; the next two methods follow the same pattern for whole words and
	 * retained case.
	 */
	public String matchCaseInfo() {
		if (this.gsrRequestBean.isMatchCase()) {
			return String.format(this.getLocalizedResource("GSR_MATCH_CASE_SELECTED"), this.getLocalizedResource("SITEWIDE_YES"));
		} else {
			return String.format(this.getLocalizedResource("GSR_MATCH_CASE_SELECTED"), this.getLocalizedResource("SITEWIDE_NO"));
		}
	}
	
	public String findWholeWordOnlyInfo() {
		if (this.gsrRequestBean.isMatchWholeWordsOnly()) {
			return String.format(this.getLocalizedResource("GSR_FIND_WHOLE_WORD_ONLY_SELECTED"), this.getLocalizedResource("SITEWIDE_YES"));
		} else {
			return String.format(this.getLocalizedResource("GSR_FIND_WHOLE_WORD_ONLY_SELECTED"), this.getLocalizedResource("SITEWIDE_NO"));
		}
	}
	
	public String retainReplacedTextCaseInfo() {
		if (this.gsrRequestBean.isRetainCase()) {
			return String.format(this.getLocalizedResource("GSR_RETAIN_CASE_OF_REPLACED_TEXT_SELECTED"), this.getLocalizedResource("SITEWIDE_YES"));
		} else {
			return String.format(this.getLocalizedResource("GSR_RETAIN_CASE_OF_REPLACED_TEXT_SELECTED"), this.getLocalizedResource("SITEWIDE_NO"));
		}
	}
	
	/**
	 * Joins locale descriptions with ", " and then cuts the trailing separator; two locales A and
	 * B give "A, B, " which becomes "A, B". An empty list gives an empty string in the template.
	 */
	public String localeInfo() {
		NSMutableArray<Locale> locales = this.gsrRequestBean.getLocales();
		StringBuilder localeString = new StringBuilder();
		for (Locale locale : locales) {
			localeString.append(locale.localeDesc() + ", ");
		}
		if (localeString.length() > 2) {
			localeString.delete(localeString.length() - 2, localeString.length());
		}
		return String.format(this.getLocalizedResource("GSR_LOCALES_OPTIONS_SELECTED"), localeString);
	}
	
	/**
	 * Returns null when the bean has no channels; otherwise names are taken in the session's
	 * active locale and separators are added only between names.
	 */
	public String channelInfo() {
		String result = null;
		
		NSArray<ContentChannel> selectedChannels = this.gsrRequestBean.getChannels();
		if(selectedChannels != null && !selectedChannels.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			Iterator<ContentChannel> channelsIter = selectedChannels.iterator();
			while (channelsIter.hasNext())
			{
				ContentChannel aChannel = channelsIter.next();
				sb.append(aChannel.name(this.cvSession().activeLocale()));
				if (channelsIter.hasNext())
				{
					sb.append(", ");
				}
			}
			result = String.format(this.getLocalizedResource("GSR_CHANNELS_OPTIONS_SELECTED"), sb);
		}
		return result;
	}
	
	public String disclaimerInfo() {
		return this.getLocalizedResource("GSR_REPLACE_TEXT_DISCLAIMER");
	}
	
	/**
	 * Queries the selection count each time the text is rendered; a database error is logged and
	 * the count shown as 0.
	 */
	public String showGSROptionSelected() {
		String applicationInstance = ((Application) this.application()).getInstanceNumber();
		int numberOfDocsSelected = 0;
		try
		{
			numberOfDocsSelected = GSRSearchResult.selectionCount(applicationInstance, this.session().sessionID());
		}
		catch (CVDatabaseException e)
		{
			logger.error(e, e);
		}
		
		String[] descriptionItems = {this.gsrRequestBean.getFindText(), this.gsrRequestBean.getReplaceText(), String.valueOf(numberOfDocsSelected)};
		// The cast passes the three strings as separate format arguments in the order find text,
		// replace text, count.
		return String.format(this.getLocalizedResource("GSR_REPLACE_TEXT_DESCRIPTION"), (Object[]) descriptionItems);
	}	

	public SpreadSheetDetails getSpreadSheetDetails() {
		return this.spreadSheetDetails;
	}
	public void setSpreadSheetDetails(SpreadSheetDetails spreadSheetDetails) {
		this.spreadSheetDetails = spreadSheetDetails;
	}

	public boolean isSpreadSheetExportError() {
		return this.spreadSheetExportError;
	}
	public void setSpreadSheetExportError(boolean spreadSheetExportError) {
		this.spreadSheetExportError = spreadSheetExportError;
	}

	/**
	 * @return true only if this screen has a link to download the spreadsheet report
	 * otherwise false
	 */
	public boolean hasSpreadsheetToDownload() {
		return this.spreadSheetDetails != null;
	}

	/**
	 * Starts the spreadsheet export in a background thread and shows its progress page.
	 */
	public WOComponent exportSpreadsheetAction() {
		// Returns the progress page at once while the thread pool builds the spreadsheet; the
		// builder gets the session id, application instance, active locale and a token scanner not
		// yet initialized.
		WOComponent nextPage = null;
		
		ProgressComponent progressComponent = pageWithName(ProgressComponent.class);
		TokenScanner unInitializedTokenScanner = this.newUninitializedTokenScanner();
		GSRReplaceOptionsSpreadSheetBuilder builder = new GSRReplaceOptionsSpreadSheetBuilder(this.cvSession().sessionID(), 
				Integer.valueOf(Application.appInstance().instanceNumber), this.cvSession().activeLocale(), unInitializedTokenScanner);

		BackgroundThread<SpreadSheetDetails> thread = new BackgroundThread<SpreadSheetDetails>(
				"GFR Selected Search Results Excel Export", new ReturnPageFlow(this, /*success*/this/*error*/), builder);
		// The builder reports progress through the thread, and this link is made before the thread
		// is handed to the pool.
		builder.setProgressStatus(thread);
		
		thread.setProgressComponent(progressComponent);
		progressComponent.useThread(thread);
		
		progressComponent.setWrapperPage("ClearWrapper");
		progressComponent.setPageTitle(super.getLocalizedResource("EXPORTDATA_PAGE_TITLE"));
		
		ThreadPool.execute(thread);
		
		nextPage=progressComponent;
		
		return nextPage;
	}

	/**
	 * @return A page inheriting from MSExcelFileDownload (based on the MS Excel download services)
	 */
	public WOComponent spreadSheetDownloadPage() {
		// Precondition: an export must have succeeded first and left details on this page.
		if(!this.hasSpreadsheetToDownload()) throw new IllegalStateException(
				"ERROR: There is no spreadsheet to download.");
		
		// The page name comes from the details; the cast throws ClassCastException if that page is
		// not an MSExcelFileDownload.
		MSExcelFileDownload excelPage = (MSExcelFileDownload) this.pageWithName(
				this.spreadSheetDetails.getDownloadPageName());
		this.spreadSheetDetails.populate(excelPage);
		return excelPage;
		
	}

	/**
	 * Returns summary information about the selected GSR search results.
	 * 
	 * @param sessionID		the sessionID of the replace searched text action.
	 * @param instanceNumber	the application instanceNumber
	 * @param activeLocaleCode	the locale
	 * @return a List of DisplayableGSRSearchResult to save to Excel.
	 * @throws CVDatabaseException
	 */
	public static List<DisplayableGSRSearchResult> displayableGSRSearchResults(String sessionID, int instanceNumber, String activeLocaleCode)
	throws CVDatabaseException {
		// Builds one DisplayableGSRSearchResult per selected row of the given session and
		// instance, in query order; an empty selection gives an empty list.
		if(sessionID == null) throw new IllegalArgumentException("ERROR: sessionID cannot be null.");
		if(activeLocaleCode == null) throw new IllegalArgumentException("ERROR: activeLocaleCode cannot be null.");

		final List<DisplayableGSRSearchResult> rows = new ArrayList<DisplayableGSRSearchResult>();

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			// The query text depends on the database type and is null for a type other than Oracle
			// or SQL Server.
			String sql = GSRReplaceOptions.selectDisplayableDocDetailsSQL();
			conn = IMConnectionPool.getConnection();
			conn.setAutoCommit(false);

			pstmt = conn.prepareStatement(sql);
			// The locale code fills both resource joins, then the session id and instance fill the
			// WHERE clause, matching the placeholder order of both queries.
			pstmt.setString(1, activeLocaleCode);
			pstmt.setString(2, activeLocaleCode);
			pstmt.setString(3, sessionID);
			pstmt.setInt(4, instanceNumber);

			/*
			 * Execute the query. Add a document detail for each returned row.
			 */
			ResultSet rs = pstmt.executeQuery();         
			if (rs != null) {
				while (rs.next()) {
					DisplayableGSRSearchResult gsrSearchResult = new DisplayableGSRSearchResult();
					gsrSearchResult.setDocumentID(rs.getString("DOCUMENTID"));
					gsrSearchResult.setVersion(rs.getString("VERSION"));
					gsrSearchResult.setIndexMasterIdentifiers(rs.getString("INDEXMASTERIDENTIFIERS"));
					gsrSearchResult.setChannelName(rs.getString("CHANNELNAME"));
					gsrSearchResult.setWorkflowStepName(rs.getString("WORKFLOWSTEPNAME"));
					
					// Set the document status.
					String aliasID = rs.getString("ALIASID");
					// The flag columns arrive as strings and are turned into booleans by
					// StringUtils.getBooleanValue; alias id, flags and end date together set the
					// document status.
					boolean pending = StringUtils.getBooleanValue(rs.getString("PENDING"));
					boolean published = StringUtils.getBooleanValue(rs.getString("PUBLISHED"));
					Timestamp displayEndTimestamp = rs.getTimestamp("DISPLAYENDDATE");
					// A null end date stays null; otherwise the JDBC timestamp is wrapped in an
					// NSTimestamp.
					NSTimestamp displayEndDate = displayEndTimestamp == null ? null : new NSTimestamp(displayEndTimestamp);
					gsrSearchResult.setDocStatus(aliasID, pending, published, displayEndDate);
					
					rows.add(gsrSearchResult);
				}
			} 
		} catch (SQLException e) {
			// SQL errors reach callers as CVDatabaseException; the statement and connection are
			// closed in finally whether or not the query succeeded.
			throw new CVDatabaseException(e);
		} finally {
			TransactionManager.closeStatementAndConnection(pstmt, conn);
		}

		return rows;
	}
	
	/**
	 * @return The native SQL query for the current database type, or null if the type is not supported
	 */
	private static String selectDisplayableDocDetailsSQL() {
		// Returns null when DataBaseTypes reports neither Oracle nor SQL Server.
		String sql = null;

		if (DataBaseTypes.isOracle()) {
			sql = GSRReplaceOptions.SELECT_SELECTED_GSRSEARCHRESULTS_ORACLE;
		} else if (DataBaseTypes.isMsSqlServer()) {
			sql = GSRReplaceOptions.SELECT_SELECTED_GSRSEARCHRESULTS_MSSQL;
		}
		
		return sql;
	}
}
