/*
 * Shows a confirmation page for one bulk change to a set of selected content documents, then
 * records and starts that change. The action can be delete, publish, unpublish, translate, or a
 * change of owner, start date, end date, categories or views. Callers set the action, the
 * documents, the count and the wrapper before the page renders, and the template binds the locale,
 * user, date, tag and view fields. When the user performs the action, processForm calls
 * performAction, which validates the input for the chosen action and compares the selection size
 * with a per-action threshold capped at 20. Small selections get a COMPLETED request and run at
 * once on a pool thread behind a progress page; larger ones get a QUEUED request and open the bulk
 * update report list. Users, tags, parent categories, sites and the master-publisher flag are
 * looked up lazily and cached on the page instance.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.BulkUpdateDocDetail;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.batchjobs.BulkUpdateAction;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeCategoriesParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeDateParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeOwnerParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeViewsParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkDeleteParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkPublishParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkTranslateParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkUnpublishParameters;
import com.renrevia.services.content.bulkchangeparameters.IBulkChangeParameters;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Presents the user with a confirmation screen before actually initiating
 * a batch update of content.
 * 
 */
public class ConfirmBatchAction extends AdminListPage implements INavigationForm, IWrappedBasePage {
	
	/**
	 * Number of affected documents shown on the page, set as text by setNumberOfDocumentsAffected
	 * and never parsed here.
	 */
	public String count = "0";
	
	
	/**
	 * Scratch field written by both getTitle and getActionLabel, so it holds whichever of the two
	 * ran last.
	 */
	private String titleToUse = "";
	/**
	 * Every switch in this page branches on this value, so it must be set before the page renders;
	 * a switch on a null enum throws NullPointerException in Java.
	 */
	private BulkUpdateAction actionToPerform = null;
	/**
	 * Documents the request details are built from; their count decides between the instant and
	 * the queued path in performAction.
	 */
	private NSArray<ContentText> selectedDocuments = null;
	/**
	 * Set only through useWrapper; its schemaOwner is the channel used for permissions, parameters
	 * and request relationships.
	 */
	private ContentWrapper contentWrapper = null;
	
	public Locale localeItem = null;
    /**
     * Single locale picked on the page. It is removed from availableLocales and used for the user
     * lookup, canPublish and unpublish parameters; summaryPage and the unpublish case read its
     * guid, so those paths need it to be non-null.
     */
    private Locale _selectedLocale = null;
	/**
	 * Locales chosen for the action, turned into record ID arrays for the parameters, the worker
	 * thread and the summary page; translate requires at least one.
	 */
	private NSArray<Locale> selectedLocales = null;
	
	/**
	 * Each error flag below is cleared and then set again by isValid, only for the action it
	 * belongs to.
	 */
	public boolean selectedLocalesError = false;
	
	/**
	 * Current item of the user list; userName reads it.
	 */
	public UserInformation user = null;
	public UserInformation selectedUser = null;
	/**
	 * Cache for allowedUsers; it stays null after a failed lookup, so the next call queries again.
	 */
	public NSArray<UserInformation> users = null;
	public boolean noUserSelectedError = false;
	
	/**
	 * New dates for the start-date and end-date actions, checked by validateStartDate and
	 * validateEndDate.
	 */
	public NSTimestamp newStartDate = null;
	public NSTimestamp newEndDate = null;
	public boolean startDateError = false;
	public boolean endDateError = false;
	
	public boolean categorySelectionError = false;
	public boolean viewSelectionError = false;
	
	/**
	 * Lazy caches: null means not loaded yet or failed last time, in which case the next access
	 * tries again.
	 */
	private NSArray<Tag> _allowedTags = null;
	private NSArray<Tag> _parentCategories = null;
    private NSArray<Site> _siteArray = null;
    
    /**
     * Created as mutable arrays because the category selector components cast them to
     * NSMutableArray and fill them in place; assigning an immutable array here would make those
     * casts fail.
     */
    private NSArray<Tag> tagsToRemove = new NSMutableArray<Tag>();
    private NSArray<Tag> tagsToAdd = new NSMutableArray<Tag>();
    
    /**
     * Views to add or remove, bound directly by the page; validateViewSelection needs at least one
     * entry in either list.
     */
    public NSArray<Site> viewsToRemove = new NSMutableArray<Site>();
    public NSArray<Site> viewsToAdd = new NSMutableArray<Site>();
		
	/**
	 * Three states: null means not computed yet, so isMasterPublisher evaluates it once per page
	 * instance.
	 */
	private Boolean _isMasterPublisher = null;
	
	/**
	 * Passed as the bypass-workflow-and-publish flag for date, category and view changes, and to
	 * the worker thread.
	 */
	private boolean inPlaceEditing = false;
	
	/** The key set into the session upon having initiated a bulk update. */
	public static final String BULKUPDATE_INITIATED_KEY = "com.renrevia.admin.content.bulkupdate_initiated";
	
	public ConfirmBatchAction(WOContext context) {
        super(context);
    }
	
	public void setSelectedLocale(Locale selectedLocale) {
		this._selectedLocale = selectedLocale;
	}
    
    /**
     * Builds the locale list offered for selection, always as a new mutable copy so that removing
     * the selected locale does not change the site's or user's own array.
     */
    public NSArray<Locale> availableLocales() {
    	NSMutableArray<Locale> locales = null;
    	
    	// Only non-administrators doing publish or unpublish are restricted; everyone else gets
    	// all the site's locales through the else branch.
    	if (!this.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() && (this.isPublishAction() || this.isUnpublishAction())) {
			try {
				// A master publisher of the channel may use every locale of the site; other users
				// are limited to their own locales.
				if (this.contentWrapper.schemaOwner().userIsMasterPublisher(this.activeUser())) {
					locales = new NSMutableArray<Locale>(this.activeSite().availableLocales());
				} else {
					// Not a master publisher. Get the locales available for the active user.
					locales = new NSMutableArray<Locale>(this.activeUser().locales());
				}
			} catch (CVDatabaseException e) {
				// Just take the active user at face value.
				locales = new NSMutableArray<Locale>(this.activeUser().locales());
				// On a database error the user's own locales are still used, so the list falls
				// back to the narrower choice.
				logger.error(e, e);
			}
		} else {
			// For administrators and for actions other than publish/unpublish,
			// all locales of the active site are available.
			locales = new NSMutableArray<Locale>(this.activeSite().availableLocales());
		}
    	
    	// Removes the single selected locale, so the list holds the other locales only; for
    	// example, site locales en, fr and de with fr selected yield en and de.
    	if ((locales.count() > 0) && locales.containsObject(this._selectedLocale))
    		locales.removeObject(this._selectedLocale);
    	
        // Non-empty only when the site or user has locales besides the selected one; this list is
        // also sent as available locale IDs to unpublish parameters and the worker thread.
        return locales;
    }
    
    public NSArray<Locale> getSelectedLocales() {
    	return this.selectedLocales;
    }
    
    public void setSelectedLocales(NSArray<Locale> locales) {
    	this.selectedLocales = locales;
    }
    
    public void setSelectedDocuments(NSArray<ContentText> selected) {
        this.selectedDocuments = selected;
    }
    
    public void setActionToPerform(BulkUpdateAction action) {
    	this.actionToPerform = action;
    }
    
    public BulkUpdateAction getActionToPerform() {
    	return this.actionToPerform;
    }
    
    /**
     * Locale choice is hidden for delete, and for publish or unpublish when the user is not a
     * master publisher; for example, a non-admin publishing without master rights sees no locale
     * picker.
     */
    public boolean hideLocaleSelection() {
    	return this.isDeleteAction() || ((this.isPublishAction() || this.isUnpublishAction()) && !isMasterPublisher());
    }
    
    public boolean isDeleteAction() {
    	return (this.actionToPerform == BulkUpdateAction.DELETE);
    }
    
    public boolean isPublishAction() {
    	return (this.actionToPerform == BulkUpdateAction.PUBLISH);
    }
    
    public boolean isUnpublishAction() {
    	return (this.actionToPerform == BulkUpdateAction.UNPUBLISH);
    }
    
    public boolean isTranslateAction() {
    	return (this.actionToPerform == BulkUpdateAction.TRANSLATE);
    }
    
    public boolean isChangeOwnerAction() {
    	return (this.actionToPerform == BulkUpdateAction.CHANGEOWNER);
    }
    
    public boolean isChangeStartDateAction() {
    	return (this.actionToPerform == BulkUpdateAction.CHANGESTARTDATE);
    }
    
    public boolean isChangeEndDateAction() {
    	return (this.actionToPerform == BulkUpdateAction.CHANGEENDDATE);
    }
    
    public boolean isChangeCategoriesAction() {
    	return (this.actionToPerform == BulkUpdateAction.CHANGECATEGORIES);
    }
    
    public boolean isChangeViewsAction() {
    	return (this.actionToPerform == BulkUpdateAction.CHANGEVIEWS);
    }
    
    /**
     * True for either of the two actions that share the add/remove selection layout.
     */
    public boolean isChangeCategoriesOrViewsAction() {
    	return (this.actionToPerform == BulkUpdateAction.CHANGEVIEWS || this.actionToPerform == BulkUpdateAction.CHANGECATEGORIES);
    }
    
    public void setNumberOfDocumentsAffected(String count) {
    	this.count = count;
    }
    
    /**
     * Same resource key for every action; only the title and label vary by action.
     */
    public String getConfirmationMessage() {
    	return this.getLocalizedResource("CONTENTSEARCHRESULTS_THIS_ACTION");
    }
    
    /**
     * Maps the action to its localized title; an action not listed leaves titleToUse as it was,
     * which starts as the empty string.
     */
    public String getTitle() {
    	switch (this.actionToPerform) {
    	case DELETE:
    		this.titleToUse = this.getLocalizedResource("DELETE_ACTION");
    		break;
    	case PUBLISH:
    		this.titleToUse = this.getLocalizedResource("PUBLISH_ACTION");
    		break;
    	case UNPUBLISH:
    		this.titleToUse = this.getLocalizedResource("UNPUBLISH_ACTION");
    		break;
    	case TRANSLATE:
    		this.titleToUse = this.getLocalizedResource("TRANSLATE_ACTION");
    		break;
    	case CHANGEOWNER:
    		this.titleToUse = this.getLocalizedResource("CHANGEOWNER_ACTION");
    		break;
    	case CHANGESTARTDATE:
    		this.titleToUse = this.getLocalizedResource("CHANGESTARTDATE_ACTION");
    		break;
    	case CHANGEENDDATE:
    		this.titleToUse = this.getLocalizedResource("CHANGEENDDATE_ACTION");
    		break;
    	case CHANGECATEGORIES:
    		this.titleToUse = this.getLocalizedResource("CHANGECATEGORIES_ACTION");
    		break;
    	case CHANGEVIEWS:
    		this.titleToUse = this.getLocalizedResource("CHANGEVIEWS_ACTION");
    		break;
    	}
    	return this.titleToUse;
    }
    
    /**
     * Button label for the action; categories and views reuse their title keys, the others use
     * CONFIRMBATCHACTION_ keys.
     */
    public String getActionLabel() {
    	switch (this.actionToPerform) {
    	case DELETE:
    		this.titleToUse = this.getLocalizedResource("CONFIRMBATCHACTION_DELETE");
    		break;
    	case PUBLISH:
    		this.titleToUse = this.getLocalizedResource("CONFIRMBATCHACTION_PUBLISH");
    		break;
    	case UNPUBLISH:
    		this.titleToUse = this.getLocalizedResource("CONFIRMBATCHACTION_UNPUBLISH");
    		break;
    	case TRANSLATE:
    		this.titleToUse = this.getLocalizedResource("CONFIRMBATCHACTION_TRANSLATE");
    		break;
    	case CHANGEOWNER:
    		this.titleToUse = this.getLocalizedResource("CONFIRMBATCHACTION_CHANGEOWNER");
    		break;
    	case CHANGESTARTDATE:
    		this.titleToUse = this.getLocalizedResource("CONFIRMBATCHACTION_CHANGESTARTDATE");
    		break;
    	case CHANGEENDDATE:
    		this.titleToUse = this.getLocalizedResource("CONFIRMBATCHACTION_CHANGEENDDATE");
    		break;
    	case CHANGECATEGORIES:
    		this.titleToUse = this.getLocalizedResource("CHANGECATEGORIES_ACTION");
    		break;
    	case CHANGEVIEWS:
    		this.titleToUse = this.getLocalizedResource("CHANGEVIEWS_ACTION");
    		break;
    	}
    	return this.titleToUse;
    }
    
    /**
     * Reads the label through the session cast to CVSession, so the session must be a CVSession.
     */
    public String performLinkText() {
    	return ((CVSession)super.session()).getLocalizedResource("SITE_WIDE_PERFORM_ACTION");
    }
    
    public String abortLinkText() {
    	return ((CVSession)super.session()).getLocalizedResource("SITE_WIDE_CANCEL_LABEL");
    }
    
    /**
     * Routes the submitted choice; a null or unknown choice returns null, which in WebObjects
     * redisplays the current page.
     */
    public WOComponent processForm(String actionChoice) {
    	WOComponent nextPage = null;
    	
    	try {
    		if (actionChoice != null) {
        		if (actionChoice.equalsIgnoreCase("performAction"))
        			nextPage = this.performAction();
        		else if (actionChoice.equalsIgnoreCase("cancelAction"))
        			nextPage = this.cancelAction();
        	}
    	} catch (Throwable t) {
    		// Any failure is logged, unsaved changes are reverted and an error page is shown.
    		super.defaultEditingContext().revert();
    		// The revert above drops any request or detail objects inserted before the failure, so
    		// a later save on the shared editing context does not persist them.
    		logger.error(t, t);
    		nextPage = super.genericErrorPage(this);
    	}
    	
    	return nextPage;
    }
    
    /**
     * Returns null when validation fails, so the page shows again with its error flags set.
     */
    public WOComponent performAction() {
    	WOComponent returnPage = null;
    	// If valid, perform the action right away or queue it as a bulk update, depending on the number of documents.
        // If not valid, return null.
        if (this.isValid()) {
        	// Stays 0 when the configuration read fails, so only an empty selection then takes the
        	// instant path.
        	int instantUpdateCount = 0;
        	try {
        		switch (this.actionToPerform) {
            	case DELETE:
            		instantUpdateCount = this.cvSession().getConfigParameterAsInt("CONTENT_RECORD_DELETE_THRESHOLD_FOR_INSTANT_UPDATE");
            		break;
            	case PUBLISH:
            		instantUpdateCount = this.cvSession().getConfigParameterAsInt("CONTENT_RECORD_PUBLISH_THRESHOLD_FOR_INSTANT_UPDATE");
            		break;
            	case UNPUBLISH:
            		instantUpdateCount = this.cvSession().getConfigParameterAsInt("CONTENT_RECORD_UNPUBLISH_THRESHOLD_FOR_INSTANT_UPDATE");
            		break;
            	case TRANSLATE:
            		instantUpdateCount = this.cvSession().getConfigParameterAsInt("CONTENT_RECORD_TRANSLATE_THRESHOLD_FOR_INSTANT_UPDATE");
            		break;
            	case CHANGEOWNER:
            		instantUpdateCount = this.cvSession().getConfigParameterAsInt("CONTENT_RECORD_CHANGE_OWNER_THRESHOLD_FOR_INSTANT_UPDATE");
            		break;
            	case CHANGESTARTDATE:
            		instantUpdateCount = this.cvSession().getConfigParameterAsInt("CONTENT_RECORD_CHANGE_START_DATE_THRESHOLD_FOR_INSTANT_UPDATE");
            		break;
            	case CHANGEENDDATE:
            		instantUpdateCount = this.cvSession().getConfigParameterAsInt("CONTENT_RECORD_CHANGE_END_DATE_THRESHOLD_FOR_INSTANT_UPDATE");
            		break;
            	case CHANGECATEGORIES:
            		instantUpdateCount = this.cvSession().getConfigParameterAsInt("CONTENT_RECORD_CHANGE_CATEGORIES_THRESHOLD_FOR_INSTANT_UPDATE");
            		break;
            	case CHANGEVIEWS:
            		instantUpdateCount = this.cvSession().getConfigParameterAsInt("CONTENT_RECORD_CHANGE_VIEWS_THRESHOLD_FOR_INSTANT_UPDATE");
            		break;
            	}
        	} catch (CVException cve) {
        		logger.error(cve, cve);
        	}
        	
        	// If a larger value is configured, reset it to the hard-coded upper limit of 20.
        	if (instantUpdateCount > 20)
        		instantUpdateCount = 20;
        	
        	// Example: a configured threshold of 50 is capped to 20; 15 selected documents run
        	// instantly, 25 are queued.
        	if (this.selectedDocuments.size() <= instantUpdateCount)
        		returnPage = this.performInstantAction();
        	else
        		returnPage = this.performBulkAction();
        }
        
        return returnPage;
    }
    
    /**
     * Records the request as COMPLETED with one detail per document, saves it, then hands IDs
     * rather than enterprise objects to a BulkUpdateThread that runs in the thread pool outside
     * the request.
     */
    private WOComponent performInstantAction() {
    	// Create BulkUpdateRequest using already existing parameterXML property.
    	BulkUpdateRequest bulkUpdateRequest = new BulkUpdateRequest();
		// Inserted into the editing context first, since EOF relationships between objects need
		// both in the same editing context.
		super.defaultEditingContext().insertObject(bulkUpdateRequest);
		// The request type is stored as the action's ord() number, and the action's parameters as
		// XML.
		bulkUpdateRequest.setRequestTypeNum(this.actionToPerform.ord());
		bulkUpdateRequest.setRequestState(BulkUpdateRequest.RequestState.COMPLETED);
		String parameterXML = this.parameterXML();
		bulkUpdateRequest.setParameterXML(parameterXML);
		bulkUpdateRequest.addObjectToBothSidesOfRelationshipWithKey(this.contentWrapper.schemaOwner(), BulkUpdateRequest.contentChannelKey());
		bulkUpdateRequest.addObjectToBothSidesOfRelationshipWithKey(this.activeUser(), BulkUpdateRequest.lastModifiedByKey());
		bulkUpdateRequest.addObjectToBothSidesOfRelationshipWithKey(this.activeUser(), BulkUpdateRequest.requestorKey());
		bulkUpdateRequest.addObjectToBothSidesOfRelationshipWithKey(this.activeSite(), BulkUpdateRequest.siteKey());

		for (ContentText selectedContentText : this.selectedDocuments) {
			// Checked per document before its new detail is created; a document that already has
			// an unprocessed detail still gets a detail, marked FAILED_EXISTING_UNPROCESSED_UPDATE
			// instead of PENDING.
			boolean existingPendingDocumentUpdateDetailExists =
					BulkUpdateDocDetail.existingUnprocessedBulkUpdateDocDetailForContentText(this.defaultEditingContext(), selectedContentText.guid());
			BulkUpdateDocDetail bulkUpdateDocDetail = new BulkUpdateDocDetail();
			super.defaultEditingContext().insertObject(bulkUpdateDocDetail);
			bulkUpdateDocDetail.addObjectToBothSidesOfRelationshipWithKey(selectedContentText.contentChannel(), BulkUpdateDocDetail.contentChannelKey());
			bulkUpdateDocDetail.addObjectToBothSidesOfRelationshipWithKey(selectedContentText, BulkUpdateDocDetail.contentTextKey());
			if (!existingPendingDocumentUpdateDetailExists)
				bulkUpdateDocDetail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.PENDING);
			else
				bulkUpdateDocDetail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.FAILED_EXISTING_UNPROCESSED_UPDATE);
			// Document ID, index identifiers, locale and version are copied so the detail records
			// the document as it was when the request was made.
			bulkUpdateDocDetail.setDocumentID(selectedContentText.documentID());
			bulkUpdateDocDetail.setIndexMasterIdentifiers(selectedContentText.indexMasterIdentifiers());
			bulkUpdateDocDetail.addObjectToBothSidesOfRelationshipWithKey(selectedContentText.locale(), BulkUpdateDocDetail.localeKey());
			bulkUpdateDocDetail.addObjectToBothSidesOfRelationshipWithKey(bulkUpdateRequest, BulkUpdateDocDetail.requestKey());
			bulkUpdateDocDetail.setVersion(selectedContentText.version());
		}
		// Saved before the thread starts because the thread receives only the request guid and
		// must be able to find the saved rows.
		super.defaultEditingContext().saveChanges();

		// Converts every selection to record ID strings so the thread does not share enterprise
		// objects with this page's editing context.
		NSArray<String> selectedLocaleIDs = AbstractEO.recordIDsForAbstractEOs(this.selectedLocales);
		// Recomputed here, so it excludes the selected locale just as the page list does.
		NSArray<String> availableLocaleIDs = AbstractEO.recordIDsForAbstractEOs(availableLocales());
		NSArray<String> viewIDsToAdd = AbstractEO.recordIDsForAbstractEOs(this.viewsToAdd);
		NSArray<String> viewIDsToRemove = AbstractEO.recordIDsForAbstractEOs(this.viewsToRemove);
		NSArray<String> tagIDsToAdd = AbstractEO.recordIDsForAbstractEOs(this.tagsToAdd);
		NSArray<String> tagIDsToRemove = AbstractEO.recordIDsForAbstractEOs(this.tagsToRemove);
		// Only change-owner needs a user; other actions pass null.
		String selectedUserID = (this.selectedUser == null ? null : this.selectedUser.guid());	// May be null.
		String selectedLocaleID = (this._selectedLocale == null ? null : this._selectedLocale.guid());
		// The thread gets session data (mail, staging and live connection info, configuration
		// manager) because it runs outside this session's request cycle.
		BulkUpdateThread bulkUpdateThread = new BulkUpdateThread(this.activeSite().guid(), this.activeUser().guid(),
				this.activeLocale().guid(), this.contentWrapper.schemaOwner().guid(),
				this.cvSession().mailInfo(), this.cvSession().stagingConnectionInfo(), this.cvSession().liveConnectionInfo(),
				this.cvSession().configurationManager(), this.actionToPerform, selectedLocaleIDs, this.inPlaceEditing,
				availableLocaleIDs, selectedUserID, selectedLocaleID, viewIDsToRemove, viewIDsToAdd, tagIDsToRemove,
				tagIDsToAdd, this.newStartDate,	this.newEndDate, bulkUpdateRequest.guid());

		// Run the update in the thread pool and show its progress, followed by the summary page.
		ProgressComponent progressPage = this.pageWithName(ProgressComponent.class);
		// The progress page shows the thread's progress and then moves to the summary page built
		// here; summaryPage reads the selected locale's guid, so that locale must be set.
		progressPage.setWrapperPage("ClearWrapper");
		progressPage.setReturnComponent(this.summaryPage());
		bulkUpdateThread.setProgressComponent(progressPage);
		bulkUpdateThread.setNextPageComponent(progressPage.getReturnComponent());
		progressPage.useThread(bulkUpdateThread);
		// Starts asynchronously; the progress page is returned while the thread is still running.
		ThreadPool.execute(bulkUpdateThread);

		return progressPage;
    }
    
    /**
     * Delete, publish and unpublish have no checks and are always valid; each checked case clears
     * its flag first so a corrected form drops the old error.
     */
    public boolean isValid() {
    	boolean valid = true;
    	
    	switch (this.actionToPerform) {
    	case TRANSLATE:
    		this.selectedLocalesError = false;
    		if (!this.validateLocales()) {
    			this.selectedLocalesError = true;
    			valid = false;
    		}
    		break;
    	case CHANGEOWNER:
    		this.noUserSelectedError = false;
    		if (this.selectedUser == null) {
    			this.noUserSelectedError = true;
    			valid = false;
    		}
    		break;
    	case CHANGESTARTDATE:
    		this.startDateError = false;
    		if (!this.validateStartDate()) {
    			this.startDateError = true;
    			valid = false;
    		}
    		break;
    	case CHANGEENDDATE:
    		this.endDateError = false;
    		if (!this.validateEndDate()) {
    			this.endDateError = true;
    			valid = false;
    		}
    		break;
    	case CHANGECATEGORIES:
    		this.categorySelectionError = false;
    		if (!this.validateCategorySelection()) {
    			this.categorySelectionError = true;
    			valid = false;
    		}
    		break;
    	case CHANGEVIEWS:
    		this.viewSelectionError = false;
    		if (!this.validateViewSelection()) {
    			this.viewSelectionError = true;
    			valid = false;
    		}
    		break;
    	}
    	
    	return valid;
    }
    
    /**
     * Builds the parameter object for the action and serializes it with toXML; the request stores
     * the result.
     */
    private String parameterXML() {
    	IBulkChangeParameters parameters = null;
    	
    	switch (this.actionToPerform) {
    	case DELETE:
    		// Delete needs only the site and channel IDs.
    		parameters = new BulkDeleteParameters();
    		((BulkDeleteParameters) parameters).setActiveSiteID(this.activeSite().guid());
			((BulkDeleteParameters) parameters).setSchemaOwnerID(this.contentWrapper.schemaOwner().guid());
    		break;
    	case PUBLISH:
    		// Publish takes the chosen locales plus site and channel.
    		parameters = new BulkPublishParameters();
    		((BulkPublishParameters) parameters).setLocaleIDs(AbstractEO.recordIDsForAbstractEOs(this.selectedLocales));
    		((BulkPublishParameters) parameters).setActiveSiteID(this.activeSite().guid());
			((BulkPublishParameters) parameters).setSchemaOwnerID(this.contentWrapper.schemaOwner().guid());
    		break;
    	case UNPUBLISH:
    		// Unpublish also records the single selected locale and the available locale list, and
    		// it reads the selected locale's guid directly.
    		parameters = new BulkUnpublishParameters();
    		((BulkUnpublishParameters) parameters).setLocaleIDs(AbstractEO.recordIDsForAbstractEOs(this.selectedLocales));
    		((BulkUnpublishParameters) parameters).setSelectedLocaleID(this._selectedLocale.guid());
    		((BulkUnpublishParameters) parameters).setActiveSiteID(this.activeSite().guid());
			((BulkUnpublishParameters) parameters).setAvailableLocaleIDs(AbstractEO.recordIDsForAbstractEOs(this.availableLocales()));
			((BulkUnpublishParameters) parameters).setSchemaOwnerID(this.contentWrapper.schemaOwner().guid());
    		break;
    	case TRANSLATE:
    		// Translate sends only the site and target locales, with no channel ID.
    		parameters = new BulkTranslateParameters();
    		((BulkTranslateParameters) parameters).setActiveSiteID(this.activeSite().guid());
    		((BulkTranslateParameters) parameters).setLocaleIDs(AbstractEO.recordIDsForAbstractEOs(this.selectedLocales));
    		break;
    	case CHANGEOWNER:
    		// Owner change stores both the new owner's ID and full name; isValid has already
    		// ensured a user is selected.
    		parameters = new BulkChangeOwnerParameters();
    		((BulkChangeOwnerParameters) parameters).setUserInformationID(this.selectedUser.guid());
    		((BulkChangeOwnerParameters) parameters).setUserName(this.selectedUser.fullName());
    		((BulkChangeOwnerParameters) parameters).setSchemaOwnerID(this.contentWrapper.schemaOwner().guid());
    		((BulkChangeOwnerParameters) parameters).setLocaleIDs(AbstractEO.recordIDsForAbstractEOs(this.selectedLocales));
    		break;
    	case CHANGESTARTDATE:
    		// Start and end date changes share one parameter type and differ only in which
    		// timestamp is passed.
    		parameters = new BulkChangeDateParameters();
    		((BulkChangeDateParameters) parameters).setTimestamp(this.newStartDate);
    		((BulkChangeDateParameters) parameters).setBypassWorkflowAndPublish(this.inPlaceEditing);
    		((BulkChangeDateParameters) parameters).setLocaleIDs(AbstractEO.recordIDsForAbstractEOs(this.selectedLocales));
    		((BulkChangeDateParameters) parameters).setActiveSiteID(this.activeSite().guid());
    		((BulkChangeDateParameters) parameters).setSchemaOwnerID(this.contentWrapper.schemaOwner().guid());
    		break;
    	case CHANGEENDDATE:
    		parameters = new BulkChangeDateParameters();
    		((BulkChangeDateParameters) parameters).setTimestamp(this.newEndDate);
    		((BulkChangeDateParameters) parameters).setBypassWorkflowAndPublish(this.inPlaceEditing);
    		((BulkChangeDateParameters) parameters).setLocaleIDs(AbstractEO.recordIDsForAbstractEOs(this.selectedLocales));
    		((BulkChangeDateParameters) parameters).setActiveSiteID(this.activeSite().guid());
    		((BulkChangeDateParameters) parameters).setSchemaOwnerID(this.contentWrapper.schemaOwner().guid());
    		break;
    	case CHANGECATEGORIES:
    		// Category changes send the tag IDs to add and to remove, taken from the lists the
    		// selector components fill.
    		parameters = new BulkChangeCategoriesParameters();
    		((BulkChangeCategoriesParameters) parameters).setCategoryIDsToAdd(AbstractEO.recordIDsForAbstractEOs(this.tagsToAdd));
    		((BulkChangeCategoriesParameters) parameters).setCategoryIDsToRemove(AbstractEO.recordIDsForAbstractEOs(this.tagsToRemove));
    		((BulkChangeCategoriesParameters) parameters).setBypassWorkflowAndPublish(this.inPlaceEditing);
    		((BulkChangeCategoriesParameters) parameters).setLocaleIDs(AbstractEO.recordIDsForAbstractEOs(this.selectedLocales));
    		((BulkChangeCategoriesParameters) parameters).setActiveSiteID(this.activeSite().guid());
    		((BulkChangeCategoriesParameters) parameters).setSchemaOwnerID(this.contentWrapper.schemaOwner().guid());
    		break;
    	case CHANGEVIEWS:
    		// View changes mirror the category case using the site lists.
    		parameters = new BulkChangeViewsParameters();
    		((BulkChangeViewsParameters) parameters).setViewIDsToAdd(AbstractEO.recordIDsForAbstractEOs(this.viewsToAdd));
    		((BulkChangeViewsParameters) parameters).setViewIDsToRemove(AbstractEO.recordIDsForAbstractEOs(this.viewsToRemove));
    		((BulkChangeViewsParameters) parameters).setBypassWorkflowAndPublish(this.inPlaceEditing);
    		((BulkChangeViewsParameters) parameters).setLocaleIDs(AbstractEO.recordIDsForAbstractEOs(this.selectedLocales));
    		((BulkChangeViewsParameters) parameters).setActiveSiteID(this.activeSite().guid());
    		((BulkChangeViewsParameters) parameters).setSchemaOwnerID(this.contentWrapper.schemaOwner().guid());
    		break;
    	}
    	
    	// Turns the populated parameter object into the XML string saved on the request.
    	return parameters.toXML();
    }
    
    /**
     * Records the request as QUEUED with its per-document details and starts no thread here; any
     * failure reverts the editing context and returns the generic error page without setting the
     * session marker.
     */
    private WOComponent performBulkAction() {
    	try {
			// Create BulkUpdateRequest using already existing parameterXML property.
			BulkUpdateRequest bulkUpdateRequest = new BulkUpdateRequest();
			super.defaultEditingContext().insertObject(bulkUpdateRequest);
			bulkUpdateRequest.setRequestTypeNum(this.actionToPerform.ord());
			bulkUpdateRequest.setRequestState(BulkUpdateRequest.RequestState.QUEUED);
			String parameterXML = this.parameterXML();
			bulkUpdateRequest.setParameterXML(parameterXML);
			bulkUpdateRequest.addObjectToBothSidesOfRelationshipWithKey(this.contentWrapper.schemaOwner(), BulkUpdateRequest.contentChannelKey());
			bulkUpdateRequest.addObjectToBothSidesOfRelationshipWithKey(this.activeUser(), BulkUpdateRequest.lastModifiedByKey());
			bulkUpdateRequest.addObjectToBothSidesOfRelationshipWithKey(this.activeUser(), BulkUpdateRequest.requestorKey());
			bulkUpdateRequest.addObjectToBothSidesOfRelationshipWithKey(this.activeSite(), BulkUpdateRequest.siteKey());

			for (ContentText selectedContentText : this.selectedDocuments) {
				boolean existingPendingDocumentUpdateDetailExists =
						BulkUpdateDocDetail.existingUnprocessedBulkUpdateDocDetailForContentText(this.defaultEditingContext(), selectedContentText.guid());
				BulkUpdateDocDetail bulkUpdateDocDetail = new BulkUpdateDocDetail();
				super.defaultEditingContext().insertObject(bulkUpdateDocDetail);
				bulkUpdateDocDetail.addObjectToBothSidesOfRelationshipWithKey(selectedContentText.contentChannel(), BulkUpdateDocDetail.contentChannelKey());
				bulkUpdateDocDetail.addObjectToBothSidesOfRelationshipWithKey(selectedContentText, BulkUpdateDocDetail.contentTextKey());
				if (!existingPendingDocumentUpdateDetailExists)
					bulkUpdateDocDetail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.PENDING);
				else
					bulkUpdateDocDetail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.FAILED_EXISTING_UNPROCESSED_UPDATE);
				bulkUpdateDocDetail.setDocumentID(selectedContentText.documentID());
				bulkUpdateDocDetail.setIndexMasterIdentifiers(selectedContentText.indexMasterIdentifiers());
				bulkUpdateDocDetail.addObjectToBothSidesOfRelationshipWithKey(selectedContentText.locale(), BulkUpdateDocDetail.localeKey());
				bulkUpdateDocDetail.addObjectToBothSidesOfRelationshipWithKey(bulkUpdateRequest, BulkUpdateDocDetail.requestKey());
				bulkUpdateDocDetail.setVersion(selectedContentText.version());
			}
			// First save writes the request and all details; the summary below is persisted in a
			// second save.
			super.defaultEditingContext().saveChanges();

			// Record the number of selected documents in the request's summary.
			BulkUpdateRequest.BulkUpdateSummary bulkUpdateSummary = bulkUpdateRequest.getBulkUpdateSummary();
			// The summary records how many documents were selected; for example, 25 selected
			// documents store 25.
			bulkUpdateSummary.setNumSelected(this.selectedDocuments.size());
			bulkUpdateRequest.persistBulkUpdateStatus(bulkUpdateSummary);
			super.defaultEditingContext().saveChanges();

	    } catch(Exception e) {
			super.defaultEditingContext().revert();
			this.logger.error(e, e);
			return super.genericErrorPage(this);
		}
	
		// Set a marker in the session so that the next invokeAction() can know to just return a new BulkUpdateReportList page.
		this.session().setObjectForKey(true, ConfirmBatchAction.BULKUPDATE_INITIATED_KEY);
	
		// Reached only after both saves succeed and the session marker is set.
		return this.goToBulkUpdateReportList();
    }
    
	/**
	 * Opens the report list scoped to the same content wrapper.
	 */
	public WOComponent goToBulkUpdateReportList() {
		BulkUpdateReportList nextPage = this.pageWithName(BulkUpdateReportList.class);
		nextPage.useWrapper(this.contentWrapper);
    	nextPage.initializeForRendering();
    	return nextPage;
	}
	
	/**
	 * Once the session marker is true, any later action sent to this page, such as a resubmitted
	 * form, opens the report list instead of running the bulk update again; only this class sets
	 * the marker.
	 */
	public WOActionResults invokeAction(WORequest request, WOContext context){
		Boolean hasBulkUpdateBeenInitiated = (Boolean)this.session().objectForKey(ConfirmBatchAction.BULKUPDATE_INITIATED_KEY);
		if (hasBulkUpdateBeenInitiated != null && hasBulkUpdateBeenInitiated) 
			return this.goToBulkUpdateReportList();
		else
			return super.invokeAction(request, context);
	}
	
	/**
	 * Valid when both lists exist and at least one is non-empty; for example, adding one tag and
	 * removing none passes, while two empty lists fail.
	 */
	public boolean validateCategorySelection() {
		return (this.tagsToAdd != null) && (this.tagsToRemove != null) && ((this.tagsToAdd.count() > 0) || (this.tagsToRemove.count() > 0));
	}
	
	public boolean validateViewSelection() {
		return (this.viewsToAdd != null) && (this.viewsToRemove != null) && ((this.viewsToAdd.count() > 0) || (this.viewsToRemove.count() > 0));
	}
	
	/**
	 * Users with MODIFY privilege for the channel and the selected locale, queried once and
	 * cached; on error it logs and returns null.
	 */
	public NSArray<UserInformation> allowedUsers() {
    	if (this.users == null) {
    		try {
    			NSMutableArray<String> privileges = new NSMutableArray<String>();
                privileges.addObject("MODIFY");
                this.users = UserInformation.adminUsersForPrivilegesContentChannelAndLocale(super.defaultEditingContext(),
                		privileges, this.contentWrapper.schemaOwner(), this._selectedLocale);
            } catch (Exception e) {
            	logger.error(e, e);
            }
    	}
    	return this.users;
    }
	
	/*--------------------------------------------------------------------------
     * This code is all Categories-related...
     *------------------------------------------------------------------------*/
    ParentChildSelector catRemovePage;
    /**
     * Built once and kept for the page's lifetime, so the selector keeps its state between
     * requests.
     */
    ParentChildSelector catAddPage;

    /**
     * The selector gets tagsToRemove itself as its selected list, so picking tags in it updates
     * this page's list directly.
     */
    public WOComponent categoriesToRemoveComponent() {
        if (catRemovePage == null) {
        	catRemovePage = (ParentChildSelector) this.pageWithName("ParentChildSelector");
        	catRemovePage.setAllowedObjects(this.allowedTags());
        	catRemovePage.setClassNameToUse("Tag");
        	catRemovePage.setParents(this.parentCategoriesForAllowedOnes());
        	catRemovePage.setSelectedObjects((NSMutableArray<Tag>) this.tagsToRemove);
        	catRemovePage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
        	catRemovePage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
        	catRemovePage.setHeading(getLocalizedResource("CONFIRMBATCHACTION_CATEGORIES_TO_REMOVE"));
        }
        
        return catRemovePage;
    }
    
    /**
     * Same setup as the remove selector but bound to tagsToAdd with its own heading.
     */
    public WOComponent categoriesToAddComponent() {
        if (catAddPage == null) {
        	catAddPage = (ParentChildSelector) this.pageWithName("ParentChildSelector");
        	catAddPage.setAllowedObjects(this.allowedTags());
        	catAddPage.setClassNameToUse("Tag");
        	catAddPage.setParents(this.parentCategoriesForAllowedOnes());
        	catAddPage.setSelectedObjects((NSMutableArray<Tag>) this.tagsToAdd);
        	catAddPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
        	catAddPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
        	catAddPage.setHeading(getLocalizedResource("CONFIRMBATCHACTION_CATEGORIES_TO_ADD"));
        }
        
        return catAddPage;
    }
    
    /**
     * Tags allowed for the channel under the sites the active user may use; null after a database
     * error, which is logged with extra info.
     */
    public NSArray<Tag> allowedTags() {
        if (this._allowedTags == null) {
            try {
                this._allowedTags = Tag.allowedTagsForAllowedViews(super.defaultEditingContext(), this.contentWrapper.schemaOwner(), this.allowedSitesForActiveUser());
            } catch ( CVDatabaseException ex ) {
                ex.appendLogInfo("ContentFind.allowedTags() Unable to generate list of allowed tags");
                super.logException(ex);
            }
        }
        return this._allowedTags;
    }

    /**
     * Parents of the allowed tags, sorted by name in the active locale; the sort is skipped when
     * no parents come back.
     */
    public NSArray<Tag> parentCategoriesForAllowedOnes() {
        if (this._parentCategories == null) {
            try {
                this._parentCategories = Tag.parentTagsForAllowedTags(this.allowedTags());
                if (this._parentCategories != null)
                {
                    this._parentCategories = Tag.sortListByName(this._parentCategories, activeLocale());
                }
            } catch (Exception e) {
                ExceptionLogWriter.logException(e, "");
            }
        }
        return this._parentCategories;
    }
    
    /**
     * Catches Throwable so a failure only logs and leaves the cache null for the next call.
     */
    public NSArray<Site> allowedSitesForActiveUser() {
        if(this._siteArray == null) {
            try {
                this._siteArray = super.cvSession().allowedSitesForActiveUserFull();
            } catch (Throwable e) {
                ExceptionLogWriter.logException(e, "ContentFind.allowedSitesForActiveUser()");
            }
        }
        return this._siteArray;
    }
	
	/**
	 * Hides the perform button only for change-owner when no eligible user exists, since isValid
	 * would then always fail.
	 */
	public boolean hidePerformActionButton() {
		boolean hideButton = false;
		if (this.isChangeOwnerAction() && !this.hasUsers())
			hideButton = true;
		
		return hideButton;
	}
	
	/**
	 * Calls allowedUsers twice, but the second call uses the cache after a successful lookup.
	 */
	public boolean hasUsers() {
		return (this.allowedUsers() != null) && (this.allowedUsers().count() > 0);
	}
	
	/**
	 * At least one locale must be chosen; a null or empty selection fails.
	 */
	public boolean validateLocales() {
		return (this.selectedLocales != null) && (this.selectedLocales.count() > 0);
	}
	
	/**
	 * Opens a fresh search results page for the same wrapper with its document filter applied
	 * again.
	 */
	public WOComponent cancelAction() {
		ContentSearchResults returnPage = this.pageWithName(ContentSearchResults.class);
    	returnPage.useWrapper(this.contentWrapper);
    	returnPage = (ContentSearchResults) returnPage.applyDocumentFilter();
    	return returnPage;
	}
	
	/**
	 * Reads the current user item, so it must be set before it is called.
	 */
	public String userName() {
		return this.user.fullName();
	}
	
	/**
	 * Localized text shown for the empty choice.
	 */
	public String noSelectionString() {
        return this.cvSession().getLocalizedResource("CONTENTTRANSLATIONIMPORT_SELECT_ONE");
    }
	
    /**
     * Only a ContentWrapper is kept; any other wrapper leaves the current one unchanged.
     */
    public void useWrapper(EOBaseWrapper wrapperToUse)
    throws CVDatabaseException
    {
        if(wrapperToUse instanceof ContentWrapper)
        {
            this.contentWrapper = (ContentWrapper)wrapperToUse;
        }
    }
    
    /**
     * Summary page for the instant path; receives locale IDs, the selected locale guid and the
     * action, and is told not to return to the bulk report list.
     */
    public BatchUpdateSummary summaryPage() {
		BatchUpdateSummary returnPage = this.pageWithName(BatchUpdateSummary.class);

		returnPage.setSelectedLocales(AbstractEO.recordIDsForAbstractEOs(this.selectedLocales));
		returnPage.setSelectedLocale(this._selectedLocale.guid());
		returnPage.useWrapper(this.contentWrapper);
		returnPage.setReturnToBulkReportList(false);
		returnPage.setActionPerformed(this.actionToPerform);
		
		return returnPage;
	}
    
	/**
	 * Returns false when the date is null or when comparing it with the current time throws; the
	 * comparison result is not used, so any non-null date that compares without error passes.
	 */
	public boolean validateStartDate(){
		boolean result = true;
		
		if (this.newStartDate == null)
			result = false;
		else {
			try {
				this.newStartDate.compare(new NSTimestamp());
			} catch (Exception e) {
				result = false;
			}
		}
			
		return result;
	}
	
	/**
	 * Same rule as validateStartDate, applied to the new end date.
	 */
	public boolean validateEndDate(){
		boolean result = true;
		
		if (this.newEndDate == null)
			result = false;
		else {
			try {
				this.newEndDate.compare(new NSTimestamp());
			} catch (Exception e) {
				result = false;
			}
		}
			
		return result;
	}
	
	/**
	 * Administrators, support and site admins count as master publishers; a database error is
	 * logged and caches false.
	 */
	public boolean isMasterPublisher() {
		if (this._isMasterPublisher == null) {
			try {
				boolean val = super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || this.contentWrapper.schemaOwner().userIsMasterPublisher(super.activeUser());
				this._isMasterPublisher = new Boolean(val);
			} catch (CVDatabaseException e) {
				super.logException(e);
				this._isMasterPublisher = new Boolean(false);
			}
		}
		// Guards against the cache still being null even though every branch above assigns it.
		return (this._isMasterPublisher != null) && (this._isMasterPublisher.booleanValue());
	}
	
	public void setInPlaceEditing(boolean value) {
		this.inPlaceEditing = value;
	}
	
	public boolean getInPlaceEditing() {
		return this.inPlaceEditing;
	}

	/**
	 * False when the permission check throws, so a database error denies publishing.
	 */
	public boolean canPublish() {
		boolean result = false;
		
		try {
			result = this.activeUser().canPublishInContentChannelAndLocale(this.contentWrapper.schemaOwner(), this._selectedLocale);
		} catch (CVDatabaseException e) {
			this.logger.error(e, e);
		}
		
		return result;
	}
	
	/**
	 * Returns to the search results and releases the session's wrapper. When the wrapper carries
	 * search results, deleted records are removed from them and the filter is not run again;
	 * otherwise the filter is applied again.
	 */
	public WOComponent returnToContentSearchResults() {
		WOComponent nextPage = this.pageWithName(ContentSearchResults.class);
		
		//this is hacky with having an unknown copy in the content wrapper if it is from content find or not
		if(this.contentWrapper != null && this.contentWrapper.contentSearchWrapper() != null) {
			if(this.contentWrapper != null && this.contentWrapper.contentSearchWrapper() != null)
			{
				if(this.isDeleteAction() && this.selectedDocuments != null && this.selectedDocuments.count() > 0)
				{
				    // Each selected document is removed by record ID from the cached search
				    // results, so the list no longer shows deleted items.
				    for (int i = 0; i < this.selectedDocuments.count(); i++) {
                        ContentText deletedRecord = this.selectedDocuments.objectAtIndex(i);
                        this.contentWrapper.removeSearchResultByRecordID(deletedRecord.guid());
                    }
				}
				((ContentSearchResults)nextPage).useWrapper(this.contentWrapper);
			}
		} else {
			((ContentSearchResults)nextPage).useWrapper(this.contentWrapper);
			// Running the filter again rebuilds the results when there are no cached search
			// results to reuse.
			nextPage = ((ContentSearchResults)nextPage).applyDocumentFilter();
		}
		
		// Runs on both branches after the next page has been given the wrapper.
		cvSession().disposeOfWrapper();
		return nextPage;
	}
	
	/**
	 * False when there is no wrapper or channel; otherwise reports whether the channel has
	 * workflow.
	 */
	public boolean channelHasWorkflow() {
		boolean channelHasWorkflow = false;
		if (this.contentWrapper != null && this.contentWrapper.schemaOwner() != null)
			channelHasWorkflow = this.contentWrapper.schemaOwner().hasWorkflow();
		return channelHasWorkflow;
	}
}
