package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.RenreviaSearchResults;
import com.renrevia.admin.content.ContentReview;
import com.renrevia.admin.content.XMLForm;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.ContentText;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.utilities.logs.audit.ContentRecommendActivityLog;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.wrappers.ContentRecommendationWrapper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Page for acting on a content recommendation. It either opens XMLForm to create new content or
 * edit attached content, or rejects the recommendation through DeleteConfirmationPage. Through
 * IDeletableContentContainer, that page calls deleteAction, which performs the rejection.
 */
public class RecommendedPerform extends AdminBasePage implements INavigationForm, IDeletableContentContainer {

    public ContentRecommendationWrapper wrapper = null;

    public Tag category = null;

    private NSArray _contenChannels = null;

    public ContentChannel channel;

    private NSArray categoryList = null;

    public Integer nextRejection = null;
    /**
     * Scratch reference only. Each getter below overwrites it with the wrapper's current
     * recommendation, so no value carries over between calls.
     */
    private ContentRecommendation cr;

    public boolean channelError = false;

    public NSArray savedSearchResults = null;

    public boolean pageError = false;

    private ContentWrapper _contentWrapper = null;

    public boolean fail4StatusComments;

    public boolean statusCommentsFail;

    private ContentText contentText = null;

    public RecommendedPerform(WOContext context) {
        super(context);

    }

    public void setContentWrapper(ContentWrapper cw) {
        _contentWrapper = cw;
    }

    /**
     * This method is used to setup the page, this will be called outside this page.
     * 
     * @param recommendation
     */
    public void useRecommendation(ContentRecommendation recommendation) {

        wrapper = new ContentRecommendationWrapper();
        wrapper.useRecommendation(recommendation);
    }

    /**
     * This method will be used to validate the input of the user.
     * This method will NOT call the wrapper to adjust its internal values.
     */
    public boolean isValid() {
        // Both flags are reset on every call. Only fail4StatusComments can make the page invalid
        // here, and the wrapper is left untouched.
        statusCommentsFail = false;
        pageError = false;
        if (fail4StatusComments)
            statusCommentsFail = true;

        pageError = statusCommentsFail;

        return !pageError;
    }

    /**
     * Lists the ContentChannels available for recommendations to the active user.
     * Returns null if the lookup fails.
     */
    public NSArray contentChannels() {

        // The result is cached per page instance. A failed lookup leaves the cache null, so the
        // next call queries again and callers must handle null.
        if (_contenChannels == null) {
            try {
                // Privileged roles get every recommendation channel for the site and locale. Other
                // users get only the channels tied to them.
                if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
                    _contenChannels = ContentChannel.contentChannelForRecommendations(super.defaultEditingContext(), super.activeSite(),
                            super.activeLocale());
                else
                    _contenChannels = ContentChannel.contentChannelsForRecommendationsAndUser(super.defaultEditingContext(),
                            super.activeSite(), super.activeLocale(), super.activeUser());
            }
            catch (CVDatabaseException e) {
                e.appendLogInfo("RecommendedPerform.contentChannels()");
                super.logException(e);
            }
        }

        return _contenChannels;
    }

    /**
     * Returns the name of the ContentChannel.
     */
    public String contentChannelName() {
        return channel.name(super.activeLocale());
    }

    /**
     * Lists all of the various rejection statuses.
     */
    public NSArray rejectionStatuses() {
        return ContentRecommendation.statusRejectionDictionary().allKeys();
    }

    /**
     * Returns the name of the current rejection status.
     */
    public String rejectionName() {
        return super.getLocalizedResource(ContentRecommendation.resourceForStatusInt(nextRejection));
    }

    /**
     * This method provides the action used for form processing.
     */
    public WOComponent performSelectedAction() {
        WOComponent nextPage = null;

        if (validateForCreation())
            nextPage = addContentAction();

        return nextPage;
    }

    /**
     * Validates that the user has done all that is necessary before creating
     * a piece of content from this recommendation.
     */
    public boolean validateForCreation() {
        pageError = false;

        // A missing perform channel is an error only when a wrapper exists. With no wrapper,
        // validation passes.
        channelError = wrapper != null && wrapper.getPerformChannel() == null;
        pageError = channelError;

        return !pageError;
    }

    /**
     * Saves the check-out before flagging the wrapper and reindexing, so the index is built from
     * the saved record. Any failure is wrapped in a CVDatabaseException, logged and rethrown.
     */
    private void checkOutContent() throws CVDatabaseException {

        try {

            _contentWrapper.contentText().checkOutContent(super.activeUser());
            super.defaultEditingContext().saveChanges();
            _contentWrapper.setCheckOutContent(true);
            LuceneIndexerConsumer.indexContentTextRecord(_contentWrapper.contentText().latestVersionContentText());
        }
        catch (Exception ex) {
            CVDatabaseException dbException = new CVDatabaseException(ex);
            logger.error(dbException, dbException);
            throw dbException;
        }

    }

    /**
     * This action is to be called only when the information associated with the
     * wrapper is valid. Return value would be; depending on what is being done...
     * 1. This creates the content if necessary and sends it to XMLForm.
     * 2. This pre-populates the XMLForm with the data from the existing content.
     * 3. This page if the input is not valid.
     */
    public WOComponent addContentAction() {

        // Created before validation. It is replaced by this page only when isValid() fails.
        WOComponent nextPage = pageWithName("XMLForm");

        if (isValid()) {
            try {
                if (hasContentAttached()) {

                    // With no wrapper yet, one is built from the attached content's latest text
                    // for the recommendation's locale. A wrapper passed in through
                    // setContentWrapper is reused but has its trackers cleared first.
                    if (_contentWrapper == null) {
                        _contentWrapper = new ContentWrapper();

                        // Set the text here.
                        _contentWrapper.setContentText(wrapper.getContent().latestContentTextForLocale(wrapper.getLocale()));

                    }
                    else {
                        // Clear the tracker in order for the wrapper to work correctly.
                        _contentWrapper.clearTracker();
                        _contentWrapper.clearExistingFilesTracker();
                    }

                    /**
                     * Check out content if nobody has it checked out yet.
                     * Also update the ContentWrapper to know that content has been
                     * checked out.
                     */
                    if (_contentWrapper.channelAllowsCheckedOut() && !_contentWrapper.contentText().isCheckedOutByOtherUser(activeUser())
                            && !_contentWrapper.contentText().isCheckedOut()) {
                        checkOutContent();
                    }

                    // Runs after the check-out, so the change wrapper starts from the state that
                    // was just saved.
                    _contentWrapper.initChangeWrapper();

                    // Clear any uploaded files left from earlier edits.

                    _contentWrapper.clearUploadedFiles();
                    _contentWrapper.clearSecuredUploadedFiles();
                    _contentWrapper.setRecommendationWrapper(wrapper);
                    _contentWrapper.setContentRecommendation(true);
                }
                else {
                    // New content always gets a fresh wrapper. A recommendation without a locale
                    // falls back to the active locale.
                    _contentWrapper = new ContentWrapper();
                    if (wrapper != null && wrapper.getLocale() == null)
                        wrapper.setLocale(super.activeLocale());

                    // Looks up the root schema attribute of type "RESPONSE" owned by the perform
                    // channel. If there is none, the wrapper is handed to XMLForm without a
                    // document or schema.
                    XMLSchemaAttribute rootSA = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(cvSession().defaultEditingContext(),
                            "RESPONSE", wrapper.getPerformChannel());
                    if (rootSA != null) {
                        Document doc = DOMHelper.createDocumentWithRoot(rootSA.systemValue(), true);
                        Element rootElement = doc.getDocumentElement();

                        _contentWrapper.initXmlForAttribute(rootSA, rootElement);
                        _contentWrapper.setXMLSchema(rootSA.schema());
                        _contentWrapper.setDocument(doc);

                        // Set needed references...
                        _contentWrapper.setSchemaOwner(wrapper.getPerformChannel());
                        _contentWrapper.setWorkflow(wrapper.getPerformChannel().workflow());
                        _contentWrapper.setRecommendationWrapper(wrapper);
                        _contentWrapper.setContentRecommendation(true);
                        _contentWrapper.setSavedSearchResults(this.savedSearchResults);
                    }
                }

                ((XMLForm) nextPage).useWrapper(_contentWrapper);
                ((XMLForm) nextPage).selectedLocale = wrapper.getLocale();

                // Unless we came from the RecommendedList: return to the inbox if we
                // came from TaskList, otherwise add this page to the flow of the wrapper
                Object obj = wrapper.getCurrentPageFromFlow();
                // Nothing is pushed when the current flow entry is a RecommendedList page. The
                // string "TaskList" makes the form return to the inbox. Anything else pushes this
                // page so navigation can come back here.
                if (!(obj instanceof WOComponent) || !(((WOComponent) obj).name().endsWith("RecommendedList"))) {
                    if ((obj instanceof String) && ((String) obj).equals("TaskList"))
                        _contentWrapper.setReturnToInBox(true);
                    else
                        wrapper.addPageToFlow(this);
                }
            }
            catch (Exception e) {
                ExceptionLogWriter.logException(e, "RecommendationPerform.composeAction()");
                nextPage = super.genericErrorPage(this);
            }
        }
        else {
            nextPage = this;
        }

        return nextPage;
    }

    /**
     * Shows the confirmation page for rejecting this recommendation. Return value would be;
     * 1. The DeleteConfirmationPage if the input is valid.
     * 2. This if the input is not valid or any errors occured.
     */
    public WOComponent confirmRejection() {

        // Stays this page when validation fails or building the confirmation page throws.
        WOComponent ret = this;
        DeleteConfirmationPage nextPage = null;

        if (isValid()) {
            try {
                nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
                nextPage.useDeletableContentPage(this);
                nextPage.useTitle(super.getLocalizedResource("RECOMMENDEDPERFORM_REJECT_CONFIRM_TITLE_LABEL"));
                nextPage.useDeleteConfirmationMessage(super.getLocalizedResource("RECOMMENDEDPERFORM_REJECT_WARNING_LABEL"));

                ret = nextPage;
            }
            catch (Throwable e) {
                ExceptionLogWriter.logException(e, "RecommendationPerform.confirmDeletion()");
            }
        }

        return ret;
    }

    /**
     * this method is where the rejection actually occurs, this should be called from the delete confirmation page.
     */
    public WOComponent rejectAction() {
        WOComponent nextPage = null;

        try {
            // The rejection is saved before it is logged, so the activity log only records
            // rejections that were committed.
            wrapper.rejectAction(super.activeUser(), super.cvSession().mailInfo());
            super.defaultEditingContext().saveChanges();

            ContentRecommendActivityLog.logRejectRecommendation(wrapper.getRecommendation());

            nextPage = donePage();
        }
        catch (Throwable e) {
            // Discards the partial rejection. The error page then leads on to the normal done
            // page.
            super.defaultEditingContext().revert();
            nextPage = super.genericErrorPage(donePage());
        }

        return nextPage;
    }

    /**
     * Called back by DeleteConfirmationPage through IDeletableContentContainer; "delete" here
     * means reject.
     */
    public WOComponent deleteAction() {
        return rejectAction();
    }

    /**
     * This is method where we determine where you are going to go back after you
     * are done with this task.
     */
    public WOComponent donePage() {
        WOComponent nextPage = null;

        // When content text is loaded, the page returns to ContentReview with the same wrapper.
        // Otherwise it pops the wrapper's page flow.
        if (_contentWrapper != null && _contentWrapper.contentText() != null) {

            // go back to ContentReview with the same wrapper
            nextPage = pageWithName("ContentReview");
            ((ContentReview) nextPage).useWrapper(_contentWrapper);

        }
        else {

            Object flowPage = wrapper.getCurrentPageFromFlow();

            if (flowPage != null) {
                // A string entry is a page name to instantiate, and a component entry is reused as
                // is. The entry is removed from the flow once it has been read.
                if (flowPage instanceof String)
                    nextPage = pageWithName((String) flowPage);
                else if (flowPage instanceof WOComponent)
                    nextPage = (WOComponent) flowPage;

                wrapper.removeObjectFromFlow();
            }
            else
                nextPage = (RecommendedList) pageWithName("RecommendedList");

            // savedSearchResults is applied by casting to RecommendedList. Whenever it is set, the
            // chosen page must be a RecommendedList.
            if (nextPage != null && this.savedSearchResults != null) {
                ((RecommendedList) nextPage).init(savedSearchResults);
            }
        }

        return nextPage;
    }

    /**
     * This is method will treat the cancel button exactly as you would the done button, minus
     * the save of course...
     */
    public WOComponent cancelAction() {
        return donePage();
    }

    /**
     * Method used to process the form.
     */
    public WOComponent processForm(String actionChoice) {
        // A null or unrecognised choice returns null.
        if (actionChoice != null) {
            if (actionChoice.equals("performSelectedAction"))
                return performSelectedAction();
            else if (actionChoice.equals("cancelAction"))
                return cancelAction();
            else if (actionChoice.equals("confirmRejection"))
                return confirmRejection();
        }

        return null;
    }

    public String getRequestedBy() {
        String name = "";

        if (wrapper != null)
            name = wrapper.getRequestUserName();

        return name;
    }

    public NSTimestamp getDateAdded() {
        NSTimestamp date = null;

        if (wrapper != null) {
            cr = wrapper.getRecommendation();

            if (cr != null)
                date = cr.dateAdded();
        }

        return date;
    }

    public String getPriority() {
        String priority = "";

        if (wrapper != null) {
            cr = wrapper.getRecommendation();

            if (cr != null)
                priority = super.getLocalizedResource(cr.resourceForPriority());
        }

        return priority;
    }

    public String getCaseNumber() {
        String caseNumber = "";

        if (wrapper != null)
            caseNumber = wrapper.getCaseNumber();

        return caseNumber;
    }

    /**
     * A case number made only of whitespace counts as none.
     */
    public boolean hasCaseNumber() {
        if (wrapper != null && wrapper.getCaseNumber() != null && wrapper.getCaseNumber().trim().length() > 0)
            return true;

        return false;
    }

    public String getStatus() {
        String status = "";
        Integer intStatus = null;
        if (wrapper != null) {

            intStatus = wrapper.getStatus();
            cr = wrapper.getRecommendation();

            // Stays empty unless both a recommendation and a status value exist.
            if (cr != null && intStatus != null)
                status = super.getLocalizedResource(ContentRecommendation.resourceForStatusInt(intStatus));
        }

        return status;
    }

    public boolean hasTask() {
        cr = wrapper.getRecommendation();
        return cr != null && cr.task() != null;
    }

    public String getTaskId() {
        String taskid = "";
        if (wrapper != null) {
            cr = wrapper.getRecommendation();
            if (cr != null && cr.task() != null)
                taskid = cr.task().taskID();
        }

        return taskid;
    }

    public String getUserAssignedName() {
        String userAssigned = "";
        if (wrapper != null) {
            cr = wrapper.getRecommendation();
            if (cr != null && cr.task() != null && cr.task().taskStatus() != null) {
                userAssigned = cr.task().taskStatus().userAssignedName();
            }
        }
        return userAssigned;
    }

    public String categoryName() {
        return category.displayName(super.activeLocale());
    }

    /**
     * Purpose is to return a NSArray so we can put Tag(s)
     * in the rep.
     */
    public NSArray getSelectedCategories() {
        return categoryList;
    }

    /**
     * Refreshes the list that getSelectedCategories() returns, so it must run before that getter
     * for the current wrapper.
     */
    public boolean hasCategories() {

        if (wrapper != null)
            categoryList = wrapper.getSelectedCategories();

        return categoryList != null;
    }

    public boolean WrapperNotNull() {
        return wrapper != null;
    }

    public String recommendedChannelName() {
        String result = "";
        if (wrapper != null && wrapper.getPerformChannel() != null)
            result = wrapper.getPerformChannel().name(super.activeLocale());

        return result;
    }

    /**
     * Attached content means the form edits existing content; without it, new content is created
     * in the perform channel.
     */
    public boolean hasContentAttached() {
        return wrapper.getContent() != null;
    }

    public boolean hasUrl() {
        // A missing or empty RENREVIA_URL_FOR_SEARCH setting means no related-content search is
        // offered.
        String url = super.getConfigParameter("RENREVIA_URL_FOR_SEARCH");
        return url != null && url.length() > 0;
    }

    public WOComponent renreviaRelatedContentSearch() {
        WOComponent nextPage = pageWithName("RenreviaSearchResults");
        ((RenreviaSearchResults) (nextPage)).setRecPerf(this);
        ((RenreviaSearchResults) (nextPage)).setSearchString(wrapper.getTitle(), "", "", context().request(), true, false, false);

        return nextPage;
    }

    /**
     * @return
     *         true if content is checked out. This is used when hasContentAttached() if
     *         true, false otherwise.
     */
    public boolean isContentCheckedOut() {
        try {

            // The text is looked up once for the wrapper's locale and then cached for this page.
            // getCheckedOutBy shares the same cache.
            if (contentText == null)
                contentText = wrapper.getContent().latestContentTextForLocale(wrapper.getLocale());

            return contentText.isCheckedOut();
        }
        catch (CVDatabaseException e) {
            // A lookup failure is logged and reported as not checked out.
            e.appendLogInfo("RecommendedPerform.isCheckOut()");
            super.logException(e);
        }
        return false;
    }

    /**
     * @return
     *         name of the user who checked out the content. This is used when isContentCheckedOut()
     *         is true, null otherwise.
     */
    public String getCheckedOutBy() {
        try {

            if (contentText == null)
                contentText = wrapper.getContent().latestContentTextForLocale(wrapper.getLocale());

            if (!contentText.isCheckedOut())
                return null;

            // Returns "first last". Returns null when the content is not checked out, the user
            // record is missing, or the lookup fails.
            UserInformation checkedOutuser = UserInformation.userWithRecordIDInSite(super.defaultEditingContext(),
                    contentText.checkedOutById());
            if (checkedOutuser == null)
                return null;

            return checkedOutuser.firstName() + " " + checkedOutuser.lastName();

        }
        catch (CVDatabaseException e) {
            e.appendLogInfo("RecommendedPerform.getCheckedOutBy()");
            super.logException(e);
        }

        return null;
    }

    /****************** Tasklet relate methods ********************** */

    /**
     * Determines if the associated component should include the task info section.
     * 
     * @return
     *         boolean
     */
    public boolean showTaskInfo() {
        return wrapper != null && wrapper.attachedTask() != null;
    }

    /**
     * Returns the page to come back to from the attached task portlet.
     * 
     * @return
     *         {@link WOComponent}
     */
    public WOComponent getAttachedTaskPortletReturnPage() {
        // The task portlet returns to this same page instance, so its state is kept.
        return this;
    }

    /**
     * Checks to see if the user can perform this recommendation.
     */
    public boolean canPerformRecommendation() {

        // With attached content, the user must be able to modify that content's channel. Without
        // it, at least one recommendation channel must be available. Lookup failures yield false.
        if (hasContentAttached()) {

            try {
                return wrapper.getContent().contentChannel().userCanModify(super.activeUser());
            }
            catch (CVDatabaseException e) {
                e.appendLogInfo("RecommendedPerform.contentChannels()");
                super.logException(e);
            }
        }
        else {

            if (contentChannels() != null && contentChannels().count() > 0) {
                return true;
            }
        }

        return false;
    }

    public boolean isStatusClosed() {
        return wrapper.getRecommendation().isStatusClosed();
    }

    public boolean isStatusOpen() {
        return wrapper.getRecommendation().isStatusOpen();
    }

    public String getSelectedPriority() {

        String selectedPriority = super.getLocalizedResource(ContentRecommendation.resourceForPriorityInt(wrapper
                .getSelectedPriority()));

        // A blank localized priority is normalised to the empty string.
        return StringUtils.isNotBlank(selectedPriority) ? selectedPriority : StringUtils.EMPTY;
    }
}
