package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBTopic;
import com.renrevia.model.Locale;
import com.renrevia.model.Subscription;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
  * Allows the administrator to edit subscriptions of content, forums,
  * topics and channels; for a given user. 
**/

public class SubscriptionEdit extends  AdminHoverListPage implements INavigationForm
{
	/**
	  * flag to determine if we are editing data.<br>
	**/
  public boolean isNewSubscription = true;


	/**
	  * flag to determine if there was an error in the name field.<br>
	**/
  public boolean errorNameField = false;
  
  /**
    * Name of the subscription.<br>
  **/
  private String subscriptionName;
  
  
  /**
    * Owning user of the subscription.<br>
  **/
  private UserInformation subscriptionOwner;

  /**
    * Error message displayed if there is an error in the name field.<br>
  **/
  private String nameErrorMessage;
  
  /**
    * Flag to determine if something went wrong with
    * the page.<br>
  **/
  public boolean pageError;
  
  /**
	  * JavaBean property to hold a free 
	  * component passed from the calling page
	**/
  private WOComponent _returnToUserProfile = null;

	/**
	  * Holds an instance of a subscription to edit<br>
	**/
	private Subscription subscriptionToEdit = null;
	
	
	/**
	  * Holds an instance of the new subscription.<br>
	**/
	private Subscription _subscription = null;
	

	
	public boolean channelError=false;
	private Content selectedContent = null;
	  /**
	    * Locale for the selected content.<br>
	  **/
  private Locale selectedContentLocale = null;
	private ContentChannel selectedChannel = null;
  private DBForum selectedForum = null;
  
  private DBTopic selectedTopic = null;
  
  private NSArray _parentCategories = null;
  private NSMutableArray categoryList = new NSMutableArray();
  public Tag category = null;
	public ContentChannel channel = null;
	private Integer selectedType = null;
	

	private NSMutableArray _typeList = null;

  public Integer type = null;

	
  public String documentIDErrorMessage = "";
  
  public String channelErrorMessage = "";
  
  public boolean documentIDError = false;
  
  public String documentID = "";
  
  
  ParentChildSelector catPage;
  

  /**
    * The constructor for this Block <br>.
    * @see Object
    * @param context value that is passed when an Dynamic Element
    * is created on the runtime <br>
  **/
  public SubscriptionEdit(WOContext context)
  {
    super(context);
  }

  
  public WOComponent getReturnToUserProfile()
  {
  	return _returnToUserProfile;
  }
  
  public void setReturnToUserProfile(WOComponent retPage)
  {
  	_returnToUserProfile = retPage;
  }
  
  /**
   * A type of 0 counts as no selection, the same as null.
   */
  public boolean typeIsSelected()
  {
  	return selectedType!=null && selectedType.intValue()!=0;
  }

  /**
    * Action when a new channel is picked; null the parent categories
    * list
    * so it can be re-calculated.<br>
    
  **/
  public WOComponent resetChannelAction()
  {
  	// Both caches depend on the selected channel's tags, so clearing them makes categoryComponent
  	// and parentCategoriesForAllowedOnes rebuild from the new channel. Returning null redisplays
  	// this page.
  	_parentCategories=null;
  	catPage=null;
  	return null;
  }

  public WOComponent typeChangedAction()
  {
  	return null;
  }

  /**
    * Obtains the name of the subscription.<br>
    * @return subscription name String value.<br>
  **/  
  public String getSubscriptionName() 
  {
    return subscriptionName;
  }
  
    
  /**
    * Changes the name of the current subscription.<br>
    * @param newName String value corresponding to the new name.<br>
  **/  
  public void setSubscriptionName(String newName) 
  {
    this.subscriptionName = newName;
  }
  
  
  /**
    * Obtains the subscription owner.<br>
    * @return UserInformation instance containing the information of the
    * current subscription owner.<br>
  **/  
  public UserInformation getSubscriptionOwner() 
  {
    return subscriptionOwner;
  }
  
  
  /**
    * Changes the subscription owner.<br>
    * @param owner UserInformation instance of the new subscription
    * owner.<br>
  **/  
  public void setSubscriptionOwner(UserInformation owner) 
  {
    this.subscriptionOwner = owner;
  }

  public boolean isContentSubscription()
  {
  	return selectedType != null && selectedType.intValue() == 2;
  }

  public boolean isChannelSubscription()
  {
  	return selectedType != null && selectedType.intValue() == 1;
  }

  public boolean isForumSubscription()
  {
  	return selectedType != null && selectedType.intValue() == 3;
  }

  public boolean isTopicSubscription()
  {
  	return selectedType != null && selectedType.intValue() == 4;
  }

  public boolean isCategorySubscription()
  {
  	return selectedType != null && selectedType.intValue() == 5;
  }

  /**
    * Obtains the name error message.<br>
    * @return String value corresponding to the name error message.<br>.<br>
  **/
  public String getNameErrorMessage()
  {
    return nameErrorMessage;
  }  

  /**
    * Changes the value of the name error message.<br>
    * @param newNameErrorMessage String value corresponding to the error message.<br>
  **/
  public void setNameErrorMessage(String newNameErrorMessage)
  {
    nameErrorMessage = newNameErrorMessage;
  }
  
  /**
   * The subscription must not be null. This does not clear isNewSubscription, so the caller has to
   * set it to false for saveAction to update this subscription instead of inserting a new one. The
   * tags are cloned so that choosing categories does not touch the subscription until it is saved.
   */
  public void setSubscriptionToEdit(Subscription subscription)
  {
  	subscriptionToEdit = subscription;
  	subscriptionName=subscription.name();
  	categoryList = subscription.tags().mutableClone();
  	this.selectedContent = subscription.content();
  	selectedContentLocale = subscription.locale();
  	this.selectedChannel = subscription.contentChannel();
  	selectedForum = subscription.dBForum();
  	selectedTopic = subscription.dBTopic();
  	selectedType = subscription.subscriptionType();
  	
  	if(selectedContent != null)
  	{
  		documentID=selectedContent.documentID();
  	}
  	
  	
  }

  /**
   * Only channel (1) and content (2) are offered for selection. The other codes arrive only
   * through setSubscriptionToEdit or setSelectedType.
   */
  public NSArray typeList()
  {
  	if(_typeList==null)
  	{
  		_typeList = new NSMutableArray();
  		_typeList.addObject(new Integer(1));
	  	_typeList.addObject(new Integer(2));
  	}
  	
  	return _typeList;
  }
  
  public String getTypeName()
  {
  	String result="";
  	
  	// The type binding must be non-null. An unknown code gives an empty name.
  	switch(type.intValue())
  	{
  		case 1: result=getLocalizedResource("SUBSCRIPTIONTYPE_CHANNEL");
  												break;
  	
  		case 2: result=getLocalizedResource("SUBSCRIPTIONTYPE_CONTENT");
  												break;
  	
  		case 3: result=getLocalizedResource("SUBSCRIPTIONTYPE_FORUM");
  												break;
  	
  		case 4: result=getLocalizedResource("SUBSCRIPTIONTYPE_TOPIC");
  												break;
  	
  		case 5: result=getLocalizedResource("SUBSCRIPTIONTYPE_CATEGORY");
  												break;
  	}
  												
  	
  	return result;
  }
  
  

  public Integer getSelectedType()
  {
  	return selectedType;
  }
  /**
    * Changes the selected subscription type.<br>
  **/
  public void setSelectedType(Integer type)
  {
  	this.selectedType = type;  	
  }
  
  /**
    * Obtains the selected content.<br>
    * @return Content EO instance.<br>
  **/
  public Content getSelectedContent()
  {
  	return this.selectedContent;
  }
  
  
  /**
    * Changes the value of the selectedContent variable.<br>
    * @param ct Content entity object.<br>
  **/
  public void setSelectedContent(Content ct)
  {
  	this.selectedContent = ct;
  } 
  
  
  /**
    * Changes the value of the content locale property.<br>
    * @param locale Locale object.<br>
  **/
  public void setSelectedContentLocale(Locale locale)
  {
  	this.selectedContentLocale = locale;
  }
  
  public ContentChannel getSelectedChannel()
  {
  	return selectedChannel;
  }

  public void setSelectedChannel(ContentChannel channel)
  {
  	this.selectedChannel=channel;
  }
  
  public DBForum getSelectedForum()
  {
  	return this.selectedForum;
  }

  public void setSelectedForum(DBForum forum)
  {
  	this.selectedForum = forum;
  }
  
  public DBTopic getSelectedTopic()
  {
  	return this.selectedTopic;
  }

  public void setSelectedTopic(DBTopic topic)
  {
  	this.selectedTopic = topic;
  }
  
  
  /**
   * category is the repetition item bound by the template and must be set when this is called.
   */
  public String categoryName()
  {
  	return category.displayName(super.activeLocale());
  }
  
  public NSArray getSelectedCategories()
  {
  	return this.categoryList;
  }
  
  public void setSelectedCategories(NSArray cats)
  {
  	// The array is cloned so later changes here do not alter the caller's array. cats must not be
  	// null.
  	this.categoryList = cats.mutableClone();
  }
  
  /**
    * List of content channels for the site.<br>
    * @return NSArray with the object list.<br>
  **/
  public NSArray channelList()
  {
  	return super.activeSite().contentChannelList();
  }

  
  /**
   * channel is the repetition item bound by the template and must be set when this is called.
   */
  public String channelName()
  {
  	return channel.name(super.activeLocale());
  }

  /**
    * Obtains the header for a new subscription of the
    * subscription owner.<br>
    * @return String with the header.<br>
  **/
  public String headingForAdd()
  {
    // subscriptionOwner must be set before the page renders.
    return (getLocalizedResource("SUBSCRIPTIONEDIT_HEADING_ADD") + " " + subscriptionOwner.fullName());             
  }
  
  
  /**
    * Obtains the header for editing a subscription of
    * the subscription owner.<br>
    * @return String with the editing header.<br>
  **/
  public String headingForEdit()
  {
    return getLocalizedResource("SUBSCRIPTIONEDIT_HEADING_EDIT") + " " + subscriptionOwner.fullName();                                                  
  }
  
  public WOComponent categoryComponent()
  {
  	// The selector is built once and then reused until resetChannelAction clears it. For a channel
  	// subscription, selectedChannel must already be set; any other type offers the whole site tag
  	// list.
  	if(catPage==null)
  	{
    	catPage = (ParentChildSelector) pageWithName("ParentChildSelector");
			catPage.setAllowedObjects(isChannelSubscription() ? selectedChannel.tags(): activeSite().tagList());
    	catPage.setClassNameToUse("Tag");
    	catPage.setParents(parentCategoriesForAllowedOnes());
    	catPage.setSelectedObjects(categoryList);
    	catPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
    	catPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
    	catPage.setTagtype(0);
  	}
  	return catPage;
  }
  
  public NSArray parentCategoriesForAllowedOnes()
  {
		 // The result is cached. If the lookup throws, the value stays null and the lookup is
		 // tried again on the next call.
		 if (_parentCategories == null)
     	{
	     	try
	     	{
	     		_parentCategories = Tag.parentTagsForAllowedTags(isChannelSubscription() ? selectedChannel.tags(): activeSite().tagList());

				if (_parentCategories != null)
				{
					// The list is sorted by display name in the admin's active locale.
					_parentCategories = Tag.sortListByName(_parentCategories, super.activeLocale());
				}
			}
	     	catch (Exception e)
	     	{
	       		super.logException(e,"");
	     	}
		}
     	return _parentCategories;
  }
  
  
  /**
    * Stores the subscription changes into the database.<br>
  **/
  private void saveAction()
  {
    try
    {

      // Only a new subscription gets its owner and first crawl time. An edited one keeps the
      // values it already has.
      if(isNewSubscription == true)
      {
        _subscription = new Subscription();
        defaultEditingContext().insertObject(_subscription);
        _subscription.setUserID(subscriptionOwner.guid());
        _subscription.setLastCrawl(new NSTimestamp());
      }
      else
      {
      	_subscription=subscriptionToEdit;
      }
      
      _subscription.setName(subscriptionName);
      _subscription.setSubscriptionType(selectedType);
      
      // Type codes are 1 channel, 2 content, 3 forum, 4 topic and 5 category, the same codes as
      // the is...Subscription tests. Code 5 sets no target here and relies on the tags set below.
      // Channel subscriptions take the admin's active locale, while content subscriptions take the
      // locale of the chosen content.
      switch (selectedType.intValue())
      {
      	case 1:
      							_subscription.setContentChannel(selectedChannel);
      							_subscription.setLocale(super.activeLocale());
      							break;  	
      	case 2:
      							_subscription.setContentChannel(selectedChannel);
      							_subscription.setContent(selectedContent);
      							_subscription.setLocale(selectedContentLocale);
      							break;
      	case 3:
      							_subscription.setDBForum(selectedForum);
      							break;
      	case 4:
      							_subscription.setDBTopic(selectedTopic);
      							break;
      }
          
      _subscription.setTags(categoryList);
      _subscription.setLastModifiedBy(activeUser().fullName());

      // The end date is recomputed on every save, edits included, so saving an existing
      // subscription also extends it. SUBSCRIPTION_END_DAYS overrides the 90 days; a blank or
      // unparsable value keeps 90. For example, a value of 30 puts the end date 30 days after the
      // moment of saving.
      int end = 90; // 90 days is default subscription length 
	  String ed = getConfigParameter("SUBSCRIPTION_END_DAYS");
	  if (ed != null && !ed.equals(""))
	  {
			try
			{
				end = Integer.parseInt(ed);
			}
			catch(Exception e)
			{
				if (logger.isDebugEnabled())
				  logger.debug("Couldn't parse end days " + ed);
			}
	  }
      _subscription.setEndDate(new NSTimestamp().timestampByAddingGregorianUnits(0,0,end,0,0,0));
      // Every save marks the subscription active again, whatever state it was in before.
      _subscription.setActive(AbstractEO.yes());
      defaultEditingContext().saveChanges();
      
    }
    catch (Exception e)
    {
      logger.error(e,e);
      defaultEditingContext().revert();
      throw new RuntimeException(e);
    }
  }
  
  
  
  /**
    * Validates the entered information for the subscription
    * data.<br>
    * @return boolean value with the result of validation.
    * True: Correct data is present.
    * False: Incorrect data is present.
  **/
  public boolean isValid()
  {
  	
    boolean result = true;
    
    errorNameField = false;
    pageError = false;
    channelError = false;
    documentIDError = false;
          
    // The checks are chained with else-if, so each submit reports only the first problem found.
    // The flags above are cleared first so that an error from an earlier submit does not stay on
    // the page.
    if( (subscriptionName != null) && (subscriptionName.trim().length() > 0) )
    {
    	if(this.hasIllegalCharacters(subscriptionName.trim()))
      {
      	errorNameField = true;
        pageError = true;
        nameErrorMessage = super.getLocalizedResource("SUBSCRIPTIONEDIT_ILLEGAL_CHAR_ERROR");
        result = false;
      }
    	else if(!typeIsSelected())
    	{
    		pageError = true;
    		result = false;
    	}
    	else if(selectedChannel == null && (isChannelSubscription() || isContentSubscription()) )
    	{
    		channelError = true;
    		channelErrorMessage = getLocalizedResource("SUBSCRIPTIONEDIT_CHANNEL_ERROR");
    		pageError = true;
    		result = false;
    	}
    	else if(isContentSubscription() && (documentID==null || documentID.length()==0))
    	{
    		documentIDError=true;
    		documentIDErrorMessage = getLocalizedResource("SUBSCRIPTIONEDIT_DOCID_ERROR");
    		pageError=true;
    		result = false;
    	}
    	else if(isContentSubscription() && (selectedContent == null || !documentID.equals(selectedContent.documentID())))
    	{
    		try 
    		{
    			Content content = Content.getContentForDocumentID(defaultEditingContext(), super.activeSite(), documentID);
    			
    			if(content == null)
    			{
    				documentIDError=true;
		    		documentIDErrorMessage = getLocalizedResource("SUBSCRIPTIONEDIT_DOCID_ERROR");
		    		pageError=true;
		    		result = false;
    			}
    			else
    			{
    				this.selectedContent = content;
    				selectedContentLocale = content.locale();
    			}
    		}
    		catch (Exception e)
    		{
    			logger.error(e,e);	
    			documentIDError=true;
    			documentIDErrorMessage = getLocalizedResource("SUBSCRIPTIONEDIT_DOCID_ERROR");
    			pageError=true;
    			result = false;
    		}

    	}

    }
    else 
    {
    	errorNameField = true;
      	pageError = true;
      	nameErrorMessage = super.getLocalizedResource("SUBSCRIPTIONEDIT_NONAME_ERROR");
      	result = false;    
    }
        
    return result;
  }
  
  
  /**
    * Determines if the current subscription is not new.<br>
    * @return boolean value with the result:
    * True: If subscription is not new.<br>
    * False: In any other case.<br>
    * @see #isNewSubscription
  **/
  public boolean isNotNewSubscription()
  {
    return ( isNewSubscription == false );
  }
  
  
  /**
    * Verifies the existence of invalid characters for the
    * subscription's name.<br>
    * @param tokenName String containing the name to validate.<br>
    * @return boolean value with the result:<br>
    * True: If invalid characters exist.<br>
    * False: If no illegal character was found.<br>
  **/
  public boolean hasIllegalCharacters(String tokenName)
  {
  	
    boolean result = false;
    
    // Only letters, digits and whitespace pass, in any script Character recognises. "My feed"
    // passes, while "news-2" fails on the hyphen. An empty string yields false, because current()
    // is already DONE.
    StringCharacterIterator iterator = new StringCharacterIterator(tokenName);
    char character = iterator.current();
    
    while( character != CharacterIterator.DONE )
    {
      if( ((Character.isLetterOrDigit(character) == false) &&
          (Character.isWhitespace(character) == false))) 
      {
        result = true;
        break;
      }
      else
      {
        character = iterator.next();
      }
    }
    
    return result;
  }
  
  /**
    * Processes the subscription changes for the current user.
    * Provides capabilities for adding or editing subscriptions
    * for the user.<br>
    * @return WOComponent instance corresponding to the object
    * list view.<br>
  **/  
  public WOComponent saveChanges()
  {
    WOComponent nextPage = null;
    
    if( this.isValid() )
    {
      try
      {
        // saveAction logs its own exceptions and rethrows them, so the list page is
        // returned only when the database save succeeded.
        this.saveAction();
      	nextPage = this.savePage();
      }
      catch(Exception e)
      {
        logger.error(e,e);
      }
    }
    
    return nextPage;
  }

  /**
   * Returns the appropriate heading for categories based on the type of subscription
   */
  public String getCategoriesHeading()
  {
  	return isChannelSubscription() ?  getLocalizedResource("SUBSCRIPTIONEDIT_CATEGORIES") : getLocalizedResource("SUBSCRIPTIONEDIT_CATEGORIESSUBSCCAT");
  }
  
  /**
    * Provides the page to be returned after saving changes
    * to the subscription data.<br>
    * @return WOComponent instance for the next page.<br>
  **/
  public WOComponent savePage()
  {
    WOComponent nextPage = pageWithName("SubscriptionList");
    ((SubscriptionList) nextPage).setUser(subscriptionOwner);
    ((SubscriptionList) nextPage).setReturnToUserProfile(this.getReturnToUserProfile());
    ((SubscriptionList) nextPage).init();
    return nextPage;
  }
  
  
  /**
    * Cancels the possible changes of the subscription. Also
    * returns the list page for the subscriptions.<br>
    * @return WOComponent instance of the next page, in this
    * case it corresponds to the list of subscriptions.<br>
  **/
  public WOComponent cancelChanges()
  {
    WOComponent nextPage = pageWithName("SubscriptionList");
    ((SubscriptionList) nextPage).setUser(subscriptionOwner);
    ((SubscriptionList) nextPage).setReturnToUserProfile(this.getReturnToUserProfile());
    ((SubscriptionList) nextPage).init();    
    return nextPage;
  }
  
  /**
	  * Resource text for the "Find content" link
	**/
	public String findContentResource()
	{
		return "SUBSCRIPTIONEDIT_SEARCHCONTENT";
	}
  
 /**
   * Opens the find content page.<br>
 **/  
 public WOComponent findContent()
 {
   WOComponent nextPage = pageWithName("ContentFind");

   ContentWrapper contentWrapper = new ContentWrapper();
   
   contentWrapper.setSchemaOwner(selectedChannel);
	 contentWrapper.setLookingForAlias(true);
   ((ContentFind) nextPage).useWrapper(contentWrapper);
	 ((ContentFind) nextPage).setSubscriptionSearch(true);
   // If they're an admin then we'll use the default locale
	 if( !subscriptionOwner.isAdminUser() )
	 {
		 ((ContentFind) nextPage).setWebUserLocale(subscriptionOwner.locale());
   }
   
   ((ContentFind) nextPage).setReturnToUserProfile(this.getReturnToUserProfile());
   // We will come back here
   ((ContentFind)nextPage).setSubscriptionReturnPage(this);
   
   return nextPage;
 }

  public WOComponent processForm(String actionChoice)
  {
  	WOComponent ret = null;
  	
  	if(actionChoice != null)
  	{
	    // Save and cancel are matched ignoring case, while the other actions must match exactly.
	    if( actionChoice.equalsIgnoreCase("saveChanges") )
	    {
	      ret = this.saveChanges();
	    }
	    else if( actionChoice.equalsIgnoreCase("cancelChanges") )
	    {
	      ret = this.cancelChanges();
	    }
	    else if(actionChoice.equals("resetChannelAction"))
	    {
	    	ret = this.resetChannelAction();
	    }
	    else if(actionChoice.equals("typeChanged"))
	    {
	    	ret = this.typeChangedAction();
	    }
	    else if(actionChoice.equals("findContent"))
	    {
	    	ret = this.findContent();
	    }
  	}
    
    return ret;
  }
}
