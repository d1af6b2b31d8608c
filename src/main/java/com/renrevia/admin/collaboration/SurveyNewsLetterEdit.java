package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.NewsLetter;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SurveyWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSet;

/**
 *  This class allows the Survey Owner to select the News Letters that should be 
 *  associated with the Survey.
 *
 */
public class SurveyNewsLetterEdit extends AdminBasePage implements INavigationForm
{
    /**
     * wrapper associated with this page - should be a SurveyWrapper.
     */
    public SurveyWrapper wrapper = null;
    /**
     * array of News Letters for which the user can select to associate with this Survey.
     */
    private NSArray _availableNewsLetters = null;
    /**
     * News Letter currently being processed in the display loop on this page.
     */
    public NewsLetter currentNewsLetter = null;
    /**
     * define if a page error occurred processing the page.
     */
    public boolean pageError = false;
    /**
     * title for the page.
     */
    public String pageTitle = null;
    /**
     * label for section title.
     */
    public String sectionTitle = null;
    /**
     * label for no records found.
     */
    public String noRecordsFoundLabel = null;
    /**
     * label for save changes button.
     */
    public String saveChangesLabel = null;

    /**
     * Standard Constructor for WOComponent
     * @param context aContext
     */
    public SurveyNewsLetterEdit( WOContext context )
    {
        super( context );
    }

    /**
     * used to obtain the wrappered object to be edited on this page
     * 
     * @param aWrapper - the wrapper associated with the current application state
     */
    public void useWrapper( EOBaseWrapper aWrapper )
    {
        if ( aWrapper instanceof SurveyWrapper )
        {
            wrapper = ( SurveyWrapper ) aWrapper;
        }
        initValues();
    }

    /**
     * This method will initialize values like page title, label names etc.
     */
    public void initValues()
    {
        // The four labels hold resource keys, not display text. Channel alert forms get their own
        // set; every other survey gets the newsletter set.
        if ( wrapper.isChannelAlertForm() )
        {
            pageTitle = "SURVEYNEWSLETTEREDIT_CHANNELALERT_TITLE_LABEL";
            sectionTitle = "SURVEYNEWSLETTEREDIT_CHANNELALERT_SECTIONTITLE_LABEL";
            noRecordsFoundLabel = "SURVEYNEWSLETTEREDIT_NO_CHANNELALERTS_LABEL";
            saveChangesLabel = "SURVEYNEWSLETTEREDIT_CHANNELALERT_SAVE_CHANGES_LABEL";
        }
        else
        {
            pageTitle = "SURVEYNEWSLETTEREDIT_NEWSLETTER_TITLE_LABEL";
            sectionTitle = "SURVEYNEWSLETTEREDIT_NEWSLETTER_SECTIONTITLE_LABEL";
            noRecordsFoundLabel = "SURVEYNEWSLETTEREDIT_NO_NEWSLETTERS_LABEL";
            saveChangesLabel = "SURVEYNEWSLETTEREDIT_SAVE_CHANGES_LABEL";
        }
    }

    /**
     * Return the array of News Letters available for this survey.  These are the
     * News Letters assigned to the sites that are both assigned to the survey and
     * allowed for the user (including the child sites of the allowed sites).
     *
     * @return array of available News Letters
     */
    public NSArray availableNewsLetters()
    {
        // The list is built once per page instance and then cached. With no wrapper, or after a
        // failed fetch, this returns null. A failed fetch leaves the cache empty, so the next call
        // tries again.
        if ( _availableNewsLetters == null && wrapper != null )
        {
            try
            {
                NSSet surveySites = null;
                // A survey with no assigned sites yields an empty set, so the intersection and the
                // list of news letters both come out empty.
                if ( wrapper.assignedSites() != null )
                    surveySites = new NSSet( wrapper.assignedSites() );
                else
                    surveySites = new NSSet();
                NSMutableSet userAllowedSites = null;
                NSArray<Site> allowedSite = wrapper.allowedSitesForUser();
                if ( allowedSite != null )
                {
                    userAllowedSites = new NSMutableSet();
                    int allowedSiteCount = allowedSite.count();
                    for ( int i = 0; i < allowedSiteCount; i++ )
                    {
                        Site site = allowedSite.objectAtIndex( i );
                        // A site already in the set, whether listed twice or reached as a child of
                        // an earlier site, is skipped together with its children, so each site is
                        // added only once.
                        if ( !userAllowedSites.containsObject( site ) )
                        {
                            userAllowedSites.addObject( site );
                            userAllowedSites.addObjectsFromArray( site.allChildren() );
                        }
                    }
                }
                else
                    userAllowedSites = new NSMutableSet();
                // Only sites that are both assigned to the survey and reachable by the user count.
                // Example: survey sites {A, C, D} and a user allowed A, whose child is C, give {A,
                // C}.
                NSSet intersectionSet = surveySites.setByIntersectingSet( userAllowedSites );
                NSArray sitesToUse = intersectionSet.allObjects();
                if ( wrapper.isChannelAlertForm() )
                    _availableNewsLetters = NewsLetter.channelAlertsAssignedToSitesInLocale( super.defaultEditingContext(), super.activeLocale(), sitesToUse, true );
                else
                    _availableNewsLetters = NewsLetter.newsLettersAssignedToSitesInLocale( super.defaultEditingContext(), super.activeLocale(), sitesToUse, true );
                // The wrapper receives the same list that the page shows.
                wrapper.setAllowedNewsLetters( _availableNewsLetters );
            } catch ( CVDatabaseException exception )
            {
                ExceptionLogWriter.logException( exception, "SurveyNewsLetterEdit.availableNewsLetters() problem fetching available news letters" );
            }
        }
        return _availableNewsLetters;
    }

    /**
     * Return the display name of the News letter currently being iterated on
     * in the page. The News letter will be returned in the active locale.
     *
     * @return name for the currentNewsLetter
     */
    public String newsLetterName()
    {
        // currentNewsLetter must be set before this is called. The name is given in the session's
        // active locale.
        return currentNewsLetter.displayName( ((CVSession)session()).activeLocale() );
    }

    /**
     * Action for page to save changes made to News Letters assigned to the Survey.
     * modifications are performed on the wrapper - this methods simpley does the
     * actual DB save of records and determines the next page to be displayed.
     *
     * @return next Page for site
     */
    public WOComponent saveAction()
    {
        WOComponent nextPage = null;
        try
        {
            // The wrapper first applies the selection to the session editing context, and only
            // saveChanges commits it, so these two calls must stay in this order.
            wrapper.doSaveNewsLetters( cvSession().defaultEditingContext() );
            cvSession().defaultEditingContext().saveChanges();
            // The wrapper is handed on only when the previous page accepts one.
            nextPage = pageWithName( wrapper.previousPageName() );
            if ( nextPage instanceof IWrappedBasePage )
                ( ( IWrappedBasePage ) nextPage ).useWrapper( wrapper );
        } catch ( Throwable thrownCondition )
        {
            // define the exception to include any details that I know now.
            CVDatabaseException exception = new CVDatabaseException( thrownCondition );
            exception.appendLogInfo( "SurveyNewsLetterEdit.saveAction() unable to assign newsLetters to survey." );
            ExceptionLogWriter.logException( exception, exception.loggedInfo() );
            ExceptionHandler exceptionHandler = new ExceptionHandler( exception );
            exceptionHandler.logException( cvSession().defaultEditingContext() );
            // Discard the unsaved changes so the shared session editing context does not carry a
            // failed edit into later saves.
            cvSession().defaultEditingContext().revert();
            nextPage = pageWithName( "Message" );
            ( ( Message ) nextPage ).useTitle( exceptionHandler.resourceForKey( "SURVEYNEWSLERTTEREDIT_SAVE_TITLE", ( ( CVSession ) session() ).activeLocale() ) );
            ( ( Message ) nextPage ).useMessage( exceptionHandler.userMessage( ( ( CVSession ) session() ).activeLocale() ) );
            // The error page links to the survey management page rather than the previous page,
            // and carries the same wrapper.
            SurveyManagement returnPage = ( SurveyManagement ) pageWithName( "SurveyManagement" );
            returnPage.useWrapper( wrapper );
            ( ( Message ) nextPage ).useHyperlinkData( exceptionHandler.resourceForKey( "RETURN_TO_SURVEY_HOME", ( ( CVSession ) session() ).activeLocale() ), returnPage );
        }
        return nextPage;
    }

    /**
     * Action for page to cancel changes made to News Letters assigned to the Survey.
     * This method simply returns the user to the page which started this for the
     * survey in question.
     *
     * @return next Page for site
     */
    public WOComponent cancelAction()
    {
        WOComponent nextPage = null;
        try
        {
            nextPage = pageWithName( wrapper.previousPageName() );
            if ( nextPage instanceof IWrappedBasePage )
                ( ( IWrappedBasePage ) nextPage ).useWrapper( wrapper );
        } catch ( Throwable exception )
        {
            // On failure the error is logged and null is returned.
            ExceptionLogWriter.logException( exception, "SurveyNewsLetterEdit.cancelAction() Unable to Return to Previous page " + "with name: " + wrapper.previousPageName() );
        }
        return nextPage;
    }

    /**
     * Entry point for all action events.
     * 
     * @return next page
     */
    public WOComponent processForm( String actionChoice )
    {
        WOComponent nextPage = null;
        if ( actionChoice != null )
        {
            // Matching trims and ignores case, so " saveAction " selects save. Any other choice,
            // or null, returns null.
            if ( actionChoice.trim().toUpperCase().equals( "SAVEACTION" ) )
            {
                nextPage = saveAction();
            }
            else if ( actionChoice.trim().toUpperCase().equals( "CANCELACTION" ) )
            {
                nextPage = cancelAction();
            }
        }
        return nextPage;
    }
}
