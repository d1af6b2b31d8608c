package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Subscription;
import com.renrevia.model.UserInformation;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/** 
 * SubscriptionList
 * 
 * Manages information contained on the the Subscription List page. This page
 * is accessed when administrators want to view the list of subscriptions
 * created by a user. This list also allows them to add additions or delete 
 * subscriptions.
 */
public class SubscriptionList extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm {

    private UserInformation _user = null;
    private NSArray _subscriptions = null;
    public Subscription subscription = null;
    private NSMutableArray _selectedObjects = new NSMutableArray();
    private static final String _entityName = "Subscription";
    public String deleteErrorBackText = "SUBSCRIPTIONLIST_DELETEACTION_BACKTEXT";
    public String deleteErrorTitle = "SUBSCRIPTIONLIST_DELETEACTION_TITLE";
    public String detailErrorMessage = "";
    public boolean pageError = false;	
    public int batchIndex = 1;
    private WOComponent _returnToUserProfile = null;

    /** 
     * SubscriptionList()
     * Normal page constructor
     * @param context
     */
    public SubscriptionList(WOContext context) {
        super(context);
    }
    
    /**
     * Order matters: the display group is only given an object array when getSubscriptions has
     * filled _subscriptions. Call setUser first, since the fetch reads the user's guid.
     */
    public void init() {
    		getSubscriptions();     
    		setWODisplayGroup();
    }
        
    /**
     * Reuses an existing display group. If the fetch failed and _subscriptions is null, the group
     * keeps whatever array it already held, or none if it was just created.
     */
    public void setWODisplayGroup() {
		if( dataDisplayGroup == null )
			dataDisplayGroup = new WODisplayGroup();
	// With 20 per batch, 45 subscriptions make 3 batches, and batchIndex 3 shows items 41 to 45.
	dataDisplayGroup.setNumberOfObjectsPerBatch(20);
	if( _subscriptions != null ) {
		dataDisplayGroup.setObjectArray( _subscriptions );
		dataDisplayGroup.setCurrentBatchIndex( batchIndex );
	}
	
	   
	}
    
    /** 
     * getSubscriptions()
     * Returns a NSArray of Subscription enterprise objects
     * @return NSArray a list of subscription for the user
     */
    public NSArray getSubscriptions() { 
    	// Fetched once and cached on this page, so later calls do not see database changes;
    	// nextPage builds a new page to reload. If _user is null, the NullPointerException is
    	// caught and logged and _subscriptions stays null, so the next call tries again.
    	if(_subscriptions == null) {
    		try {
     	      _subscriptions = Subscription.subscriptionsForUser(super.defaultEditingContext(), _user.guid(), false);    		  
    		} catch(Exception e) {
    			logger.error(e,e);
    		}
    	}
        return _subscriptions;
    }

    /** 
     * setUser()
     * Sets the user information
     * @param user
     */
    public void setUser(UserInformation user) {
        _user = user;
    }
    
    /** 
     * getUser()
     * Returns the User information 
     * @return UserInformation Gets user information for this page
     */
    public UserInformation getUser() {
        return _user;
    }
    
    /** 
     * getReturnToUserProfile
     * Return to profile page for this subscription list
     * @return WOComponent
     */
    public WOComponent getReturnToUserProfile() {
        return _returnToUserProfile;
    }

    /** 
     * setReturnToUserProfile
     * Sets the return profile page for this subscription list
     * @param retPage
     */
    public void setReturnToUserProfile(WOComponent retPage) {
        _returnToUserProfile = retPage;
    }
    
    /**
     * getUserName()
     * Return the full name of the User
     * @return String The full name of the user
     */
    public String getUserName() {
        return _user.fullName();
    }
    
    /**
     * getSubscriptionName()
     * Return the name of the current subscription
     * @return String Name of the Subscription
     */
    public String getSubscriptionName() {
        return subscription.name();	
    }
    
    /** 
     * getSubscriptionStatus
     * Returns the status of the current subscription
     * @return String Name of the status (active or inactive)
     */
    public String getSubscriptionStatus() {
        String result = "";
        // Only a case-insensitive match of AbstractEO.yes() counts as active; null or any other
        // value reads as inactive.
        if(subscription.active() != null && subscription.active().equalsIgnoreCase(AbstractEO.yes()))
        	result = this.getLocalizedResource("SUBSCRIPTIONLIST_ACTIVE");
        else
        	result = this.getLocalizedResource("SUBSCRIPTIONLIST_INACTIVE");
            
        return result;
    }
    
    /** 
     * changeStatus()
     * Action for changing the status of a subscription    
     */
    public void changeStatus() {
        try {
            // Anything that is not yes, including null, is switched to yes. The change is saved at
            // once.
            if(subscription.active() != null && subscription.active().equalsIgnoreCase(AbstractEO.yes())) {
               subscription.setActive(AbstractEO.no());
            } else {
               subscription.setActive(AbstractEO.yes());
            }   
        	cvSession().defaultEditingContext().saveChanges();
        }
        catch(Throwable exception)
        {
            // On any failure the session's default editing context is reverted, which drops every
            // unsaved change in it, not only this toggle.
            ExceptionLogWriter.logException(exception,"SubscriptionList.changeStatus()  Unable to change status for subscription " + subscription,cvSession().defaultEditingContext());
            cvSession().defaultEditingContext().revert();
        } 
    }
    
    /**
     * getActionText()
     * Returns the text for the action link based on whether the subscription
     * being modified is active or inactive
     * @return String name of the action to perform on toggle 
     */
    public String getActionText() {
        String ret = "SUBSCRIPTIONLIST_DEACTIVATE";
        // Null or no shows the activate text. A value that is neither yes nor no shows deactivate
        // here, while getImage and getSubscriptionStatus treat it as inactive.
        if(subscription.active() == null || subscription.active().equalsIgnoreCase(AbstractEO.no()))
        	ret = "SUBSCRIPTIONLIST_ACTIVATE";
        
        return ret;      
    }
   
    /**
     * getImage()
     * Returns the image name for the action like on toggle for a subscription
     * @return String name of the image based on subscription status
     */
    public String getImage() {
        String ret = "subscriptionInactive.gif";
        if(subscription.active() != null && subscription.active().equalsIgnoreCase(AbstractEO.yes()))
        	ret = "subscriptionActive.gif";
        
        return ret;      
    }
    
    /** 
     * isEditableType
     * Returns true if the subscription can be edited by the user.
     * @return boolean true if subscription can be edited
     */
    public boolean isEditableType() {
      // Throws if subscriptionType is null. Types 1 and 2 are the ones labelled channel and
      // content in getSubscriptionType.
      int type = subscription.subscriptionType().intValue();
      return (type == 2 || type == 1);
    }
    
    /** 
     * getSubscriptionType
     * Returns the formatted type to be displayed in the list
     * @return String A formatted subscription type for display
     */
    public String getSubscriptionType() {
      String result = "";
      
      // Any type outside 1 to 5 displays as an empty string.
      switch(subscription.subscriptionType().intValue()) {
      	case 1:
      		result = this.getLocalizedResource("SUBSCRIPTIONTYPE_CHANNEL");
            break;
        case 2:
        	result = this.getLocalizedResource("SUBSCRIPTIONTYPE_CONTENT");
            break;
        case 3:
        	result = this.getLocalizedResource("SUBSCRIPTIONTYPE_FORUM");
        	break;
        case 4:
        	result = this.getLocalizedResource("SUBSCRIPTIONTYPE_TOPIC");
        	break;
        case 5:
        	result = this.getLocalizedResource("SUBSCRIPTIONTYPE_CATEGORY");
        	break;
      }
      
      return result;
    }
    
    /** 
     * getDateModified
     * Returns the last date the subscription was modified
     * @return NSTimestamp Date modified
     */
    public NSTimestamp getDateModified() { 
      return subscription.dateModified();
    }
    
    /** 
     * canModify()
     * Returns true if the user can modify this subscription
     * @return boolean true if user has access to edit
     */
    public boolean canModify() {   	
    	return true;
    }
    
    /** 
     * canDelete()
     * Returns true if the user can delete this subscription
     * @return boolean true if user has access to delete
     */
    public boolean canDelete() {   	
    	return true;
    }
    
    /** 
     * deleteSubscription
     * Gets the setting of the checkbox 
     * @return boolean true if in in the list of subscriptions to delete (checkbox checked)
     */
    public boolean deleteSubscription() {
    	// Checkbox getter for the current row; membership is tested with containsObject on the
    	// selection array.
    	return _selectedObjects.containsObject(subscription);
    }

    /** 
     * setDeleteSubscription
     * Sets the setting of the checkbox
     * @param val true to add the current subscription to the delete list, false to remove it
     */
    public void setDeleteSubscription(boolean val) {
    	// The containment checks keep each subscription in the selection at most once. Unchecking
    	// a row that was never selected does nothing.
    	if(val){
    	   if(!_selectedObjects.containsObject(subscription)){
    		   _selectedObjects.addObject(subscription);  
    	   }
    	}
    	else {
    	   if(_selectedObjects.containsObject(subscription))
    	   {
    		   _selectedObjects.removeObject(subscription);
    	   }   
    	}
    }
    
   
    /** 
     * editAction()
     * Edit action for this subscription
     * @return Next page for the user
     */
    public WOComponent editAction() {    
        WOComponent nextPage = pageWithName("SubscriptionEdit");
        ((SubscriptionEdit)nextPage).setSubscriptionOwner(_user);  
        ((SubscriptionEdit)nextPage).setSubscriptionToEdit(subscription);
        ((SubscriptionEdit)nextPage).setReturnToUserProfile(getReturnToUserProfile());
        ((SubscriptionEdit)nextPage).isNewSubscription = false;
        return nextPage;
    }
    
     /** 
     * addSubscription()
     * Add action for this subscription
     * @return Next page for the user
     */
    public WOComponent addSubscription() {    
        WOComponent nextPage = pageWithName("SubscriptionEdit");  
        ((SubscriptionEdit)nextPage).setSubscriptionOwner(_user);
        ((SubscriptionEdit)nextPage).setReturnToUserProfile(getReturnToUserProfile());
        ((SubscriptionEdit)nextPage).isNewSubscription = true;
        return nextPage;
    }
    
    /**
     * confirmDeletion()
     * Method to set up the details for the delete process
     *
     * @return returnPage
     */
    public WOComponent confirmDeletion() 
    {
        WOComponent nextPage = null;       
       // Returns null, so this page is shown again, when nothing is selected; pageError and
       // detailErrorMessage then carry the error. It also returns null if building the
       // confirmation page throws.
       if(validateDeletion()) 
       {          
    	   try 
           {
            // Show deletion confirmation page
            nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
            //Send current page as parameter
            ((DeleteConfirmationPage)nextPage).useDeletableContentPage(this);
            
            //Prep delete message from all the selected objects
            StringBuffer sb = new StringBuffer();
            sb.append(super.getLocalizedResource("SUBSCRIPTIONLIST_DELETECONFIRMATION_MESSAGE_LABEL"));
            sb.append("<BR><UL>");
 
            // One list item per selected subscription, in the order they were selected.
            for(int i=0; i<_selectedObjects.count(); i++) 
            {
                Subscription sub = (Subscription)_selectedObjects.objectAtIndex(i);
                sb.append("<li>");
                sb.append(sub.name());
                sb.append("</li>");
            }
            sb.append("</UL>");
        
            // Contains deletion confirmation message
            ((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(sb.toString());
        } 
        
   	   catch( Throwable  e ) 
       {
		     logger.error( e, e );
	    }
    }
    return nextPage;
      
	}
    
    
    /**
     * validateDeletion()
     * Checks to see if there are any item(s) selected for deletion.
     * <p>
     * Sets local <code>boolean pageError</code> field to true if one of the
     * error conditions is met.  Also sets the detailErrorMessage text accordingly.
     *
     * @return boolean
     */
    private boolean validateDeletion()
    {
        // Reset on every call so an earlier error does not carry over to this attempt.
        pageError = false;
        
          //Non matching condition: no deletions selected
       if (_selectedObjects == null || _selectedObjects.count() == 0)
    	{
            detailErrorMessage = "SUBSCRIPTIONLIST_NO_DELETESELECTION_LABEL";
            pageError = true;
        }      
              
       return !pageError;    
    }
    
    /** 
     * deleteAction()
     * Deletion action for this subscription
     * @return Next page for the user
     */
    public WOComponent deleteAction() {    
        WOComponent nextPage = null;  
        
        // This is used for deleting objects created in this component
        // instead of through the data display group
        EOEditingContext ec = super.defaultEditingContext();
        
        // saveChanges runs even when nothing is selected. The selection is cleared only after a
        // successful save, so on failure it is kept.
        try {
           if(_selectedObjects.count() > 0) {
              // Walks from the last index down to 0. For example, with 3 selected the indices are
              // 2, 1, 0. Each object is prepared for deletion before it is deleted.
              int i = _selectedObjects.count();
              while(i > 0) {  
            	Subscription subToDelete = (Subscription)_selectedObjects.objectAtIndex(--i);
                subToDelete.prepareForDeletion(ec);
                ec.deleteObject(subToDelete);
              }   
           }
           
           ec.saveChanges();
           nextPage = this.nextPage();
           _selectedObjects = new NSMutableArray();
        }
        catch(CVDatabaseException dbException) {
            logger.error(dbException, dbException);
            dbException.appendLogInfo("SubscriptionList.deleteAction(). Problem deleting subscriptions for site " + super.activeSite().referenceKey());
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
    
            exceptionHandler.logException(this.cvSession().defaultEditingContext());
            this.cvSession().defaultEditingContext().revert();
            nextPage = super.detailedErrorPage(this.nextPage(), super.getLocalizedResource(this.deleteErrorBackText), super.getLocalizedResource(this.deleteErrorTitle), exceptionHandler.userMessage(super.activeLocale()));
        }
        catch(Throwable exception) {
            logger.error(exception, exception);
            // Any other failure is wrapped in a CVDatabaseException so it goes through the same
            // ExceptionHandler logging and user message.
            CVDatabaseException dbException = new CVDatabaseException(exception);
            dbException.appendLogInfo("SubscriptionList.deleteAction(). Problem deleting subscription for site " + super.activeSite().referenceKey());
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
            exceptionHandler.logException(this.cvSession().defaultEditingContext());
            this.cvSession().defaultEditingContext().revert();
            nextPage = super.detailedErrorPage(this.nextPage(), super.getLocalizedResource(this.deleteErrorBackText), super.getLocalizedResource(this.deleteErrorTitle), exceptionHandler.userMessage(super.activeLocale()));
        }            
        
        return nextPage;        
    }
    
    /** 
     * nextPage()
     * Returns the next/previous page for the subscription page
     * @return Next page for the user
     */
    public WOComponent nextPage() {    
        // A new page carries over the user and the return page. Its init reloads subscriptions
        // from the database and starts at batch 1.
        WOComponent nextPage = pageWithName("SubscriptionList");  
        ((SubscriptionList)nextPage).setUser(_user);  
        ((SubscriptionList)nextPage).setReturnToUserProfile(getReturnToUserProfile());
        ((SubscriptionList)nextPage).init();
        
        return nextPage;
    }
    
    /** 
     * processForm()
     * Method where form is processed. Use the action choice to determine
     * the action to be invoked.
     *
     * @param  actionChoice
     * @return WOComponent
     */
    public WOComponent processForm(String actionChoice) {
        WOComponent ret = null;
        
        // addSubscription is matched without trimming, but the other two choices are trimmed.
        // doneAction and any unknown choice return null.
        if(actionChoice != null) {
          if(actionChoice.equalsIgnoreCase("addSubscription"))
          {
            ret = addSubscription();
          }
          else if(actionChoice.trim().equalsIgnoreCase("CONFIRMDELETION"))
          {
            ret = confirmDeletion();
          }
          else if(actionChoice.trim().equalsIgnoreCase("doneAction"))
          {
            //do nothing
          }
        }
        
        return ret;
    }

    /**
     * pageHeader()
     * Formats the number of subscriptions found
     */
    public String pageHeader() 
    {
        int subscriptionsCount = 0;
        // The count is 0 when the fetch failed. getUserName still needs a user to be set.
        if(_subscriptions != null)
          subscriptionsCount = _subscriptions.size();
        
        return super.getLocalizedResourceWithReplacementText("SUBSCRIPTIONS_FOUND", this.getUserName(), subscriptionsCount);
    }

}
