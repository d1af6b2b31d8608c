/*
 * Backs the admin collaboration navigation bar. Its boolean methods decide which links a user
 * sees, and its action methods build and return the page each link opens. Most permission checks
 * call CVSecurityProvider.authorize with the session, this class's name and the method's own name
 * as a string; the message board and recommendation checks defer to AdminBasePage instead. Survey,
 * user form, rating and newsletter form lists all open the same SurveyManagement page, told apart
 * only by the LookupCode passed to setSurveyType. Newsletters and channel alerts likewise share
 * NewsLetterManagement and NewsLetterEdit and are split by a boolean flag.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.LookupCode;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.discussion.DiscussionWrapper;
import com.renrevia.services.wrappers.NewsLetterWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/*
***************************************************************************
* Class Name		: CollaborationNavBar.java							  *
* ------------------------------------------------------------------------*
* Purpose 	: 	Acts as a connector for the Collaboration Wrapper page	  *
***************************************************************************
*/

public class CollaborationNavBar extends AdminBasePage {
	/**
	 * Resource name passed to every authorize call here; together with the literal action string
	 * it forms the permission key, so renaming this class or a check method does not change which
	 * permission is consulted.
	 */
	private static final String _className="CollaborationNavBar";
    
    public CollaborationNavBar(WOContext context) 
	{
        super(context);
    }

// Message Board features 
	@Override
	public boolean canViewMessageBoard() 
	{
		// Forwards unchanged to AdminBasePage, so message board visibility is decided there and
		// not by an authorize key of this class.
		return super.canViewMessageBoard();
	}
	
	@Override
	public boolean canModifyMessageBoard()
	{
		return super.canModifyMessageBoard();
	}

	/**
	 * Opens MessageBoardTopicEdit with a new topic in the discussion channel, fetched through the
	 * session's default editing context. Any Throwable, including a failed cast or fetch, is
	 * logged and swallowed, and the page is still returned, possibly with no topic started.
	 */
	public WOComponent addNewTopic()
	{
		WOComponent nextPage= pageWithName("MessageBoardTopicEdit");
		try {
			((MessageBoardTopicEdit)(nextPage)).
			newTopic( ContentChannel.discussion(cvSession().defaultEditingContext()));
		} catch (Throwable exception) { 
			ExceptionLogWriter.logException(exception,
			" CollaborationNavBar.addNewTopic() Unable to fetch discussion ContentChannel from the data base");
    	}
		return nextPage;
	}
	

// FAQ features 
	public boolean canViewFAQ() 
	{
		return  CVSecurityProvider.authorize((CVSession)session(),_className,"canViewFAQ");
	}

	public boolean canModifyFAQ()
	{
		return  CVSecurityProvider.authorize((CVSession)session(),_className,"canModifyFAQ");
	}

	/**
	 * Uses the same page component as addNewTopic and differs only in the channel, here the FAQ
	 * topic channel, so FAQ topics are edited with the message board editor.
	 */
	public WOComponent addNewFaqTopic()
	{
		WOComponent nextPage= pageWithName("MessageBoardTopicEdit");
		try {
			((MessageBoardTopicEdit)(nextPage)).
			newTopic( ContentChannel.faqTopic(cvSession().defaultEditingContext()));
		} catch (Throwable exception) { 
			ExceptionLogWriter.logException(exception,
			" CollaborationNavBar.addNewFaqTopic() Unable to fetch faqTopic ContentChannel from the data base");
    	}
		return nextPage;
	}

// Survey features	
	public boolean canViewSurveys() 
	{
	    return CVSecurityProvider.authorize((CVSession)session(),_className,"canViewSurveys");
	}
	

	public boolean canAddSurveys()
	{
		return CVSecurityProvider.authorize((CVSession)session(),_className,"canAddSurveys");
	}

	/**
	 * Opens the SurveyManagement list typed with the survey lookup code. A CVDatabaseException
	 * gets this method's context appended before logging; any other Throwable is first wrapped in
	 * a CVDatabaseException, so both paths log in the same form.
	 */
	public WOComponent goToSurveyList()
	{
		WOComponent nextPage= null;
		// In case of exception, no page is returned.
		try {
			nextPage= (SurveyManagement)pageWithName("SurveyManagement");
			((SurveyManagement)(nextPage)).setSurveyType(LookupCode.surveyCode(cvSession().defaultEditingContext()));
		}
		catch ( CVDatabaseException dbException) { 
			dbException.appendLogInfo("CollaborationNavBar.goToSurveyList() Problem fetching the survey type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
    	}
		catch (Throwable thrownCondition) { 
			CVDatabaseException dbException= new CVDatabaseException(thrownCondition);
			dbException.appendLogInfo("CollaborationNavBar.goToSurveyList() Problem fetching the survey type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
    	}
		return nextPage;
	}
	
	/**
	 * Configures SurveyManagement for surveys exactly as goToSurveyList does, then returns
	 * whatever its addSurvey() yields rather than the list page itself. Both catch blocks log and
	 * return null.
	 */
	public WOComponent addSurvey()
	{
        WOComponent nextPage=null;
		// In case of exception, no page is returned.
		try {
			nextPage=(SurveyManagement)pageWithName("SurveyManagement");
			((SurveyManagement)(nextPage)).setSurveyType(LookupCode.surveyCode(cvSession().defaultEditingContext()));
			return ((SurveyManagement)(nextPage)).addSurvey();
		}
		catch ( CVDatabaseException dbException) { 
			dbException.appendLogInfo("CollaborationNavBar.addSurvey() Problem fetching the survey type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			return null;
    	}
		catch (Throwable thrownCondition) { 
			CVDatabaseException dbException= new CVDatabaseException(thrownCondition);
			dbException.appendLogInfo("CollaborationNavBar.addSurvey() Problem fetching the survey type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			return null;
    	}
	}
			
   // UserForms feature	
	public boolean canViewUserForms() 
	{
	    return CVSecurityProvider.authorize((CVSession)session(),_className,"canViewUserForms");
	}

	public boolean canAddUserForms()
	{
		return CVSecurityProvider.authorize((CVSession)session(),_className,"canAddUserForms");
	}

	/**
	 * User form counterpart of goToSurveyList: the same flow and error handling, but the page is
	 * typed with LookupCode.userFormCode.
	 */
	public WOComponent goToUserFormList()
	{
		WOComponent nextPage= null;
		// In case of exception, no page is returned.
		try {
			nextPage= (SurveyManagement)pageWithName("SurveyManagement");
			((SurveyManagement)(nextPage)).setSurveyType(LookupCode.userFormCode(cvSession().defaultEditingContext()));
		}
		catch ( CVDatabaseException dbException) { 
			dbException.appendLogInfo("CollaborationNavBar.goToUSerFormList() Problem fetching the userForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
    	}
		catch (Throwable thrownCondition) { 
			CVDatabaseException dbException= new CVDatabaseException(thrownCondition);
			dbException.appendLogInfo("CollaborationNavBar.goToUSerFormList() Problem fetching the userForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
    	}
		return nextPage;
	}
	
	/**
	 * Mirrors addSurvey with the user form lookup code and returns null after logging on any
	 * failure.
	 */
	public WOComponent addUserForm()
	{
        WOComponent nextPage=null;
		// In case of exception, no page is returned.
		try {
			nextPage=(SurveyManagement)pageWithName("SurveyManagement");
			((SurveyManagement)(nextPage)).setSurveyType(LookupCode.userFormCode(cvSession().defaultEditingContext()));
			return ((SurveyManagement)(nextPage)).addSurvey();
		}
		catch ( CVDatabaseException dbException) { 
			dbException.appendLogInfo("CollaborationNavBar.addUserForm() Problem fetching the userForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			return null;
    	}
		catch (Throwable thrownCondition) { 
			CVDatabaseException dbException= new CVDatabaseException(thrownCondition);
			dbException.appendLogInfo("CollaborationNavBar.addUserForm() Problem fetching the userForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			return null;
    	}
	}

     // Ratings features	
	public boolean canViewRatings() 
	{
	    return CVSecurityProvider.authorize((CVSession)session(),_className,"canViewRatings");
	}
	

	public boolean canAddRatings()
	{
		return CVSecurityProvider.authorize((CVSession)session(),_className,"canAddRatings");
	}

	/**
	 * Ratings counterpart of goToSurveyList, typed with LookupCode.ratingCode; adding a rating
	 * does not go through SurveyManagement, see addRating.
	 */
	public WOComponent goToRatingsList()
	{
		WOComponent nextPage= null;
		// In case of exception, no page is returned.
		try {
			nextPage= (SurveyManagement)pageWithName("SurveyManagement");
			((SurveyManagement)(nextPage)).setSurveyType(LookupCode.ratingCode(cvSession().defaultEditingContext()));
		}
		catch ( CVDatabaseException dbException) { 
			dbException.appendLogInfo("CollaborationNavBar.goToRatingsList() Problem fetching the ratingCode type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
    	}
		catch (Throwable thrownCondition) { 
			CVDatabaseException dbException= new CVDatabaseException(thrownCondition);
			dbException.appendLogInfo("CollaborationNavBar.goToRatingsList() Problem fetching the ratingCode type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
    	}
		return nextPage;
	}
	
	public WOComponent addRating()
	{
        WOComponent nextPage=null;
		
		// Unlike the other add actions, there is no lookup and no try block: useRating(null) is
		// called directly on IMRatingEdit, so a failed cast or call propagates to the caller
		// instead of being logged.
		nextPage= pageWithName("IMRatingEdit");
		((IMRatingEdit)(nextPage)).useRating(null);
		
		
		return nextPage;
	}

// News Letter Features	
	public boolean canViewNewsLetters()
	{	boolean _canView= CVSecurityProvider.authorize((CVSession)session(),_className,"canViewNewsLetters");
		// Visibility needs both the permission and a non-empty list, and the full
		// NewsLetterManagement page is built through goToNewsLetterList on each call just to count
		// its entries. For example, an authorized user with zero newsletters gets false, as does
		// one whose list page returns a null list.
		if (_canView) 
		{	
			NewsLetterManagement newsLetterList= (NewsLetterManagement)goToNewsLetterList();
			if (newsLetterList==null||newsLetterList.newsLetterList()==null||newsLetterList.newsLetterList().count()==0) 
				_canView=false;
		}
	    return _canView;
	}
	
	public boolean canModifyNewsLetters()
	{
		return CVSecurityProvider.authorize((CVSession)session(),_className,"canModifyNewsLetters");
	}

	public WOComponent goToNewsLetterList()
	{
		NewsLetterManagement nextPage= (NewsLetterManagement)pageWithName("NewsLetterManagement");
        // NewsLetterManagement serves both lists; false here selects newsletters, while
        // goToChannelAlertList passes true.
        nextPage.initValues(false);
		return nextPage;
	}

	public WOComponent addNewsLetter()
	{
		// Builds a wrapper whose first argument is null, scoped to the session's active locale and
		// site, and hands it to NewsLetterEdit; addChannelAlert differs only by setting the
		// channel-alert flag.
		NewsLetterWrapper wrapper= new NewsLetterWrapper(null, ((CVSession)session()).activeLocale(), ((CVSession)session()).activeSite());
		NewsLetterEdit nextPage= (NewsLetterEdit)pageWithName("NewsLetterEdit");
        nextPage.useWrapper(wrapper);
		return nextPage;
	}

	
// NewsLetter Forms (Registration features)
	public boolean canViewNewsLetterForms() 
	{
	    return CVSecurityProvider.authorize((CVSession)session(),_className,"canViewNewsLetterForms");
	}

	public boolean canModifyNewsLetterForms()
	{
		return CVSecurityProvider.authorize((CVSession)session(),_className,"canModifyNewsLetterForms");
	}

	/**
	 * Newsletter registration form list: the same SurveyManagement page and error handling as
	 * goToSurveyList, typed with LookupCode.newsLetterFormCode.
	 */
	public  WOComponent goToNewsLetterFormList()
	{
		WOComponent nextPage= null;
		// In case of exception, no page is returned.
		try {
			nextPage= (SurveyManagement)pageWithName("SurveyManagement");
			((SurveyManagement)(nextPage)).setSurveyType(LookupCode.newsLetterFormCode(cvSession().defaultEditingContext()));
		}
		catch ( CVDatabaseException dbException) { 
			dbException.appendLogInfo("CollaborationNavBar.goToNewsLetterFormList() Problem fetching the newsLetterForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
    	}
		catch (Throwable thrownCondition) { 
			CVDatabaseException dbException= new CVDatabaseException(thrownCondition);
			dbException.appendLogInfo("CollaborationNavBar.goToNewsLetterFormList() Problem fetching the newsLetterForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
    	}
		return nextPage;
	}
	
	/**
	 * Mirrors addSurvey with the newsletter form lookup code, returning the page from addSurvey()
	 * or null after logging.
	 */
	public WOComponent addNewsLetterForm()
	{
		
        WOComponent nextPage=null;
		// In case of exception, no page is returned.
		try {
			nextPage=(SurveyManagement)pageWithName("SurveyManagement");
			((SurveyManagement)(nextPage)).setSurveyType(LookupCode.newsLetterFormCode(cvSession().defaultEditingContext()));
			return ((SurveyManagement)(nextPage)).addSurvey();
		}
		catch ( CVDatabaseException dbException) { 
			dbException.appendLogInfo("CollaborationNavBar.addNewsLetterForm() Problem fetching the newsLetterForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			return null;
    	}
		catch (Throwable thrownCondition) { 
			CVDatabaseException dbException= new CVDatabaseException(thrownCondition);
			dbException.appendLogInfo("CollaborationNavBar.addNewsLetterForm() Problem fetching the newsLetterForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			return null;
    	}
	}

//AlertLetter Features
	public boolean canViewChannelAlerts()
	{
		// Same rule as canViewNewsLetters, applied to the channel alert list: permission alone is
		// not enough if the list built by goToChannelAlertList is null or empty.
		boolean _canView= CVSecurityProvider.authorize((CVSession)session(),_className,"canViewChannelAlerts");
		if (_canView) 
		{
			NewsLetterManagement alertList= (NewsLetterManagement)goToChannelAlertList();
			if (alertList==null||alertList.newsLetterList()==null||alertList.newsLetterList().count()==0) 
				_canView=false;
		}
	    return _canView;
	}

	public boolean canModifyChannelAlerts()
	{
		return CVSecurityProvider.authorize((CVSession)session(),_className,"canModifyChannelAlerts");
	}

	public WOComponent goToChannelAlertList()
	{
		NewsLetterManagement nextPage= (NewsLetterManagement)pageWithName("NewsLetterManagement");
        nextPage.initValues(true);
		return nextPage;
	}

	public WOComponent addChannelAlert()
	{
		NewsLetterWrapper wrapper= new NewsLetterWrapper(null, ((CVSession)session()).activeLocale(), ((CVSession)session()).activeSite());
		// This flag is the only step that sets a new channel alert apart from a new newsletter in
		// addNewsLetter.
		wrapper.setIsChannelAlert(true);
		NewsLetterEdit nextPage= (NewsLetterEdit)pageWithName("NewsLetterEdit");
        nextPage.useWrapper(wrapper);
		return nextPage;
	}

	
//	Recommended IM Content Features

	@Override
	public boolean canViewRecommendations()
	{
		// Forwards to AdminBasePage, like the message board checks.
		return super.canViewRecommendations();
	}
	@Override
	public boolean canModifyRecommendations()
	{
		return super.canModifyRecommendations();
	}
	
	
	public WOComponent addRecommendation()
	{
	    RecommendedEdit nextPage=(RecommendedEdit)pageWithName("RecommendedEdit");
	    // addRecommendation() is invoked on the edit page before it is returned, whereas
	    // findRecommendations and listDiscussionBoards return their pages with no setup.
	    nextPage.addRecommendation();
	    return nextPage;
	}

	public WOComponent findRecommendations()
	{
	    RecommendedFind nextPage=(RecommendedFind)pageWithName("RecommendedFind");
	    return nextPage;
	}

	public WOComponent listRecommendations()
	{
	    RecommendedList nextPage=(RecommendedList)pageWithName("RecommendedList");
	    // init() is invoked before the list page is returned; it is the only setup this page
	    // receives here.
	    nextPage.init();
	    return nextPage;
	}

	public WOComponent listDiscussionBoards()
	{
	    IMDiscussionList nextPage = (IMDiscussionList)pageWithName("IMDiscussionList");
	    return nextPage;
	}

	public WOComponent addDiscussionBoards()
	{
	    IMDiscussionEdit nextPage =(IMDiscussionEdit)pageWithName("IMDiscussionEdit");
	    // A new DiscussionWrapper built with no arguments is handed to IMDiscussionEdit, in the
	    // same way addNewsLetter hands a fresh wrapper to NewsLetterEdit.
	    DiscussionWrapper wrapper=new DiscussionWrapper();
	    nextPage.useWrapper(wrapper);
	    return nextPage;
	}
}
