package com.renrevia.admin.content;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.application.RenreviaSearchResults;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentLog;
import com.renrevia.model.ContentText;
import com.renrevia.model.DatedEO;
import com.renrevia.model.Tag;
import com.renrevia.model.TaskLog;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.utilities.logs.audit.ContentRelatedActivityLog;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * This page reviews the content text held in contentWrapper. When it is reached from an alias or
 * related-content lookup, contentWrapper holds the candidate, and getOriginalContentWrapper()
 * holds the record being linked.
 */
public class ContentReview extends AdminListPage implements IWrappedBasePage, INavigationForm, IDeletableContentContainer, ICancelableContentContainer {
	/**
	 * The session stores the tab selection as an int, and appending "" turns it into the String
	 * the page binds to; for example, 2 becomes "2". setTabValue converts it back.
	 */
	private String tabValue = cvSession().getContentReviewTabSelection()+"";
    protected String aliasItemText;
    public Content relContent;
    public ContentHistory aContentHistory;
    public ContentWrapper contentWrapper;
    public ContentWrapper cw = null;
    protected NSArray aliases;
    protected NSTimestamp notificationFireDate;
    private WOComponent retPage = null;
    public WORequest lastRequest = null;   

    public WOComponent resetReviewDate () {
    	NSTimestamp reviewDate = null;
    	NSTimestamp now = new NSTimestamp();
    	if (contentWrapper != null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().reviewDate() != null)
    		{
    		// The schema owner's reviewDate is a number of days added to now; for example, 30
    		// gives a date 30 days from today.
    		reviewDate = now.timestampByAddingGregorianUnits(0, 0, contentWrapper.schemaOwner().reviewDate().intValue(), 0, 0, 0);
    		contentWrapper.setDisplayReviewDate(reviewDate);
    		contentWrapper.contentText().setDisplayReviewDate(reviewDate);
    		// Task log entries of type 6 for this content text's guid are removed and saved. A
    		// failure is only logged, and the new display dates stay in place.
    		try { TaskLog.deleteTaskLogEntriesForIDAndType(super.defaultEditingContext(), contentWrapper.contentText().guid(), 6); defaultEditingContext().saveChanges();
			} catch (Exception e) { logger.error(e, e); }
    		}
    	return this;
    }

	public String getWorkflowLabel() {
		return getLocalizedResource("SITE_WIDE_WORKFLOW_LABEL");
	}

    private WorkflowStep currentReject = null;

    public String getRejectionStepName () {
    	String ret = "";
    	if (currentReject != null)
    		ret = currentReject.name(activeLocale());
    	return ret;
    }
    
    public String getPreviousStepName () {
    	String ret = "";
    	if (getContentHistory() != null)
    		ret = aContentHistory.workflowStepName();
    	return ret;
    }

    public String getPreviousStatus () {
    	String ret = "";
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
    	return getContentHistory() != null;
    }
    
    public ContentHistory getContentHistory () {
    	try {
			// On failure, aContentHistory keeps whatever it held before, and that value is
			// returned.
			aContentHistory = ContentText.getLastContentHistory(cvSession().defaultEditingContext(), contentWrapper.contentText());
		} catch (Exception e) {
			logger.error(e, e);
		}
    	return aContentHistory;
    }

    public String getPreviousStepDate () {
    	String ret = "";
    	// This first check uses the history loaded by an earlier call. The inner call reloads it
    	// before formatting.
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
			// The history is not reloaded here. A null history throws before assignment, so "" is
			// returned.
			ret = aContentHistory.userName();
		} catch (Exception e) {
			logger.error(e, e);
		}
    	return ret;
    }

    public String getCurrentStepName () {
    	String ret = "";
    	if (getCurrentWorkflowStep() != null)
    		{
    		ret = getCurrentWorkflowStep().name(activeLocale());
    		}
    	return ret;
    }

    
    public WorkflowStep getCurrentWorkflowStep () {
    	WorkflowStep ret = null;
    	if (contentWrapper != null && contentWrapper.contentText() != null)
    		{
    		ret = contentWrapper.contentText().workflowStep();
    		}
    	return ret;
    }
    
    public boolean canEditDocument () {
    	boolean ret = true;
    	WorkflowStep currentStep = getCurrentWorkflowStep();
    	// Editing is refused only when the step explicitly disallows it, or when editing is
    	// restricted to step holders and the user cannot perform the step. A null
    	// allowDocumentEditing skips both checks.
    	if (currentStep != null && currentStep.allowDocumentEditing() != null && (currentStep.allowDocumentEditing().equals(AbstractEO.no()) || (restrictEditingToCurrentStepOnly() && !userCanPerformStep(currentStep))))
    		ret = false;
    	return ret;
    }
    
    private boolean restrictEditingToCurrentStepOnly()
    	{
    	boolean result = false;
    	if (contentWrapper != null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().restrictEditingToCurrentStepHolders())
    		result = true;
    	return result;
    	}

    public boolean canEditProperties () {
    	boolean ret = true;
    	// Only an explicit "no" blocks property editing; null allows it.
    	if (getCurrentWorkflowStep() != null && getCurrentWorkflowStep().allowPropertiesEditing() != null && getCurrentWorkflowStep().allowPropertiesEditing().equals(AbstractEO.no()))
    		ret = false;
    	return ret;
    }    

    
    public boolean hasNotificationAlreadyBeenSent () {
    	boolean ret = false;
    	try {
    		if (contentWrapper != null && contentWrapper.contentText() != null)
    			{
    			// The notification counts as sent when a task log of type 5 exists for the
    			// content's guid, not the content text's guid.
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
    	// An explicit override takes precedence over the step default. contentWrapper and its
    	// content text must be non-null here.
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
    			// The step default is in minutes after the text's dateAdded; for example, 90 gives
    			// dateAdded plus 1 h 30 min. A value of zero or less, or having neither source,
    			// returns null rather than "".
    			int tim = num.intValue();
    			if (tim > 0)
    				{
    				try {
    					Calendar r = Calendar.getInstance();
    					r.setTime(contentWrapper.contentText().dateAdded());
    					r.add(Calendar.MINUTE, tim);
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
 
    /**
     * The change is saved immediately. On failure it is only logged, and the change remains
     * pending in the editing context.
     */
    public void setNotificationFireDate (NSTimestamp newNotificationFireDate) {
    	notificationFireDate = newNotificationFireDate;
    	contentWrapper.contentText().setWfStepNotificationOverride(notificationFireDate);
    	try {
			cvSession().defaultEditingContext().saveChanges();
		} catch (Exception e) {
			logger.error(e, e); logger.error("Could not save the notification fire date " + contentWrapper.contentText());
		}
    }

    
    public boolean containsAlias () {
		boolean ret = false;
		// An empty aliasID counts as no alias. getAliasText checks only for null.
		if (contentWrapper.contentText().aliasID() != null && !contentWrapper.contentText().aliasID().equals(""))
			ret = true;
		return ret;
    }
    
    /**
     * The lookup wrapper carries the original wrapper so that the chosen result can be linked back
     * to it.
     */
    public WOComponent addAliasAction () {
    	WOComponent ret = null;
    	ret = pageWithName("ContentFind");
    	ContentWrapper useit = new ContentWrapper();
    	useit.setSchemaOwner(contentWrapper.schemaOwner());
    	useit.setLookingForAlias(true);
    	useit.setOriginalContentWrapper(contentWrapper);
    	((ContentFind)ret).useWrapper(useit);
    	return ret;
    }
    
    public String getAliasText () {
		String ret ="";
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
    
    /**
     * The candidate shown on this page becomes the alias of the original record. The log entry is
     * created before the save, and a CVException reverts every unsaved change in the session
     * editing context.
     */
    public WOComponent chooseAsAliasAction() {
    	WOComponent ret = pageWithName("ContentReview");
    	ContentText ctext = contentWrapper.getOriginalContentWrapper().contentText();
    	ctext.setAliasID(contentWrapper.contentText().content().guid());
    	// aliasID and the "alias" relationship are set together, and clearAlias clears both, so
    	// they stay in step.
    	ctext.content().addObjectToBothSidesOfRelationshipWithKey(contentWrapper.contentText().content(), "alias");
		try {
			// log type 5: alias linked
			ContentLog.createLogForAliasedContent(cvSession().defaultEditingContext(), ctext.content().guid(), ctext.locale(), ctext.content().contentChannel(), super.activeSite(), 5);
			cvSession().defaultEditingContext().saveChanges();
		} catch (CVException e) {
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
    	// The link is made from the original to the candidate. The reverse side is added only when
    	// it is missing, so repeated choices do not create a duplicate. The save sits outside any
    	// try, so a save failure propagates and the activity log is not written.
    	content.addObjectToBothSidesOfRelationshipWithKey(relatedContent, "relatedContents");
    	if (!relatedContent.relatedContents().containsObject(content))
    		relatedContent.addObjectToBothSidesOfRelationshipWithKey(content, "relatedContents");
     	cvSession().defaultEditingContext().saveChanges();
    	ContentRelatedActivityLog.logAddRelatedContent(cvSession().activeUser(),
    			relatedContent, content.guid());
     	((ContentReview)ret).useWrapper(contentWrapper.getOriginalContentWrapper());
    	return ret;
    }

    public WOComponent removeRelatedContent() {
    	// Removal goes through deleteAction, which acts on relContent, the row currently bound.
    	WOComponent ret = deleteAction();
      	return ret;
    }

    
    public WOComponent cancelAliasAction() {
    	WOComponent ret = pageWithName("ContentReview");
    	((ContentReview)ret).useWrapper(contentWrapper.getOriginalContentWrapper());
    	return ret;
    }
    
    public WOComponent backAction () {
    	WOComponent ret = retPage;
    	return ret;
    }
    
    public WOComponent aliasSearchAgainAction() {
    	// The wrapper is switched back to the original first. Otherwise the new lookup wrapper
    	// would name the candidate as its original.
    	contentWrapper = contentWrapper.getOriginalContentWrapper();
    	return addAliasAction();
    }
    
    public WOComponent clearAlias () {
    	WOComponent ret = pageWithName("ContentReview");
		try {
			ContentText ctext = contentWrapper.contentText();
			ctext.setAliasID(null);
			// The relationship is removed using the current alias object. Any exception here
			// reverts all unsaved changes in the session editing context.
			ctext.content().removeObjectFromBothSidesOfRelationshipWithKey(contentWrapper.contentText().content().alias(), "alias");
			// log type 6: alias cleared
			ContentLog.createLogForAliasedContent(cvSession().defaultEditingContext(), ctext.content().guid(), ctext.locale(), ctext.content().contentChannel(), super.activeSite(), 6);
			cvSession().defaultEditingContext().saveChanges();
		} catch (Exception e) {
			cvSession().defaultEditingContext().revert();
			logger.error(e, e);
		}
		((ContentReview)ret).useWrapper(contentWrapper);
	    return ret;
	}
    
    public WOComponent changeAlias () {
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
		if (contentWrapper.contentText().aliasID() != null)
		{
		try {
			Object o = Content.objectForID(cvSession().defaultEditingContext(), Content.eoEntityName(), contentWrapper.contentText().aliasID());
			if (o != null) {
				Content ct = (Content)o;
				// If the alias is not found or the lookup throws, the page is returned without a
				// wrapper.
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
	    	Content con = contentWrapper.contentText().content();
	    	aliases = con.getAliasesReferencingThisContent(cvSession().defaultEditingContext());
	    	NSMutableArray nsm = new NSMutableArray();
	    	if (aliases != null)
	    		{
	    		for (int y = 0; y < aliases.count(); y++)
	    			{
	    			// The Content aliases are replaced by their latest texts in the active locale.
	    			// Contents with no text in that locale are dropped. If the lookup throws, the
	    			// earlier field value is returned.
	    			ContentText ct = latestContentTextForLocaleInLocalCache((Content)aliases.objectAtIndex(y), activeLocale());
	    			if (ct != null)
	    				nsm.addObject(ct);
	    			}
	    		aliases = nsm;
		    	}
    		} catch (CVDatabaseException e) {
    			logger.error(e, e);
    		}	
    	return aliases;
    } 
    
    

    protected ContentText aliasesItem;


	public ContentText getAliasesItem() {
		return aliasesItem;
	}


	public void setAliasesItem(ContentText newAliasesItem) {
		aliasesItem = newAliasesItem;
	}

	public String aliasItemText () {
		String ret = "";
		if (aliasesItem != null)
			ret = ret + aliasesItem.documentID();
		return ret;
	}
	
	public void setAliasItemText (String newAliasItemText) {
		aliasItemText = newAliasItemText;
	}
    
    public WOComponent goToReferencedAlias() {
    	WOComponent ret = pageWithName("ContentReview");
    	ContentWrapper cw = new ContentWrapper();
    	try {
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
                // The encoding comes from the session locale. An encoding error is logged, and ""
                // is returned.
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
        
        if((cats != null)&&(cats.count() > 0))
        {
            // Reference keys are joined with "-"; for example, keys A, B and C give "A-B-C". No
            // categories give "".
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
    	String url = super.getConfigParameter("RENREVIA_URL_FOR_SEARCH");
    	return url != null && url.length() > 0;
    }

    public String urlForSearch()
    {
        String url = "";
        String encodedMasterIdentifier = encodeMasterIdentifier();
        String encodedCategories = encodeCategories();
        try {
            url = super.getConfigParameter("RENREVIA_URL_FOR_SEARCH"); 

            // Every <MI> and <CAT> in the configured URL is replaced. A null or empty setting is
            // returned unchanged.
            if (url != null && url.length() > 0)
            {
	            url = url.replace("<MI>", encodedMasterIdentifier);
	            url = url.replace("<CAT>", encodedCategories);
            }
        } catch (Exception e) {
            logger.error(e, e);
        }    
        return url;
    }

    public WOComponent goToReferencedRelatedContent () {
    	// This returns null when relContent is unset or the lookup fails.
    	WOComponent ret = null;
    	ContentWrapper cw = new ContentWrapper();
    	try {
    		if (relContent != null)
    			{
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
    	if (rejectionSteps() != null && rejectionSteps().count() > 1)
    		ret = true;
    	return ret;
    }
    
    
    public boolean showWorkflowOrTranslate () {
    	boolean ret = false;
    	if (contentChannelHasWorkflow() && showWorkFlowBox())
    		ret = true;
    	else if (showTranslateActions() && localeList() != null && localeList().count() > 0 && showLocalizeButton())
    		ret = true;
    	return ret;
    }
    
    public boolean showViews () {
    	boolean ret = false;
    	NSArray nsa = getSites();
    	if (nsa != null && nsa.count() > 0)
    		ret = true;
    	return ret;
    }
    

    public NSArray getSites () {
    	NSArray ret = new NSArray();
    	if (contentWrapper != null)
    		ret = contentWrapper.sites();
    	return ret;
    }

   
	public NSArray getRelatedContentArray() {
		// Invalidating this content's global ID makes relatedContents load again from the database
		// instead of from the editing context's cached snapshot. Links saved elsewhere in the
		// session therefore show up.
		NSArray<EOGlobalID> globalIDs = new NSMutableArray<EOGlobalID>();
		globalIDs.add(contentWrapper.contentText().content().permanentGlobalID());
		cvSession().defaultEditingContext().invalidateObjectsWithGlobalIDs(globalIDs);
		NSArray<Content> relatedContent = contentWrapper.contentText().content().relatedContents();
		NSSelector selector = EOSortOrdering.CompareAscending;
		// Related content is listed oldest first, by dateAdded.
		Object[] orderings = { EOSortOrdering.sortOrderingWithKey(DatedEO.dateAddedKey(), selector) };
		NSArray<Content> sortedRelatedContent = EOSortOrdering.sortedArrayUsingKeyOrderArray(relatedContent, new NSArray(orderings));
		return sortedRelatedContent;
	}
	
	public String getRelContentText() {
		String ret = "";
		if (relContent != null)
			ret  = relContent.documentID();
		return ret;
	}
	
	public boolean linkMode () {
		boolean ret = false;
		// Link mode is on while the wrapper is being used to pick an alias or related content.
		if (contentWrapper != null && (contentWrapper.getLookingForAlias() || contentWrapper.getLookingForRelatedContent()))
			ret = true;
		return ret;
	}
     
	public WOComponent deleteAction() {
		Content content = contentWrapper.contentText().content();
		Content relatedContent = relContent;
		// Both directions of both relationships are removed. The reverse "relatedContents" link is
		// removed only when present. relContent must be set before this runs.
		content.removeObjectFromBothSidesOfRelationshipWithKey(relatedContent, "relatedContents");
		relatedContent.
		removeObjectFromBothSidesOfRelationshipWithKey(content, "masterContents");
		if (relatedContent.relatedContents().containsObject(content)){
			relatedContent.removeObjectFromBothSidesOfRelationshipWithKey(content, "relatedContents");
			content.removeObjectFromBothSidesOfRelationshipWithKey(relatedContent, "masterContents");
		}  	
		cvSession().defaultEditingContext().saveChanges();
		ContentRelatedActivityLog.logRemoveRelatedContent(cvSession().activeUser(),
				relatedContent, content.guid());		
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
        try
        {
            // If the confirmation page cannot be created, the error is logged and null is
            // returned.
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
        return tabValue;
    }

    public void setTabValue(String newTabValue) 
	{
		tabValue = newTabValue;
		try
		{
			// If the value is not numeric, the page keeps the new string but the session keeps its
			// previous selection, because the parse error is swallowed.
			int y = Integer.parseInt(newTabValue);    	
			cvSession().setContentReviewTabSelection(y);
		}
		catch (Exception e) { }
	}

}
