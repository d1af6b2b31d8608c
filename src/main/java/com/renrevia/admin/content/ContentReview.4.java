package com.renrevia.admin.content;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.tasks.TaskHistory;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentLocaleRequest;
import com.renrevia.model.ContentText;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Site;
import com.renrevia.model.Stylesheet;
import com.renrevia.model.Task;
import com.renrevia.model.TaskStatus;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.WorkflowTask;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.tasks.TaskFactory;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSSet;
import java.util.StringTokenizer;

public class ContentReview extends AdminListPage implements IWrappedBasePage, INavigationForm,
                                                            IDeletableContentContainer,
                                                            ICancelableContentContainer {

    public boolean viewPermissionError = false;
    public boolean stylesheetError = false;
    private boolean notUpdateableError = false;

    private String _pageTitle = null;
    public ContentHistory aContentHistory;

    public ContentLocaleRequest contentLocaleRequest = null;

    private ContentText latestContentText = null;
    public ContentText aPreviewContentText;
    public ContentWrapper contentWrapper;
    public Stylesheet selectedPreviewStylesheet;

    private WorkflowTask assignedWorkflowTask = null;
    private ContentReview.PublishLogicUtil publishLogicUtil;


    //  ##################################  Publishing-related methods/actions
    public boolean showUnPublishAllVersionsInAllLocalesButton()
                throws CVDatabaseException {
        // An IllegalStateException while checking hides the button instead of failing the page.
        // The button is offered only on major versions, meaning minor version 0, e.g. 3.0 but not
        // 3.1.
        try {
            return (this.isMasterPublisher()
                   && this.contentWrapper.contentText().minorVersion().intValue() == 0
                   && unPublishAllVersionsInAllLocalesButtonCheck()
            );
        }
        catch ( IllegalStateException e ) {
            return false;
        }
    }

    public boolean showPublishAllVersionsInAllLocalesButton()
                throws CVDatabaseException {
        try {
            return (this.isMasterPublisher()
                   && this.contentWrapper.contentText().minorVersion().intValue() == 0
                   && publishAllVersionsInAllLocalesButtonCheck()
            );
        }
        catch ( IllegalStateException e ) {
            return false;
        }
    }

    private boolean publishAllVersionsInAllLocalesButtonCheck()
                throws CVDatabaseException {
        NSArray locales = this.activeSite().availableLocales();
        boolean rv = false;
        // With one locale or none there is no other locale to publish in, so the button stays
        // hidden without asking the helper.
        if ( locales != null && locales.count() > 1 ) {
            rv = this.getPublishLogicUtil().hasAtLeastOnePublishableContentTextInLocaleOtherThanCurrentLocale();
        }
        return rv;
    }

    private boolean unPublishAllVersionsInAllLocalesButtonCheck()
                throws CVDatabaseException {
        return this.getPublishLogicUtil().hasPublishedOrPendingInAtLeastOneLocaleOtherThanCurrentLocale();
    }

    private ContentReview.PublishLogicUtil getPublishLogicUtil()
                throws CVDatabaseException {
        // The cached helper is rebuilt whenever the publisher flag, the content or the content
        // text differs from the ones it was built with, so switching versions never reuses stale
        // publish state.
        if ( this.publishLogicUtil == null
               || ! this.publishLogicUtil.hasSame(this.isMasterPublisher(),
                                                  this.contentWrapper.content(),
                                                  this.contentWrapper.contentText()) )
        {
            this.publishLogicUtil = new ContentReview.PublishLogicUtil(this.isMasterPublisher(),
                                                                       this.contentWrapper.content(),
                                                                       this.contentWrapper.contentText());
        }
        return this.publishLogicUtil;
    }

    /**
     * Clearing the cache forces the next getPublishLogicUtil call to rebuild from the wrapper's
     * current values.
     */
    private void resetPublishLogicUtil() {
        this.publishLogicUtil = null;
    }

    public boolean showPublishAllVersionsInThisLocaleButton()
                throws CVDatabaseException {
        try {

            return this.getPublishLogicUtil().hasAtLeastOnePublishableContentTextInTheCurrentLocale();

        }
        catch ( IllegalStateException e ) {
            return false;
        }
    }

    public boolean showUnPublishAllVersionsInThisLocaleButton()
                throws CVDatabaseException {
        try {

            // The current text must itself be published or pending, and a major version, before
            // the helper is consulted.
            return ( this.isPublishedOrPendingContentText()
                   && this.contentWrapper.contentText().minorVersion().intValue() == 0
                   && unPublishAllVersionsInThisLocaleButtonCheck()
            );

        }
        catch ( IllegalStateException e ) {
            return false;
        }
    }

    private boolean unPublishAllVersionsInThisLocaleButtonCheck()
                throws CVDatabaseException {
        // Requires more than one published or pending version in the current locale; a single one
        // is not enough.
        return this.getPublishLogicUtil().hasMoreThanOnePublishedOrPendingInCurrentLocale();
    }

    //  ##################################  Edit-related methods/actions
    public boolean isUserHasValidView() {
        // The error flag is raised first and cleared only when a shared view is found. No match, a
        // null list or a database error all leave it set and return false.
        viewPermissionError = true;
        try {
            NSArray<Site> contentViewList = contentWrapper.contentText().latestVersionContentText().views();
            NSArray<Site> sites = activeUser().views(true);

           if ( contentViewList != null && sites != null ) {
               for ( Site contentView : contentViewList ) {
                   if ( sites.contains(contentView) ) {
                       viewPermissionError = false;
                       return true;
                   }
               }
           }

           return false;

        }
        catch ( CVDatabaseException e ) {
            logger.error(e, e);
            return  false;
        }

    }

    public WOComponent editAction() {
        WOComponent nextPage = null;

        // When the text is not updateable the flag is set and null is returned, so WebObjects
        // redisplays this page with the error.
        if ( contentWrapper.contentText().isUpdateable(super.activeUser()) ) {
            contentWrapper.clearTracker();
            contentWrapper.clearExistingFilesTracker();
            try {
                session().setObjectForKey("goContentHome", "CURRENTTABVALUE");
                contentWrapper.setPreviousPage("ContentReview");
                // The text is checked out only when the channel supports check-out and it is not
                // already checked out. The wrapper then records that this edit did the check-out.
                if ( contentWrapper.channelAllowsCheckedOut()
                       && !contentWrapper.contentText().isCheckedOut() ) {

                    checkOutContent();
                    contentWrapper.setCheckOutContent(true);
                }
                contentWrapper.initChangeWrapper();
                contentWrapper.clearUploadedFiles();
                contentWrapper.clearSecuredUploadedFiles();
                nextPage = pageWithName("XMLForm");
                ((IWrappedBasePage)nextPage).useWrapper(contentWrapper);

            }
            catch ( CVDatabaseException dbException ) {
                dbException.appendLogInfo("ContentReview.editAction(). Failed to check out content. " +
                                          "Values: ContentWrapper: " + contentWrapper);
                dbException.setErrorNumber(3004);
                ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
                exceptionHandler.logException(cvSession().defaultEditingContext());
                nextPage = pageWithName("Message");
                ((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
                ((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
                ((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT",
                                                                                     super.activeLocale()),
                                                     this);
            }
            catch ( Exception e ) {
                // Any other failure is only logged. nextPage keeps whatever value it had, which
                // may be null.
                ExceptionLogWriter.logException(e, "ContentReview.editAction()");
            }
        }
        else {
            notUpdateableError = true;
        }

        return nextPage;
    }

    //  ######################  Generic page methods
    public String historyStatusDisplay() {
        return aContentHistory.descLookupCode().name(super.activeLocale());
    }

    public boolean isPublishedOrPendingContentText() {
        return (this.contentWrapper != null
                   && this.contentWrapper.contentText() != null
                   && (this.contentWrapper.contentText().isPublished()
                          || this.contentWrapper.contentText().isPending()));
    }

    public WOComponent moreVersionHistoryAction() {
        WOComponent nextPage = this.pageWithName("ContentHistoryList");
        // A pending revert is undone by restoring the latest text before leaving for the history
        // list. A failure is logged and navigation still proceeds.
        if ( contentWrapper.isRevert() && latestContentText != null ) {
            try {
                contentWrapper.setContentText(latestContentText);
                contentWrapper.setIsRevert(false);
            }
            catch ( CVDatabaseException exception ) {
                exception.appendLogInfo("ContentReview.moreVersionHistoryAction() unable to set contentText: " + latestContentText);
                ExceptionLogWriter.logException(exception, exception.loggedInfo());
            }
        }
        ((ContentHistoryList)nextPage).useWrapper(contentWrapper);
        return nextPage;
    }

    public String pageTitle() {
        // Computed once per component with the channel name in the active locale, then reused even
        // if the locale changes.
        if ( this._pageTitle == null ) {
            this._pageTitle = super.getLocalizedResourceWithReplacementText("CONTENTREVIEW_REVIEW",
                                                                             contentWrapper.contentChannelName(super.activeLocale()));
        }

        return this._pageTitle;
    }

    //  ##############################  Methods for previewing
    public WOComponent previewAction() {
        WOComponent nextPage = null;
        try {
            // The flag is reset on each call so a previous missing-stylesheet error does not
            // persist. With no stylesheet selected, null is returned and this page is redisplayed.
            stylesheetError = false;
            if ( selectedPreviewStylesheet != null ) {
                nextPage = pageWithName("ContentPreview");
                // The wrapper's text is replaced with the chosen preview version before the
                // preview page reads it.
                contentWrapper.setContentText(aPreviewContentText);
                contentWrapper.setPreviousPageName("ContentReview");
                ((ContentPreview)nextPage).useWrapper(contentWrapper);
                ((ContentPreview)nextPage).setStylesheet(selectedPreviewStylesheet);
                ((ContentPreview)nextPage).setContentText(contentWrapper.contentText());
            }
            else {
                stylesheetError = true;
            }
        }
        catch ( CVDatabaseException dbException ) {
            ExceptionLogWriter.logException(dbException, "ContentReview.previewAction():  " +
                                            "unable to get a diplay preview: ContentText" + aPreviewContentText);
        }

        return nextPage;
    }

    //  #############################  INavigationForm method implementation
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;
        int indexToUse = -1;

        // The guard skips building the message string when debug logging is off.
        if ( logger.isDebugEnabled() ) {
           logger.debug("ACTION CHOICE " + actionChoice);
        }
        if ( actionChoice != null ) {
            // An action may carry a list index after '*', e.g. "CLEARLOCALIZATIONREQUEST*2"
            // becomes action "CLEARLOCALIZATIONREQUEST" with index 2. A '*' at position 0 is not
            // treated as a separator, and a non-numeric suffix makes parseInt throw
            // NumberFormatException, which is not caught here.
            if ( actionChoice.indexOf("*") > 0 ) {
                String indexString = actionChoice.substring(actionChoice.indexOf("*") + 1);
                actionChoice = actionChoice.substring(0, actionChoice.indexOf("*"));

                if ( indexString != null && !indexString.trim().equals("") ) {
                   indexToUse = Integer.parseInt(indexString);
                }
            }
            actionChoice = actionChoice.trim();
            // Authorization runs on the trimmed name with the index removed, before any branch, so
            // every action below is already permitted for this user.
            if ( !isUserAuthorizedForAction(actionChoice) ) {
                nextPage = invalidRequestPage();
                return nextPage;
            }
            // Cancel is tested before the view check so an authorized user can always leave the
            // page, even without a matching view.
            if ( actionChoice.equalsIgnoreCase("CANCELACTION") ) {
                nextPage = cancelAction();
            }
            else if ( !super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()
                        && !isUserHasValidView() ) {
                nextPage = previewAction();
            }
            else if ( actionChoice.equalsIgnoreCase("APPROVEACTION") ) {
                nextPage = approveAction();
            }
            else if ( actionChoice.equalsIgnoreCase("FASTAPPROVALACTION") ) {
                nextPage = fastApprovalAction();
            }
            else if ( actionChoice.equalsIgnoreCase("REJECTACTION") ) {
                nextPage = rejectAction();
            }
            else if ( actionChoice.equalsIgnoreCase("REVERTACTION") ) {
                nextPage = revertAction();
            }
            else if ( actionChoice.equalsIgnoreCase("EDITACTION") ) {
                if ( contentWrapper.contentText().isCheckedOutByOtherUser(activeUser()) ) {
                    notUpdateableError = true;
                    nextPage = previewAction();
                }
                else {
                    nextPage = editAction();
                }
            }
            else if ( actionChoice.equalsIgnoreCase("CHECKINACTION") ) {
                nextPage = checkInAction();
            }
            else if ( actionChoice.equalsIgnoreCase("CHECKOUTACTION") ) {
                nextPage = checkOutAction();
            }
            else if ( actionChoice.equalsIgnoreCase("INITWORKFLOWFORRECORD") ) {
                nextPage = initWorkflowForRecord();
            }
            else if ( actionChoice.equalsIgnoreCase("CREATEVERSIONANDPUBLISH") ) {
                nextPage = createVersionAndPublish();
            }
            else if ( actionChoice.equalsIgnoreCase("TRANSLATEACTION") ) {
                nextPage = translateAction();
            }
            else if ( actionChoice.equalsIgnoreCase("VIEWLOCALIZEDPEERACTION") ) {
                nextPage = viewLocalizedPeerAction();
            }
            else if ( actionChoice.equalsIgnoreCase("MOREVERSIONHISTORYACTION") ) {
                nextPage = moreVersionHistoryAction();
            }
            else if ( actionChoice.equalsIgnoreCase("publishAction") ) {
                nextPage = publishAction();
            }
            else if ( actionChoice.equalsIgnoreCase("unPublishAction") ) {
                nextPage = unPublishAction();
            }
            else if ( actionChoice.equalsIgnoreCase("PREVIEWACTION") ) {
                nextPage = previewAction();
            }
            else if ( actionChoice.equalsIgnoreCase("TALKBACKMESSAGESACTION") ) {
                nextPage = talkBackMessagesAction();
            }
            else if ( actionChoice.equalsIgnoreCase("RELATEDCONTENTACTION") ) {
                nextPage = relatedContentAction();
            }
            else if ( actionChoice.equalsIgnoreCase("ADDRELATEDCONTENTACTION") ) {
                nextPage = addRelatedContentAction();
            }
            else if ( actionChoice.equalsIgnoreCase("ADDALIASACTION") ) {
                nextPage = addAliasAction();
            }
            else if ( actionChoice.equalsIgnoreCase("CHOOSEASALIASACTION") ) {
                nextPage = chooseAsAliasAction();
            }
            else if ( actionChoice.equalsIgnoreCase("CANCELALIASACTION") ){
                nextPage = cancelAliasAction();
            }
            else if ( actionChoice.equalsIgnoreCase("BACKACTION") ) {
                nextPage = backAction();
            }
            else if ( actionChoice.equalsIgnoreCase("ALIASSEARCHAGAINACTION") ) {
                nextPage = aliasSearchAgainAction();
            }
            else if ( actionChoice.equalsIgnoreCase("CLEARALIAS") ) {
                nextPage = clearAlias();
            }
            else if ( actionChoice.equalsIgnoreCase("CHANGEALIAS") ) {
                nextPage = changeAlias();
            }
            else if ( actionChoice.equalsIgnoreCase("CHOOSEASRELATEDCONTENTACTION") ) {
                nextPage = chooseAsRelatedContentAction();
            }
            else if ( actionChoice.equalsIgnoreCase("REMOVERELATEDCONTENT") ) {
                nextPage = removeRelatedContent();
            }
            else if ( actionChoice.equalsIgnoreCase("GOTOREFERENCEDRELATEDCONTENT") ) {
                nextPage = goToReferencedRelatedContent();
            }
            else if ( actionChoice.equalsIgnoreCase("INQUIRARELATEDCONTENTSEARCH") ) {
                nextPage = renreviaRelatedContentSearch();
            }
            else if ( actionChoice.equalsIgnoreCase("CHANGENOTIFICATIONTIME") ) {
                nextPage = changeNotificationTime();
            }
            else if ( actionChoice.equalsIgnoreCase("ADDCASELINK") ) {
                nextPage = addCaseLink();
            }
            else if ( actionChoice.equalsIgnoreCase("COMPAREVERSIONS") ) {
                nextPage = compareVersions();
            }
            else if ( actionChoice.equalsIgnoreCase("HIDECHANGES") ) {
                nextPage = hideChanges();
            }
            else if ( actionChoice.equalsIgnoreCase("REVISIONCHANGED") ) {
                nextPage = revisionChanged();
            }
            else if ( actionChoice.equalsIgnoreCase("SIDEBYSIDEDISPLAY") ) {
                nextPage = sideBySideDisplay();
            }
            else if ( actionChoice.equalsIgnoreCase("CHANGEDISPLAYEDVERSION") ) {
                nextPage = changeDisplayedVersion();
            }
            else if ( actionChoice.equalsIgnoreCase("REQUESTTRANSLATIONACTION") ) {
                nextPage = requestTranslationAction();
            }
            else if ( actionChoice.equalsIgnoreCase("CLEARLOCALIZATIONREQUEST") ) {
                // -1 means no index was sent, so clearLocalizationRequest acts on whatever
                // contentLocaleRequest was last set on this page.
                if ( indexToUse != -1 ) {
                    contentLocaleRequest = (ContentLocaleRequest)this.localizationRequests().objectAtIndex(indexToUse);
                }
                nextPage = clearLocalizationRequest();
            }
            else if ( actionChoice.equalsIgnoreCase("publishAllVersionsInAllLocalesAction") ) {
                nextPage = publishAllVersionsInAllLocalesAction();
            }
            else if ( actionChoice.equalsIgnoreCase("unPublishAllVersionsInAllLocalesAction") ) {
                nextPage = unPublishAllVersionsInAllLocalesAction();
            }
            else if ( actionChoice.equalsIgnoreCase("publishAllVersionsInThisLocaleAction") ) {
                nextPage = publishAllVersionsInThisLocaleAction();
            }
            else if ( actionChoice.equalsIgnoreCase("unPublishAllVersionsInThisLocaleAction") ) {
                nextPage = unPublishAllVersionsInThisLocaleAction();
            }
            else if ( actionChoice.equalsIgnoreCase("editMetaData") ) {
                nextPage = editMetaData();
            }
            else if ( actionChoice.equalsIgnoreCase("openWorkflowTask") ) {
                nextPage = openWorkflowTask();
            }
            else if ( actionChoice.equalsIgnoreCase("resetReviewDate") ) {
                nextPage = resetReviewDate();
            }
            else if ( actionChoice.startsWith("resolveToken") ) {
                StringTokenizer st = new StringTokenizer(actionChoice, "+");
                st.nextToken();
                String tokenName = st.nextToken();
                if ( tokenName != null && tokenName.length() > 0 ) {
                    nextPage = pageWithName("ReplacementTokensEdit");
                    ((ReplacementTokensEdit)nextPage).setTokenName(tokenName);
                    ((ReplacementTokensEdit)nextPage).setContentWrapper(this.contentWrapper);
                    ((ReplacementTokensEdit)nextPage).setPreviousPage(this);
                }
            }
            else if ( actionChoice.equalsIgnoreCase("addRecommendation") ) {
                nextPage = addRecommendation();
            }
            else if ( actionChoice.equalsIgnoreCase("translateSideBySide") ) {
               nextPage = this.translateSideBySide();
            }
            else if ( actionChoice.equalsIgnoreCase("addComment") ) {
                nextPage = addComment();
            }
        }
        return nextPage;
    }

    public WOComponent openWorkflowTask() {
        WOComponent ret = null;
        try {
            // Only the first open task is shown when several exist.
            NSArray tasks = WorkflowTask.openTaskForRecord(this.contentWrapper.contentText());
            if ( tasks != null && tasks.count() > 0 ) {
                ret = pageWithName("TaskHistory");
                ((TaskHistory)ret).setTask((WorkflowTask)tasks.objectAtIndex(0));
                ((TaskHistory)ret).setReturnPage(this);
            }
        }
        catch ( Exception e ) {
            logger.error("Exception trying to open Task Details screen ", e);
            ret = null;
        }

        return ret;
    }

    public String userAssigned() {
        // Defaults to the localized "UNASSIGNED" text. The task is cached only once a name is
        // found, so later calls read the name from that task. An exception returns null.
        String ret = super.getLocalizedResource("UNASSIGNED");
        if ( this.assignedWorkflowTask == null ) {
            try {
                NSArray nar = WorkflowTask.openTaskForRecord(this.contentWrapper.contentText());
                if ( nar != null && nar.count() > 0 ) {
                    WorkflowTask task =  (WorkflowTask)nar.objectAtIndex(0);
                    if ( task.taskStatus() != null &&
                           task.taskStatus().userAssignedName() != null ) {
                        ret = task.taskStatus().userAssignedName();
                        this.assignedWorkflowTask = task;
                    }
                }
            }
            catch ( Exception e ) {
                logger.error("Exception trying to open Task Details screen ", e);
                ret = null;
            }
        }
        else {
            ret = this.assignedWorkflowTask.taskStatus().userAssignedName();
        }

        return ret;
    }

    public boolean showAssignToMeButton() {
        boolean result = false;
        try {
            WorkflowStep currentStep = this.contentWrapper.contentText().workflowStep();
            if ( currentStep != null && super.canAssignTasksToCurrent() ) {
                // Shown only when the user can perform the current step and the assigned name
                // equals the localized "SITEWIDE_NO_ONE" text, ignoring case.
                if (this.userCanPerformStep(currentStep) &&
                        super.getLocalizedResource("SITEWIDE_NO_ONE").equalsIgnoreCase(this.userAssigned())) {
                    result = true;
                }
            }
        }
        catch (Exception e) {
            logger.error (e,e);
        }
        return result;
    }

    public WOComponent assignToMe() {

        // Returning null keeps the user on this page after assignment.
        autoAssignTask();
        return null;
    }

    public void autoAssignTask() {

        try {
            Task wfTask = Task.latestWorkflowTaskForContentText(this.defaultEditingContext(),
                                                                contentWrapper.contentText());
            if (wfTask != null) {
                // Priority copied from the previous status is overwritten with 0 here.
                TaskStatus ts = this.assignTaskToCurrentUser(wfTask, super.activeUser(), 1);
                ts.setPriority(new Integer(0));
                TaskFactory.generateAssignedNotificationForTask(wfTask, super.mailInfo(), super.activeUser(), null);
            }
            // Changes are saved even when no workflow task was found.
            super.defaultEditingContext().saveChanges();
        }
        catch (Exception e) {
            logger.error (e,e);
        }
    }

    /**
     * Adds a new status rather than editing the old one, carrying over priority and comments. The
     * task must already have a status, or prevts.priority() throws NullPointerException. The
     * creator is always the active user, even when userToUse is someone else.
     */
    private TaskStatus assignTaskToCurrentUser(Task t, UserInformation userToUse, int status) {
        TaskStatus prevts = t.taskStatus();

        TaskStatus ts = t.createTaskStatus(super.defaultEditingContext(), super.activeUser(), userToUse, "");

        ts.setPriority(prevts.priority());
        ts.setStatus(new Integer(status));
        ts.setComments(prevts.comments());
        t.setTaskStatus(ts);
        return ts;
    }

    private boolean userCanPerformStep() {
        boolean canPerform = false;

        if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
            canPerform = true;
        }
        else {
            WorkflowStep currentStep = this.contentWrapper.contentText().workflowStep();
            canPerform = this.userCanPerformStep(currentStep);
        }
        return canPerform;
    }

    /**
     * Admin-type users may perform any step. Otherwise the step must be among the user's own
     * steps, and a null list denies access.
     */
    private boolean userCanPerformStep(WorkflowStep suspect) {
        NSArray stepsForUser = null;
        if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
            return true;
        }
        stepsForUser = super.activeUser().workflowStepsForUser();

        if (stepsForUser != null) {
            // Wraps the list in a set for the membership test.
            NSSet lineup = new NSSet(stepsForUser);
            if (lineup.containsObject(suspect)) {
               return true;
            }
        }

        return false;
    }

}
