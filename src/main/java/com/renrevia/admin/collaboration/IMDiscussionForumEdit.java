/*
 * Backs the admin page that creates or edits one discussion forum within a board, including its
 * name, description, reference key, dates, category and per-privilege security. A caller first
 * hands in the board, category and forum through useForum, which copies the forum's stored values
 * (or the board's defaults for a new forum) into fields and calls initPrivileges to fill three
 * dictionaries keyed by the privilege type as a String: user groups, reputation level and owner
 * flag. While rendering, the page sets nextPrivilege, nextUserGroup and nextLevel for each row,
 * and the accessor pairs read and write the dictionary entry for that row. processForm routes to
 * saveAction, which checks isValid, creates the forum if needed, writes fields and privilege
 * values, saves, logs, recomputes board metrics and returns to the forum list. The override flag
 * decides whether the security controls are editable, and revertSecurityAction returns them to the
 * board's settings.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBPrivilege;
import com.renrevia.model.DBPrivilegeValue;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Locale;
import com.renrevia.model.ReputationConfig;
import com.renrevia.model.ReputationLevel;
import com.renrevia.model.Tag;
import com.renrevia.model.utilities.logs.audit.DiscussionForumActivityLog;
import com.renrevia.services.discussion.DiscussionServices;
import com.renrevia.services.reputation.ReputationServices;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

/**
* Component for the edit page of a new or existing forum
*/
public class IMDiscussionForumEdit extends AdminHoverListPage implements INavigationForm {

    /**
     * Category from the caller or, when that is null, from the forum; it is also handed back to
     * the list page by returnPage.
     */
    public Tag category = null;
    public DiscussionBoard discussionBoard = null;
    /**
     * Null means a new forum; saveAction creates and assigns one, so a later save on the same page
     * updates that object instead of inserting another.
     */
    public DBForum forum = null;
    public String forumName = null;
    public String forumDescription = null;
    public String referenceKey = null;
    /**
     * Validation flags recomputed by isValid and read by the template to show errors.
     */
    public boolean pageError = false;
    public boolean nameError = false;
    public boolean refKeyError = false;
    /**
     * Holds a localization key chosen by isValid, not display text.
     */
    public String referenceKeyErrorMessage = null;
    public NSTimestamp startDate = null;
    public NSTimestamp endDate = null;
    public boolean startDateError = false;
    public boolean endDateError = false;
    /**
     * Set by isValid when the end date falls strictly before the start date.
     */
    public boolean endDateProblem = false;
    private NSArray<Tag> _parentCategories = null;
    private NSArray<Tag> allowedCategoryParentsAndChildren = null;
    /**
     * Category selection shared with the ParentChildSelector; saveAction uses only the first
     * element.
     */
    public NSMutableArray selectedCategories = null;
    public boolean categoryDisplayMode = false;
    /**
     * Integer privilege types the template iterates, assigning each one to nextPrivilege.
     */
    public NSArray privileges = DBPrivilege.availablePrivileges();
    /**
     * Current privilege row; every dictionary accessor below keys on
     * String.valueOf(nextPrivilege), so it must be set before they run.
     */
    public Integer nextPrivilege = null;
    private NSArray<Tag> _userGroups = null;
    public Tag nextUserGroup = null;
    public ReputationLevel nextLevel = null;
    public NSArray _levels = null;
    /**
     * Maps privilege type String to an NSMutableArray of user group Tags granted that privilege.
     */
    public NSMutableDictionary userGroupPrivilegeDict = new NSMutableDictionary();
    /**
     * Maps privilege type String to the ReputationLevel chosen for it; a missing key means no
     * level.
     */
    public NSMutableDictionary levelDictionary = new NSMutableDictionary();
    /**
     * Maps privilege type String to a Boolean owner flag; a missing key is read as false.
     */
    public NSMutableDictionary ownerDictionary = new NSMutableDictionary();
    /**
     * Loaded in the constructor and used by initPrivileges to turn stored level numbers into
     * ReputationLevel objects; stays null if loading failed.
     */
    public ReputationConfig config = null;
    public boolean override = false;
    /**
     * OR-ed into nameError by isValid, as eoRefKeyFieldFailed is into refKeyError.
     */
    public boolean eoNameFieldFailed = false;
    public boolean eoRefKeyFieldFailed = false;
	/**
	 * Copied into descError by isValid; this class never assigns it.
	 */
	public boolean fail4Desc;
	public boolean descError;
    
    /**
     * Upper bound passed to Tag.userGroupsForViews; keeps 100 unless the SELECT_LIST_MAX_COUNT
     * parameter is read successfully.
     */
    private int MAX_COUNT = 100;

    
    /**
     * Each lookup failure is only logged, so construction always completes, possibly with config
     * null or MAX_COUNT at its default.
     */
    public IMDiscussionForumEdit(WOContext context) {
        super(context);
        try {
        	config = ReputationServices.reputationForRepository(super.activeSite());
        } catch (CVDatabaseException e) {
            logger.error(e, e);
        }
        
        try {
        	MAX_COUNT = cvSession().getConfigParameterAsInt("SELECT_LIST_MAX_COUNT");
        } catch (CVException cve) {
       		logger.error("Config parameter SELECT_LIST_MAX_COUNT not set properly");
        }        
    }

    public boolean canEdit() {
        return super.canModifyMessageBoard();
    }
    
    
    /** Listens for payloads from the page that calls it
    * @param board The discussion board passed in
    * @param cat The category passed in
    * @param forum The forum passed in
    * @param categoryDisplayMode The categoryDisplayMode passed in
    */    
    public void useForum(DiscussionBoard board, Tag cat, DBForum forum, boolean categoryDisplayMode) {
        // Set instance variables
        this.discussionBoard = board;
        this.category = cat;
        this.forum = forum;
        this.categoryDisplayMode = categoryDisplayMode;
        
        // Initialize page values from the database, with null checks
        if (this.forum != null) {
            // Name and description are read in the active locale, matching setNameAndDescription
            // on save.
            this.forumName = this.forum.name(super.activeLocale());
            this.forumDescription = this.forum.description(super.activeLocale());
            this.referenceKey = this.forum.referenceKey();
            this.startDate = this.forum.startDate();
            this.endDate = this.forum.endDate();
            if (this.forum.category() != null) {
                // Wraps the forum's single category so the selector starts with it chosen.
                this.selectedCategories = new NSMutableArray(this.forum.category());
            }
            
            // Set the category value to be passed on if it is not set but we have a forum with an attached tag
            if (category == null) {
            	// Lets returnPage send the user back to the listing for the forum's own category.
            	category = this.forum.category();
            }
            
            // Load the current privileges
            initPrivileges(false);
        } else {
            // Set initial category
            if (category != null && this.categoryDisplayMode) {
                // For a new forum the passed category is preselected only in categoryDisplayMode.
                this.selectedCategories = new NSMutableArray(category);
            }
            // Load initial privileges
            initPrivileges(true);

        }
    }
    
    /** Used to set up the initial UI values for privileges
    * @param generateNew Boolean state of whether or not these are Forum privileges being initialized or generated new from the board
    */
    public void initPrivileges(boolean generateNew) {
        // Entries are added to the existing dictionaries without clearing them, so a key absent
        // from the chosen source keeps any value it already held.
        NSArray privilegesToUse = null;
        // Determine which privileges to use for this load
        if (generateNew) {
            privilegesToUse = discussionBoard.privileges();
        } else {
            // A forum without its own privileges falls back to the board's; override is only
            // switched on here, never off.
            if (forum.privileges() != null && forum.privileges().count() > 0) {
                privilegesToUse = forum.privileges();
                if (forum.isOverriden()) {
                    override = true;
                }
            } else {
                privilegesToUse = discussionBoard.privileges();
            }
        }
        
        // Each privilege's values are routed by audience: user groups into userGroupPrivilegeDict,
        // user level into levelDictionary, owner into ownerDictionary.
        if (privilegesToUse != null) {
            java.util.Enumeration e = privilegesToUse.objectEnumerator();
            while (e.hasMoreElements()) {
                DBPrivilege privilege = (DBPrivilege)e.nextElement();
                NSArray userGroups = null;
                if (privilege.privilegeValues() != null) {
                    java.util.Enumeration valueEnumeration = privilege.privilegeValues().objectEnumerator();
                    while (valueEnumeration.hasMoreElements()) {
                        DBPrivilegeValue privilegeValue = (DBPrivilegeValue)valueEnumeration.nextElement();
                        if (privilegeValue.isUserGroupAudience()) {
                            if (privilegeValue.userGroups() != null && privilegeValue.userGroups().count() > 0) {
                                // If several user-group values are present, the last non-empty one
                                // wins.
                                userGroups = privilegeValue.userGroups();
                            }
                        } else if (privilegeValue.isUserLevelAudience()) {
                            if (privilegeValue.userLevel() != null) {
                                // The stored integer is resolved through config; a level config
                                // does not know is skipped, leaving no entry.
                                ReputationLevel levelToUse = this.config.level(privilegeValue.userLevel().intValue());
                                if (levelToUse != null) {
                                    levelDictionary.setObjectForKey(levelToUse, String.valueOf(privilege.privilegeType()));
                                }
                            }
                        } else if (privilegeValue.isOwnerAudience()) {
                            if (privilegeValue.isRestrictionOn()) {
                                // The owner entry mirrors the restriction flag, e.g. restriction
                                // on for type 4 stores true under "4".
                                ownerDictionary.setObjectForKey(new Boolean(true), String.valueOf(privilege.privilegeType()));
                            } else {
                                ownerDictionary.setObjectForKey(new Boolean(false), String.valueOf(privilege.privilegeType()));
                            }
                        }
                    }
                    // Make a copy so as not to alter the value!
                    if (userGroups != null && userGroups.count() > 0) {
                        // The copy lets the checkboxes add and remove groups without touching the
                        // array held by the privilege value.
                        userGroupPrivilegeDict.setObjectForKey(new NSMutableArray(userGroups), String.valueOf(privilege.privilegeType()));
                    }
                }
                
            }
            
        }
    }
    /**
     * Returns the user groups for the board's views, limited to the ones the active user may see
     * unless the user is an admin or super user
     */
    public NSArray<Tag> userGroups() {
        // Fetched once and cached for the page's life, including the empty result of a failed
        // fetch.
        if (_userGroups == null) {
            try {
                NSArray<Tag> currentUserGroups = Tag.userGroupsForViews(super.defaultEditingContext(), super.activeLocale(), discussionBoard.views(), MAX_COUNT);
                 // if the person isnt an Admin or SuperUser then filter out the usergroups they cant see
                if (!super.cvSession().isSuperUserOrAdminOrSupport() && !super.cvSession().isSiteAdmin()) {
                    NSMutableArray<Tag> allowedUserGroups = new NSMutableArray();
                    for (Tag usergroup : currentUserGroups) {
                        if (super.activeUser().contentSecurityTagsForUser().containsObject(usergroup)) {
                            allowedUserGroups.addObject(usergroup);
                        }
                    }
                    _userGroups = allowedUserGroups.immutableClone();
                } else {
                    _userGroups = currentUserGroups;
                }
            } catch (CVDatabaseException exception) {
                logger.error(exception, exception);
                _userGroups = new NSArray();
            }
        }
        return _userGroups;
    }
    
    public String userGroupName() {
        return nextUserGroup.name(super.activeLocale());
    }
    
    public NSArray levels() {
        // Reads the reputation config again rather than the config field; if that fails the result
        // stays null and the fetch is retried on the next call.
        if (this._levels == null) {
            ReputationConfig config = null;
            try {
                config = ReputationServices.reputationForRepository(super.activeSite());
            } catch (CVDatabaseException e) {
                logger.error(e, e);
            }
            if (config != null) {
                this._levels = ReputationLevel.levelsForReputation(config);
            }
        }
        return this._levels;
    }
    
    public String levelName() {
        return nextLevel.name(super.activeLocale());
    }
    
    public int tableRowSpan() {
        // One row per privilege plus one, e.g. five privileges give a span of 6.
        return privileges.count() + 1;
    }
    
    public String privilegeName() {
        // Builds the label key from the type, e.g. nextPrivilege 4 gives "DB_PRIVILEGE_LABEL_4".
        return super.getLocalizedResource("DB_PRIVILEGE_LABEL_" + nextPrivilege);
    }
    
    public void setHasUserGroupPrivilege(boolean value) {
        // Creates the row's array on first use; adding checks for the group first, so a group
        // appears at most once.
        NSMutableArray array = (NSMutableArray)userGroupPrivilegeDict.objectForKey(String.valueOf(nextPrivilege));
        if (array == null) {
            array = new NSMutableArray();
            userGroupPrivilegeDict.setObjectForKey(array, String.valueOf(nextPrivilege));
        }
        if (value) {
            if (!array.containsObject(nextUserGroup)) {
                array.addObject(nextUserGroup);
            }
        } else {
            if (array.containsObject(nextUserGroup)) {
                array.removeObject(nextUserGroup);
            }
        }
    }
    
    public boolean hasUserGroupPrivilege() {
        boolean result = false;
        if (userGroupPrivilegeDict != null) {
            // True only when the current group is in the current privilege's array; missing arrays
            // read as false.
            NSMutableArray array = (NSMutableArray)userGroupPrivilegeDict.objectForKey(String.valueOf(nextPrivilege));
            if (array != null) {
                if (array.containsObject(nextUserGroup)) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    public void setSelectedLevel(ReputationLevel val) {
        // A null choice removes the entry, which saveAction treats as clearing the level.
        if(val != null) {
            levelDictionary.setObjectForKey(val, String.valueOf(nextPrivilege));
        } else {
            levelDictionary.removeObjectForKey(String.valueOf(nextPrivilege));
        }
    }
    
    public ReputationLevel selectedLevel() {
        return (ReputationLevel)levelDictionary.objectForKey(String.valueOf(nextPrivilege));
    }
    
    public void setSelectedOwner(boolean val) {
        // False removes the entry rather than storing false; selectedOwner and saveAction both
        // read a missing entry as off.
        if (val) {
            ownerDictionary.setObjectForKey(new Boolean(true), String.valueOf(nextPrivilege));
        } else {
            ownerDictionary.removeObjectForKey(String.valueOf(nextPrivilege));
        }
    }
    
    public boolean selectedOwner() {
        boolean result = false;
        Boolean obj = (Boolean)ownerDictionary.objectForKey(String.valueOf(nextPrivilege));
        if (obj != null) {
            result = obj.booleanValue();
        }
        return result;
    }
    
    public boolean showOwnerCheckBox() {
        // A null nextPrivilege maps to -1 and falls to the default, so the checkbox shows; it is
        // hidden for types 1, 2, 3, 6, 7, 8, 9 and 12.
        int check = (nextPrivilege != null)? nextPrivilege.intValue() : -1;
        switch (check) {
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
    
    public boolean showLevelDropDown() {
        // The level drop-down is hidden only for privilege type 1.
        int check = (nextPrivilege != null)? nextPrivilege.intValue() : -1;
        switch(check) {
            case 1:
                return false;
            default:
                return true;
        }
    }
    
    public boolean disableSecurityControls() {
        // Controls stay disabled until override is set by overrideAction or by initPrivileges from
        // an overridden forum.
        return !override;
    }
    
    
    /** Convenience methods to fetch information from these Discussion informations
    * @return A String of the name for the Discussion Board
    */
    public String discussionBoardName() {
        return discussionBoard.name(super.activeLocale());
    }
    
    public String categoryName() {       
        // Falls back to a localized "none" label when no category is set.
        if (category != null) {
            return category.name(super.activeLocale());
        } else {
            return super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
        }
    }
    
  
	/**
	 * @return The board's categories together with all of their child tags
	 */
	public NSArray<Tag> allowedCategoryParentsAndAllChildren() {
		// Set to an empty array before fetching, so a failed fetch caches the empty result and is
		// not retried.
		if (allowedCategoryParentsAndChildren == null) {
			allowedCategoryParentsAndChildren = new NSArray();
			try {
				allowedCategoryParentsAndChildren = Tag.allChildrenTagsForArrayOfTags(super.defaultEditingContext(), this.discussionBoard.categories());
			} catch (CVDatabaseException e) {
                e.appendLogInfo("Failed to fetch allowed Tags");
                logger.error(e, e);
			}
		}
		return allowedCategoryParentsAndChildren;
	}
	public NSArray<Tag> parentCategoriesForAllowedOnes() {
        if (_parentCategories == null) {
            try {
            	// On failure the field stays null and the fetch is retried on the next call.
            	_parentCategories = discussionBoard.categories();
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        return _parentCategories;
    }
	/**
	 * Built once per page instance by categoryComponent and reused on every render.
	 */
	ParentChildSelector catPage;

	public WOComponent categoryComponent() {
		if (catPage == null) {
			catPage = (ParentChildSelector) this.pageWithName("ParentChildSelector");
			catPage.setSingleSelect(true);
			catPage.setAdminComponent(true);
			catPage.setAllowedObjects(this.allowedCategoryParentsAndAllChildren());
			catPage.setClassNameToUse("Tag");
			catPage.setTagtype(0);
			catPage.setDiscussion(discussionBoard);
			catPage.setParents(parentCategoriesForAllowedOnes());
			if (selectedCategories == null) {
				selectedCategories = new NSMutableArray();
			}
			// Created empty when null so the selector always gets an array; saveAction reads only
			// its first element.
			catPage.setSelectedObjects(selectedCategories);
			catPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
			catPage.setSelectedObjectsLabel("SITE_WIDE_SELECTED_CATEGORY_LABEL");

			catPage.setHeading(getLocalizedResource("CONTENTREVIEW_CATEGORIES"));
		}
		return catPage;
	}
    /** Return the page that this one should return to
    * @return A WOComponent for the IMDiscussionForumList page
    */
    public WOComponent returnPage() {
        // Passes the board and category so the list reopens where the user came from.
        IMDiscussionForumList nextPage = (IMDiscussionForumList)pageWithName("IMDiscussionForumList");
        nextPage.useDiscussion(discussionBoard, category);
        return nextPage;
    }
    /**
     * Returns true if the form is valid
     * @return (boolean) true if the form is valid
     */
    public boolean isValid() {
        // For Validations
    	pageError = false;
        endDateProblem = false;
        nameError = false;
        refKeyError = false;
        
        // Blank or whitespace-only names fail, as does a failed name binding.
        nameError = ((forumName == null || forumName.trim().length() <= 0) || this.eoNameFieldFailed);
        
        // A missing key and a key with invalid characters get different message keys; the
        // duplicate check runs only if both pass.
        if(referenceKey == null || referenceKey.trim().isEmpty() || this.eoRefKeyFieldFailed){
        	refKeyError = true;
        	referenceKeyErrorMessage = "SITE_WIDE_NO_REFKEY_ERROR_MESSAGE";
        } else if(StringUtils.referenceKeyHasInvalidCharacters(referenceKey.trim())) {
        	refKeyError = true;
        	referenceKeyErrorMessage = "SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE";
        }
        

        if(!refKeyError){
        	// The trimmed, formatted key is written back, so the saved key is the normalized form.
        	this.referenceKey = StringUtils.formatReferenceKey(referenceKey.trim());
        	// validation : duplicate refrence keys checks
        	DBForum existingForum = DBForum.forReferenceKey(super.defaultEditingContext(), super.activeSite(), this.referenceKey);
        	// A match on the forum being edited is allowed; for a new forum, forum is null, so any
        	// existing match is a duplicate.
        	refKeyError = (existingForum != null && !existingForum.equals(forum));
        	if(refKeyError)
        		this.referenceKeyErrorMessage = "SITE_WIDE_DUPLICATE_REFKEY_ERROR_MESSAGE";
        }

        // Validate end date after start date
        if (endDate != null && startDate != null && (endDate.compare(startDate) == -1)) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Display End Date validation failed");
        	}
            endDateProblem = true;
        }
        
        // Validates the description contains appropriate locales
		descError = fail4Desc;
		
        // The page fails if any of the four errors is set; startDateError and endDateError are not
        // part of this result.
        pageError = (nameError || refKeyError || endDateProblem || descError);
        return !pageError;
    }

    /** Handle the save button being hit
    * @return A WOComponent for the next page, either an error page or the forum list page
    */
    public WOComponent saveAction() {
        // Stays null when validation fails, and a null action result redisplays this page with its
        // error flags.
        WOComponent nextPage = null;

        EOEditingContext ec = defaultEditingContext();

        // Try to get a new forum ready
        try {
            // Variables to track insert
            boolean isNew = false;
            
            if (isValid()) {
                // Create if no forum exists
                if (forum == null) {
                    // The new forum is inserted into the editing context before relationships are
                    // set and is credited to the active user; isNew picks the log entry.
                    forum = new DBForum();
                    ec.insertObject(forum);
                    forum.addObjectToBothSidesOfRelationshipWithKey(discussionBoard, DBForum.discussionBoardKey());
                    forum.setUserID(super.activeUser().guid());
                    forum.setUserName(super.activeUser().fullName());
                    isNew = true;
                }

                Tag selectedCategory = null;
                // Only the first selected category is saved, matching the single-select selector.
                if (selectedCategories != null && selectedCategories.count() > 0) {
                    selectedCategory = (Tag)selectedCategories.objectAtIndex(0);
                }        
                // No selection removes an existing category; otherwise the selection is attached.
                if (selectedCategory == null && forum.category() != null) {
					forum.removeObjectFromBothSidesOfRelationshipWithKey(forum.category(), DBForum.categoryKey());
				} else {
					forum.addObjectToBothSidesOfRelationshipWithKey(selectedCategory, DBForum.categoryKey());
				}
                
                // Set values related to basic forum
                forum.setNameAndDescription(super.activeLocale(), forumName, forumDescription);
                forum.setReferenceKey(referenceKey);
                forum.setStartDate(startDate);
                forum.setEndDate(endDate);
                forum.setOverride(override);
                
                
                // Iterate through privileges and create/update values
                java.util.Enumeration privilegeEnumeration = DBPrivilege.availablePrivileges().objectEnumerator();
                while (privilegeEnumeration.hasMoreElements()) {
                    Integer nextPrivilegeInt = (Integer)privilegeEnumeration.nextElement();
                    // See if the privilege needs to be created
                    DBPrivilege privilege = DBPrivilege.privilegeForForum(forum, nextPrivilegeInt);
                    if (privilege == null) {
                        privilege = DBPrivilege.generatePrivilegeForObject(ec, null, forum, nextPrivilegeInt);
                    }
                    
                    // USERGROUPS
                    // Grab Privilege values
                    DBPrivilegeValue userGroupsPrivilegeValue = privilege.valueForAudience(new Integer(1));
                    
                    if (userGroupsPrivilegeValue == null) {
                        userGroupsPrivilegeValue = DBPrivilegeValue.generatePrivilegeValueForAudience(ec, privilege, new Integer(1));
                    }
                    
                    NSMutableArray selectedUserGroups = null;
                    if (userGroupPrivilegeDict != null) {
                        selectedUserGroups = (NSMutableArray)userGroupPrivilegeDict.objectForKey(String.valueOf(privilege.privilegeType()));
                    }
                    // Syncs the stored groups to the checked ones; a type with no dictionary entry
                    // passes null as the selection.
                    userGroupsPrivilegeValue.syncObjectsToProperty(selectedUserGroups, userGroupsPrivilegeValue.userGroups(), "userGroups");
                    
                    // Check to see if this should be an on record
                    if (userGroupsPrivilegeValue.userGroups() != null && userGroupsPrivilegeValue.userGroups().count() > 0) {
                        userGroupsPrivilegeValue.setActivityValue(new Integer(1));
                    } else {
                        userGroupsPrivilegeValue.setActivityValue(new Integer(0));
                    }
                    
                    // USER LEVEL
                    DBPrivilegeValue userLevelPrivilegeValue = privilege.valueForAudience(new Integer(2));
                    if (userLevelPrivilegeValue == null) {
                        userLevelPrivilegeValue = DBPrivilegeValue.generatePrivilegeValueForAudience(ec, privilege, new Integer(2));
                    }
                    // A level sets both the level number and activity 1; no level clears the
                    // number and sets activity 0.
                    if (levelDictionary != null) {
                        ReputationLevel level = (ReputationLevel)levelDictionary.objectForKey(String.valueOf(privilege.privilegeType()));
                        if (level != null) {
                            userLevelPrivilegeValue.setUserLevel(level.reputationLevel());
                            userLevelPrivilegeValue.setActivityValue(new Integer(1));
                        } else {
                            userLevelPrivilegeValue.setUserLevel(null);
                            userLevelPrivilegeValue.setActivityValue(new Integer(0));
                        }
                    }
                    
                    // OWNER
                    DBPrivilegeValue ownerPrivilegeValue = privilege.valueForAudience(new Integer(3));
                    if (ownerPrivilegeValue == null) {
                        ownerPrivilegeValue = DBPrivilegeValue.generatePrivilegeValueForAudience(ec, privilege, new Integer(3));
                    }
                    if (ownerDictionary != null) {
                        // Only an explicit true turns the owner value on; a missing or false entry
                        // turns it off.
                        Boolean valIsOn = (Boolean)ownerDictionary.objectForKey(String.valueOf(privilege.privilegeType()));
                        if (valIsOn != null && valIsOn.booleanValue()) {
                            ownerPrivilegeValue.setActivityValue(new Integer(1));
                        } else {
                            ownerPrivilegeValue.setActivityValue(new Integer(0));
                        }
                    }
                    
                } // next privilege
                
                // Saving comes before logging and metric recomputation, so both run only after the
                // save succeeds.
                ec.saveChanges();
                if (isNew) {
                    DiscussionForumActivityLog.logAddForum(forum, Locale.defaultLocale(ec));
                } else {
                    DiscussionForumActivityLog.logUpdateForum(forum, Locale.defaultLocale(ec));
                }
                DiscussionServices.computeMetricsForBoardInAllLocales(ec, discussionBoard, false);                

                nextPage = this.returnPage();
            }
            
        } catch (Exception e) {
            // Any failure reverts all unsaved changes in the context and shows a generic error
            // page that leads back to the list.
            ec.revert();
            logger.error(e, e);
            nextPage = super.genericErrorPage(this.returnPage());
        }
        return nextPage;
    }

    /** Handle the cancel button being hit
    * @return A WOComponent for the forum list page
    */
    public WOComponent cancelAction() {
        return this.returnPage();
    }
    
    public WOComponent overrideAction() {
        // Returning null redisplays this page with the security controls enabled.
        override = true;
        return null;
    }
    
    public WOComponent revertSecurityAction() {
        WOComponent nextPage = null;
        // An existing forum is synced to the board's security, saved and reloaded; a new forum
        // just reloads the board's privileges.
        if (override) {
            if (forum != null) {
                try {
                    DBPrivilege.syncForumSecurityWithBoard(super.defaultEditingContext(), forum, discussionBoard);
                    forum.setOverride(false);
                    super.defaultEditingContext().saveChanges();
                    initPrivileges(false);
                } catch (Exception e) {
                    logger.error(e, e);
                    super.defaultEditingContext().revert();
                    nextPage = super.genericErrorPage(this.returnPage());
                }
            } else {
                initPrivileges(true);
            }
        }
        // Override is cleared whether or not the revert succeeded.
        override = false;
        return nextPage;
    }
    
    /**
     * Main page form processor Does not handle error pages
     * @param actionChoice
     *            (String) {Required} The form's action to perform
     * @return (WOComponent) the next page or null
     */
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;
        // Matching trims and ignores case; null or any other value returns null and leaves the
        // page in place.
        if (actionChoice != null) {
            // Check for save button
            if (actionChoice.trim().equalsIgnoreCase("saveAction")) {
                nextPage = this.saveAction();
            } else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
                nextPage = this.cancelAction();
            }
        }
        return nextPage;
    } // END public WOComponent processForm(String actionChoice)

}
