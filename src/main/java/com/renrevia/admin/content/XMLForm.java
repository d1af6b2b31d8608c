/*
 * A WebObjects admin page that edits one XML content item held in a ContentWrapper and saves it.
 * useWrapper copies the wrapper's document, sites, category and security tags, dates, priority and
 * locale into public fields the page binds to. processForm maps an action name to save, publish,
 * save-as-new, save-and-continue, preview, cancel or cancel confirmation. The save paths run
 * isValid and the tracker fault check, write the fields back into the wrapper, call
 * ContentHelper.writeContent and then choose the next page or a redirect. Most members dereference
 * contentWrapper, so useWrapper must run before the page is rendered or submitted.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.im.exceptions.IMEffectivityDateWarning;
import com.renrevia.im.exceptions.IMNotUpdateableException;
import com.renrevia.model.ContentText;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.ReplacementTokens;
import com.renrevia.model.Stylesheet;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.components.CancelConfirmationPage;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.tasks.events.CreateWorkflowTask;
import com.renrevia.services.wrappers.AbstractContentWrapper;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORedirect;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLForm extends AdminBasePage implements IWrappedBasePage, INavigationForm, ICancelableContentContainer {

    /**
     * Picks the starting selectedLocale from the user's active locales: the user's own locale if
     * it is in the list, else the repository locale if it is in the list, else the first entry.
     * With no locales it stays null, and localeToSpellCheck then falls back to the session locale.
     * Field initializers run after super(context) and before this body, so jsScripts already
     * exists when the two script paths are added.
     */
    public XMLForm(WOContext context) {
        super(context);
        locales = super.activeUserLocales();
        jsScripts.addObject(CVResourcePathHelper.jqueryLibraryPath(context));
        jsScripts.addObject(CVResourcePathHelper.qtipLibraryPath(context));

        if (locales != null && locales.count() > 0) {
            if (locales.containsObject(super.activeUser().locale())) {
                selectedLocale = super.activeUser().locale();
            }
            else if (locales.containsObject(super.repositoryLocale())) {
                selectedLocale = super.repositoryLocale();
            }
            else {
                Locale tmpLocale = (Locale) locales.objectAtIndex(0);
                selectedLocale = tmpLocale;
            }
        }
    }

    /**
     * Cache for sitesAllowed. A failed lookup leaves it null, so the lookup is tried again on the
     * next call.
     */
    private NSArray _sitesAllowed = null;
    public ContentWrapper contentWrapper = null;
    public Stylesheet aStylesheet;
    public Document doc;
    /**
     * Set by isValid. It is the OR of every validation flag plus the result of the existing-file
     * check.
     */
    public boolean pageError = false;
    private boolean notUpdateableError = false;
    private String notUpdateableErrorMsg = null;
    public NSArray selectedSites = null;
    public boolean siteSelectionError = false;
    public NSArray selectedContentTags = null;
    public NSArray requiredTags = null;
    public boolean tagSelectionError = false;
    public boolean hasRequiredTagError = false;
    /**
     * Keys are the guids of required tags that no selected tag matched. Every value is null, so
     * only the presence of a key matters. isValid clears the map before each check.
     */
    public HashMap requiredTagsErrorMap = new HashMap();
    public Tag selectedSecurityTag = null;
    public NSArray selectedSecurityTags = null;
    public NSTimestamp displayStartDate = null;
    public NSTimestamp displayEndDate = null;
    public NSTimestamp displayReviewDate = null;
    public NSTimestamp eventStartDate = null;
    public NSTimestamp eventEndDate = null;
    public boolean eventStartDateError = false;
    public boolean eventEndDateError = false;
    public boolean eventEndDateProblem = false;
    public boolean startDateError = false;
    public boolean endDateError = false;
    public boolean endDateProblem = false;
    public boolean reviewDateError = false;
    public LookupCode selectedPriorityLookupCode;
    public boolean userGroupError = false;
    public NSArray tokens = null;
    /**
     * Name of the wrapper component used to frame the page. useBlankDisplayWrapper switches it to
     * "ClearWrapper".
     */
    public String displayWrapper = "EditPageWrapper";
    public String anError = "";
    public Document metaDoc = null;
    public Tag category = null;
    public NSArray locales = null;
    public Locale localeItem = null;
    public Locale selectedLocale = null;
    /**
     * True only while saveAsNew is running its nested saveAction call. It tells saveAction to give
     * ownership of the new record to the current user.
     */
    private boolean saveAsNew = false;
    /**
     * Token count for the active site. It is fetched on the first hasTokens call and reused for
     * the life of this page instance.
     */
    private Integer tokenCount = null;
    /**
     * Set by saveAction and saveAsNew when validation or the tracker check fails. When it is set,
     * every entry in the wrapper's security log tracker is written to the audit log and the
     * tracker is then cleared.
     */
    private Boolean securityRegexLogFlag = false;
    private NSMutableArray<String> jsScripts = new NSMutableArray();
    public String nextScript;
    public static Logger logger = Logger.getLogger(XMLForm.class);

    public NSArray<String> jsScripts() {
        return this.jsScripts;
    }

    public void useBlankDisplayWrapper() {
        displayWrapper = "ClearWrapper";
    }

    /**
     * Lazy result for showWYSIWYGScript. If that method is called before contentWrapper is set,
     * false is cached and kept for the life of the page.
     */
    private Boolean _hasWYSIWYG = null;

    public String contentSectionName() {
        // Uses the schema owner's section name for the active locale. When that name is null or
        // blank, the generic localized label is used instead.
        String result = contentWrapper.schemaOwner().contentSection(super.activeLocale());

        if (result == null || result.trim().equals("")) {
            result = super.getLocalizedResource("SITEWIDE_CONTENT_SECTION");
        }

        return result;
    }

    public String categoryName() {
        return category.displayName(super.activeLocale());
    }

    public boolean hasTokens() {
        // Only the first call queries the database. Any later call reads the cached Integer.
        if (tokenCount == null) {
            tokenCount = ReplacementTokens.numberOfTokensForSite(super.defaultEditingContext(), super.activeSite());
        }

        return tokenCount.intValue() > 0;
    }

    public WOComponent showTokens() {
        WOComponent nextPage = (WOComponent) pageWithName(TokensList.class);
        return nextPage;
    }

    /**
     * Builds a confirmation page that calls back into this page through
     * ICancelableContentContainer. Any failure is logged and null is returned, and a null action
     * result makes WebObjects redisplay the current page.
     */
    public WOComponent confirmCancelation() {
        CancelConfirmationPage nextPage = null;
        try {
            nextPage = pageWithName(CancelConfirmationPage.class);
            nextPage.useCancelableContentPage(this);
            nextPage.setCancelConfirmationMessageResourceName("XMLFORM_CANCEL");
        }
        catch (Throwable e) {
            logger.error(e, e);

        }

        return nextPage;
    }

    /**
     * Abandons the edit. It restores workflow state for content saved through Save and Continue,
     * deletes the session temp files, picks the page to return to and checks in content this user
     * had checked out. The workflow work and the check-in each catch their own exceptions, so a
     * failure in one does not stop navigation.
     */
    public WOComponent cancelAction() {
        WOComponent nextPage = null;

        // Read first so that an external caller's error URL takes priority over every in-app
        // return page below.
        String errorUrl = (String) super.cvSession().objectForKey("errorurl");

        // Drops security events from the abandoned edit so that a later save does not write them
        // to the audit log.
        if (contentWrapper.getSecurityLogTracker().size() > 0) {
            contentWrapper.clearSecurityLogTracker();
        }
        EOEditingContext ec = cvSession().defaultEditingContext();
        try {
            boolean alreadyAssigned = false;
            // The session's shared editing context is locked for the workflow changes and is
            // always unlocked in the finally block.
            ec.lock();
            // Only content already stored by Save and Continue needs its workflow state restored.
            // The flag is cleared so that a second cancel does not repeat the work, and the
            // previous page is set to ContentReview for the navigation below.
            if (contentWrapper.contentText() != null && contentWrapper.contentText().isSaveAndContinueClicked()) {
                contentWrapper.contentText().setSaveAndContinueClicked(false);
                contentWrapper.setPreviousPage("ContentReview");
                if (contentWrapper.schemaOwner().hasWorkflow()) {
                    // A revision with a current step and a non-zero minor version is re-linked to
                    // that same step. Otherwise the content goes back to the workflow's first step
                    // and a task is created. A NEW task event is posted only when
                    // createWorkFlowTask reports that the task was not already assigned.
                    if ((contentWrapper.contentText().workflowStep() != null) && (contentWrapper.contentText().minorVersion().intValue() != 0)) {
                        if (contentWrapper.contentText().minorVersion().intValue() != 0) {
                            contentWrapper.contentText().addObjectToBothSidesOfRelationshipWithKey(contentWrapper.contentText().workflowStep(), ContentText.workflowStepKey());
                        }
                    }
                    else {
                        // Check has changes that affect reviewers; if so, tasks are reassigned
                        // starting from the first workflow step
                        if (contentWrapper.contentHasChangesThatAffectWorklow()) {
                            WorkflowStep step = WorkflowStep.firstWorkflowStepForWorkflow(contentWrapper.getWorkflow());
                            if (step != null) {
                                contentWrapper.contentText().addObjectToBothSidesOfRelationshipWithKey(step, ContentText.workflowStepKey());
                                alreadyAssigned = ContentHelper.createWorkFlowTask(ec, contentWrapper.contentText(), cvSession().activeSite(), cvSession().activeUser(), cvSession().mailInfo());
                                if (!alreadyAssigned) {
                                    CreateWorkflowTask.postEvent(contentWrapper.contentText(), null, null, cvSession().mailInfo(), "NEW", cvSession().activeSite(), contentWrapper.contentText().locale(), cvSession().activeUser());
                                }
                            }
                        }
                    }
                    // Saved only for workflow channels. Any exception in this block reverts the
                    // editing context, so a partial reassignment is never kept.
                    ec.saveChanges();
                }
            }
        }
        catch (Exception exp) {
            logger.error("Exception while assigning tasks .", exp);
            ec.revert();

        }
        finally {
            ec.unlock();
        }
        try {
            // Temp files uploaded during the edit are removed whatever path the cancel takes. A
            // failure here is only logged.
            CVFTPHelper.deleteFiles(cvSession().sessionTempDirectory());
        }
        catch (IOException e) {
            logger.error("Error Deleting tmp file while cancel action on cotent edit", e);
        }
        // Order of choice: error URL redirect, then the recommendation flow, then ContentHome when
        // no previous page is recorded, then the recorded previous page.
        if (errorUrl != null && !errorUrl.trim().equals("")) {
            WORedirect redirect = new WORedirect(context());
            redirect.setUrl(errorUrl);
            nextPage = redirect;
        }
        else if (contentWrapper.getRecommendationWrapper() != null) {
            // The flow entry may be a page name or a component instance. It is removed from the
            // flow only when it resolved to a page.
            Object obj = contentWrapper.getRecommendationWrapper().getCurrentPageFromFlow();
            if (obj instanceof String) {
                nextPage = pageWithName((String) obj);
            }
            else if (obj instanceof WOComponent) {
                nextPage = (WOComponent) obj;
            }
            if (nextPage != null) {
                contentWrapper.getRecommendationWrapper().removeObjectFromFlow();
            }
        }
        else if (contentWrapper.previousPage() == null) {
            nextPage = pageWithName("ContentHome");
        }
        else {
            try {
                nextPage = pageWithName(contentWrapper.previousPage());
                // Going back to search results restores the stored result set. Going back to
                // ContentReview records ContentSearchResults as that page's own previous page.
                if(contentWrapper.previousPage().equals("ContentSearchResults")){
                    if(contentWrapper.previousResults()!=null){
                        contentWrapper.setContentSearchResults(contentWrapper.previousResults(), false);
                    }
                }
                else if(contentWrapper.previousPage().equals("ContentReview")){
                    contentWrapper.setPreviousPage("ContentSearchResults");
                }
                // Reparses the stored XML into the wrapper, so the previous page shows the saved
                // content and not the discarded form edits.
                if(contentWrapper.contentText()!=null && contentWrapper.contentText().xml()!=null){
                    contentWrapper.setDocument(DOMHelper.stringToDocument(contentWrapper.contentText().xml(), true));
                }
                ((IWrappedBasePage) nextPage).useWrapper(contentWrapper);
            }
            catch (Throwable exception) {
                ExceptionLogWriter.logException(exception, "XMLForm.cancelAction() unable to return to previous page in wrapper " + contentWrapper);
            }
        }
        // Checks the content back in only when the channel supports check-out, the wrapper holds a
        // check-out, and the check-out belongs to the active user. The latest version is then
        // re-indexed; an indexing failure is only logged, and any other failure reverts the
        // editing context.
        if(contentWrapper!=null && contentWrapper.channelAllowsCheckedOut() && contentWrapper.checkOutContent() && contentWrapper.contentText().checkedOutById().equals(activeUser().guid())){
            try {
                if (contentWrapper.contentText() != null && contentWrapper.contentText().content() != null) {
                    contentWrapper.contentText().checkInContent();
                    super.defaultEditingContext().saveChanges();
                    contentWrapper.setCheckOutContent(false);
                    try {
                        LuceneIndexerConsumer.indexContentTextRecord(contentWrapper.contentText().latestVersionContentText());
                    }
                    catch (CVDatabaseException e) {
                        logger.error(e, e);
                    }
                }
            }
            catch (Exception e) {
                super.defaultEditingContext().revert();
                logger.error(e, e);
            }
        }
            
        return nextPage;
    }

    public boolean showWYSIWYGScript() {
        if (_hasWYSIWYG == null) {
            // Evaluated once per page instance and then served from _hasWYSIWYG.
            _hasWYSIWYG = new Boolean(contentWrapper != null && contentWrapper.schemaOwner().hasWYSIWYGComponent());
        }
        return _hasWYSIWYG.booleanValue();
    }

    public boolean displayContentEntry() {
        // Defaults to showing the entry field when there is no wrapper or schema owner to ask.
        boolean result = true;
        if (contentWrapper != null && contentWrapper.schemaOwner() != null) {
            result = contentWrapper.schemaOwner().showContentEntryField();
        }
        return result;
    }

    public String spellCheckerCode() {
        return super.spellCheckerScript(localeToSpellCheck());
    }

    public String localeMapCode() {
        return super.localeMapScript(super.activeUserLocales());
    }

    @Override
    public String spellCheckerOnclick() {
        return super.spellCheckerOnclick();
    }

    public WOComponent doneAction() {
        // Serializes the edited DOM without an XML declaration into the wrapper, then returns to
        // the recorded previous page without saving to the database.
        contentWrapper.setXML(DOMHelper.printOmitXMLDeclaration(doc));
        return returnPage();
    }

    private String _pageTitle;

    public String pageTitle() {
        // Built once from a localized add or edit template filled with the channel name. If
        // formatting throws, the title stays null and is rebuilt on the next call.
        if (_pageTitle == null) {
            try {
                if (contentWrapper.editMode()) {
                    _pageTitle = String.format(cvSession().getLocalizedResource("SITEWIDE_LOCALIZED_EDIT"), contentWrapper.contentChannelName(super.activeLocale()));
                }
                else {
                    _pageTitle = String.format(cvSession().getLocalizedResource("SITEWIDE_LOCALIZED_ADD"), contentWrapper.contentChannelName(super.activeLocale()));
                }
            }
            catch (Exception exception) {
                logger.error(" XMLForm.pageTitle()  Unable to generate page title for contentWrapper: " + contentWrapper, exception);

            }
        }
        return _pageTitle;
    }

    public WOComponent previewAction() {
        // Needs a chosen stylesheet. Without one it sets stylesheetError and returns null, so the
        // page is redisplayed with the error.
        WOComponent nextPage = null;
        stylesheetError = false;
        if (selectedStylesheet != null) {
            nextPage = pageWithName("ContentPreview");
            // Records this page as the preview's previous page so that the preview can return
            // here.
            contentWrapper.setPreviousPageName("XMLForm");
            ((ContentPreview) nextPage).useWrapper(contentWrapper);
            ((ContentPreview) nextPage).setStylesheet(selectedStylesheet);
            ((ContentPreview) nextPage).setContentText(contentWrapper.contentText());
        }
        else {
            stylesheetError = true;
        }
        return nextPage;
    }

    /**
     * Matches the trimmed action name without regard to case; for example " saveandcontinue " runs
     * saveAndContinue. A null or unknown name returns null, which redisplays this page.
     */
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;

        if (actionChoice != null) {
            if (actionChoice.trim().toUpperCase().equalsIgnoreCase("saveAction")) {
                nextPage = saveAction();
            }
            else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("saveAndPublish")) {
                nextPage = saveAndPublish();
            }
            else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("saveAsNew")) {
                nextPage = saveAsNew();
            }
            else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("saveAndContinue")) {
                nextPage = saveAndContinue();
            }
            else if (actionChoice.trim().toUpperCase().equals("PREVIEWACTION")) {
                nextPage = previewAction();
            }
            else if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
                nextPage = cancelAction();
            }
            else if (actionChoice.trim().equalsIgnoreCase("confirmAction")) {
                nextPage = confirmCancelation();
            }
        }

        return nextPage;
    }

    private WOComponent returnPage() {
        // A null previous page is replaced by ApplicationHome. If the page cannot take the
        // wrapper, the cast failure is logged and the page is returned without it.
        WOComponent nextPage = pageWithName(contentWrapper.previousPage());

        try {

            if (contentWrapper.previousPage() == null) {
                nextPage = pageWithName("ApplicationHome");
            }

            ((IWrappedBasePage) nextPage).useWrapper(contentWrapper);
        }
        catch (Exception e) {
            ExceptionLogWriter.logException(e, "XMLForm.returnPage()");
        }

        return nextPage;
    }

    /**
     * Recomputes the validation flags from the current field values and returns true only when
     * none are set. startDateError and endDateError are not assigned here, so whatever values they
     * already hold still count.
     */
    private boolean isValid() {
        pageError = true;
        siteSelectionError = false;
        tagSelectionError = false;
        endDateProblem = false;
        reviewDateError = false;
        eventEndDateProblem = false;
        userGroupError = false;
        hasRequiredTagError = false;
        requiredTagsErrorMap.clear();

        // Current time including time of day. A review date earlier today therefore fails.
        NSTimestamp today = new NSTimestamp();

        // compare returns -1 only when the end is strictly earlier, so equal dates pass. An end
        // one day before the start sets endDateProblem. The check is skipped when either date is
        // empty.
        if (displayEndDate != null && displayStartDate != null && displayEndDate.compare(displayStartDate) == -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Display End Date validation failed");
            }
            endDateProblem = true;
		}

        if (displayReviewDate != null && displayReviewDate.compare(today) == -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Review Date validation failed");
            }
            reviewDateError = true;
		}

        if (eventEndDate != null && eventStartDate != null && eventEndDate.compare(eventStartDate) == -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Event End Date validation failed");
            }
            eventEndDateProblem = true;
        }

        // At least one site must be selected.
        if (selectedSites == null || selectedSites.count() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("VIEWS validation failed");
            }
            siteSelectionError = true;
        }

        // Each selected tag that equals a required tag, or passes that tag's isChild test, is
        // removed from selectedTags, so it cannot satisfy a second required tag. For example, with
        // required tags A and B and selected tags A and C, A is matched, B's guid goes into the
        // error map, and C is left over.
        boolean allRequiredTagsSelected = true;
        Collection<Tag> selectedTags = selectedContentTags.arrayList();
        for (Tag requiredTag : (NSArray<Tag>) requiredTags) {
            boolean thisRequiredTagSelected = false;
            Iterator<Tag> selectedTagIter = selectedTags.iterator();
            while (selectedTagIter.hasNext()) {
                Tag selectedTag = selectedTagIter.next();
                if (requiredTag.isEqual(selectedTag) || requiredTag.isChild(selectedTag)) {
                    selectedTagIter.remove();
                    thisRequiredTagSelected = true;
                }
            }
            if (!thisRequiredTagSelected) {
                allRequiredTagsSelected = false;
                requiredTagsErrorMap.put(requiredTag.guid(), null);
            }
        }
        if (!allRequiredTagsSelected) {
            hasRequiredTagError = true;
        }
        // Channels that require categories need at least one selected tag left after the required
        // tags took their matches. In the A/B/C example, C is left over, so this check passes.
        if (contentWrapper.schemaOwner().requiredCategoriesInProperties() && selectedTags.size() == 0) {
            tagSelectionError = true;
        }

        // With restricted user groups exactly one tag is chosen, so selectedSecurityTag must be
        // set. Otherwise the multi-select list must contain at least one tag.
        if (contentWrapper.schemaOwner().requiredUserGroupsInProperties()) {
            if (contentWrapper.schemaOwner().restrictUserGroupsSelection()) {
                if (selectedSecurityTag == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("User Groups validation failed");
                    }
                    userGroupError = true;
                }
            }
            else {
                if (selectedSecurityTags == null || selectedSecurityTags.count() == 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("User Groups validation failed");
                    }
                    userGroupError = true;
                }
            }
        }

        // The || short-circuits, so validateExistingFiles, with its audit logging and DOM marking,
        // runs only when every flag before it is false.
        pageError = siteSelectionError || tagSelectionError || hasRequiredTagError || userGroupError || endDateProblem || endDateError || startDateError || eventEndDateProblem || reviewDateError || !validateExistingFiles();

        return !pageError;
    }

    public boolean showSaveAndPublish() {
        // Direct publishing is offered only for channels without workflow and for users allowed to
        // publish in the selected locale.
        return !contentWrapper.schemaOwner().hasWorkflow() && userCanPublish(super.activeUser());
    }

    private boolean saveAndPublish = false;

    /**
     * Sets the flag that saveAction passes to writeContent as the publish switch, and resets it
     * after the save.
     */
    public WOComponent saveAndPublish() {
        saveAndPublish = true;
        WOComponent nextPage = saveAction();
        saveAndPublish = false;
        return nextPage;
    }

    public Stylesheet selectedStylesheet;

    public boolean trackerHasFaults() {
        // The metadata wrapper's tracker counts too, for channels that have metadata.
        boolean result = contentWrapper.trackerHasFaults();
        if (contentWrapper.channelHasMetaData()) {
            result = result || contentWrapper.contentMetaDataWrapper().trackerHasFaults();
        }
        return result;
    }

    public boolean showSaveAsNew() {
        return contentWrapper.editMode();
    }

    /**
     * Saves the edited item as a new record. Edit mode is turned off before saving, and a
     * check-out on the original is released and the original re-indexed. Validation and the
     * tracker check run here and again inside saveAction, and a failure at this level writes out
     * and clears the security log tracker.
     */
    public WOComponent saveAsNew() {
        WOComponent nextPage = null;
        securityRegexLogFlag = false;
        if (isValid()) {
            if (!trackerHasFaults()) {

                // The flag stays true for the nested saveAction call so that the new record's
                // owner is set to the active user.
                saveAsNew = true;
                contentWrapper.setEditMode(false);
                if (contentWrapper.channelAllowsCheckedOut() && contentWrapper.checkOutContent()) {
                    contentWrapper.contentText().checkInContent();
                    cvSession().defaultEditingContext().saveChanges();
                    contentWrapper.setCheckOutContent(false);
                    try {
                        LuceneIndexerConsumer.indexContentTextRecord(contentWrapper.contentText().latestVersionContentText());
                    }
                    catch (CVDatabaseException e) {
                        logger.error(e, e);
                    }
                }
                nextPage = saveAction();
                saveAsNew = false;
            }
            else {
                securityRegexLogFlag = true;
            }
        }
        else {
            securityRegexLogFlag = true;
        }
        if (securityRegexLogFlag) {
            Iterator securityLogIterator = contentWrapper.getSecurityLogTracker().keySet().iterator();
            while (securityLogIterator.hasNext()) {
                SecurityAuditLog.info(SecurityAuditLog.SecurityAction.SECURITY_ESAPI_LOG, cvSession().activeLocale(), cvSession().activeSite(), cvSession().activeUser(), contentWrapper.getSecurityLogTracker().get(securityLogIterator.next()).toString(), clientIpAddress());

            }

            // Clear out the tracker.
            if (contentWrapper.getSecurityLogTracker().size() > 0) {
                contentWrapper.clearSecurityLogTracker();
            }

        }
        return nextPage;

    }

    /**
     * Validates the form, checks the trackers, writes every form field into the wrapper, stores it
     * through ContentHelper.writeContent and then picks the next page. Each failure kind gets its
     * own handling: not updateable redisplays this page, an I/O error goes to an error page or
     * error URL, a database error goes to a message page or error URL, and a validation or tracker
     * failure flushes the security log tracker.
     */
    public WOComponent saveAction() {
        WOComponent nextPage = null;
        securityRegexLogFlag = false;
        if (isValid()) {
            if (logger.isDebugEnabled()) {
                logger.debug("XMLFORM - Validation is valid");
            }

            // These session keys belong to an external caller. When a URL is set, the session ends
            // with a redirect and no admin page is shown.
            String successUrl = (String) ((CVSession) session()).objectForKey("successurl");
            String errorUrl = (String) ((CVSession) session()).objectForKey("errorurl");

            if (!contentWrapper.editMode()) {
                setContentDefaultPropertiesValues();

            }
            if (!trackerHasFaults()) {

                // Converts the display form of replacement tokens back into the stored form for
                // the selected locale. It is the reverse of prepareTokensForDisplaying in
                // useWrapper.
                doc = TokenScanner.prepareTokensForWriting(doc, selectedLocale);
                contentWrapper.setDocument(doc);
                if (contentWrapper.channelHasMetaData()) {
                    contentWrapper.setMetaDataDocument(metaDoc);
                }

                try {
                    // An upload failure recorded earlier by the wrapper is cleared and rethrown,
                    // so it reaches the CVIOException handler below and a later attempt does not
                    // see it again.
                    if (contentWrapper.didUploadFail()) {
                        CVIOException cvioe = contentWrapper.getUploadFailureException();
                        contentWrapper.setUploadFailureException(null);
                        throw cvioe;
                    }

                    contentWrapper.setSites(selectedSites);
                    contentWrapper.setSelectedCategoryTags(selectedContentTags);
                    // In single-group mode the one chosen tag is wrapped in a one-element array,
                    // so the wrapper always receives an array.
                    if (contentWrapper.schemaOwner().restrictUserGroupsSelection() && selectedSecurityTag != null) {
                        contentWrapper.setSelectedSecurityTags(new NSArray(selectedSecurityTag));
                    }
                    else {
                        contentWrapper.setSelectedSecurityTags(selectedSecurityTags);
                    }
                    contentWrapper.resetChangeStatus();
                    // Empty display dates become the database platform's default start and end
                    // timestamps. useWrapper turns those same defaults back into null for the
                    // form.
                    contentWrapper.setDisplayStartDate(displayStartDateForCurrentDBPlatform(displayStartDate));
                    contentWrapper.setDisplayEndDate(displayEndDateForCurrentDBPlatform(displayEndDate));
                    contentWrapper.setDisplayReviewDate(displayReviewDate);
                    if (contentWrapper.schemaOwner().channelIsEvent()) {
                        contentWrapper.setEventStartDate(eventStartDate);
                        contentWrapper.setEventEndDate(eventEndDate);
                    }
                    contentWrapper.setPriorityLevel(selectedPriorityLookupCode);
                    if (saveAndContinue) {
                        contentWrapper.setSaveAndContinue(true);
                    }

                    // An effectivity date warning does not stop the save. It is kept and handed to
                    // ContentReview so that the user sees it there.
                    IMEffectivityDateWarning effectivityDateWarning = null;
                    try {
                        ContentHelper.writeContent((Session) session(), cvSession().defaultEditingContext(), contentWrapper, saveAndPublish, selectedLocale);
                    }
                    catch (IMEffectivityDateWarning e) {
                        logger.warn(e);
                        effectivityDateWarning = e;
                    }
                    if (successUrl != null && !successUrl.trim().equals("")) {

                        // Adds the saved document's id as a query parameter. For example, a
                        // success URL of "/done" becomes "/done?id=42", and "/done?x=1" becomes
                        // "/done?x=1&id=42".
                        if (successUrl.contains("?")) {
                            successUrl = successUrl + "&id=" + contentWrapper.content().documentID();
                        }
                        else {
                            successUrl = successUrl + "?id=" + contentWrapper.content().documentID();
                        }
                        WORedirect redirect = new WORedirect(context());
                        redirect.setUrl(successUrl);
                        nextPage = redirect;
                        ((Session) this.session()).terminateExplicitly(true);
                    }
                    else {
                        // Save and Continue reopens a fresh XMLForm on the same wrapper. It marks
                        // the content text so that a later cancelAction restores its workflow
                        // state.
                        if (saveAndContinue) {
                            contentWrapper.setSaveAndContinue(false);
                            contentWrapper.contentText().setSaveAndContinueClicked(true);
                            nextPage = (WOComponent) pageWithName(XMLForm.class);
                            ((IWrappedBasePage) nextPage).useWrapper(contentWrapper);

                        }
                        else {
                            contentWrapper.contentText().setSaveAndContinueClicked(false);
                            nextPage = (WOComponent) pageWithName(ContentReview.class);
                            ((IWrappedBasePage) nextPage).useWrapper(contentWrapper);
                            ((ContentReview) nextPage).setEffectivityDateWarning(effectivityDateWarning);
                        }

                        // After a save, the way back from ContentReview leads to the search
                        // results page.
                        if(contentWrapper.previousPage()!=null && contentWrapper.previousPage().equals("ContentReview")){
                            contentWrapper.setPreviousPage("ContentSearchResults");
                        }
                    }

                    // A check-out held by this wrapper is released after the save and the latest
                    // version is re-indexed. An indexing failure is only logged.
                    if (contentWrapper.checkOutContent()) {
                        contentWrapper.contentText().checkInContent();
                        cvSession().defaultEditingContext().saveChanges();
                        contentWrapper.setCheckOutContent(false);
                        try {
                            LuceneIndexerConsumer.indexContentTextRecord(contentWrapper.contentText().latestVersionContentText());
                        }
                        catch (CVDatabaseException e) {
                            logger.error(e, e);

                        }

                    }
                    // For save-as-new, ownership of the new content text goes to the active user.
                    // A failure here is logged and does not undo the save.
                    if (saveAsNew) {
                        try {
                            contentWrapper.contentText().setOwnerInformation(super.activeUser());
                            super.defaultEditingContext().saveChanges();
                        }
                        catch (Exception e) {
                            logger.error(e, e);
                        }
                    }
                }
                catch (IMNotUpdateableException e) {
                    // Keeps the user on this form with the flag set, so the page can show
                    // getNotUpdateableErrorMsg.
                    notUpdateableError = true;
                    nextPage = this;
                }
                catch (CVIOException cvioe) {
                    // Covers storage I/O errors, including the upload failure rethrown above. An
                    // external caller is redirected to its error URL and its session is ended.
                    logger.error(cvioe, cvioe);
                    if (errorUrl != null && !errorUrl.trim().equals("")) {
                        WORedirect redirect = new WORedirect(context());
                        redirect.setUrl(errorUrl);
                        nextPage = redirect;
                        session().terminate();
                    }
                    else {
                        nextPage = detailedErrorPage(this, super.getLocalizedResource("CONTENT_SAVE_ERROR_RETURN_LINK"), super.getLocalizedResource("CONTENT_SAVE_ERROR_TITLE"),
                                super.getLocalizedResource("CONTENT_SAVE_IO_ERROR"));
                    }
                }
                catch (CVDatabaseException dbException) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("DB EXCEPTION");
                    }
                    // The exception gets context text and an error number, and is logged through
                    // ExceptionHandler. Its localized user message is then shown on a Message page
                    // that links back to this form.
                    dbException.appendLogInfo("XMLForm.processForm(). Failed to save changes to the content. Values: ContentWrapper: " + contentWrapper);
                    dbException.setErrorNumber(3001);
                    ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
                    exceptionHandler.logException(cvSession().defaultEditingContext());
                    if (errorUrl != null && !errorUrl.trim().equals("")) {
                        WORedirect redirect = new WORedirect(context());
                        redirect.setUrl(errorUrl);
                        nextPage = redirect;
                        session().terminate();
                    }
                    else {
                        // gets page back URL text and redirects to XMLForm
                        nextPage = pageWithName(Message.class);
                        ((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
                        ((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
                        ((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
                    }

                }
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("\n ** Tracker has faults ** \n tracker values: " + contentWrapper.getTracker());
                }
                securityRegexLogFlag = true;

            }
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("XMLForm validation failed");
            }
            securityRegexLogFlag = true;

        }
        if (securityRegexLogFlag) {
            Iterator securityLogIterator = contentWrapper.getSecurityLogTracker().keySet().iterator();
            while (securityLogIterator.hasNext()) {
                SecurityAuditLog.info(SecurityAuditLog.SecurityAction.SECURITY_ESAPI_LOG, cvSession().activeLocale(), cvSession().activeSite(), cvSession().activeUser(), contentWrapper.getSecurityLogTracker().get(securityLogIterator.next()).toString(), clientIpAddress());

            }

            // Clear out the tracker.
            if (contentWrapper.getSecurityLogTracker().size() > 0) {
                contentWrapper.clearSecurityLogTracker();
            }

        }
        return nextPage;
    }

    /**
     * Applies defaults for new content. Sites are set only when exactly one site is available;
     * admins and support users get every site in the active site's family. The start date is now.
     * The end and review dates are now plus the schema's day counts, or null when a count is not
     * set; for example, a validTimeFrame of 30 gives an end date 30 days after now. Any failure is
     * logged and the remaining defaults are skipped.
     */
    private void setContentDefaultPropertiesValues() {
        try {

            NSArray availableSites = null;
            if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
                availableSites = super.activeSite().allSitesInFamily();
            }
            else {
                availableSites = sitesAllowed();
            }

            if (availableSites != null && availableSites.count() == 1) { // only one site avalilable.
                contentWrapper.setSites(availableSites);
            }

            NSTimestamp startDate = new NSTimestamp();
            NSTimestamp reviewDate = null;
            NSTimestamp now = new NSTimestamp();
            NSTimestamp endDate = null;

            if (contentWrapper != null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().validTimeFrame() != null) {
                endDate = now.timestampByAddingGregorianUnits(0, 0, contentWrapper.schemaOwner().validTimeFrame().intValue(), 0, 0, 0); // endDate = now + validTimeFrame (days)
            }
            if (contentWrapper != null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().reviewDate() != null) {
                reviewDate = now.timestampByAddingGregorianUnits(0, 0, contentWrapper.schemaOwner().reviewDate().intValue(), 0, 0, 0); // reviewDate = now + reviewDate (days)
            }

            contentWrapper.setDisplayStartDate(startDate);
            contentWrapper.setDisplayReviewDate(reviewDate);
            contentWrapper.setDisplayEndDate(endDate);
        }
        catch (Throwable exception) {
            ExceptionLogWriter.logException(exception, "XMLForm.setContentDefaultPropertiesValues() Problem generating Defaults Values for contentWrapper: " + contentWrapper);
        }
    }

    /**
     * Fetched once from the session and cached. If the fetch throws, the exception is logged and
     * null is returned.
     */
    public NSArray sitesAllowed() {

        if (_sitesAllowed == null) {
            try {
                _sitesAllowed = super.cvSession().allowedSitesForActiveUserFull();
            }
            catch (Throwable exception) {
                ExceptionLogWriter.logException(exception, "XMLForm.sitesAllowed() problem creating the allowed sites for content type" + contentWrapper.schemaOwner(), cvSession().defaultEditingContext());
            }
        }

        return _sitesAllowed;
    }

    /**
     * Both display dates must be set before calling this, because neither is checked for null.
     * Only a strictly earlier end date sets endDateProblem.
     */
    public void validateDates() {
        endDateProblem = false;
        if (displayEndDate.compare(displayStartDate) == -1)
            endDateProblem = true;
    }

    public String stylesheetDisplay() {
        // aStylesheet must be set before this is called, because its name is read without a null
        // check.
        return aStylesheet.name(super.activeLocale());
    }

    public boolean stylesheetError = false;

    public boolean stylesheetsExist() {
        // True only when the wrapper, its schema and the schema's stylesheet list all exist and
        // the list has at least one entry.
        return contentWrapper != null && contentWrapper.xmlSchema() != null && contentWrapper.xmlSchema().stylesheets() != null && contentWrapper.xmlSchema().stylesheets().count() > 0;
    }

    public String localeVersionText() {
        // Builds the locale description, a localized label and the major.minor version. For
        // example, major 3 and minor 2 end in ": 3.2". New content with no content text gives an
        // empty string.
        String result = "";

        if (contentWrapper.contentText() != null) {
            result = contentWrapper.contentText().locale().localeDesc() + " " + super.getLocalizedResource("SITE_WIDE_VERSION_LABEL") + ": " + contentWrapper.contentText().majorVersion() + "." + contentWrapper.contentText().minorVersion();
        }

        return result;
    }

    /**
     * Loads the page state from a ContentWrapper. Any other wrapper type is ignored. Defaults for
     * new content are applied to the wrapper before the dates are read back, so a new item's form
     * starts with those default dates. Any exception is logged and leaves the fields assigned so
     * far in place.
     */
    @Override
    public void useWrapper(EOBaseWrapper value) {
        try {
            if (value instanceof ContentWrapper) {
                contentWrapper = (ContentWrapper) value;
                //set RootSchemaAttribute for Response schemaType
                rootSchemaAttribute = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(cvSession().defaultEditingContext(), "RESPONSE", contentWrapper.schemaOwner());
                doc = contentWrapper.document();
                // Turns stored replacement tokens into their display form. saveAction reverses
                // this before writing.
                doc = TokenScanner.prepareTokensForDisplaying(doc);
                if (!contentWrapper.editMode()) {
                    setContentDefaultPropertiesValues();
                }
                selectedSites = contentWrapper.sites();
                if (contentWrapper.selectedCategoryTags() != null) {
                    // The tags are copied into a new mutable array, so selections on the form do
                    // not change the wrapper's own array until saveAction passes them back.
                    selectedContentTags = new NSMutableArray(contentWrapper.selectedCategoryTags());
                }
                else {
                    selectedContentTags = new NSMutableArray();
                }
                requiredTags = contentWrapper.schemaOwner().requiredCategories();
                // Restricted user-group mode keeps only the first stored security tag, as a single
                // selection.
                if (contentWrapper.schemaOwner().restrictUserGroupsSelection()) {
                    NSArray tags = contentWrapper.selectedSecurityTags();
                    if (tags != null && tags.count() > 0) {
                        selectedSecurityTag = (Tag) tags.objectAtIndex(0);
                    }
                }
                else {
                    selectedSecurityTags = new NSMutableArray(contentWrapper.selectedSecurityTags());
                }
                displayStartDate = contentWrapper.displayStartDate();
                // Platform default timestamps mean no date was chosen, so the form shows an empty
                // field. saveAction turns an empty field back into the default.
                if (DataBaseTypes.defaultStartDateTimestamp().equals(displayStartDate)) {
                    displayStartDate = null;
                }

                displayEndDate = contentWrapper.displayEndDate();
                if (DataBaseTypes.defaultEndDateTimestamp().equals(displayEndDate)) {
                    displayEndDate = null;
                }

                displayReviewDate = contentWrapper.displayReviewDate();
                if (contentWrapper.schemaOwner().channelIsEvent()) {
                    eventStartDate = contentWrapper.eventStartDate();
                    eventEndDate = contentWrapper.eventEndDate();
                }
                if (contentWrapper.contentText() != null) {
                    // Existing content fixes the locale to its own, replacing the choice made in
                    // the constructor.
                    selectedLocale = contentWrapper.contentText().locale();
                }

                try {
                    // A priority lookup failure is logged and leaves selectedPriorityLookupCode
                    // unchanged.
                    selectedPriorityLookupCode = contentWrapper.priorityLevel(cvSession().defaultEditingContext());
                }
                catch (CVDatabaseException eCVDB) {
                    eCVDB.appendLogInfo("XMLForm.useWrapper(). Failed to fetch content priority values for drop menu.");
                    ExceptionHandler.logException(eCVDB);
                }
                catch (Throwable ex) {
                    ExceptionLogWriter.logException(ex, "ContentProperties.useWrapper().");
                }

                if (contentWrapper.channelHasMetaData()) {
                    // The metadata must be initialized before its document is read into metaDoc.
                    contentWrapper.initMetaData();
                    metaDoc = contentWrapper.contentMetaDataWrapper().document();
                }
            }
        }
        catch (Exception e) {
            ExceptionLogWriter.logException(e, "XMLForm.useWrapper()");
        }
    }

    public WOComponent spellCheck() {
        // Returns null, so WebObjects redisplays the current page.
        return null;
    }

    public WOComponent refreshUrl() {
        WOComponent nextPage = pageWithName("RefreshComponent");
        return nextPage;
    }

    private XMLSchemaAttribute rootSchemaAttribute;

    public XMLSchemaAttribute getRootSchemaAttribute() {
        return rootSchemaAttribute;
    }

    public void setRootSchemaAttribute(XMLSchemaAttribute rootSchemaAttribute) {
        this.rootSchemaAttribute = rootSchemaAttribute;
    }

    public String spellCheckerDisplay() {
        // Produces a CSS display rule that shows the spell checker block only when the locale
        // being edited supports spell checking.
        StringBuffer divStyle = new StringBuffer("display:");
        Locale localeToCheck = localeToSpellCheck();

        if (localeToCheck.supportsSpellChecking()) {
            divStyle.append("block");
        }
        else {
            divStyle.append("none");
        }

        return divStyle.toString();
    }

    public Locale localeToSpellCheck() {
        // Spell checking uses the content's selected locale, or the session locale when none is
        // set.
        return selectedLocale != null ? selectedLocale : cvSession().activeLocale();
    }

    public boolean isNotUpdateableError() {
        return notUpdateableError;
    }

    public String getNotUpdateableErrorMsg() {
        // Looked up on first use and then kept for the life of the page.
        if (notUpdateableErrorMsg == null) {
            notUpdateableErrorMsg = cvSession().getLocalizedResource("CONTENTTEXT_NOT_UPDATEABLE_EXCEPTION");
        }
        return notUpdateableErrorMsg;
    }

    private NSTimestamp displayStartDateForCurrentDBPlatform(NSTimestamp timestamp) {

        return (timestamp != null) ? timestamp : DataBaseTypes.defaultStartDateTimestamp();
    }

    private NSTimestamp displayEndDateForCurrentDBPlatform(NSTimestamp timestamp) {

        return (timestamp != null) ? timestamp : DataBaseTypes.defaultEndDateTimestamp();
    }

    /**
     * A database error while checking the permission is logged and treated as no permission.
     */
    private boolean userCanPublish(UserInformation user) {

        boolean userCanPublish = false;
        try {
            userCanPublish = user.canPublishInContentChannelAndLocale(contentWrapper.schemaOwner(), selectedLocale);
        }
        catch (CVDatabaseException e) {
            logger.error(e, e);
        }
        return userCanPublish;
    }

    /**
     * Checks every existing file tracked by the wrapper again, using the copy in staging. A file
     * that fails gets an audit entry for the first matching error kind: file name, then invalid
     * characters, then MIME type. A failed file also has its DOM element tagged with a user-data
     * flag, and an entry keyed by that element's hashCode is added to the wrapper's tracker. Every
     * file is checked even after one fails, so all bad files are marked.
     */
    private boolean validateExistingFiles() {

        boolean isValid = true;
        boolean allValid = true;

        if (!contentWrapper.getExistingFilesTracker().isEmpty()) {
            Collection<AbstractContentWrapper.ContentFileBean> contentFileBeans = contentWrapper.getExistingFilesTracker().values();
            for (AbstractContentWrapper.ContentFileBean contentFileBean : contentFileBeans) {
                String fileName = contentFileBean.getContentFileName();
                boolean isSecured = contentFileBean.getFileIsSecured();
                try {

                    CVFTPHelper.ContentFileValidationBean validationBean = CVFTPHelper.validateContentFile(cvSession(), CVFTPHelper.getFileContentTextInStaging(cvSession(), contentWrapper.contentText(), fileName, isSecured));
                    isValid = validationBean.isValid();
                    String fileType = "EXISTING FILENAME ";

                    if (validationBean.fileNameError) {
                        String comments = fileType + fileName + " " + "FAIL REGEX PATTERN" + " " + "FROM " + "IMCONSOLE CONTENT";
                        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOAD_FAIL_REGEX_PATTERN, cvSession().activeLocale(), cvSession().activeSite(), cvSession().activeUser(), comments, cvSession().clientIpAddress());
                    }
                    else if (validationBean.invalidCharacterError) {
                        String comments = fileType + fileName + " " + "CONTAIN INVALID CHARACTERS" + " " + "FROM " + "IMCONSOLE CONTENT";
                        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOAD_FAIL_INVALID_CHARACTERS, cvSession().activeLocale(), cvSession().activeSite(), cvSession().activeUser(), comments, cvSession().clientIpAddress());
                    }
                    else if (validationBean.mimeTypeError) {
                        String comments = fileType + fileName + " " + "MISMATCH MIME TYPE" + " " + "FROM " + "IMCONSOLE CONTENT";
                        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOAD_FAIL_MIME_TYPE_MISMATCH, cvSession().activeLocale(), cvSession().activeSite(), cvSession().activeUser(), comments, cvSession().clientIpAddress());
                    }
                }
                catch (CVFTPException e) {
                    logger.error(e, e);
                    // A file that cannot be fetched from staging counts as invalid.
                    isValid = false;
                }
                if (!isValid) {
                    allValid = false;
                    Element contentFileNode = contentFileBean.getContentFileNode();
                    contentFileNode.setUserData("xmlformelement.wocomponent.existingfileerror", new Boolean(true), null);
                    contentWrapper.addElementToTracker(new Integer(contentFileNode.hashCode()).toString(), new Boolean(true));
                }
            }

        }

        return allValid;
    }

    private boolean saveAndContinue = false;

    /**
     * Sets the flag that makes saveAction reopen this form instead of going to ContentReview, and
     * resets it after the save.
     */
    public WOComponent saveAndContinue() {
        saveAndContinue = true;
        WOComponent nextPage = saveAction();
        saveAndContinue = false;
        return nextPage;
    }
}
