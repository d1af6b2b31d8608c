package com.renrevia.admin.content;
import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.application.RenreviaSearchResults;
import com.renrevia.admin.collaboration.RecommendedEdit;
import com.renrevia.admin.collaboration.RecommendedList;
import com.renrevia.admin.collaboration.RecommendedPerform;
import com.renrevia.admin.tasks.TaskHistory;
import com.renrevia.admin.tasks.TaskList;
import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.im.exceptions.IMEffectivityDateWarning;
import com.renrevia.im.exceptions.IMInvalidFileAttachmentException;
import com.renrevia.im.exceptions.IMNotUpdateableException;
import com.renrevia.im.exceptions.IMObjectNotFoundException;
import com.renrevia.im.exceptions.IMRuntimeException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.CaseLink;
import com.renrevia.model.CaseLinkContent;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentLocaleRequest;
import com.renrevia.model.ContentLog;
import com.renrevia.model.ContentMetrics;
import com.renrevia.model.ContentPreviewUrl;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.DatedEO;
import com.renrevia.model.EOFactory;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.SecurityRolePrivilege;
import com.renrevia.model.Site;
import com.renrevia.model.Stylesheet;
import com.renrevia.model.Survey;
import com.renrevia.model.Tag;
import com.renrevia.model.Task;
import com.renrevia.model.TaskLog;
import com.renrevia.model.TaskStatus;
import com.renrevia.model.TranslationTask;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.WorkflowTask;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.utilities.logs.audit.ContentActivityLog;
import com.renrevia.model.utilities.logs.audit.ContentRelatedActivityLog;
import com.renrevia.model.utilities.logs.audit.ContentWorkflowActivityLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.components.CancelConfirmationPage;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.tasks.TaskFactory;
import com.renrevia.services.tasks.events.CreateContentChangedTask;
import com.renrevia.services.tasks.events.CreateTranslationTask;
import com.renrevia.services.tasks.events.CreateWorkflowTask;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentTextXmlParser;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORedirect;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

/**
 * This class is used to to display the version information about content and
 * to allow users to publish/unpublish individual versions.
 * <p>
 * Admin page for reviewing one content text held in contentWrapper. The list helpers below cache
 * their results on this page instance, so a new page is built whenever the wrapper changes.
 * <p>
 * When it is reached from an alias or related-content lookup, contentWrapper holds the candidate,
 * and getOriginalContentWrapper() holds the record being linked.
 */
public class ContentReview extends AdminListPage  implements IWrappedBasePage, INavigationForm, IDeletableContentContainer, ICancelableContentContainer
{
    /**
     * Three-state cache for canTranslate(): null until first worked out, then the boxed answer, so
     * the channel is asked only once per page.
     */
    private Boolean _canTranslate = null;
    /**
     * Extra switch set through setDisableRating; disableRating() also turns rating off for the
     * content owner whatever this flag holds.
     */
    private boolean _disableRating = false;
    /**
     * Set once messageCount() has walked the child tree, so later renders do not add to
     * _messageCount a second time.
     */
    private boolean _hasCalculatedChilds = false;

    /**
     * Holds the last result of isMasterPublisher(), which works the answer out again on every call
     * rather than reading this field first.
     */
    private Boolean _isMasterPublisher = null;

    /**
     * Set true by approve, rejectAction and requestTranslationAction when fail4Comments is set,
     * and cleared at the start of each of them.
     */
    public boolean commentsFailed;

    private boolean showChanges = false;

    public ContentReview( WOContext context) {
        super(context);

    }

    /**
     * When true, approve, rejectAction and requestTranslationAction do nothing but set
     * commentsFailed and return this page; no method in this class assigns it.
     */
    public boolean fail4Comments;

    /**
     * Written by isUserHasValidView(): set true while checking and left true whenever the user
     * shares no view with the latest version.
     */
    public boolean viewPermissionError = false;
    
    /**
     * Set only by useBlankDisplayWrapper together with the ClearWrapper frame name.
     */
    public boolean isInPlaceEditing = false;

    /**
     * Set on pages opened for a version that is not the latest; cancelAction then goes back
     * through returnToLatestVersion.
     */
    public boolean isViewingOlderVersion = false;
    
    public boolean launchPreviewPopup = false;

    /**
     * Set by requestTranslationAction when no target locale was checked; cleared at the start of
     * that action.
     */
    public boolean noTargetLocaleError = false;

    public boolean notificationDateError;

    /**
     * Set by previewAction when no stylesheet was chosen and cleared at the start of each preview
     * attempt.
     */
    public boolean stylesheetError = false;

    /**
     * Set when the text cannot be updated (check out, edit, create-and-publish, approve, or an
     * IllegalStateException while unpublishing); resetErrorMessageFlags clears it with the other
     * action flags.
     */
    private boolean notUpdateableError = false;

    /**
     * Localized message loaded once by getNotUpdateableErrorMsg; the other ...ErrorMsg fields
     * below follow the same lazy pattern.
     */
    private String notUpdateableErrorMsg = null;

    /**
     * Set by revertAction when ContentHelper throws IMRuntimeException.
     */
    private boolean notRevertableError = false;

    private String notRevertableErrorMsg = null;

    /**
     * Set by revertAction when the text carries attachments judged invalid against the configured
     * upload format.
     */
    private boolean notRevertableCausedByInvalidAttachmentError = false;

    private String notRevertableCausedByInvalidAttachmentErrorMsg = null;
    
    /**
     * Set by the publish actions when publishing throws IMRuntimeException.
     */
    private boolean notPublishableError = false;

    private String notPublishableErrorMsg = null;
    
    /**
     * Set by approveAction when the text has invalid attachments, in place of advancing the
     * workflow.
     */
    private boolean notApprovableError = false;

    private String notApprovableErrorMsg = null;
    
    /**
     * Contains the message regarding the effectivity date change outside the chain of versions of
     * the docText.
     */
    private IMEffectivityDateWarning effectivityDateWarning = null;
    
    /**
     * Running total of descendants found by traverseChildren; it is only complete after
     * messageCount() has set _hasCalculatedChilds.
     */
    private int _messageCount = 0;
    
    /**
     * Row index of the localization request being rendered; clearLocalizationScript embeds it
     * after '*' so processForm can pick the request back out.
     */
    public int currentRequestIndex = 0;

    /**
     * Row index of the history entry being rendered; rowColorForHistory alternates styles on its
     * parity.
     */
    public int historyIndex = 0;

    // Index of current reject object.
    public int indexForReject = 0;

    /**
     * Result holder for userStepDifference(), which recomputes and overwrites it on each call.
     */
    private Integer _userStepDifference = null;

    private static final String _className = "ContentReview";

    /**
     * Default CSS class; ownerCCSClass starts with it before ownerName() decides between "column"
     * and "warning".
     */
    private static final String normalClass = "column";

    private static final String highlightedClass = "legend";

    /**
     * Holder id captured by isContentCheckedOut(); checkedOutByUser() resolves it lazily, and the
     * check-in and check-out actions null it with the resolved user so both are fetched again.
     */
    private String _chechedOutById = null;

    /**
     * Comment typed on the page; passed to workflow approval and rejection, to translation history
     * through localeRequestComments' sibling field, and written by addComment.
     */
    private String _nextVersionComments;

    /**
     * Cached localized title built from the channel name on first render.
     */
    private String _pageTitle = null;

    /**
     * Last priority display name computed by priority(); also the value returned when that method
     * fails.
     */
    private String _priority = null;

    /**
     * Cached localized reject label shared by every rejection step.
     */
    private String _rejectToString = null;

    /**
     * Overwritten by each getCurrentVersion() call with the current text's printable version.
     */
    private String currentVersion = "";

    /**
     * Null until ownerName() runs; then either the owner's name or the unassigned label for the
     * rest of the page's life.
     */
    private String ownerName = null;

    /**
     * CSS class that goes with ownerName: "column" when the owner record exists, "warning"
     * otherwise.
     */
    private String ownerCCSClass = normalClass;

    /**
     * Seeded from the session's stored tab selection as a string when the page is built;
     * setTabValue writes numeric changes back to the session.
     */
    private String tabValue = super.cvSession().getContentReviewTabSelection() +"";

    protected String aliasItemText;

    public String aCategory;

    public String aUserGroup;

    public String aView;

    /**
     * Name of the frame component the page renders inside; useBlankDisplayWrapper swaps it to
     * ClearWrapper.
     */
    private String displayWrapper = "ContentReviewPageWrapper";

    /**
     * Free text appended after " - " to the history comment of a translation request; cleared
     * after a successful request.
     */
    public String localeRequestComments = null;

    /**
     * Case link of the row being rendered; getCaseText and getCaseIncident read it.
     */
    private CaseLink caseLink = null;

    /**
     * Related content of the row being rendered or chosen; deleteAction,
     * goToReferencedRelatedContent and canActiveUserViewRelatedContent all act on it.
     */
    public Content relContent;

    /**
     * Shared by dateDisplay, historyStatusDisplay and the previous-step getters;
     * getContentHistory() overwrites it with the newest history record each time it runs.
     */
    public ContentHistory aContentHistory;

    public ContentHistory aHistory;

    /**
     * Request to be cleared; processForm fills it from localizationRequests() using the index that
     * follows '*' in the action string.
     */
    public ContentLocaleRequest contentLocaleRequest = null;

    /**
     * Cached default metric of the content, fetched once by defaultMetric().
     */
    public ContentMetrics defaultMetric = null;

    /**
     * Channel preview of the row being rendered; previewUrl builds its address.
     */
    public ContentPreviewUrl previewObject = null;

    /**
     * Recommendation of the row being rendered; the title, status and image getters read it.
     */
    public ContentRecommendation recommendation = null;

    /**
     * Cached published text for the current locale; cleared after publish, unpublish and
     * create-and-publish so the next read fetches it again.
     */
    private ContentText _currentPublishedContentText = null;

    /**
     * Set through setLatestContentText on pages opened for an older or pending version;
     * returnToLatestVersion and moreVersionHistoryAction test it.
     */
    private ContentText latestContentText = null;

    private ContentText olderContentText = null;

    /**
     * Alias row being rendered; goToReferencedAlias opens it.
     */
    protected ContentText aliasesItem;

    /**
     * Localized peer chosen on the page; viewLocalizedPeerAction loads it into the wrapper.
     */
    public ContentText aLocalizedPeer;

    /**
     * Text chosen for preview; previewAction puts it into the shared wrapper.
     */
    public ContentText aPreviewContentText;

    /**
     * Version row being rendered by currentVersionDisplayText.
     */
    public ContentText contentTextVersion  = null;
    
    /**
     * Revision row being rendered by getRevisionName.
     */
    public ContentText iteratorForRevision   = null;    
    
    /**
     * Revision the user picked for comparison; revisionChanged and sideBySideDisplay fall back to
     * getOlderContentText when it is null.
     */
    public ContentText requestedRevision = null;

    /**
     * Preset by useWrapper to the current text; changeDisplayedVersion loads whatever the user
     * picked into the wrapper.
     */
    public ContentText selectedContentTextVersion = null;

    public ContentText selectedPreviewContentText;

    /**
     * Array containing the pending document versions.
     */
    public NSArray<ContentText> pendingContentTexts = null;

    /**
     * Temporary place holder for iterating over the list in the repeat to get the display.
     */
    public ContentText aPendingContentText = null;

    /**
     * Object containing all the information for display for this contentText version.
     * Must be set before any action runs; every action reads the content and current text from it.
     */
    public ContentWrapper contentWrapper;

    public ContentWrapper cw = null;

    /**
     * Deep copy of the document after token scanning, built by doScan; it is the uncloned document
     * when scanning fails.
     */
    public Document clonedDocument = null;

    public Document mergedDocument = null;

    /**
     * Search results page this page was opened from; cancelAction and searchResults return to it
     * when set.
     */
    private RenreviaSearchResults inqSearch = null;

    /**
     * Locale row being rendered; latestContentTextForLocale, translateAction, showTranslateButton
     * and viewsMatches all key on it.
     */
    public Locale aLocale;

    /**
     * Locale row of the request list; get/setRequestLocaleCheck bind its checkbox.
     */
    public Locale requestLocale = null;

    /**
     * Channel metric tags sorted by localized name, cached by channelMetricTags().
     */
    private NSArray _channelMetricTags = null;

    /**
     * Custom metrics of the content, cached by customMetrics().
     */
    private NSArray _contentMetrics = null;

    /**
     * Site locales minus the content's base locale, cached by localeList().
     */
    private NSArray _localeList = null;

    /**
     * Active localization requests, cached until resetLocalizationParmeters clears them.
     */
    private NSArray _localizeRequests = null;

    /**
     * Sorted channel previews, cached by previewArray().
     */
    private NSArray _previewArray = null;

    /**
     * Recommendations fetched once by recommendationList().
     */
    private NSArray _recommendationList = null;

    /**
     * Rejection targets of the current step in descending order, cached by rejectionSteps().
     */
    private NSArray _rejectionSteps = null;

    /**
     * Workflow steps in sort order, cached by workflowStepList().
     */
    private NSArray _steps = null;

    /**
     * Selected security tags without the null tag, cached by userGroups().
     */
    private NSArray _userGroups = null;

    /**
     * Case links of the content; caseLinks() fetches them lazily and setCaseLinks can replace
     * them.
     */
    private NSArray caseLinks = null;

    /**
     * Latest text per locale that the user may view, cached by latestVersionsForAllLocales().
     */
    private NSArray latestVersionsForAllLocales = null;

    /**
     * Rebuilt on each aliases() call: first the aliasing contents, then their latest texts.
     */
    protected NSArray aliases;

    /**
     * Views (sites) of the current text, set by useWrapper.
     */
    public NSArray siteArray;

    /**
     * Locales offered for translation requests, cached until resetLocalizationParmeters clears
     * them.
     */
    private NSMutableArray _availableLocalesForRequest = null;
    
    /**
     * Request handler paths already seen by invokeAction; it grows by one entry per request for
     * the page's life.
     */
    public NSMutableArray cacheArray = new NSMutableArray();

    /**
     * Locales checked for a translation request; null until the first checkbox is ticked.
     */
    public NSMutableArray selectedRequestLocales = null;

    /**
     * Priority lookup object to display name, filled by priority().
     */
    private NSMutableDictionary contentTable = new NSMutableDictionary();

    /**
     * Custom metrics keyed by tag, built once by customMetricDict().
     */
    private NSMutableDictionary metricDict = null;

    /**
     * Workflow step to localized name, filled by stepName(); approveToMaxStepLabel only reads it,
     * so it finds names only for steps stepName() has already rendered.
     */
    private NSMutableDictionary nameTable = new NSMutableDictionary();

    /**
     * Reject step to label, filled by rejectName().
     */
    private NSMutableDictionary rejectDict = new NSMutableDictionary();

    /**
     * Fire date computed by getNotificationFireDate or set by setNotificationFireDate;
     * changeNotificationTime hands it to the editing page.
     */
    protected NSTimestamp notificationFireDate;

    /**
     * Site row being rendered by siteName().
     */
    public Site aSite;

    /**
     * Stylesheet row being rendered by stylesheetDisplay().
     */
    public Stylesheet aStylesheet;

    /**
     * Stylesheet chosen for preview; previewAction refuses to continue without it.
     */
    public Stylesheet selectedPreviewStylesheet;

    /**
     * Content tag row being rendered by contentTagName().
     */
    public Tag aContentTag;

    /**
     * Security tag row being rendered by securityTagName().
     */
    public Tag aSecurityTag;

    /**
     * Metric tag row being rendered; the custom metric getters look it up in customMetricDict().
     */
    public Tag metricTag = null;

    /**
     * User resolved from _chechedOutById; fetched at most once per holder id.
     */
    private UserInformation _checkedOutByUser = null;

    /**
     * Page to go back to when hiding a diff; setNoChangesPage keeps only the first page it is
     * given.
     */
    private WOComponent noChangesPage = null;

    /**
     * Page the back action returns to; actions that build a new review page pass it along.
     */
    private WOComponent retPage = null;

    private WOComponent returnPage = null;

    /**
     * Previous request, compared by invokeAction and passed to the related-content search.
     */
    public WORequest lastRequest = null;

    /**
     * Highest-ordered step the user holds, cached once found by maxStepForUser().
     */
    private WorkflowStep _maxStepForUser = null;

    /**
     * Chosen rejection target; rejectAction fills it itself when only one target exists.
     */
    private WorkflowStep currentReject = null;

    /**
     * Step row being rendered by stepName, wfClassName and wfImageName.
     */
    public WorkflowStep workflowStep = null;

    /**
     * Open task whose assignee userAssigned() reports, cached once a named assignee is found.
     */
    private WorkflowTask assignedWorkflowTask = null;

    /**
     * Root RESPONSE schema attribute for the channel, cached by rootSchemaAttribute().
     */
    private XMLSchemaAttribute _rootAttribute = null;

    /**
     * Cached publish-option helper; getPublishLogicUtil rebuilds it when its inputs change and
     * clearOnPublishOrUnpublish drops it.
     */
    private PublishLogicUtil publishLogicUtil;

    /**
     * When true, disableViewPublishLink disables the link to the published version.
     */
    private boolean isGSRPreview = false;
    
    /**
     * Same limit as the literal 300 that recommendationList passes to the fetch.
     */
    private static final int RECOMMENDATION_FETCH_SIZE = 300;
    
    public int currentRecommendationIndex = 0;
    
    public int currentContentMetricIndex = 0;
    
    /**
     * Same strings that getImageTitleForRecommendationHistory uses literally as resource keys.
     */
    private static final String IMAGE_TOOTIP_COMPLETED = "COMPLETED";
    private static final String IMAGE_TOOTIP_REJECTED = "REJECTED";
    private static final String IMAGE_TOOTIP_NEW = "NEW";                  

    /**
     * Set on pages built by revisionChanged and compareVersions; the has... getters treat null as
     * nothing to show, while the compare getters, leftLowerThanRight and contentDiffViewComponent
     * need it set.
     */
    private ContentVersionComparator.ContentDiffDetails diffDetails;

    /**
     * Result of the last canActiveUserViewRelatedContent() call.
     */
    public boolean canViewRelatedContent = false;

    /**
     * Must run before rendering: it swaps the frame to ClearWrapper and marks in-place editing.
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
        // Takes the schema's content section name for the active locale when the channel has a
        // schema owner.
        String result = null;
        if (this.contentWrapper.schemaOwner() != null) {
            result = this.contentWrapper.schemaOwner().contentSection(
                super.activeLocale());
        }
        // Blank names count as missing, so a section named "   " also falls back to the site-wide
        // resource.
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
        // Same fallback rule as contentSectionName, applied to the metadata section.
        String result = null;
        if (this.contentWrapper.schemaOwner() != null) {
            result = this.contentWrapper.schemaOwner().metaSection(
                super.activeLocale());
        }
        // Null or whitespace-only names fall back to SITEWIDE_METADATA_SECTION.
        if (result == null || result.trim().equals("")) {
            result = super.getLocalizedResource("SITEWIDE_METADATA_SECTION");
        }
        return result;
    }

    /**
     * Overrides action dispatch to suppress repeated requests; repeats are detected by request
     * handler path.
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
        // Without a request nothing can be compared, so found stays false and the action runs.
        if (context().request() != null) {

            if (logger.isDebugEnabled()) {
                logger.debug("request handler path - "
                    + context().request().requestHandlerPath());
            }
            // Any earlier occurrence of the path counts, not only the last one: paths A, B, A
            // suppress the second A.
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
            // A path equal to the previous request, such as a browser reload, is also a repeat.
            if (this.lastRequest != null
                && this.lastRequest.requestHandlerPath().equals(
                    context().request().requestHandlerPath())) {
                if (logger.isDebugEnabled()) {
                    logger
                        .debug("Last request was the same - Must have been reloaded");
                }
                found = true;
            }
            // The current request is recorded only after the checks, so it affects later calls
            // only.
            this.lastRequest = context().request();
            this.cacheArray.addObject(this.lastRequest.requestHandlerPath());
        }

        // The help marker matches when its saved value equals this element's sender ID, ignoring
        // case; the add-content marker is a plain session flag.
        String contextUri = context().senderID();
        String savedUriForHelp = (String) cvSession().objectForKey("HelpWasClicked");
        Boolean savedUriForAddContent = (Boolean) cvSession().objectForKey("AddContentClicked");
        boolean invokedByHelpButton = savedUriForHelp != null && savedUriForHelp.equalsIgnoreCase(contextUri);
        boolean invokedByAddContentButton = savedUriForAddContent != null && savedUriForAddContent;

        // Both markers are removed on every path, so each one lets through at most one repeated
        // request.
        if (!found) {
            cvSession().removeObjectForKey("HelpWasClicked");
            cvSession().removeObjectForKey("AddContentClicked");
            return super.invokeAction(arg0, arg1);
        } else {
            // A repeat still runs when it came from the help or add-content button.
            if (found && (invokedByHelpButton || invokedByAddContentButton)) {
                cvSession().removeObjectForKey("HelpWasClicked");
                cvSession().removeObjectForKey("AddContentClicked");
                return super.invokeAction(arg0, arg1);
            }
            cvSession().removeObjectForKey("HelpWasClicked");
            cvSession().removeObjectForKey("AddContentClicked");
            // Null suppresses the repeated action and redisplays the page.
            return null;
        }
    }

    /**
     * Whether the content entry field is displayed for the current schema.
     */
    public boolean displayContentEntry() {
        // Defaults to showing the field when there is no wrapper or no schema owner.
        boolean result = true;
        if (this.contentWrapper != null
            && this.contentWrapper.schemaOwner() != null) {
            result = this.contentWrapper.schemaOwner()
                .showContentEntryField();
        }

        return result;
    }

    /**
     * Defaults to showing the metadata field when there is no wrapper or no schema owner.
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

    public ContentText currentPublishedContentText()
    {
        // Only a non-null result is cached, so a text with no published version is looked up again
        // on each call.
        if (this._currentPublishedContentText == null)
        {

            // Looks up by the current text's own locale, so a page showing a localized peer gets
            // that locale's published text.
            this._currentPublishedContentText = this.contentWrapper.contentText()
                .content().currentDisplayContentText( this.contentWrapper.contentText().locale(),
                                                      true);
        }
        return this._currentPublishedContentText;
    }
    
    /**
     * Only tested for null by returnToLatestVersion and moreVersionHistoryAction; the latter also
     * loads it back into the wrapper.
     */
    public void setLatestContentText( ContentText myContent)
    {
        this.latestContentText = myContent;
    }

    /**
     * Returns the label to use for the checkin/clear checkout button on the
     * content review page.
     */
    public String checkInLabel() {
        // Returns a resource key, not text: check in for the checkout holder, clear checkout for
        // anyone else, including when nothing is checked out.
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
        // Side effect: stores the holder id for checkedOutByUser(); when the text is not checked
        // out the previous id is left as it was.
        boolean isCheckedOut = this.contentWrapper.contentText().isCheckedOut();
        if (isCheckedOut) {
            this._chechedOutById = this.contentWrapper.contentText()
                .checkedOutById();
        }
        return isCheckedOut;
    }

    /**
     * Needs a channel that allows checkout and a text-level permission for the active user.
     */
    public boolean showCheckInOrOut() {
        boolean result = this.contentWrapper.channelAllowsCheckedOut()
            && this.contentWrapper.contentText()
                .canCheckInOrCheckOutThisContentTextInstance(
                    super.activeUser());
        // If result is true for the checkin/checkout button, then we need to
        // also verify the user may perform the current workflow step
        if (result) {
            // The step test applies only when the channel restricts editing to current-step
            // holders; otherwise the first test alone decides.
            WorkflowStep currentStep = getCurrentWorkflowStep();
            if (currentStep != null && restrictEditingToCurrentStepOnly()) {
	        // Make sure user has permission to perform this step.
	        result = userCanPerformStep(currentStep);
            }
        }
        return result;
    }

    public boolean showClearCheckOut() {
        // Admins, the checkout holder, or a user with the channel privilege; && binds tighter than
        // ||, so the holder test is one term.
        return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()
                || checkedOutByUser() != null
                && checkedOutByUser().equals(super.activeUser())
                || hasRolePrivilegeForClearCheckOut();
    }

    /**
     * Check if the user has role privilege to clear checkout on the content's channel.
     */
    private boolean hasRolePrivilegeForClearCheckOut() {
        // Walks every role and privilege of the active user looking for a clear-checkout grant on
        // this content's channel.
        NSArray securityRoles = super.activeUser().securityRoles();
        boolean result = false;
        if( securityRoles != null && securityRoles.count() > 0 ) {
            int securityRoleSize = securityRoles.count();
            for ( int i = 0; i < securityRoleSize; i++ ) {
                SecurityRole securityRole = (SecurityRole) securityRoles.objectAtIndex(i);
                NSArray securityRolePrivileges = securityRole.securityRolePrivileges();
                // Default administrator roles, web-based roles and roles without privileges are
                // skipped.
                if( !securityRole.isDefaultAdministratorRole() && !securityRole.isWebBased() && securityRolePrivileges != null && securityRolePrivileges.count() > 0 ) {
                    int privilegeSize = securityRolePrivileges.count();
                    for( int ii = 0; ii < privilegeSize; ii++ ) {
                        SecurityRolePrivilege securityRolePrivilege = (SecurityRolePrivilege) securityRolePrivileges.objectAtIndex(ii);
                        // A privilege counts only when it belongs to this content's channel and
                        // its system value is CLEAR_CHECK_OUT.
                        if( contentWrapper.contentText().content().contentChannel().equals(securityRolePrivilege.contentChannelPrivilege().contentChannel())
                            && (securityRolePrivilege.contentChannelPrivilege().privilege().systemValue().equals(
                                        "CLEAR_CHECK_OUT"))) {
                        	result = true;
                        	// The break leaves only the inner loop; the outer loop keeps scanning
                        	// roles but result stays true.
                        	break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public UserInformation checkedOutByUser() {
        // Returns null until isContentCheckedOut() has stored an id; a failed fetch is logged and
        // leaves it null.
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
     * Depends on checkedOutByUser(), so it is false until isContentCheckedOut() has recorded a
     * holder.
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
        // The checkout is saved at once so it is stored before the latest version is reindexed.
        this.contentWrapper.contentText().checkOutContent(super.activeUser());
        super.defaultEditingContext().saveChanges();
        // reindex the content so the Search App and Lucene Index knows about
        // the
        // new locked content
        LuceneIndexerConsumer.indexContentTextRecord(this.contentWrapper
            .contentText().latestVersionContentText());
    }

    public WOComponent checkOutAction() {
        WOComponent nextPage = null;

        // A text the user cannot update only sets notUpdateableError; null then redisplays this
        // page with the error.
        if (this.contentWrapper.contentText().isUpdateable(super.activeUser()))
        {
            try {
                // Already checked out, or a channel without checkout, makes this a no-op apart
                // from clearing the cached holder.
                if ( this.contentWrapper.channelAllowsCheckedOut()
                    && !this.contentWrapper.contentText().isCheckedOut())
                {
                    // check out the content because the user clicked the
                    // checkout button
                    this.checkOutContent();                
                }
                // Clearing both holder fields makes the next isContentCheckedOut and
                // checkedOutByUser pair fetch the holder again.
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
                // On a database failure a Message page is shown whose link returns to this page.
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

    public WOComponent checkInAction() {
        WOComponent nextPage = null;
        try {
            // No updateability test here; through processForm the check-in is allowed only when
            // showCheckInOrOut() is true.
            this.contentWrapper.contentText().checkInContent();
            super.defaultEditingContext().saveChanges();
            // reindex the content so the Search App and Lucene Index know
            // that it has been checked in
            LuceneIndexerConsumer.indexContentTextRecord(this.contentWrapper
                .contentText().latestVersionContentText());
            // Clearing the holder fields makes the page read the checkout state again on the next
            // render.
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

    public NSArray availablePreviewContentTexts() {
        // The current text comes first, then its localized peers; if fetching the peers fails the
        // list holds only the current text.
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
        // Asks the security provider about the canViewMessage rule for this page name.
        return CVSecurityProvider.authorize(super.cvSession(), "ContentReview",
            "canViewMessage");
    }

    /**
     * Returns to the latest version of the ContentText instance
     */

    public WOComponent returnToLatestVersion() {
        WOComponent nextPage = null;
        // Any failure, including page creation, falls back to ContentHome.
        try {
            nextPage = pageWithName("ContentReview");
            // latestContentText is only tested for null; the latest version itself is taken from
            // the current text.
            if (this.latestContentText != null) {
                ContentWrapper returnToLatestContentWrapper = new ContentWrapper();
                returnToLatestContentWrapper
                    .setContentText(this.contentWrapper.contentText()
                        .latestVersionContentText());
                // Sets ContentSearchResults as the new page's previous page, so cancelling from it
                // goes to search results.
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

	
	/**
	 * The confirmation page built by confirmPublish calls back into this method, so a "yes" answer
	 * here publishes instead of cancelling and, when publishing succeeds, reopens a fresh review
	 * page on the same wrapper.
	 */
	public WOComponent cancelAction()
		{
		// publishAction returns null on success, so any non-null result (an error page, or this
		// page with an error flag) is shown as it is.
		if (contentWrapper.isYesClickForPublish())
			{
			WOComponent publishResult = publishAction();
			if (publishResult != null)
				{
				return publishResult;
				}
			// A fresh page is built so cached lists and the publish helper start over after
			// publishing.
			ContentReview page = (ContentReview) pageWithName("ContentReview");
			page.useWrapper(contentWrapper);
			return page;
			}

		WOComponent nextPage = null;
		// The branches below are tried in order and the first match wins: search results, a
		// success URL, an older version, a revert, the inbox, a recommendation flow, a GSRList
		// return page, the previous page, then ContentHome.
		String successUrl = (String) ((CVSession) session()).objectForKey("successurl");
		if (inqSearch != null)
			{
			// The tab marker is replaced so the search tab is shown on return.
			session().removeObjectForKey("CURRENTTABVALUE");
			session().setObjectForKey("goSearchHome", "CURRENTTABVALUE");
			nextPage = (WOComponent) inqSearch;
			}
		else if (successUrl != null && !successUrl.trim().equals(""))
			{
			// A blank or whitespace-only success URL is ignored and the next branch is tried.
			WORedirect redirect = new WORedirect(context());
			redirect.setUrl(successUrl);
			nextPage = (WOComponent) redirect;
			}
		else if(isViewingOlderVersion)
		    nextPage = returnToLatestVersion();
		else if (contentWrapper.isRevert())
			{
			// A revert view goes back to the version history instead of the previous page.
			nextPage = moreVersionHistoryAction();
			}

		// if we came from the inbox,  return to the inbox
		else if (contentWrapper != null && contentWrapper.returnToInBox() && contentWrapper.previousPage() != null && contentWrapper.previousPage().equalsIgnoreCase("TaskList"))
			{
			session().removeObjectForKey("CURRENTTABVALUE");
			session().setObjectForKey("goInbox", "CURRENTTABVALUE");
			// Only when the wrapper asks to return to the inbox and its previous page is TaskList,
			// ignoring case.
			nextPage = pageWithName(TaskList.class);
			}

		// if we started a recommendation, cancel,  and go back to the recommendation flow
		// note, if we canceled all the way out of editing,  we'll be on the content home page,
		// so we'll still want this logic here,  in case we came from the recommendation flow
		else if (contentWrapper.getRecommendationWrapper() != null)
			{
			// The flow's current page may be a page name or a component; anything else leaves
			// nextPage null.
			Object obj = contentWrapper.getRecommendationWrapper().getCurrentPageFromFlow();
			if (obj instanceof String)
				{
				nextPage = pageWithName((String) obj);
				}
			else if (obj instanceof WOComponent)
				{
				nextPage = (WOComponent) obj;
				}

			// A RecommendedList page is set up again with the saved search results so it shows the
			// same list.
			if (nextPage != null && nextPage.name().endsWith("RecommendedList") && contentWrapper != null && contentWrapper.getSavedSearchResults() != null)
				{
				((RecommendedList) nextPage).init(contentWrapper.getSavedSearchResults());
				}

			// The page is popped from the flow only when one was found, so a failed lookup leaves
			// the flow as it was.
			if (nextPage != null)
				{
				//remove the page from the recommendation flow
				contentWrapper.getRecommendationWrapper().removeObjectFromFlow();
				}

			}
		else if (getRetPage() != null && getRetPage() instanceof GSRList)
			{
			nextPage = getRetPage();
			}
		
		else if (contentWrapper.previousPage() != null && contentWrapper.previousPage().trim().length() > 0)
			{
			// Errors are logged and nextPage keeps whatever was set, possibly null, which
			// redisplays this page.
			try
				{
				// we may have a saved list of previous results
				if (contentWrapper.previousResults() != null)
					{
					// Saved earlier results are restored so the previous page shows what the user
					// had before.
					contentWrapper.setContentSearchResults(contentWrapper.previousResults(), false);
					}

				// go to the page we clicked from.
				nextPage = pageWithName(contentWrapper.previousPage());

				// if we went to a new page,  make sure it uses this wrapper.
				if (nextPage instanceof IWrappedBasePage)
					{
					((IWrappedBasePage) nextPage).useWrapper(contentWrapper);

					// if we went to a search results page with no search wrapper,
					// apply the document filter to get to what they intended
					if (nextPage.name().endsWith("ContentSearchResults") && contentWrapper.contentSearchWrapper() == null)
						{
						// A ContentSearchResults page without a search wrapper is replaced by the
						// result of its document filter.
						nextPage = ((ContentSearchResults) nextPage).applyDocumentFilter();
						}
					}

				}
			catch(Exception e)
				{
				ExceptionLogWriter.logException(e, "ContentReview.cancelAction()");
				}
			}
		
		else
			{
			nextPage = pageWithName("ContentHome");
			}
		return nextPage;
		}

	//Methods for processing the presentation of priority as they have to save to the contentTable , other wise the value set to these methods
	//is not reflected in the component.
	public String priority()
		{
		// The cache is keyed by the priority lookup object, so a name already built is returned
		// without asking again.
		try
			{
			_priority = (String) contentTable.objectForKey(contentWrapper.priorityLevel(super.defaultEditingContext()));
			// Only a non-null name is cached, so a missing localization is tried again on each
			// render.
			if (_priority == null && contentWrapper.priorityLevel(super.defaultEditingContext()) != null)
				{
				_priority = contentWrapper.priorityLevel(super.defaultEditingContext()).name(super.activeLocale());
				if(_priority != null)
				contentTable.setObjectForKey(_priority, contentWrapper.priorityLevel(super.defaultEditingContext()));
				}
			}
		catch(Throwable exception)
			{
			// On failure the method returns whatever _priority last held, which may be a stale or
			// null value.
			ExceptionLogWriter.logException(exception,"ContentReview.priority()");
			}
		return _priority; 
		}

	public boolean contentChannelHasRelatedContent()
		{
		boolean result = false;

		// False when there is no wrapper or schema owner.
		result = (contentWrapper != null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().channelHasRelatedContent());

		return result;
		}

	public boolean contentChannelHasWorkflow()
		{
		boolean result = false;

		// False when there is no wrapper or schema owner.
		result = (contentWrapper != null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().hasWorkflow());

		return result;
		}

	public String contentTagName()
		{
		// Tags are shown in the content's language; the user's active locale is used only when the
		// text has no locale.
		Locale contentLocale = null;

		if (contentWrapper != null && contentWrapper.contentText() != null)
			{
			contentLocale = contentWrapper.contentText().locale();
			}

		if (contentLocale == null)
			{
			contentLocale = super.activeLocale();
			}

		// aContentTag must be bound by the tag repetition before this is called.
		return aContentTag.displayName(contentLocale);
		}

	public boolean isBaseLocale()
		{
		// Needs a wrapper with a current text.
		return contentWrapper.contentText().isBaseLocale();
		}

	public ContentText latestContentTextForLocale()
		{
		// Keyed by the repeated aLocale, so it must be called while that binding is set.
		return latestContentTextForLocaleInLocalCache(contentWrapper.contentText().content(), aLocale);
		}

	/**
	 * Keys are content guid followed by locale guid; null results are stored too, so a missing
	 * translation is not fetched again during this page's life.
	 */
	private Map<String, ContentText> _contentLocaleCache = new HashMap<String, ContentText>();

	private ContentText latestContentTextForLocaleInLocalCache(Content contentValue, Locale localeValue)
		{
		// Keys are plain concatenations, e.g. content guid "C1" with locale guid "L2" gives
		// "C1L2".
		String cacheKey = contentValue.guid() + localeValue.guid();
		ContentText cachedValue = null;
		if (_contentLocaleCache.containsKey(cacheKey))
			{
			cachedValue = _contentLocaleCache.get(cacheKey);
			}
		else
			{
			try
				{
				// On a database error nothing is cached, so the same pair is fetched again on the
				// next call, and null is returned now.
				cachedValue = contentValue.latestContentTextForLocale(localeValue);
				_contentLocaleCache.put(cacheKey, cachedValue);
				}
			catch(CVDatabaseException e)
				{
				super.logException(e);
				}
			}

		return cachedValue;
		}

	public NSArray localeList()
		{
		// A failure is logged and leaves the cache null, so the next call tries again.
		if (_localeList == null)
			{
			try
				{
				// The site's locales are copied into a new mutable array so removing the base
				// locale leaves the site's list untouched.
				NSMutableArray siteLocaleList = new NSMutableArray(super.activeSite().availableLocales());
				// don't include the base locale
				siteLocaleList.removeObject(contentWrapper.contentText().content().locale());

				_localeList = siteLocaleList;

				}
			catch(Throwable exception)
				{
				ExceptionLogWriter.logException(exception,"ContentHostoryList.localeList() ");
				}
			}
		return _localeList;
		}
	
	public boolean showTranslate()
		{
		// True when aLocale has no text yet, i.e. a translation can be started.
		return latestContentTextForLocale() == null;
		}

	
	public boolean showTranslateActions()
		{
		boolean result = true;

		// Revert views never offer translation.
		if (contentWrapper.isRevert())
			{
			result = false;
			}
		// Also hidden while another user holds the checkout; isContentCheckedOut() here records
		// the holder as a side effect.
		if (result && (contentWrapper.channelAllowsCheckedOut() && isContentCheckedOut() && !isCheckedOutByActiveUser()))
			{
			result = false;
			}

		return result;
		}

	public NSArray userGroups()
		{
		// Built once per page; with no tags the result is an empty array, not null.
		if (_userGroups == null)
			{
			NSMutableArray tmp = new NSMutableArray();
			if (contentWrapper != null && contentWrapper.selectedSecurityTags() != null)
				{
				for (int i = 0; i < contentWrapper.selectedSecurityTags().count(); i++)
					{
					// The null security tag is filtered out so it is not listed as a user group.
					if (!((Tag) contentWrapper.selectedSecurityTags().objectAtIndex(i)).isNullSecurityTag())
						{
						tmp.addObject((Tag) contentWrapper.selectedSecurityTags().objectAtIndex(i));
						}
					}
				}
			_userGroups = tmp;
			}
		return _userGroups;
		}


	public String dateDisplay()
	{ 
	String dateString = "";

    // An entry without a date gives an empty string.
    if (aContentHistory.dateAdded()!= null)
      {
      NSTimestampFormatter formatterObject = 
			  new NSTimestampFormatter(cvSession().activeLocale().dateTimeFormat() + " %Z");
      try 
		      {	    
		     	dateString = formatterObject.format(aContentHistory.dateAdded());		      }
      catch(Throwable e)
		      {
		      // A formatting failure is logged and the empty string returned.
		      ExceptionLogWriter.logException(e,"ContentReview.dateDisplay()");
		      }
      }
    
    return dateString;
	}    
	
	
	
	public Document document()
		{
		// Needs contentWrapper set; doScan clones this document.
		return contentWrapper.document();
		}

	public WOComponent createVersionAndPublish()
		{
		WOComponent nextPage = null;
		try
			{
			IMEffectivityDateWarning warningFromSave = null;
			// An effectivity-date warning is logged and kept, not treated as failure; saving goes
			// on and the new page shows the warning.
			try
			{
				ContentHelper.writeContent((Session)session(), cvSession().defaultEditingContext(), contentWrapper, true, 
						contentWrapper.contentText().locale());
			}
			catch(IMEffectivityDateWarning e)
			{
				logger.warn(e);
				warningFromSave=e;
			}
			
			// write our changes to the database immediately
			super.defaultEditingContext().saveChanges();
			// Dropped so the next read fetches the newly published text.
			_currentPublishedContentText = null;


			// A fresh page gets the same wrapper and return page, and doScan rebuilds its scanned
			// document.
			nextPage = pageWithName(ContentReview.class);
			((ContentReview) nextPage).useWrapper(contentWrapper);
			((ContentReview) nextPage).setRetPage(retPage);
			((ContentReview) nextPage).doScan();
			((ContentReview) nextPage).setEffectivityDateWarning(warningFromSave);
			}
		catch(IMNotUpdateableException e)
			{
			// A text that cannot be updated redisplays this page with notUpdateableError set.
			notUpdateableError = true;
			nextPage = this;
			}
		catch(CVDatabaseException e)
			{
			// Unsaved changes are discarded before the error page is shown.
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);
			dbException.appendLogInfo(
				"ContentReview.createVersionAndPublish()" + ". Failed to createVersionAndPublish content. Values: " + "ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006);
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());

			nextPage = pageWithName(Message.class);
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		return nextPage;
		}
	
	
	public WOComponent confirmPublish()
		{
		// Returns null if the confirmation page cannot be built; the error is logged.
		CancelConfirmationPage nextPage = null;
		
		try
			{
			nextPage = pageWithName(CancelConfirmationPage.class);
			nextPage.useCancelableContentPage(this);
			// Uses the DELETE_MINOR_VERSION message because confirming leads to minor versions
			// being removed.
			nextPage.setCancelConfirmationMessageResourceName("DELETE_MINOR_VERSION");
			nextPage.setContentWrapper(contentWrapper);
			nextPage.useTitle(cvSession().getLocalizedResource("CONFIRM_PUBLISH"));
			}
		catch(Throwable e)
			{
			logger.error(e,e);
			}
			
		return nextPage;
		}

	public WOComponent publishAction()
		{
		WOComponent nextPage = null;
		// Clears earlier action errors so only this attempt's outcome shows.
		resetErrorMessageFlags();
		String fileFormat;
		try
			{
			// check to make sure there isn't any invalid file attachments
			fileFormat = super.cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));
			// Attachments judged invalid against that format stop the publish before anything is
			// written.
			if (ContentWrapper.contentTextHasInvalidAttachment(contentWrapper.contentText(), fileFormat))
				{
				throw new IMInvalidFileAttachmentException("This ContentText cannot be published because it has invalid file attachments " + contentWrapper.contentText());
				}

			
			ContentText ct = contentWrapper.contentText();
			
			// ask for confirmation first when the minor versions to be removed include the latest version
			do{
					// Confirmation is needed only when the channel removes versions and the user
					// has not already confirmed.
					if(contentWrapper.content().contentChannel().isRemoveVersions() && !contentWrapper.isYesClickForPublish())
					{
						// If any minor version that would be removed is the latest version, the
						// user is sent to confirmPublish; nothing has been written yet.
						NSArray recordsToDelete = ContentText.minorVersionsContentTextsForContentAndLocale(super.defaultEditingContext(), ct.content(), ct.locale());
						if(recordsToDelete != null)
						{
							int i = recordsToDelete.count();
							ContentText tmpct;
							// Scans from the last entry down and stops at the first latest version
							// found.
							while(i-- >0)
							{
								tmpct=(ContentText)recordsToDelete.objectAtIndex(i);
								if(tmpct.isLatestVersion())
									return confirmPublish();
							}
						}
					}
					
					break;
				} while(true);					

				
		      
                // The private overload publishes and saves; a null result means the text was left
                // pending rather than live.
                ContentTextPub ctp = publishAction(ct);
				
				// Logs, audits and reindexes after the save, using the latest version of the same
				// text.
				createPublishAfterSaveData(contentWrapper.contentText(),
                        ctp,
                        ct.latestVersionContentText());
				
				// Once the base-locale text is live, its display dates are synchronized through
				// ContentHelper.
				if (ct.isBaseLocale() && ct.isPublished())
					{
                    ContentHelper.synchronizeDisplayStartAndEndDateWithMasterContent(super.defaultEditingContext(),
							((Session) session()).activeSite(), ct.content(), ct);
					}
				
				// Minor versions are removed only in channels that remove versions, after the
				// publish itself.
				if(contentWrapper.content().contentChannel().isRemoveVersions())
					{
					ContentHelper.removeMinorVersions(super.defaultEditingContext(),((Session)session()).activeSite(),
		 		    ((Session)session()).stagingConnectionInfo(),ct);
					}
			// execute a save
			super.defaultEditingContext().saveChanges();
			
			// Pending list and publish helper are dropped so the page shows the new state.
			clearOnPublishOrUnpublish();
			}
		catch(CVDatabaseException dbException)
			{
            // The private publishAction has already saved, so revert only discards changes made
            // after that save.
            super.defaultEditingContext().revert();
			dbException.appendLogInfo(
				"ContentReview.publishAction(). Failed to publish content. Values: " + "ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006);
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());

			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		catch(CVFTPException dbException)
			{
            super.defaultEditingContext().revert();

			dbException.appendLogInfo(
				"ContentReview.publishAction(). Failed to publish ftp files to live directory. Values: " + "ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006);
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());

			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		catch(IMRuntimeException e)
			{
			// Redisplays this page with notPublishableError set.
			notPublishableError = true;
			nextPage = this;
			}
		catch(Exception e)
			{
            super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);
			dbException.appendLogInfo(
				"ContentReview.publishAction(). Failed to publish content. Values: " + "ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006);
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());

			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		return nextPage;
		}

	public WOComponent publishAllVersionsInAllLocalesAction() {
		WOComponent nextPage = null;
		resetErrorMessageFlags();
		try {
			ContentText publishedMasterContentText = null;
			// Texts reported ready to publish in any locale; a null or empty list just saves and
			// clears caches.
			NSArray<ContentText> contentTextArray = contentWrapper.content().readyToPublishContentTextForAllLocales();
			if (logger.isDebugEnabled()) {
				logger.debug("publishAllVersionsInAllLocalesAction(): PUBLISH RECORD COUNT = " + ((contentTextArray != null) ? "" + contentTextArray.size() : "NULL"));
			}
			ContentTextPub ctp;
			if (contentTextArray != null && contentTextArray.count() > 0) {
				for (ContentText ct : contentTextArray) {
					String fileFormat = super.cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));
					// Checked inside the loop, so texts earlier in the list may already be
					// published and saved when a later one fails.
					if (ContentWrapper.contentTextHasInvalidAttachment(ct, fileFormat))
						throw new IMInvalidFileAttachmentException("This ContentText has invalid file attachments ");
					ctp = publishAction(ct);
					createPublishAfterSaveData(ct, ctp, ct.latestVersionContentText());
					if (ct.isBaseLocale() && ct.isPublished()) {
						// The last base-locale text that ends up live is kept for one date
						// synchronization after the loop.
						publishedMasterContentText = ct;
					}
				}
			}
			if (publishedMasterContentText != null) {
				ContentHelper.synchronizeDisplayStartAndEndDateWithMasterContent(super.defaultEditingContext(), ((Session) session()).activeSite(), publishedMasterContentText.content(), publishedMasterContentText);
			}
			// Saves any remaining changes, such as the synchronized dates.
			super.defaultEditingContext().saveChanges();

			clearOnPublishOrUnpublish();
		}
		catch (CVDatabaseException dbException) {
			super.defaultEditingContext().revert();
			dbException.appendLogInfo("ContentReview.publishAllVersionsInAllLocalesAction(). Failed to publish content. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
		}
		catch (CVFTPException dbException) {
			super.defaultEditingContext().revert();

			dbException.appendLogInfo("ContentReview.publishAllVersionsInAllLocalesAction(). Failed to publish ftp files to live directory. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
		}
		catch (IMRuntimeException e) {
			// Revert, then redisplay this page with notPublishableError set.
			super.defaultEditingContext().revert();
			notPublishableError = true;
			nextPage = this;
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);

			dbException.appendLogInfo("ContentReview.publishAllVersionsInAllLocalesAction(). Failed to publish content. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
		}
		return nextPage;
	}

	public WOComponent unPublishAllVersionsInAllLocalesAction() {
		WOComponent nextPage = null;
		String debugMessage = "ContentReview.unPublishAllVersionsInAllLocalesAction()";
		resetErrorMessageFlags();
		try {
			Content content = contentWrapper.content();
			// get all pending/published records
			NSArray<ContentText> ppList = content.allPublishedOrPendingContentTexts();

			// With nothing to unpublish the caches are left as they are and null redisplays the
			// page.
			if (ppList != null && ppList.count() > 0) {
				// true selects the all-locales follow-up: every index entry for the content is
				// dropped and each locale's latest text is reindexed.
				unpublish(ppList, debugMessage, true);
				try {
					// A null locale removes the live resources of the whole content; a failure is
					// only logged.
					CVFTPHelper.removeLiveContentResourceDirectory(super.cvSession(), content, null);
				}
				catch (Exception e) {
					logger.error("ERROR: in " + debugMessage, e);
				}
				clearOnPublishOrUnpublish();
			}
		}
		catch (CVDatabaseException dbException) {
			super.defaultEditingContext().revert();
			// handleException builds the Message page and marks the error as an unpublish failure.
			nextPage = handleException(dbException, debugMessage);
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);
			nextPage = handleException(dbException, debugMessage);
		}
		return nextPage;
	}
	
	public WOComponent publishAllVersionsInThisLocaleAction() {
		WOComponent nextPage = null;
		resetErrorMessageFlags();
		try {
			ContentText publishedMasterContentText = null;
			// Only texts of the current text's locale.
			NSArray<ContentText> contentTextArray = contentWrapper.content().readyToPublishContentTextForLocale(contentWrapper.contentText().locale());
			if (logger.isDebugEnabled()) {
				logger.debug("publishAllVersionsInThisLocaleAction(): PUBLISH RECORD COUNT = " + ((contentTextArray != null) ? "" + contentTextArray.size() : "NULL"));
			}
			if (contentTextArray != null && contentTextArray.count() > 0) {
				ContentTextPub ctp;
				for (ContentText ct : contentTextArray) {
					// The format is read again for each text, and the loop stops at the first
					// invalid attachment.
					String fileFormat = super.cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));
					if (ContentWrapper.contentTextHasInvalidAttachment(ct, fileFormat))
						throw new IMInvalidFileAttachmentException("This ContentText has invalid file attachments ");
					ctp = publishAction(ct);
					createPublishAfterSaveData(ct, ctp, ct.latestVersionContentText());
					if (ct.isBaseLocale() && ct.isPublished()) {
						// Remembers the base-locale text if it ends up live, for date
						// synchronization after the loop.
						publishedMasterContentText = ct;
					}
				}
			}
			if (publishedMasterContentText != null) {
				ContentHelper.synchronizeDisplayStartAndEndDateWithMasterContent(super.defaultEditingContext(), ((Session) session()).activeSite(), publishedMasterContentText.content(), publishedMasterContentText);
			}
			super.defaultEditingContext().saveChanges();
			clearOnPublishOrUnpublish();
		}
		catch (CVDatabaseException dbException) {
			super.defaultEditingContext().revert();
			dbException.appendLogInfo("ContentReview.publishAllVersionsInThisLocaleAction(). Failed to publish content. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			// Unlike the all-locales action, errors here go through detailedErrorPage with this
			// page as the return target.
			nextPage = detailedErrorPage(this, exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()), exceptionHandler.userMessage(super.activeLocale()));
		}
		catch (CVFTPException dbException) {
			super.defaultEditingContext().revert();

			dbException.appendLogInfo("ContentReview.publishAllVersionsInThisLocaleAction(). Failed to publish ftp files to live directory. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = detailedErrorPage(this, exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()), exceptionHandler.userMessage(super.activeLocale()));
		}
		catch (IMRuntimeException e) {
			super.defaultEditingContext().revert();
			notPublishableError = true;
			nextPage = this;
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);

			dbException.appendLogInfo("ContentReview.publishAllVersionsInThisLocaleAction(). Failed to publish content. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = detailedErrorPage(this, exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()), exceptionHandler.userMessage(super.activeLocale()));
		}
		return nextPage;
	}

	private ContentTextPub publishAction(ContentText ctToPublish) throws CVDatabaseException, CVFTPException {
		ContentTextPub ctp = null;

		// publishRecord returns the live publication record, or null when the text is left
		// pending.
		ctp = ctToPublish.publishRecord(true, true);

		if (ctp != null) {
			// A live publish writes publish history and copies resources from another version into
			// the live area.
			ContentHelper.writeHistoryForPublish(super.defaultEditingContext(), ctToPublish, super.activeUser(), "", null);
			CVFTPHelper.saveLiveContentResourceAsCopyFromAnotherVersion(super.cvSession(), ctToPublish, ctp);

			//anonymous event to notify content creator of publishing
			if (!ctToPublish.owner().equals(super.activeUser())) {
				CreateContentChangedTask.postEvent(ctToPublish, super.cvSession().mailInfo(), super.activeSite());
			}
		}
		else {
			// A pending result writes pending-publish history instead.
			ContentHelper.writeHistoryForPendingPublish(super.defaultEditingContext(), ctToPublish, super.activeUser(), "", null);
		}

		// Saves per text, so bulk callers commit each publish as they go.
		super.defaultEditingContext().saveChanges();
		return ctp;
	}

	private void resetErrorMessageFlags() {
		// Clears the five action error flags; stylesheetError, noTargetLocaleError and
		// commentsFailed are reset by their own actions.
		notUpdateableError = false;
		notRevertableError = false;
		notPublishableError = false;
		notApprovableError = false;
		notRevertableCausedByInvalidAttachmentError = false;
	}

	private void createPublishAfterSaveData(ContentText ctToPublish, ContentTextPub ctp, ContentText latestVersionContentText) {
		// Dropped so the next read fetches the new published text.
		_currentPublishedContentText = null;
		if (ctp != null) {
			// Action code 3 is logged for a live publish and 4 for a pending one, each with the
			// matching audit entry.
			ContentLog.createLogForIDAndAction(ctToPublish.content().guid(), ctToPublish.locale(), contentWrapper.schemaOwner(), super.activeSite(), 3);
			//audit: content text published
			ContentActivityLog.logPublishContent(ctToPublish);
		}
		else {
			ContentLog.createLogForIDAndAction(ctToPublish.content().guid(), ctToPublish.locale(), contentWrapper.schemaOwner(), super.activeSite(), 4);
			//audit: content text pending published
			ContentActivityLog.logPublishPendingContent(ctToPublish);
		}

		//reindex the latest version since  we could mark a pending version as published
		LuceneIndexerConsumer.indexContentTextRecord(latestVersionContentText);
		if (ctp != null) {
			// Only a live publish has a publication record to index.
			LuceneIndexerConsumer.indexISearchableRecord(ctp);
		}
	}


	private String unPublishContentText(ContentText ct) throws CVDatabaseException {
		if (logger.isDebugEnabled()) {
			logger.debug("unpublishing content text with locale = " + ct.locale().localeDesc() + " : " + ct.version());
		}
		// save the guid for later when we need to delete indexes
		String liveguid = ct.content().guid();
		// unpublish this contentText version
		ct.unpublishThisVersion();
		ContentHelper.writeHistoryForUnPublish(super.defaultEditingContext(), ct, super.activeUser(), "");
		//audit: content text unpublished
		ContentActivityLog.logUnpublishContent(ct);
		return liveguid;
	}

	private void createUnPublishAfterSaveData(String liveguid, boolean unpublishedLive, ContentText latestVersionContentText) {
		// Logs action code 2 for the content with no locale.
		ContentLog.createLogForIDAndAction(liveguid, null, contentWrapper.schemaOwner(), super.activeSite(), 2);
		// Only when a live version was removed is the cache dropped and the locale entry deleted,
		// using a key built from the wrapper's current text rather than from liveguid.
		if (unpublishedLive) {
			_currentPublishedContentText = null;
			String keyToUse = LuceneIndexerConsumer.createDeleteKey(contentWrapper.contentText());
			LuceneIndexerConsumer.deleteIndexesForLocalizedGuids(new NSArray(keyToUse), super.activeSite(), false);
		}

		//we need to reindex the ContentText record always since the version could have been changed
		//  (pub could have been unpublished and set to a pending state).  There will be only one old
		//  index(or none if there never was a published version) and one freshly indexed record
		LuceneIndexerConsumer.indexContentTextRecord(latestVersionContentText);
	}

	private void createUnPublishAfterSaveDataWhenUnpublishedInAllLocales(String liveguid) {
		// Same log entry as the single-locale case, but every index entry for the content guid is
		// deleted.
		ContentLog.createLogForIDAndAction(liveguid, null, contentWrapper.schemaOwner(), super.activeSite(), 2);
		_currentPublishedContentText = null;
		LuceneIndexerConsumer.deleteIndexesForContentGuids(new NSArray(liveguid), super.activeSite(), false);
		//we need to reindex the latest version of all contentTexts for this content record
		// so that if we save any Pendings, or any other versions, they will be recorded as such
		// in the new index
		try {
			// Each locale's latest text is reindexed; a failure is logged and the remaining texts
			// are skipped.
			NSArray allContentTexts = ContentText.latestContentTextInAllLocales(contentWrapper.contentText().content());
			if (allContentTexts != null) {
				for (int i = 0; i < allContentTexts.count(); i++) {
					ContentText ct = (ContentText) allContentTexts.objectAtIndex(i);
					LuceneIndexerConsumer.indexContentTextRecord(ct);
				}
			}
		}
		catch (Exception e) {
			logger.error(e, e);
		}
	}

	public WOComponent unPublishAction() {
		WOComponent nextPage = null;
		String debugMessage = "ContentReview.unPublishAction()";
		resetErrorMessageFlags();
		try {
			ContentText contentText = contentWrapper.contentText();
			//get some flags from current state of contentText
			boolean contentTextWasPending = contentText.isPending();
			boolean contentTextWasPublished = contentText.isPublished();
			// get the guid that might need to be deleted from the search engine
			// don't remove the published contentTextPub from the pdf directory if you are canceling a pending
			String liveguid = unPublishContentText(contentText);
			// Saved before the index and resource follow-up so those act on the stored state.
			super.defaultEditingContext().saveChanges();

			if (liveguid != null) {
				// contentTextWasPublished decides whether the locale's index entry is deleted.
				createUnPublishAfterSaveData(liveguid, contentTextWasPublished, contentText.latestVersionContentText());
			}
			if (! contentTextWasPending) {
				// removeLiveContentResourceDirectory chooses between removing the whole content
				// directory and only this locale's.
				removeLiveContentResourceDirectory(contentText);
			}
			clearOnPublishOrUnpublish();
		}
		catch (CVDatabaseException dbException) {
			super.defaultEditingContext().revert();
			nextPage = handleException(dbException, debugMessage);
		}
		catch (IllegalStateException e) {
			// An IllegalStateException from unpublishing is reported as not updateable and
			// redisplays this page.
			super.defaultEditingContext().revert();
			notUpdateableError = true;
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);
			nextPage = handleException(dbException, debugMessage);
		}
		return nextPage;
	}

	
	public WOComponent unPublishAllVersionsInThisLocaleAction() {
		WOComponent nextPage = null;
		String debugMessage = "ContentReview.unPublishAllVersionsInThisLocaleAction()";
		resetErrorMessageFlags();
		try {
			Content content = contentWrapper.content();
			ContentText contentText = contentWrapper.contentText();
			// get all pending/published records for locale
			NSArray<ContentText> ppList = content.allPublishedOrPendingContentTextsForLocale(contentText.locale());

			if (ppList != null && ppList.count() > 0) {
				// false selects the per-locale follow-up, which deletes the locale's index entry
				// only if one of the texts was live.
				unpublish(ppList, debugMessage, false);
				// Resources are removed here even when every unpublished text was only pending.
				removeLiveContentResourceDirectory(contentText);
				clearOnPublishOrUnpublish();
			}
		}
		catch (CVDatabaseException dbException) {
			super.defaultEditingContext().revert();
			nextPage = handleException(dbException, debugMessage);
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);
			nextPage = handleException(dbException, debugMessage);
		}
		return nextPage;
	}
	
	private void unpublish(NSArray<ContentText> contentTextList, String debugMessage, boolean unpublishAllLocales) throws CVDatabaseException {
		if (logger.isDebugEnabled()) {
			logger.debug(debugMessage + ": UNPUBLISH RECORD COUNT = " + ((contentTextList != null) ? "" + contentTextList.size() : "NULL"));
		}
		boolean contentTextWasPublished = false;
		boolean unpublishedAtLeastOne = false;
		ContentText contentText;
		if (contentTextList != null && contentTextList.count() > 0) {
			// Walks the list from the last entry to the first.
			int i = contentTextList.count();
			while (i > 0) {
				i--;
				contentText = contentTextList.objectAtIndex(i);
				if (logger.isDebugEnabled()) {
					logger.debug(debugMessage + ": Removing version with Locale: " + contentText.locale().localeDesc() + " : " + contentText.version());
				}

				// Remembers whether any text was live before it was unpublished.
				if (! contentTextWasPublished && contentText.isPublished()) {
					contentTextWasPublished = true;
				}

				// The returned guid is not used; the content guid from the wrapper is used after
				// the save.
				unPublishContentText(contentText);
				unpublishedAtLeastOne = true;
			}
		}
		// Saves even when the list was empty.
		super.defaultEditingContext().saveChanges();
		if (unpublishedAtLeastOne) {
			
			String liveguid = contentWrapper.content().guid();
			if (unpublishAllLocales) {
				createUnPublishAfterSaveDataWhenUnpublishedInAllLocales(liveguid);
			}
			else {
				// Uses the latest version of the wrapper's current text for reindexing.
				createUnPublishAfterSaveData(liveguid, contentTextWasPublished, contentWrapper.contentText().latestVersionContentText());
			}
		}
	}

	private void removeLiveContentResourceDirectory(ContentText currentContentText) throws CVDatabaseException {
		// Non-base locales are checked for a version that is still published; localeList() leaves
		// out the base locale, which is checked separately.
		boolean publishedLocaleFound = false;
		NSArray<Locale> localeList = localeList();
		int localeListCount = localeList.count();
		for (int j = 0; ! publishedLocaleFound && j < localeListCount; j++) {
			if (currentContentText.getPublishedVersionForLocale(localeList.objectAtIndex(j)) != null) {
				publishedLocaleFound = true;
			}
		}
		// No published version anywhere removes the whole content directory; otherwise only this
		// text's locale directory goes. Unpublishing French while the English base stays live
		// removes only the French directory.
		if ((currentContentText.getPublishedVersionForLocale(currentContentText.content().locale()) == null) && ! publishedLocaleFound) {
			try {
				CVFTPHelper.removeLiveContentResourceDirectory(super.cvSession(), currentContentText.content(), null);
			}
			catch (Exception e) {
				// Failures are logged and never stop the unpublish.
				logger.error(e, e); //if it can't delete, it's not very important.
			}
		}
		else {
			try {
				CVFTPHelper.removeLiveContentResourceDirectory(super.cvSession(), currentContentText.content(), currentContentText.locale());
			}
			catch (Exception e) {
				logger.error(e, e); //if it can't delete, it's not very important.
			}
		}
	}
	
	private WOComponent handleException(CVDatabaseException dbException,
			String debugMessage) {
		// Shared by the unpublish actions; it logs with error number 3007 and returns a Message
		// page linking back here.
		WOComponent nextPage = null;
		dbException.appendLogInfo(debugMessage +  ". Failed to publish content. Values: ContentWrapper: "
				+ contentWrapper);
		dbException.setErrorNumber(3007); // unpublish
		ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
		exceptionHandler.logException(cvSession().defaultEditingContext());
		nextPage = pageWithName("Message");
		((Message) nextPage).useTitle(exceptionHandler.resourceForKey(
				"CONTENT_SAVE_TITLE", super.activeLocale()));
		((Message) nextPage).useMessage(exceptionHandler
				.userMessage(super.activeLocale()));
		((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey(
				"PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
		return nextPage;
	}


    //  ##################################  Publishing-related methods/actions
    public boolean showUnPublishAllVersionsInAllLocalesButton()
                throws CVDatabaseException {
        // The master-publisher test comes first because the helper's all-locale methods throw
        // IllegalStateException for other users; the catch turns that into a hidden button.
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
        // Shown only to master publishers on a major version (minor 0) when another locale has
        // something publishable.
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
        // With one site locale or fewer there can be no other locale, so the helper is not asked.
        NSArray locales = this.activeSite().availableLocales();
        boolean rv = false;
        if ( locales != null && locales.count() > 1 ) {
            rv = this.getPublishLogicUtil().hasAtLeastOnePublishableContentTextInLocaleOtherThanCurrentLocale();
        }
        return rv;
    }

    private boolean unPublishAllVersionsInAllLocalesButtonCheck()
                throws CVDatabaseException {
        // Needs a helper built for a master publisher; otherwise it throws IllegalStateException.
        return this.getPublishLogicUtil().hasPublishedOrPendingInAtLeastOneLocaleOtherThanCurrentLocale();
    }

    private ContentReview.PublishLogicUtil getPublishLogicUtil()
                throws CVDatabaseException {
        // Rebuilt when the master-publisher answer, the content or the text differs by identity;
        // isMasterPublisher() is asked again on each check.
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

    private void resetPublishLogicUtil() {
        // Forces the next getPublishLogicUtil call to rebuild from the database.
        this.publishLogicUtil = null;
    }

    public boolean showPublishAllVersionsInThisLocaleButton()
                throws CVDatabaseException {
        try {

            // Non-master publishers get false here because the helper method throws
            // IllegalStateException for them.
            return this.getPublishLogicUtil().hasAtLeastOnePublishableContentTextInTheCurrentLocale();

        }
        catch ( IllegalStateException e ) {
            return false;
        }
    }

    public boolean showUnPublishAllVersionsInThisLocaleButton()
                throws CVDatabaseException {
        try {

            // Needs a published or pending major version and more than one such version in its
            // locale.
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
        // Works in both helper modes, since both fill the current-locale list.
        return this.getPublishLogicUtil().hasMoreThanOnePublishedOrPendingInCurrentLocale();
    }

    //  ##################################  Edit-related methods/actions
    public boolean isUserHasValidView() {
        // Starts true and is cleared only on a match, so every false return, including errors and
        // null lists, leaves it set.
        viewPermissionError = true;
        try {
            NSArray<Site> contentViewList = contentWrapper.contentText().latestVersionContentText().views();
            NSArray<Site> sites = activeUser().views(true);

           if ( contentViewList != null && sites != null ) {
               for ( Site contentView : contentViewList ) {
                   // One shared site between the text's views and the user's views is enough.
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

        // A text the user cannot update only sets notUpdateableError and redisplays.
        if ( contentWrapper.contentText().isUpdateable(super.activeUser()) ) {
            // Clears change and file trackers left from an earlier edit of the same wrapper.
            contentWrapper.clearTracker();
            contentWrapper.clearExistingFilesTracker();
            try {
                session().setObjectForKey("goContentHome", "CURRENTTABVALUE");
                contentWrapper.setPreviousPage("ContentReview");
                // Checks the content out for the editor when the channel uses checkout and nobody
                // holds it.
                if ( contentWrapper.channelAllowsCheckedOut()
                       && !contentWrapper.contentText().isCheckedOut() ) {

                    checkOutContent();
                    // Records on the wrapper that this action took the checkout.
                    contentWrapper.setCheckOutContent(true);
                }
                // Starts change tracking and drops earlier uploads before the XMLForm page takes
                // the wrapper.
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
                // Other failures are only logged; nextPage stays null unless XMLForm was already
                // built.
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
        // aContentHistory must be bound by the history repetition.
        return aContentHistory.descLookupCode().name(super.activeLocale());
    }

    public boolean isPublishedOrPendingContentText() {
        // False when there is no wrapper or text.
        return (this.contentWrapper != null
                   && this.contentWrapper.contentText() != null
                   && (this.contentWrapper.contentText().isPublished()
                          || this.contentWrapper.contentText().isPending()));
    }

    public WOComponent moreVersionHistoryAction() {
        WOComponent nextPage = this.pageWithName("ContentHistoryList");
        // When leaving a revert view, the wrapper is pointed back at the latest text and the
        // revert flag cleared before the history page gets it.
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
        // Built once from the channel name in the active locale.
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
            // Reset on every attempt so only the current attempt's result shows.
            stylesheetError = false;
            // Without a chosen stylesheet only stylesheetError is set, and null redisplays this
            // page.
            if ( selectedPreviewStylesheet != null ) {
                nextPage = pageWithName("ContentPreview");
                // The chosen text replaces the shared wrapper's current text, which every page
                // holding this wrapper will see.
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

        if ( logger.isDebugEnabled() ) {
           logger.debug("ACTION CHOICE " + actionChoice);
        }
        if ( actionChoice != null ) {
            // An action may carry an index after '*': "clearLocalizationRequest*2" gives the
            // action clearLocalizationRequest and index 2; a '*' in first place is not split.
            if ( actionChoice.indexOf("*") > 0 ) {
                String indexString = actionChoice.substring(actionChoice.indexOf("*") + 1);
                actionChoice = actionChoice.substring(0, actionChoice.indexOf("*"));

                if ( indexString != null && !indexString.trim().equals("") ) {
                   // A suffix that is not a number makes parseInt throw NumberFormatException out
                   // of this method.
                   indexToUse = Integer.parseInt(indexString);
                }
            }
            actionChoice = actionChoice.trim();
            // Authorization runs before dispatch; a refused action gets the invalid-request page.
            if ( !isUserAuthorizedForAction(actionChoice) ) {
                nextPage = invalidRequestPage();
                return nextPage;
            }
            // Cancelling is allowed before the view check, so users without a view can always
            // leave.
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
                // Another user's checkout turns an edit into a preview with notUpdateableError
                // set.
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
                if ( indexToUse != -1 ) {
                    // The index from the action string picks the request out of
                    // localizationRequests(); without one, contentLocaleRequest keeps its bound
                    // value.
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
        // Unknown or null choices return null, which redisplays the page.
        return nextPage;
    }

    public WOComponent openWorkflowTask() {
        WOComponent ret = null;
        try {
            // Opens the first open task for the text; null when there is none or on error.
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
        // Defaults to the localized UNASSIGNED text; showAssignToMeButton compares against the
        // same text.
        String ret = super.getLocalizedResource("UNASSIGNED");
        // Once a task with an assigned name is found it is cached, and later calls read its
        // current status name directly.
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
                // Errors return null rather than the default text.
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
            // Needs a current step and the inherited right to assign tasks.
            if ( currentStep != null && super.canAssignTasksToCurrent() ) {
                // Shown only when the user can perform the current step and the assigned name
                // is the localized "UNASSIGNED" text that userAssigned() gives an unassigned task, ignoring case.
                if (this.userCanPerformStep(currentStep) &&
                        super.getLocalizedResource("UNASSIGNED").equalsIgnoreCase(this.userAssigned())) {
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

        autoAssignTask();
        // Null redisplays this page after the assignment.
        return null;
    }

    public void autoAssignTask() {

        try {
            // Uses the latest workflow task of the text.
            Task wfTask = Task.latestWorkflowTaskForContentText(this.defaultEditingContext(),
                                                                contentWrapper.contentText());
            if (wfTask != null) {
                // A new status with code 1 replaces the current one, and priority is then set to
                // 0.
                TaskStatus ts = this.assignTaskToCurrentUser(wfTask, super.activeUser(), 1);
                ts.setPriority(new Integer(0));
                TaskFactory.generateAssignedNotificationForTask(wfTask, super.mailInfo(), super.activeUser(), null);
            }
            // Saves even when no task was found.
            super.defaultEditingContext().saveChanges();
        }
        catch (Exception e) {
            logger.error (e,e);
        }
    }

    private TaskStatus assignTaskToCurrentUser(Task t, UserInformation userToUse, int status) {
        // A new status record replaces the old one, copying its priority and comments; the task
        // must already have a status, since its priority is read.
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

        // Admins may always perform the step; others are checked against the text's current step.
        if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
            canPerform = true;
        }
        else {
            WorkflowStep currentStep = this.contentWrapper.contentText().workflowStep();
            canPerform = this.userCanPerformStep(currentStep);
        }
        return canPerform;
    }

    private boolean userCanPerformStep(WorkflowStep suspect) {
        NSArray stepsForUser = null;
        // Admins pass for any step, including null.
        if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
            return true;
        }
        stepsForUser = super.activeUser().workflowStepsForUser();

        if (stepsForUser != null) {
            // The user's steps go into a set for the membership test; a null step is never
            // contained, so non-admins get false.
            NSSet lineup = new NSSet(stepsForUser);
            if (lineup.containsObject(suspect)) {
               return true;
            }
        }

        return false;
    }

	/* *******************************************
	 *  revertAction
	 *******************************************/
	public WOComponent revertAction()
	{
		WOComponent nextPage = null;
		// Clears earlier action errors so only this attempt's outcome shows.
		resetErrorMessageFlags();
		try{
			String fileFormat=(super.cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT")));
			
			// Invalid attachments stop the revert before ContentHelper is called.
			if(ContentWrapper.contentTextHasInvalidAttachment(contentWrapper.contentText(),fileFormat)){
				throw new IMInvalidFileAttachmentException("This ContentText cannot be updated because it has invalid file attachments "+latestContentText.documentID());
			}
			// ContentHelper writes the reverted version and returns a new wrapper, which a fresh
			// review page displays.
			ContentWrapper newWrapper = ContentHelper.writeRevertedContentText(super.session().defaultEditingContext(), (Session)super.session(), contentWrapper);
			nextPage = super.pageWithName("ContentReview");
			((IWrappedBasePage)nextPage).useWrapper(newWrapper);
		}
		catch(CVFTPException ftpException){
			ftpException.appendLogInfo("ContentReview.revertAction(). FTP Issue Failed to save the settings for the content. Values: ContentWrapper: " + contentWrapper);
			ftpException.setErrorNumber(3005);
			ExceptionHandler exceptionHandler = new ExceptionHandler(ftpException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = super.pageWithName("Message");
			((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE",super.activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			// The FTP error link returns to a fresh review page built on the wrapper as it was
			// before the revert.
			WOComponent returnPage = super.pageWithName("ContentReview");
			((ContentReview)returnPage).useWrapper(this.contentWrapper);
			((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("CONTENT_REVIEW_RETURNTEXT", super.activeLocale()), returnPage);
		}
		catch (IMInvalidFileAttachmentException imifae) {
			notRevertableCausedByInvalidAttachmentError=true;
			nextPage=this;
		}
		catch (IMRuntimeException e){
			notRevertableError=true;
			nextPage=this;
		}
		catch (CVException e){
			e.appendLogInfo("ContentReview.processForm() [REVERT]. Failed to save reverted ContentText. Values: ContentWrapper: "+contentWrapper);
			e.setErrorNumber(3001);
			ExceptionHandler exceptionHandler=new ExceptionHandler(e);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage=super.pageWithName("Message");
			((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE",super.activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT",super.activeLocale()),this);
		}
		return nextPage;
	}
	
	/* *******************************************
	 *  rootSchemaAttribute
	 *******************************************/
    public XMLSchemaAttribute rootSchemaAttribute()
    {
        // Cached after the first success; a failure is logged and the next call tries again.
        if (_rootAttribute == null)
        {
            try
            {
                _rootAttribute = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(cvSession().defaultEditingContext(), "RESPONSE", this.contentWrapper.schemaOwner());
            }
            catch(Exception e)
            {
                //There was a problem grabbing the root attribute
                ExceptionLogWriter.logException(e, "ContentReview.workflowRoleName()");
            }
        }
        return _rootAttribute;
    }
	
	public String securityTagName(){
		// aSecurityTag must be bound by the security tag repetition.
		return this.aSecurityTag.displayName(super.activeLocale());
	}
	
	// The document is not used by this page, so setting it does nothing
	public void setDocument(Document value){}
	
    public boolean showLocalizeButton(){
    	// Only major versions (minor 0) can be localized, and only by users who may translate.
    	return (this.contentWrapper.contentText().minorVersion().intValue() == 0 && this.canTranslate());
    }
	
    public boolean showPublishButtons(){
    	// Publish buttons appear only on major versions for users allowed to publish this text.
    	return (this.contentWrapper.contentText().minorVersion().intValue() == 0 && this.canPublishContent());
    }
    
    public boolean showWorkFlowBox(){
    	// The workflow box needs a minor version that is in a workflow step and a user who holds
    	// its locale or is an admin.
    	return (this.userHasLocale() && this.contentWrapper.contentText().minorVersion().intValue() != 0 && this.contentWrapper.contentText().workflowStep() != null);
    }
	
    public boolean showPutInWorkflowButton(){
    	// Offered for a modifiable minor version in a workflow channel that has not yet entered a
    	// step.
    	return (this.canModifyContent() && this.contentChannelHasWorkflow() && this.contentWrapper.contentText().minorVersion().intValue() > 0 && contentWrapper.contentText().workflowStep() == null && contentWrapper.contentText().isUpdateable(super.activeUser()));
    }
    
	public String siteName(){
		// aSite must be bound by the site repetition.
		return this.aSite.displayName(super.activeLocale());
	}
	
	public boolean sitesExist(){
		// True only with at least one view set by useWrapper.
		return (this.siteArray != null && this.siteArray.count() > 0);
	}
	
	/* *******************************************
	 *  stylesheetDisplay
	 *******************************************/
	public String stylesheetDisplay()
	{
		// aStylesheet must be bound by the stylesheet repetition.
		return this.aStylesheet.name(super.activeLocale());
	}
	
	/****************************************************************
	  * stylesheetsExist()
	  ****************************************************************/
	public boolean stylesheetsExist()
	{
		// False unless the wrapper's schema has at least one stylesheet.
		return	(	this.contentWrapper!=null			&&
					this.contentWrapper.xmlSchema()!=null &&
					this.contentWrapper.xmlSchema().stylesheets()!=null	&&
					this.contentWrapper.xmlSchema().stylesheets().count()>0
				);			
	}

	/****************************************************************
	  * translateAction()
	  ****************************************************************/
	public WOComponent translateAction(){		
		// Any failure is logged and null redisplays this page.
		WOComponent nextPage = null;
		
		try{	
			nextPage = super.pageWithName("ContentLocalizeForm");
			// default to the "latest version" content text for the specified locale if it exists
			ContentText ctToLocalize = this.latestContentTextForLocale();
			// The source is the latest text of the locale the destination was based on, or the
			// current text when that cannot be found.
			ContentWrapper sourceContentWrapper = this.determineDefaultSourceWrapper(ctToLocalize);
			
			((IWrappedBasePage)nextPage).useWrapper(sourceContentWrapper);
			((ContentLocalizeForm)nextPage).setDesinationLocale(this.aLocale);
			((ContentLocalizeForm)nextPage).setLatestVersion(true);
			((ContentLocalizeForm)nextPage).setDestinationContentText(ctToLocalize);
		}
		catch(Throwable t){
			logger.error("ContentReview.translateAction()", t);
		}
		return nextPage;	}
	
	/****************************************************************
	  * determineDefaultSourceWrapper()
	  ****************************************************************/
	private ContentWrapper determineDefaultSourceWrapper(ContentText ctToLocalize){
		// find the content text version if it exists for the 
		// locale the given content text is based on
		ContentText basedContentText = null;
		// Only a destination with a non-empty based-locale id is matched against other locales.
		if(ctToLocalize != null && null != ctToLocalize.basedLocaleID() && !"".equals(ctToLocalize.basedLocaleID())){
			// latestVersionsForAllLocales() is called to fill the cache, then the field is read
			// directly; it holds only texts the user may view, so an unviewable source falls back
			// to the current text.
			for (int i=0; this.latestVersionsForAllLocales() != null && i<this.latestVersionsForAllLocales.count(); i++){
				ContentText ct = (ContentText)this.latestVersionsForAllLocales.objectAtIndex(i);
				// Locale ids are compared ignoring case, e.g. "EN" matches "en".
				if(ct.localeID().equalsIgnoreCase(ctToLocalize.basedLocaleID())){
					basedContentText = ct;
					break;
				}
			}
		}
		ContentWrapper sourceContentWrapper = new ContentWrapper();
		
		try{
		// A new wrapper is always returned; if setting the text fails, the error is logged and the
		// wrapper stays empty.
		if(basedContentText != null)
			sourceContentWrapper.setContentText(basedContentText);
		else
			sourceContentWrapper.setContentText(this.contentWrapper.contentText());
		}
		catch (CVDatabaseException e){
			logger.error("ContentReview.", e);
		}
		return sourceContentWrapper;
	}

	
	/****************************************************************
	  * translateSideBySide()
	  ****************************************************************/
	public WOComponent translateSideBySide(){
		WOComponent nextPage = null;
		
		try{			
			// Selects the content tab for the editor page.
			session().setObjectForKey("goContentHome", "CURRENTTABVALUE");
			nextPage = super.pageWithName("ContentLocalizeForm");
			// set the sourceWrapper
			ContentWrapper sourceContentWrapper = this.determineDefaultSourceWrapper(this.contentWrapper.contentText());
			((IWrappedBasePage)nextPage).useWrapper(sourceContentWrapper);
			((ContentLocalizeForm)nextPage).setDesinationLocale(this.contentWrapper.contentText().locale());
			((ContentLocalizeForm)nextPage).setLatestVersion(true);
			// pass it on to the translator
			((ContentLocalizeForm)nextPage).setDestinationContentText(this.contentWrapper.contentText());
			((ContentLocalizeForm)nextPage).setRequestIsFromTranslatedVersion(true);
			((ContentLocalizeForm)nextPage).setReturnToTransaltedVersion(this);
		}
		catch (CVDatabaseException t){
			logger.error("Exception in ContentReview.translateSideBySide()", t);
		}
		return nextPage;
	}
	
	public boolean showTranslateSideBySide(){
		// Offered only on non-base locales and only when showTranslateButton() passes.
		return !this.isBaseLocale() && this.showTranslateButton();
	}
		
	/****************************************************************
	  * useWrapper
	  ****************************************************************/
	public void useWrapper(EOBaseWrapper value){
		// Values that are not ContentWrapper are ignored.
		if(value instanceof ContentWrapper)
		{
			contentWrapper = (ContentWrapper)value;
			
			// doScan runs only when the wrapper has a document; otherwise clonedDocument keeps its
			// previous value.
			if(this.document() != null)
				this.doScan();
			// Preselects the current text so changeDisplayedVersion starts from it.
			this.selectedContentTextVersion = contentWrapper.contentText();
			this.siteArray = this.contentWrapper.contentText().views();
			
		}
	}
	
	public void setIsViewingOlderVersion(boolean value){
		// Set by pages that build this one for an older version.
		this.isViewingOlderVersion = value;
	}
	
	public boolean disableViewPublishLink(){
		// Disabled when the page already shows the published text or is in GSR preview.
		return (	(this.currentPublishedContentText() != null  && this.currentPublishedContentText().equals(this.contentWrapper.contentText())) || this.isGSRPreview());
	                  
	}

	public WOComponent viewPublishedAction(){
		WOComponent nextPage = null;
		
		try{
			// May be null when the locale has no published text.
			ContentText publishedContentText = this.currentPublishedContentText();
			ContentWrapper publishedContentWrapper = new ContentWrapper();
			nextPage = super.pageWithName(ContentReview.class);
			
			// A published version that is not the latest opens as a revert view, and
			// latestContentText gets a non-null value so cancelling returns to the latest version.
			if(!this.contentWrapper.contentText().latestVersionContentText().equals(publishedContentText)){
				publishedContentWrapper.setIsRevert(true);
				((ContentReview)nextPage).setIsViewingOlderVersion(true);
				((ContentReview)nextPage).setLatestContentText(publishedContentText);
			}
			publishedContentWrapper.setPublishedContentText(publishedContentText,super.defaultEditingContext());
			((ContentReview)nextPage).useWrapper(publishedContentWrapper);
		}
		catch (CVDatabaseException dbException){
			ExceptionLogWriter.logException(dbException,"ContentReview.viewPublishedAction():  unable to set ContentText into wrapper for viewing published contentText");
		}
		
		return nextPage;
	}

	/* *******************************************
	 *  allowedSitesForActiveUser
	 *******************************************/
	//returns the allowed sites for the active user
	private NSArray allowedSitesForActiveUser()
	{
		// Null when the session cannot supply the sites; the error is logged.
		NSArray _siteArray = null;
		try
		{
			_siteArray = super.cvSession().allowedSitesForActiveUser();
		}
		catch(Throwable exception)
		{
			ExceptionLogWriter.logException(exception, "ContentReview.allowedSitesForActiveUser()");
		}
		return _siteArray;
	}
	
	public WOComponent relatedContentAction(){
		WOComponent nextPage = null;
		try{
			// Current search results are kept as previous results so cancelling from the list
			// brings them back.
			this.contentWrapper.setPreviousResults(contentWrapper.contentSearchResults());
			nextPage = (ContentSearchResults) super.pageWithName("ContentSearchResults");
			
			//Use the related content instead of the results
			NSArray contentList = contentWrapper.contentText().content().relatedContents();
			NSArray relatedContentTextList = null; 
			
			// The list stays null when there is no related content; texts are limited to the
			// user's allowed sites and active locale.
			if(contentList != null && contentList.count() > 0)
				relatedContentTextList = ContentText.contentTextListForContentListAndLocaleAndSites(super.cvSession().defaultEditingContext(), contentList, allowedSitesForActiveUser(), super.activeLocale());
			
			((ContentSearchResults)nextPage).useWrapperForRelatedContent(this.contentWrapper, relatedContentTextList);
		}
		catch (CVDatabaseException dbException){
			dbException.appendLogInfo("ContentReview.relatedContentAction() Unable to fetch contenTextList for content list.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
		}
		catch (Throwable exception){
			ExceptionLogWriter.logException(exception, "ContentReview.relatedContentAction() Unable to fetch contenTextList for content list.");
		}
		return nextPage;
	}

	public WOComponent addRelatedContentAction(){
		WOComponent nextPage = null;
		
		try{
			nextPage =(ContentFind) super.pageWithName("ContentFind");
		
			// A new wrapper flagged for the related-content lookup keeps this wrapper as the
			// original record to link to.
			ContentWrapper useit = new ContentWrapper();
			useit.setSchemaOwner(this.contentWrapper.schemaOwner());
			useit.setLookingForRelatedContent(true);
			useit.setContentText(contentWrapper.contentText());
			useit.setOriginalContentWrapper(this.contentWrapper);
			((ContentFind)nextPage).useWrapper(useit);
			((ContentFind)nextPage).setRelatedContentFlag(true);	
		}
		catch(Throwable exception){
			ExceptionLogWriter.logException(exception, "ContentReview.relatedContentAction() Unable to fetch contenTextList for content list.");
			return null;
		}
		
		return nextPage;
	}
	
	/******************
	* messageCount()
	*****************/
	public int messageCount(){
		// count the child messages once and cache the result
		Content content =  contentWrapper.contentText().content();
		// Counts every descendant, not only direct children: a parent with two children, one of
		// which has three children, gives 5.
		if (!_hasCalculatedChilds)
		{
            traverseChildren(content);
            _hasCalculatedChilds = true; 
		}
        return _messageCount;
	}
	
    /* *******************************************
     *   traverseChildren
     *******************************************/
    private void traverseChildren(Content parentContent){
    	// Depth-first walk over child content, visiting each child list from its last entry to its
    	// first.
    	try{
    		NSArray childList = parentContent.childList();
    		Content nextChild = null;
    		
    		if(childList != null){
    			for(int i = childList.count(); i > 0; i--){
    				nextChild = (Content)childList.objectAtIndex(i-1); 
    				
    				if(nextChild != null){
    					// Each non-null child adds one before its own children are counted.
    					_messageCount++;
    					//Recursive call
    					this.traverseChildren(nextChild);
    				}
    			}
    		}
    	}
    	catch(Exception e){
    		// An error reading one node's children is logged at that node, and counting goes on
    		// with its siblings.
    		ExceptionLogWriter.logException(e,"ContentReview.traverseChildren() parentContent="+parentContent);
    	}
    }
    	

	/* *******************************************
	 *  talkBackMessagesAction
	*******************************************/
		public WOComponent talkBackMessagesAction()
	{
		// Null is returned when the talkback channel cannot be fetched.
		ContentTalkBackMessages nextPage = null;
		
		try
		{
			nextPage = (ContentTalkBackMessages) super.pageWithName("ContentTalkBackMessages");
			// The page gets the talkback channel and this text together with the wrapper.
			nextPage.useContentChannelAndContentText(ContentChannel.talkback(super.cvSession().defaultEditingContext()), this.contentWrapper.contentText());
			nextPage.useWrapper(contentWrapper);
		}
		
		catch(CVDatabaseException dbException)
		{
			dbException.appendLogInfo("ContentReview.talkBackMessagesAction() unable to fetch TalkBack ContentChannel");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
		}
		
		return nextPage;
	}
	public WOComponent viewLocalizedPeerAction(){
		WOComponent nextPage = null;
		
		try{
			nextPage = super.pageWithName("ContentReview");
			// The peer replaces the shared wrapper's current text before the new page gets the
			// wrapper.
			this.contentWrapper.setContentText(this.aLocalizedPeer);
			((ContentReview)nextPage).useWrapper(contentWrapper);
		}
		catch (CVDatabaseException dbException){
			ExceptionLogWriter.logException(dbException,"ContentReview.viewLocalizedPeerAction():  unable to set ContentText into wrapper for viewing localized peer");
		}
		
		return nextPage;
	}
	
	public boolean hasTalkbackSubordinate(){
		// first we have to get the ContentChannel
		boolean result = false;
		try{
			// A missing schema owner fails inside the try and gives false.
			ContentChannel cc = this.contentWrapper.schemaOwner();
			result = cc.channelHasTalkBack();
		}
		catch(Throwable dbException){
			ExceptionLogWriter.logException(dbException, "ContentReview.hasTalkbackSubordinate():  unable to determine if ContentChannel has talkbacks");
		}
		return result;
	}
	
	public boolean hasRatingsSubordinate(){
		boolean result = false;
		try{
			ContentChannel cc = this.contentWrapper.schemaOwner();
			// A channel with a rating survey counts as having ratings.
			result = (cc.rating() != null);
		}
		catch(Throwable dbException){
			ExceptionLogWriter.logException(dbException, "ContentReview.hasRatingsSubordinate():  unable to determine if ContentChannel has ratings subordinate");
		}
		return result;
	}
	
	public boolean hasTalkbacksOrRatingsSubordinate(){
		boolean result = false;
		try{
			// Both helpers catch their own errors, so this catch adds a second log only for
			// unexpected failures.
			result = (this.hasTalkbackSubordinate() || this.hasRatingsSubordinate());
		}
		catch(Throwable dbException){
			ExceptionLogWriter.logException(dbException, "ContentReview.hasTalkbacksOrRatingsSubordinate():  unable to determine if ContentChannel has talkbacks or ratings");
		}
		return result;
	}
	
	public boolean hasStartDate(){ return (this.contentWrapper.displayStartDate() != null);}
	public boolean hasEndDate(){return (this.contentWrapper.displayEndDate() != null);}
	public boolean hasReviewDate(){return (this.contentWrapper.displayReviewDate() != null);}

	public String nextVersionComments(){
		// Holds the comment until approve, rejectAction or addComment uses it; addComment clears
		// it afterwards.
		return this._nextVersionComments;
	}
	public void setNextVersionComments(String value){
		this._nextVersionComments = value;
	}

	
    /* ****************************************************************************************
     * workflowStepList()
     *****************************************************************************************/

    ////////////////////return accessor methods for variables used to run workflow list
    public NSArray workflowStepList(){
        // Sorted by sortOrder and cached; a workflow without steps leaves it null, so later calls
        // fetch again.
        if(_steps == null){
            try{
            	NSArray stepArray = this.contentWrapper.getWorkflow().workflowSteps();
            	
            	if(stepArray != null && stepArray.count() > 0){
            		Object orderings[] = {EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareCaseInsensitiveAscending)};
            		_steps=EOSortOrdering.sortedArrayUsingKeyOrderArray(stepArray, new NSArray(orderings));
               }
            }
            catch(Throwable exception){
                ExceptionLogWriter.logException(exception, "ContentWorkflow.workflowSteps():  unable to get a list of Workflow steps for ContentWrapper: " + contentWrapper);
            }
        }
        
        return _steps;
    }
	
	public NSArray rejectionSteps(){
		// Sorted from the highest step down and cached; stays null while the text has no current
		// step.
		if(	_rejectionSteps == null												&& 
				this.contentWrapper != null												&&
				this.contentWrapper.contentText() != null								&&
				this.contentWrapper.contentText().workflowStep() != null
		){
			_rejectionSteps = WorkflowStep.sortWorkflowArrayDescending(this.contentWrapper.contentText().workflowStep().rejectionSteps());
        }
        return _rejectionSteps;
	}
	
    private String rejectToString(){
    	// Loaded once from the session's localized resources.
    	if (this._rejectToString == null)
    	{
	        this._rejectToString = ((CVSession)super.session()).getLocalizedResource("WORKFLOW_REJECTTOSTRING_LABEL");
    	}
        return this._rejectToString;
    }
    public String rejectName()
    {
        // Every rejection step gets the same label, cached per step; a failure while building it
        // leaves null.
        String name=(String)rejectDict.objectForKey(currentReject);
        if(name==null){
            try{
               
                StringBuffer sb=new StringBuffer();
                
                sb.append(rejectToString());
                
                name = sb.toString();
                rejectDict.setObjectForKey(name,currentReject);

            }
            catch(Throwable e)
            {
            }
        }
        return name;        
    }
    
    /**
     * Binding setter; values are ignored because the label is computed.
     */
    public void setRejectName(String value)
    {
        //do nothing!
    }
    
    //////////ACCESSOR METHODS FOR WORKFLOW LIST
    public String stepName(){
        // Names are cached per step; this cache also feeds approveToMaxStepLabel.
        String name = (String) nameTable.objectForKey(workflowStep);
        // Name is not cached yet, so fetch and store it
        if (name == null){
            try
            {
                name = workflowStep.name(cvSession().defaultEditingContext(), super.activeLocale());
                nameTable.setObjectForKey(name,workflowStep);      
            }
            catch(Throwable exception)
            {
                // A failure is logged and null is returned, with nothing cached.
                ExceptionLogWriter.logException(exception, "ContentWorkflow.stepName():  unable to fetch localized  workflow name for workflow: " +workflowStep + " and locale : " + super.activeLocale());
            }
            
        }
        return name;
    }
    
    public String wfClassName()
    {
        // "legend" marks the current step and "column" every other step, matching highlightedClass
        // and normalClass.
        String css="column";
        if(workflowStep.equals(contentWrapper.contentText().workflowStep()))
        {
            css="legend";
        }
        return css;
    }
    
    public String wfImageName()
    {
        String image="";
        try{
	        // Steps before the current one by sortOrder get check.gif, the current one
	        // current.gif, later ones notcheck.gif: with current order 3, order 1 gives check.gif.
	        if((workflowStep.sortOrder().intValue()) < (contentWrapper.contentText().workflowStep().sortOrder().intValue())){
	            image="check.gif";
	        }
	        else if(workflowStep.equals(contentWrapper.contentText().workflowStep())){
	            image="current.gif";
	        }
	        else{
	            image="notcheck.gif";
	        }
        }
        catch(Throwable exception){
            // With no current step the lookup fails here and the step shows notcheck.gif.
            image ="notcheck.gif";
        }
        return image;
    }
    
    public boolean onFirstWorkflowStep(){
    	boolean result = false;
    	   	
    	// False when there is no wrapper, text or current step.
    	if(this.contentWrapper != null && this.contentWrapper.contentText() != null && this.contentWrapper.contentText().workflowStep() != null)
    		result = this.contentWrapper.contentText().workflowStep().isFirstWorkflowStep();
    	
    	return result;
    }

	public boolean userHasSecurityRoleChangeWorkflow()
	{
		// Admins may always change workflow; others need approval rights on the current step.
		boolean result = false;

		if (((CVSession)session()).isSuperUserOrAdminOrSupportOrSiteAdmin())
		{
			result = true;
		}
		else
		{
			result = userCanApproveCurrentStep();
		}
		if (result)
		{
			// Another user's checkout blocks workflow changes even for admins.
			if (contentWrapper.channelAllowsCheckedOut() && isContentCheckedOut() && !(isCheckedOutByActiveUser()))
			{
				result = false;
			}
		}
		// Revert views never allow workflow changes.
		return result && !contentWrapper.isRevert();
	}

	public boolean userCanApproveCurrentStep()
	{
		boolean result = false;

		// With no current step the answer is false, even for admins.
		if (contentWrapper.contentText() != null && contentWrapper.contentText().workflowStep() != null)
		{
			if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
			{
				result = true;
			}
			else
			{
				NSArray userSteps = super.activeUser().workflowStepsForUser();

				if (userSteps != null)
				{
					NSSet set = new NSSet(userSteps);

					// The user's steps go into a set for the membership test.
					if (set.containsObject(contentWrapper.contentText().workflowStep()))
					{
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the difference between the sort order of the highest workflow step the user has approval rights on and the sort order of the
	 * current content step, or -1 if it cannot be determined.
	 */
	private Integer userStepDifference()
	{
		try
		{
			Integer maxStepOrder;
			if (maxStepForUser() != null)
			{
				// The highest step's sortOrder minus the current step's: max 5 and current 3 give
				// 2; a user holding no step counts as max 0, giving 0 − 3 = −3.
				maxStepOrder = maxStepForUser().sortOrder();
			}
			else
			{
				maxStepOrder = new Integer(0);
			}
			Integer currentStepOrder = contentWrapper.contentText().workflowStep().sortOrder();

			// Now determine the difference between the current workflow step and the maximum workflow step that user can approve.
			_userStepDifference = new Integer(maxStepOrder.intValue() - currentStepOrder.intValue());
		}
		catch (Throwable e)
		{
			// Any failure, such as a text with no current step, gives −1.
			_userStepDifference = new Integer(-1);
		}
		return _userStepDifference;
	} // userStepDifference

	/**
	 * Returns true if there are existing version comments.
	 */
	public boolean existingVersioncomments()
	{
		boolean ret = true;
		// Whitespace-only comments count as none.
		String comments = contentWrapper.comments();

		if (comments == null || comments.trim().equals(""))
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns current version comments.
	 */
	public String currentVersionComments()
	{
		String comments = contentWrapper.comments();

		// Blank comments are replaced by the localized "no comments" label.
		if (comments == null || comments.trim().equals(""))
		{
			comments = ((CVSession)session()).getLocalizedResource("CONTENTWORKFLOW_NO_COMMENTS_AVAILABLE_LABEL");
		}
		return comments;
	}

	/**
	 * Returns the maximum workflow step that the user has approval rights on or null if none.
	 */
	private WorkflowStep maxStepForUser()
	{
		// Walks the sorted step list and keeps the last step the user holds, i.e. the highest
		// sortOrder: with steps A, B, C and the user holding A and C, C is returned.
		if (_maxStepForUser == null && workflowStepList() != null)
		{
			NSArray stepsForUser = null;

			// Admins are treated as holding every step, so they get the last step.
			if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
			{
				// Count all workflow steps.
				stepsForUser = workflowStepList();

			}
			else
			{
				// Set properly based on the users
				stepsForUser = super.activeUser().workflowStepsForUser();

			}
			// Cached once found; a null result is worked out again on the next call.
			if (stepsForUser != null)
			{
				NSSet set = new NSSet(stepsForUser);

				NSArray<WorkflowStep> workFlowStepList = (NSArray<WorkflowStep>)workflowStepList();
				int workFlowStepCount = workFlowStepList.count();
				for (int i = 0; i < workFlowStepCount; i++)
				{
					if (set.containsObject(workFlowStepList.objectAtIndex(i)))
					{
						_maxStepForUser = workFlowStepList.objectAtIndex(i);
					}
				}
			}
		}
		return _maxStepForUser;
	} // maxStepForUser

	/**
	 * Returns true if the user can publish directly.
	 */
	private boolean userCanPublishDirectly()
	{
		boolean result = false;

		// Admins, or users whose highest held step is the workflow's last step.
		if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || (maxStepForUser() != null && maxStepForUser().equals((WorkflowStep)workflowStepList().lastObject())))
		{
			result = true;
		}
		return result;
	}

	/**
	 * Returns the localized publish label. Convenience method.
	 */
	private String publishLabel()
	{
		// Localized publish label used when the user can take the text all the way.
		return ((CVSession)session()).getLocalizedResource("SITE_WIDE_PUBLISH_LABEL");
	}

	/**
	 * Returns true if the user can approve beyond the current step and the current step is not the last one.
	 */
	public boolean showFastApproveButton()
	{
		boolean result = false;

		// Admins always qualify; others need a highest step above the current one.
		if (((CVSession)session()).isSuperUserOrAdminOrSupportOrSiteAdmin())
		{
			result = true;
		}
		else
		{
			result = userStepDifference().intValue() > 0;
		}
		// Hidden on the last step, where there is nothing further to approve to.
		return result && !currentStepIsLastStep();
	} // showFastApproveButton

	/**
	 * Returns true if the current step is the last step.
	 */
	private boolean currentStepIsLastStep()
	{
		boolean ret = false;

		// False when the text has no current step.
		if (contentWrapper.contentText().workflowStep() != null)
		{
			ret = contentWrapper.contentText().workflowStep().isLastWorkflowStep();
		}
		return ret;
	}

	/**
	 * Returns the label for the approve button, based on how far the user can move the object.
	 */
	public String approveToMaxStepLabel()
	{
		String result = null;

		// First handle publishing directly:
		if (userCanPublishDirectly())
		{
			// Workflows that do not publish at the end show the bypass label instead of publish.
			if (contentWrapper.schemaOwner().workflow().doNotPublishAtEnd())
			{
				result = super.getLocalizedResource("CONTENTREVIEW_BYPASS_WORKFLOW_LABEL");
			}
			else
			{
				result = publishLabel();
			}
		}
		else
		{ // Otherwise, give them an "approve to <blah> label.
			// The name of the step after the user's highest step comes only from nameTable; if
			// stepName() has not cached it, the generic approve label is used.
			String name = (String)nameTable.objectForKey(maxStepForUser().nextWorkflowStep());

			if (name != null)
			{
				result = super.getLocalizedResourceWithReplacementText("CONTENTREVIEW_APPROVE_TO_LABEL", name);
			}
			else
			{
				result = super.getLocalizedResource("CONTENTREVIEW_APPROVE");
			}
		}
		return result;
	}

	/**
	 * Binding setter; values are ignored because the label is computed.
	 */
	public void setApproveToMaxStepLabel(String value)
	{
	}

	/**
	 * Returns the label for the approve-to-next-step button.
	 */
	public String approveToNextStepLabel()
	{
		// Always the generic approve label.
		return super.getLocalizedResource("CONTENTREVIEW_APPROVE");
	}

	/**
	 * Binding setter; values are ignored.
	 */
	public void setApproveToNextStepLabel(String value)
	{
	}

	public WOComponent fastApprovalAction()
	{
		// Approves straight to the user's highest held step.
		return approve(maxStepForUser());
	}

	public WOComponent approveAction()
	{
		WOComponent nextPage = null;
		// Clears earlier action errors so only this attempt's outcome shows.
		resetErrorMessageFlags();
		try
		{
			String fileFormat = super.cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));
			// Invalid attachments set notApprovableError and redisplay this page instead of
			// approving.
			if (ContentWrapper.contentTextHasInvalidAttachment(contentWrapper.contentText(), fileFormat))
			{
				notApprovableError = true;
				nextPage = this;
			}
			else
			{
				// A null step means advance by one step.
				nextPage = approve(null);
			}
		}
		catch (CVDatabaseException e)
		{
			logger.error(e, e);
			// A database error while checking attachments shows a detailed error page built on a
			// new Message page.
			nextPage = detailedErrorPage(pageWithName("Message"), super.getLocalizedResource(("CONTENT_SAVE_ERROR_RETURN_LINK")), super.getLocalizedResource(("CONTENT_SAVE_ERROR_TITLE")), super.getLocalizedResource(("CONTENT_SAVE_IO_ERROR")));
		}
		return nextPage;
	}

	/**
	 * Method to generate the javascript for the reject submit form function.
	 */
	public String rejectScript()
	{
		// Builds e.g. javascript:SubmitForm('rejectAction*2'); for indexForReject 2; processForm
		// strips the part after '*' before matching.
		StringBuffer sb = new StringBuffer();
		sb.append("javascript:SubmitForm('rejectAction*");
		sb.append(indexForReject);
		sb.append("');");
		return sb.toString();
	} // rejectScript

	/**
	 * Writes a history record containing the comment to the content.
	 */
	public WOComponent addComment()
	{
		WOComponent nextPage = null;
		resetErrorMessageFlags();
		try
		{
			// Writes a workflow comment history entry for the current text from
			// nextVersionComments.
			ContentHelper.writeHistoryForWorkflowComment(super.defaultEditingContext(), contentWrapper.contentText(), cvSession().activeUser(), nextVersionComments());
			// Clears the comment so it is not reused by the next action.
			setNextVersionComments(null);
			super.defaultEditingContext().saveChanges();
		}
		catch (CVDatabaseException e)
		{
			logger.error(e, e);
		}
		// Always null, redisplaying this page; a save failure is only logged.
		return nextPage;
	}

	/**
	 * Called on an approve action.
	 */
	private WOComponent approve(WorkflowStep step)
	{
		WOComponent nextPage = null;

		// Cleared first so only this attempt's result shows.
		commentsFailed = false;
		IMEffectivityDateWarning warningFromWorkflowMovement = null;
		// With fail4Comments set nothing is written and commentsFailed tells the page why.
		if (!fail4Comments)
		{
			try
			{
				// The effectivity-date warning is caught inside so the task, index and page steps
				// still run.
				try
				{
					if (step != null)
					{
						// A given step advances straight to it; null advances by one step.
						ContentHelper.advanceWorkflowToStep(session().defaultEditingContext(), contentWrapper, (Session)session(), nextVersionComments(), step);
					}
					else
					{
						ContentHelper.advanceWorkflow(session().defaultEditingContext(), contentWrapper, (Session)session(), nextVersionComments());
					}
				}
				catch (IMEffectivityDateWarning e)
				{
					logger.warn(e);
					warningFromWorkflowMovement = e;
				}

				try
				{
					// A task that cannot be found is logged, and the approval stands.
					ContentHelper.generateWorkFlowTask(contentWrapper, nextVersionComments(), "APPROVED", activeSite(), super.mailInfo(), super.activeUser(), super.activeLocale(), session().defaultEditingContext());
				}
				catch (IMObjectNotFoundException e)
				{
					logger.error(e, e);
				}
				try
				{
					// Index failures are logged and do not undo the approval.
					LuceneIndexerConsumer.indexContentTextRecord(contentWrapper.contentText());
				}
				catch (Exception e)
				{
					logger.error(e, e);
				}
				nextPage = pageWithName(ContentReview.class);
				// Refetch the attached task into the default editing context
				Task currentTask = contentWrapper.attachedTask();
				if (currentTask != null)
				{
					contentWrapper.setAttachedTask(currentTask.refetchObjectFromDBinEditingContext(super.defaultEditingContext()));
				}

				((ContentReview)nextPage).useWrapper(contentWrapper);
				((ContentReview)nextPage).setEffectivityDateWarning(warningFromWorkflowMovement);
			}
			catch (IMNotUpdateableException e)
			{
				// A text that cannot be updated redisplays this page with notUpdateableError set.
				notUpdateableError = true;
				nextPage = this;
			}
			catch (CVException cvException)
			{
				// Other CVException failures are logged with error number 3001 and shown on a
				// Message page linking back here.
				cvException.appendLogInfo("ContentWorkflow.processForm() [APPROVE]. Failed to approve content. Values: ContentWrapper: " + contentWrapper);
				cvException.setErrorNumber(3001);
				ExceptionHandler exceptionHandler = new ExceptionHandler(cvException);
				exceptionHandler.logException(super.defaultEditingContext());
				nextPage = pageWithName(Message.class);
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		}
		else
		{
			commentsFailed = true;
			nextPage = this;
		}
		return nextPage;
	} // approve

	public Object getCurrentReject()
	{
		// Bound by the rejection-step selector.
		return currentReject;
	}

	/**
	 * Sets the reject step.
	 */
	public void setCurrentReject(Object newval)
	{
		// Values that are not WorkflowStep make the cast throw ClassCastException.
		currentReject = (WorkflowStep)newval;
	}

	/**
	 * Called from 'reject' action code on the ui.
	 */
	public WOComponent rejectAction()
	{
		WOComponent nextPage = null;
		// Cleared first so only this attempt's result shows.
		commentsFailed = false;

		resetErrorMessageFlags();
		if (!fail4Comments)
		{
			try
			{
				// With exactly one rejection target it is chosen automatically; with several, the
				// user's choice in currentReject is used.
				if (rejectionSteps() != null)
				{
					// Auto-Set the reject step if there is only one choice for the reject.
					if (rejectionSteps().count() == 1)
					{
						currentReject = (WorkflowStep)rejectionSteps().objectAtIndex(0);
					}
				}
				// A null target is passed through to ContentHelper.rejectWorkflow.
				if (currentReject == null)
				{
					ContentHelper.rejectWorkflow(session().defaultEditingContext(), contentWrapper, (Session)session(), nextVersionComments(), null);
				}
				else
				{
					ContentHelper.rejectWorkflow(session().defaultEditingContext(), contentWrapper, (Session)session(), nextVersionComments(), currentReject);
				}

				try
				{
					// A task that cannot be found is logged, and the rejection stands.
					ContentHelper.generateWorkFlowTask(contentWrapper, nextVersionComments(), "REJECTED", activeSite(), super.mailInfo(), super.activeUser(), super.activeLocale(), session().defaultEditingContext());
				}
				catch (IMObjectNotFoundException e)
				{
					logger.error(e, e);
				}
				try
				{
					// Index failures are logged and do not undo the rejection.
					LuceneIndexerConsumer.indexContentTextRecord(contentWrapper.contentText());
				}
				catch (Exception e)
				{
					logger.error(e, e);
				}
				nextPage = pageWithName(ContentReview.class);

				// Refetch the attached task into the default editing context
				Task currentTask = contentWrapper.attachedTask();
				if (currentTask != null)
				{
					contentWrapper.setAttachedTask(currentTask.refetchObjectFromDBinEditingContext(super.defaultEditingContext()));
				}
				((ContentReview)nextPage).useWrapper(contentWrapper);
			}
			catch (CVDatabaseException dbException)
			{
				dbException.appendLogInfo("ContentReview.processForm() [REJECT]. Failed to reject content. Values: ContentWrapper: " + contentWrapper);
				dbException.setErrorNumber(3001);
				ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
				exceptionHandler.logException(super.defaultEditingContext());
				nextPage = pageWithName("Message");
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
			catch (Throwable exception)
			{
				// Any other failure is wrapped in a CVDatabaseException so it is logged and shown
				// the same way.
				CVDatabaseException dbException = new CVDatabaseException(exception);
				dbException.appendLogInfo("ContentReview.processForm() [REJECT]. Failed to reject content. Values: ContentWrapper: " + contentWrapper);
				dbException.setErrorNumber(3001);
				ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
				exceptionHandler.logException(super.defaultEditingContext());
				nextPage = pageWithName("Message");
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		}
		else
		{
			commentsFailed = true;
			nextPage = this;
		}
		return nextPage;
	} // rejectAction

	/**
	 * Assign the open task for the content to userToAssignTo.
	 */
	public void autoAssignTask(UserInformation userToAssignTo)
	{
		// Only the first open task is reassigned; without open tasks nothing is saved.
		try
		{
			NSArray openTasks = WorkflowTask.openTaskForRecord(contentWrapper.contentText());
			if (openTasks != null && openTasks.count() > 0)
			{
				WorkflowTask task = (WorkflowTask)openTasks.objectAtIndex(0);
				if (task != null)
				{
					// A new status with code 1 replaces the current one, and priority is then set
					// to 0.
					TaskStatus ts = assignTask(task, userToAssignTo, 1);
					ts.setPriority(new Integer(0)); // Change priority to 0.

					// Send the email notification if the assigned user is not the active user and they receive assigned notifications
					if (!(super.activeUser().equals(userToAssignTo)) && userToAssignTo.receiveAssignedNotifications())
					{
						// Notification goes out only when assigning someone else who has assigned
						// notifications turned on.
						TaskFactory.generateAssignedNotificationForTask(task, super.mailInfo(), userToAssignTo, null);
					}
				}
				super.defaultEditingContext().saveChanges();
			}
		}
		catch (Exception e)
		{
			// Any failure is logged; unsaved changes stay in the editing context.
			logger.error(e, e);
		}
	}

	private TaskStatus assignTask(Task t, UserInformation userToUse, int status)
	{
		// Same as assignTaskToCurrentUser: a new status copies priority and comments from the
		// previous one, which must exist.
		TaskStatus prevts = t.taskStatus();
		TaskStatus ts = t.createTaskStatus(super.defaultEditingContext(), activeUser(), userToUse, "");
		ts.setPriority(prevts.priority());
		ts.setStatus(new Integer(status));
		ts.setComments(prevts.comments());
		t.setTaskStatus(ts);

		return ts;
	} // assignTask

	/**
	 * Method to display the ChangeNotificationDateTime page, used to change the date/time of the notification.
	 */
	public WOComponent changeNotificationTime()
	{
		// Passes the last fire date computed while rendering, so the editor opens on the shown
		// value, and returns here afterwards.
		WOComponent ret = pageWithName("ChangeNotificationDateTime");
		((ChangeNotificationDateTime)ret).setTimestamp(notificationFireDate);
		((ChangeNotificationDateTime)ret).setReturnPage(this);
		return ret;
	}

	public NSArray channelMetricTags()
	{
		// A channel without metric tags leaves the cache null and is asked again on each call.
		if (_channelMetricTags == null && contentWrapper.contentText().contentChannel().metricTags() != null)
		{
			try
			{
				_channelMetricTags = contentWrapper.contentText().contentChannel().metricTags();
				// Sorted by localized name; if sorting fails the unsorted list stays cached.
				_channelMetricTags = Tag.sortListByName(_channelMetricTags, super.activeLocale());
			}
			catch (NSComparator.ComparisonException e)
			{
				super.logException(e, "");
			}
		}
		return _channelMetricTags;
	}

	public NSArray customMetrics()
	{
		if (_contentMetrics == null)
		{
			// A null result is not cached, so it is fetched again on the next call.
			_contentMetrics = contentWrapper.contentText().content().getCustomMetrics();
		}
		return _contentMetrics;
	}

	/**
	 * Return true if we should show the custom metrics.
	 */
	public boolean showCustomMetrics()
	{
		// True only when the channel has at least one metric tag.
		return channelMetricTags() != null && channelMetricTags().count() > 0;
	}

	public ContentMetrics defaultMetric()
	{
		// A null result is not cached, so it is fetched again on the next call.
		if (defaultMetric == null)
		{
			defaultMetric = contentWrapper.contentText().content().getDefaultMetric();
		}
		return defaultMetric;
	}

	/**
	 * Return the number of viewed count.
	 */
	public String defaultViewedCount()
	{
		String result = null;
		ContentMetrics m = defaultMetric();

		// No default metric shows a count of "0".
		if (m != null)
		{
			result = String.valueOf(m.countAsInt());
		}
		else
		{
			result = "0";
		}
		return result;
	}

	/**
	 * Return the date the content was last viewed.
	 */
	public String lastImpressionsText()
	{
		String result = null;
		ContentMetrics m = defaultMetric();

		// Shows the none label when there is no metric or no access date.
		result = metricLastAccessed(m);
		return result;
	}

	/**
	 * Return the custom metrics keyed by their tag.
	 */
	public NSMutableDictionary customMetricDict()
	{
		// Built once, only when custom metrics exist; otherwise it stays null.
		if (metricDict == null && customMetrics() != null && customMetrics().count() > 0)
		{
			metricDict = new NSMutableDictionary();
			NSArray<ContentMetrics> customMetrics = (NSArray<ContentMetrics>)customMetrics();
			int customMetricsCount = customMetrics().count();
			for (int i = 0; i < customMetricsCount; i++)
			{
				ContentMetrics cm = customMetrics.objectAtIndex(i);
				if (cm != null)
				{
					// Keyed by tag; a later metric with the same tag replaces an earlier one.
					metricDict.setObjectForKey(cm, cm.tag());
				}
			}
		}
		return metricDict;
	}

	/**
	 * Return the count of the custom metric for the current metric tag.
	 */
	public String customMetricCount()
	{
		String result = "0";

		// "0" when there are no custom metrics or none for metricTag.
		if (customMetricDict() != null)
		{
			ContentMetrics m = (ContentMetrics)customMetricDict().objectForKey(metricTag);
			if (m != null)
			{
				result = String.valueOf(m.countAsInt());
			}
		}

		return result;
	}

	/**
	 * Return the last accessed date.
	 */
	public String customMetricLastAccessed()
	{
		String result = null;
		// The none label when no custom metrics exist; otherwise metricLastAccessed decides,
		// including for a tag with no metric.
		if (customMetricDict() != null)
		{
			ContentMetrics m = (ContentMetrics)customMetricDict().objectForKey(metricTag);
			result = metricLastAccessed(m);
		}
		else
		{
			result = super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
		}
		return result;
	}

	/**
	 * Return the last accessed date in a human-readable way.
	 */
	public String metricLastAccessed(ContentMetrics m)
	{
		StringBuffer sb = new StringBuffer();

		// The none label when there is no metric or no access date.
		if (m == null || m.lastAccessed() == null)
		{
			sb.append(super.getLocalizedResource("SITE_WIDE_NONE_LABEL"));
		}
		else
		{
			String dateFormat;
			dateFormat = super.activeLocale().dateFormat();
			String date = null;
			try
			{
				// Formats the access date with the active locale's date pattern.
				date = DateTimeUtils.formatDate(m.lastAccessed(), dateFormat);
			}
			catch (CVDataFormatException e)
			{
				super.logException(e);
			}
			if (date != null)
			{
				sb.append(date);
			}
			else
			{
				// A formatting failure falls back to the none label.
				sb.append(super.getLocalizedResource("SITE_WIDE_NONE_LABEL"));
			}
		}
		return sb.toString();
	}

	public String metricName()
	{
		// metricTag must be bound by the metric repetition.
		return metricTag.displayName(super.activeLocale());
	}

	public NSArray previewArray()
	{
		// A null result is not cached, so it is fetched again on the next call.
		if (_previewArray == null)
		{
			_previewArray = contentWrapper.contentText().contentChannel().sortedChannelPreviews();
		}
		return _previewArray;
	}

	/**
	 * Return the preview url of the current channel preview for the content.
	 */
	public String previewUrl()
	{
		// previewObject must be bound by the preview repetition.
		return previewObject.urlPreserveIQSession(contentWrapper.contentText());
	}

	/**
	 * Return the change owner action.
	 */
	public WOComponent changeOwner()
	{
		WOComponent nextPage = null;

		// Same view rule as processForm: non-admins without a matching view get the preview page
		// instead.
		if (!(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) && !isUserHasValidView())
		{
			nextPage = previewAction();
		}
		else
		{
			nextPage = pageWithName("ContentOwnerEdit");
			((ContentOwnerEdit)nextPage).useWrapper(contentWrapper);
		}
		return nextPage;
	}   

    public WOComponent resetReviewDate () {
    	NSTimestamp reviewDate = null;
    	NSTimestamp now = new NSTimestamp();
    	// Nothing changes when the channel has no review period.
    	if (contentWrapper != null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().reviewDate() != null)
    		{
    		// Adds the channel's review period in days to now: a period of 30 gives a date 30 days
    		// from now.
    		reviewDate = now.timestampByAddingGregorianUnits(0, 0, contentWrapper.schemaOwner().reviewDate().intValue(), 0, 0, 0);
    		contentWrapper.setDisplayReviewDate(reviewDate);
    		contentWrapper.contentText().setDisplayReviewDate(reviewDate);
    		// Deletes task log entries of type 6 for this text and saves, which also stores the
    		// new review date; failures are only logged.
    		try { TaskLog.deleteTaskLogEntriesForIDAndType(super.defaultEditingContext(), contentWrapper.contentText().guid(), 6); defaultEditingContext().saveChanges();
			} catch (Exception e) { logger.error(e, e); }
    		}
    	// Returns this page, which redisplays with the new date.
    	return this;
    }

	public String getWorkflowLabel() {
		// Localized workflow label.
		return getLocalizedResource("SITE_WIDE_WORKFLOW_LABEL");
	}

    public String getRejectionStepName () {
    	String ret = "";
    	// Empty when no rejection target is chosen.
    	if (currentReject != null)
    		ret = currentReject.name(activeLocale());
    	return ret;
    }
    
    public String getPreviousStepName () {
    	String ret = "";
    	// getContentHistory() refreshes aContentHistory before its step name is read.
    	if (getContentHistory() != null)
    		ret = aContentHistory.workflowStepName();
    	return ret;
    }

    public String getPreviousStatus () {
    	String ret = "";
    	// Also refreshes aContentHistory; a lookup failure is logged and gives an empty string.
    	if (getContentHistory() != null)
    		{
			try {
				ret = aContentHistory.descLookupCode().name(cvSession().activeLocale());
			} catch (Exception e) {
				logger.error(e, e);
			}
    		}
    	return ret;
    }

    public boolean hasContentHistory () {
    	// Fetches the newest history record and overwrites aContentHistory as a side effect.
    	return getContentHistory() != null;
    }
    
    public ContentHistory getContentHistory () {
    	try {
			// Fetched again on every call; a failure keeps the previous value, which is then
			// returned.
			aContentHistory = ContentText.getLastContentHistory(cvSession().defaultEditingContext(), contentWrapper.contentText());
		} catch (Exception e) {
			logger.error(e, e);
		}
    	return aContentHistory;
    }

    public String getPreviousStepDate () {
    	String ret = "";
    	// Tests the value loaded by an earlier call, then refreshes it before formatting.
    	if (aContentHistory != null && aContentHistory.dateAdded() != null)
    		{
			NSTimestampFormatter formatterObject = new NSTimestampFormatter(super.activeLocale().dateTimeFormat());
			try {
				if (getContentHistory() != null)
					ret = formatterObject.format(aContentHistory.dateAdded());
			} catch (Throwable e) {
				ExceptionLogWriter.logException(e, "ContentReview.getPreviousStepDate()");
			} 
			}
    	return ret;
    }
 
    public String getPreviousStepOwner () {
    	String ret = "";
		try {
			// Reads aContentHistory without refreshing it; a missing entry makes the call fail,
			// which is logged and gives an empty string.
			ret = aContentHistory.userName();
		} catch (Exception e) {
			logger.error(e, e);
		}
    	return ret;
    }

    public String getCurrentStepName () {
    	String ret = "";
    	// Empty when the text has no current step.
    	if (getCurrentWorkflowStep() != null)
    		{
    		ret = getCurrentWorkflowStep().name(activeLocale());
    		}
    	return ret;
    }

    
    public WorkflowStep getCurrentWorkflowStep () {
    	WorkflowStep ret = null;
    	// Null without a wrapper, text or step.
    	if (contentWrapper != null && contentWrapper.contentText() != null)
    		{
    		ret = contentWrapper.contentText().workflowStep();
    		}
    	return ret;
    }
    
    public boolean canEditDocument () {
    	boolean ret = true;
    	WorkflowStep currentStep = getCurrentWorkflowStep();
    	// Blocked when the step forbids document editing, or when the channel restricts editing to
    	// step holders and the user cannot perform the step; no step or no setting allows editing.
    	if (currentStep != null && currentStep.allowDocumentEditing() != null && (currentStep.allowDocumentEditing().equals(AbstractEO.no()) || (restrictEditingToCurrentStepOnly() && !userCanPerformStep(currentStep))))
    		ret = false;
    	return ret;
    }
    
    private boolean restrictEditingToCurrentStepOnly()
    	{
    	boolean result = false;
    	// Read from the channel; false without a wrapper or schema owner.
    	if (contentWrapper != null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().restrictEditingToCurrentStepHolders())
    		result = true;
    	return result;
    	}

    public boolean canEditProperties () {
    	boolean ret = true;
    	// Blocked only when the current step explicitly forbids property editing.
    	if (getCurrentWorkflowStep() != null && getCurrentWorkflowStep().allowPropertiesEditing() != null && getCurrentWorkflowStep().allowPropertiesEditing().equals(AbstractEO.no()))
    		ret = false;
    	return ret;
    }    

    
    public boolean hasNotificationAlreadyBeenSent () {
    	boolean ret = false;
    	try {
    		if (contentWrapper != null && contentWrapper.contentText() != null)
    			{
    			// True when a task log entry of type 5 exists for the content guid; failures give
    			// false.
    			TaskLog tlog = TaskLog.findTaskLogByIDAndType(cvSession().defaultEditingContext(), contentWrapper.contentText().content().guid(), 5);
    			if (tlog != null)
    				ret = true;
    			}
    		} catch (Exception e) {
    			logger.error(e, e);
    		}
    	return ret;
    }
    
    

    
    
    public String getNotificationFireDate () {
    	String ret = null;
    	// An explicit override on the text takes precedence over the step's default.
    	if (contentWrapper.contentText().wfStepNotificationOverride() != null)
    		{
    		try {
    			notificationFireDate = contentWrapper.contentText().wfStepNotificationOverride();
    			ret = DateTimeUtils.formatDate(notificationFireDate, activeLocale().dateTimeFormat());
    		} catch (Exception e) {
    			logger.error(e, e);
    		}
    		}
    	else if (getCurrentWorkflowStep() != null) {
    		WorkflowStep currStep = getCurrentWorkflowStep();
    		Number num = currStep.defaultNotificationQueueTime();
    		if (num != null)
    			{
    			// The step's default queue time is in minutes from the text's dateAdded: 10:00
    			// with 90 gives 11:30; a zero or negative time gives null.
    			int tim = num.intValue();
    			if (tim > 0)
    				{
    				try {
    					Calendar r = Calendar.getInstance();
    					r.setTime(contentWrapper.contentText().dateAdded());
    					r.add(Calendar.MINUTE, tim);
    					// Stores the computed date as a side effect for changeNotificationTime.
    					notificationFireDate = new NSTimestamp(r.getTime());
    					ret = DateTimeUtils.formatDate(notificationFireDate, activeLocale().dateTimeFormat());
    					} catch (Exception e) {
    						logger.error(e, e); logger.error("ContentReview.getNotificationFireDate error. contentText is " + contentWrapper.contentText());
    					}
    				}
    			}
    		}
    	return ret;
    }
 
    public void setNotificationFireDate (NSTimestamp newNotificationFireDate) {
    	notificationFireDate = newNotificationFireDate;
    	// The override is saved at once; a save failure is only logged.
    	contentWrapper.contentText().setWfStepNotificationOverride(notificationFireDate);
    	try {
			cvSession().defaultEditingContext().saveChanges();
		} catch (Exception e) {
			logger.error(e, e); logger.error("Could not save the notification fire date " + contentWrapper.contentText());
		}
    }

    
    public boolean containsAlias () {
		boolean ret = false;
		// A null or empty alias id means no alias.
		if (contentWrapper.contentText().aliasID() != null && !contentWrapper.contentText().aliasID().equals(""))
			ret = true;
		return ret;
    }
    
    public WOComponent addAliasAction () {
    	WOComponent ret = null;
    	ret = pageWithName("ContentFind");
    	ContentWrapper useit = new ContentWrapper();
    	// The new lookup wrapper keeps this wrapper as the record the chosen alias will be
    	// attached to.
    	useit.setSchemaOwner(contentWrapper.schemaOwner());
    	useit.setLookingForAlias(true);
    	useit.setOriginalContentWrapper(contentWrapper);
    	((ContentFind)ret).useWrapper(useit);
    	return ret;
    }
    
    public String getAliasText () {
		String ret ="";
		// Empty when there is no alias or the aliased content cannot be found.
		if (contentWrapper.contentText().aliasID() != null)
			{
			try {
				Object o = Content.objectForID(cvSession().defaultEditingContext(), Content.eoEntityName(), contentWrapper.contentText().aliasID());
				if (o != null) {
					Content ct = (Content)o;
					ret += ct.documentID();
				}
			} catch (Exception e) {
				logger.error(e, e); logger.error("ContentReview getAliasText. ");
			}
			}
    	return ret;
    }
    
    public WOComponent chooseAsAliasAction() {
    	WOComponent ret = pageWithName("ContentReview");
    	// Runs on the page showing the candidate: the original record's text gets this content's
    	// guid as alias id.
    	ContentText ctext = contentWrapper.getOriginalContentWrapper().contentText();
    	ctext.setAliasID(contentWrapper.contentText().content().guid());
    	// The alias relationship is set on the original content as well as the id on its text.
    	ctext.content().addObjectToBothSidesOfRelationshipWithKey(contentWrapper.contentText().content(), "alias");
		try {
			// log type 5: alias linked
			ContentLog.createLogForAliasedContent(cvSession().defaultEditingContext(), ctext.content().guid(), ctext.locale(), ctext.content().contentChannel(), super.activeSite(), 5);
			cvSession().defaultEditingContext().saveChanges();
		} catch (CVException e) {
			// On a failed save the alias changes are reverted and logged; the original record is
			// still shown.
			cvSession().defaultEditingContext().revert();
			logger.error(e, e);
		}
    	((ContentReview)ret).useWrapper(contentWrapper.getOriginalContentWrapper());
    	return ret;
    }

    public WOComponent chooseAsRelatedContentAction() {
    	WOComponent ret = pageWithName("ContentReview");
    	Content content = contentWrapper.getOriginalContentWrapper().contentText().content();
    	Content relatedContent = contentWrapper.contentText().content();
    	// The original content lists the candidate as related content.
    	content.addObjectToBothSidesOfRelationshipWithKey(relatedContent, "relatedContents");
    	// The reverse link is added only when the candidate does not already list the original, so
    	// repeating the action adds no duplicate there.
    	if (!relatedContent.relatedContents().containsObject(content))
    		relatedContent.addObjectToBothSidesOfRelationshipWithKey(content, "relatedContents");
     	cvSession().defaultEditingContext().saveChanges();
    	ContentRelatedActivityLog.logAddRelatedContent(cvSession().activeUser(),
    			relatedContent, content.guid());
     	((ContentReview)ret).useWrapper(contentWrapper.getOriginalContentWrapper());
    	return ret;
    }

    public WOComponent removeRelatedContent() {
    	// Delegates to deleteAction, so relContent must be set.
    	WOComponent ret = deleteAction();
      	return ret;
    }

    
    public WOComponent cancelAliasAction() {
    	WOComponent ret = pageWithName("ContentReview");
    	((ContentReview)ret).useWrapper(contentWrapper.getOriginalContentWrapper());
    	return ret;
    }
    
    public WOComponent backAction () {
    	// Null when no return page was set, which redisplays this page.
    	WOComponent ret = retPage;
    	return ret;
    }
    
    public WOComponent aliasSearchAgainAction() {
    	// Replaces this page's wrapper with the original record's before opening a new lookup from
    	// it.
    	contentWrapper = contentWrapper.getOriginalContentWrapper();
    	return addAliasAction();
    }
    
    public WOComponent clearAlias () {
    	WOComponent ret = pageWithName("ContentReview");
		try {
			// Clears the alias id and removes the alias relationship from the content.
			ContentText ctext = contentWrapper.contentText();
			ctext.setAliasID(null);
			ctext.content().removeObjectFromBothSidesOfRelationshipWithKey(contentWrapper.contentText().content().alias(), "alias");
			// log type 6: alias cleared
			ContentLog.createLogForAliasedContent(cvSession().defaultEditingContext(), ctext.content().guid(), ctext.locale(), ctext.content().contentChannel(), super.activeSite(), 6);
			cvSession().defaultEditingContext().saveChanges();
		} catch (Exception e) {
			// On any failure the changes are reverted and logged; the page is still shown on the
			// same wrapper.
			cvSession().defaultEditingContext().revert();
			logger.error(e, e);
		}
		((ContentReview)ret).useWrapper(contentWrapper);
	    return ret;
	}
    
    public WOComponent changeAlias () {
    	// Starts a new alias lookup exactly like adding one.
    	return addAliasAction();
    }

	/**
	 * @return the retPage
	 */
	public WOComponent getRetPage() {
		return retPage;
	}

	/**
	 * @param retPage the retPage to set
	 */
	public void setRetPage(WOComponent retPage) {
		this.retPage = retPage;
	}
	
    public WOComponent goToAliasRecord () {
    	WOComponent ret = pageWithName("ContentReview");
		// Without an alias id the new page is returned without a wrapper.
		if (contentWrapper.contentText().aliasID() != null)
		{
		try {
			Object o = Content.objectForID(cvSession().defaultEditingContext(), Content.eoEntityName(), contentWrapper.contentText().aliasID());
			if (o != null) {
				Content ct = (Content)o;
				// Shows the aliased content's latest text in the active locale with this record's
				// schema owner.
				ContentText c = latestContentTextForLocaleInLocalCache(ct, activeLocale());
				ContentWrapper cw = new ContentWrapper();
				cw.setContentText(c);
				cw.setSchemaOwner(contentWrapper.schemaOwner());
				((ContentReview)ret).useWrapper(cw);
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		}
 
    	return ret;
    }

    public NSArray aliases () {
    	try {
	    	// Fetched again on every call; contents that alias this one are mapped to their latest
	    	// text in the active locale.
	    	Content con = contentWrapper.contentText().content();
	    	aliases = con.getAliasesReferencingThisContent(cvSession().defaultEditingContext());
	    	NSMutableArray nsm = new NSMutableArray();
	    	if (aliases != null)
	    		{
	    		for (int y = 0; y < aliases.count(); y++)
	    			{
	    			ContentText ct = latestContentTextForLocaleInLocalCache((Content)aliases.objectAtIndex(y), activeLocale());
	    			// Contents without a text in the active locale are left out.
	    			if (ct != null)
	    				nsm.addObject(ct);
	    			}
	    		aliases = nsm;
		    	}
    		} catch (CVDatabaseException e) {
    			// A fetch error is logged and the previous value of aliases is returned.
    			logger.error(e, e);
    		}	
    	return aliases;
    }


	public ContentText getAliasesItem() {
		return aliasesItem;
	}


	public void setAliasesItem(ContentText newAliasesItem) {
		aliasesItem = newAliasesItem;
	}

	public String aliasItemText () {
		String ret = "";
		// Empty when no alias row is bound.
		if (aliasesItem != null)
			ret = ret + aliasesItem.documentID();
		return ret;
	}
	
	public void setAliasItemText (String newAliasItemText) {
		// The value is stored but aliasItemText() computes its text from aliasesItem.
		aliasItemText = newAliasItemText;
	}
    
    public WOComponent goToReferencedAlias() {
    	WOComponent ret = pageWithName("ContentReview");
    	ContentWrapper cw = new ContentWrapper();
    	try {
			// A failure is logged and the page opens with an empty text in the wrapper.
			cw.setContentText(aliasesItem);
		} catch (CVDatabaseException e) {
			logger.error(e, e);
		}
    	cw.setSchemaOwner(contentWrapper.schemaOwner());
    	((ContentReview)ret).useWrapper(cw);
    	return ret;
    }
    
    public WOComponent renreviaRelatedContentSearch() {
     	WOComponent nextPage = pageWithName("RenreviaSearchResults");
    	((RenreviaSearchResults)nextPage).setContReview(this);
    	((RenreviaSearchResults)nextPage).setSearchString(contentWrapper.contentText().indexMasterIdentifiers(), "", "", lastRequest, true, false, false);
    	return nextPage;
    }
        
    public String encodeMasterIdentifier()
    {
        String encoded = "";
        if ((contentWrapper != null) && (contentWrapper.contentText() != null))
        {
            try
            {
                // Encoded with the active locale's character encoding; a failure is logged and
                // gives an empty string.
                encoded = URLEncoder.encode(contentWrapper.contentText().indexMasterIdentifiers(),  cvSession().activeLocale().encoding());
            }
            catch (Exception e)
            {
            	logger.error(e, e);
            }
        }
        
        return encoded;
    } 
    
    public String encodeCategories()
    {
        String categories = "";
        NSArray cats = contentWrapper.selectedCategoryTags();
        
        // Reference keys joined by '-': keys 12, 40 and 7 give "12-40-7"; no categories gives an
        // empty string.
        if((cats != null)&&(cats.count() > 0))
        {
            categories += ((Tag)cats.objectAtIndex(0)).referenceKey();
    
            for (int i = 1;i < cats.count(); i++)
            {
                categories += "-" + ((Tag)cats.objectAtIndex(i)).referenceKey();
            }
        }
        
        return categories;
    }
    
    public boolean hasUrl()
    {
    	// True when the search URL parameter is set and not empty.
    	String url = super.getConfigParameter("RENREVIA_URL_FOR_SEARCH");
    	return url != null && url.length() > 0;
    }

    public String urlForSearch()
    {
        String url = "";
        // Both values are encoded before the template is read.
        String encodedMasterIdentifier = encodeMasterIdentifier();
        String encodedCategories = encodeCategories();
        try {
            url = super.getConfigParameter("RENREVIA_URL_FOR_SEARCH"); 

            if (url != null && url.length() > 0)
            {
	            // Replaces every placeholder: "q=<MI>&c=<CAT>" with identifier X and categories
	            // 1-2 becomes "q=X&c=1-2".
	            url = url.replace("<MI>", encodedMasterIdentifier);
	            url = url.replace("<CAT>", encodedCategories);
            }
        } catch (Exception e) {
            logger.error(e, e);
        }    
        return url;
    }

    public WOComponent goToReferencedRelatedContent () {
    	WOComponent ret = null;
    	ContentWrapper cw = new ContentWrapper();
    	try {
    		// Null when no related content is bound, which redisplays this page.
    		if (relContent != null)
    			{
    			// Uses the active locale's latest text, else the content's base-locale text.
    			ContentText ctext = latestContentTextForLocaleInLocalCache(relContent, activeLocale());
    			ContentChannel contentChannel = relContent.contentChannel();
    			if (ctext == null)
    				ctext = latestContentTextForLocaleInLocalCache(relContent, relContent.locale());
    			cw.setContentText(ctext);
    			cw.setSchemaOwner(contentChannel);
    			ret = pageWithName("ContentReview");
    			((ContentReview)ret).useWrapper(cw);
    			}
    		} catch (CVDatabaseException e) {
    			logger.error(e, e);
    		}
    	return ret;
    }	
    
    
    
    public boolean rejectMoreThanOne () {
    	boolean ret = false;
    	// True only with at least two rejection targets, i.e. when a choice must be made.
    	if (rejectionSteps() != null && rejectionSteps().count() > 1)
    		ret = true;
    	return ret;
    }
    
    
    public boolean showWorkflowOrTranslate () {
    	boolean ret = false;
    	// Workflow box first; otherwise translation when it is allowed, other locales exist and
    	// the text can be localized.
    	if (contentChannelHasWorkflow() && showWorkFlowBox())
    		ret = true;
    	else if (showTranslateActions() && localeList() != null && localeList().count() > 0 && showLocalizeButton())
    		ret = true;
    	return ret;
    }
    
    public boolean showViews () {
    	boolean ret = false;
    	NSArray nsa = getSites();
    	// True when the wrapper lists at least one site.
    	if (nsa != null && nsa.count() > 0)
    		ret = true;
    	return ret;
    }
    

    public NSArray getSites () {
    	NSArray ret = new NSArray();
    	// An empty array when there is no wrapper.
    	if (contentWrapper != null)
    		ret = contentWrapper.sites();
    	return ret;
    }

   
	public NSArray getRelatedContentArray() {
		NSArray<EOGlobalID> globalIDs = new NSMutableArray<EOGlobalID>();
		// The content object is invalidated so its related contents are read fresh from the
		// database.
		globalIDs.add(contentWrapper.contentText().content().permanentGlobalID());
		cvSession().defaultEditingContext().invalidateObjectsWithGlobalIDs(globalIDs);
		NSArray<Content> relatedContent = contentWrapper.contentText().content().relatedContents();
		NSSelector selector = EOSortOrdering.CompareAscending;
		// Related content is listed oldest first by dateAdded.
		Object[] orderings = { EOSortOrdering.sortOrderingWithKey(DatedEO.dateAddedKey(), selector) };
		NSArray<Content> sortedRelatedContent = EOSortOrdering.sortedArrayUsingKeyOrderArray(relatedContent, new NSArray(orderings));
		return sortedRelatedContent;
	}
	
	public String getRelContentText() {
		String ret = "";
		// Empty when no related content is bound.
		if (relContent != null)
			ret  = relContent.documentID();
		return ret;
	}
	
	public boolean linkMode () {
		boolean ret = false;
		// True while the wrapper is being used to pick an alias or related content.
		if (contentWrapper != null && (contentWrapper.getLookingForAlias() || contentWrapper.getLookingForRelatedContent()))
			ret = true;
		return ret;
	}
     
	public WOComponent deleteAction() {
		Content content = contentWrapper.contentText().content();
		// relContent must be set; the link is removed in both directions.
		Content relatedContent = relContent;
		content.removeObjectFromBothSidesOfRelationshipWithKey(relatedContent, "relatedContents");
		relatedContent.
		removeObjectFromBothSidesOfRelationshipWithKey(content, "masterContents");
		// The reverse pair is removed only when the related content also lists this content.
		if (relatedContent.relatedContents().containsObject(content)){
			relatedContent.removeObjectFromBothSidesOfRelationshipWithKey(content, "relatedContents");
			content.removeObjectFromBothSidesOfRelationshipWithKey(relatedContent, "masterContents");
		}  	
		cvSession().defaultEditingContext().saveChanges();
		ContentRelatedActivityLog.logRemoveRelatedContent(cvSession().activeUser(),
				relatedContent, content.guid());		
		// Returns this page so the list redisplays without the link.
		return this;
	}
	
    /**
     * Opens the deletion confirmation page for removing the selected related content.
     * 
     * @return The instance of the deletion confirmation page
     */
    public WOComponent confirmDeletion()
    {
        DeleteConfirmationPage nextPage = null;
        // Null if the confirmation page cannot be built; the error is logged.
        try
        {
            nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
            nextPage.useDeletableContentPage(this);
            nextPage.useDeleteConfirmationMessage(getLocalizedResource("CONTENTREVIEW_REMOVE_RELATED_CONFIRM"));
        }
        catch (Throwable e)
        {
            ExceptionLogWriter.logException(e, "ContentSearchResults.confirmDeletion()");
        }
        
        return nextPage;
    }
    
    public String tabValue()
    {
        // Bound by the page's tab selector.
        return tabValue;
    }

    public void setTabValue(String newTabValue) 
	{
		tabValue = newTabValue;
		try
		{
			// Only numeric values reach the session; others stay on the page and the parse error
			// is ignored.
			int y = Integer.parseInt(newTabValue);    	
			cvSession().setContentReviewTabSelection(y);
		}
		catch (Exception e) { }
	}
  
 

	public WOComponent initWorkflowForRecord() 
	{
		WOComponent nextPage = null;

		try 
		{
			// Puts the text on the workflow's first step and saves before any task is created.
			WorkflowStep firstStep = WorkflowStep.firstWorkflowStepForWorkflow(contentWrapper.schemaOwner().workflow());
			contentWrapper.contentText().addObjectToBothSidesOfRelationshipWithKey(firstStep, "workflowStep");

			super.defaultEditingContext().saveChanges();
			ContentWorkflowActivityLog.logStartWorkflow(contentWrapper.contentText(),activeUser() );

			boolean alreadyAssigned = false;

			try 
			{
				WorkflowStep currentStep = contentWrapper.contentText().workflowStep();

				// First rule: site auto-assign on init is "Y" (ignoring case) and the active user
				// can perform the first step, so the task goes to the active user.
				if ((activeSite().autoAssignOnInit()!= null)&&
						(activeSite().autoAssignOnInit().equalsIgnoreCase("Y")&&
								(currentStep != null &&
										currentStep.isFirstWorkflowStep() &&
										userCanPerformStep(currentStep))))
				{
					CreateWorkflowTask.postEvent(contentWrapper.contentText(), super.activeUser(), null, super.mailInfo(), "NEW", activeSite(), contentWrapper.contentText().locale(),super.activeUser());
					alreadyAssigned = true;
				}

				// Second rule, only if still unassigned: reject auto-assign unset or "N", approve
				// auto-assign "Y", and the first step, so the task goes to the last user who acted
				// on this step.
				if (!alreadyAssigned && 
						((activeSite().autoAssignOnReject()== null)||
								activeSite().autoAssignOnReject().equalsIgnoreCase("N"))&&
								(activeSite().autoAssignOnApprove() != null)&&
								(activeSite().autoAssignOnApprove().equalsIgnoreCase("Y")&&
										(currentStep != null && 
												currentStep.isFirstWorkflowStep()))) 
				{
					UserInformation lastKnownUser = null;
					// That user must still be active and allowed to perform the step.
					if ((lastKnownUser = ContentHelper.getLastUserToActOnStep(defaultEditingContext(), contentWrapper.contentText(), currentStep)) != null &&
							lastKnownUser.isActive() &&
							currentStep.userCanPerformStep(lastKnownUser)) 
					{
						CreateWorkflowTask.postEvent(contentWrapper.contentText(), lastKnownUser, null, super.mailInfo(), "NEW", activeSite(), contentWrapper.contentText().locale(),super.activeUser());
						alreadyAssigned = true;
					}
				}
			}
			catch(Exception e) 
			{
				// Errors while applying the rules are logged and fall through to an unassigned
				// task.
				logger.error(e, e);
			}

			if (!alreadyAssigned) 
			{
				// With no rule applied the task is created with no assignee.
				CreateWorkflowTask.postEvent(contentWrapper.contentText(), null, null, super.mailInfo(), "NEW", activeSite(), contentWrapper.contentText().locale(),super.activeUser());
			}
		}
		catch (Exception e) 
		{
			// Any other failure reverts unsaved changes and shows the generic error page.
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage(this);
			logger.error(e, e);
		}

		return nextPage;
	}


	public WOComponent goToCaseLinkRecord(){
    // Always null, which redisplays this page.
    return null;
  }




	public boolean hasCaseLinks() 
	{

		boolean hasCaseLinks = false;

		try 
		{
			// Counts links for this content within its owner site.
			int val = CaseLinkContent.countForContent(contentWrapper.contentText().content().guid(), contentWrapper.contentText().content().ownerSite().guid());

			if (val > 0) {
				hasCaseLinks = true;
			}
		}
		catch (SQLException e) 
		{
			// A database error is logged and treated as no links.
			logger.error("Could not get count, returning false", e );
		}

		return hasCaseLinks;
	}


	public String getCaseText()
	{
		// "-" when no case link row is bound.
		String ret = "-";
		if(caseLink != null)
		{
			ret = caseLink.caseValue();
		}
		return ret;
	}

  public void setCaseLinks(NSArray newCaseLinks){
    // Replaces the cached links, for example before addUpDocValues runs.
    caseLinks= newCaseLinks;
  }

  public String getCaseIncident()
    {
    String ret = "-";
    if(caseLink != null)
      {
      // "-" when no case link row is bound; otherwise its incident number as text.
      ret = getIncidentNum(caseLink)+"";
      }
    return ret;
    }

	public Object documentValue() 
	{
		int sum=0;
		try{
			// A failure is logged and gives 0.
			sum = CaseLinkContent.incidentValueSumForContent(contentWrapper.contentText().content().guid());
		}catch (Exception e) {
			logger.error(e, e);
		}

		return new Integer(sum);
	}


  public int getIncidentNum(CaseLink cl)
    {
    int ret = 0;
    // 0 when no link is given or the content has no matching link record.
    if(cl != null)
      {
      CaseLinkContent clc = CaseLinkContent.getCaseLinkContent(cvSession().defaultEditingContext(), contentWrapper.contentText().content(),cl);
      if(clc != null)
        {
        ret = clc.incidentNumber();
        }
      }
    return ret;
    }





  public int addUpDocValues()
    {
    int ret = 0;
    // Sums incident numbers over caseLinks, which must already be loaded through caseLinks() or
    // setCaseLinks.
    for(int y=0;y<caseLinks.count();y++)
      {
      CaseLink cl = (CaseLink)caseLinks.objectAtIndex(y);
      ret += getIncidentNum(cl);
      if(logger.isDebugEnabled()){ logger.debug("The returned incident was "+ret);}
      }
    return ret;
    }


  public NSArray caseLinks()
    {
    // Cached once fetched; a null result is fetched again on the next call.
    if( caseLinks == null && contentWrapper.contentText()!= null)
      {
      caseLinks = CaseLink.getCaseLinksForContent(cvSession().defaultEditingContext(), contentWrapper.contentText().content());
      }
    return caseLinks;
    }





  public String reuseCount()
    {
    String ret = "0";
    // Loads the links when needed and reports their count, "0" when none.
    if(caseLinks == null){caseLinks = caseLinks();}
    if(caseLinks != null)
      {
      ret = caseLinks.count()+"";
      }
    return ret;
    }







  public CaseLink caseLink()
    {
    // Bound by the case link repetition.
    return caseLink;
    }


  public void setCaseLink(CaseLink newCaseLink)
    {
    this.caseLink = newCaseLink;
    }


  public WOComponent goToCaseLink()
    {
    // Always null, which redisplays this page.
    return null;
    }


  public WOComponent addCaseLink()
    {

    // The case link editor returns to this page afterwards.
    WOComponent ret = pageWithName("CaseLinkEdit");
    ((CaseLinkEdit)ret).setRetPage(this);
    ((CaseLinkEdit)ret).setContentWrapper(contentWrapper);
    return ret;
    }









  public NSArray revisionList()
    {
		// All versions of this content and locale, newest first.
		NSArray contentHistory = getHistory();
		if(contentHistory != null && contentHistory.count() >= 1)
		  {
			NSMutableArray temp = new NSMutableArray(contentHistory);
			String curVersion = getCurrentVersion();
			for(int i = 0; i < temp.count(); i++)
        {
				String version = ((ContentText)temp.objectAtIndex(i)).majorVersion().intValue()+"."+((ContentText)temp.objectAtIndex(i)).minorVersion().intValue();
				// The displayed version is dropped by its "major.minor" text: showing 2.1 removes
				// the 2.1 entry.
				if(curVersion.equalsIgnoreCase(version))
				  {
					// i-- keeps the index on the element that slid into the removed slot.
					temp.removeObjectAtIndex(i--); // remove the current version from the list
				  }
		    }
			contentHistory = temp;
		  }
    return contentHistory;
    }



  public String getRevisionName()
    {
    String revisionName = "";
		ContentText ct = iteratorForRevision;
		// Empty when no revision row is bound.
		if(ct != null)
      {
		  revisionName =  ct.prettyPrintVersion();
		  }
    return revisionName;
    }





  public WOComponent getNoChangesPage() {
    // Page shown when the user hides a diff.
    return noChangesPage;
    }

  public void setNoChangesPage(WOComponent page) {
	  // Keeps the first page it is given and ignores later calls.
	  if(noChangesPage == null) {
      noChangesPage = page;
		  }
		}


  public WOComponent hideChanges(){
    // Returns to the page from before any diff; null redisplays this page.
    return noChangesPage;
    }


  public WOComponent revisionChanged()
    {
    // Uses the chosen revision, or the default older version when none was chosen.
    ContentText requestedRev = (requestedRevision != null ? requestedRevision : getOlderContentText(null));

    String msg = "revisionChanged(): RequestedRevision:"+ContentVersionComparator.displayableName(requestedRevision)+", RequestedRev:"+ContentVersionComparator.displayableName(requestedRev);
		if (logger.isTraceEnabled())
		  {
      logger.debug(msg);
		  }

    // Runs useWrapper again so the scanned document and selected version are fresh.
    useWrapper(contentWrapper);

    String htmlDiffLibPath = CVResourcePathHelper.htmlDiffPath(context());

    ContentVersionComparator comparator = new ContentVersionComparator(this, session(), requestedRev, getContentLocale(),cvSession().activeUser().locale(),htmlDiffLibPath);

    ContentVersionComparator.ContentDiffDetails nextDiffDetails = comparator.generateDiffDetails();

    // Null details leave this page shown unchanged.
    if(nextDiffDetails == null) {
      return null;
    }

    ContentReview nextPage = pageWithName(ContentReview.class);  

    nextPage.setShowChanges(true);

    // The new page keeps the chosen revision, the return page and the diff.
    nextPage.requestedRevision = requestedRevision;  
    nextPage.useWrapper(contentWrapper);
    nextPage.setRetPage(retPage);
    nextPage.diffDetails = nextDiffDetails;

    // The first page before any diff is passed along, so hideChanges returns past a chain of
    // revision changes.
    if(getNoChangesPage() == null)
    {
      nextPage.setNoChangesPage(this);
    }
    else
    {
      nextPage.setNoChangesPage(getNoChangesPage());
    }

    return nextPage;
    }



  public String getCurrentVersion(){
    // Also stores the value in currentVersion.
    currentVersion = contentWrapper.contentText().prettyPrintVersion();
    return currentVersion;
    }




  public boolean hasRevisions()
    {
    NSArray revList = getHistory();
				// More than one version and not already showing changes.
				return (getShowChanges() == false && revList != null && revList.count() > 1);
    }



  public boolean showSidebySide()
    {
    NSArray revList = getHistory();
    // True when at least two versions exist to compare.
    return (revList != null && revList.count() > 1);
    }



  public void setShowChanges(boolean b)
    {
				// Switches the page into diff display.
				showChanges = b;
    }



  public boolean getShowChanges(){
    return showChanges;
    }



  public ContentTextXmlParser getXmlParser(ContentText older) {

	  ContentTextXmlParser xmlParser = null;

		try {
		  // Null when the parser cannot be built; the error is logged.
		  xmlParser = new ContentTextXmlParser(defaultEditingContext(), cvSession().stagingConnectionInfo(), older, cvSession().activeSite());
		}
		catch(Exception e){
		  logger.error(e, e);
		}
    return xmlParser;
    }




  public boolean hasViews()
    {
    // False when no diff has been computed.
    return (diffDetails != null && diffDetails.hasViews());
    }




  public NSArray<String> compareViews()
    {
    // Needs diffDetails set.
    return diffDetails.getViews();
    }




  public boolean hasCats(){
    // False when no diff has been computed.
    return (diffDetails != null && diffDetails.hasCategories());
    }




  public NSArray compareCategories() {
    // Needs diffDetails set.
    return diffDetails.getCategories();
    }




  public boolean hasUserGroups(){
				// False when no diff has been computed.
				return (diffDetails != null && diffDetails.hasUserGroups());
    }




  public NSArray<String> compareUserGroups() {
				// Needs diffDetails set.
				return diffDetails.getUserGroups();
    }




  public String compareUsers(){
    // Empty when no diff has been computed.
    return (diffDetails == null)? "" : diffDetails.getUsers();
    }




  public String compareUsersTitle(){
    // Empty when no diff has been computed.
    return (diffDetails == null)? "" : diffDetails.getUsersTitle();
    }




  public WOComponent sideBySideDisplay(){

		WOComponent nextPage = null;

		try {

			nextPage = pageWithName("sideBySideDisplay");

			// Null unless the user picked a revision.
			ContentText older = (requestedRevision != null? requestedRevision : null);


			((sideBySideDisplay)nextPage).useWrapper(contentWrapper);


			// A chosen revision is used directly; otherwise getOlderContentText picks the default
			// older version.
			if(requestedRevision != null){
				((sideBySideDisplay)nextPage).setOlderContentText(requestedRevision);
				((sideBySideDisplay)nextPage).requestedRevision = requestedRevision;         			
			}
			else{
		    ((sideBySideDisplay)nextPage).setOlderContentText(getOlderContentText(older));
			}

           					
			((sideBySideDisplay)nextPage).doScan();

			((sideBySideDisplay)nextPage).setPreviousPage(this);
		}
		catch(Exception e){
		  // Any failure is logged and nextPage may stay null, redisplaying this page.
		  logger.error(e, e);
		}

		return nextPage;

		}
  




  public WOComponent compareVersions(){
    // No revision given, so the comparator decides what to compare.
    return compareVersions(null);
    }



  public WOComponent compareVersions(ContentText requestedRevision) {

    String htmlDiffLibPath = CVResourcePathHelper.htmlDiffPath(context());

    // Unlike revisionChanged, the new page returns to this page and does not carry a chosen
    // revision.
    ContentVersionComparator comparator = new ContentVersionComparator(requestedRevision, this, session(), getContentLocale(),cvSession().activeUser().locale(),htmlDiffLibPath);

    ContentVersionComparator.ContentDiffDetails nextDiffDetails = comparator.generateDiffDetails();

    if(nextDiffDetails == null) {
      return null;
    }

    ContentReview nextPage = pageWithName(ContentReview.class);  

    nextPage.setShowChanges(true);

    nextPage.useWrapper(contentWrapper);
    nextPage.setRetPage(this);
    nextPage.diffDetails = nextDiffDetails;

    if(getNoChangesPage() == null)
    {
      nextPage.setNoChangesPage(this);
    }
    else
    {
      nextPage.setNoChangesPage(getNoChangesPage());
    }

    return nextPage;
    }



  public WOComponent getReturnPage()
    {
	  // Only read here; nothing in this class assigns it.
	  return returnPage;
		}



  public ContentText getOlderContentText(ContentText revision){

		ContentText aContent = null;

		NSArray contentHistory = getHistory();

		// With a revision, the history entry with the same guid (ignoring case) is returned, or
		// the last entry when none matches.
		if(revision != null){

			for(int i = 0; i < contentHistory.count(); i++){
				aContent = (ContentText)contentHistory.objectAtIndex(i);
				if(revision.guid().equalsIgnoreCase(aContent.guid())) {
					return aContent;
					}
				}

			return aContent;
			}

		// Without one, at least two versions are needed; otherwise null is returned.
		if(contentHistory.count() > 1){
			checkIfContentIsOld((ContentText)contentHistory.objectAtIndex(0));
			// History 3.0, 2.0, 1.0 viewed at 3.0 gives 2.0; viewed at 2.0 the wrapper is flagged
			// as older and 3.0 is returned.
			if(!contentWrapper.isUsingOlderVersion() || contentWrapper.contentText().guid().equalsIgnoreCase(((ContentText)contentHistory.objectAtIndex(0)).guid()))
				 { 
				aContent = (ContentText)contentHistory.objectAtIndex(1);
				 }
			 else
				 {
				 aContent = (ContentText)contentHistory.objectAtIndex(0); 
				 }
			}

		return aContent;
		}


	/**
	 * This is used to determine whether the older version should be compared against the latest version or not
	 */
	private void checkIfContentIsOld(ContentText ct){

		// Sets the flag on each call, clearing it when ct is not newer than the current text.
		if(ct != null){

			// Compares major, then minor version numbers. For example 2.0 against a current 1.3 is
			// newer, so the wrapper is flagged as using an older version.
			ContentText currentCT = contentWrapper.contentText();
			int leftSideMajor = ct.majorVersion().intValue();
			int rightSideMajor = currentCT.majorVersion().intValue();

			contentWrapper.setUsingOlderVersion(leftSideMajor > rightSideMajor
				|| (leftSideMajor == rightSideMajor && ct.minorVersion().intValue() > currentCT.minorVersion().intValue()));

			}
		}


	public NSArray getHistory(){
		NSArray history = null;
		NSMutableArray args = new NSMutableArray();
		try
		{
			// All texts with this content and locale, regardless of version.
			args.addObject(AbstractEO.equalsQualifier(ContentText.contentIDNonClassKey(), contentWrapper.contentText().content().guid()));
			args.addObject(AbstractEO.equalsQualifier(ContentText.localeIDKey(), contentWrapper.contentText().locale().guid()));
			EOAndQualifier qualifierToUse = new EOAndQualifier(args);

			history = AbstractEO.fetchWithQualifier(defaultEditingContext(), ContentText.eoEntityName(), qualifierToUse);

			if(history == null) {
				return history;
				}


			// Newest first: by major version, then minor version, then dateAdded, all descending.
			Object[] orderings = {
					EOSortOrdering.sortOrderingWithKey(ContentText.majorVersionKey(), EOSortOrdering.CompareCaseInsensitiveDescending), 
					EOSortOrdering.sortOrderingWithKey(ContentText.minorVersionKey(), EOSortOrdering.CompareCaseInsensitiveDescending), 
					EOSortOrdering.sortOrderingWithKey(DatedEO.dateAddedKey(), EOSortOrdering.CompareCaseInsensitiveDescending) 
			};

			return EOSortOrdering.sortedArrayUsingKeyOrderArray(history, new NSArray(orderings));

			}
		catch(Exception e){
			// A failure is logged, and the unsorted result or null is returned.
			logger.error(e, e);
			}





		return history;
	}

	
  public ContentText getCurrentContentText(){
    // The wrapper's current text.
    return contentWrapper.contentText();
    }



  public Document getDoc(boolean getMetaData){
		Document doc = null;

		try {
			// Metadata comes from the metadata wrapper; content comes from parsing the text's XML.
			if(getMetaData && contentWrapper.contentMetaDataWrapper() != null) {
        doc = contentWrapper.contentMetaDataWrapper().document();
			  }
				else if (!getMetaData) {
				  doc = DOMHelper.stringToDocument(contentWrapper.contentText().xml(),true);
			  }
			}
		catch (CVXMLException e) {
		  // Null when metadata is asked for but there is no metadata wrapper, or parsing fails.
		  logger.error(e, e);
		}

		return doc;
		}




	public WOComponent changeDisplayedVersion(){

		WOComponent nextPage = pageWithName("ContentReview");


		try{
			// Loads the picked version into the shared wrapper; the new page keeps the return
			// page.
			contentWrapper.setContentText(selectedContentTextVersion);
			((IWrappedBasePage)nextPage).useWrapper(contentWrapper);
			((ContentReview)nextPage).setRetPage(retPage);
			}
		catch(Exception e){
		  ExceptionLogWriter.logException(e, "ContentReview.viewContent()");
			}

		return nextPage;

		}

	public boolean showAvailableVersions(){
		boolean result = false;

		// Offered outside revert views when at least two locales have a viewable version.
		if(!contentWrapper.isRevert() &&
				latestVersionsForAllLocales() != null &&
				latestVersionsForAllLocales().count() > 1)
		result = true;
		
		return result;
	}

	public String currentVersionDisplayText(){
		StringBuffer sb = new StringBuffer();
		// Locale description, a space, then the printable version of contentTextVersion.
		sb.append(contentTextVersion.locale().localeDesc())
		.append(" ")
		.append(contentTextVersion.prettyPrintVersion());
		return sb.toString();
	}

	public NSArray latestVersionsForAllLocales(){
		// Cached once fetched; a failure leaves it null so the next call tries again.
		if(latestVersionsForAllLocales == null){

			try {

				NSArray<ContentText> allContentTexts =  contentWrapper.content().latestContentTextForAllLocales();

				// Admins see every locale's latest text; others only texts they may view.
				if (activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
					latestVersionsForAllLocales = allContentTexts;
				}
				else {
					NSMutableArray<ContentText> viewableContentTexts =new NSMutableArray();
					for (ContentText ct : allContentTexts) {
						if (ct.userCanViewDocument(activeUser()))
							viewableContentTexts.add(ct);
					}
					latestVersionsForAllLocales = viewableContentTexts;
				}
			}
			catch (CVDatabaseException ex) {
				logger.error(ex,ex);
			}
		}
		return latestVersionsForAllLocales;

	}

	public String requestUpdateLabel(){
		// Uses the version of the base locale's current display text.
		return super.getLocalizedResourceWithReplacementText("CONTENTREVIEW_REQUEST_LOCALE_UPDATE", contentWrapper.content().currentDisplayContentText(contentWrapper.content().locale(), false).prettyPrintVersion());
	}

	public NSArray localizationRequests(){
		// A null result is not cached, so it is fetched again.
		if(_localizeRequests == null)
			_localizeRequests= contentWrapper.content().activeLocalizedRequests();
		return _localizeRequests;
	}

	public NSArray availableLocalesForRequest(){
		// Non-base locales where the user may modify the content or holds the locale, filtered by
		// request state.
		if(_availableLocalesForRequest == null){
			_availableLocalesForRequest = new NSMutableArray();
			NSArray<Locale> localeList = localeList();
			if(localeList != null){
				int localeListCount = localeList.count();
				for(int i = 0; i < localeListCount; i++){
					Locale locale = localeList.objectAtIndex(i);
					if((canModifyContent() || userHasLocale(locale))){
						if(shouldIncludeLocaleInLocalization(locale)){
							_availableLocalesForRequest.addObject(locale);
						}
					}
				}
			}
		}
		return _availableLocalesForRequest;
	}

	/**
	 * A locale is included when it has no request, or when a translated request predates the
	 * current major version.
	 */
	private boolean shouldIncludeLocaleInLocalization(Locale locale){
		boolean result = false;
		boolean found = false;

		NSArray localeRequests = localizationRequests();
		if(localeRequests != null && localeRequests.count() > 0){
			for(int i = 0; i < localeRequests.count(); i++){
				ContentLocaleRequest clr = (ContentLocaleRequest) localeRequests.objectAtIndex(i);
				if(clr.locale().equals(locale)){
					found = true;
					// German requested at major 2 and translated while the text is at major 3 is
					// included; the same request still untranslated is not.
					if(clr.dateTranslated() != null && clr.requestMajorVersion().intValue() < contentWrapper.contentText().majorVersion().intValue()){
						result = true;
						break;
					}
				}
			}
			if(!result && !found)
				result = true;
		}
		else{
			// Without any requests every locale is included.
			result = true;
		}

		return result;
	}

	public void setRequestLocaleCheck(boolean val){
		// Checkbox binding: ticking adds requestLocale once, unticking removes it.
		if(val){
			if(selectedRequestLocales == null){
				selectedRequestLocales = new NSMutableArray();
			}
			if(!selectedRequestLocales.containsObject(requestLocale)){
				selectedRequestLocales.addObject(requestLocale);
			}
		}
		else{
			if(selectedRequestLocales != null && selectedRequestLocales.containsObject(requestLocale)){
				selectedRequestLocales.removeObject(requestLocale);
			}
		}
	}
	public boolean getRequestLocaleCheck(){
		boolean result = false;
		// Checked when requestLocale is in the current selection.
		if(selectedRequestLocales != null && selectedRequestLocales.containsObject(requestLocale)){
			result = true;
		}
		return result;
	}

	/** Clears the cached localization request state.
	*/
	private void resetLocalizationParmeters() {
		// The next render fetches the requests again and rebuilds the offered locales.
		_localizeRequests = null;
		selectedRequestLocales = null;
		_availableLocalesForRequest = null;
	}
	
	/**
	* Action method to add an ContentLocaleRequest
	* for each locale selected into the localizationRequestList
	* @return WOComponent
	*/
	public WOComponent requestTranslationAction() {
		WOComponent nextPage = null;
		ContentLocaleRequest clr = null;
		NSMutableArray clrsForTasks = new NSMutableArray();
		
		// Both error flags are cleared first so only this attempt's result shows.
		noTargetLocaleError = false;
		commentsFailed = false;
		if (logger.isDebugEnabled()) logger.debug(" fail4Comments " + fail4Comments + " commentsFailed " + commentsFailed);
		// With fail4Comments set nothing is written and commentsFailed tells the page why.
		if (!fail4Comments) {
			if (selectedRequestLocales != null && selectedRequestLocales.count() > 0) {
				try {
					StringBuffer localesText = new StringBuffer();
					// One request per checked locale, and their names joined by ", ", e.g.
					// "German, French".
					for (int i = 0; i < selectedRequestLocales.count(); i++) {
						Locale locale = (Locale) selectedRequestLocales.objectAtIndex(i);
						clr = contentWrapper.content().createContentLocaleRequest(contentWrapper.contentText(),locale);
						localesText.append(locale.localeDesc());
						if (i < selectedRequestLocales.count() - 1)
							localesText.append(", ");
						clrsForTasks.addObject(clr);
					}
					// One history entry records all requested locales and the comment.
					ContentHistory contentHistory = ContentHistory.createdAndInitializeHistoryRecord(super.defaultEditingContext(),
						contentWrapper.contentText(), super.activeUser(),null);
					contentHistory.setDescLookupCode(LookupCode.contentHistoryLocalizationRequested(super.defaultEditingContext()));
					if (localeRequestComments != null && localeRequestComments.trim().length() > 0) {
						localesText.append(" - ").append(localeRequestComments);
					}
					contentHistory.setComments(localesText.toString());
					// Saved before the task event is posted, so the requests are stored first.
					super.defaultEditingContext().saveChanges();
					if (clrsForTasks.count() > 0) {
						CreateTranslationTask.postEvent(clrsForTasks, contentWrapper.contentText(), localesText.toString(), super.mailInfo(),super.activeSite(), null);
					}
					// Requests and selections are reset so the page shows the new state.
					resetLocalizationParmeters();
				localeRequestComments = null;
				}
				catch (Exception e) { 
					// Any failure reverts unsaved changes and shows the generic error page.
					super.defaultEditingContext().revert();
					super.logException(e,"");
					nextPage = super.genericErrorPage(this);				
				}
			} else {
				// No locale checked: only noTargetLocaleError is set and null redisplays this
				// page.
				noTargetLocaleError = true;
			}
		} else {
			commentsFailed = true;
			nextPage = this;
		}
		return nextPage;
	}
	
	/**
	* @return boolean for display of the clearLocalizationRequest button
	*/
	public boolean showClearLocalizationButton() {
		// Only untranslated requests can be cleared; contentLocaleRequest must be bound.
		return (contentLocaleRequest.dateTranslated() == null);
	}
	
	/**
	* clear this request
	* @return WOComponent
	*/
	public WOComponent clearLocalizationRequest() {
		WOComponent nextPage = null;
		try {
			// The request is deactivated rather than deleted, and a history entry names its
			// locale.
			contentLocaleRequest.setActiveRequest(AbstractEO.no());
			StringBuffer localesText = new StringBuffer();
			localesText.append(contentLocaleRequest.locale().localeDesc());			
			ContentHistory contentHistory = ContentHistory.createdAndInitializeHistoryRecord(super.defaultEditingContext(),
				contentWrapper.contentText(), super.activeUser(),null);
			contentHistory.setDescLookupCode(LookupCode.contentHistoryLocalizationCleared(super.defaultEditingContext()));
			contentHistory.setComments(localesText.toString());
			// Related translation tasks are cleared before saving.
			TranslationTask.clearTasksForContentLocaleRequest(contentLocaleRequest, super.activeUser());			
			super.defaultEditingContext().saveChanges();
			resetLocalizationParmeters();
		} catch (Exception e) { 
			// Any failure reverts unsaved changes and shows the generic error page.
			super.defaultEditingContext().revert();
			super.logException(e,"");
			nextPage = super.genericErrorPage(this);				
		}
		return nextPage;
	}
	
	/**
	* @return String javascript for adding a clear localization request
	*/
	public String clearLocalizationScript() {
		// Index 1 gives javascript:SubmitForm('clearLocalizationRequest*1'); processForm uses that
		// index to find the request.
		return "javascript:SubmitForm('clearLocalizationRequest*"+currentRequestIndex+"');";
	}
	
	
	/**
	* Returns the "based on" message string for the locale currently
	* being display by repetition
	* @return String the string to be displayed
	*/
	public String localeBasedOnText() {
		ContentText ct = latestContentTextForLocale();
		String result = "";
		// A locale without a text shows the no-translation label.
		if (ct != null) {
			String basedLocaleName = "";
			try {
				// The based-on locale is looked up in a separate editing context; a failure leaves
				// its name empty but the label is still built.
				EOEditingContext ec = EOFactory.editingContext();
				Locale basedLocale = Locale.localeForLocaleCode(ec, ct.basedLocaleID());
				basedLocaleName = basedLocale.localeDesc();
			} catch (Exception e) {
				logger.error("Error getting based locale:" + e.getMessage(),e);
			}
			result =  super.getLocalizedResourceWithReplacementText("CONTENT_REVIEW_BASED_ON_LABEL", basedLocaleName +" "+ ct.prettyPrintTranslationBasedVersion());
		} else {
			result = super.getLocalizedResource("CONTENT_REVIEW_NO_TRANSLATION_LABEL");
		}
		return result;
	}

	/**
	* Returns the "requested for" message string for the locale currently
	* being display by repetition
	* @return String the string to be displayed
	*/
	public String localeRequestedOnText() {
		ContentLocaleRequest clr = activeContentLocaleRequestForLocale(aLocale);
		ContentText ct = contentWrapper.contentText();
		String result = "";
		// Empty unless aLocale has an untranslated request.
		if (clr != null && ct != null && ct.content() != null) {
			try {
				// Shows the base locale with the request version, plus the request date in the
				// active locale's date format.
				result =  super.getLocalizedResourceWithReplacementText("SITE_WIDE_REQUESTED_FOR_LABEL", ct.content().locale().localeDesc() +" "+ clr.prettyPrintRequestVersion(), DateTimeUtils.formatDate(clr.dateAdded(),super.activeLocale().dateFormat()));
			} catch (CVDataFormatException e) {		
				super.logException(e);
			}
		} else result = "";
		return result;
	}
	
	private ContentLocaleRequest activeContentLocaleRequestForLocale(Locale locale) {
		ContentLocaleRequest result = null;
		// Returns the first untranslated request for the locale, or null.
		if (localizationRequests() != null && localizationRequests().count() > 0) {
			for (int i = 0; i < localizationRequests().count(); i++) {
				ContentLocaleRequest clr = (ContentLocaleRequest) localizationRequests().objectAtIndex(i);
				if (clr.locale().equals(locale) && clr.dateTranslated() == null) {
					result = clr;
					break;
				}
			}
		}
		return result;
	}	
	
	/**
	* Simple getter to determine if they are allowed to rate this content
	* Rating is disabled when the flag is set or if they are the owner
	* @return boolean
	*/
	public boolean disableRating() {
		// Owners can never rate their own content.
		return _disableRating || activeUser().equals(contentWrapper.contentText().owner());
	}
	
	/**
	* setter for disableRating
	* @param b
	*/
	public void setDisableRating(boolean b) {
		// Extra switch on top of the owner rule.
		_disableRating = b;
	}
	
	/**
	* need to clone the document and scan it for tokens
	* @return void
	*/

	public void doScan() {
		try {
			// A deep clone is scanned so token replacement leaves the wrapper's document
			// untouched.
			clonedDocument = (Document) document().cloneNode(true);
			TokenScanner tokenScanner = getTokenScanner();
			clonedDocument = tokenScanner.scanForTokens(clonedDocument);
			} catch(Exception e) {
				logger.error(e,e);
				// Any failure falls back to the unscanned original document.
				clonedDocument = document();
			}
		}

	/**
	* get the survey which is the rating
	* @return Survey
	*/
	public Survey survey() {
		Survey survey = null;
		try { 
			// The channel's rating survey; a failure is logged and gives null.
			survey = contentWrapper.contentText().contentChannel().rating();
		} catch(Exception e) {
			logger.error(e,e);
		}
		return survey;
	}
	
	/**
	* @return boolean true if there is a survey associated to rate the content
	* note that disableRating() will depend on whether or not the user can rate this content
	*/
	public boolean hasRating() {
		// True when the channel has a rating survey.
		return ( survey() != null);
	}
	
	/**
	* determines whether or not the user is an administrator
	* or has the locale of the current content text
	* @return boolean
	*/
	public boolean userHasLocale() {
		// Admins hold every locale; others are checked against the current text's locale.
		return (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || 
				userHasLocale(contentWrapper.contentText().locale()));
	}
				
	
	/**
			* determines whether or not the passed locale is
			* contained within the user's array of administrable locales
			*/
			public boolean userHasLocale(Locale localeVal) {			
				// False when the user has no locale list.
				return 	(super.activeUser().locales() != null &&
						super.activeUser().locales().containsObject(localeVal));
			}		
	/**
	* return whether or not the active user can translate this content
	* @return boolean
	*/
	public boolean canTranslate() {
		// Cached on first call; a database error caches false.
		if (_canTranslate == null) {
			try {
				boolean val = super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() 
					|| contentWrapper.schemaOwner().userCanTranslate(super.activeUser());
				_canTranslate = new Boolean(val);
			}
			catch (CVDatabaseException e) {
				super.logException(e);
				_canTranslate = new Boolean(false);
			}
		}
		return (_canTranslate != null && _canTranslate.booleanValue());
	}	
	/**
	* @return boolean based on current channel and the active user
	* calls an instance method on the contentChannel
	*/
	public boolean isMasterPublisher() {
		// Worked out again on each call; a database error gives false.
		try {
		    boolean val = super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() 
		        || contentWrapper.schemaOwner().userIsMasterPublisher(super.activeUser());
		    _isMasterPublisher = new Boolean(val);
		}
		catch (CVDatabaseException e) {
			super.logException(e);
		    _isMasterPublisher = new Boolean(false);
		}
		return (_isMasterPublisher != null && _isMasterPublisher.booleanValue());
	}	
	
	public boolean showTranslateButton() {
		boolean result = false;
		// Admins always see the button; others need translate rights, the repeated locale and
		// matching views.
		result = super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
		if (result == false) {
			if (canTranslate() 
				&& super.activeUser().locales() != null
				&& super.activeUser().locales().containsObject(aLocale)
				&& viewsMatches()) {
					result = true;
				}
		}
		return result;
	}
	
	public boolean viewsMatches() {
		boolean viewsMatches = false;
		ContentText destContentText = latestContentTextForLocaleInLocalCache(
				contentWrapper.contentText().content(), aLocale);
		// When aLocale's latest text is based on another locale, the user must be able to view
		// both texts.
		if (null != destContentText && 
				( null != destContentText.basedLocaleID() &&
						! "".equalsIgnoreCase(destContentText.basedLocaleID()))) {
			
			// The based-on locale is looked up in a separate editing context.
			EOEditingContext ec = EOFactory.editingContext();
			try {
				Locale basedLocale = Locale.localeForLocaleCode(ec, destContentText.basedLocaleID());
				ContentText srcContentText = 
						latestContentTextForLocaleInLocalCache(
							contentWrapper.contentText().content(), basedLocale);

				// Compare if the view of srcContentText and destContentText is same
				
				viewsMatches = destContentText.userCanViewDocument(activeUser()) 
				                && srcContentText.userCanViewDocument(activeUser());
				
			} catch (CVDatabaseException e) {
				// A lookup error is logged and gives false.
				logger.error("Error getting locale from db:" + e.getMessage(),e);
			}			
		}else {
			// No text or no based locale means there is nothing to compare, so true.
			viewsMatches = true;
		}
		return viewsMatches;
	}
	
	
	public WOComponent editMetaData() {
		// Clears the metadata file tracker before editing when the channel has metadata.
		if (contentWrapper.channelHasMetaData() && contentWrapper.contentMetaDataWrapper() != null) {
			contentWrapper.contentMetaDataWrapper().clearExistingFilesTracker();
		}
		ContentMetaDataEdit nextPage = (ContentMetaDataEdit)pageWithName("ContentMetaDataEdit");
		nextPage.useWrapper(contentWrapper);
		return nextPage;
	}
	
	public boolean showMetaDataLink() {
		// Offered only on the base locale, outside revert views, for channels with metadata.
		return (isBaseLocale() && !contentWrapper.isRevert() && contentWrapper.channelHasMetaData());
	}
	

	

	public boolean isRecordExpired() {
		// False when there is no published text.
		if ( currentPublishedContentText() != null )
			return currentPublishedContentText().isExpired();
		else
			return false;
	}
	
	public WOComponent addRecommendation() {
		WOComponent nextPage = pageWithName("RecommendedEdit");
		/* Prefill the recommendation with the values of the content being reviewed
		 */
		((RecommendedEdit)nextPage).setDisableChannelAndLocaleSelection(true);
		((RecommendedEdit)nextPage).addRecommendation();
		((RecommendedEdit)nextPage).setContent(contentWrapper.content());
		((RecommendedEdit)nextPage).setSelectedSites(contentWrapper.contentText().views());
		((RecommendedEdit)nextPage).setSelectedCategories(contentWrapper.contentText().categories());
		((RecommendedEdit)nextPage).setContentChannel(contentWrapper.schemaOwner());
		((RecommendedEdit)nextPage).selectedLocale = contentWrapper.contentText().locale();
		((RecommendedEdit)nextPage).setContentWrapper(contentWrapper);
		return nextPage;
		
	}
	
	public WOComponent ratePage() {
		// The rating page works on the same wrapper.
		WOComponent page = pageWithName("DisplayRateContent");
		((DisplayRateContent)page).contentWrapper = contentWrapper;
		return page;
	}
	/** Returns a boolean value whether or not to show the 
	* reset button for the due date if user chooses to update
	* their items due date based on those associated with their content
	* @return boolean
	*/
	public boolean showReset() {
		boolean result = false;
		try {
			NSTimestamp newReviewDate = null;
			// Shown when now plus the review period is in the future and on another day than the
			// current review date; a period of 0 gives now, which is not after now, so hidden.
			NSTimestamp now =  new NSTimestamp();
			NSTimestamp current = contentWrapper.displayReviewDate();
			if (contentWrapper.schemaOwner().reviewDate() != null) {
				newReviewDate =  now.timestampByAddingGregorianUnits(0,0,
					contentWrapper.schemaOwner().reviewDate().intValue(),0,0,0);
				result = (newReviewDate.after(now) && !DateTimeUtils.isSameDay(current,newReviewDate));
			}
			// Also needs admin rights or modify rights on the channel.
			result  = result & ((super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) ||
				contentWrapper.schemaOwner().userCanModify(super.activeUser()));
		}
		catch (Exception e) {
			logger.error(e,e);
		}
		return result;
	}
	
	
	/** Returns a NSArray of ContentRecommendation records filtered by 
	* site, channel, content and locale
	* @return NSArray
	*/
	public NSArray recommendationList() {
		// Recommendations for this site, channel, content and locale, sorted by status then newest
		// change, at most 300 rows; cached once fetched.
		if (_recommendationList == null) { 
			NSMutableArray args = new NSMutableArray();
			NSMutableArray<EOSortOrdering> ordering = new NSMutableArray();
			try {
				args.addObject(AbstractEO.equalsQualifier(ContentRecommendation.siteIDNonClassKey(),activeSite().guid()));
				args.addObject(AbstractEO.equalsQualifier(ContentRecommendation.contentChannelIDKey(),contentWrapper.schemaOwner().guid()));
				args.addObject(AbstractEO.equalsQualifier(ContentRecommendation.contentIDNonClassKey(),contentWrapper.contentText().content().guid()));
				args.addObject(AbstractEO.equalsQualifier(ContentRecommendation.localeIDNonClassKey(),contentWrapper.contentText().locale().guid()));
				EOAndQualifier qualifierToUse = new EOAndQualifier(args);
				ordering.addObject(EOSortOrdering.sortOrderingWithKey(ContentRecommendation.statusKey(), EOSortOrdering.CompareAscending));
				ordering.addObject(EOSortOrdering.sortOrderingWithKey(ContentRecommendation.dateModifiedKey(), EOSortOrdering.CompareDescending));
				_recommendationList = AbstractEO.fetchWithQualifierAndSortOrdering(defaultEditingContext(),ContentRecommendation.eoEntityName(),qualifierToUse,new NSArray(ordering),false,300);
			}
			catch (Exception  e) {
				// A failure is logged and leaves the list null, so the next call tries again.
				logger.error(e,e);
			}
		}
		return _recommendationList;
	}	
	
	
	public String getRecommendationTitle() {

		String title = recommendation.title();

		
		// Titles over 50 characters are cut to 50 with "..." and prefixed "- "; shorter titles are
		// returned unchanged.
		if (title != null && title.length() > 0) {

			if (title.length() > 50)
				title = "- " + title.substring(0,50).concat("...");
			return title;
		}
		// A missing or empty title gives "- " plus the configured untitled text.
		return "- " + getConfigParameter("UNTITLED_RECOMMENDATION");

	}	

	
	public String getRecommendationStatus() {

		String status = null;

		
		Number reccoStatus = recommendation.status();

		// Codes 1 to 6 and 9 map to status keys, e.g. 2 to STATUS_REJECTED_DUPLICATE; any other
		// code or no status gives an empty string.
		if (null != reccoStatus) {
			int narrowedValue = (Integer) reccoStatus;
			switch(narrowedValue){
				case 1:
					status = "STATUS_NEW";
					break;
				case 2:
					status = "STATUS_REJECTED_DUPLICATE";
					break;
				case 3:
					status = "STATUS_REJECTED_NOT_ENOUGH_INFO";
					break;	
				case 4:
					status = "STATUS_REJECTED_UNSUITABLE";
					break;	
				case 5:
					status = "STATUS_REJECTED_OTHER";
					break;	
				case 6:
					status = "STATUS_CONTENT_CREATED";
					break;
				case 9:
					status = "STATUS_CONTENT_MODIFIED";
					break;					
				default: 
					status = "";
					break;
			}
		}
		return StringUtils.isNotBlank(status) ? super.getLocalizedResource(status) : "";
	}		

	public String getImageNameForRecommendationHistory() {
		String imageName = null;

		// Null when the recommendation has no display status.
		ContentRecommendation.DisplayStatus displayStatus =  recommendation.getDisplayImageStatus();

		if (null != displayStatus) {
			switch(displayStatus){
				case COMPLETED:
					imageName = "document_ok_16x16.gif";				
					break;
				case REJECTED:
					imageName = "document_forbidden_16x16.gif";				
					break;					
				case NEW:
					imageName = "document_info_16x16.gif";				
					break;	
				default: 
					imageName = "";
					break;
			}
		}
		return imageName;
	}		

	public String getImageTitleForRecommendationHistory() {
		String imageTitle = null;
		
		StringBuilder sb = new StringBuilder("title = \"");

		// Builds title = "X" from the localized text X; an empty or missing text gives an empty
		// string.
		ContentRecommendation.DisplayStatus displayStatus =  recommendation.getDisplayImageStatus();
			
		if (null != displayStatus) {
			switch(displayStatus){
				case COMPLETED:
					imageTitle = cvSession().getLocalizedResource("COMPLETED");
					break;
				case REJECTED:
					imageTitle = cvSession().getLocalizedResource("REJECTED");				
					break;					
				case NEW:
					imageTitle = cvSession().getLocalizedResource("NEW");
					break;	
				default: 
					imageTitle = "";
					break;
			}
		}
		sb.append(imageTitle);
		sb.append("\"");
		return StringUtils.isNotBlank(imageTitle) ? sb.toString() : "";
	}
	
	public WOComponent goToRecommendation() {
		RecommendedPerform nextPage = (RecommendedPerform)pageWithName("RecommendedPerform");
		// Opens the bound recommendation with this wrapper.
		nextPage.useRecommendation(recommendation);
		nextPage.setContentWrapper(contentWrapper);
		return nextPage;
	}
	
	/** Returns a boolean flag whether or not there
	* are associated recommendation records
	* @return boolean true if the recommendation list is not null and not empty
	*/
	public boolean hasRecommendations() {
		// Fetches the list if needed before testing it.
		recommendationList();
		return (_recommendationList != null && _recommendationList.count() > 0);
	}

	
	public boolean showBackToSearchResults() {
		// True when this page was reached from search results.
		return inqSearch != null;
	}	
	
	
	/** Action method that returns a the search results (if performed from Search)
	* @return WOComponent
	*/
	public WOComponent searchResults(){
		// Null when not reached from search, which redisplays this page.
		return inqSearch;
	}	

	public RenreviaSearchResults getInqSearch() {
		return inqSearch;
	}

	public void setInqSearch(RenreviaSearchResults inqSearch) {
		this.inqSearch = inqSearch;
	}

	
	@Override
	public boolean canViewRecommendations() {
		// Same as the inherited check.
		return super.canViewRecommendations();
	}

	/**
	 * Adding needs the modify-recommendations right.
	 */
	public boolean canAddRecommendations() {
		return super.canModifyRecommendations();
	}
	
	/**
	 * Do nothing.
	 * @return null
	 */
	public WOComponent ratingParentAction() { 
		return null; 
	}
	
	/* (non-Javadoc)
	 * @see com.renrevia.services.components.ICancelableContentContainer#showTaskInfo()
	 */
	public boolean showTaskInfo() {
		// True when the wrapper has an attached task.
		return (contentWrapper != null && contentWrapper.attachedTask() != null);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.services.components.ICancelableContentContainer#getAttachedTaskPortletReturnPage()
	 */
	public WOComponent getAttachedTaskPortletReturnPage() {
		// Task portlets return to this page.
		return this;
	}
		
	/** Returns a NSArray of ContentHistory records filtered by 
	* content, major version and locale
	* @return NSArray
	*/
	public NSArray historyList() {
	    // History of this content's current major version in its locale.
	    return ContentHistory.historyForContentVersionAndLocale(super.defaultEditingContext(),contentWrapper.content(), contentWrapper.contentText().majorVersion().intValue(), contentWrapper.contentText().locale(), false);
	}
	
	
	public String rowColorForHistory() {
		// Even rows use tdhighlight, odd rows tdnormal.
		if ((historyIndex % 2) == 0) return "tdhighlight";
		return "tdnormal";
	}
	
	public String getMouseOutForHistory(){
	
//		Get the dynamic color for the row
		String color = rowColor();		
		return "javascript:this.className='" + color + "';";	
	}

	public String getMouseOverForHistory(){
	
//		The selected color for the row
		return "javascript:this.className='selected';";
	}
	
	/** Returns the name of the user that owns the document
	 * or message defined in Labels database
	 * @return String
	 */
	public String ownerName() {
		// The owner id is resolved only to confirm the user exists; the name shown comes from the
		// text itself.
		if (ownerName == null) {
			UserInformation us = null;
			String guid = contentWrapper.contentText().ownerID();
			if (guid != null) {
				try {
					us = (UserInformation) AbstractEO.objectForID(
						defaultEditingContext(),UserInformation.eoEntityName(),guid);
				}
				catch (CVDatabaseException e) {
					logger.error("Owner not found "+guid,e);
				}
			}
			if (us != null) {
				ownerName = contentWrapper.contentText().ownerName();
				ownerCCSClass = "column";
			}
			else {
				// A missing or unknown owner shows the unassigned label in the warning style; the
				// result is cached.
				ownerName = getLocalizedResource("CONTENT_REVIEW_UNASSIGNED");
				ownerCCSClass = "warning";
			}
		}
		return ownerName;
	}
	/** 
	 * Returns the css class to be applied for the value returned 
	 * by ownerName.
	 * <ul>
	 * <li> if a valid owner user name is returned "column" is set
	 * <li> if the returned ownerName has an invalid owner "warning" is set
	 * </ul>
	 * This method calls ownerName for the setting of the ownerCCSClass
	 * @return String
	 */
	public String ownerCCSClass() {
		// Makes sure ownerName() has chosen the class first.
		if (ownerName == null)
			ownerName();
		return ownerCCSClass;
	}
	public boolean showRedirectAction() {
		
		// Redirects are offered only for modifiable content without an alias.
		return (canModifyContent() && containsAlias() == false);
	}

	/**
	 * @return the notUpdateableError
	 */
	public boolean isNotUpdateableError() {
		return notUpdateableError;
	}

	/**
	 * @return the notUpdateableErrorMsg
	 */
	public String getNotUpdateableErrorMsg() {
		// Loaded once from the session's localized resources.
		if(notUpdateableErrorMsg == null){
			notUpdateableErrorMsg = cvSession().getLocalizedResource("CONTENTTEXT_NOT_UPDATEABLE_EXCEPTION");
		}
		return notUpdateableErrorMsg;
	}

	public boolean isNotRevertableError() {
		return notRevertableError;
	}

	public String getNotRevertableErrorMsg() {
		if (notRevertableErrorMsg == null) {
			// Loaded once from the session's localized resources.
			notRevertableErrorMsg = cvSession().getLocalizedResource("CONTENTTEXT_NOT_REVERTABLE_EXCEPTION");
		}
		return notRevertableErrorMsg;
	}

	public boolean isNotRevertableCausedByInvalidAttachmentError() {
		return notRevertableCausedByInvalidAttachmentError;
	}

	public String getNotRevertableCausedByInvalidAttachmentErrorMsg() {
		if (notRevertableCausedByInvalidAttachmentErrorMsg == null) {
			// Loaded once from the session's localized resources.
			notRevertableCausedByInvalidAttachmentErrorMsg = cvSession()
					.getLocalizedResource("CONTENTTEXT_NOT_REVERTABLE_INVALID_ATTACHMENT_EXCEPTION");
		}
		return notRevertableCausedByInvalidAttachmentErrorMsg;
	}

	public boolean isNotPublishableError() {
		return notPublishableError;
	}

	public String getNotPublishableErrorMsg() {
		if (notPublishableErrorMsg == null) {
			// Loaded once from the session's localized resources.
			notPublishableErrorMsg = cvSession().getLocalizedResource("CONTENTTEXT_NOT_PUBLISHABLE_EXCEPTION");
		}
		return notPublishableErrorMsg;
	}

	public boolean isNotApprovableError() {
		return notApprovableError;
	}

	public String getNotApprovableErrorMsg() {
		if (notApprovableErrorMsg == null) {
			// Loaded once from the session's localized resources.
			notApprovableErrorMsg = cvSession().getLocalizedResource("CONTENTTEXT_NOT_APPROVABLE_EXCEPTION");
		}
		return notApprovableErrorMsg;
	}

	/**
	 * <code>NSArray</code> of pending <code>ContentText</code> object versions for display or null if none exist.
	 * 
	 * @return the pending document versions or null.
	 */
	public NSArray<ContentText> pendingDocuments() {
		if (pendingContentTexts == null) {
			NSArray<ContentText> _pendingContentTexts = null;

			@SuppressWarnings({ "unchecked" })
			Object[] orderings = { EOSortOrdering.sortOrderingWithKey(ContentText.displayStartDateKey(), EOSortOrdering.CompareAscending) };
			NSArray orderingsToUse = new NSArray(orderings);
			try {
				_pendingContentTexts = contentWrapper.contentText().content().allPendingContentTextsForLocaleUsingOrdering(contentWrapper.contentText().locale(),
						orderingsToUse);

				// An empty result leaves the field null, so the next call fetches again.
				if (_pendingContentTexts.size() > 0) {
					pendingContentTexts = _pendingContentTexts;
				}
			}
			catch (CVDatabaseException e) {
				ContentReview.logger.error(e, e);
			}

		}
		return pendingContentTexts;
	}

	public void setPendingDocuments(NSArray<ContentText> newPendingDocuments) {
		// Lets a caller supply the list; clearOnPublishOrUnpublish drops it again.
		pendingContentTexts = newPendingDocuments;
	}

	public WOComponent viewPendingDocumentAction() {
		WOComponent nextPage = null;
		ContentText latestContentTextVersion = null;

		try {
			latestContentTextVersion = contentWrapper.contentText().latestVersionContentText();
			nextPage = pageWithName(ContentReview.class);

			ContentWrapper pendingContentWrapper = new ContentWrapper();
			// The pending text is loaded first in both cases.
			pendingContentWrapper.setContentText(aPendingContentText);
			// A pending text that is not the latest opens as a revert view that remembers the
			// latest version for returning.
			if (latestContentTextVersion != null && !aPendingContentText.equals(latestContentTextVersion)) {
				((ContentReview) nextPage).setLatestContentText(latestContentTextVersion);
				((ContentReview) nextPage).setIsViewingOlderVersion(true);
				pendingContentWrapper.setIsRevert(true);
				pendingContentWrapper.setOldVersionContentText(aPendingContentText, super.defaultEditingContext(), super.cvSession());
			}
			else if (aPendingContentText.equals(latestContentTextVersion)) {
				pendingContentWrapper.setContentText(aPendingContentText);
				pendingContentWrapper.setPreviousPage("ContentSearchResults");
			}

			((ContentReview) nextPage).useWrapper(pendingContentWrapper);
		}
		catch (CVDatabaseException e) {
			// A failure is logged and nextPage may be null, redisplaying this page.
			ContentReview.logger.error(e, e);
		}

		return nextPage;
	}

	public String pendingDocumentDisplayName() {
		String dateFormat = cvSession().activeLocale().dateFormat();
		String timeFormat = cvSession().activeLocale().timeFormat();
		// get the date format based on language
		NSTimestampFormatter formatter = new NSTimestampFormatter(dateFormat + " " + timeFormat);
		String _pendingDocumentDisplayName = null;
		// Null when no pending row is bound.
		if (aPendingContentText != null) {
			_pendingDocumentDisplayName = super.getLocalizedResourceWithReplacementText("CONTENT_REVIEW_PENDING_DOCUMENT_DISPLAY_NAME", aPendingContentText
					.prettyPrintVersion(), formatter.format(aPendingContentText.displayStartDate()));
		}

		return _pendingDocumentDisplayName;
	}

	public boolean pendingDocIsCurrentDoc() {
		boolean _pendingDocIsCurrentDoc = false;
		// True for the pending row that this page is showing.
		if (aPendingContentText.equals(contentWrapper.contentText())) {
			_pendingDocIsCurrentDoc = true;
		}
		return _pendingDocIsCurrentDoc;
	}

	private void clearOnPublishOrUnpublish() {
		// Drops the pending list and publish helper so button states and the list are worked out
		// again.
		pendingContentTexts = null;
		resetPublishLogicUtil();
	}

	/**
	 * Utility Class to handle logic for checking what publish options are available.
	 */
	public static class PublishLogicUtil {
		/**
		 * The three inputs the helper was built from; hasSame compares against them.
		 */
		boolean masterPublisher;
		Content content;
		ContentText contentText;
		/**
		 * Only non null when masterPublisher=true
		 */
		Map<Locale, List<ContentText>> publishedOrPendingInAllLocalesMap;
		/**
		 * Pending-only part of the all-locales map; null unless built for a master publisher.
		 */
		Map<Locale, List<ContentText>> pendingInAllLocalesMap;
		/**
		 * Only non null when masterPublisher=true
		 */
		Map<Locale, List<ContentText>> zeroMinorContentTextsByLocaleMap;

		/**
		 * Published or pending versions in the locale of the given ContentText.
		 */
		List<ContentText> publishedOrPendingInThisLocale;

		/**
		 * All data is read once here, so a new helper is needed to see later changes.
		 */
		public PublishLogicUtil(boolean masterPublisher, Content content, ContentText contentText) throws CVDatabaseException {
			this.masterPublisher = masterPublisher;
			this.content = content;
			this.contentText = contentText;

			// Master publishers get the all-locale maps; others only the current-locale list.
			if (masterPublisher) {
				initForAllLocales();
			}
			else {
				initForThisLocale();
			}
		}

		/**
		 * Has the same PublishLogicUtil info or not.
		 * 
		 * @param masterPublisher
		 * @param content
		 * @param contentText
		 * @return true if the same.
		 */
		public boolean hasSame(boolean masterPublisher, Content content, ContentText contentText) {
			// Compares content and text by identity, not equals, so a refetched object makes a new
			// helper.
			return this.masterPublisher == masterPublisher && this.content == content && this.contentText == contentText;
		}

		void initForThisLocale() throws CVDatabaseException {
			// For the current sub-locale, get all published or pending.
			NSArray<ContentText> ppList = content.allPublishedOrPendingContentTextsForLocale(contentText.locale());
			if (ppList != null) {
				publishedOrPendingInThisLocale = ppList;
			}

		}

		void initForAllLocales() throws CVDatabaseException {
			// get all the 0-minor versions grouped by locale and sorted by major version.
			Map<Locale, List<ContentText>> contentTextsByLocaleMap = content.getAllZeroMinorVersionsSortedByLocaleAndMajorVersion();
			if (contentTextsByLocaleMap != null) {
				Map<Locale, List<ContentText>> tmpPublishedOrPendingInAllLocalesMap = new HashMap<Locale, List<ContentText>>();
				Map<Locale, List<ContentText>> tmpPendingInAllLocalesMap = new HashMap<Locale, List<ContentText>>();
				List<ContentText> contentTextsOfOneLocale;
				Locale locale;
				for (Map.Entry<Locale, List<ContentText>> entry : contentTextsByLocaleMap.entrySet()) {
					locale = entry.getKey();
					contentTextsOfOneLocale = entry.getValue();
					if (contentTextsOfOneLocale == null)
						continue;

					// collect the published and pending 0-minors of one locale
					for (ContentText ct : contentTextsOfOneLocale) {
						// Published versions go into the published-or-pending map, pending ones
						// into both maps: en 1.0 published with 2.0 pending gives {en:[1.0, 2.0]}
						// and {en:[2.0]}.
						if (ct.isPublished()) {
							addToMap(ct, locale, tmpPublishedOrPendingInAllLocalesMap);
						}
						else if (ct.isPending()) {
							addToMap(ct, locale, tmpPublishedOrPendingInAllLocalesMap);
							addToMap(ct, locale, tmpPendingInAllLocalesMap);
						}
					}
				}// end FOR

				this.publishedOrPendingInAllLocalesMap = tmpPublishedOrPendingInAllLocalesMap;
				// The current locale's list; null when that locale has nothing published or
				// pending.
				this.publishedOrPendingInThisLocale = this.publishedOrPendingInAllLocalesMap.get(contentText.locale());

				this.pendingInAllLocalesMap = tmpPendingInAllLocalesMap;

				this.zeroMinorContentTextsByLocaleMap = contentTextsByLocaleMap;
			}
		}// end-init

		/**
		 * Creates the locale's list on first use, then appends.
		 */
		void addToMap(ContentText ct, Locale locale, Map<Locale, List<ContentText>> map) {
			List<ContentText> list = map.get(locale);
			if (list == null) {
				list = new ArrayList<ContentText>();
				map.put(locale, list);
			}

			list.add(ct);
		}

		/**
		 * Count of locales which have atleast one published or pending.
		 * 
		 * WARNING: (!) Only works when masterPublisher is TRUE.
		 * 
		 * @return int or -1
		 */
		public int numberOfLocaleWhichHasAtleastOnePendingOrPublished() {
			// Throws for non-master helpers; -1 when the maps were never built.
			if (!masterPublisher)
				throw new IllegalStateException("ERROR: Must be masterPublisher to invoke this method!");

			int rv = -1;
			if (publishedOrPendingInAllLocalesMap != null) {
				rv = publishedOrPendingInAllLocalesMap.size();
			}
			if (AdminBasePage.logger.isDebugEnabled()) {
				AdminBasePage.logger.debug("numberOfLocaleWhichHasAtleastOnePendingOrPublished=" + rv);
			}
			return rv;
		}

		/**
		 * Returns true if one of the locales which have at-least-one-P or at-least-one-U is not the same as the locale of the given ContentText object.
		 * 
		 * WARNING: Only works when masterPublisher is TRUE.
		 * 
		 * @return boolean
		 */
		public boolean hasPublishedOrPendingInAtLeastOneLocaleOtherThanCurrentLocale() {
			// Throws for non-master helpers; false when the maps were never built.
			if (!masterPublisher)
				throw new IllegalStateException("ERROR: Must be masterPublisher to invoke this method!");

			boolean rv = false;
			if (publishedOrPendingInAllLocalesMap != null) {
				int numUniqueLocales = publishedOrPendingInAllLocalesMap.size();
				// Keys en and de with current en give true; only en gives false; only de with
				// current en gives true.
				rv = publishedOrPendingInAllLocalesMap.containsKey(contentText.locale()) ? numUniqueLocales > 1 : numUniqueLocales > 0;
			}

			if (AdminBasePage.logger.isDebugEnabled()) {
				AdminBasePage.logger.debug("hasPublishedOrPendingInAtLeastOneLocaleOtherThanCurrentLocale=" + rv);
			}
			return rv;
		}

		/**
		 * Returns true if more than one published or pending exists in the current locale.
		 * 
		 * @return boolean
		 */
		public boolean hasMoreThanOnePublishedOrPendingInCurrentLocale() {
			// Works in both modes; false when the list is null or holds one entry.
			boolean rv = false;

			rv = publishedOrPendingInThisLocale != null ? publishedOrPendingInThisLocale.size() > 1 : false;

			if (AdminBasePage.logger.isDebugEnabled()) {
				AdminBasePage.logger.debug("hasMoreThanOnePublishedOrPendingInCurrentLocale=" + rv);
			}
			return rv;
		}

		/**
		 * Returns true if one of the locales other than the locale of the given ContentText object has a publishable version.
		 * <p>
		 * WARNING ! Only works when masterPublisher==TRUE.
		 * <p>
		 * NOTE: Uses {@link Content#hasAtLeastOnePublishableContentTextInLocaleOtherThan(Locale,Map)} to determine its return value.
		 * 
		 * @return boolean.
		 * @throws CVDatabaseException
		 */
		public boolean hasAtLeastOnePublishableContentTextInLocaleOtherThanCurrentLocale() throws CVDatabaseException {
			// Throws for non-master helpers; Content decides using the minor-0 map.
			if (!masterPublisher)
				throw new IllegalStateException("ERROR: Must be masterPublisher to invoke this method!");

			boolean rv = Content.hasAtLeastOnePublishableContentTextInLocaleOtherThan(contentText.locale(), zeroMinorContentTextsByLocaleMap);

			if (AdminBasePage.logger.isDebugEnabled()) {
				AdminBasePage.logger.debug("hasAtLeastOnePublishableContentTextInLocaleOtherThan=" + rv);
			}
			return rv;
		}

		/**
		 * Returns true if the current (ie. visible) locale has atleast 1 publishable version in it.
		 * <p>
		 * WARNING ! Only works when masterPublisher==TRUE.
		 * <p>
		 * NOTE: Uses {@link Content#hasAtLeastOnePublishableContentTextInThisLocale(Locale, Map)} to determine its return value.
		 * 
		 * @return boolean.
		 * @throws CVDatabaseException
		 */
		public boolean hasAtLeastOnePublishableContentTextInTheCurrentLocale() throws CVDatabaseException {
			// Throws for non-master helpers; Content decides using the minor-0 map.
			if (!masterPublisher)
				throw new IllegalStateException("ERROR: Must be masterPublisher to invoke this method!");

			boolean rv = Content.hasAtLeastOnePublishableContentTextInThisLocale(contentText.locale(), zeroMinorContentTextsByLocaleMap);

			if (AdminBasePage.logger.isDebugEnabled()) {
				AdminBasePage.logger.debug("hasAtLeastOnePublishableContentTextInTheCurrentLocale=" + rv);
			}
			return rv;
		}
	}// end-class

	public boolean isGSRPreview() {
		// Read by disableViewPublishLink.
		return isGSRPreview;
	}

	public void setIsGSRPreview(boolean isGSRPreview) {
		this.isGSRPreview = isGSRPreview;
	}

	public String localeDisplayVersionText() {
		// Locale description, a space, then the printable version.
		return contentWrapper.contentText().locale().localeDesc() + " " + contentWrapper.contentText().prettyPrintVersion();
	}

	/**
	 * Formatted display start date, or the open-ended label for the default start date.
	 */
	public String displayDisplayStartDate() {
		String result = "";

		// Empty when there is no start date.
		NSTimestamp wrapperDisplayStartDate = contentWrapper.displayStartDate();
		if (wrapperDisplayStartDate != null) {
			// The database default start timestamp means no bound and shows the open label;
			// formatting errors give an empty string.
			if (!DataBaseTypes.defaultStartDateTimestamp().equals(wrapperDisplayStartDate)) {
				try {
					result = DateTimeUtils.formatDate(contentWrapper.displayStartDate(), cvSession().activeLocale().dateTimeFormat());
				}
				catch (CVDataFormatException e) {
					ContentReview.logger.error(e, e);
				}
			}
			else {
				result = getLocalizedResource("SITE_WIDE_OPEN");
			}
		}
		return result;
	}

	/**
	 * Formatted display end date, or the open-ended label for the default end date.
	 */
	public String displayDisplayEndDate() {
		String result = "";

		// Empty when there is no end date.
		NSTimestamp wrapperDisplayEndDate = contentWrapper.displayEndDate();
		if (wrapperDisplayEndDate != null) {
			// The database default end timestamp means no bound and shows the open label;
			// formatting errors give an empty string.
			if (!DataBaseTypes.defaultEndDateTimestamp().equals(wrapperDisplayEndDate)) {
				try {
					result = DateTimeUtils.formatDate(contentWrapper.displayEndDate(), cvSession().activeLocale().dateTimeFormat());
				}
				catch (CVDataFormatException e) {
					ContentReview.logger.error(e, e);
				}
			}
			else {
				result = getLocalizedResource("SITE_WIDE_OPEN");
			}
		}
		return result;
	}

	// =========================================================================
	public String displayWrapper() {
		// Frame component name used by the page's template.
		return displayWrapper;
	}

	public void setDisplayWrapper(String displayWrapper) {
		this.displayWrapper = displayWrapper;
	}

	// ===========================================================================================
	public String getEffectivityDateWarningMessage() {
		// The start side reports a gap, else an overlap; the end side likewise.
		StringBuilder gapMessages = null;
		StringBuilder overlapMessages = null;

		if (effectivityDateWarning != null) {
			if (effectivityDateWarning.getStartDateGapVersion() != null) {
				gapMessages = new StringBuilder();
				gapMessages.append(super.getLocalizedResourceWithReplacementText("GAP_IN_EFFECTIVITY_DATE_WARNING", effectivityDateWarning.getStartDateGapVersion()));

			}
			else if (effectivityDateWarning.getStartDateOverlapVersion() != null) {
				overlapMessages = new StringBuilder();
				overlapMessages.append(super.getLocalizedResourceWithReplacementText("OVERLAP_IN_EFFECTIVITY_DATE_WARNING", effectivityDateWarning.getStartDateOverlapVersion()));
			}

			if (effectivityDateWarning.getEndDateGapVersion() != null) {
				if (gapMessages == null) {
					gapMessages = new StringBuilder();

				}
				else {
					gapMessages.append(" ");
				}

				gapMessages.append(super.getLocalizedResourceWithReplacementText("GAP_IN_EFFECTIVITY_DATE_WARNING", effectivityDateWarning.getEndDateGapVersion()));

			}
			else if (effectivityDateWarning.getEndDateOverlapVersion() != null) {
				if (overlapMessages == null) {
					overlapMessages = new StringBuilder();

				}
				else {
					overlapMessages.append(" ");
				}
				overlapMessages.append(super.getLocalizedResourceWithReplacementText("OVERLAP_IN_EFFECTIVITY_DATE_WARNING", effectivityDateWarning.getEndDateOverlapVersion()));

			}
		}

		// Gap messages come first, then overlap messages, joined by spaces: a start gap at v2 and
		// an end overlap at v3 give the gap text for v2, a space, then the overlap text for v3.
		StringBuilder messages = null;
		if (gapMessages != null) {
			messages = new StringBuilder();
			messages.append(gapMessages.toString());
		}
		if (overlapMessages != null) {
			if (messages == null) {
				messages = new StringBuilder();
			}
			else {
				messages.append(" ");
			}
			messages.append(overlapMessages.toString());
		}

		// Empty when there is no warning.
		return messages == null ? "" : messages.toString();
	}

	public void setEffectivityDateWarning(IMEffectivityDateWarning effectivityDateWarning) {
		// Set on new pages after saving or approving; null clears the warning.
		this.effectivityDateWarning = effectivityDateWarning;
	}

	public boolean showEffectivityDateWarning() {
		// True while a warning from the last save or approval is held.
		return effectivityDateWarning != null;
	}

	// ========================
	public NSTimestamp createDate() {
		// The text's create date, else the content's dateAdded.
		if (contentWrapper.contentText().createDate() != null) {
			return contentWrapper.contentText().createDate();
		}
		return contentWrapper.contentText().content().dateAdded();
	}

	public boolean leftLowerThanRight() {
		// Needs diffDetails set.
		return diffDetails.isLeftLowerThanRight();
	}

	public WOComponent contentDiffViewComponent() {
		// Renders the prepared diff HTML; needs diffDetails set.
		ContentDiffView contentDiffView = pageWithName(ContentDiffView.class);
		contentDiffView.setDiffHTML(diffDetails.getDiffHTML());
		return contentDiffView;
	}

	@Override
	public NSDictionary safariCacheRandomParameter() {
		// A fresh random long under RANDOMID on each call, so each generated URL differs.
		NSMutableDictionary result = new NSMutableDictionary();
		Random generator = new Random();
		result.setObjectForKey(new Long(generator.nextLong()), "RANDOMID");
		return result;
	}

	public String comparePublishStartAndEndDates() {
		// Empty when no diff has been computed.
		return diffDetails == null ? "" : diffDetails.getPublishStartEndDates();
	}

	private Locale getContentLocale() {
		// The current text's locale, else the user's active locale.
		Locale contentLocale = null;
		if (contentWrapper != null && contentWrapper.contentText() != null) {
			contentLocale = contentWrapper.contentText().locale();
		}
		if (contentLocale == null) {
			contentLocale = super.activeLocale();
		}

		return contentLocale;
	}

	private boolean isUserAuthorizedForAction(String action) {
		// Only the listed actions are checked; others pass here and rely on their own tests.
		// Matching ignores case, so "EDITACTION" from processForm hits the edit rule.
		boolean validRequest = true;
		if ("translateSideBySide".equalsIgnoreCase(action) && !showTranslateButton()) {
			validRequest = false;
		}
		else if ((("editAction".equalsIgnoreCase(action) || "editMetaData".equalsIgnoreCase(action) || "revertAction".equalsIgnoreCase(action)) && !contentWrapper
				.contentText().isUserhasModifyPrivilege(super.activeUser()))) {
			validRequest = false;
		}
		else if (("publishAction".equalsIgnoreCase(action) || "unPublishAction".equalsIgnoreCase(action)
				|| "publishAllVersionsInThisLocaleAction".equalsIgnoreCase(action) || "unpublishAllVersionsInThisLocaleAction".equalsIgnoreCase(action)
				|| "publishAllVersionsInAllLocalesAction".equalsIgnoreCase(action) || "unPublishAllVersionsInAllLocalesAction".equalsIgnoreCase(action))
				&& !canActiveUserPublishContent()) {
			validRequest = false;
		}
		else if (("checkInAction".equalsIgnoreCase(action) || "checkOutAction".equalsIgnoreCase(action)) && !showCheckInOrOut()) {
			validRequest = false;
		}
		else if ("addRecommendation".equalsIgnoreCase(action) && !canAddRecommendations()) {
			validRequest = false;
		}
		
		return validRequest;
	}

	/**
	 * False without a text or on a database error.
	 */
	private boolean canActiveUserPublishContent() {
		boolean publish = false;

		try {
			UserInformation user = activeUser();
			if (contentWrapper != null && contentWrapper.contentText() != null) {
				ContentChannel channel = contentWrapper.contentText().contentChannel();
				Locale locale = contentWrapper.contentText().locale();
				if (user.canPublishInContentChannelAndLocale(channel, locale)) {
					publish = true;
				}
			}
		}
		catch (CVDatabaseException e) {
			ContentReview.logger.error(e);
		}

		return publish;
	}

	public boolean canActiveUserViewRelatedContent() {

		NSArray<ContentText> contentTextResult = null;
		// Admins may always view related content.
		if (super.activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
			canViewRelatedContent = true;
			return true;
		}
		try {
			// Others may view it only if a document-id search for relContent in its channel and
			// the active site, limited to allowed sites and locale, finds something.
			contentTextResult = ContentText.searchResultsForDocId(cvSession().defaultEditingContext(), getRelContentText(), relContent.contentChannel().guid(), super.activeSite()
					.guid(), "Y", allowedSitesForActiveUser(), super.activeLocale(), true);
			int resultSize = contentTextResult == null ? 0 : contentTextResult.size();
			if (resultSize > 0) {
				canViewRelatedContent = true;
			}
			else {
				canViewRelatedContent = false;
			}
		}
		catch (CVDatabaseException exp) {
			// A database error is logged and denies viewing.
			ContentReview.logger.error(exp);
			canViewRelatedContent = false;
		}

		return canViewRelatedContent;
	}

}
