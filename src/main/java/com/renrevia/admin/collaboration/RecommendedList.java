/*
 * Lists content recommendations with status new for the admin site and lets the user add, edit,
 * perform, sort, check and delete them. Rows come lazily from recommendationList(), which queries
 * by session role and selected locale, or from one of the init overloads that take search results;
 * either way the array is pushed into dataDisplayGroup for display. The template sets
 * recommendation for each row, and the per-row methods and the checkbox accessors read it, with
 * checked rows collected in _selectedObjects. The session holds the chosen locale and the current
 * sort ordering, so new instances of the page keep them.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.Locale;
import com.renrevia.model.utilities.ISortBy;
import com.renrevia.model.utilities.ISortByField;
import com.renrevia.model.utilities.PropertyType;
import com.renrevia.model.utilities.SortOrdering;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.wrappers.ContentRecommendationFindWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * RecommendedList.wo component code
 * 
 */
public class RecommendedList extends AdminHoverListPage implements
		INavigationForm, IDeletableContentContainer {

	// member variable attributes
	private NSArray 														_recommendationList = null;
	/**
	 * Current row set by the template; status(), priority() and showPerform() dereference it
	 * without a null check, so they must only be called while a row is bound.
	 */
	public  ContentRecommendation 								recommendation = null;

	/**
	 * Set by isValid(): true when no row is checked.
	 */
	public boolean 												pageError = false;
	/**
	 * Kept only when the page was filled from search results, so the add, edit and perform pages
	 * receive them; stays null after the default database load.
	 */
	private NSArray 														savedSearchResults = null;
	
	public NSArray 													locales = null;
	public Locale 													localeItem = null;
	public Locale 													selectedLocale = null;
	/**
	 * Session key for the chosen locale: changeLocale() writes it and the constructor reads it
	 * back, so the choice survives new page instances.
	 */
	public static final String 							CHANGE_LOCALE_KEY = "RECOMMENDATION_DISPLAY_LOCALE";
	/**
	 * Session key for the SortOrdering, so each sort starts from the previous one.
	 */
	private static final String 							RECOMMENDED_LIST_SORT_ORDERING = "RECOMMENDED_LIST_SORT_ORDERING";
	

	// Constructor method
	public RecommendedList(WOContext context) {
		super(context);
		locales = super.activeSite().availableLocales();
		// Defaults to the active locale, which a locale stored in the session then overrides.
		selectedLocale = super.activeLocale();
		
		// load selectedLocale from session if it is stored
		if ( super.cvSession().objectForKey(CHANGE_LOCALE_KEY) != null){
			selectedLocale = (Locale) super.cvSession().objectForKey(CHANGE_LOCALE_KEY);
		}
		// Must run before any init overload, since those fill dataDisplayGroup.
		super.initializeDisplayGroups(ContentRecommendation.eoEntityName());
	}

	@Override
	public void awake(){
		// Cleared before each request cycle so orderRecommendationsByField() sorts at most once
		// per cycle.
		hasBeenProcessed = false;
		super.awake();
	}
	
	/*******************
	 * localization methods
	 *******************/

	public boolean showLocales() {
		// The locale picker is hidden when the site has one locale or none.
		return ((locales != null) && (locales.count() > 1));
	}

	public WOComponent changeLocale() {
		// Stores the locale before building the new page, whose constructor reads it; init() then
		// queries with that locale because the new page has no cached list.
		super.cvSession().setObjectForKey(selectedLocale,CHANGE_LOCALE_KEY);
		RecommendedList nextPage = (RecommendedList) pageWithName("RecommendedList");
		nextPage.init();
		return nextPage;
	}
	
	/*******************
	 * Non display Methods
	 *******************/

	
	/**
	 * Accessor to retrieve document ID
	 * 
	 * @return String
	 */
	public String getDocumentID() {
		String docid = "";
		// Returns an empty string when there is no current row or it has no content.
		if ((recommendation != null) && (recommendation.content() != null)) {
			docid = recommendation.content().documentID();
		}
		return docid;
	}
	

	/**
	 * Main method called upon entry
	 */
	public void init() {
		// Triggers the lazy load in recommendationList(), since a fresh page has no cached list.
		dataDisplayGroup.setObjectArray(this.recommendationList());
	}
	
	/**
	 * Main method called upon entry
	 * 
	 * @param findWrapper
	 */
	public void init(ContentRecommendationFindWrapper findWrapper) {
		// A null wrapper or null results leave the page unchanged.
		if((findWrapper != null) && (findWrapper.getResults() != null)){
			_recommendationList = findWrapper.getResults();
			dataDisplayGroup.setObjectArray(findWrapper.getResults());
			savedSearchResults = findWrapper.getResults();
		}
	}
	
	/**
	 * Main method called upon entry
	 * 
	 * @param searchResults
	 */
	public void init(NSArray searchResults) {
			// Unlike the wrapper overload there is no null check; a null array clears the cache,
			// so a later recommendationList() call queries the database again.
			_recommendationList = searchResults;
			dataDisplayGroup.setObjectArray(searchResults);
			savedSearchResults = searchResults;
	}

	/**
	 * Method to retrieve recommendations to be displayed
	 * 
	 * @return NSArray
	 */
	public NSArray recommendationList() {
		// Queries only while nothing is cached; later calls and sorts reuse or replace
		// _recommendationList.
		if (_recommendationList == null) {  
			// Determine contents based on supervisor role or
			// normal role
	        try{
	        	NSMutableArray statusArray = new NSMutableArray();
	        	// Only new recommendations are loaded. showPerform tests the same value.
	        	statusArray.addObject(new Integer(ContentRecommendation.STATUS_NEW));
	    		// Admin-type roles see every recommendation in the site; other users are limited
	    		// to their allowed sites.
	    		if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
	    			_recommendationList = ContentRecommendation.allRecommendationsInSiteWithStatus(
	    					super.defaultEditingContext(), 
	    					super.activeSite(), 
	    					statusArray, 
	    					selectedLocale);
				} else{
	    			_recommendationList = ContentRecommendation.recommendationsForuserInSite(
	    					super.defaultEditingContext(),
	    					super.activeSite(),
	    					statusArray,
	    					super.cvSession().allowedSitesForActiveUserFull(),
	    					selectedLocale);
				}
			} catch (CVDatabaseException e) {
				// On failure the list stays null, so the next call retries the query and the
				// method returns null meanwhile.
				super.logException(e);
			}
		}
		return _recommendationList;
	}


	/**
	 * Form title
	 * 
	 * @return String
	 */
	public String sectionTitle() {
		// The count covers all objects in the display group, not only the visible batch.
		return super.sectionHeadingTitleWithCount("RECOMMENDATIONLIST_SECTION_LABEL", dataDisplayGroup.allObjects());
	}
	
	
	/**
	 * Status string for each Recommendation
	 * 
	 * @return String
	 */
	public String status() {
		String status = "";
		Integer intStatus = recommendation.status();
		if(intStatus != null) { 
			status = super.getLocalizedResource(ContentRecommendation.resourceForStatusInt(intStatus));
		} else {
			// A null status shows the shared "none" text rather than a resource lookup.
			status = noneText();
		}
		return status;
	}
	
	/**
	 * Priority string for each Recommendation
	 * 
	 * @return String
	 */
	public String priority() {
		String priority = "";
		Integer intPriority = recommendation.priority();
		if(intPriority != null) { 
			priority = super.getLocalizedResource(ContentRecommendation.resourceForPriorityInt(intPriority));
		} else {
			priority = noneText();
		}
		return priority;
	}
	
	/**
	 * Add link should be displayed
	 * 
	 * @return boolean
	 */
	public boolean canAddRecommendations(){
		return super.canModifyRecommendations();
	}
	
	/**
	 * Delete link should be displayed
	 * 
	 * @return boolean
	 */
	@Override
	public boolean canDeleteRecommendations(){
		return super.canDeleteRecommendations();
	}

	/*******************
	 * Primary Action Methods
	 *******************/

	public boolean isValid(){
		pageError = false;
		// Nothing checked, or a null selection, counts as invalid.
		pageError = ((_selectedObjects == null) || (_selectedObjects.count() == 0));
		return !pageError;
	}

	public WOComponent addRecommendation(){
		RecommendedEdit nextPage = (RecommendedEdit) pageWithName("RecommendedEdit");
		nextPage.addRecommendation();
		if (savedSearchResults != null) {
			nextPage.savedSearchResults = savedSearchResults;
		}
		return nextPage;
	}

	public WOComponent editRecommendation(){
		RecommendedEdit nextPage = (RecommendedEdit) pageWithName("RecommendedEdit");
		nextPage.useRecommendation(recommendation);
		if (savedSearchResults != null) {
			nextPage.savedSearchResults = savedSearchResults;
		}
		return nextPage;
	}
	
	/**
	 * 
	 * Method called to fire off delete button
	 * @return {@link WOComponent}
	 */
	public WOComponent confirmDeletion(){
		// Stays null when nothing is checked or page creation fails; a null action result makes
		// WebObjects redisplay this page.
		DeleteConfirmationPage nextPage = null;
		if (isValid()){
			try { 
    	 		nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
    	 		nextPage.useDeletableContentPage(this);
	    	 	// display delete confirmation to the user identifying the number
    	 		// of recommendations to delete
	    	 	nextPage.useDeleteConfirmationMessage(confirmDeletionMessage(_selectedObjects.count()));
    		} catch (Throwable e) {
	    			 ExceptionLogWriter.logException(e, "RecommendedList.confirmDeletion()");
    		}
		}
		return nextPage;
	}

	/**
	 * Builds "<about-to-delete> <count> <label>. <confirmation text>", e.g. count 2 gives the
	 * about-to-delete text, "2", the plural label and a period.
	 */
	private String confirmDeletionMessage(int count) {
		StringBuffer sb = new StringBuffer();
		// default to the plural label
		String recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL");
		if (count == 1) {
			 recordsLabel  = super.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
		}
		sb.append(super.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE")).append(" ");
		sb.append(count).append(" ");
		sb.append(recordsLabel).append(". ");
		sb.append(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));
		return sb.toString();
	}

	public WOComponent returnPage(){
		// A fresh instance reloads from the database, so deleted or performed rows drop out; saved
		// search results are not carried over.
		RecommendedList returnPage = (RecommendedList) pageWithName("RecommendedList");
		returnPage.init();	
		return returnPage;		
	}	
	
	public WOComponent performRecommendation(){
		RecommendedPerform nextPage = (RecommendedPerform) pageWithName("RecommendedPerform");
		nextPage.useRecommendation(recommendation);
		// Registers a reloaded list as the page to come back to after performing.
		nextPage.wrapper.addPageToFlow(returnPage());
		if (savedSearchResults != null) {
			nextPage.savedSearchResults = savedSearchResults;
		}
		return nextPage;
	}
	
	public boolean showPerform(){
		boolean result = false;
		// Only new recommendations can be performed, matching the status the default load filters
		// on.
		if ((recommendation.status() != null) && (recommendation.status().intValue() == ContentRecommendation.STATUS_NEW)){
			result = true;
		}
		return result;
	}

	public WOComponent deleteAction(){
		WOComponent nextPage = null;
		try{
			// Walks the selection from the last index down to 0, preparing each object before it
			// is deleted.
			int i = (_selectedObjects.count());
			while (i > 0){
				ContentRecommendation cr = (ContentRecommendation) _selectedObjects.objectAtIndex(--i);
				cr.prepareForDeletion();
				super.defaultEditingContext().deleteObject(cr);
			}
			// One save commits all deletions together; on any exception revert() drops every
			// pending delete and an error page links back to a reloaded list.
			super.defaultEditingContext().saveChanges();
			nextPage = returnPage();
		} catch (Exception e){
			super.defaultEditingContext().revert();
			super.logException(e, "");
			nextPage = super.genericErrorPage(
					returnPage(), "RECOMMENDEDLIST_RETURN_LINK");
		}
		return nextPage;
	}
	
	
	/*******************
	 * Checkbox selection methods
	 *******************/

	public NSMutableArray _selectedObjects = new NSMutableArray();
	
	public void setItemChecked(boolean newItemChecked) {
	// Adds only when absent and removes only when present, so repeated form submissions cannot
	// create duplicates.
	if (newItemChecked == true) {
		if (!_selectedObjects.containsObject(recommendation)){
			_selectedObjects.addObject(recommendation);
			}
		}
		else {
		if (_selectedObjects.containsObject(recommendation)) _selectedObjects.removeObject(recommendation);
		}
	}
	
	public boolean itemChecked(){
		return _selectedObjects.containsObject(recommendation);
	}

	

	
	/**
	 * Handles the action chosen on the form.
	 * 
	 * @param actionChoice
	 * @return the next page, or null if the action is not handled
	 */
	public WOComponent processForm(String actionChoice) {
		// Only "confirmDeletion" is handled; null or any other value returns null.
		if( actionChoice != null ) {
			if (actionChoice.equals("confirmDeletion")){
				return confirmDeletion();
			}
		}
		return null;
	}
	

	/*******************
	 * Sorting and Ordering
	 *******************/

	/**
	 * ContentRecommendation sort enum class
	 *
	 */
	public enum ContentRecommendationSortField implements ISortByField {
		/**
		 * Constants without an argument use the no-argument constructor, which defaults them to
		 * case-insensitive string sorting.
		 */
		caseNumber,
		title(PropertyType.CASE_SENSITIVE_STRING),
		documentID, 
		priority(PropertyType.NUMERIC),
		status(PropertyType.NUMERIC), 
		requestUserName,
		dateAdded(PropertyType.TIMESTAMP);
		
		private ISortBy sortBy;
		
		ContentRecommendationSortField(){
			this(PropertyType.CASE_INSENSITIVE_STRING);
		}
		
		ContentRecommendationSortField(PropertyType sortBy){
			if(sortBy == null){
				throw new IllegalArgumentException("ERROR: Cannot handle null SortBy in constructor;");
			}
			this.sortBy = sortBy;
		}
		
		@Override
		public String getName() {
			// The name is the constant's own identifier, e.g. "dateAdded".
			return this.toString();
		}

		@Override
		public ISortBy getSortBy() {
			return sortBy;
		}
		
	}
	
	public WOComponent orderByCaseNumber(){
		return orderRecommendationsByField(ContentRecommendationSortField.caseNumber);
	}
	
	public WOComponent orderByTitle(){
		return orderRecommendationsByField(ContentRecommendationSortField.title);
	}

	public WOComponent orderByDocumentID(){
		return orderRecommendationsByField(ContentRecommendationSortField.documentID);
	}

	public WOComponent orderByPriority(){
		return orderRecommendationsByField(ContentRecommendationSortField.priority);
	}

	public WOComponent orderByStatus(){
		return orderRecommendationsByField(ContentRecommendationSortField.status);
	}

	public WOComponent orderByRequestUserName(){
		return orderRecommendationsByField(ContentRecommendationSortField.requestUserName);
	}

	public WOComponent orderByCreatedDate(){
		return orderRecommendationsByField(ContentRecommendationSortField.dateAdded);
	}
	
	/**
	 * Always returns null, so the sorted page is redisplayed.
	 */
	private WOComponent orderRecommendationsByField(ContentRecommendationSortField contentRecommendationSortField){
		if(contentRecommendationSortField == null){
			logger.error("ERROR: Cannot handle null ContentRecommendationSortField!");
			return null;
		}

		// sort only once per request cycle
		if(!hasBeenProcessed){
			SortOrdering sortOrdering = getSortOrdering(contentRecommendationSortField);
			// The ordering is saved in the session even when no list is loaded yet; only the
			// display is skipped.
			if(_recommendationList != null){
				sortDisplayGroup(sortOrdering);
			}
		}
		return null;
	}
	
	private SortOrdering getSortOrdering(ISortByField sortByField){
		String cacheKey = RECOMMENDED_LIST_SORT_ORDERING;
		SortOrdering sortOrdering = (SortOrdering)super.cvSession().objectForKey(RECOMMENDED_LIST_SORT_ORDERING);
		// Derives the new ordering from the stored one, null on the first sort, and the chosen
		// field.
		sortOrdering = SortOrdering.getSortOrdering(sortOrdering, sortByField);
		super.cvSession().setObjectForKey(sortOrdering, cacheKey);
		hasBeenProcessed = true;
		return sortOrdering;
	}
	

	private void sortDisplayGroup(SortOrdering sortOrdering){
		_recommendationList = sortOrdering.sortArray(_recommendationList);
		dataDisplayGroup.setObjectArray(_recommendationList);
		// Goes back to the first batch, since the old batch position no longer matches the new
		// order.
		dataDisplayGroup.setCurrentBatchIndex(1);
	}	
	
	/**
	 * Reset in awake() and set by getSortOrdering().
	 */
	private boolean hasBeenProcessed = false;
}
