package com.renrevia.admin.content;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.application.RenreviaSearchResults;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.im.exceptions.IMEffectivityDateWarning;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.CaseLink;
import com.renrevia.model.Content;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentLocaleRequest;
import com.renrevia.model.ContentMetrics;
import com.renrevia.model.ContentPreviewUrl;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.ContentText;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.SecurityRolePrivilege;
import com.renrevia.model.Site;
import com.renrevia.model.Stylesheet;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.WorkflowTask;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import org.w3c.dom.Document;

public class ContentReview extends AdminListPage  implements IWrappedBasePage, INavigationForm, IDeletableContentContainer, ICancelableContentContainer
{
    private Boolean _canTranslate = null;
    private boolean _disableRating = false;
    private boolean _hasCalculatedChilds = false;

    /**
     * Null means the value has not been computed yet.
     */
    private Boolean _isMasterPublisher = null;

    public boolean commentsFailed;

    private boolean showChanges = false;

    public ContentReview( WOContext context) {
        super(context);

    }

    public boolean fail4Comments;

    public boolean viewPermissionError = false;
    
    public boolean isInPlaceEditing = false;

    public boolean isViewingOlderVersion = false;
    
    public boolean launchPreviewPopup = false;

    public boolean noTargetLocaleError = false;

    public boolean notificationDateError;

    public boolean stylesheetError = false;

    private boolean notUpdateableError = false;

    private String notUpdateableErrorMsg = null;

    private boolean notRevertableError = false;

    private String notRevertableErrorMsg = null;

    private boolean notRevertableCausedByInvalidAttachmentError = false;

    private String notRevertableCausedByInvalidAttachmentErrorMsg = null;
    
    private boolean notPublishableError = false;

    private String notPublishableErrorMsg = null;
    
    private boolean notApprovableError = false;

    private String notApprovableErrorMsg = null;
    
    private IMEffectivityDateWarning effectivityDateWarning = null;
    
    private int _messageCount = 0;
    
    public int currentRequestIndex = 0;

    public int historyIndex = 0;

    public int indexForReject = 0;

    /**
     * Null means the value has not been computed yet.
     */
    private Integer _userStepDifference = null;

    private static final String _className = "ContentReview";

    private static final String normalClass = "column";

    private static final String highlightedClass = "legend";

    private String _chechedOutById = null;

    private String _nextVersionComments;

    private String _pageTitle = null;

    private String _priority = null;

    private String _rejectToString = null;

    private String currentVersion = "";

    private String ownerName = null;

    /**
     * Starts as the normal column class. highlightedClass is the other value this field can take.
     */
    private String ownerCCSClass = normalClass;

    /**
     * Field initializers run after super(context), so the session is available here. Concatenating
     * with "" turns the stored selection into a String, so a null selection becomes "null".
     */
    private String tabValue = super.cvSession().getContentReviewTabSelection() +"";

    protected String aliasItemText;

    public String aCategory;

    public String aUserGroup;

    public String aView;

    private String displayWrapper = "ContentReviewPageWrapper";

    public String localeRequestComments = null;

    private CaseLink caseLink = null;

    public Content relContent;

    public ContentHistory aContentHistory;

    public ContentHistory aHistory;

    public ContentLocaleRequest contentLocaleRequest = null;

    public ContentMetrics defaultMetric = null;

    public ContentPreviewUrl previewObject = null;

    public ContentRecommendation recommendation = null;

    private ContentText _currentPublishedContentText = null;

    private ContentText latestContentText = null;

    private ContentText olderContentText = null;

    protected ContentText aliasesItem;

    public ContentText aLocalizedPeer;

    public ContentText aPreviewContentText;

    public ContentText contentTextVersion  = null;
    
    public ContentText iteratorForRevision   = null;    
    
    public ContentText requestedRevision = null;

    public ContentText selectedContentTextVersion = null;

    public ContentText selectedPreviewContentText;

    public NSArray<ContentText> pendingContentTexts = null;

    public ContentText aPendingContentText = null;

    public ContentWrapper contentWrapper;

    public ContentWrapper cw = null;

    public Document clonedDocument = null;

    public Document mergedDocument = null;

    private RenreviaSearchResults inqSearch = null;

    public Locale aLocale;

    public Locale requestLocale = null;

    private NSArray _channelMetricTags = null;

    private NSArray _contentMetrics = null;

    private NSArray _localeList = null;

    private NSArray _localizeRequests = null;

    private NSArray _previewArray = null;

    private NSArray _recommendationList = null;

    private NSArray _rejectionSteps = null;

    private NSArray _steps = null;

    private NSArray _userGroups = null;

    private NSArray caseLinks = null;

    private NSArray latestVersionsForAllLocales = null;

    protected NSArray aliases;

    public NSArray siteArray;

    private NSMutableArray _availableLocalesForRequest = null;
    
    public NSMutableArray cacheArray = new NSMutableArray();

    public NSMutableArray selectedRequestLocales = null;

    private NSMutableDictionary contentTable = new NSMutableDictionary();

    private NSMutableDictionary metricDict = null;

    private NSMutableDictionary nameTable = new NSMutableDictionary();

    private NSMutableDictionary rejectDict = new NSMutableDictionary();

    protected NSTimestamp notificationFireDate;

    public Site aSite;

    public Stylesheet aStylesheet;

    public Stylesheet selectedPreviewStylesheet;

    public Tag aContentTag;

    public Tag aSecurityTag;

    public Tag metricTag = null;

    private UserInformation _checkedOutByUser = null;

    private WOComponent noChangesPage = null;

    private WOComponent retPage = null;

    private WOComponent returnPage = null;

    public WORequest lastRequest = null;

    private WorkflowStep _maxStepForUser = null;

    private WorkflowStep currentReject = null;

    public WorkflowStep workflowStep = null;

    private WorkflowTask assignedWorkflowTask = null;

    private XMLSchemaAttribute _rootAttribute = null;

    private PublishLogicUtil publishLogicUtil;

    private boolean isGSRPreview = false;
    
    private static final int RECOMMENDATION_FETCH_SIZE = 300;
    
    public int currentRecommendationIndex = 0;
    
    public int currentContentMetricIndex = 0;
    
    private static final String IMAGE_TOOTIP_COMPLETED = "COMPLETED";
    private static final String IMAGE_TOOTIP_REJECTED = "REJECTED";
    private static final String IMAGE_TOOTIP_NEW = "NEW";                  

    private ContentVersionComparator.ContentDiffDetails diffDetails;

    public boolean canViewRelatedContent = false;

    /**
     * Switches to the "ClearWrapper" display wrapper and marks the page as being edited in place.
     * Both changes last for the life of this page instance.
     */
    public void useBlankDisplayWrapper( )
    {
        this.displayWrapper = "ClearWrapper";
        
        this.isInPlaceEditing = true;
    }

    /**
     * Returns the name of the content section for the current schema if it
     * exists. If the current schema has no Content section, then this method
     * will return the site-wide language resource for the "Content" section.
     */
    public String contentSectionName() {
        String result = null;
        if (this.contentWrapper.schemaOwner() != null) {
            result = this.contentWrapper.schemaOwner().contentSection(
                super.activeLocale());
        }
        if (result == null || result.trim().equals("")) {
            result = super.getLocalizedResource("SITEWIDE_CONTENT_SECTION");
        }
        return result;
    }

    /**
     * Returns the name of the metadata section for the current schema if it
     * exists. If the current schema has no metadata section, then this method
     * will return the site-wide language resource for the "Metadata" section.
     */
    public String metaDataSectionName() {
        String result = null;
        if (this.contentWrapper.schemaOwner() != null) {
            result = this.contentWrapper.schemaOwner().metaSection(
                super.activeLocale());
        }
        if (result == null || result.trim().equals("")) {
            result = super.getLocalizedResource("SITEWIDE_METADATA_SECTION");
        }
        return result;
    }

    /**
     * A request is treated as a repeat if its handler path is anywhere in cacheArray or equals the
     * last request's path. Both records are updated before deciding, so a repeat is still appended
     * and cacheArray gains one entry for every request this page handles.
     */
    public WOActionResults invokeAction(WORequest arg0, WOContext arg1) {
        // Make sure the same action is not run twice, e.g. when the user
        // goes back or reloads the page.
        // There are 2 mechanisms in place:
        // 1. Cache the request paths.
        // If we've seen this request path previously return null.
        // 2. Compare it to the last request.
        // If they are the same, return null.
        // An action invoked by the help or add content button is always run.
        boolean found = false;
        if (context().request() != null) {

            if (logger.isDebugEnabled()) {
                logger.debug("request handler path - "
                    + context().request().requestHandlerPath());
            }
            if (this.cacheArray.count() > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("CacheCount = " + this.cacheArray.count());
                }
                if (this.cacheArray.indexOfObject(context().request()
                    .requestHandlerPath()) > -1) {
                    if (logger.isDebugEnabled()) {
                        logger
                            .debug("Found This request in array. Not invoking action.");
                    }
                    found = true;
                }
            }
            if (this.lastRequest != null
                && this.lastRequest.requestHandlerPath().equals(
                    context().request().requestHandlerPath())) {
                if (logger.isDebugEnabled()) {
                    logger
                        .debug("Last request was the same - Must have been reloaded");
                }
                found = true;
            }
            this.lastRequest = context().request();
            this.cacheArray.addObject(this.lastRequest.requestHandlerPath());
        }

        // The help flag holds a sender ID and matches this action's sender ID ignoring case. The
        // add-content flag is a Boolean and counts only when it is TRUE.
        String contextUri = context().senderID();
        String savedUriForHelp = (String) cvSession().objectForKey("HelpWasClicked");
        Boolean savedUriForAddContent = (Boolean) cvSession().objectForKey("AddContentClicked");
        boolean invokedByHelpButton = savedUriForHelp != null && savedUriForHelp.equalsIgnoreCase(contextUri);
        boolean invokedByAddContentButton = savedUriForAddContent != null && savedUriForAddContent;

        // Both session flags are removed on every path, so a help or add-content click exempts one
        // action from the repeat check, never later ones.
        if (!found) {
            cvSession().removeObjectForKey("HelpWasClicked");
            cvSession().removeObjectForKey("AddContentClicked");
            return super.invokeAction(arg0, arg1);
        } else {
            if (found && (invokedByHelpButton || invokedByAddContentButton)) {
                cvSession().removeObjectForKey("HelpWasClicked");
                cvSession().removeObjectForKey("AddContentClicked");
                return super.invokeAction(arg0, arg1);
            }
            cvSession().removeObjectForKey("HelpWasClicked");
            cvSession().removeObjectForKey("AddContentClicked");
            // A repeated path that no exempt button sent runs no action and returns no result.
            return null;
        }
    }

    /**
     * Whether the content entry field is displayed for the current schema.
     */
    public boolean displayContentEntry() {
        boolean result = true;
        if (this.contentWrapper != null
            && this.contentWrapper.schemaOwner() != null) {
            result = this.contentWrapper.schemaOwner()
                .showContentEntryField();
        }

        return result;
    }

    /**
     * Defaults to true when there is no wrapper or schema owner, so the metadata field is shown
     * unless a schema hides it.
     */
    public boolean displayMetaEntry() {
        boolean result = true;
        if (this.contentWrapper != null
            && this.contentWrapper.schemaOwner() != null) {
            result = this.contentWrapper.schemaOwner()
                .showMetaDataEntryField();
        }
        return result;
    }

    /**
     * The value is cached once found. A null result is not cached, so the lookup runs again on the
     * next call. This requires contentWrapper and its content text to be set.
     */
    public ContentText currentPublishedContentText()
    {
        if (this._currentPublishedContentText == null)
        {

            this._currentPublishedContentText = this.contentWrapper.contentText()
                .content().currentDisplayContentText( this.contentWrapper.contentText().locale(),
                                                      true);
        }
        return this._currentPublishedContentText;
    }
    
    public void setLatestContentText( ContentText myContent)
    {
        this.latestContentText = myContent;
    }

    /**
     * Returns the label to use for the checkin/clear checkout button on the
     * content review page.
     */
    public String checkInLabel() {
        String result = null;
        if (this.isCheckedOutByActiveUser()) {
            result = "SITE_WIDE_CHECK_IN";
        } else {
            result = "SITE_WIDE_CLEAR_CHECK_OUT";
        }
        return result;
    }

    /**
     * Determines if this content is checked out, and sets the local ivar
     * _chechedOutById to the id of the user who checked it out.
     * 
     * @return boolean
     */
    public boolean isContentCheckedOut() {
        boolean isCheckedOut = this.contentWrapper.contentText().isCheckedOut();
        if (isCheckedOut) {
            this._chechedOutById = this.contentWrapper.contentText()
                .checkedOutById();
        }
        return isCheckedOut;
    }

    /**
     * The workflow step check applies only when there is a current step and editing is restricted
     * to that step. Otherwise the channel and instance checks decide alone.
     */
    public boolean showCheckInOrOut() {
        boolean result = this.contentWrapper.channelAllowsCheckedOut()
            && this.contentWrapper.contentText()
                .canCheckInOrCheckOutThisContentTextInstance(
                    super.activeUser());
        // If result is true for the checkin/checkout button, then we need to
        // also verify the user may perform the current workflow step
        if (result) {
            WorkflowStep currentStep = getCurrentWorkflowStep();
            if (currentStep != null && restrictEditingToCurrentStepOnly()) {
	        // Make sure user has permission to perform this step.
	        result = userCanPerformStep(currentStep);
            }
        }
        return result;
    }

    /**
     * && binds tighter than ||, so there are three independent ways to pass: an admin-type
     * session, being the user who holds the checkout, or a channel privilege.
     */
    public boolean showClearCheckOut() {
        return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()
                || checkedOutByUser() != null
                && checkedOutByUser().equals(super.activeUser())
                || hasRolePrivilegeForClearCheckOut();
    }

    /**
     * Check if the user has role privilege to clear checkout on the content's channel.
     */
    private boolean hasRolePrivilegeForClearCheckOut() {
        NSArray securityRoles = super.activeUser().securityRoles();
        boolean result = false;
        if( securityRoles != null && securityRoles.count() > 0 ) {
            int securityRoleSize = securityRoles.count();
            for ( int i = 0; i < securityRoleSize; i++ ) {
                SecurityRole securityRole = (SecurityRole) securityRoles.objectAtIndex(i);
                NSArray securityRolePrivileges = securityRole.securityRolePrivileges();
                if( !securityRole.isDefaultAdministratorRole() && !securityRole.isWebBased() && securityRolePrivileges != null && securityRolePrivileges.count() > 0 ) {
                    int privilegeSize = securityRolePrivileges.count();
                    for( int ii = 0; ii < privilegeSize; ii++ ) {
                        SecurityRolePrivilege securityRolePrivilege = (SecurityRolePrivilege) securityRolePrivileges.objectAtIndex(ii);
                        if( contentWrapper.contentText().content().contentChannel().equals(securityRolePrivilege.contentChannelPrivilege().contentChannel())
                            && (securityRolePrivilege.contentChannelPrivilege().privilege().systemValue().equals(
                                        "CLEAR_CHECK_OUT"))) {
                        	result = true;
                        	break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The user is fetched once and cached. If the fetch fails, the failure is logged, null is
     * returned, and the next call tries again. Returns null while _chechedOutById is unset.
     */
    public UserInformation checkedOutByUser() {
        if (this._chechedOutById != null && this._checkedOutByUser == null) {
            try {
                this._checkedOutByUser = (UserInformation) AbstractEO
                    .objectForID(super.defaultEditingContext(),
                        UserInformation.eoEntityName(),
                        this._chechedOutById);
            } catch (CVDatabaseException e) {
                e
                    .appendLogInfo("ContentReview.checkedOutByUser() -- failed to fetch user with guid: "
                        + this._chechedOutById);
                ExceptionLogWriter.logException(e, e.loggedInfo());
            }
        }
        return this._checkedOutByUser;
    }

    /**
     * Depends on checkedOutByUser(), so this is false until isContentCheckedOut() has recorded a
     * holder id.
     */
    public boolean isCheckedOutByActiveUser() {
        boolean result = false;
        if (this.checkedOutByUser() != null
            && this.checkedOutByUser().equals(super.activeUser())) {
            result = true;
        }
        return result;
    }

    /**
     * Used when a user clicks the button to check out content.
     * 
     * @throws com.renrevia.foundation.exceptions.CVDatabaseException
     */
    private void checkOutContent() throws CVDatabaseException {
        this.contentWrapper.contentText().checkOutContent(super.activeUser());
        super.defaultEditingContext().saveChanges();
        // reindex the content so the Search App and Lucene Index knows about
        // the
        // new locked content
        LuceneIndexerConsumer.indexContentTextRecord(this.contentWrapper
            .contentText().latestVersionContentText());
    }

    /**
     * Returns null on success or when the content is not updateable, so the current page is shown
     * again. The not-updateable case only sets notUpdateableError.
     */
    public WOComponent checkOutAction() {
        WOComponent nextPage = null;

        if (this.contentWrapper.contentText().isUpdateable(super.activeUser()))
        {
            try {
                // Nothing happens when the channel disallows checkouts or the content is already
                // checked out. The action still succeeds in both cases.
                if ( this.contentWrapper.channelAllowsCheckedOut()
                    && !this.contentWrapper.contentText().isCheckedOut())
                {
                    // check out the content because the user clicked the
                    // checkout button
                    this.checkOutContent();                
                }
                // Clear the cached checkout holder so the next render fetches it again through
                // isContentCheckedOut().
                this._chechedOutById = null;
                this._checkedOutByUser = null;
            } catch (CVDatabaseException dbException) {
                dbException
                    .appendLogInfo("ContentReview.checkOutAction() [CHECK OUT]. Failed to check out content. Values: ContentWrapper: "
                        + this.contentWrapper);
                dbException.setErrorNumber(3004);
                ExceptionHandler exceptionHandler = new ExceptionHandler(
                    dbException);
                exceptionHandler.logException(cvSession()
                    .defaultEditingContext());
                // On a database failure, error 3004 is shown on a Message page whose link returns
                // to this page.
                nextPage = pageWithName("Message");
                ((Message) nextPage).useTitle(exceptionHandler.resourceForKey(
                    "CONTENT_SAVE_TITLE", super.activeLocale()));
                ((Message) nextPage).useMessage(exceptionHandler.userMessage(super
                    .activeLocale()));
                ((Message) nextPage).useHyperlinkData(exceptionHandler
                    .resourceForKey("PREVIOUS_PAGE_RETURNTEXT",
                        super.activeLocale()), this);
            }
        } else {
            this.notUpdateableError = true;
        }
        return nextPage;
    }

    /**
     * Unlike checkOutAction, this does not check isUpdateable first. As on checkout, changes are
     * saved before the latest version is reindexed.
     */
    public WOComponent checkInAction() {
        WOComponent nextPage = null;
        try {
            this.contentWrapper.contentText().checkInContent();
            super.defaultEditingContext().saveChanges();
            // reindex the content so the Search App and Lucene Index know
            // that it has been checked in
            LuceneIndexerConsumer.indexContentTextRecord(this.contentWrapper
                .contentText().latestVersionContentText());
            // Cleared only after a successful save and reindex. On failure, the cached holder is
            // kept and error 3005 is shown.
            this._chechedOutById = null;
            this._checkedOutByUser = null;
        } catch (CVDatabaseException dbException) {
            dbException
                .appendLogInfo("ContentReview.checkInAction() [CHECK IN]. Failed to check in content. Values: ContentWrapper: "
                    + this.contentWrapper);
            dbException.setErrorNumber(3005);
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
            exceptionHandler.logException(cvSession().defaultEditingContext());
            nextPage = pageWithName("Message");
            ((Message) nextPage).useTitle(exceptionHandler.resourceForKey(
                "CONTENT_SAVE_TITLE", super.activeLocale()));
            ((Message) nextPage).useMessage(exceptionHandler.userMessage(super
                .activeLocale()));
            ((Message) nextPage).useHyperlinkData(exceptionHandler
                .resourceForKey("PREVIOUS_PAGE_RETURNTEXT",
                    super.activeLocale()), this);
        }
        return nextPage;
    }

    /**
     * The current text comes first, followed by its localized peers. If fetching the peers fails,
     * the failure is logged and the list still holds only the current text.
     */
    public NSArray availablePreviewContentTexts() {
        NSMutableArray contentTextList = null;
        try {
            contentTextList = new NSMutableArray();
            contentTextList.addObject(this.contentWrapper.contentText());
            contentTextList.addObjectsFromArray(this.contentWrapper
                .contentText().contentTextLocalizedPeerArray());
        } catch (CVDatabaseException dbException) {
            ExceptionLogWriter
                .logException(
                    dbException,
                    "ContentReview.availablePreviewContentTexts():  unable to get a list of ContentText records available for preview");
        }
        return contentTextList;
    }

    public boolean canModifyContent() {
        return this.contentWrapper.contentText().canModifyThisContentTextInstance(
            super.activeUser());

    }

    public boolean canPublishContent() {
        return this.contentWrapper.contentText()
            .canPublishThisContentTextInstance(super.activeUser());
    }

    /**
     * Checks to see if the user can view a Message page.
     */

    public boolean canViewMessage() {
        return CVSecurityProvider.authorize(super.cvSession(), "ContentReview",
            "canViewMessage");
    }

    /**
     * Returns to the latest version of the ContentText instance
     */

    public WOComponent returnToLatestVersion() {
        WOComponent nextPage = null;
        try {
            nextPage = pageWithName("ContentReview");
            if (this.latestContentText != null) {
                ContentWrapper returnToLatestContentWrapper = new ContentWrapper();
                returnToLatestContentWrapper
                    .setContentText(this.contentWrapper.contentText()
                        .latestVersionContentText());
                // The new review page treats search results as its previous page, whatever page
                // came before this one.
                returnToLatestContentWrapper
                    .setPreviousPage("ContentSearchResults");
                ((ContentReview) nextPage)
                    .useWrapper(returnToLatestContentWrapper);
            } else {
                nextPage =  pageWithName("ContentHome");
            }

        } catch (Throwable e) {
            nextPage =  pageWithName("ContentHome");
        }
        return nextPage;
    }

}
