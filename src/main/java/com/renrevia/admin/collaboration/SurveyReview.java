/*
 * Admin review page for one survey-type form: a survey, a user form, a newsletter or channel alert
 * form, or a rating. The SurveyWrapper passed to useWrapper drives almost every method (title key,
 * status, publishing, dates and navigation), so useWrapper must run before the page renders.
 * Question, answer and site display strings are built once each and cached in one shared table
 * keyed by the object they describe. Actions either change the published flag through the
 * session's default editing context or hand the same wrapper to the question list, edit,
 * newsletter assignment or management page.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.NewsLetter;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SurveyAnswerWrapper;
import com.renrevia.services.wrappers.SurveyQuestionWrapper;
import com.renrevia.services.wrappers.SurveyWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSTimestamp;

import java.util.Hashtable;

public class SurveyReview extends AdminBasePage implements INavigationForm, IWrappedBasePage
{
	public SurveyWrapper surveyWrapper = null;
	/**
	 * Current question and answer read by questionString and answerString; each must be set before
	 * that method is called.
	 */
	public SurveyQuestionWrapper questionWrapper = null;
	public SurveyAnswerWrapper answerWrapper = null;
	/**
	 * Cache of display strings for questionString, answerString and siteName, keyed by the wrapper
	 * or Site object itself, so each string is built once per object for the life of this page.
	 */
	private Hashtable _nameTable = new Hashtable();
	public Site site = null;
	
	/**
	 * Cache for userName; it stays null until a survey user is available.
	 */
	public String _userName = null;
	
	public NewsLetter currentNewsLetter = null;
	public String newsLetterLabel = null; //need to set this when user uses incoming wrapper.

    public SurveyReview(WOContext context)
    {
        super(context);
    }
	
    /**
     * A wrapper that is not a SurveyWrapper leaves the current surveyWrapper unchanged. The
     * newsletter label is picked from the form kind: newsletter forms get one key, channel alert
     * forms another, and other forms leave it as it was.
     */
    public void useWrapper (EOBaseWrapper wrapperToUse)
	{
		if (wrapperToUse instanceof SurveyWrapper)
		{
			surveyWrapper = (SurveyWrapper) wrapperToUse; 
		}
		
		//set newsLetter label here
		
		if (surveyWrapper.isNewsLetterForm())
		{
			this.newsLetterLabel = "SITE_WIDE_NEWSLTETTERS_LABEL";
		}
		else if (surveyWrapper.isChannelAlertForm())
		{
			this.newsLetterLabel = "SITE_WIDE_CHANNEL_ALERTS";
		}
	}//end useWrapper method
	
	
	public String userName()
	{
		// Only a successful build is cached, so while the wrapper or its user is null this returns
		// null and retries on the next call; for example, a user with first name Ann and last name
		// Lee gives "Ann Lee".
		if (_userName == null)
		{
			if (surveyWrapper != null &&surveyWrapper.user() != null)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(surveyWrapper.user().firstName());
				sb.append(" ");
				sb.append(surveyWrapper.user().lastName());
				
				_userName = sb.toString();
			}
		} 
		return _userName;
	}
	
	public String dataFormType()
	{
		String result = "";
		// Any failure while looking up the localized type name is logged, and the empty string is
		// returned.
		try
		{
			result = surveyWrapper.surveyType().name(super.activeLocale());
		}
		catch (Exception exception)
		{
			ExceptionLogWriter.logException(exception, "SurveyReview.dataFormType() problem generating survey type string");
		}
		return result;
	}
	
	//Only show the news letter link for news letter and channel alert forms.
	public boolean showNewsLetterLink()
	{
		return (surveyWrapper.isChannelAlertForm()|| surveyWrapper.isNewsLetterForm());
	}
	
	public String pageTitle()
	{
		// This returns a resource key, not localized text. The checks run in order: surveys first,
		// then user, newsletter and channel alert forms, which share one title, then ratings. Any
		// other kind gets the empty string.
		String result = "";
		if (surveyWrapper.isSurvey())
		{
			result = "SURVEYREVIEW_PAGE_TITLE_LABEL";
		}
		else if (surveyWrapper.isUserForm() || surveyWrapper.isNewsLetterForm() || surveyWrapper.isChannelAlertForm())
		{
			result = "SURVEYREVIEW_USERFORM_PAGE_TITLE_LABEL";
		}
		else if (surveyWrapper.isRating())
		{
			result = "SURVEYREVIEW_RATING_PAGE_TITLE_LABEL";
		}
		return result;
	}
	
	public boolean canEditSurveys()
	{
		return surveyWrapper.canEdit(); 
	}

    public String questionString()
    {

        // If building the string fails, nothing is cached and null is returned, so the next call
        // tries again; for example, sort order 3, text "Age" and a type named "Text" give "3.
        // Age(Text)", with no space before the parenthesis.
        String localizedQuestionString = (String) _nameTable.get(questionWrapper);
        if (localizedQuestionString == null)
        {
            try
            {
                StringBuffer sb = new StringBuffer();
                sb.append(questionWrapper.sortOrder());
                sb.append(". ");
                sb.append(questionWrapper.questionText());
                sb.append("(");
                sb.append(questionWrapper.questionType().name(((CVSession) session()).activeLocale()));
				sb.append(")");

                localizedQuestionString = sb.toString();
                _nameTable.put(questionWrapper, localizedQuestionString);
            }
            catch (Throwable exception)
            {
                ExceptionLogWriter.logException(exception, "SurveyReview.questionString() problem generating question string for questionWrapper:  " + questionWrapper);
            }

        }
        return localizedQuestionString;
    }
	
	public String answerString()
	{

        String localizedAnswerString = (String) _nameTable.get(answerWrapper);
        if (localizedAnswerString == null)
        {
		  	try
		  	{
			  StringBuffer sb = new StringBuffer();
			  sb.append(answerWrapper.sortOrder());
			  sb.append(". ");
	  
			  // A null or empty answer text is shown as the localized blank label, so an empty
			  // answer with sort order 2 reads "2. " followed by that label.
			  if (answerWrapper.answerText() != null && answerWrapper.answerText().length() > 0)
			  {
					sb.append(answerWrapper.answerText());
			  }
			  else
			  {
					  sb.append(super.getLocalizedResource("SITE_WIDE_BLANK_LABEL"));
			  }
			  
              localizedAnswerString = sb.toString();
			  _nameTable.put(answerWrapper, localizedAnswerString);
		  	}
		catch (Throwable exception)
		{
				ExceptionLogWriter.logException(exception, "SurveyReview.answerString() problem generating answer string for answerWrapper:  " + answerWrapper);
		}
        }
		return localizedAnswerString;
	}

    public String siteName()
    {

        String localizedSiteName = (String) _nameTable.get(site);
        if (localizedSiteName == null)
        {
            try
            {
                // A failure to get the localized name is logged and null is returned without
                // caching, so the lookup is tried again on the next call.
                localizedSiteName = site.displayName(((CVSession) session()).activeLocale());
                _nameTable.put(site, localizedSiteName);
            }
            catch (Throwable exception)
            {
                ExceptionLogWriter.logException(exception, "SurveyReview.siteName() problem fteching localized site name for site: " + site);
            }

        }

        return localizedSiteName;
    }
	
	
	

	
	//return whether or not the survey has been published
	//Will return either Locked or Unlocked
	public String status()
	{
		String result = null;
		
		// The text shown is localized through the session; published forms read as locked.
		if (surveyWrapper.isPublished())
		{
			result = ((CVSession) session()).getLocalizedResource("SITE_WIDE_LOCKED_LABEL");
		}
		else 
		{
			result = ((CVSession) session()).getLocalizedResource("SITE_WIDE_UNLOCKED_LABEL");
		}
		
		return result;
	}
	
	/*
	* Marks the survey as published and saves the change.
	*/
	public void publish()
	{
		// The flag is set on both the wrapper and the underlying survey before saving. On failure,
		// revert undoes the pending editing-context changes, and the wrapper's own flag is put
		// back to its earlier value separately.
		boolean wasPublished = surveyWrapper.isPublished();
		try
		{
			surveyWrapper.setIsPublished(true);
			surveyWrapper.survey().setIsPublished(true);
			cvSession().defaultEditingContext().saveChanges();
		}
		catch(Throwable exception)
		{
			//revert pending changes
			cvSession().defaultEditingContext().revert();
			surveyWrapper.setIsPublished(wasPublished);
			ExceptionLogWriter.logException(exception, "SurveyReview.publish() problem publishing survey for wrapper: " + surveyWrapper);
		}
	}
	
	//Once a form has been published, it can be reverted
	//back to an unpublished state.
	public void unPublish()
	{
		// Mirrors publish with the flag set to false, and uses the same rollback of the editing
		// context and the wrapper flag on failure.
		boolean wasPublished = surveyWrapper.isPublished();
		try
		{
			surveyWrapper.setIsPublished(false);
			surveyWrapper.survey().setIsPublished(false);
			cvSession().defaultEditingContext().saveChanges();
		}
		catch(Throwable exception)
		{
			//revert pending changes
			cvSession().defaultEditingContext().revert();
			surveyWrapper.setIsPublished(wasPublished);
			ExceptionLogWriter.logException(exception, "SurveyReview.unPublish() problem unpublishing survey for wrapper: " + surveyWrapper);
		}
	}

    public WOComponent questionsAction()
    {
		// Records this page as the previous page on the shared wrapper before the wrapper is
		// handed to the question list.
		surveyWrapper.setPreviousPageName("SurveyReview");
		
        WOComponent nextPage = null;
        nextPage = pageWithName("SurveyQuestionList");
        ((SurveyQuestionList) nextPage).useWrapper(surveyWrapper);
        return nextPage;
    }
    
    public WOComponent editAction()
    {
        WOComponent nextPage = null;
        
        // Ratings go to the rating editor with the raw survey and no previous page recorded. All
        // other forms go to SurveyEdit with the wrapper marked as coming from this page.
        if (surveyWrapper.survey().isRating())
        {
        	nextPage = pageWithName("IMRatingEdit");
        	((IMRatingEdit)nextPage).useRating(surveyWrapper.survey());
        }
        else 
        {
        	surveyWrapper.setPreviousPageName("SurveyReview");
			nextPage = pageWithName("SurveyEdit");
        	((SurveyEdit)nextPage).useWrapper(surveyWrapper);
        }
        
        return nextPage;
    }
    public WOComponent cancelAction()
    {
        // Returns to survey management with the same wrapper, without recording a previous page.
        WOComponent nextPage = pageWithName("SurveyManagement");
        ((SurveyManagement) nextPage).useWrapper(surveyWrapper);
        return nextPage;
    }
	
	public String newsLetterName()
	{
		// Reads currentNewsLetter, which must be set before the call.
		return currentNewsLetter.displayName(super.activeLocale());
	}
	
	/*
	   Opens the page for assigning news letters
       to this form.
	*/
	public WOComponent assignNewsLettersAction()
	{
		// Records this page as the previous page before opening newsletter assignment with the
		// same wrapper.
		surveyWrapper.setPreviousPageName("SurveyReview");
		WOComponent nextPage = null;
		nextPage = pageWithName("SurveyNewsLetterEdit");
		((SurveyNewsLetterEdit)nextPage).useWrapper(surveyWrapper);
		return nextPage;
	}
    
	public WOComponent processForm (String actionChoice)
    {
        WOComponent nextPage = null;
        if (actionChoice != null)
        {
            // The choice is trimmed and upper-cased, so " cancelAction " matches CANCELACTION. A
            // null or unrecognized choice returns null.
            if (actionChoice.trim().toUpperCase().equals("CANCELACTION"))
            {
                nextPage = cancelAction();
            }
            else if (actionChoice.trim().toUpperCase().equals("QUESTIONSACTION"))
            {
                nextPage = questionsAction();
            }
        }
        
        return nextPage;
    }
    public String displayDisplayStartDate()
	{
		String result = "";

		NSTimestamp wrapperDisplayStartDate = surveyWrapper.displayStartDate();

		// A null start date gives the empty string. The database's default start timestamp is
		// shown as the localized open label. Any other date is formatted with the active locale's
		// date-time format, and a format failure is logged and leaves the empty string.
		if (wrapperDisplayStartDate != null)
		{
            if(!DataBaseTypes.defaultStartDateTimestamp().equals(wrapperDisplayStartDate))
            {
                try
                {

                    result = DateTimeUtils.formatDate(surveyWrapper.displayStartDate(),cvSession().activeLocale().dateTimeFormat());
                }
                catch (CVDataFormatException e)
                {
                    logger.error(e,e);
                }
            }
            else
            {
                result = getLocalizedResource("SITE_WIDE_OPEN");
            }
		}
		return result;
	}
    public String displayDisplayEndDate()
    {
        String result = "";

        NSTimestamp wrapperDisplayEndDate = surveyWrapper.displayEndDate();

        // Follows the same rules as the start date, but compares against the database's default
        // end timestamp.
        if (wrapperDisplayEndDate != null)
        {
            if(!DataBaseTypes.defaultEndDateTimestamp().equals(wrapperDisplayEndDate))
            {
                try
                {
                    result = DateTimeUtils.formatDate(surveyWrapper.displayEndDate(),cvSession().activeLocale().dateTimeFormat());
                }
                catch (CVDataFormatException e)
                {
                    logger.error(e,e);
                }
            }
            else
            {
                result = getLocalizedResource("SITE_WIDE_OPEN");
            }
        }
        return result;
    }

}
