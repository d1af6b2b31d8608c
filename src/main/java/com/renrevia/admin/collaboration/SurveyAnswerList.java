/*
 * Admin page for the answers of one survey question, where a user can add, edit, reorder and
 * delete them. useWrapper must be called first. It stores the question wrapper, reads the owning
 * survey, fills the display group with the sorted answers and picks the localized resource keys
 * for the owner kind. The template binds `answer` to each row, and row methods such as answerName,
 * editAction, moveUp, moveDown and deleteAnswer act on that current answer. Deletion runs from
 * processForm through confirmDeletion to a DeleteConfirmationPage, while deleteAction does the
 * removal, audit logging and single save. Reordering and deletion both save through the session's
 * default editing context and revert it on failure.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.utilities.logs.audit.SurveyAnswerActivityLog;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.wrappers.SurveyAnswerWrapper;
import com.renrevia.services.wrappers.SurveyQuestionWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Hashtable;

public class SurveyAnswerList extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm {

	/**
	 * Set by useWrapper and dereferenced by almost every method, so the page must be initialized
	 * before it renders.
	 */
	public SurveyQuestionWrapper questionWrapper=null;
	/**
	 * Lazily filled by answerList() with sorted answers; stays null if the fetch fails, and
	 * repopulateArray replaces it with the unsorted relation.
	 */
	private NSArray _answerList=null;
	/**
	 * Current row answer bound by the template; per-row actions and getters read it.
	 */
	public SurveyAnswer answer=null;
	/**
	 * Caches the resolved display name per answer object so each name is looked up once per page
	 * instance.
	 */
	private Hashtable _nameTable=new Hashtable();
	/**
	 * Answers ticked for deletion; setDeleteAnswer keeps it free of duplicates.
	 */
	private NSMutableArray _selectedObjects=new NSMutableArray();
	/**
	 * These flags are reset and set only by validateDeletion.
	 */
	public boolean pageError=false;
	public boolean noSelectionError=false;
	public boolean responsesExistError=false;
	/**
	 * Resource key of the current validation error; validateDeletion sets it to an empty string
	 * when nothing fails.
	 */
	private String errorMessageResource=null;
	/**
	 * Cached heading; deleteAction clears it.
	 */
	private String _sectionTitle=null;
	
	/**
	 * Resource keys chosen by initValues; they stay null when the owner is none of the handled
	 * kinds.
	 */
	private String _pageTitle=null;
	private String _addMessage=null;
	private String _deleteMessage=null;
	private String _sectionTitleMessage=null;
	
	/**
	 * Owning survey, read by orderedArray to pick the sort direction.
	 */
	private Survey survey=null;


	public SurveyAnswerList(WOContext context)
	{
		super(context);
	}	
	
	/**
	 * Binds the page to a question: the display group gets the sorted answers, or an empty array
	 * when the question or its answers are missing, and initValues then picks the labels.
	 */
	public void useWrapper(SurveyQuestionWrapper wrapperToUse)
	{
		questionWrapper=wrapperToUse;
		survey=questionWrapper.surveyOwnerWrapper().survey();;
		
		if (questionWrapper!=null && questionWrapper.question()!=null && questionWrapper.question().answers()!=null) {
			// answerList() also caches the sorted list that sectionTitle later counts.
			dataDisplayGroup.setObjectArray(answerList());
		}
		else {
			dataDisplayGroup.setObjectArray(new NSArray());
		}		
		initValues();
	}
	
	/**
	 * The first matching owner kind wins: survey, then user, newsletter or channel alert form,
	 * then rating. The delete and add keys are identical in every branch; only the page and
	 * section title keys differ.
	 */
	public void initValues() {
		
		if (questionWrapper.surveyOwnerWrapper().isSurvey()) {

			_pageTitle="SURVEYANSWERLIST_PAGE_TITLE_LABEL";
			_sectionTitleMessage="SURVEYANSWERLIST_SECTION_TITLE";
			_deleteMessage="SURVEYANSWERLIST_DELETE_QUESTIONS_LABEL";
			_addMessage="SURVEYANSWERLIST_ADD_QUESTION_LABEL";
		}
		else if (questionWrapper.surveyOwnerWrapper().isUserForm() || questionWrapper.surveyOwnerWrapper().isNewsLetterForm() || questionWrapper.surveyOwnerWrapper().isChannelAlertForm()) {

			_pageTitle="SURVEYANSWERLIST_USERFORM_PAGE_TITLE_LABEL";
			_sectionTitleMessage="SURVEYANSWERLIST_USERFORM_SECTION_TITLE";
			_deleteMessage="SURVEYANSWERLIST_DELETE_QUESTIONS_LABEL";
			_addMessage="SURVEYANSWERLIST_ADD_QUESTION_LABEL";
		}
		else if (questionWrapper.surveyOwnerWrapper().isRating()) {
			_pageTitle="SURVEYANSWERLIST_RATINGS_PAGE_TITLE_LABEL";
			_sectionTitleMessage="SURVEYANSWERLIST_RATINGS_SECTION_TITLE";
			_deleteMessage="SURVEYANSWERLIST_DELETE_QUESTIONS_LABEL";
			_addMessage="SURVEYANSWERLIST_ADD_QUESTION_LABEL";			
		}
		
	}
	
	public String pageTitle() {
		return _pageTitle;
	}
	
	private String sectionTitleMessage()
	{
		return _sectionTitleMessage;
	}
	
	public String deleteLinkMessage() {
		return _deleteMessage;
	}

	public String addMessage() {
		return _addMessage;
	}

	/**
	 * Built once from the section message key and the answer list through the superclass heading
	 * helper, then cached.
	 */
	public String sectionTitle()
	{
		if (_sectionTitle==null) {
			_sectionTitle=super.sectionHeadingTitleWithCount(sectionTitleMessage(),answerList());
		}
		return _sectionTitle;
	}
	
	
    /**
     * True only when the owner allows deletion and is not published; any throwable is logged and
     * yields false.
     */
    public boolean canDeleteAnswers() {
    	boolean result=false;
    	try {
	    	result= questionWrapper.surveyOwnerWrapper().canDelete()&& !questionWrapper.surveyOwnerWrapper().isPublished();
    	}
    	catch (Throwable exception) {
    		ExceptionLogWriter.logException(exception,"SurveyAnswerList.canAddAnswer(). Question Wrapper does not have security settings set. QuestionWrapper: "+questionWrapper);
    	}
    	return result;
    }
    
    /**
     * Per row: deletion is disabled when the current answer's question carries any special type
     * indicator.
     */
    public boolean disableDelete() {
    	return (answer.surveyQuestion().specialTypeIndicator()!=null);
}
    
    /**
     * Same pattern as canDeleteAnswers, but based on the owner's edit permission.
     */
    public boolean canAddAnswer() {
    	boolean result=false;
    	try {
	    	result=questionWrapper.surveyOwnerWrapper().canEdit()&& !questionWrapper.surveyOwnerWrapper().isPublished();
    	}
    	catch (Throwable exception) {
    		ExceptionLogWriter.logException(exception,"SurveyAmswerList.canAddAnswer(). Question Wrapper does not have security settings set. QuestionWrapper: "+questionWrapper);
    	}
    	return result;
    }	
    
	/**
	 * Builds a wrapper with no answer object, tied to this question and the active locale, and
	 * opens the edit page with it.
	 */
	public WOComponent addSurveyAnswer() {
		WOComponent nextPage=null;
		SurveyAnswerWrapper  newAnswerWrapper=new SurveyAnswerWrapper(null,questionWrapper, super.activeLocale());
		nextPage=pageWithName("SurveyAnswerEdit");
		((SurveyAnswerEdit)nextPage).useWrapper(newAnswerWrapper);
		return nextPage;
	}

	
	/**
	 * Asks the question wrapper for the wrapper of the current row, so edits go through the
	 * wrapper that the question wrapper holds.
	 */
	public WOComponent editAction() {
		WOComponent nextPage=null;

		SurveyAnswerWrapper answerWrapperToBeEdited=questionWrapper.wrapperForAnswer(answer);
	
		
		nextPage=pageWithName("SurveyAnswerEdit");
		((SurveyAnswerEdit)nextPage).useWrapper(answerWrapperToBeEdited);
		return nextPage;
	}

	/**
	 * Sorts by sortOrder, descending only for rating surveys flagged reverse order and ascending
	 * otherwise. For example, sortOrders 1, 2, 3 on a reversed rating display as 3, 2, 1. The
	 * input array is not reordered.
	 */
	public NSArray orderedArray(NSArray arrayToOrder)
	{
		EOSortOrdering ordering=null;
		if (survey.isRating() && survey.isRatingReverseOrder()) {
			ordering=EOSortOrdering.sortOrderingWithKey("sortOrder",EOSortOrdering.CompareDescending);
		}
		else {
			ordering=EOSortOrdering.sortOrderingWithKey("sortOrder",EOSortOrdering.CompareAscending);
		}
		NSArray newOrderedArray=EOSortOrdering.sortedArrayUsingKeyOrderArray(arrayToOrder,new NSArray(ordering));
		return newOrderedArray;
	}
	
	/**
	 * Returns the cached sorted answers; on failure it logs and returns null, and the next call
	 * tries again because the cache is still empty.
	 */
	public NSArray answerList()
	{
		if (_answerList==null) {
			try {
				_answerList=orderedArray(questionWrapper.question().answers());
			}
			catch (Throwable exception) {
				ExceptionLogWriter.logException(exception,"SurveyAnswerList.answerList() unable to fetch list of answer assigned to  question: "+questionWrapper.question());
			}
		}
		return _answerList;
	}
	
	
	/**
	 * Uses the answer's name for the active locale, or the site-wide blank label when that name is
	 * null or only whitespace. A failure logs and returns null without caching, so the lookup is
	 * retried.
	 */
	public String answerName() {
		
		String localizedAnswerName=(String)_nameTable.get(answer);
		if (localizedAnswerName==null) {
			try {
				
				String answerString=answer.name(super.activeLocale());
				if (answerString!=null && !answerString.trim().equals("")) {
					localizedAnswerName=answerString;
				}
				else {
					localizedAnswerName=((CVSession)session()).getLocalizedResource("SITE_WIDE_BLANK_LABEL");
				}
				_nameTable.put(answer, localizedAnswerName);
			}
			catch (Throwable exception) {
				ExceptionLogWriter.logException(exception,"SurveyAnswerList.answerName() problem fetching answerName for question:  "+answer);
			}
		}
		return localizedAnswerName;
	}

	
	
	/**
	 * Reordering only makes sense when more than one row is displayed.
	 */
	public boolean showUpAndDownButtons() 
	{
		return dataDisplayGroup.displayedObjects().count()>1;
	}

	/**
	 * Swaps sortOrder on both entities and mirrors the swap on their wrappers so the two stay
	 * consistent. For example, first 2 and second 3 become first 3 and second 2.
	 */
	public void swapOrdersValues(SurveyAnswer first, SurveyAnswer second) 
	{
		Number firstInt=first.sortOrder();
		Number secondInt=second.sortOrder();
		
		first.setSortOrder(secondInt);
		second.setSortOrder(firstInt);
		
		SurveyAnswerWrapper firstQuestionWrapper=questionWrapper.wrapperForAnswer(first);
		SurveyAnswerWrapper secondQuestionWrapper=questionWrapper.wrapperForAnswer(second);
		
		firstQuestionWrapper.setSortOrder(secondInt.intValue());
		secondQuestionWrapper.setSortOrder(firstInt.intValue());
		
	}
	/**
	 * Same swap for numberValue; callers use it only for ratings, so a rating's numeric value
	 * follows its position.
	 */
	public void swapNumberValues(SurveyAnswer first, SurveyAnswer second) 
	{
		Number firstInt=first.numberValue();
		Number secondInt=second.numberValue();
		
		first.setNumberValue(secondInt);
		second.setNumberValue(firstInt);
		
		SurveyAnswerWrapper firstQuestionWrapper=questionWrapper.wrapperForAnswer(first);
		SurveyAnswerWrapper secondQuestionWrapper=questionWrapper.wrapperForAnswer(second);
		
		firstQuestionWrapper.setNumberValue(secondInt.intValue());
		secondQuestionWrapper.setNumberValue(firstInt.intValue());
		
	}

	

	
	/**
	 * Selects the current row, steps the selection to the previous row, swaps the two answers'
	 * values, saves, and re-sorts the display group. Any failure reverts unsaved changes in the
	 * session context and logs.
	 */
	public void moveUp() {
		try{
			dataDisplayGroup.selectObject(answer);
			SurveyAnswer current=(SurveyAnswer)dataDisplayGroup.selectedObject();
			dataDisplayGroup.selectPrevious();
			SurveyAnswer previous=(SurveyAnswer)dataDisplayGroup.selectedObject();
			swapOrdersValues(current,previous);
			if (questionWrapper.surveyOwnerWrapper().isRating()) {
				swapNumberValues(current,previous);
			}
			cvSession().defaultEditingContext().saveChanges();
			
			// The cached answerList still holds the old order, so it is re-sorted by the swapped
			// sortOrder values before display.
			dataDisplayGroup.setObjectArray(orderedArray(answerList()));
			
		}catch (Throwable exception) {
			cvSession().defaultEditingContext().revert();
			ExceptionLogWriter.logException(exception,"SurveyAnswerList.moveUp() problem swaping values for SurveyAnswer Objects");
		}
		
	}
	 
	
	/**
	 * Mirror of moveUp, using the next row instead of the previous one.
	 */
	public void moveDown() {
		try{
			dataDisplayGroup.selectObject(answer);
			SurveyAnswer current =(SurveyAnswer)dataDisplayGroup.selectedObject();
			dataDisplayGroup.selectNext();
			SurveyAnswer next=(SurveyAnswer)dataDisplayGroup.selectedObject();
			
			swapOrdersValues(current,next);
			if (questionWrapper.surveyOwnerWrapper().isRating()) {
				swapNumberValues(current,next);
			}
			cvSession().defaultEditingContext().saveChanges();
			dataDisplayGroup.setObjectArray(orderedArray(answerList()));
		}catch (Throwable exception) {
			cvSession().defaultEditingContext().revert();
			ExceptionLogWriter.logException(exception,"SurveyAnswerList.moveUp() problem swaping values for SurveyAnswer Objects");
		}
		
	}	
	/**
	 * Checkbox getter: the current row is ticked when it is in the selection.
	 */
	public boolean deleteAnswer()
	{
		return _selectedObjects.containsObject(answer);
	}

	
	/**
	 * Adds or removes the current answer; the containment checks prevent duplicates and avoid
	 * removing an answer that is absent.
	 */
	public void setDeleteAnswer(boolean val)
	{
		if (val) {
			if (!_selectedObjects.containsObject(answer)) {
				_selectedObjects.addObject(answer);
			}
		}
		else {
			if (_selectedObjects.containsObject(answer)) {
				_selectedObjects.removeObject(answer);
			}
		}
		
	}
	/**
	 * Resets all error state first. An empty selection takes precedence; otherwise deletion is
	 * refused when the question has any survey results details. Returns true only when neither
	 * case applies.
	 */
	private boolean validateDeletion()
	{
		
		pageError=false;
		noSelectionError=false;
		responsesExistError=false;
		errorMessageResource="";
		
		if (_selectedObjects ==null || _selectedObjects.count()==0) {
			//You have not made a selection for deletion.
			errorMessageResource="SURVEYANSWERLIST_NODELETESELECTION_LABEL";
			noSelectionError=true;
			pageError=true;
		}
		else {
			
			if ((questionWrapper!=null) && (questionWrapper.question().surveyResultsDetails().size()>0)) {
				//You cannot make changes to this survey because there are already survey responses.
				errorMessageResource="SURVEYANSWERLIST_RESPONSES_EXIST_MESSAGE";
				responsesExistError=true;
				pageError=true;
				
			}
	
		}
		
		
		
		return !pageError;
	}
	/**
	 * Returns null when validation fails, so the current page is shown again with its error flags.
	 * Otherwise the confirmation page receives this page as its deletable container and a
	 * localized message.
	 */
	public WOComponent confirmDeletion() 
	{
		WOComponent nextPage=null;
		
		if (validateDeletion()) {
			try{			
				nextPage=(DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
				((DeleteConfirmationPage)nextPage).useDeletableContentPage(this);
				((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(((CVSession)session()).getLocalizedResource("SURVEYANSWERLIST_DELETE_MESSAGE"));
			}
			catch (Throwable e) {
				ExceptionLogWriter.logException(e,"SurveyAnswerList.confirmDeletion()");
			}
		}
		return nextPage;
	}
	
	
    /**
     * Replaces the cache with the unsorted answers relation; throws a CVSystemException with log
     * info when the wrapper, question or answers are missing.
     */
    public void repopulateArray() throws CVSystemException
    {
        if ((questionWrapper != null) && (questionWrapper.question() != null)
                && (questionWrapper.question().answers() != null))
        {
            _answerList = questionWrapper.question().answers();
        }
        else
        {
            CVSystemException exception = new CVSystemException();
            exception
                    .appendLogInfo("SurveyAnswerList.repopulateArray() "
                            + "Problem repopulating array after deleting values");
            throw exception;
        }
    }

	
	/**
	 * Sorts with orderedArray, then renumbers sortOrder from 1 in that order, which closes gaps.
	 * Ascending sortOrders 2, 5, 9 become 1, 2, 3; in a reversed rating, 9 gets 1 and 2 gets 3.
	 * Null or empty input is left unchanged.
	 */
	public void reorderArray(NSArray corruptedArrayValues)
	{
		
		if (corruptedArrayValues!=null && corruptedArrayValues.count()!=0) {
			//call orderedArray
			corruptedArrayValues=orderedArray(corruptedArrayValues);
			//then reset sort order
			int count=corruptedArrayValues.count();
			for (int i=0;i<count;i++) {
				SurveyAnswer answerObject=(SurveyAnswer)corruptedArrayValues.objectAtIndex(i);
				answerObject.setSortOrder(new Integer(i+1));
			}
		}
	}
	
	/**
	 * Walks the selection from last to first. Each answer is removed from the question wrapper's
	 * answers and table, audit-logged, prepared for deletion and deleted in the context. The
	 * remaining answers are then reordered and saved once, and a fresh list page is returned so
	 * the list and title are recomputed.
	 */
	public WOComponent deleteAction()
	{	
    	WOComponent nextPage=null;
    	EOEditingContext ec=cvSession().defaultEditingContext();
    	try {		
    		if (_selectedObjects.count()>0) { 
    			int i=_selectedObjects.count();
    			while (i>0) {
    				SurveyAnswer surveyAnswerObject=(SurveyAnswer)_selectedObjects.objectAtIndex(--i);
    				SurveyAnswerWrapper surveyAnswerWrapperObject=questionWrapper.wrapperForAnswer(surveyAnswerObject);
    				questionWrapper.removeFromAnswers(surveyAnswerWrapperObject);
    				// remove from dictionary
    				questionWrapper.removeAnswerFromTable(surveyAnswerObject);
    				
    				// log audit
    				SurveyAnswerActivityLog.logDeleteSurveyAnswer(surveyAnswerObject);
    				
    				surveyAnswerObject.prepareForDeletion();
   		    		ec.deleteObject(surveyAnswerObject);
    			}
    			
     		}
    		// This runs even when nothing was selected.
    		questionWrapper.reorderAnswers();
    		ec.saveChanges();
    		
    		_sectionTitle=null;
    		nextPage=(SurveyAnswerList)pageWithName("SurveyAnswerList");
    		((SurveyAnswerList)nextPage).useWrapper(questionWrapper);
    	}
        catch (Exception exception)
        {
        	// Reverting discards the pending deletions. The back page gets a new question wrapper
        	// built from the question and owner, not the wrapper already modified, and the error
        	// page links back to it.
        	cvSession().defaultEditingContext().revert();
            logger.error(exception,exception);
        	WOComponent backPage = pageWithName("SurveyAnswerList");
			SurveyQuestionWrapper oldSurveyQuestionWrapper = 
				new SurveyQuestionWrapper(questionWrapper.question(),questionWrapper.surveyOwnerWrapper(),super.activeLocale());
            ((SurveyAnswerList)backPage).useWrapper(oldSurveyQuestionWrapper);
            nextPage = detailedErrorPage(
                    backPage,
                    super.getLocalizedResource("SURVEYANSWERLIST_DELETEACTION_BACKTEXT"),
                    super.getLocalizedResource("SURVEYANSWERLIST_DELETEACTION_TITLE"),
                    super.getLocalizedResource("SURVEYANSWERLIST_DELETEACTION_ERROR_MESSAGE"));
    		
    	}
		return nextPage;
	}
	
	
	
	/**
	 * Returns to the question list of the owning survey.
	 */
	public WOComponent cancelAction()
	{
    	WOComponent nextPage=null;
    	nextPage=pageWithName("SurveyQuestionList");
    	((SurveyQuestionList)nextPage).useWrapper(questionWrapper.surveyOwnerWrapper());
		return nextPage;
	}
	
	
	
	
	
    /**
     * Matches trimmed, upper-cased action names; a null or unknown choice returns null.
     */
    public WOComponent processForm(String actionChoice)
    {
    	
      	WOComponent nextPage=null;
    	
    	if (actionChoice!=null) {
    		
    		if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION")) {
    			nextPage=confirmDeletion();
    		}
    		
    		else if (actionChoice.trim().toUpperCase().equals("ADDSURVEYANSWER")) {
    			nextPage=addSurveyAnswer();
    		}
    		
    		else if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
    			nextPage=cancelAction();
    		}
    	
    	}
    	
    	
    	return nextPage;
    	
    }


	/**
	 * Exposes the key chosen by validateDeletion to the template.
	 */
	public String getErrorMessageResource() {
		return errorMessageResource;
	}

	public void setErrorMessageResource(String errorMessageResource) {
		this.errorMessageResource = errorMessageResource;
	}
	
}
