/*
 * An admin WebObjects page that edits one survey answer through a SurveyAnswerWrapper. useWrapper
 * has to be called before the page is used, because it stores the wrapper, seeds the number-value
 * text and picks the page-title resource key. processForm sends a submitted action to saveAction
 * or cancelAction. saveAction first runs isValid, which resets the page's error flags and message
 * keys, parses numberValueToSave and checks the answer's name, number and reference key against
 * the other answers of the owning question. If the save works, the page returns the
 * SurveyAnswerList for that question; if it fails, the editing context is reverted and a Message
 * page links back to the list.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.SurveyAnswerWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

public class SurveyAnswerEdit extends AdminBasePage implements INavigationForm { 
    /**
     * Every other method dereferences this wrapper, so it must be set through useWrapper before
     * the page renders or acts.
     */
    public SurveyAnswerWrapper answerWrapper = null;
    /**
     * These four question-type codes are fetched lazily by their getters and cached for the life
     * of the page.
     */
    private LookupCode _textAreaCode = null;
    private LookupCode _textFieldCode = null;
    private LookupCode _longTextAreaCode = null;
    private LookupCode _fileCode = null;
    /**
     * Each call to isValid sets these flags again; pageError is true when any of the other three
     * is true.
     */
    public boolean nameError = false;
    public boolean pageError = false;
    public boolean numberValueError = false;
    private String _numberValueErrorMessage = "";
    /**
     * The number value as the user typed it; isValid parses it into numberValueToSave.
     */
    public String numberValueString = null;
    public Integer numberValueToSave = null;
    private String _pageTitle = null;
    public boolean referenceKeyError = false;
    public String referenceKeyErrorMessage = "";
    public String nameErrorMessage = "";
    /**
     * When either of these is true, isValid flags its field as invalid even if the text itself is
     * acceptable.
     */
    public boolean eoNameFieldFailed = false;
    public boolean eoRefKeyFieldFailed = false;

  /**
   * Public constructor
   * @param context the WOContext in the case of a dynamic tag, or an application context object
   */
    public SurveyAnswerEdit(WOContext context) {
        super(context);
  }
        
    /**
     * A null wrapper is stored and nothing else happens. An answer with no number value gets the
     * next position: with an answerCount of 3, the field shows "4".
     */
    public void useWrapper(SurveyAnswerWrapper wrapperToUse){
        answerWrapper = wrapperToUse;
        if (answerWrapper != null){
            if (numberValueIsNull()){
                numberValueString = String.valueOf(answerWrapper.answerCount() + 1); 
            }
            else {
                if (answerWrapper.numberValue() != null){
                    numberValueString = String.valueOf(answerWrapper.numberValue().intValue());
                }
            }
            initValues();
        }
    }
    
    /**
     * Returns true when there is no wrapper or its numberValue is null. The text of an int is
     * never blank, so the trim test only catches the null case.
     */
    private boolean numberValueIsNull() {
        String temp = null;
        if (answerWrapper != null){
            if (answerWrapper.numberValue() != null){
                temp = String.valueOf(answerWrapper.numberValue().intValue());
            }
        }
        return (temp == null || temp.trim().length() <= 0);
    }

    /**
     * Picks the title resource key from the kind of owner: survey, one of three form kinds, or
     * rating. If none of these matches, the previous title (null at first) is kept.
     */
    public void initValues(){
        if (answerWrapper.ownerQuestionWrapper().surveyOwnerWrapper().isSurvey()){
            _pageTitle = "SURVEYANSWEREDIT_PAGE_TITLE";
        }
        else if (answerWrapper.ownerQuestionWrapper().surveyOwnerWrapper().isUserForm() || 
                answerWrapper.ownerQuestionWrapper().surveyOwnerWrapper().isNewsLetterForm() ||
                answerWrapper.ownerQuestionWrapper().surveyOwnerWrapper().isChannelAlertForm()){
            _pageTitle = "SURVEYANSWEREDIT_USERFORM_PAGE_TITLE";
        }
        else if (answerWrapper.ownerQuestionWrapper().surveyOwnerWrapper().isRating()){
            _pageTitle = "SURVEYANSWEREDIT_RATING_PAGE_TITLE";
        }        
    }
    
    /**
     * Any new answer can have its reference key edited; an existing answer only when the session
     * user is a super user or admin.
     */
    public boolean showEditReferenceKey(){
        return (answerWrapper.isNew() || super.cvSession().isSuperUserOrAdmin());
    }
    
    
    public String pageTitle(){
        return _pageTitle;
    }
  /**
   * After retrieving the owning survey's security settings,
   * determines if user has the "canEdit" property in their role(s)
   * and the survey is not published.
   * @return boolean
   */
    public boolean canEdit(){
        boolean result = false;
        try {
            result = (answerWrapper.ownerQuestionWrapper().surveyOwnerWrapper().canEdit()
                        && (answerWrapper.ownerQuestionWrapper().surveyOwnerWrapper().isPublished() == false ));
        }
        catch (Throwable exception){
            //unable to get the instance of the SurveyOwner
            ExceptionLogWriter.logException(exception, "SurveyAnswerEdit.canEdit(). Question Wrapper does not have security settings set. QuestionWrapper: " + answerWrapper.ownerQuestionWrapper());
        }        
        return  result;
    }    

    /**
     * Compares the question type with the four cached codes. If a code could not be fetched, its
     * getter returns null and the call throws NullPointerException; callers such as
     * showNumberValue catch it.
     */
    public boolean isTextFieldOrArea(){
        return (textAreaCode().equals(answerWrapper.questionType()) || 
                textFieldCode().equals(answerWrapper.questionType()) ||
                longTextAreaCode().equals(answerWrapper.questionType()) ||
                fileCode().equals(answerWrapper.questionType()));
    }
    
    /**
     * The number value is shown only for question types other than the four free-input types, and
     * only when the owner is not a rating. If the check throws, the field stays visible.
     */
    public boolean showNumberValue(){
       boolean result = true;
       try {
            if (isTextFieldOrArea() || answerWrapper.ownerQuestionWrapper().surveyOwnerWrapper().isRating()){   
                result = false;
            }
       }
       catch (Throwable exception){
            ExceptionLogWriter.logException(exception, 
                    "SurveyAnswerEdit.showNumberValue() Null value found for answerWrapper: " + answerWrapper + " OR " +
                    "textAreaCode() : "  + textAreaCode() + " OR " +
                    "textFieldCode() : " + textFieldCode());
       }
       return result;
    }
    
    /**
     * On a database failure this logs the error and returns null, leaving the cache empty, so the
     * next call tries the fetch again.
     */
    private LookupCode textAreaCode(){
        if (_textAreaCode == null){
            try {
                _textAreaCode = LookupCode.textAreaCodeForSurvey(cvSession().defaultEditingContext());
            }
            catch (CVDatabaseException dbException) {
                    dbException.appendLogInfo("SurveyAnswerEdit.textAreaCode() Unable to fetch the radioButton lookup code for survey.");
                    ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            }    
        }
        return _textAreaCode;
    }
    
    private LookupCode longTextAreaCode(){
        if (_longTextAreaCode == null){
            try {
                _longTextAreaCode = LookupCode.longTextAreaCodeForSurvey(cvSession().defaultEditingContext());
            }
            catch (CVDatabaseException dbException) {
                    dbException.appendLogInfo("SurveyAnswerEdit.longTextAreaCode() Unable to fetch the longTextAreaCode lookup code for survey.");
                    ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            }    
        }
        return _longTextAreaCode;
    }    
    
    private LookupCode fileCode(){
        if (_fileCode == null){
            try {
                _fileCode = LookupCode.fileCodeForSurvey(cvSession().defaultEditingContext());
            }
            catch (CVDatabaseException dbException) {
                    dbException.appendLogInfo("SurveyAnswerEdit.fileCode() Unable to fetch the fileCode lookup code for survey.");
                    ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            }    
        }
        return _fileCode;
    }    
    
    private LookupCode textFieldCode(){
        if (_textFieldCode == null){
            try {
                _textFieldCode = LookupCode.textFieldCodeForSurvey(cvSession().defaultEditingContext());
            }
            catch (CVDatabaseException dbException) {
                    dbException.appendLogInfo("SurveyAnswerEdit.textFieldCode() Unable to fetch the checkBox lookup code for survey.");
                    ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            }    
        }
        return _textFieldCode;
    }
    
    /**
     * numberValueToSave must be set before this runs. It looks for another answer of the same
     * question with the same number: with answers numbered 1, 2 and 3, changing answer 2 to 3 is a
     * duplicate. Any exception, such as an answer with a null number value, is logged and treated
     * as no duplicate.
     */
    public boolean hasDuplicate(){
        boolean result = false;
        try {
            NSArray answerArray = answerWrapper.ownerQuestionWrapper().question().answers();
            if (answerArray != null && answerArray.count() > 0){
                for (int i=0; i < answerArray.count(); i++){
                    SurveyAnswer temp = (SurveyAnswer)answerArray.objectAtIndex(i);
                    if (!temp.equals(answerWrapper.answer()) && temp.numberValue().intValue() == numberValueToSave.intValue()) {
                        result = true;
                        _numberValueErrorMessage = "SURVEYANSWEREDIT_DUPLICATENUMBERVALUE_ERROR_MESSAGE";
                        break;
                    }
                }
            }
        }
        catch (Throwable exception){
          ExceptionLogWriter.logException(exception, "SurveyAnswerEdit.hasDuplicate()");
        }
        return result;
    }
    
   /**
    *  Return the error message for the number value.
    *  @return String
    */
   public String numberValueErrorMessage() {
        return _numberValueErrorMessage;
   }
    
    /**
     * Runs three checks (name, number value, reference key), and each one sets its own flag and
     * message key. The result is true only when none of the flags is set.
     */
    public boolean isValid(){
        pageError = false;
        nameError = false;
        numberValueError = false;
        referenceKeyError = false;
        if (answerWrapper.answerText() == null || answerWrapper.answerText().trim().equals("") || eoNameFieldFailed){
            nameError = true;
            nameErrorMessage= "SURVEYANSWEREDIT_NAME_ERROR_MESSAGE";
        }
        else {
            //check for duplicate name
            try {
                SurveyAnswer existingAnswer = SurveyAnswer.answerForNameAndQuestion(super.defaultEditingContext(),
                                                                                    answerWrapper.ownerQuestionWrapper().question(),
                                                                                    answerWrapper.answerText());
                // Finding the edited answer itself is not a conflict; only a different answer with
                // the same text counts.
                nameError = (existingAnswer != null && existingAnswer.equals(answerWrapper.answer()) == false);
                if (nameError) {
                    nameErrorMessage = "SURVEYANSWEREDIT_DUPLICATENAMEFOUND_ERROR";
                }
            }
            catch (CVDatabaseException dbException) { 
                dbException.appendLogInfo("SurveyAnswerEdit.isValid() Unable to fetch SurveyQuestion for reference key: " + answerWrapper.referenceKey());
                ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
                nameError = true;
                nameErrorMessage = "SURVEDIT_VALIDATE_DATABASE_ERROR";
            }
        }
        // When the field is visible, a missing value, text that is not an integer (for example
        // "abc" or an empty string) and a duplicate number each set numberValueError, in that
        // order.
        if (showNumberValue()){   
            if (numberValueString == null){
                numberValueError = true;
                _numberValueErrorMessage = "SURVEYANSWEREDIT_NUMBERVALUE_ERROR_MESSAGE";
            }
            if (numberValueError==false){
                try {
                    // A parse failure leaves numberValueToSave at its earlier value; the error
                    // flag stops the save from using it.
                    numberValueToSave = new Integer(numberValueString);
                }
                catch (NumberFormatException exception){
                    numberValueError = true;
                    _numberValueErrorMessage = "SURVEYANSWEREDIT_NONNUMBERVALUE_ERROR_MESSAGE";
                }
            }
            if (numberValueError==false){
                numberValueError = hasDuplicate();
            }
        }
        else {
            // When the field is hidden, the typed value is used if it parses. Otherwise the answer
            // goes to position answerCount + 1, and if even that fails, to 1. A null string also
            // throws NumberFormatException here, so it takes the fallback.
            try {
                numberValueToSave = new Integer(numberValueString);
            }
            catch (NumberFormatException exception){

                try {
                    numberValueToSave = new Integer(answerWrapper.answerCount() + 1);  
                }
                catch (Exception e) {
                    numberValueToSave = new Integer(1);
                }
            }
        }
        // The reference key is required. If one is present, it must not belong to a different
        // answer of the same question.
        referenceKeyError = (answerWrapper.referenceKey() == null || answerWrapper.referenceKey().trim().equals("") || eoRefKeyFieldFailed);
        if (referenceKeyError==false) {
          try {
            SurveyAnswer existingAnswer = SurveyAnswer.answerForReferenceKeyAndQuestion(super.defaultEditingContext(),
                                                                                        answerWrapper.ownerQuestionWrapper().question(),
                                                                                        answerWrapper.referenceKey());
            // Finding the edited answer itself is not a duplicate key.
            referenceKeyError = (existingAnswer != null && existingAnswer.equals(answerWrapper.answer()) == false);
            if (referenceKeyError) {
              referenceKeyErrorMessage = "SURVEYEDIT_DUPLICATEREFKEYFOUND_ERROR";
            }
          }
          catch (CVDatabaseException dbException) { 
            dbException.appendLogInfo("SurveyAnswerEdit.isValid() Unable to fetch SurveyQuestion for reference key: " + answerWrapper.referenceKey());
            ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            // A failed lookup blocks the save instead of letting a key that was never checked
            // through.
            referenceKeyError = true;
            referenceKeyErrorMessage = "SURVEDIT_VALIDATE_DATABASE_ERROR";
            }
        }
        else {referenceKeyErrorMessage = "SURVEYEDIT_REFERENCEKEYERROR_LABEL";}  
        pageError = (nameError || numberValueError || referenceKeyError );
       return !pageError;
    }
    
    /**
     * If validation fails, this returns null, so the same page is rendered again with its error
     * flags set.
     */
    public WOComponent saveAction(){
        WOComponent nextPage = null;
        EOEditingContext ec = cvSession().defaultEditingContext();
        
        if (isValid()){
            try {
                // The number value is set before doSave so that saveChanges commits it together
                // with the rest of the answer.
                answerWrapper.setNumberValue(numberValueToSave);
                answerWrapper.doSave(ec, super.activeLocale());
                ec.saveChanges();
                nextPage = pageWithName("SurveyAnswerList");
                ((SurveyAnswerList)nextPage).useWrapper(answerWrapper.ownerQuestionWrapper());
            }
            catch (Throwable thrownCondition) {
                // Whatever was thrown is wrapped as a CVDatabaseException so that it can be logged
                // and turned into a message for the user.
                CVDatabaseException exception = new CVDatabaseException(thrownCondition);
                exception.appendLogInfo("SurveyAnswerEdit.saveChanges() unable to save changes to survey answer.");
                ExceptionLogWriter.logException(exception, exception.loggedInfo());
                ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                exceptionHandler.logException(ec);
                // Discarding the failed changes keeps the session's shared editing context from
                // carrying them into later saves.
                ec.revert();
                nextPage = pageWithName("Message");
                ((Message)nextPage).useTitle(exceptionHandler.resourceForKey("SURVEYANSWEREDIT_SAVE_TITLE",super.activeLocale()));
                ((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
                // A fresh list page for the owning question is the target of the Message page's
                // back link.
                SurveyAnswerList returnPage = (SurveyAnswerList)pageWithName("SurveyAnswerList");
                returnPage.useWrapper(answerWrapper.ownerQuestionWrapper());
                ((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("SURVEYANSWEREDIT_BACKPAGE", super.activeLocale()), returnPage);
            }
        }
        return nextPage;
    }

    /**
     * Returns to the owning question's answer list without calling isValid or saving.
     */
    public WOComponent cancelAction(){
        WOComponent nextPage = pageWithName("SurveyAnswerList");
        ((SurveyAnswerList)nextPage).useWrapper(answerWrapper.ownerQuestionWrapper());
        return nextPage;
    }
    
    /**
    *  This method will process calls from the form to determine what
    *  action was clicked.  After process a call, the next page will be returned.
    *  @param actionChoice
    *  @return WOComponent
    */
    public WOComponent processForm(String actionChoice){
        WOComponent nextPage = null;
        if (actionChoice != null){
            if (actionChoice.trim().toUpperCase().equals("SAVEACTION")){
                nextPage = saveAction();
            }
            else if (actionChoice.trim().toUpperCase().equals("CANCELACTION")){
                nextPage = cancelAction();
            }
        }
        return nextPage;
    }
    
}
