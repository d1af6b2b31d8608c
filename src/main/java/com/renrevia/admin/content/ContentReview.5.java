package com.renrevia.admin.content;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.im.exceptions.IMInvalidFileAttachmentException;
import com.renrevia.im.exceptions.IMRuntimeException;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Stylesheet;
import com.renrevia.model.Tag;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import org.w3c.dom.Document;

/**
 * Admin page for reviewing one content text held in contentWrapper. The list helpers below cache
 * their results on this page instance, so a new page is built whenever the wrapper changes.
 */
public class ContentReview extends AdminListPage implements IWrappedBasePage, INavigationForm, IDeletableContentContainer, ICancelableContentContainer
{
	private boolean _hasCalculatedChilds = false;
	public boolean isViewingOlderVersion = false;
	private boolean notRevertableError = false;
	private boolean notRevertableCausedByInvalidAttachmentError = false;
	private int _messageCount = 0;
	private String _nextVersionComments;
	private String _rejectToString = null;
	private ContentText latestContentText = null;
	public ContentText selectedContentTextVersion = null;
	public ContentWrapper contentWrapper;
	public Locale aLocale;
	private NSArray _rejectionSteps = null;
	private NSArray _steps = null;
	private NSArray latestVersionsForAllLocales = null;
	public NSArray siteArray;
	private NSMutableDictionary nameTable = new NSMutableDictionary();
	private NSMutableDictionary rejectDict = new NSMutableDictionary();
	public Site aSite;
	public Stylesheet aStylesheet;
	public Tag aSecurityTag;
	private WOComponent returnPage = null;
	private WorkflowStep currentReject = null;
	public WorkflowStep workflowStep = null;
	private XMLSchemaAttribute _rootAttribute = null;
	private boolean isGSRPreview = false;

	/* *******************************************
	 *  revertAction
	 *******************************************/
	public WOComponent revertAction()
	{
		WOComponent nextPage = null;
		// Both error flags are cleared first so an error from an earlier attempt is not shown
		// again after this one succeeds.
		resetErrorMessageFlags();
		try{
			String fileFormat=(super.cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT")));
			
			// The attachment check runs before anything is written. A failure here keeps the user
			// on this page with notRevertableCausedByInvalidAttachmentError set, instead of going
			// to the message page.
			if(ContentWrapper.contentTextHasInvalidAttachment(contentWrapper.contentText(),fileFormat)){
				throw new IMInvalidFileAttachmentException("This ContentText cannot be updated because it has invalid file attachments "+latestContentText.documentID());
			}
			// The reverted text comes back in a new wrapper, so the next page is a fresh review
			// page built on it rather than this one.
			ContentWrapper newWrapper = ContentHelper.writeRevertedContentText(super.session().defaultEditingContext(), (Session)super.session(), contentWrapper);
			nextPage = super.pageWithName("ContentReview");
			((IWrappedBasePage)nextPage).useWrapper(newWrapper);
		}
		catch(CVFTPException ftpException){
			// FTP failures get error number 3005 and link back to a new review page for the
			// current wrapper. Other CVExceptions below get 3001 and link back to this page.
			ftpException.appendLogInfo("ContentReview.revertAction(). FTP Issue Failed to save the settings for the content. Values: ContentWrapper: " + contentWrapper);
			ftpException.setErrorNumber(3005);
			ExceptionHandler exceptionHandler = new ExceptionHandler(ftpException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = super.pageWithName("Message");
			((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE",super.activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			WOComponent returnPage = super.pageWithName("ContentReview");
			((ContentReview)returnPage).useWrapper(this.contentWrapper);
			((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("CONTENT_REVIEW_RETURNTEXT", super.activeLocale()), returnPage);
		}
		catch (IMInvalidFileAttachmentException imifae) {
			// Returning this page with the flag set lets the template show the error in place.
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
        // Looked up once and cached. On failure it stays null, the error is logged, and the lookup
        // is retried on the next call.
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
		return this.aSecurityTag.displayName(super.activeLocale());
	}
	
	// The document is not used by this page, so setting it does nothing
	public void setDocument(Document value){}
	
    /**
     * Localizing is offered only for a text whose minor version is 0.
     */
    public boolean showLocalizeButton(){
    	return (this.contentWrapper.contentText().minorVersion().intValue() == 0 && this.canTranslate());
    }
	
    public boolean showPublishButtons(){
    	return (this.contentWrapper.contentText().minorVersion().intValue() == 0 && this.canPublishContent());
    }
    
    /**
     * The workflow box needs a non-zero minor version and a current workflow step. This is the
     * opposite of the condition used by showPutInWorkflowButton.
     */
    public boolean showWorkFlowBox(){
    	return (this.userHasLocale() && this.contentWrapper.contentText().minorVersion().intValue() != 0 && this.contentWrapper.contentText().workflowStep() != null);
    }
	
    public boolean showPutInWorkflowButton(){
    	// Offered only when the text has a minor version above 0, is not yet in a workflow step,
    	// and the active user can update it.
    	return (this.canModifyContent() && this.contentChannelHasWorkflow() && this.contentWrapper.contentText().minorVersion().intValue() > 0 && contentWrapper.contentText().workflowStep() == null && contentWrapper.contentText().isUpdateable(super.activeUser()));
    }
    
	public String siteName(){
		return this.aSite.displayName(super.activeLocale());
	}
	
	public boolean sitesExist(){
		// False for both a null and an empty site list.
		return (this.siteArray != null && this.siteArray.count() > 0);
	}
	
	/* *******************************************
	 *  stylesheetDisplay
	 *******************************************/
	public String stylesheetDisplay()
	{
		return this.aStylesheet.name(super.activeLocale());
	}
	
	/****************************************************************
	  * stylesheetsExist()
	  ****************************************************************/
	public boolean stylesheetsExist()
	{
		// Each step of the chain is null-checked, so a missing wrapper, schema or stylesheet list
		// gives false instead of an exception.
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
		WOComponent nextPage = null;
		
		try{	
			// The page is created before the lookups. Any later failure is only logged, so
			// nextPage is null only when page creation itself failed.
			nextPage = super.pageWithName("ContentLocalizeForm");
			// default to the "latest version" content text for the specified locale if it exists
			ContentText ctToLocalize = this.latestContentTextForLocale();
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
		// The search runs only when the text names a non-empty based locale. Locale IDs are
		// compared ignoring case, and the first match wins.
		if(ctToLocalize != null && null != ctToLocalize.basedLocaleID() && !"".equals(ctToLocalize.basedLocaleID())){
			for (int i=0; i<this.latestVersionsForAllLocales.count(); i++){
				ContentText ct = (ContentText)this.latestVersionsForAllLocales.objectAtIndex(i);
				if(ct.localeID().equalsIgnoreCase(ctToLocalize.basedLocaleID())){
					basedContentText = ct;
					break;
				}
			}
		}
		ContentWrapper sourceContentWrapper = new ContentWrapper();
		
		try{
		// Falls back to this page's text when no based-locale version was found. On a database
		// error the wrapper is returned with no text set.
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
			// The session tab value is set before going to the localize form.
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
		// Side-by-side translation is never offered for the base locale.
		return !this.isBaseLocale() && this.showTranslateButton();
	}
		
	/****************************************************************
	  * useWrapper
	  ****************************************************************/
	public void useWrapper(EOBaseWrapper value){
		// A wrapper of any other type is ignored, and the previous wrapper, version and site list
		// are kept.
		if(value instanceof ContentWrapper)
		{
			contentWrapper = (ContentWrapper)value;
			
			// The scan runs only when a document is available.
			if(this.document() != null)
				this.doScan();
			this.selectedContentTextVersion = contentWrapper.contentText();
			this.siteArray = this.contentWrapper.contentText().views();
			
		}
	}
	
	public void setIsViewingOlderVersion(boolean value){
		this.isViewingOlderVersion = value;
	}
	
	public boolean disableViewPublishLink(){
		// The link is disabled when the shown text already is the published one, or in GSR
		// preview.
		return (	(this.currentPublishedContentText() != null  && this.currentPublishedContentText().equals(this.contentWrapper.contentText())) || this.isGSRPreview());
	                  
	}

	public WOComponent viewPublishedAction(){
		WOComponent nextPage = null;
		
		try{
			ContentText publishedContentText = this.currentPublishedContentText();
			ContentWrapper publishedContentWrapper = new ContentWrapper();
			nextPage = super.pageWithName(ContentReview.class);
			
			// When the published text is not the latest version, the new page is marked as viewing
			// an older version and the wrapper is allowed to revert.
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
		NSArray _siteArray = null;
		try
		{
			// Returns null on any failure. The caller passes that on to the content text query.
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
			// The current search results are kept on the wrapper so the results page can return to
			// them.
			this.contentWrapper.setPreviousResults(contentWrapper.contentSearchResults());
			nextPage = (ContentSearchResults) super.pageWithName("ContentSearchResults");
			
			//Use the related content instead of the results
			NSArray contentList = contentWrapper.contentText().content().relatedContents();
			NSArray relatedContentTextList = null; 
			
			// The list stays null when there are no related contents, which skips the query.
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
		
			// A new wrapper carries the schema owner, the text and a link to the original wrapper,
			// so the find page can attach its choice back to this content.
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
			// In WebObjects, returning null from an action shows the current page again.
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
		// The count covers all descendants, not only direct children. It is computed once per page
		// instance, so later changes to the children are not reflected.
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
    	try{
    		NSArray childList = parentContent.childList();
    		Content nextChild = null;
    		
    		if(childList != null){
    			// Walks the children from last to first; the order does not change the count. Null
    			// entries are skipped.
    			for(int i = childList.count(); i > 0; i--){
    				nextChild = (Content)childList.objectAtIndex(i-1); 
    				
    				if(nextChild != null){
    					_messageCount++;
    					//Recursive call
    					this.traverseChildren(nextChild);
    				}
    			}
    		}
    	}
    	catch(Exception e){
    		// An error stops only this subtree, and the children counted before it stay in the
    		// total.
    		ExceptionLogWriter.logException(e,"ContentReview.traverseChildren() parentContent="+parentContent);
    	}
    }
    	

	/* *******************************************
	 *  talkBackMessagesAction
	*******************************************/
		public WOComponent talkBackMessagesAction()
	{
		ContentTalkBackMessages nextPage = null;
		
		try
		{
			nextPage = (ContentTalkBackMessages) super.pageWithName("ContentTalkBackMessages");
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

	
	public ContentText aLocalizedPeer;
	public WOComponent viewLocalizedPeerAction(){
		WOComponent nextPage = null;
		
		try{
			nextPage = super.pageWithName("ContentReview");
			// This page's own wrapper is switched to the peer and handed on, so this page and the
			// next one share it.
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
			ContentChannel cc = this.contentWrapper.schemaOwner();
			// Any failure is logged and gives false. hasTalkbacksOrRatingsSubordinate relies on
			// this, so its own catch should not be reached through these calls.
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
        // Sorted once by sortOrder, ascending and ignoring case. When there are no steps, or on an
        // error, it stays null and is rebuilt on the next call.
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
		if(	_rejectionSteps == null												&& 
				this.contentWrapper != null												&&
				this.contentWrapper.contentText() != null								&&
				this.contentWrapper.contentText().workflowStep() != null
		){
			// Sorted in descending order and cached. It stays null until the text has a workflow
			// step.
			_rejectionSteps = WorkflowStep.sortWorkflowArrayDescending(this.contentWrapper.contentText().workflowStep().rejectionSteps());
        }
        return _rejectionSteps;
	}
	
    private String rejectToString(){
    	if (this._rejectToString == null)
    	{
	        this._rejectToString = ((CVSession)super.session()).getLocalizedResource("WORKFLOW_REJECTTOSTRING_LABEL");
    	}
        return this._rejectToString;
    }
    public String rejectName()
    {
        // Every step gets the same localized label, cached per step in rejectDict. Errors are
        // swallowed, and the name is null in that case.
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
     * The setter does nothing, so a form binding can write back to it without effect.
     */
    public void setRejectName(String value)
    {
        //do nothing!
    }
    
    //////////ACCESSOR METHODS FOR WORKFLOW LIST
    public String stepName(){
        // Names are cached per step for the active locale. A failed lookup is not cached and is
        // tried again.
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
                ExceptionLogWriter.logException(exception, "ContentWorkflow.stepName():  unable to fetch localized  workflow name for workflow: " +workflowStep + " and locale : " + super.activeLocale());
            }
            
        }
        return name;
    }
    
    public String wfClassName()
    {
        String css="column";
        // Only the text's current step gets the "legend" class.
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
	        // Steps ordered before the current one count as done. Any exception, including a text
	        // with no current step, gives "notcheck.gif".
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
            image ="notcheck.gif";
        }
        return image;
    }
    
    public boolean onFirstWorkflowStep(){
    	boolean result = false;
    	   	
    	// Gives false when there is no wrapper, no text or no current step.
    	if(this.contentWrapper != null && this.contentWrapper.contentText() != null && this.contentWrapper.contentText().workflowStep() != null)
    		result = this.contentWrapper.contentText().workflowStep().isFirstWorkflowStep();
    	
    	return result;
    }
}
