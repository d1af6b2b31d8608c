package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SurveyQuestionWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Page for editing the SurveyQuestionWrapper
 *
 */
public class SurveyQuestionEdit extends AdminBasePage implements INavigationForm
{
    /**
     * a survey question wrapper object
     */
    public SurveyQuestionWrapper questionWrapper = null;
    /*
     * Type Array
     */
    private NSArray _typeArray = null;
    /**
     * Current element of the question type repetition; typeDisplayString reads it.
     */
    public LookupCode code;
    /**
     * Cache of localized type names keyed by lookup code. It lasts for the life of this page, so
     * each name is localized with the locale active on its first lookup.
     */
    private Hashtable _nameTable = new Hashtable();
    public boolean pageError = false;
    public boolean nameError = false;
    public boolean typeError = false;
    private String _pageTitle = null;
    /**
     * define if the page is to display options for the currently selected question type
     */
    private boolean _showOptions = true;
    /**
     * Error for Reference Key
     */
    public boolean referenceKeyError = false;
    public String referenceKeyErrorMessage = "";
    /**
     * define the message to use for the name error
     */
    public String nameErrorMessage = "";
    /**
     * defines if the name field failed attempt to update even
     */
    public boolean eoNameFieldFailed = false;
    /**
     * defines if the refkey field failed attempt to update even
     */
    public boolean eoRefKeyFieldFailed = false;

    /**
     * Constructor
     */
    public SurveyQuestionEdit( WOContext context )
    {
        super( context );
    }

    public void useWrapper( EOBaseWrapper value )
    {
        // Any other wrapper is ignored and initValues does not run, so the earlier wrapper and
        // title stay in place.
        if ( value != null && value instanceof SurveyQuestionWrapper )
        {
            questionWrapper = ( SurveyQuestionWrapper ) value;
            initValues();
        }
    }

    /**
     * Initialize the values of this page.
     */
    public void initValues()
    {
        // The kinds are checked in this order. An owner that matches none of them leaves the title
        // unchanged, which is null on a fresh page.
        if ( questionWrapper.surveyOwnerWrapper().isSurvey() )
        {
            _pageTitle = "SURVEYQUESTIONEDIT_PAGE_TITLE";
        }
        else if ( questionWrapper.surveyOwnerWrapper().isUserForm() || questionWrapper.surveyOwnerWrapper().isNewsLetterForm() || questionWrapper.surveyOwnerWrapper().isChannelAlertForm() )
        {
            _pageTitle = "SURVEYQUESTIONEDIT_USERFORM_PAGE_TITLE";
        }
        else if ( questionWrapper.surveyOwnerWrapper().isRating() )
        {
            _pageTitle = "SURVEYQUESTIONEDIT_RATING_PAGE_TITLE";
        }
    }

    /**
     * Return the selected page title
     */
    public String pageTitle()
    {
        return _pageTitle;
    }

    /**
     * Return if the survey reference key should be editable
     *
     * @return true if ref key should be editable
     */
    public boolean showEditReferenceKey()
    {
        // Rules: edit if not saved, or a SuperUserOrAdmin
        return questionWrapper.isNew() || super.cvSession().isSuperUserOrAdmin();
    }

    /**
     * check this method to see if the current surveyWrapper is able to be edited.
     * returns true or false.
     *
     * @return BOOL - true if edit is allowed.
     */
    public boolean canEdit()
    {
        boolean result = false;
        try
        {
            // Editing needs both edit rights on the owner and an unpublished owner. Any exception
            // counts as not editable.
            result = questionWrapper.surveyOwnerWrapper().canEdit() && !questionWrapper.surveyOwnerWrapper().isPublished();
        } catch ( Throwable exception )
        {
            ExceptionLogWriter.logException( exception, "SurveyQuestionEdit.canEdit(). Survey Wrapper does not have security settings set. surveyWrapper: " + questionWrapper.surveyOwnerWrapper() );
        }
        return result;
    }

    /**
     * Return the string for the question type current in the repetition.  This is really
     * a localied version of the string value from the question code.
     *
     * <p> We search in the NameTable for the string value, and if not found, we will pull
     * it back, convert it, and place it back in the NameTable for quicker look up on
     * the next request, and then return it.
     *
     * @return localed dispaly for the lookupCode question type.
     */
    public String typeDisplayString()
    {
        // A failed lookup stores nothing and returns null, so the next call for the same code
        // tries again.
        String localizedTypeName = ( String ) _nameTable.get( code );
        if ( localizedTypeName == null )
        {
            try
            {
                StringBuffer sb = new StringBuffer();
                sb.append( code.name( super.activeLocale() ) );
                localizedTypeName = sb.toString();
                _nameTable.put( code, localizedTypeName );
            } catch ( Throwable exception )
            {
                ExceptionLogWriter.logException( exception, "SurveyQuestionEdit.typeDisplayString() problem fetching lookupCode name " + "code:  " + code );
            }
        }
        return localizedTypeName;
    }

    /**
     * Return the array of question types.
     *
     * @return array of question type lookup codes.
     */
    public NSArray typeArray()
    {
        if ( _typeArray == null )
        {
            try
            {
                _typeArray = LookupCode.allQuestionTypesForSurvey( cvSession().defaultEditingContext(), super.activeLocale() );
                // Rating surveys do not offer the question type whose system value is SURVEY_FILE.
                // All other types keep their fetched order.
                if ( _typeArray != null && questionWrapper.surveyOwnerWrapper().survey().isRating() )
                {
                    // remove File Loader from the rating displayed
                    NSMutableArray tempArray = new NSMutableArray();
                    for ( Enumeration e = _typeArray.objectEnumerator(); e.hasMoreElements(); )
                    {
                        // This local variable shadows the field code; the field is left as it was.
                        LookupCode code = ( LookupCode ) e.nextElement();
                        if ( !code.systemValue().equals( "SURVEY_FILE" ) )
                            tempArray.addObject( code );
                    }
                    _typeArray = tempArray;
                }
            } catch ( CVDatabaseException dbException )
            {
                dbException.appendLogInfo( "SurveyQuestionEdit.typeArray() unabale to fetch list of question types for survey" );
                ExceptionLogWriter.logException( dbException, dbException.loggedInfo() );
            } catch ( Throwable exception )
            {
                // unable to fetch the question types for this survey.
                ExceptionLogWriter.logException( exception, "SurveyQuestionEdit.typeArray() unabale to fetch list of question types for " + "survey" );
            }
        }
        return _typeArray;
    }

    /**
     * define if the page is to display options for the currently selected
     * question type
     *
     * @return true if options are valid for display.
     */
    public boolean showOptions()
    {
        return _showOptions;
    }

    /**
     * Check that currentValues in the Wrapper are valid.  Any errors will be
     * reported back in "pageError" and the individual field error flags.
     *
     * <p> This method also checks to ensure that there is not already a question
     * with the same name in the Survey
     *
     * @return true if all data is valid
     */
    public boolean isValid()
    {
        // All flags are cleared first, so errors from an earlier post do not outlast a corrected
        // entry.
        pageError = false;
        nameError = false;
        typeError = false;
        referenceKeyError = false;
        nameErrorMessage = "";

        // A blank or whitespace-only question text, or a failed update of the name field, is an
        // error without any database lookup.
        if ( questionWrapper.questionText() == null || questionWrapper.questionText().trim().equals( "" ) || eoNameFieldFailed )
        {
            nameError = true;
            nameErrorMessage = "SURVEYQUESTIONEDIT_NAME_ERROR_MESSAGE";
        }
        else
        {
            try
            {
                SurveyQuestion existingQuestion = SurveyQuestion.questionForNameAndSurvey( super.defaultEditingContext(), questionWrapper.surveyOwnerWrapper().survey(), questionWrapper.questionText() );
                // A match on the question being edited is not a duplicate, so saving an existing
                // question under its own name passes.
                nameError = ( existingQuestion != null && !existingQuestion.equals( questionWrapper.question() ) );
                // check if the name is duplicated in the survey.
                if ( nameError )
                    nameErrorMessage = "SURVEYQUESTIONEDIT_DUPLICATENAMEFOUND_ERROR";
            } catch ( CVDatabaseException dbException )
            {
                dbException.appendLogInfo( "SurveyQuestionEdit.isValid() Unable to fetch SurveyQuestion for reference key: " + questionWrapper.referenceKey() );
                ExceptionLogWriter.logException( dbException, dbException.loggedInfo() );
                nameError = true;
                // A lookup failure is reported as a name error, so the save does not go ahead
                // unchecked.
                nameErrorMessage = "SURVEDIT_VALIDATE_DATABASE_ERROR";
            }
        }
        // A missing type sets only the flag; no message is set for it.
        if ( questionWrapper.questionType() == null )
        {
            typeError = true;
        }
        // Uniqueness of the reference key is checked only when the key is present and its field
        // update did not fail.
        referenceKeyError = ( questionWrapper.referenceKey() == null || questionWrapper.referenceKey().trim().equals( "" ) || eoRefKeyFieldFailed );
        if ( !referenceKeyError )
        {
            try
            {
                SurveyQuestion existingQuestion = SurveyQuestion.questionForReferenceKeyAndSurvey( super.defaultEditingContext(), questionWrapper.surveyOwnerWrapper().survey(), questionWrapper.referenceKey() );
                // As with the name, a match on the question being edited is not a duplicate.
                referenceKeyError = ( existingQuestion != null && !existingQuestion.equals( questionWrapper.question() ) );
                if ( referenceKeyError )
                {
                    referenceKeyErrorMessage = "SURVEYEDIT_DUPLICATEREFKEYFOUND_ERROR";
                }
            } catch ( CVDatabaseException dbException )
            {
                dbException.appendLogInfo( "SurveyQuestionEdit.isValid() Unable to fetch SurveyQuestion for reference key: " + questionWrapper.referenceKey() );
                ExceptionLogWriter.logException( dbException, dbException.loggedInfo() );
                referenceKeyError = true;
                referenceKeyErrorMessage = "SURVEDIT_VALIDATE_DATABASE_ERROR";
            }
        }
        else
        {
            referenceKeyErrorMessage = "SURVEYEDIT_REFERENCEKEYERROR_LABEL";
        }
        // set the page Error Flag
        pageError = ( nameError || typeError || referenceKeyError );
        // Returns true only when the name, type and reference key checks all pass.
        return !pageError;
    }

    /**
     * save/create new SurveyQuestion based on the given wrapper.
     *
     * @return WOComponent for the next page to be shown.
     */
    public WOComponent saveAction()
    {
        WOComponent nextPage = null;
        // doSave, saveChanges and revert all use this one editing context, so revert discards what
        // doSave put there.
        EOEditingContext ec = cvSession().defaultEditingContext();
        // Invalid input returns null, so the same page is shown again with its error flags set.
        if ( isValid() )
        {
            try
            {
                // doSave applies the wrapper to the editing context and saveChanges commits it, so
                // the order matters.
                questionWrapper.doSave( ec, super.activeLocale() );
                ec.saveChanges();
                nextPage = pageWithName( SurveyQuestionList.class );
                ( ( SurveyQuestionList ) nextPage ).useWrapper( questionWrapper.surveyOwnerWrapper() );
            } catch ( Throwable thrownCondition )
            {
                // define the exception to include any details that I know now.
                CVDatabaseException exception = new CVDatabaseException( thrownCondition );
                exception.appendLogInfo( "SurveyQuestionEdit.saveChanges() unable to save changes to survey question." );
                ExceptionLogWriter.logException( exception, exception.loggedInfo() );
                ExceptionHandler exceptionHandler = new ExceptionHandler( exception );
                exceptionHandler.logException( ec );
                // Revert before leaving so the session editing context holds no half-saved
                // question.
                ec.revert();
                nextPage = pageWithName( "Message" );
                ( ( Message ) nextPage ).useTitle( exceptionHandler.resourceForKey( "SURVEYQUESTIONEDIT_SAVE_TITLE", super.activeLocale() ) );
                ( ( Message ) nextPage ).useMessage( exceptionHandler.userMessage( super.activeLocale() ) );
                // The error page links back to the question list of the same owner.
                SurveyQuestionList returnPage = ( SurveyQuestionList ) pageWithName( "SurveyQuestionList" );
                returnPage.useWrapper( questionWrapper.surveyOwnerWrapper() );
                ( ( Message ) nextPage ).useHyperlinkData( exceptionHandler.resourceForKey( "SURVEYQUESTIONEDIT_BACKPAGE", super.activeLocale() ), returnPage );
            }
        }
        return nextPage;
    }

    /**
     * cancel the edits made on the page and return to the List of questions for the
     * survey.
     *
     * @return WOComponent SurveyQuestionList
     */
    public WOComponent cancelAction()
    {
        // Nothing is saved; the user returns to the question list of the same owner.
        WOComponent nextPage = pageWithName( "SurveyQuestionList" );
        ( ( SurveyQuestionList ) nextPage ).useWrapper( questionWrapper.surveyOwnerWrapper() );
        return nextPage;
    }

    /**
     * handles all the posts from this page.  This method will check to see if
     * the save or cancel buttons were hit, an apply the corresponding action.
     *
     * @return WOComponent for the next page to be shown.
     */
    public WOComponent processForm( String actionChoice )
    {
        WOComponent nextPage = null;
        // Possible choices are SaveAction, CancelAction
        if ( actionChoice != null )
        {
            // Choices are trimmed and compared without regard to case. Anything else, or null,
            // returns null.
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
