/*
 * Admin page that lists the history records of one content item for a selected locale and lets the
 * user view a past version, delete older versions or switch locale. useWrapper must run first: it
 * stores the ContentWrapper that many methods dereference without a null check, and it defaults
 * selectedLocale from it. historyList queries once and caches the result in _historyList, also
 * filling the display group and dateAddedOfFirstContentHist; changeLocale clears all three so the
 * next render queries again. Deletion starts in confirmDeletion, which hands this page to
 * DeleteConfirmationPage as the container whose deleteAction runs on confirmation; viewing and
 * cancelling both go to ContentReview with the shared wrapper.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentText;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.WorkflowStep;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/*
 * This class will set the ContentText into a ContentWrapper and send the
 * wrapper to ContentReview for viewing any ContentText that was the 'latest' at
 * some point in time.
 *
 * @wocomponent
 */
public class ContentHistoryList extends AdminHoverListPage implements
        IWrappedBasePage, IDeletableContentContainer {

    // Class instance variables
    public ContentWrapper contentWrapper;

    /**
     * Current history row, read by historyStatusDisplay, workflowStepName and viewAction; it must
     * be set before any of them is called.
     */
    public ContentHistory aContentHistory;

    public ContentText aLocalizedPeer;

    public Locale locale;

    /*
     * Stores currently selected locale
     */
    public Locale selectedLocale = null;

    public Locale localeItem = null;

    /**
     * Filled in the constructor with the active site's available locales.
     */
    public NSArray locales = null;

    /**
     * Cache for historyList: null means not yet queried, and changeLocale resets it so the next
     * call queries for the new selectedLocale.
     */
    private NSArray _historyList = null;

    /**
     * Stays null until historyList finds at least one record; then it holds the initial version's
     * creation date or the oldest record's dateAdded.
     */
    public NSTimestamp dateAddedOfFirstContentHist = null;

    /**
     * Resource key, not display text; viewAction resolves it with getLocalizedResource for the
     * error page's back link.
     */
    public String viewHistoryErrorBackText = "CONTENTHISTORY_HISTORYUNAVAILABLE_BACKTEXT";

    /**
     * Resource key resolved in viewAction for the error page title.
     */
    public String viewHistoryErrorTitle = "CONTENTHISTORY_HISTORYUNAVAILABLE_TITLE";

    public ContentHistoryList(WOContext context) {
        super(context);
        // Runs before useWrapper, so this depends only on the active site and not on the wrapped
        // content.
        locales = super.activeSite().availableLocales();

        /*
         * Assign an entity to the DataDisplayGroup
         */
        super.initializeDisplayGroups("ContentHistory");

    }

    /**
     * Any wrapper that is not a ContentWrapper is ignored and leaves the current contentWrapper in
     * place.
     */
    @Override
    public void useWrapper(EOBaseWrapper value) {

        if (value instanceof ContentWrapper) {
            this.contentWrapper = (ContentWrapper) value;
            // The default is taken only when no locale is set yet, so a locale chosen earlier
            // survives a repeated call.
            if (selectedLocale == null) {
                /*
                 * Default the selectedLocale to the locale of the wrapped
                 * ContentText.
                 */
                selectedLocale = contentWrapper.contentText().locale();
            }
        }
       
    }

    /**
     * True when the selected locale is the content's own locale and false for any other locale.
     */
    public boolean isBaseLocale() {
		
        if (contentWrapper.content().locale().equals(selectedLocale)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates to the wrapper's schema owner, the same channel object that canModifyContent
     * checks for permissions.
     */
    public boolean hasWorkflow() {
    	
        return contentWrapper.schemaOwner().hasWorkflow();
    }

    /**
     * Gets the ContentHistory for the contentWrapper.content()
     *
     * @return NSArray historyList
     */
    public NSArray historyList() {

        // A null query result leaves the cache null, so the query runs again on every call; an
        // empty array is cached and not queried again.
        if (_historyList == null) {

            /*
             * Get the latest versions
             */
            _historyList = ContentHistory
                    .historyForContentAndLocale(super.defaultEditingContext(),
                            contentWrapper.content(),
                            selectedLocale, false);

            if (_historyList != null && _historyList.size() > 0) {

                // The last element is treated as the earliest record; isFirstContentHistoryRecord
                // tests the same last index.
                ContentHistory firstContentHistory = (ContentHistory) _historyList
                        .objectAtIndex(_historyList.count() - 1);
                ContentText intialContentTextVersion = null;
                // If the lookup by guid fails, the error is only logged and the version stays
                // null, so the date falls back to the history record's dateAdded.
                try {
                    intialContentTextVersion = ContentText
                            .contentTextForGuid(super.defaultEditingContext(),
                                    firstContentHistory.contentText().guid());                    
                } catch (CVDatabaseException e) {
                    logger.error("Error while getting contentText to set dateAdded: " + e);
                }
                // First condition checks if channelHasWorkflow and version is
                // 0.1, second checks if channel is non-workflow and version is
                // 1.0
                if (intialContentTextVersion != null
                        && ((contentWrapper.content().contentChannel().hasWorkflow()
                        && intialContentTextVersion.prettyPrintVersion().equals("0.1")) || 
                        (!contentWrapper.content().contentChannel().hasWorkflow()
                        && intialContentTextVersion.prettyPrintVersion().equals("1.0")))
                        && intialContentTextVersion.createDate() != null) {
                    // Example: a workflow channel whose oldest version prints as "0.1" uses that
                    // version's createDate, while one whose oldest version prints as "0.3" uses
                    // the history record's dateAdded.
                    dateAddedOfFirstContentHist = intialContentTextVersion
                            .createDate(); // get Created date of the initial
                                            // ContentText version
                } else {
                    dateAddedOfFirstContentHist = firstContentHistory.dateAdded();
                }

                // The display group is filled only for a non-empty list; changeLocale empties it,
                // so an empty result leaves no rows.
                dataDisplayGroup.setObjectArray(_historyList);
                
            }

        }

        return _historyList;
    }

    public boolean isFirstContentHistoryRecord() {

        // Example: with 3 records this is true only when index is 2, and it is false before
        // historyList has loaded anything.
        return (_historyList != null) ? ((_historyList.count() - 1) == index) : false;
    }

    public boolean canDeleteHistory() {
        boolean result = false;
        try {
            // Privileged session roles pass without asking the channel; any exception is logged
            // and leaves the result false, so the delete option is hidden.
            result = ((CVSession) session()).isSuperUserOrAdminOrSupportOrSiteAdmin()
                    || contentWrapper.schemaOwner().userCanDeleteHistory(
                            ((CVSession) session()).activeUser());
        } catch (CVDatabaseException dbException) {
            dbException
                    .appendLogInfo("ContentHistoryList.canDeleteHistory()");
            ExceptionLogWriter
                    .logException(dbException, dbException.loggedInfo());
        } catch (Throwable exception) {
            ExceptionLogWriter.logException(exception,
                    "ContentHistoryList.canDeleteHistory()");
        }

        return result;
    }

    /**
     * This method will return the localized display name of the history status
     * for the ContentHistory bean.
     *
     * @return String
     */
    public String historyStatusDisplay() {

        // Resolves the lookup code's display name in the page's active locale.
        return aContentHistory.descLookupCode().name(super.activeLocale());
    }

    /**
     * Retrieving the name of the workflow step this history entry is for.
     *
     * @return String
     */
    public String workflowStepName() {

        String result = "";

        // A missing or empty step ID yields the empty string without a database lookup.
        if (aContentHistory.workflowStepID() != null
                && aContentHistory.workflowStepID().length() > 0) {

            try {
                WorkflowStep wf = (WorkflowStep) AbstractEO.objectForID(
                        super.defaultEditingContext(),
                        WorkflowStep.eoEntityName(),
                        aContentHistory.workflowStepID());

                // If no step is found for the ID, the result stays empty.
                if (wf != null) {
                    result = wf.name(super.activeLocale());
                }
            } catch (CVDatabaseException e) {
                // On a database error the step name stored on the history record is used in place
                // of the localized name.
                result = aContentHistory.workflowStepName();
            }
        }
        return result;
    }

    /**
     * Deletes the older ContentText versions for the selected locale, saves
     * the changes and shows the ContentHistoryList again. On failure an error
     * message page is shown and the editing context is reverted.
     *
     * @return WOComponent the page with name "ContentHistoryList"
     */
    public WOComponent deleteAction() {

        WOComponent nextPage = null;
        try {
            // The latest version is the one for the selected locale, so only that locale's
            // versions are affected.
            ContentText latestVersion = contentWrapper.contentText()
                    .latestVersionContentTextForLocale(this.selectedLocale);
            contentWrapper.contentText().contentChannel();
            NSArray recordsToDelete = null;
            // For a major version above zero the query is keyed on the latest version and its
            // major number; for major zero, such as a draft at 0.4, it is keyed on the content and
            // the major and minor numbers. A null or negative major number leaves recordsToDelete
            // null, so only the save below runs.
            if (latestVersion.majorVersion() != null
                    && latestVersion.majorVersion().intValue() > 0) {
                recordsToDelete = ContentText
                        .contentTextForContentAndLessThanMajorVersion(
                                super.defaultEditingContext(), latestVersion,
                                latestVersion.majorVersion(), false);
            } else if (latestVersion.majorVersion() != null
                    && latestVersion.majorVersion().intValue() == 0) {
                recordsToDelete = ContentText
                        .contentTextForContentAndMajorVersionAndLessThanMinorVersion(
                                super.defaultEditingContext(), latestVersion.content(),
                                latestVersion.majorVersion(),
                                latestVersion.minorVersion());
            }

            if (recordsToDelete != null) {
                int i = recordsToDelete.count();
                // Walks from the last index down to zero; each record is prepared for deletion
                // before it is removed from the session's editing context.
                while (i > 0) {
                    i--;
                    ContentText ct = (ContentText) recordsToDelete
                            .objectAtIndex(i);
                    ct.prepareForDeletion();
                    cvSession().defaultEditingContext().deleteObject(ct);
                }
            }

            // No deletion is stored until this save; if it throws, the catch blocks revert the
            // pending deletes.
            super.defaultEditingContext().saveChanges();
            // A fresh page instance gets the same wrapper and locale; its cache is empty, so it
            // queries again and shows the shortened list.
            nextPage = pageWithName("ContentHistoryList");
            ((ContentHistoryList) nextPage).useWrapper(contentWrapper);
            ((ContentHistoryList) nextPage).selectedLocale = selectedLocale;
        } catch (CVDatabaseException dbException) {
            dbException
                    .appendLogInfo("ContentHistoryList.deleteAction() Unable to "
                            + "remove history for contentText: "
                            + contentWrapper.contentText());
            // The error page shows a localized title and user message and links back to this page;
            // revert then drops the deletes that were not saved.
            ExceptionHandler exceptionHandler = new ExceptionHandler(
                    dbException);
            exceptionHandler.logException(cvSession().defaultEditingContext());
            nextPage = pageWithName("Message");
            ((Message) nextPage).useTitle(exceptionHandler.resourceForKey(
                    "CONTENTHISTORY_DELETEERROR_TITLE",
                    ((CVSession) session()).activeLocale()));
            ((Message) nextPage).useMessage(exceptionHandler.userMessage(
                    ((CVSession) session()).activeLocale()));
            ((Message) nextPage).useHyperlinkData(
                    exceptionHandler
                            .resourceForKey("PREVIOUS_PAGE_RETURNTEXT",
                                    ((CVSession) session()).activeLocale()), this);
            cvSession().defaultEditingContext().revert();
        } catch (Throwable thrownCondition) {
            // Any other failure is wrapped in a CVDatabaseException and handled exactly like the
            // database case above.
            CVDatabaseException dbException = new CVDatabaseException(
                    thrownCondition);
            dbException
                    .appendLogInfo("ContentHistoryList.deleteAction() Unable to "
                            + "remove history for contentText: "
                            + contentWrapper.contentText());
            ExceptionHandler exceptionHandler = new ExceptionHandler(
                    dbException);
            exceptionHandler.logException(cvSession().defaultEditingContext());
            nextPage = pageWithName("Message");
            ((Message) nextPage).useTitle(exceptionHandler.resourceForKey(
                    "CONTENTHISTORY_DELETEERROR_TITLE",
                    ((CVSession) session()).activeLocale()));
            ((Message) nextPage).useMessage(exceptionHandler.userMessage(
                    ((CVSession) session()).activeLocale()));
            ((Message) nextPage).useHyperlinkData(
                    exceptionHandler
                            .resourceForKey("PREVIOUS_PAGE_RETURNTEXT",
                                    ((CVSession) session()).activeLocale()), this);
            cvSession().defaultEditingContext().revert();
        }

        return nextPage;
    }

    /**
     * Goes to the Delete Confirmation Page. If the admin clicks YES, then the
     * deletion occurs.
     *
     * @return DeleteConfirmationPage
     */
    public WOComponent confirmDeletion() {

        DeleteConfirmationPage nextPage = null;
        try {

            // Passing this page lets the confirmation page call back into deleteAction; on any
            // error only a log entry is written and null is returned.
            nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
            nextPage.useDeletableContentPage(this);
            nextPage.useDeleteConfirmationMessage(((CVSession) session())
                    .getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENTHISTORY"));
            
        } catch (Throwable e) {
            ExceptionLogWriter.logException(e, "ContentHistoryList.confirmDeletion()");
        }
        return nextPage;
    }

    /**
     * Returns the calling page "ContentReview."
     *
     * @return ContentReview
     */
    public WOComponent cancelAction() {

        WOComponent nextPage = null;

        try {
            // Returns to ContentReview with the unchanged wrapper; on a database error this
            // returns null.
            nextPage = pageWithName("ContentReview");
            ((IWrappedBasePage) nextPage).useWrapper(contentWrapper);
        } catch (CVDatabaseException exception) {
            exception.appendLogInfo("ContentHistoryList.cancelAction()");
            ExceptionLogWriter.logException(exception,
                    exception.loggedInfo());
        }

        return nextPage;
    }

    /**
     * Accepts the ContentText for viewing. Compares the current version against
     * the latest version, and sets that information into the contentWrapper
     * before return the ContentWrapper to the ContentReview page for viewing.
     *
     * @return ContentReview
     */
    public WOComponent viewAction() {

        WOComponent nextPage = null;

        try {

            nextPage = pageWithName(ContentReview.class);

            ContentText contentHistoryCT = aContentHistory.contentText();

            ContentText latestContentText = contentWrapper.contentText()
                    .latestVersionContentTextForLocale(this.selectedLocale);

            // A row that is not the latest version for the locale marks the shared wrapper as a
            // revert and gives ContentReview both the latest and the old version; the latest row
            // instead becomes the wrapper's content text, with ContentSearchResults as the
            // previous page. Both branches change the wrapper this page still holds.
            if (!contentHistoryCT.equals(latestContentText)) {
                // Show the before/after view for content reverts; the
                // ContentReview and ContentWrapper use this information to
                // display the correct view.
                contentWrapper.setIsRevert(true);
                ((ContentReview) nextPage)
                        .setLatestContentText(latestContentText);
                contentWrapper.setOldVersionContentText(contentHistoryCT,
                        cvSession().defaultEditingContext(), super.cvSession());
            } else {
                contentWrapper.setContentText(contentHistoryCT);
                contentWrapper.setPreviousPage("ContentSearchResults");
            }

            // This is the wrapper that will display the contentText version in
            // question.
            ((ContentReview) nextPage).useWrapper(contentWrapper);
        } catch (CVDatabaseException dbException) {
            logger.error(dbException, dbException);
            dbException
                    .appendLogInfo("ContentHistoryList.viewAction():  unable to set "
                            + "ContentText into wrapper for viewing contentText from history");
            ExceptionHandler exceptionHandler = new ExceptionHandler(
                    dbException);
            exceptionHandler.logException(cvSession().defaultEditingContext());
            // On failure the user sees a detailed error page whose back link returns here, built
            // from the two resource-key fields.
            nextPage = super.detailedErrorPage(this,
                    super.getLocalizedResource(viewHistoryErrorBackText),
                    super.getLocalizedResource(viewHistoryErrorTitle),
                    exceptionHandler.userMessage(super.activeLocale()));
        }

        return nextPage;
    }

    public boolean canModifyContent() {

        boolean result = false;
        try {
            ContentChannel type = contentWrapper.schemaOwner();

            // Same rule as canDeleteHistory, but it checks modify permission and catches Exception
            // rather than Throwable.
            result = ((CVSession) session()).isSuperUserOrAdminOrSupportOrSiteAdmin()
                    || type.userCanModify(((CVSession) session()).activeUser());
        } catch (Exception e) {
            ExceptionLogWriter.logException(e,
                    "ContentHistoryList.canModifyContent()");
        }
        return result;
    }

    public WOComponent changeLocale() {

        // reset history list
        this._historyList = null;
        this.dateAddedOfFirstContentHist = null;
        dataDisplayGroup.setObjectArray(NSArray.EmptyArray);
        // Returning null redisplays this page. dateAddedOfFirstContentHist and the display group
        // are cleared here; they are filled again only if the new query finds records.
        return null;
    }

    /**
     * Calling historyList here also triggers the lazy query, so rendering the heading is enough to
     * load the list.
     */
    public String sectionHeadingText() {
        return super.sectionHeadingTitleWithCount("CONTENTHISTORYLIST_RECORDS_FOUND_LABEL",historyList());
        
    }

}
