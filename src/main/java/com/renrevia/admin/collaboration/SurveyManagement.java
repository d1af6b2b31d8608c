/*
 * Backs the admin page that lists survey-like templates (surveys, user forms, newsletters, channel
 * alerts and ratings) and starts add, edit, question, response and delete actions on them. A
 * survey type, given through setSurveyType or useWrapper, decides the title resource keys, which
 * permission names are checked and which templates are fetched, so it must be set before the list
 * renders. Lookup codes, sites, the template list, the section title, localized names and
 * permission answers are each fetched once and cached on the page instance. Row actions read the
 * current row from the survey field. Ticked rows gather in a selection list, and confirmDeletion
 * passes this page to a confirmation page as the container whose deleteAction removes them.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.reports.DataFormResultsFind;
import com.renrevia.admin.reports.ResultList;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.utilities.logs.audit.SurveyTemplateActivityLog;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SurveyWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Hashtable;

/**
 * Serves as a deletable-content container for the confirmation page, a navigation form whose
 * submit goes through processForm, and a wrapped page configured through useWrapper.
 */
public class SurveyManagement extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm, IWrappedBasePage
{
	public static final String _className = "SurveyManagement";
    private NSArray _siteList = null;
    public Site site;	
    private NSArray _surveyList = null;
    private NSArray _allowedSites = null;
    /**
     * Localized display names keyed by survey object, so each row's name is resolved once per page
     * instance.
     */
    private Hashtable _nameTable = new Hashtable();
    /**
     * Page's template type; every isX test calls equals on it, so a null type throws
     * NullPointerException there.
     */
    private LookupCode _surveyType = null;
    /**
     * These five lookup codes are fetched lazily; each stays null if its fetch fails and is
     * retried on the next call.
     */
    private LookupCode _surveyCode = null;
	private LookupCode _userFormCode = null;
	private LookupCode _ratingCode = null;
	private LookupCode _newsLetterFormCode = null;
	private LookupCode _channelAlertFormCode = null;
    /**
     * Current row, read by the per-row actions and bindings below.
     */
    public Survey survey;
    public Survey itemToDelete = null;
    public SurveyWrapper wrapper = null;
    // used for confirmation page
    private NSMutableArray _selectedObjects = new NSMutableArray();
    /**
     * Set by validateDeletion when nothing is ticked.
     */
    public boolean pageError = false;

	private String _sectionTitle = null;
	/**
	 * Each permission answer is paired with a flag telling whether it has been computed for the
	 * current _surveyType.
	 */
	private boolean canEdit = false;
	private boolean hasProcessCanEdit = false;
	private boolean canDelete = false;
	private boolean hasProcessCanDelete = false;

	private String _pageTitle = null;
	private String _deleteMessage = null;
	private String _sectionTitleMessage = null;
    private String _addMessage = null;

    public SurveyManagement(WOContext context)
    {
        super(context);
        // Sets up the display groups for the Survey entity before any list data is assigned.
        super.initializeDisplayGroups("Survey");
    }

    /**
     * Fetches the list before choosing resource keys; later calls reuse the cached list because
     * nothing here clears it. A type matching no branch leaves the keys as they were, null on a
     * fresh page.
     */
    public void initValues()
    {
			// Set the data in the data display group.  Prevents re-fetching of data.
			dataDisplayGroup.setObjectArray(surveyList());

			if (isSurvey()) {
				_pageTitle = "SURVEYMANAGEMENT_PAGE_TITLE";
				_sectionTitleMessage = "SURVEYMANAGEMENT_SECTION_TITLE";
				_deleteMessage = "SURVEYMANAGEMENT_DELETE_SURVEY_LABEL";
				_addMessage = "SURVEYMANAGEMENT_ADD_SURVEY_LABEL";


			} else if (isUserForm() || isNewsLetterForm() || isChannelAlertForm()) {
				_pageTitle = "SURVEYMANAGEMENT_USERFORM_TITLE";
				_sectionTitleMessage = "SURVEYMANAGEMENT_USERFORM_SECTION_TITLE";
				_deleteMessage = "SURVEYMANAGEMENT_DELETE_USERFORM_LABEL";
				_addMessage = "SURVEYMANAGEMENT_ADD_USERFORM_LABEL";

			} else if (isRating()) {
				_pageTitle = "SURVEYMANAGEMENT_RATING_TITLE";
				_sectionTitleMessage = "SURVEYMANAGEMENT_RATING_SECTION_TITLE";
				_deleteMessage = "SURVEYMANAGEMENT_DELETE_RATING_LABEL";
				_addMessage = "SURVEYMANAGEMENT_ADD_RATING_LABEL";
			}
    }

    /**
     * Calls initValues so the list and titles match the new type; a second call with another type
     * keeps the first cached list.
     */
    public void setSurveyType(LookupCode value)
    {
        _surveyType = value;
        initValues();
    }
    /**
     * SurveyManagement page must use Wrapper to store additional page information
     */
	@Override
	public void useWrapper(EOBaseWrapper wrapperToUse) 
	{
    	// Other wrapper types are ignored; the instanceof test alone already rejects null.
    	if (wrapperToUse != null && wrapperToUse instanceof SurveyWrapper) {
    		wrapper = (SurveyWrapper)wrapperToUse;
    		setSurveyType(wrapper.surveyType());
    	}
    	
	}

	/**
	 * Returns a resource key, not display text; null until a type has been set.
	 */
	public String pageTitle()
	{
		return _pageTitle;
	}

	private String sectionTitleMessage()
	{
		return _sectionTitleMessage;
	}

	public String deleteLinkMessage()
	{
		return _deleteMessage;
	}

    public String addMessage()
    {
        return _addMessage;
    }


    /**
     * Cached after the first call; deleteAction clears it together with the list so the count is
     * rebuilt.
     */
    public String sectionTitle()
    {
		if (_sectionTitle == null)
			_sectionTitle = super.sectionHeadingTitleWithCount(sectionTitleMessage(), surveyList());

		return _sectionTitle;
    }

	/**
	 * On a database failure the error is logged and null is returned, which makes the matching isX
	 * test false.
	 */
	private LookupCode surveyCode()
	{
		if (_surveyCode == null) {
			try {
				_surveyCode = LookupCode.surveyCode(cvSession().defaultEditingContext());
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyManagement.surveyCode() Unable to fetch the surveyCode lookup code.");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			}
		}

		return _surveyCode;
	}
	
	private LookupCode userFormCode()
	{
		if (_userFormCode == null) {
			try {
				_userFormCode = LookupCode.userFormCode(cvSession().defaultEditingContext());
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyManagement.userFormCode() Unable to fetch the userFormCode lookup code.");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			}
		}

		return _userFormCode;
	}

	private LookupCode ratingCode()
	{
		if (_ratingCode == null) {
			try {
				_ratingCode = LookupCode.ratingCode(cvSession().defaultEditingContext());
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyManagement.ratingCode() Unable to fetch the ratingCode lookup code.");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			}
		}

		return _ratingCode;
	}

	private LookupCode newsLetterFormCode()
	{
		if (_newsLetterFormCode == null) {
			try {
				_newsLetterFormCode = LookupCode.newsLetterFormCode(cvSession().defaultEditingContext());
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyManagement.newsLetterFormCode() Unable to fetch the newsLetterForm lookup code.");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			}
		}

		return _newsLetterFormCode;
	}
	
    private LookupCode channelAlertFormCode()
    {
        if (_channelAlertFormCode == null) {
            try {
                _channelAlertFormCode = LookupCode.channelAlertFormCode(cvSession().defaultEditingContext());
            } catch (CVDatabaseException dbException) {
                dbException.appendLogInfo("SurveyManagement.channelAlertFormCode() Unable to fetch the channelAlertFormCode lookup code.");
                ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            }
        }

        return _channelAlertFormCode;
    }
   
    /**
     * If surveyCode() returned null, equals(null) is false by the equals contract, so the page
     * simply isn't treated as a survey.
     */
    public boolean isSurvey()
    {
        return _surveyType.equals(surveyCode());
    }


    public boolean isUserForm()
    {
        return _surveyType.equals(userFormCode());
    }
    
    public boolean isRating()
    {
        return _surveyType.equals(ratingCode());
    }

    public boolean isNewsLetterForm()
    {
        return _surveyType.equals(newsLetterFormCode());
    }
    
    public boolean isChannelAlertForm()
    {
        return _surveyType.equals(channelAlertFormCode());
    }
    
    /**
     * Computed once per _surveyType; a type matching no branch yields false. editAction and
     * questionsAction clear the flag to recompute for another type.
     */
    public boolean canEditSurvey()
	{ 
    	if(!hasProcessCanEdit) {
    		canEdit = false;
    		
    		if (isSurvey()) {
    			canEdit = CVSecurityProvider.authorize((CVSession)session(), _className, "canEditSurvey");
    		} else if (isUserForm() || isNewsLetterForm() || isChannelAlertForm()) {
    			canEdit = CVSecurityProvider.authorize((CVSession)session(), _className, "canEditUserForm");
    		} else if (isRating()) {
    			canEdit = CVSecurityProvider.authorize((CVSession)session(), _className, "canEditRatings");
    		}

    		hasProcessCanEdit = true;
    	}

		return canEdit;
	}

	public boolean canDeleteSurvey()
	{ 
    	if(!hasProcessCanDelete) {
    		canDelete = false;
    		
    		// Follows the same branches as canEditSurvey but checks the delete permission names.
    		if (isSurvey()) {
    			canDelete = CVSecurityProvider.authorize((CVSession)session(), _className, "canDeleteSurvey");
    		} else if (isUserForm() || isNewsLetterForm() || isChannelAlertForm()) {
    			canDelete = CVSecurityProvider.authorize((CVSession)session(), _className, "canDeleteUserForm");
    		} else if (isRating()) {
    			canDelete = CVSecurityProvider.authorize((CVSession)session(), _className, "canDeleteRatings");
    		}

    		hasProcessCanDelete = true;
    	}

		return canDelete;
	}

	/**
	 * Adding needs the same permission as editing.
	 */
	public boolean canAddSurvey()
	{ 
		return canEditSurvey();
	}

	/**
	 * Reads the current row, so it is only valid while survey is set; predefined ratings never
	 * allow question edits.
	 */
	public boolean canEditQuestions()
	{
		return canEditSurvey() && !(isDefaultRating());
	}

    /**
     * Flags reflect the page's _surveyType, not the wrapped row's type.
     */
    public void setBooleanTypeValuesForWrapper(SurveyWrapper wrapper)
    {
        wrapper.setIsSurvey(isSurvey());
        wrapper.setIsUserForm(isUserForm());
        wrapper.setIsRating(isRating());
        wrapper.setIsNewsLetterForm(isNewsLetterForm());
        wrapper.setIsChannelAlertForm(isChannelAlertForm());
    }


    // ACTION for adding a new survey
    public WOComponent addSurvey()
    {
        // Returns the rating editor or the survey editor; the result is always non-null on
        // success.
        WOComponent nextPage = null;
        
        // ratings are created on the rating edit page
        if (_surveyType != null && _surveyType.systemValue().trim().equals("RATING")) {
        	nextPage = pageWithName("IMRatingEdit");
        	((IMRatingEdit)nextPage).useRating(null);
        } else {
            // Local wrapper shadows the field; the new template starts with no survey and the
            // page's type, user and sites.
            SurveyWrapper wrapper = new SurveyWrapper(null, super.activeLocale());
            wrapper.setPreviousPageName("SurveyManagement");
            wrapper.setAllowedSitesForUser(allowedSites());
            wrapper.setCanEdit(canEditSurvey());
            wrapper.setCanDelete(canDeleteSurvey());
            wrapper.setSurveyType(_surveyType);
            wrapper.setUser(super.activeUser());
            nextPage = pageWithName("SurveyEdit");
            ((SurveyEdit)nextPage).useWrapper(wrapper);
        }
		return nextPage;

    }
    /**
     * Example: a rating with ratingType 3 is predefined and opens IMRatingEdit; ratingType 0 or
     * null goes to SurveyReview instead.
     */
    private boolean isDefaultRating() {
    	// a rating with a non-zero ratingType is a predefined one
    	return ((survey.isRating() && survey.ratingType() != null && survey.ratingType().intValue()!=0)?true:false);
    }
    
    
    // ACTION for editing an existing survey
	public WOComponent editAction()
	{
		WOComponent nextPage = null;

		
		// Predefined ratings bypass the wrapper and review page entirely.
		if (isDefaultRating()) { // is a default rating            
			nextPage = pageWithName("IMRatingEdit");			
			((IMRatingEdit)nextPage).useRating(survey);
		} else {
			SurveyWrapper wrapper = new SurveyWrapper(survey, super.activeLocale());
	
	        // The permission checks below are computed for the chosen row's type, and the page
	        // type and cached checks are restored afterwards.
	        LookupCode pageType = _surveyType;
	        // Clearing the flags forces the permission methods to re-evaluate for the row's type.
	        // Example: on the survey page a user-form row is listed too, so it is checked against
	        // canEditUserForm rather than canEditSurvey.
	        _surveyType = survey.surveyType();
	        hasProcessCanEdit = false;
	        hasProcessCanDelete = false;
	        wrapper.setPreviousPageName("SurveyManagement");    		
	        wrapper.setAllowedSitesForUser(allowedSites());
			wrapper.setCanEdit(canEditSurvey());
			wrapper.setCanDelete(canDeleteSurvey());
			// Restores the page type and clears the flags again so later rendering recomputes
			// permissions for the page, not the last row.
			_surveyType = pageType;
			hasProcessCanEdit = false;
			hasProcessCanDelete = false;
	    	
			nextPage = pageWithName("SurveyReview");		
			((SurveyReview)nextPage).useWrapper(wrapper);
		}
		return nextPage;
	}

	/**
	 * Opens the question list for the current row, with edit and delete rights computed for that
	 * row's type.
	 */
	public WOComponent questionsAction()
	{
		SurveyWrapper wrapper = new SurveyWrapper(survey, super.activeLocale());
	    
        LookupCode pageType = _surveyType;
        // Same temporary type swap as editAction, so the wrapper's rights follow the row.
        _surveyType = survey.surveyType();
        hasProcessCanEdit = false;
        hasProcessCanDelete = false;
        wrapper.setCanEdit(canEditSurvey());
        wrapper.setCanDelete(canDeleteSurvey());
        _surveyType = pageType;
        hasProcessCanEdit = false;
        hasProcessCanDelete = false;
        wrapper.setPreviousPageName("SurveyManagement");
        // Called after the page type is restored, so the type flags describe the page rather than
        // the row.
        setBooleanTypeValuesForWrapper(wrapper);

	    
	    
	    WOComponent nextPage = pageWithName("SurveyQuestionList");		
		((SurveyQuestionList)nextPage).useWrapper(wrapper);

		return nextPage;
	}

    /**
     * Looks the name up by row object in the cache first, filling the cache on a miss in the
     * active locale.
     */
    public String surveyName()
    {
        String localizedSurveyName = (String)_nameTable.get(survey);

        if (localizedSurveyName == null)
        {
            StringBuffer sb = new StringBuffer();

            sb.append(survey.name(super.activeLocale()));
            localizedSurveyName = sb.toString();
            _nameTable.put(survey, localizedSurveyName);
        }

        return localizedSurveyName;
    }

    /**
     * Fetched once from the session for the active user and shared by the list query and every
     * wrapper.
     */
    private NSArray allowedSites()
    {
        if (_allowedSites == null)
        {
            _allowedSites = super.cvSession().allowedSitesForActiveUser();
        }

        return _allowedSites;
    }
    	

    /**
     * On a database or other failure the error is logged and null is returned; since the cache
     * stays null, the next call retries the fetch.
     */
    public NSArray surveyList()
	{
		if (_surveyList == null)
		{
			NSArray sites = allowedSites();

			try {
                // Ratings are fetched for the active site alone, not the allowed site list.
                if (isRating())
                    _surveyList = Survey.ratingsForSiteInLocale(super.defaultEditingContext(), super.activeLocale(), super.activeSite());
                else
                {
                    NSMutableArray surveyTypes = new NSMutableArray();
                    // user forms, newsletters and channel alerts are listed together
					if (isUserForm() || isNewsLetterForm() || isChannelAlertForm() || isSurvey()  ) {
						surveyTypes.addObject(userFormCode());
						surveyTypes.addObject(newsLetterFormCode());
						surveyTypes.addObject(channelAlertFormCode());                        
					}
					if (isSurvey()) surveyTypes.addObject(_surveyType);

                    _surveyList = Survey.surveysAssignedToSitesInLocaleAndTypes(super.defaultEditingContext(), super.activeLocale(), sites, surveyTypes, false);
                }
            } catch (CVDatabaseException dbException)  {
                dbException.appendLogInfo("SurveyManagement.surveyList() unable to fetch survey list for sites: " + sites);
                ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            } catch (Throwable exception)  {
                ExceptionLogWriter.logException(exception, "SurveyManagement.surveyList() unable to fetch survey list for sites: " + sites);
            }
		}

		return _surveyList;
	}

	/**
	 * Uses the active site's children; with no active site the result stays null and is
	 * re-evaluated on every call.
	 */
	public NSArray siteList()
	{
		if (_siteList == null)
		{
			//  The site list should be restricted to the children of this site
			if (super.activeSite() != null)
				_siteList = super.activeSite().children();
			else
				_siteList = null;
		}

		return _siteList;
	}

	// the delete property boolean
	public boolean deleteSurvey()
	{
		return  _selectedObjects.containsObject(survey);
	}
	// setter for above
	public void setDeleteSurvey(boolean val)
	{
		if (val)
		{
			if (! _selectedObjects.containsObject(survey))
				_selectedObjects.addObject(survey);
		}
		else if (_selectedObjects.containsObject(survey))
			_selectedObjects.removeObject(survey);
	}
	/**
	 * Verify that a selection has been made.
	 */
	private boolean validateDeletion()
	{
		pageError = false;

		if (_selectedObjects == null || _selectedObjects.count() == 0)
			pageError = true;

		return ! pageError;
	}

    /**
     * With nothing selected, or if building the confirmation page fails, it returns null, which in
     * WebObjects redisplays the current page.
     */
    public WOComponent confirmDeletion()
    {
        WOComponent nextPage = null;

        if (validateDeletion())
        {
			try {
				nextPage = ((DeleteConfirmationPage)pageWithName("DeleteConfirmationPage"));
	            ((DeleteConfirmationPage)nextPage).useDeletableContentPage(this);
	            ((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(((CVSession)session()).getLocalizedResource("SURVEYMANAGEMENT_DELETE_MESSAGE"));
	        } catch (Throwable e) {
	        	ExceptionLogWriter.logException(e, "SurveyManagement.confirmDeletion()");
	        }
			
        }

        return nextPage;
    }

    /**
     * Deletes every selected row in the session editing context and saves once; any failure
     * reverts all pending deletions and returns a message page.
     */
    public WOComponent deleteAction()
    {
		WOComponent nextPage = null;
		EOEditingContext ec = cvSession().defaultEditingContext();

		Survey surveyToDeleteObject;
		
		try {
	        // need to find out which records were selected for deletion
	        if (_selectedObjects.count() > 0)
	        {
	        	// Counts down with the decrement inside the body. Example: with three rows
	        	// selected it reads indices 2, 1 and 0.
	        	for (int i = _selectedObjects.count(); i > 0;) {
	
	        		surveyToDeleteObject = (Survey) _selectedObjects.objectAtIndex(--i);
	
	        		// The deletion is logged while the row is still intact, before
	        		// prepareForDeletion and deleteObject.
	        		SurveyTemplateActivityLog.logDeleteSurveyTemplate(surveyToDeleteObject);

	        		surveyToDeleteObject.prepareForDeletion();
	        		ec.deleteObject(surveyToDeleteObject);
	        	}
	    	}
	    	
	    	
	    	ec.saveChanges();
			// Caches are cleared even though a new page is returned, so this instance won't show
			// stale data if reused.
			_surveyList = null;
			_sectionTitle = null;
			nextPage = pageWithName("SurveyManagement");
	        ((SurveyManagement)nextPage).setSurveyType(_surveyType);
	        ((SurveyManagement)nextPage).useWrapper(wrapper);
		}
        catch (CVDatabaseException dbException) {
            dbException.appendLogInfo("SurveyManagement.deleteAction(). Problem deleting Survey records for site " + super.activeSite());
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
            exceptionHandler.logException(cvSession().defaultEditingContext());

            // undo all deletions
            cvSession().defaultEditingContext().revert();

            nextPage = pageWithName("Message");
            // Delete exception ==> go to error page
            ((Message)nextPage).useTitle(exceptionHandler.resourceForKey("SURVEYLIST_DELETEACTION_TITLE", super.activeLocale()));
            ((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));

            // The back link returns to a fresh page configured with the same type and wrapper.
            WOComponent backPage = pageWithName("SurveyManagement");
            ((SurveyManagement)backPage).setSurveyType(_surveyType);
            ((SurveyManagement)backPage).useWrapper(wrapper);
            ((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("SURVEYLIST_DELETEACTION_BACKTEXT", super.activeLocale()), backPage);
        }
		catch (Throwable exception) {
			// Other failures are wrapped so the same handler can log them and build a user
			// message.
			CVDatabaseException dbException = new CVDatabaseException(exception);

			dbException.appendLogInfo("SurveyManagement.deleteAction(). Problem deleting Survey records for site " + super.activeSite());
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
            exceptionHandler.logException(cvSession().defaultEditingContext());

            // undo all deletions
            cvSession().defaultEditingContext().revert();

            nextPage = pageWithName("Message");
            // Delete exception ==> go to error page
            ((Message)nextPage).useTitle(exceptionHandler.resourceForKey("SURVEYLIST_DELETEACTION_TITLE", super.activeLocale()));
            ((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));

            WOComponent backPage = pageWithName("SurveyManagement");
            ((SurveyManagement)backPage).setSurveyType(_surveyType);
            ((SurveyManagement)backPage).useWrapper(wrapper);
            ((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("SURVEYLIST_DELETEACTION_BACKTEXT", super.activeLocale()), backPage);
        }

		return nextPage;
    }

    /**
     *	This is called when the form is submitted
     */
    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;

        if (actionChoice != null)
        {
            if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION"))
                nextPage = confirmDeletion();
            else if (actionChoice.trim().toUpperCase().equals("ADDSURVEY"))
                nextPage = addSurvey();
        }

        return nextPage;
    }

    public WOComponent listResponses() {
    	// Opens the results list for the current row in the active locale.
    	ResultList nextPage = (ResultList)pageWithName("ResultList");
    	nextPage.selectedLocale = activeLocale();
    	nextPage.setSurvey(survey, activeLocale());
        return nextPage;
    }
    
    public WOComponent addResponse() {
    	ResultList nextPage = (ResultList)pageWithName("ResultList");
    	nextPage.setSurvey(survey);
    	// Lets the results page build the add-response page for the current row.
    	return nextPage.addAction();
    }
    
    public WOComponent findResponses() {
		WOComponent nextPage = null;

		// Opens the result search page scoped to the current row.
		nextPage = (DataFormResultsFind)pageWithName("DataFormResultsFind");
		((DataFormResultsFind)nextPage).setSurvey(survey);

        return nextPage;
    }

    
    /**
     * Admins and site admins always see results; for others a lookup failure is logged and treated
     * as no access.
     */
    public boolean canViewResults() {
    	boolean result = false; 
    	if (super.cvSession().isSuperUserOrAdminOrSiteAdmin()) {
    		result = true;
    	} else {
    		try {
				result = survey.userCanView(super.activeUser());
			} catch (CVDatabaseException e) {
				ExceptionLogWriter.logException(e, "SurveyManagement.canViewResults()");
			}
    	}
    	return result;
    }
    /**
     * Same rule as canViewResults, but checks modify rights on the current row.
     */
    public boolean canAddResult() {
    	boolean result = false;
    	if (super.cvSession().isSuperUserOrAdminOrSiteAdmin()) {
    		result = true;
    	} else {
    		try {
				result = survey.userCanModify(super.activeUser());
			} catch (CVDatabaseException e) {
				ExceptionLogWriter.logException(e, "SurveyManagement.canAddResult()");
			}
    	}
    	return result;
    }
    

}
