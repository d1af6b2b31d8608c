package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.CaseLink;
import com.renrevia.model.CaseLinkContent;
import com.renrevia.model.Content;
import com.renrevia.model.ContentAttributeSummary;
import com.renrevia.model.ContentText;
import com.renrevia.model.utilities.logs.audit.CaseLinkActivityLog;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.reputation.ReputationServices;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Edits the case links of a content record.
 */

public class CaseLinkEdit extends AdminHoverListPage implements INavigationForm, IDeletableContentContainer {
	public WOComponent retPage = null;
	public String newValue = null;
	public String newDescription = null;
	public String errMsg = "";
	
	public boolean valueblank = false;
	public boolean descriptionFailed = false;
									
	private NSMutableArray selectedItems = new NSMutableArray(); 
	private Content content;
	public boolean eoCaseNumberFieldFailed = false;
	public boolean eoDescriptionFieldFailed = false;
	protected NSArray allCaseLinks;
	protected CaseLink caseLink;
	private ContentWrapper contentWrapper = null;

	/** 
	 * Constructor
	 * @param context The WOContext for this list.
	 */
	public CaseLinkEdit(WOContext context) {
      super(context);
      // The "CaseLink" display groups must be set up here, before any call to allCaseLinks(),
      // which writes into dataDisplayGroup.
      super.initializeDisplayGroups("CaseLink");
	}

	/**
	 * Returns a list of all CaseLinks
	 * @return allCaseLinks
	 */
	public NSArray allCaseLinks() {
		NSArray ret;
		// This refetches from the editing context and pushes the result into the display group on
		// every call, so callers use it to refresh the list as well as to read it.
		ret = CaseLink.getCaseLinksForContent(cvSession().defaultEditingContext(), content);
		dataDisplayGroup.setObjectArray(ret);
		return ret;
	}

	/**
	 * Returns the current CaseLink
	 * @return caseLink
	 */
	public CaseLink caseLink() {
		return caseLink;
	}

	public void setCaseLink(CaseLink cl) {
		caseLink = cl;
	}

	/**
	 * Sets the return page and loads the case links of its content.
	 * @param ret The ContentReview page to return to
	 */
	public void setRetPage(WOComponent ret) {
		retPage = ret;
		// The return page must be a ContentReview, or the cast throws. This setter is the only
		// place that sets content, so it must run before any add, assign or delete action.
		content = ((ContentReview)retPage).contentWrapper.contentText().content();
		allCaseLinks();
	}		
	
	/**
	 * Returns the caseLink value
	 * @return ret
	 */
	public String getCaseLinkValue() {
    	String ret = "";
    	if (caseLink != null) {      
    		ret = caseLink.caseValue();
    	}
    	return ret;
    }

	/**
	 *Returns the caseLink Description
	 */
	public String getCaseLinkDescription() {
		String ret = "";
		if (logger.isDebugEnabled()){logger.debug("Getting the CASE LINK DESCRIPTION " + caseLink);}
		if (caseLink != null) {   
			// The object is refreshed before it is read, so the description comes from the editing
			// context's current snapshot.
			cvSession().defaultEditingContext().refreshObject(caseLink);
			ret = caseLink.descriptionValue();
		}
		return ret;
	}

	public void setContentWrapper(ContentWrapper wrapper){
		contentWrapper = wrapper;
	}	
	
	
	
	
	/**
	 * Checks to see if the input is valid
	 * @return true if the case value and description are valid
	 */
	public boolean isValid() {
		errMsg = "";
		valueblank = false;
		// A failed description sets no errMsg, and getShowErrors() only reports valueblank. Such
		// input is rejected without a visible message.
		descriptionFailed = eoDescriptionFieldFailed;
		if (logger.isDebugEnabled()){logger.debug("New case value = " + newValue);}
		// A value of only whitespace counts as blank, and so does a case number that failed field
		// validation.
		if (newValue == null || newValue.trim().length() == 0 || eoCaseNumberFieldFailed) {
			valueblank = true;
		  errMsg = getLocalizedResource("CASELINKEDIT_VALUEBLANK");
		}
		return (!valueblank && !descriptionFailed);		
	}
	
	
	

	/**
	 * Add the new caselink to the content
	 */
	public void addNewCaseValueLink() {
		EOEditingContext ec = cvSession().defaultEditingContext();
		CaseLinkContent clc = null;
		ContentText latestContentText = null;
			
		try{
			// An existing case with this value in the active site is reused, so each value has one
			// CaseLink per site.
			CaseLink caseLink =  CaseLink.getCaseLinkWithValue(ec,activeSite(),newValue);
				
			if(caseLink == null){
				// This branch does not save. addNewValue() saves right after this method returns.
				caseLink = CaseLink.addNewCaseLink(ec, content, newValue, newDescription);
				clc  = CaseLinkContent.getCaseLinkContent(ec, content, caseLink);
			}else{
				// A blank description never overwrites the description of an existing case.
				if(newDescription != null && newDescription.trim().length() > 0){
					caseLink.setDescriptionValue(newDescription);
				}
				// When the content is already linked, clc stays null. Then nothing is logged and
				// the reward call below gets an incident value of 0.
				if(!CaseLinkContent.linkExists(content, caseLink)){
					clc = CaseLinkContent.addCaseLinkContent(ec, content, caseLink);
				}
				ec.saveChanges();
			}
					
				
			int incidentvalue = 0;
				
			if(clc != null && clc.incidentNumber() != null)
				incidentvalue = clc.incidentNumber().intValue();

			latestContentText = content.latestContentTextForLocale(content.locale());
			if (latestContentText != null){
				// Reward type 4 with true credits the owner of the latest text. deleteAction()
				// makes the same call with false.
				ReputationServices.updateFloatRewardsForUserAndType(ec, latestContentText.ownerID(), super.activeSite(), incidentvalue, 4, true);
			}
				
			if (clc != null){
				CaseLinkActivityLog.logAddCaseLink(clc, activeUser());
			}
				
		}catch (CVDatabaseException e){
			// Revert discards every unsaved change made by this method, including a new CaseLink.
			ec.revert();
			logger.error("Error updating User Reputation when Adding case link " + e.getMessage(), e);
		}
	}
	
	
	
	
	/**
	 * Adds the new casevalue to the content
	 * @return  ret (return component)
	 */
	public WOComponent addNewValue() {
		// The fresh page gets the same return page and wrapper, so it can keep editing the same
		// content with an empty form.
		WOComponent ret = pageWithName("CaseLinkEdit");
		((CaseLinkEdit)ret).setRetPage(retPage);
		((CaseLinkEdit)ret).setContentWrapper(contentWrapper);
		if (isValid()) {
			addNewCaseValueLink();
			// This commits the CaseLink and join created in the new-case branch of
			// addNewCaseValueLink().
			cvSession().defaultEditingContext().saveChanges();
			((ContentReview)retPage).setCaseLinks(null);
			((CaseLinkEdit)ret).allCaseLinks();
			try{
				// An indexing failure is only logged. The link is already saved by this point.
				LuceneIndexerConsumer.indexContentTextRecord(contentWrapper.contentText());
			}catch(Exception e){
				logger.error(e,e);
			}
		}
		else
			ret = this;
		return ret;
	}

	/**
	 * Process the form for this page by dispatching to the action
	 * matching the given choice.
	 * @param actionChoice The formal button value associated with the function to be processed.
	 * @return ret The next page.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent ret = null;
		
		if (logger.isDebugEnabled()){logger.debug("ActionChoice: " +actionChoice);}
		if (actionChoice != null) {		
			// Choices are matched ignoring case. An unknown or null choice returns null.
			if (actionChoice.equalsIgnoreCase("addNewValue")) {
				ret = addNewValue();
			}else if (actionChoice.equalsIgnoreCase("cancelAction")) {
				ret = cancelAction();
			}else if (actionChoice.equalsIgnoreCase("selectAction")) {
				ret = selectAction();
			}else if (actionChoice.equalsIgnoreCase("deleteCase")) {
                ret = deleteCase();
            }else if (actionChoice.equalsIgnoreCase("deleteCaseLink")) {
                ret = deleteCaseLink();
            }	
		}
		return ret;
	}

	/**
	 * Returns the most recent error message that occured in the process of
	 * desiring this page.
	 * @return String errMsg.
	 */
	public String getErrorMsg() {
		return errMsg;
	}

	/**
	 * Returns a boolean indicating whether errors should be shown.
	 * @return true If errors should be shown.
	 */
	public boolean getShowErrors() {
		return valueblank;
	}

	/**
	 * Assign a already available caseLink to the Content
	 * @return The ContentReview Page
	 */
	public WOComponent assignCaseLink() {
		// This returns null when there is no current case or it is already linked to the content.
		WOComponent ret = null;
		if (caseLink != null) {
			EOEditingContext ec = cvSession().defaultEditingContext();
			if(!CaseLinkContent.linkExists(content, caseLink)){
				content.addObjectToBothSidesOfRelationshipWithKey(caseLink,"caseLinks");
				// The change is saved before the join record is looked up for the activity log.
				ec.saveChanges();
				CaseLinkContent clc =  CaseLinkContent.getCaseLinkContent(ec, content, caseLink);
				CaseLinkActivityLog.logAddCaseLink(clc, activeUser());
				((ContentReview)retPage).setCaseLinks(null);
				ret = retPage;
			}else {
				if (logger.isDebugEnabled()){logger.debug("Already connected with this case");}
			}
		}
		return ret;
	}
	
	/** 
	 * Takes the user back to the calling page with no action.
	 * @return The previous caller page.
	 */
	public WOComponent cancelAction() {
		return retPage;
	}
	
	/**
	* @return ret (return component)
	*/
	public WOComponent deleteCase() {
	   return deleteAction();
	}	
	
	/**
	 * Removes the current caseLink from the content. The caseLink itself is
	 * deleted when this was its only link.
	 * 
	 * @return this page
	 */
    public WOComponent deleteCaseLink() {
    	if (caseLink != null) {
            EOEditingContext ec = cvSession().defaultEditingContext();         
            CaseLinkContent clc = CaseLinkContent.getCaseLinkContent(ec,content,caseLink);
            if (clc != null) {
                int count = 0;
                // If counting fails, count stays 0 and the CaseLink is kept. Only a count of
                // exactly 1 means this content is its last user.
                try {count = CaseLinkContent.caselinkCount(caseLink.caseValue(), content.ownerSite().guid());}catch (Exception e) {}
                // The removal is logged while the join record still exists.
                CaseLinkActivityLog.logRemoveCaseLink(clc, activeUser());
                if (count == 1) {
                    ec.deleteObject(clc.caseLink());
                }
                ec.deleteObject(clc);
                ec.saveChanges();
                // The summary count is decremented only after the delete has been saved.
                ContentAttributeSummary.decrementCaselinkCount(content.guid(), content.ownerSite().guid());
                ((ContentReview)retPage).setCaseLinks(null);
            }            
            allCaseLinks();
    	}
        // This page is returned with its list refreshed by the call above.
        return this;
    }    
    
    
    /**
	 * Removes the selected CaseLinks from the content
	 * 
	 * @return a new CaseLinkEdit page
	 */
	public WOComponent deleteAction() {
    	if (selectedItems != null) {
            EOEditingContext ec = cvSession().defaultEditingContext();
            try{    	
    	        // Each item is saved on its own. A later CVDatabaseException reverts only unsaved
    	        // work, so items already processed stay deleted.
    	        for (int y = 0; y < selectedItems.count(); y++) {
    		        CaseLink clink = (CaseLink)selectedItems.objectAtIndex(y);
    		        CaseLinkContent clc  = CaseLinkContent.getCaseLinkContent(ec, content, clink);
    		        int incidentvalue = 0;
    				if(clc != null && clc.incidentNumber() != null)
    					incidentvalue = clc.incidentNumber().intValue(); 		        
    		        ContentText latestContentText = null;
    		        try
                    {
                         latestContentText = content.latestContentTextForLocale(content.locale());
                    } catch (CVDatabaseException e)
                    {
                         // If the latest text cannot be read, the link is still removed, but no
                         // reward is reversed.
                         logger.error(e,e);
                    }
    		        
    		        if (clc != null) {
    		                int count = 0;
    		                try {count = CaseLinkContent.caselinkCount(clink.caseValue(), content.ownerSite().guid());}catch (Exception e) {}
    		                CaseLinkActivityLog.logRemoveCaseLink(clc, activeUser());
    		                if (count == 1) {
    		                    ec.deleteObject(clc.caseLink());
    		                }
    		                ec.deleteObject(clc);
    		                ec.saveChanges();
    		                ContentAttributeSummary.decrementCaselinkCount(content.guid(), content.ownerSite().guid());
    		                ((ContentReview)retPage).setCaseLinks(null);	                
    		                if (latestContentText != null){
   		            			ReputationServices.updateFloatRewardsForUserAndType(ec, latestContentText.ownerID(), super.activeSite(), incidentvalue, 4, false);
   		            		}
    		        }
    	        }
            	ec.saveChanges();
        	}catch (CVDatabaseException e){
        		ec.revert();
        		logger.error("Error deleting caselinkedit data - " + e.getMessage(), e);
        	}
			((ContentReview)retPage).setCaseLinks(null);	                
            allCaseLinks();
    	}
    	// A fresh page is returned, so the previous selection is cleared.
    	CaseLinkEdit cle = (CaseLinkEdit)pageWithName("CaseLinkEdit");
    	cle.setRetPage(retPage);
    	cle.setContentWrapper(contentWrapper);
        return cle;
    }    
    
    
   	/**
	 * Assigns multiple existing case values to this Content
	 * @return The ContentReview Page
	 */
	public WOComponent selectAction() {
		WOComponent ret = null;
		if (selectedItems != null) {
			EOEditingContext ec = cvSession().defaultEditingContext();
			for (int y = 0; y < selectedItems.count(); y++) {
				Content con = ((ContentReview)retPage).contentWrapper.contentText().content();
				CaseLink clink = (CaseLink)selectedItems.objectAtIndex(y);
				// Cases that are already linked are skipped, so selecting them again is harmless.
				if (!CaseLinkContent.linkExists(con, clink)) {
					con.addObjectToBothSidesOfRelationshipWithKey(clink,"caseLinks");
					ec.saveChanges();
					CaseLinkContent clc = CaseLinkContent.getCaseLinkContent(ec, con, clink);
					CaseLinkActivityLog.logAddCaseLink(clc, activeUser());
				}
			}
			((ContentReview)retPage).setCaseLinks(null);	
			ret = retPage;
		}
		return ret;
	}    

	/**
	 * Is the item currently selected within the collection?
	 * @return true if this item is within the collection.
	 */
	public boolean itemChecked() {
		// This is bound to the current caseLink of the repetition. The contains checks in the
		// setter keep each case in the selection at most once.
		return selectedItems.containsObject(caseLink);
	}

	/**
	 * Set the current represented item into the collection.
	 * @param newItemChecked true if the item is selected.
	 */
	public void setItemChecked(boolean newItemChecked) {
		if (newItemChecked) {
			if (!selectedItems.containsObject(caseLink)) {
				selectedItems.addObject(caseLink);
			}
		}else {
			if (selectedItems.containsObject(caseLink)) {
				selectedItems.removeObject(caseLink);
			}
		}
	}	
	
	
}
