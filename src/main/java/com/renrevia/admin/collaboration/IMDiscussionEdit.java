/*
 * Edits one discussion board in the admin tool: useWrapper copies a DiscussionWrapper's values
 * into the public form fields, and the page template binds to those fields and to the row
 * variables nextPrivilege, nextUserGroup and nextLevel. Privilege choices live in three
 * dictionaries keyed by the privilege type as a string: userGroupPrivilegeDict, levelDictionary
 * and ownerDictionary. initPrivileges fills them from the stored board, and the getter/setter
 * pairs change them for the current row. processForm sends a submit to saveAction, to
 * cancelAction, or to a scroll-position restore. saveAction runs isValid, writes every field back
 * to the wrapper, saves through the default editing context and logs the change. useWrapper must
 * run before rendering or saving, because userGroups and saveAction dereference wrapper without a
 * null check.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.DBPrivilege;
import com.renrevia.model.DBPrivilegeValue;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Locale;
import com.renrevia.model.ReputationConfig;
import com.renrevia.model.ReputationLevel;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.Tag;
import com.renrevia.model.utilities.logs.audit.DiscussionBoardActivityLog;
import com.renrevia.services.discussion.DiscussionWrapper;
import com.renrevia.services.reputation.ReputationServices;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSet;

import java.util.Enumeration;

/**
 * Discussion Page that allows the editing of existing discussions.
 * 
 */
public class IMDiscussionEdit extends AdminHoverListPage implements INavigationForm
{

	/**
	 * Source and destination of every edited value; set by useWrapper and written back in
	 * saveAction.
	 */
	public DiscussionWrapper wrapper = null;
	 /**
	  * Set by isValid to the OR of all the individual error flags below, so the template can show
	  * one summary message.
	  */
	 public boolean pageError = false;

	    public boolean refKeyError = false;
	    public boolean nameError = false;
	    /**
	     * Holds a localization key, not display text; isValid picks one of three keys depending on
	     * which reference-key check failed.
	     */
	    public String referenceKeyErrorMessage = null;

	    private NSArray _categories = null;
	    public NSMutableArray selectedCategories = null;
	    
	    private NSArray _views = null;
	    public NSMutableArray selectedViews = null;
	    public Site aView = null;
	    public boolean viewsError = false;

	    public String discussionName = null;
	    public String referenceKey = null;
	    public boolean allowAbuse = false;
	    /**
	     * Kept as text so a non-numeric entry can be reported by isValid instead of failing on
	     * binding; a blank value is allowed and leaves the wrapper's threshold unchanged on save.
	     */
	    public String abuseThreshold = "100";
	    public boolean abuseThresholdError = false;
	    public boolean unpublishIfAbuse = false;
	    public boolean moderateIfAbuse = false;
	    public boolean banIfAbuse = false;
	    public NSArray locales = null;
	    public NSArray selectedLocales = null;
	    public Locale locale = null;
	    public boolean localeError = false;
	    /**
	     * Like helpfulQuantity, this must parse as an int or isValid flags an error; unlike
	     * abuseThreshold, a blank value is an error.
	     */
	    public String solvedQuantity = "1";
	    public String helpfulQuantity = "2";
	    public Integer banDays = new Integer(30);
	    public boolean solvedQuantityError = false;
	    public boolean helpfulQuantityError = false;
	    public Survey nextRating = null;
	    public Survey topicRating = null;
	    public Survey messageRating = null;
	    private NSArray _ratings = null;
	    /**
	     * One table row per available privilege; the template iterates it into nextPrivilege,
	     * which every per-privilege accessor below uses as its dictionary key.
	     */
	    public NSArray privileges = DBPrivilege.availablePrivileges();     
	    public Integer nextPrivilege = null;
	    private NSArray<Tag> _userGroups = null;
	    public Tag nextUserGroup = null;
	    public ReputationLevel nextLevel = null;
	    public NSArray _levels = null;
	    /**
	     * Maps privilege type, as a string such as "4", to a mutable array of Tag user groups
	     * allowed that privilege.
	     */
	    public NSMutableDictionary userGroupPrivilegeDict = new NSMutableDictionary();
	    /**
	     * Maps privilege type string to the minimum ReputationLevel for that privilege; a missing
	     * key means no level restriction was chosen.
	     */
	    public NSMutableDictionary levelDictionary = new NSMutableDictionary();
	    /**
	     * Maps privilege type string to a Boolean owner restriction; a missing key reads as false
	     * in selectedOwner.
	     */
	    public NSMutableDictionary ownerDictionary = new NSMutableDictionary();
	    /**
	     * Reputation settings for the active site, used by initPrivileges to turn a stored level
	     * number into a ReputationLevel; stays null if the lookup in the constructor fails.
	     */
	    public ReputationConfig config = null;
	    public boolean eoNameFieldFailed = false;
	    public boolean eoRefKeyFieldFailed = false;
	    

	    /**
	     * Cleared by processForm whenever a submit is treated as a scroll-position restore.
	     */
	    public boolean boxclosed = true;
	    /**
	     * JavaScript for the body onload attribute, produced only by processForm; reset to null on
	     * save or cancel so no stale scroll is replayed.
	     */
	    private String bodyOnLoad = null;

	    /**
	     * Upper bound passed to every tag lookup, and the threshold showDBUserGroups compares
	     * against; stays at 100 when the config parameter cannot be read.
	     */
	    private int MAX_COUNT = 100;
	    
	public IMDiscussionEdit(WOContext context) 
	{
		 super(context);
	        
	        // The site's locales offered for selection; the chosen subset is held in
	        // selectedLocales.
	        locales = super.activeSite().sortedAvailableLocales();
	        
	        try
	        {
	            config = ReputationServices.reputationForRepository(super.activeSite());
	        }
	        catch(CVDatabaseException e)
	        {
	            logger.error(e, e);
	        }
	        try
	        {
	            // A missing or non-integer setting is logged and the default of 100 is kept.
	            MAX_COUNT = cvSession().getConfigParameterAsInt("SELECT_LIST_MAX_COUNT");
	        }
	        catch(CVException cve)
	        {
	            logger.error("Config parameter SELECT_LIST_MAX_COUNT not set properly");
	        }
	}
	
	 public boolean canEdit()
	    {
	        // Editing rights follow the message-board modify permission of the base page.
	        return super.canModifyMessageBoard();

	    }
	

    /**
     * Defaults already in the fields (threshold "100", solved "1", helpful "2", 30 ban days)
     * survive when the wrapper's value is null, so a new board starts with them.
     */
    public void useWrapper(DiscussionWrapper wrapperToUse)
    {
        wrapper = wrapperToUse;
        
        
        //set the values needed by the form
        if(wrapper != null)
        {
            discussionName = wrapper.getName();
            referenceKey = wrapper.getReferenceKey();
            
            allowAbuse = wrapper.isAllowAbuse();
            unpublishIfAbuse = wrapper.isUnpublishIfAbuse();
            moderateIfAbuse = wrapper.isModerateIfAbuse();
            banIfAbuse = wrapper.isBanIfAbuse();
            
            if(wrapper.getSolvedQuantity() != null)
            {
                solvedQuantity = String.valueOf(wrapper.getSolvedQuantity());
            }
            if(wrapper.getHelpfulQuantity() != null)
            {
                helpfulQuantity = String.valueOf(wrapper.getHelpfulQuantity());
            }
            if(wrapper.getAbuseThreshold() != null)
            {
                abuseThreshold = String.valueOf(wrapper.getAbuseThreshold());
            }

            // Categories and views are copied into fresh mutable arrays so the selectors and
            // showSiteTree can add and remove entries without touching the wrapper's own arrays.
            if(wrapper.getCategories() != null)
            {
                selectedCategories = new NSMutableArray(wrapper.getCategories());
            }
            else
            {
                selectedCategories = new NSMutableArray();
            }
            if(wrapper.getViews() != null)
            {
                selectedViews = new NSMutableArray(wrapper.getViews());
            }
            else
            {
                selectedViews = new NSMutableArray();
            }
            if(wrapper.getBanDays() != null)
            {
                banDays = wrapper.getBanDays();
            }

            // No null fallback here: isValid reports a null or empty locale list as localeError.
            selectedLocales = wrapper.getLocales();
            topicRating = wrapper.getTopicRating();
            messageRating = wrapper.getMessageRating();
            
            
            // Runs last so the dictionaries reflect the board the wrapper has just supplied.
            initPrivileges();

        }

    }

    
    /**
     * Rebuilds the three privilege dictionaries from the board's saved DBPrivilege records; a new
     * board with no discussion leaves them empty.
     */
    public void initPrivileges()
    {
        if(wrapper != null && wrapper.getDiscussion() != null)
        {
            DiscussionBoard board = wrapper.getDiscussion();
            if(board.privileges() != null)
            {
                if(userGroupPrivilegeDict == null)
                {
                    userGroupPrivilegeDict = new NSMutableDictionary();
                }
                
                Enumeration e = board.privileges().objectEnumerator();
                while(e.hasMoreElements())
                {
                    DBPrivilege privilege = (DBPrivilege)e.nextElement();
                    // Reset for each privilege; if several user-group values are nonempty, the
                    // last one read wins.
                    NSArray userGroups = null;
                    if(privilege.privilegeValues() != null)
                    {
                        Enumeration valueEnumeration = privilege.privilegeValues().objectEnumerator();
                        while(valueEnumeration.hasMoreElements())
                        {
                            DBPrivilegeValue privilegeValue = (DBPrivilegeValue)valueEnumeration.nextElement();
                            if(privilegeValue.isUserGroupAudience())
                            {
                                if(privilegeValue.userGroups() != null && privilegeValue.userGroups().count() > 0)
                                {
                                    userGroups = privilegeValue.userGroups();
                                }
                            }
                            else if(privilegeValue.isUserLevelAudience())
                            {
                                if(privilegeValue.userLevel() != null)
                                {
                                    // Converts the stored level number through the reputation
                                    // config; a number the config does not know is skipped, so
                                    // that privilege shows no level.
                                    ReputationLevel levelToUse = config.level(privilegeValue.userLevel().intValue());
                                    if(levelToUse != null)
                                    {
                                        levelDictionary.setObjectForKey(levelToUse, String.valueOf(privilege.privilegeType()));
                                    }
                                }
                            }
                            else if(privilegeValue.isOwnerAudience())
                            {
                                if(privilegeValue.isRestrictionOn())
                                {
                                    // Both true and false are stored explicitly here, while
                                    // setSelectedOwner removes the key for false; selectedOwner
                                    // treats both forms the same.
                                    ownerDictionary.setObjectForKey(new Boolean(true), String.valueOf(privilege.privilegeType()));
                                }
                                else
                                {
                                    ownerDictionary.setObjectForKey(new Boolean(false), String.valueOf(privilege.privilegeType()));
                                }
                            }
                        }
                        if(userGroups != null && userGroups.count() > 0)
                        {
                            // Stored as an NSMutableArray because setHasUserGroupPrivilege casts
                            // the entry back to NSMutableArray and edits it in place.
                            userGroupPrivilegeDict.setObjectForKey(new NSMutableArray(userGroups), String.valueOf(privilege.privilegeType()));
                        }
                    }
                }
            }
        }
    }
    
    public boolean showAddUserGroupsLink = false;
    public String usergroupRatio = "";


    /**
     * Function to check the number of parent user groups already in the system
     */
    public boolean showDBUserGroups()
    {
        boolean ret = false;
        try
        {
            if (Tag.numberOfUserGroups(defaultEditingContext(), activeSite()) > MAX_COUNT)
            {
                ret = true;
            }
        }
        catch (CVDatabaseException e)
        {
            logger.error(e, e);
        }
        catch (Exception e)
        {
            logger.error(e, e);
        }
        return ret;
    }
    
    public NSArray _allUserGroups = null;

    /**
     * Site-wide parent security tags for the user-group selector, capped at MAX_COUNT. Super
     * users, admins, support and site admins get the whole list; other users get only tags in
     * their own content security tags. On a database error it returns null without caching, so the
     * next call retries.
     */
    public NSArray allUserGroups()
    {
    	if (_allUserGroups == null)
    	{
    		try 
    		{
				NSArray allTags = Tag.parentSecurityTagsForSite(defaultEditingContext(), super.activeLocale(), super.activeSite(), MAX_COUNT);
				
				if ((super.cvSession().isSuperUserOrAdminOrSupport() || (super.cvSession().isSiteAdmin()))) 
				{
					_allUserGroups = allTags;
				}
				else 
				{
					NSMutableArray allowedTags = new NSMutableArray();

					Object nextTag = null;
					// Walks from the last index down, so allowedTags ends up in the reverse of the
					// lookup's order.
					for (int i = allTags.count();i > 0;) 
					{
						--i;
						
						nextTag = allTags.objectAtIndex(i);
						
						if (super.activeUser().contentSecurityTagsForUser().containsObject(nextTag)) 
						{
							allowedTags.addObject(nextTag);
						}
					}
					_allUserGroups = allowedTags;
				}
			} 
    		catch (CVDatabaseException exception) 
			{
				logger.error(exception, exception);
				return null;
			}
    	}
    	
    	return _allUserGroups;
    }

    /**
     * User groups currently tied to the views being edited, falling back to the active site when
     * the wrapper has no views. It also compares them with the groups of the board's saved views
     * and passes the groups that would be lost to the wrapper. A database error caches an empty
     * array, so later calls do not retry.
     */
    public NSArray<Tag> userGroups()
    {
        if(_userGroups == null)
        {
            try
            {
                DiscussionBoard board = wrapper.getDiscussion();
                NSArray<Site> viewsToUse = wrapper.getViews();
                if(viewsToUse == null)
                {
                    viewsToUse = new NSArray(super.activeSite());
                }

                NSArray<Tag> currentUserGroups = Tag.userGroupsForViews(super.defaultEditingContext(),super.activeLocale(),viewsToUse,MAX_COUNT);
                
                if(board != null && board.views() != null)
                {
                    
                    NSArray<Tag> previousUserGroups = Tag.userGroupsForViews(super.defaultEditingContext(),super.activeLocale(),board.views(),MAX_COUNT);
                    
                    // The groups belonging to the saved views but not to the current ones become
                    // the wrapper's removal list; for example, saved {A,B,C} and current {B,C,D}
                    // gives {A}.
                    userGroupsToRemove(previousUserGroups,currentUserGroups);
                }
                
                // Same role split as allUserGroups: admins see everything, others only their own
                // content security tags.
                if(super.cvSession().isSuperUserOrAdminOrSupport() || super.cvSession().isSiteAdmin())
                {
                    _userGroups = currentUserGroups;
                }
                else
                {
                	NSMutableArray<Tag> allowedUserGroups = new NSMutableArray();

                    for(Tag usergroup:currentUserGroups)
                    {
                        if(super.activeUser().contentSecurityTagsForUser().containsObject(usergroup))
                        {
                            allowedUserGroups.addObject(usergroup);
                        }
                    }

                    _userGroups = allowedUserGroups.immutableClone();
                }
            }
            catch(CVDatabaseException exception)
            {
                logger.error(exception, exception);
                _userGroups = new NSArray();
            }
        }

        return _userGroups;
    }

    public String userGroupName()
    {
        return nextUserGroup.name(super.activeLocale());
    }

    /**
     * Uses its own config lookup rather than the field; if the lookup fails, _levels stays null
     * and the next call tries again.
     */
    public NSArray levels()
    {
        if(_levels == null)
        {
            ReputationConfig config = null;
            try
            {
                config = ReputationServices.reputationForRepository(super.activeSite());
            }
            catch(CVDatabaseException e)
            {
                logger.error(e, e);
            }
            
            if(config != null)
            {
                _levels = ReputationLevel.levelsForReputation(config);
            }
        }
        
        return _levels;
    }

    public String levelName()
    {
        return nextLevel.name(super.activeLocale());
    }

    /**
     * One row per privilege plus a header row, for example 5 privileges give a span of 6.
     */
    public int tableRowSpan()
    {
        return privileges.count() + 1;
    }

    /**
     * Rating surveys offered for topic and message rating; null after a database error, and
     * retried on the next call.
     */
    public NSArray ratings()
    {
        if(_ratings == null)
        {
            try
            {
                _ratings = Survey.ratingsForSiteInLocale(super.defaultEditingContext(), super.activeLocale(), super.activeSite());
            }
            catch(CVDatabaseException e)
            {
                logger.error(e, e);
            }
        }

        return _ratings;
    }

    public String privilegeName()
    {
        // Label key is built from the privilege number, for example privilege 4 reads
        // DB_PRIVILEGE_LABEL_4.
        return super.getLocalizedResource("DB_PRIVILEGE_LABEL_" + nextPrivilege);
    }

    public String ratingName()
    {
        return nextRating.name(super.activeLocale());
    }

    /**
     * Checkbox setter for the current privilege row and user-group column; it creates the row's
     * array on first use and keeps each group at most once.
     */
    public void setHasUserGroupPrivilege(boolean value)
    {
        NSMutableArray array = (NSMutableArray)userGroupPrivilegeDict.objectForKey(String.valueOf(nextPrivilege));
        if(array == null)
        {
            array = new NSMutableArray();
            userGroupPrivilegeDict.setObjectForKey(array, String.valueOf(nextPrivilege));
        }
        if(value)
        {
            if(!array.containsObject(nextUserGroup))
            {
                array.addObject(nextUserGroup);
            }
        }
        else
        {
            if(array.containsObject(nextUserGroup))
            {
                array.removeObject(nextUserGroup);
            }
        }
    }
    public boolean hasUserGroupPrivilege()
    {
        boolean result = false;
        if(userGroupPrivilegeDict != null)
        {
            NSMutableArray array = (NSMutableArray)userGroupPrivilegeDict.objectForKey(String.valueOf(nextPrivilege));
            if(array != null && array.containsObject(nextUserGroup))
            {
                result = true;
            }
        }
        
        return result;
    }
    /**
     * A null choice removes the key so the privilege has no level restriction, rather than storing
     * null in the dictionary.
     */
    public void setSelectedLevel(ReputationLevel val)
    {
        if(val != null)
        {
            levelDictionary.setObjectForKey(val, String.valueOf(nextPrivilege));
        }
        else
        {
            levelDictionary.removeObjectForKey(String.valueOf(nextPrivilege));
        }
    }
    public ReputationLevel selectedLevel()
    {
        return (ReputationLevel)levelDictionary.objectForKey(String.valueOf(nextPrivilege));
    }
    /**
     * Only true is stored; unchecking removes the key.
     */
    public void setSelectedOwner(boolean val)
    {
        if(val)
        {
            ownerDictionary.setObjectForKey(new Boolean(true), String.valueOf(nextPrivilege));
        }
        else
        {
            ownerDictionary.removeObjectForKey(String.valueOf(nextPrivilege));
        }
    }
    public boolean selectedOwner()
    {
        boolean result = false;
        Boolean obj = (Boolean)ownerDictionary.objectForKey(String.valueOf(nextPrivilege));
        if(obj != null)
        {
            result = obj.booleanValue();
        }
        return result;
    }
    
    /**
     * Returns true when the value is not an int, so the result can be assigned straight to an
     * error flag: "12" gives false, while "abc", "1.5" and null give true.
     */
    public boolean testIntStringValue(String val)
    {
        boolean result = false;
        try
        {
            Integer.parseInt(val);
        }
        catch(Exception e)
        {
            result = true;
        }
        return result;
    }

    //method to do some control flow for showing addtl boxes    
    public boolean showOwnerCheckBox()
    {
        // A null row maps to -1, which falls to the default and shows the box.
        int check = (nextPrivilege != null) ? nextPrivilege.intValue() : -1;
        switch (check)
        {
            // These privilege types never get an owner checkbox; every other type does.
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
                return false;
            default:
                return true;
        }

    }

    //method to do some control flow for showing addtl dropdown    
    public boolean showLevelDropDown()
    {
        // Only privilege type 1 hides the level dropdown.
        int check = (nextPrivilege != null) ? nextPrivilege.intValue() : -1;
        switch (check)
        {
            case 1:
                return false;
            default:
                return true;
        }

    }
    /**
     * Resets every flag, re-runs each check and returns true only when none failed. As a side
     * effect, it replaces referenceKey with its trimmed, formatted form, and saveAction then
     * stores that form.
     */
    public boolean isValid()
    {
        pageError = false;
        abuseThresholdError = false;
        solvedQuantityError = false;
        helpfulQuantityError = false;
        refKeyError = false;

        // is there a discussion name?
        nameError = (discussionName == null || discussionName.trim().length() <= 0) || eoNameFieldFailed;

        // is there a reference key?
        if(referenceKey != null && !referenceKey.trim().isEmpty() && !eoRefKeyFieldFailed)
        {
            // A blank key, or one whose EO field binding failed, takes the else branch; only a
            // present key is checked for invalid characters.
            if(StringUtils.referenceKeyHasInvalidCharacters(referenceKey.trim()))
            {
                refKeyError = true;
                referenceKeyErrorMessage = "SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE";
            }
        }
        else
        {
            refKeyError = true;
            referenceKeyErrorMessage = "SITE_WIDE_NO_REFKEY_ERROR_MESSAGE";
        }

        if(!refKeyError)
        {
            // The duplicate lookup uses the formatted key, so two inputs that format the same way
            // collide.
            referenceKey = StringUtils.formatReferenceKey(referenceKey.trim());
            //is the reference key already used by another board?
            DiscussionBoard existingBoard = DiscussionBoard.forReferenceKey(super.defaultEditingContext(), super.activeSite(), referenceKey);
            // A board found under the key counts as a duplicate only when it is not the board
            // being edited, so re-saving a board with its own key passes.
            refKeyError = existingBoard != null && !existingBoard.equals(wrapper.getDiscussion());
            if(refKeyError)
            {
                referenceKeyErrorMessage = "SITE_WIDE_DUPLICATE_REFKEY_ERROR_MESSAGE";
            }
        }

        // test that the abuse count is an integer (if provided)
        if(abuseThreshold != null && abuseThreshold.trim().length() > 0)
        {
            // A blank threshold is accepted; only non-blank text must parse.
            abuseThresholdError = testIntStringValue(abuseThreshold);
        }

        solvedQuantityError = testIntStringValue(solvedQuantity);
        helpfulQuantityError = testIntStringValue(helpfulQuantity);

        //is there a locale assigned?
        localeError = selectedLocales == null || selectedLocales.count() == 0;

        //are there any views assigned?
        viewsError = selectedViews == null || selectedViews.count() ==0;
        
        pageError = (nameError || refKeyError || abuseThresholdError || localeError ||viewsError || solvedQuantityError || helpfulQuantityError);
        return !pageError;
    }

    /**
     * Parent subject tags shown in the category selector, capped at MAX_COUNT; null after a
     * database error, and retried on the next call.
     */
    public NSArray categories()
    {
        if(_categories == null)
        {
            try
            {
                _categories = Tag.parentSubjectTagsForSite(super.defaultEditingContext(), super.activeLocale(), super.activeSite(), MAX_COUNT);
            }
            catch(CVDatabaseException e)
            {
                logger.error(e, e);
            }
        }

        return _categories;
    }
    
    public NSArray views()
    {
        if(_views == null)
        {
            // Sites the active user may assign the board to; cached for the page's lifetime.
            _views = super.cvSession().allowedSitesForActiveUserFull();
        }
        
        return _views;
    }
    /**
     * With exactly one allowed site, that site is added to selectedViews and the tree is hidden,
     * so the viewsError check in isValid cannot fail for lack of a choice.
     */
    public boolean showSiteTree()
    {
        boolean result = true;
        if(views() != null && views().count() == 1)
        {
            if(selectedViews == null)
            {
                // The one-argument constructor makes a one-element array holding that single site.
                selectedViews = new NSMutableArray(views().objectAtIndex(0));
            }
            else
            {
                if(!selectedViews.containsObject(views().objectAtIndex(0)))
                {
                    selectedViews.addObject(views().objectAtIndex(0));
                }
            }
            result = false;
        }
        return result;
    }

    ParentChildSelector catPage;
    /**
     * Builds the category selector once per page and reuses it on later renders.
     */
    public WOComponent categoryComponent()
    {
        if(catPage == null)
        {
            catPage = (ParentChildSelector) pageWithName(ParentChildSelector.class.getSimpleName());
            catPage.setAllowedObjects(categories());
            catPage.setClassNameToUse(Tag.class.getSimpleName());
            catPage.setParents(categories());
            // Created here if still null, so the selector always receives the page's own
            // selectedCategories array.
            if(selectedCategories == null)
            {
                selectedCategories = new NSMutableArray();
            }
            catPage.setSelectedObjects(selectedCategories);
            catPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
            catPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
            catPage.setHeading(getLocalizedResource("CONTENTREVIEW_CATEGORIES"));
        }
        return catPage;
    }        
    
    public WOComponent cancelAction()
    {
        return pageWithName(IMDiscussionList.class.getSimpleName());
    }

    /**
     * Returns null when validation fails, so the same page is shown again with its error flags
     * set. Otherwise it copies every field to the wrapper, saves, logs and goes to the discussion
     * list. Any exception reverts the editing context and shows the generic error page.
     */
    public WOComponent saveAction()
    {
        WOComponent nextPage = null;
        EOEditingContext ec=super.defaultEditingContext();
        try
        {
            if(isValid())
            {
                wrapper.setName(discussionName);
                wrapper.setReferenceKey(referenceKey);
                wrapper.setCategories(selectedCategories);
                wrapper.setViews(selectedViews);
                wrapper.setUserID(super.activeUser().guid());
                wrapper.setUserName(super.activeUser().fullName());
                wrapper.setRepository(super.activeSite());
                wrapper.setLocale(super.activeLocale());
                wrapper.setLocales(selectedLocales);
                wrapper.setAllowAbuse(allowAbuse);
                if(abuseThreshold != null && abuseThreshold.trim().length() > 0)
                {
                    // Safe to parse here because isValid has already rejected a non-numeric
                    // threshold; a blank one leaves the wrapper's value unchanged.
                    wrapper.setAbuseThreshold(new Integer(abuseThreshold));
                }
                wrapper.setUnpublishIfAbuse(unpublishIfAbuse);
                wrapper.setModerateIfAbuse(moderateIfAbuse);
                wrapper.setBanIfAbuse(banIfAbuse);
                wrapper.setSolvedQuantity(new Integer(solvedQuantity));
                wrapper.setHelpfulQuantity(new Integer(helpfulQuantity));
                wrapper.setTopicRating(topicRating);
                wrapper.setMessageRating(messageRating);
                wrapper.setUserGroupPrivilegeDict(userGroupPrivilegeDict);
                wrapper.setUserLevelPrivilegeDict(levelDictionary);
                wrapper.setOwnerPrivilegeDict(ownerDictionary);
                wrapper.setBanDays(banDays);
                
                // User groups are handed over only when the selector was built this session;
                // otherwise the wrapper keeps the groups it already had.
                if(userGroupsPage != null)
                {
                	wrapper.userGroups = this._userGroups;
                }
                
                // The wrapper applies its values to the editing context first; saveChanges then
                // commits them in one step.
                wrapper.doSave(ec);
                
                ec.saveChanges();
                
                // The activity log records an add or an update depending on the wrapper's isNew
                // flag, and it runs after the commit.
                if(wrapper.isNew)
                {
                    DiscussionBoardActivityLog.logAddDiscussionBoard(wrapper.getDiscussion(), Locale.defaultLocale(ec));
                }
                else
                {
                    DiscussionBoardActivityLog.logUpdateDiscussionBoard(wrapper.getDiscussion(), Locale.defaultLocale(ec));
                }

                nextPage = pageWithName(IMDiscussionList.class);
            }
        }
        catch(Exception e)
        {
        	ec.revert();
            logger.error(e, e);
            nextPage = super.genericErrorPage(IMDiscussionList.class.getSimpleName());
        }
        return nextPage;
    }

    /**
     * Dispatches the form's action value, case-insensitive and trimmed. Any value other than
     * saveAction or cancelAction is read as a vertical scroll offset, and the method returns null
     * so the same page renders and scrolls back.
     */
    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;

        if(actionChoice != null)
        {
            if(actionChoice.trim().equalsIgnoreCase("saveAction"))
            {
                bodyOnLoad = null;
                nextPage = saveAction();
            }
            else if(actionChoice.trim().equalsIgnoreCase("cancelAction"))
            {
                bodyOnLoad = null;
                nextPage = cancelAction();
            }
            else
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug("ActionChoice val: " + actionChoice);
                }
                boxclosed = false;
                // any other choice is the vertical scroll position to restore
                String position = scrollPosition(actionChoice);
                // For example, "350" yields javascript:window.scrollTo(0, 350); while a
                // non-numeric value yields no onload script.
                bodyOnLoad = (position != null) ? "javascript:window.scrollTo(0, " + position + ");" : null;
            }
        }
        return nextPage;
    }
    
    /**
     * Returns a numeric string for the scroll call, or null for text that is not a finite number.
     * "350.0" becomes "350", "12.5" stays "12.5", and "NaN" and "abc" give null.
     */
    private String scrollPosition(String value)
    {
        try
        {
            double position = Double.parseDouble(value.trim());
            if(Double.isNaN(position) || Double.isInfinite(position))
            {
                return null;
            }
            return (position == Math.rint(position)) ? String.valueOf((long)position) : String.valueOf(position);
        }
        catch(NumberFormatException e)
        {
            return null;
        }
    }
    
    //user groups
    public ParentChildSelector userGroupsPage = null;
    
    /**
     * Builds the user-group selector once. It first calls userGroups so the cache and the
     * wrapper's removal list are filled, and then gives the selector a mutable copy of that cache
     * as its selection.
     */
    public WOComponent usergroupsComponent()
    {
        if(userGroupsPage == null)
        {
        	userGroups();
            try
            {
                userGroupsPage = (ParentChildSelector)pageWithName(ParentChildSelector.class.getSimpleName());
                userGroupsPage.setTagtype(1);
                userGroupsPage.setAllowedObjects(allUserGroups());
                userGroupsPage.setAdminComponent(true);
                userGroupsPage.setClassNameToUse(Tag.class.getSimpleName());
                userGroupsPage.setParents(allUserGroups());
                userGroupsPage.setAvailableObjectsLabel("LISTUSERGROUP_SECTION_TITLE");
                userGroupsPage.setSelectedObjectsLabel("SELECTED_USER_GROUPS");
                userGroupsPage.setDiscussion(wrapper.discussion);
                
                // Replaces the cache with a mutable copy; the same array goes to the selector, and
                // saveAction later passes _userGroups to the wrapper.
                _userGroups = new NSMutableArray<Tag>(_userGroups);
                userGroupsPage.setSelectedObjects((NSMutableArray)(Object)_userGroups);
                userGroupsPage.setHeading(getLocalizedResource("CONTENTREVIEW_USERGROUPS"));
            }
            catch(Exception e)
            {
                logger.error(e, e);
            }
        }
        return userGroupsPage;
    }
    
    

    /** --------- IFrame Related Methods ----------------------*/
    public String getOpenIframeText()
    {
        return this.getLocalizedResource("DISCUSSEDIT_OPEN_TEXT");
    }

    public String getCloseIframeText()
    {
        return this.getLocalizedResource("DISCUSSEDIT_CLOSE_TEXT");
    }

    public String getBodyOnloadEvent()
    {
        return bodyOnLoad;
    }

    /**
     * Incoming values are ignored, so bodyOnLoad changes only through processForm.
     */
    public void setBodyOnloadEvent(String s)
    {
    }
    
    /**
     * Computes the tags in the first array that are absent from the second (first minus their
     * intersection) and passes them to the wrapper as user groups to remove. userGroups calls it
     * with the saved views' groups first and the current views' groups second.
     */
    private void userGroupsToRemove(NSArray<Tag> currentTags, NSArray<Tag> allTags)
    {
        NSSet<Tag> current = new NSSet(currentTags);
        int count = current.count();
        
        NSSet<Tag> selected = new NSSet(allTags);
        count = selected.count();
        
        NSSet<Tag> intersect = current.setByIntersectingSet(selected);
        count = intersect.count();
        
        NSSet<Tag> subtractedSet = current.setBySubtractingSet(intersect);
        count = subtractedSet.count();
        
        NSArray<Tag> toRemove = new NSArray(subtractedSet);
        count = toRemove.count();
        wrapper.setUserGroupsToRemove(toRemove);
    }
	
}
