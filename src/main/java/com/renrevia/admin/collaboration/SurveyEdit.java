package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyPrivilege;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SurveyWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * This page is used by the administrator to edit Surveys.
 * Review the properties of the survey being edited and make any change required to properties
 * associated with the selected Survey.
 * <p>
 * This page supports the creation of new surveys as well as edit of existing ones.
 */
public class SurveyEdit extends AdminListPage implements INavigationForm {

	public SurveyWrapper wrapper  = null;
	public boolean pageError      = false;
	public boolean nameError      = false;
	public boolean referenceKeyError = false;
	public boolean startDateError    = false;
	public boolean endDateError      = false;
	public String referenceKeyErrorMessage = "";
	public String nameErrorMessage = "";
	public boolean siteError      = false;
	public com.renrevia.model.Site site = null; // the views list's item
	public boolean surveyTypeError = false;
	
	/** proxy for page title, used for common component*/
	private String _pageTitle          = null;
	/** proxy for message for save button, used for common component*/
	private String _saveMessage        = null;
	
	public NSMutableArray surveyTypes  = new NSMutableArray();

	//LookupCode proxies
	private LookupCode _userFormCode   = null;
	private LookupCode _ratingCode = null;
	private LookupCode _newsLetterFormCode   = null;
	private LookupCode _channelAlertFormCode   = null;
	public LookupCode currentType      = null;

	private NSArray _roleList          = null;
	public SecurityRole role           = null;
	private NSArray _privilegeArray     = null;
	public SurveyPrivilege surveyPrivilege = null;
	private NSMutableDictionary _rolePrivilegeDict = null;
	
	// Holders used for data entry fields for the survey's name and reference key
	public String surveyName = null;
	public String surveyReferenceKey = null;
	public boolean eoNameFieldFailed = false;
	public boolean eoRefKeyFieldFailed = false;

	
	/**
	 * SurveyEdit Constructor.
	 * @param context WOContext.
	 */
	public SurveyEdit(WOContext context) {
		super(context);
	}
	
	/**
	 * Method called to pass in the SurveyWrapper which encapsulates the persistent survey being edited.
	 * @see com.renrevia.services.wrappers.SurveyWrapper 
	 * @param value EOBaseWrapper wrapped instance. This instance is cast to SurveyWrapper and used by the page.
	 */
	public void useWrapper(EOBaseWrapper value) {
		// Any other wrapper type is ignored, so the page keeps its previous wrapper and values.
		if (value instanceof SurveyWrapper) {
			wrapper = (SurveyWrapper)value;
			initValues();
		}
	}
	
	/**
	 * Initialize instance variables.
	 */
	public void initValues() {
		
		// Initialize Survey Name and Reference Key
		if (wrapper != null) {
			// The name and reference key are copied into holders so edits stay on the page until
			// saveAction writes them back after validation.
			surveyName = wrapper.surveyName();
			surveyReferenceKey = wrapper.referenceKey();
		}

		// conditional instance variables values for display purpose.
		if (wrapper.isSurvey()) {
			_pageTitle   = "SURVEYEDIT_PAGE_TITLE";
			_saveMessage = "SURVEYEDIT_SAVE_LABEL";
		}
		else if (wrapper.isUserForm() || wrapper.isNewsLetterForm() || wrapper.isChannelAlertForm()) {
			_pageTitle = "SURVEYEDIT_USERFORM_PAGE_TITLE";
			_saveMessage = "SURVEYEDIT_USERFORM_SAVE_LABEL";
			surveyTypes.addObject(newsLetterFormCode());
			surveyTypes.addObject(userFormCode());
			surveyTypes.addObject(channelAlertFormCode());
		}
		else if (wrapper.isRating()) {
			_pageTitle = "SURVEYEDIT_RATING_PAGE_TITLE";
			_saveMessage = "SURVEYEDIT_RATING_SAVE_LABEL";
			surveyTypes.addObject(ratingCode());
		}
	}
	
	/**
	 * Fetch the security roles owned by the active site, or the active user's
	 * roles when the user is not an administrator.
	 * @return Array of SecurityRole objects. 
	 */
	public NSArray roleList() {
		// The result is cached. After a failed fetch it stays null, so the next call tries again,
		// and showRoleList reports false meanwhile.
		if (_roleList == null) {
			try { 
				if (((CVSession)session()).isSuperUserOrAdminOrSupportOrSiteAdmin()) {
					
					_roleList = SecurityRole.rolesOwnedBySite(cvSession().defaultEditingContext(), ((CVSession)session()).activeLocale(), ((CVSession)session()).activeSite());
					// Site administrators do not see the site's default administrator role in the
					// list.
					if (((CVSession)session()).isSiteAdmin()) {
						SecurityRole defaultAdmin = SecurityRole.siteAdminRole(cvSession().defaultEditingContext(), ((CVSession)session()).activeSite());
						if (defaultAdmin != null && _roleList != null && _roleList.containsObject(defaultAdmin)) {
							((NSMutableArray)_roleList).removeObject(defaultAdmin);
						}
					}
				} else {
					// Users without an administrative role only see the roles they hold
					// themselves.
					_roleList = ((CVSession)session()).activeUser().securityRoles();
				}
			} catch (CVDatabaseException e) {
				e.appendLogInfo("SurveyEdit.roleList() -- Unable to fetch role list");
				ExceptionLogWriter.logException(e.loggedInfo());
			} catch (Throwable e) {
				CVSystemException sysException = new CVSystemException(e);
				sysException.appendLogInfo("SurveyEdit.roleList() -- Unable to fetch role list");
				ExceptionLogWriter.logException(sysException.loggedInfo());
			}
		}
		return _roleList;
	}
	
	/**
	 * Indicates whether to show the role list or not.
	 * @return <code>true</code> if the role list must be rendered, <code>false</code> otherwise.
	 */
	public boolean showRoleList() {
		return (roleList() != null && roleList().count() > 0);
	}
	
	/**
	 * Returns the display name of the current role being rendered. 
	 * @return String representing the localized name for the current role.
	 */
	public String roleName() {
		// Returns an empty string when the localized name cannot be read.
		String localizedRoleName = "";
		try {
			localizedRoleName = role.displayName(super.activeLocale());
		}
		catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, " SurveyEdit.roleName(). Problem fetching the localizaed name for role: " + role);
		}
		return localizedRoleName;
	}
	
	/**
	 * Returns the name of the current privilege being rendered
	 * @return privilege name
	 */
	public String privilegeName() {
		String localizedPrivilegeName = "";		
		localizedPrivilegeName = surveyPrivilege.privilege().displayName(((CVSession)session()).activeLocale());
		return localizedPrivilegeName;
	}
	
	/**
	 * Retrieve the default set of privileges from the survey. If there is no persistent existing default privileges, create new ones.
	 * 
	 * @return NSArray of SurveyPrivileges for the survey being edited.
	 */
	public NSArray privileges() {
		// Cached after the first successful fetch. A new survey, or one with no stored privileges,
		// gets a freshly created set instead of the stored one.
		if (_privilegeArray == null) {
			try {				
				if (createNewPrivilegesForSurvey()) {
					_privilegeArray = wrapper.newSurveyPrivileges(super.defaultEditingContext());
				}
				else {
					_privilegeArray = wrapper.survey().surveyPrivileges(); 
				}
			}
			catch(CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyEdit.privileges() Unable to fetch survey privileges.");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			}
			catch(Throwable exception) {
			    ExceptionLogWriter.logException(exception, "SurveyEdit.privileges(). Unable to fetch default privileges. " + cvSession().defaultEditingContext());
			}
		}

		return _privilegeArray;
	}
	
	/**
	 * Method not supported, set/add functionality is handled through 
	 * <code>setHasPrivilege</code> method.
	 */
	public void setPrivileges() {
	}
	
	/**
	 * Indicates whether the current role being rendered has the
	 * current privilege.
	 * @return <code>true</code> if the role has the current privilege, <code>false</code> otherwise.
	 */
	public boolean hasPrivilege() {
		boolean result = false;
		
	    // Reads only the role's surveyPrivileges relationship.
	    if (role.surveyPrivileges() != null)
		{
			result = role.surveyPrivileges().containsObject(this.surveyPrivilege);
		}
		return result;
	}

	/**
	 * Add or remove the current privilege for the current role. 
	 * @param isChecked True will result in adding the current privilege
	 * to the current role; conversely, false will remove the privilege
	 * from the current role.
	 * 
	 */
	public void setHasPrivilege(boolean isChecked) {
	    
	    
		if (role != null) {		
			if (isChecked) {
				// While the survey has no stored privileges, checked privileges are staged per
				// role in _rolePrivilegeDict. saveAction hands that dictionary to the wrapper, and
				// the role's relationship is not changed here.
				if (createNewPrivilegesForSurvey())
				{
                    if (_rolePrivilegeDict == null)
                    {
        				_rolePrivilegeDict = new NSMutableDictionary();
                    }
                    
                    NSMutableArray privilegesForRole = 
                        (NSMutableArray)_rolePrivilegeDict.objectForKey(role);
                    // This is the first privilege staged for this role.
                    if (privilegesForRole == null) 
                    {
                        privilegesForRole = new NSMutableArray();
                    }
                    // Checking the same privilege twice leaves a single entry.
                    if (!privilegesForRole.containsObject(surveyPrivilege)) 
                    {
                        privilegesForRole.addObject(surveyPrivilege);
                        // Stores the array under the role, which is needed when it was created
                        // just above.
                        _rolePrivilegeDict.setObjectForKey(privilegesForRole, role);
                    }
				}
				else {
				    role.addObjectToBothSidesOfRelationshipWithKey(surveyPrivilege, "surveyPrivileges");
				}
			}	
			else {				
				// While privileges are staged, unchecking removes the privilege from the role's
				// staged array; otherwise it edits the role's relationship directly.
				if (createNewPrivilegesForSurvey())
				{
					if (_rolePrivilegeDict != null)
					{
						NSMutableArray privilegesForRole = 
							(NSMutableArray)_rolePrivilegeDict.objectForKey(role);
						if (privilegesForRole != null)
						{
							privilegesForRole.removeObject(surveyPrivilege);
							if (privilegesForRole.count() == 0)
							{
								_rolePrivilegeDict.removeObjectForKey(role);
							}
						}
					}
				}
				else {
					role.removeObjectFromBothSidesOfRelationshipWithKey(surveyPrivilege, "surveyPrivileges");
				}
			}
		}
	}	
	
	/**
	 * Get the title of the page to be displayed.
	 * Depending on the type of survey (e.g. Survey, UserForm or Rating) that is being edited 
	 * the title of the page will change accordingly to reflect this. 
	 * @return Resource key of the page title.
	 */
	public String pageTitle() {
		return _pageTitle;
	}
	
	/**
	 * Get the message for the Save button on this page.
	 * Depending on the type of survey (e.g. Survey, UserForm or Rating) that is being edited 
	 * the message displayed in the Save button will change accordingly to reflect this. 
	 *
	 * @return Resource key of the message for save button.
	 */
	public String saveMessage() {
		return _saveMessage;
	}

    /**
     * Checks to see if the survey can be edited by the current logged in user.
     * @return true if the survey can be edited, false otherwise
     */
    public boolean canEdit() {

        return (wrapper.canEdit());
    }
	
	/**
	 * Return localized survey type display name for the current survey type being rendered.
	 * @return Localized LookupCode name.
	 */
	public String typeName() {
		return currentType.name(super.activeLocale());
	}
	
	/**
	 * Return localized survey type display name for the selected survey type.
	 * @return Localized LookupCode name.
	 */
	public String selectedTypeName() {
		return wrapper.surveyType().name(super.activeLocale());
	}

	/**
	 * Fetch the LookupCode for userFormCodes.
	 * @return USERFORM LookupCode.
	 */
	private LookupCode userFormCode() {
		
		if (_userFormCode == null) {
			try {
				_userFormCode = LookupCode.userFormCode(cvSession().defaultEditingContext()); 
			}
			catch(CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyEdit.userFormCode() Unable to fetch the userFormCode lookup code.");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			}
		}
		return _userFormCode;
	}

	/**
	 * Fetch the LookupCode for Rating.
	 * @return RATING LookupCode.
	 */
	private LookupCode ratingCode() {
		
		if (_ratingCode == null) {
			try {
				_ratingCode = LookupCode.ratingCode(cvSession().defaultEditingContext()); 
			}
			catch(CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyEdit.ratingCode() Unable to fetch the ratingCode lookup code.");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			}
		}
		return _ratingCode;
	}
	
	/**
	 * Fetch the LookupCode for newsLetterForm
	 * @return NEWSLETTERFORM LookupCode.
	 */
	private LookupCode newsLetterFormCode() {
		
		if (_newsLetterFormCode == null) {
			try {
				_newsLetterFormCode = LookupCode.newsLetterFormCode(cvSession().defaultEditingContext()); 
			}
			catch(CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyEdit.newsLetterFormCode() Unable to fetch the newsLetterForm lookup code.");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			}
		}
		return _newsLetterFormCode;
	}
	
	/**
	 * Fetch the LookupCode for channelAlertForm
	 * @return CHANNELALERTFORM LookupCode.
	 */
	private LookupCode channelAlertFormCode() {
		
		if (_channelAlertFormCode == null) {
			try {
				_channelAlertFormCode = LookupCode.channelAlertFormCode(cvSession().defaultEditingContext()); 
			}
			catch(CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyEdit.channelAlertFormCode() Unable to fetch the channelAlertFormCode lookup code.");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			}
		}
		return _channelAlertFormCode;
	}
	
	/**
	 * Test the integrity of the attributes of the underlying survey being edited.
	 * This method must be called before executing any save operation. If the data
	 * is not valid, display message that informs the user what data is invalid. 
	 * 
	 * @return true if valid, false otherwise
	 */
	public boolean isValid() {
		// Resets the name, reference key, site and type flags so errors from an earlier submit do
		// not carry over. The start and end date flags are not reset here but still count in the
		// final result.
		pageError      = false;    
		nameError      = false;    
		referenceKeyError = false;
		nameErrorMessage = "";
		siteError      = false;
		surveyTypeError = false;
		
		// Validate that the name is valid (exists)
		if (surveyName == null || surveyName.trim().equals("") ||
			eoNameFieldFailed) {
      nameError = true;
			nameErrorMessage = "SURVEYEDIT_NAMEERROR_LABEL";
    }
		
		// Validate that the new survey name provided is not being used on the same owning site as another survey with the same name
		if (!nameError) {
			try {
				Survey existingSurvey = Survey.surveyForName(cvSession().defaultEditingContext(), wrapper.ownerSite(), surveyName);
			
				// A match on the survey being edited is not a duplicate, so saving an unchanged
				// name passes.
				nameError = (existingSurvey != null && !existingSurvey.equals(wrapper.survey()));
				if (nameError)
					nameErrorMessage = "SURVEYEDIT_DUPLICATENAMEFOUND_ERROR";
			}
			catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyEdit.isValid() Unable to fetch Survey for reference key: " + surveyReferenceKey);
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
				// A failed lookup counts as a name error, so nothing is saved without a completed
				// duplicate check.
				nameError = true;
				nameErrorMessage = "SURVEDIT_VALIDATE_DATABASE_ERROR";
			}				
		}
		
		//Validate that the reference key has been provided
    if (surveyReferenceKey == null || surveyReferenceKey.trim().isEmpty() || eoRefKeyFieldFailed) {
      referenceKeyError = true;
      referenceKeyErrorMessage = "SURVEYEDIT_REFERENCEKEYERROR_LABEL";
    } else if (eoRefKeyFieldFailed || StringUtils.referenceKeyHasInvalidCharacters(surveyReferenceKey.trim())) {
      referenceKeyError = true;
      referenceKeyErrorMessage = "SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE";
    }

    //If the reference key has been formatted correctly, check if it has been chosen for another survey
    if (!referenceKeyError) {
      // The trimmed, formatted key is written back to the holder, so both the duplicate lookup and
      // saveAction use the formatted form.
      surveyReferenceKey = StringUtils.formatReferenceKey(surveyReferenceKey.trim());
      //Validate that the new surveyReferenceKey provided is not being used on the same owning site as another survey with the same reference key
      try {
        Survey existingSurvey = Survey.surveyForRefKey(cvSession().defaultEditingContext(), wrapper.ownerSite(), surveyReferenceKey);

        referenceKeyError = (existingSurvey != null && !existingSurvey.equals(wrapper.survey()));
        if (referenceKeyError) {
          referenceKeyErrorMessage = "SURVEYEDIT_DUPLICATEREFKEYFOUND_ERROR";
        }
      } catch (CVDatabaseException dbException) {
        dbException.appendLogInfo("SurveyEdit.isValid() Unable to fetch Survey for reference key: " + surveyReferenceKey);
        ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
        // As with the name, a lookup failure blocks saving.
        referenceKeyError = true;
        referenceKeyErrorMessage = "SURVEDIT_VALIDATE_DATABASE_ERROR";
      }
    }
				
		// Validate that at least one site has been specified
		if (wrapper.assignedSites() == null || wrapper.assignedSites().count() == 0) 
			siteError = true;
		
		// Validate that the survey type has been selected
		if (wrapper.surveyType() == null)
			surveyTypeError = true;
		
		// The page is valid only when none of the six error flags is set.
		pageError = (nameError || referenceKeyError || startDateError || endDateError || siteError || surveyTypeError);
		
		return pageError == false;
	}
	
	/**
	 * Determine whether we need to create newSurveyPrivileges or whether to use the objects
	 * already existing in the underlying database.
	 * 
	 * @return true if new privileges need to be created, false otherwise.
	 */
	private boolean createNewPrivilegesForSurvey() 
	{
	   // Short-circuits so that wrapper.survey() is only consulted for a survey that is not new.
	   // The result also decides the privilege mode at save time.
	   return wrapper.isNewSurvey() || 
	          wrapper.survey().surveyPrivileges() == null || 
	          wrapper.survey().surveyPrivileges().count()== 0;
	}

	/**
	 * Called when the page user presses Save button.
	 * This method applies the prescribed business rules of the application before
	 * surveys can be saved. 
	 * 
	 * @return Navigation to SurveyReview page assuming no data-integrity errors.
	 */
	public WOComponent saveAction() {
		WOComponent nextPage  = null;
		EOEditingContext ec = defaultEditingContext();
			
		// When validation fails, null is returned and WebObjects redisplays this page with the
		// error flags set.
		if (isValid()) {
			try {				
				wrapper.setSurveyName(surveyName);
				wrapper.setReferenceKey(surveyReferenceKey);

				// The owner becomes the current user and active site on every save, including
				// edits of existing surveys.
				wrapper.setUser(((CVSession)session()).activeUser());
				wrapper.setOwnerSite(((CVSession)session()).activeSite());
				if (createNewPrivilegesForSurvey())
				{
				    // With no roles to pick from, default privileges are created at save time. The
				    // staged dictionary is passed even if nothing was checked, in which case it
				    // may be null.
				    if(!showRoleList())
				    {
				        wrapper.newSurveyPrivileges(super.defaultEditingContext());
				    }
				    wrapper.setRolePrivilegeDictionary(_rolePrivilegeDict);    
			    }
				
				// Newsletter and channel alert forms get a localized label for their email
				// question.
				if (wrapper.isNewsLetterForm() || wrapper.isChannelAlertForm()) {
					wrapper.setNewsLetterEmailQuestionLabel(((CVSession)session()).getLocalizedResource("SURVEYEDIT_NEWSLETTER_EMAIL_QUESTION_LABEL"));
				}

				// The wrapper applies its changes to ec before the editing context is committed.
				// Only after a successful commit are the wrapper's privilege values reset and the
				// cached survey list cleared.
				wrapper.doSave(ec, activeLocale());
				ec.saveChanges();

				//Reset the privilege values held by the wrapper
				wrapper.resetPrivilegeValues();

				// Force fetch next time surveys are viewed
				super.cvSession().clearAllowedToViewSurveyListInSession();

				// On success the review page receives the same wrapper.
				nextPage = pageWithName("SurveyReview");
				((SurveyReview)nextPage).useWrapper(wrapper);
			}
			catch(Throwable thrownCondition) {

				// Translate whatever exception we got to a CVDatabaseException
				CVDatabaseException exception = new CVDatabaseException(thrownCondition);
				exception.appendLogInfo("SurveyEdit.saveChanges() unable to save changes to survey.");
			    ExceptionLogWriter.logException(exception, exception.loggedInfo());
			    
			    // Translate whatever specific db exception we got to a message, which we can show the user
				ExceptionHandler exceptionHandler = new ExceptionHandler(exception); 
				
				// Log the db exception and revert the changes in the editing context
				exceptionHandler.logException(cvSession().defaultEditingContext());
				// Reverting discards every uncommitted change in ec, including privilege edits
				// made on roles.
				ec.revert();

				// Go to the message page displaying the exception message	
				nextPage = pageWithName("Message");
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("SURVEYEDIT_SAVE_TITLE", ((CVSession)session()).activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));

				// Set return link to return to the survey management page
				SurveyManagement returnPage = (SurveyManagement)pageWithName("SurveyManagement");
				// The return link takes the user to survey management with the same wrapper.
				returnPage.useWrapper(wrapper);
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("RETURN_TO_SURVEY_HOME", ((CVSession)session()).activeLocale()), returnPage);
			}
		}

		return nextPage;
	}
	
	/**
	 * Return a display name for the given role that is independent of the locale of the underlying user
	 * @return String which represents the unique name for a given role
	 */
	public String generateUniqueRoleName() {
	    // The name depends only on the role's hash code, not on any locale. For example, a hash
	    // code of 42 gives "ROLE_42".
	    return "ROLE_" + String.valueOf(role.hashCode());
	}
	
	/**
	 * Return to the previous page without saving any changes
	 * @return Previous page
	 */
	public WOComponent cancelAction() {
		WOComponent nextPage  = null;
		
		try {
			// Discard uncommitted privilege edits made on roles in this page.
			defaultEditingContext().revert();

			// The previous page receives the wrapper only if it implements IWrappedBasePage. If
			// building that page fails, null is returned.
			nextPage = pageWithName(wrapper.previousPageName());
			
			if (nextPage instanceof IWrappedBasePage)
				((IWrappedBasePage)nextPage).useWrapper(wrapper);
		}
		catch(Throwable exception) {
			ExceptionLogWriter.logException(exception, "SurveyEdit.cancelAction() Unable to Return to Previous page with name: " + wrapper.previousPageName());
		}

		return nextPage;
	}
	
  /**
   * Check if the role being processed is the default Site Administrator role
   * @return True if it is, false if not
   */
  public boolean isSiteAdminRole() {
    // Requires role to be set, as it is while the role list is rendered.
    return role.isDefaultAdministratorRole();
  }
	
	/**
	 * Process action of form
	 * @param actionChoice String indicating form action
	 * @return Navigated to page
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
			
		if (actionChoice != null) {
			// Matching is trimmed and case-insensitive, so " saveAction " selects save. A null or
			// unknown choice returns null.
			if (actionChoice.trim().toUpperCase().equals("SAVEACTION"))
				nextPage = saveAction();
			else if (actionChoice.trim().toUpperCase().equals("CANCELACTION"))
				nextPage = cancelAction();
		}
		
		return nextPage;
	}

}
