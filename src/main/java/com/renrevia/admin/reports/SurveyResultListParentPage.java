package com.renrevia.admin.reports;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyResults;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
* This component is used for listing all the survey results
*/
public class SurveyResultListParentPage extends SurveyReport implements INavigationForm, IDeletableContentContainer {
	
	private static final String _className = "SurveyResultListParentPage";
	
	//----------------[ instance variables ]--------------------------
	public SurveyResults result = null;
	public NSArray resultArray = null;
	private NSMutableArray _selectedObjects;
	public boolean pageError = false;
	
	//_listArray is used pass back to this page the results
	//from another page.
	private NSArray _listArray = null;
	
	public IDeletableContentContainer deleteReturnPage = null;

	public Locale selectedLocale = null;

	public SurveyResultListParentPage(WOContext context) {
		super(context);
		_selectedObjects = new NSMutableArray();
		// The page starts on the active locale until the user picks another.
		selectedLocale = activeLocale();
	}
	
	//--------------[ methods ]---------------------------------------------
	/** Can the active user delete a result? */
	public boolean canDeleteResult(){
		// Any CVDatabaseException leaves this false, so a lookup failure denies deletion.
		boolean result = false;
		//super user or admin can always delete
		if (super.cvSession().isSuperUserOrAdminOrSiteAdmin()){
			result = true;
		}else{
			//can they delete this survey?
			try{
				result = survey.userCanDelete(super.activeUser());	
			}catch (CVDatabaseException e){
				ExceptionLogWriter.logException(
					e,
					_className + ".canDeleteResult()");
			}
		}
		return result;
	}
	
	/** Can the active user add a new result? 
	* @return true if the user can add a new result
	*/
    public boolean canAddResult() {
    	//anyone with modify privileges can add results
        return canModifyResult();
    }

	/** can this user modify this result?
	* @return true if the user can modify this result
	*/
	public boolean canModifyResult(){
		// Any CVDatabaseException leaves this false, so a lookup failure denies modification.
		boolean result = false;
		//super user or admin can always edit
		if (super.cvSession().isSuperUserOrAdminOrSiteAdmin()){
			result = true;
		}else{
			//can they modify this survey?
			try{
				result = survey.userCanModify(super.activeUser());
			}catch (CVDatabaseException e){
				ExceptionLogWriter.logException(
					e,
					_className + ".canModifyResult()");
			}
		}
		return result;
	}

	/** sets the survey to restrict the results to.  This version will return only
	* the results for the given locale
	* @param value the survey to get results for
	* @param locale the locale to get results for
	*/
	public void setSurvey(Survey value,Locale locale){
		super.survey = value;
		// A null survey leaves resultArray and the display group as they were. Only this overload
		// refreshes dataDisplayGroup.
		if (super.survey != null) {
			resultArray = SurveyResults.surveyResultsForSurveyAndLocaleAndAllowedSites(
				cvSession().defaultEditingContext(),
				super.survey,locale,super.allowedSites());
			dataDisplayGroup.setObjectArray(resultArray);
		}
	}
	
	/** sets the survey to restrict the results to
	* @param value the survey to get results for
	*/
	public void setSurvey(Survey value){
		super.survey = value;
		if (super.survey != null){
			// Administrative users get all results for the survey.
			if( ((CVSession)session()).isSuperUserOrAdminOrSupportOrSiteAdmin() ) {
	            resultArray = super.survey.orderedResultArrayByDateAdded();
	        } else {
				resultArray = SurveyResults.surveyResultsForSurveyAndLocaleAndAllowedSites(
					cvSession().defaultEditingContext(),
					super.survey,((CVSession)session()).activeLocale(),super.allowedSites());
	        }
		}				
	}
	public Survey survey() {
	    return super.survey;
	}

	// Sets survey and resultArray values using passed in parameters.
	public void setSurveyResults(Survey surveyValue, NSArray results) {
		super.survey = surveyValue;
		// The supplied results are sorted newest first before display.
		resultArray = orderedArray(results);
	}
	
	/** this method is used for sending an NSArray of results to this page
	* @param value and NSArray of SurveyResults
	*/
	public void setListArray(NSArray value){
		_listArray = value;
	}
	/** call this method to get the array of survey results that this page
	* should display
	* @return and NSArray of SurveyResults
	*/
	public NSArray listArray(){
		return _listArray;
	}
	
	/** adds a result to the list of survey results for this page to display
	* @param value the survey result to add to the list
	*/
	public void addResultToList(SurveyResults value){
		NSMutableArray array = new NSMutableArray(listArray());
		array.addObject(value);
		// The whole list is re-sorted after each addition, so a new result takes its date position
		// rather than going to the end.
		setListArray(orderedArray(array));
	}
	
	/** Orders passed array of survey results */
	public NSArray orderedArray(NSArray arrayToOrder) {
		//put the page into date added order
		Object[] orderings = {
			EOSortOrdering.sortOrderingWithKey("dateAdded",EOSortOrdering.CompareDescending)};
		NSArray newOrderedArray =
			EOSortOrdering.sortedArrayUsingKeyOrderArray(
				arrayToOrder,
				new NSArray(orderings));
		return newOrderedArray;
	}
	
	/** are we deleting the current result?
	 @return true if this result should be deleted
	*/
	public boolean deleteSurveyResult(){
		return _selectedObjects.containsObject(result);
	}
	
	/** mark or unmark the current result for deletion
	* depending on the value of val
	* @param val if val is true the current result is marked for deletion
	*/
	public void setDeleteSurveyResult(boolean val){
		if (val) {
			// These containment checks keep _selectedObjects free of duplicates.
			// deleteSingleResult does not check, so it can add the same result twice.
			if (!_selectedObjects.containsObject(result)) {
				_selectedObjects.addObject(result);
			}
		}else{
			if (_selectedObjects.containsObject(result)) {
				_selectedObjects.removeObject(result);
			}
		}
	}
	
	/** This method will add a single survey result to the list
	* of results to delete
	* @param value the survey result to delete
	*/
	public void deleteSingleResult(SurveyResults value){
		_selectedObjects.addObject(value);
	}
	
	/**Confirm the survey result deletion
	@return the delete confirmation page to confirm the deletion of the survey results
	*/
	public WOComponent confirmDeletion() {
		WOComponent nextPage = null;
		if (validateDeletion()) {
			try {
				
				nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
				// With no page supplied, this page receives the confirmed deletion.
				if (deleteReturnPage == null)
					deleteReturnPage = this;
				((DeleteConfirmationPage)nextPage).useDeletableContentPage(deleteReturnPage);
				((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(
				    ((CVSession)session()).getLocalizedResource("RESULTLIST_DELETE_MESSAGE"));
				    } catch (Throwable e) {
				ExceptionLogWriter.logException(e, "ResultList.confirmDeletion()");
			}
		}
		//Clean up the files in the session's temporary directory.
		try{
			CVFTPHelper.deleteFiles(cvSession().sessionTempDirectory());
		} catch ( Exception e ) {
			logger.error("Error Deleting tmp file while cancel action on cotent edit",e);
		}
		return nextPage;
	}
	
	/**
	delete a selected survey Results record instance
	@return page to navigate to next
	*/
	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		EOEditingContext ec = cvSession().defaultEditingContext();
		//first check on the list array
		//if it exists set this array to it
		//this the result list from the bindings
		NSArray returnArray = null;
		// A list passed in through setListArray, which may be filtered, wins over the survey's
		// full resultArray. Whichever is chosen, minus the deleted rows, goes to the next page.
		if (listArray() != null){
			returnArray = listArray();
		//otherwise set it to the default list of results
		//for this survey, no filtering has been done
		}else{
			returnArray = resultArray;
		}
		try {
			// Selected results are deleted last-to-first. With no selection nothing is removed,
			// but saveChanges still runs and the page returns to ResultList with the list
			// unchanged.
			NSMutableArray resultsWithFiles = new NSMutableArray();
			if (_selectedObjects.count() > 0) {
				NSMutableArray tempArray = new NSMutableArray(returnArray);
				int i = _selectedObjects.count();
				while (i>0){
					SurveyResults surveyResultObject = (SurveyResults)_selectedObjects.objectAtIndex(--i);

					// This is read before prepareForDeletion and deleteObject, so the
					// file-question check sees the result's survey as it stood before deletion.
					boolean hasFiles = surveyResultObject.survey().hasFileTypeQuestion();
					tempArray.removeObject(surveyResultObject);
					surveyResultObject.prepareForDeletion();
					ec.deleteObject(surveyResultObject);
					if (hasFiles) {
						resultsWithFiles.addObject(surveyResultObject);
					}
				}
				returnArray = tempArray;
			}
			ec.saveChanges();
			for (int j = 0; j < resultsWithFiles.count(); j++) {
				try {
					CVFTPHelper.removeSurveyResultsResources(cvSession(),(SurveyResults)resultsWithFiles.objectAtIndex(j));
				} catch (CVFTPException cvftpe){
					logger.error("Unable to remove resources for survey results at path",cvftpe);
				}
			}
			//return to the survey results page
			nextPage = pageWithName("ResultList");
			((ResultList)nextPage).setSurveyResults(survey(), returnArray);
			((ResultList)nextPage).selectedLocale = selectedLocale;
			                
		} catch (CVDatabaseException dbException){
			dbException.appendLogInfo("ResultList.deleteAction(). Problem deleting Survey Result for Survey record for site " + super.survey);
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			//reset errors
			cvSession().defaultEditingContext().revert();

			//return to the 'Unable to Delete..' page
			nextPage = pageWithName("Message");
			((Message)nextPage).useTitle(
				exceptionHandler.resourceForKey("SURVEYRESULTLIST_DELETE_TITLE",((CVSession)session()).activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));
			WOComponent backPage = pageWithName("ResultList");
			((ResultList)backPage).setSurveyResults(super.survey,returnArray);
			((Message)nextPage).useHyperlinkData(
				exceptionHandler.resourceForKey("SURVEYRESULTLIST_DELETEACTION_BACKTEXT",((CVSession)session()).activeLocale()), backPage);
			
		} catch (Throwable exception){
			// Any other failure is wrapped as a CVDatabaseException so it is logged and shown
			// through the same message page as a database error.
			CVDatabaseException dbException = new CVDatabaseException(exception);
			dbException.appendLogInfo("ResultList.deleteAction(). Problem deleting Survey Result for Survey record for site " + super.survey);
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			//reset errors
			cvSession().defaultEditingContext().revert();
			
			//return to the 'Unable to Delete..' page
			nextPage = pageWithName("Message");
			((Message)nextPage).useTitle(
				exceptionHandler.resourceForKey("SURVEYRESULTLIST_DELETE_TITLE",((CVSession)session()).activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));
			WOComponent backPage = pageWithName("ResultList");
			((ResultList)backPage).setSurveyResults(super.survey,returnArray);
			((Message)nextPage).useHyperlinkData(
				exceptionHandler.resourceForKey("SURVEYRESULTLIST_DELETEACTION_BACKTEXT",((CVSession)session()).activeLocale()), backPage);
		}
		return nextPage;
	}
	
	/** error in delete */
	public boolean deleteError = false;
	
	/**
	 * Both flags are cleared first, so an error from an earlier attempt does not remain once
	 * something is selected.
	 */
	private boolean validateDeletion() {
		pageError = false;
		deleteError = false;
		
		if (_selectedObjects == null || _selectedObjects.count() == 0) {
		  deleteError = true;
		}
		
		pageError = deleteError;
		
		return !pageError;
	}

	/** change the locale for which we are collecting data */
	public WOComponent changeLocale() {
		ResultList nextPage = (ResultList)pageWithName("ResultList");
		// The locale is set before setSurvey so the new page filters by the chosen locale.
		nextPage.selectedLocale = selectedLocale;
		nextPage.setSurvey(survey);
		return nextPage;
	}
	
	// interface methods
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage=null;

		// Choices are matched after trimming and ignoring case. A null or unknown choice returns
		// null.
		if (actionChoice!=null) {
			if ((actionChoice.trim().toUpperCase()).equals("CONFIRMDELETION")) {
 				nextPage = confirmDeletion();
			}	
			if ((actionChoice.trim().toUpperCase()).equals("CHANGELOCALE")) {
			    nextPage = changeLocale();
			}
		}
		return nextPage;
	}	
}
