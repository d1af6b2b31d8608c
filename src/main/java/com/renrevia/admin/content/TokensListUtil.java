package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.model.Locale;
import com.renrevia.model.LocalizedTokens;
import com.renrevia.model.ReplacementTokens;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * <code>TokensListUtil</code> is a parent class for common items of the token list
 * pages. It is responsible for performing page loads and searches on tokens from the DB.
 */
public class TokensListUtil extends AdminHoverListPage {

		// This is the limit specified by the config parameter 'TOKENSLISTRESULTS_MAX'.
	protected static int fetchLimit = 0;

	// These two are used for managing the current batch info to display
	protected int batchIndex;
	int tokensToDisplayPerPage;

	protected ReplacementTokens.SortBy sortBy;
	protected boolean isAscending;

	public Locale selectedLocale;

	protected static final String FILTER_ACTION = "filterAction";

	private static final int MAX_TOKEN_VALUE_DISPLAY_LENGTH = 60;

	protected FilterBy filterByItem;

	// The available options used in the filter search
	public static enum FilterBy{
		TOKEN_LIST_TOKEN_NAME_STARTS_WITH,
		TOKEN_LIST_TOKEN_NAME_CONTAINS,
		TOKEN_LIST_REPLACEMENT_VALUE_STARTS_WITH,
		TOKEN_LIST_REPLACEMENT_VALUE_CONTAINS,
		TOKEN_LIST_TOKEN_NAME_AND_REPLACEMENT_VALUE_START_WITH,
		TOKEN_LIST_TOKEN_NAME_AND_REPLACEMENT_VALUE_CONTAIN
	};

	// These are used in filtering and searching
	protected FilterBy selectedFilterBy;
	protected String matchTerm;
	protected NSArray<ReplacementTokens> tokens;

	protected ReplacementTokens currentToken = null;
	protected LocalizedTokens currentLocalizedToken = null;
	
	/**
	 * This is the base constructor for the component.
	 * @param aContext The WOContext passed in from WebObjects.
	 */
	public TokensListUtil(WOContext aContext) {
		super(aContext);
        
        this.batchIndex = 1;
        tokensToDisplayPerPage = 0;	// This means display all records on the page
        
        sortBy = ReplacementTokens.SortBy.TOKENNAME; // This is the default sort by
        isAscending = false;
        selectedLocale = null;
        selectedFilterBy = FilterBy.TOKEN_LIST_TOKEN_NAME_STARTS_WITH;
        matchTerm = "";
        
        currentToken = null;
        currentLocalizedToken = null;
		
		try {
			fetchLimit = cvSession().getConfigParameterAsInt("TOKENSLISTRESULTS_MAX");
		} catch (CVException cve) {
			logger.error("Config parameter TOKENSLISTRESULTS_MAX not set properly");	// ignore fetch limit of 0
		}
	}
	
	
	/**** Display Group sort actions ****/
	/**
	 * Sorts the tokens by Name.
	 */
	public WOComponent sortByName(){
		if (matchTerm!=null && matchTerm.length()>0) {
			resolveSortOrder(ReplacementTokens.SortBy.TOKENNAME);
			filterAction();
		} else {
			fetchTokens(ReplacementTokens.SortBy.TOKENNAME);
		}
		return this;
	}
	
	/**
	 * Sorts the tokens by Replacement Text.
	 */
	public WOComponent sortByText(){
		if (matchTerm!=null && matchTerm.length()>0) {
			resolveSortOrder(ReplacementTokens.SortBy.REPLACEMENTTEXT);
			filterAction();
		} else {
			fetchTokens(ReplacementTokens.SortBy.REPLACEMENTTEXT);
		}
		return this;
	}
	
	/**
	 * Sorts the tokens by Last Modified By.
	 */
	public WOComponent sortByLastModifiedBy(){
		if (matchTerm!=null && matchTerm.length()>0) {
			resolveSortOrder(ReplacementTokens.SortBy.LASTMODIFIEDBY);
			filterAction();
		} else {
			fetchTokens(ReplacementTokens.SortBy.LASTMODIFIEDBY);
		}
		return this;
	}


	/**
	 * Sorts the tokens by Token Type.
	 */
	public WOComponent sortByTokenType(){
		if (matchTerm!=null && matchTerm.length()>0) {
			resolveSortOrder(ReplacementTokens.SortBy.TOKENTYPE);
			filterAction();
		} else {
			fetchTokens(ReplacementTokens.SortBy.TOKENTYPE);
		}
		return this;
	}

	/**
	 * Sorts the tokens by Date Added.
	 */
	public WOComponent sortByDateAdded(){
		if (matchTerm!=null && matchTerm.length()>0) {
			resolveSortOrder(ReplacementTokens.SortBy.DATEADDED);
			filterAction();
		} else {
			fetchTokens(ReplacementTokens.SortBy.DATEADDED);
		}
		return this;
	}
	
	/**
	 * Sorts the tokens by Date Modified.
	 */
	public WOComponent sortDateModified(){
		if (matchTerm!=null && matchTerm.length()>0) {
			resolveSortOrder(ReplacementTokens.SortBy.DATEMODIFIED);
			filterAction();
		} else {
			fetchTokens(ReplacementTokens.SortBy.DATEMODIFIED);
		}
		return this;
	}
	
	
	/********     Filter Action     *********/	
	/**
	 * Filters the list of available tokens by some criteria given in the
	 * matchTerm attribute.
	 */
	protected WOComponent filterAction() {
		if (matchTerm != null && matchTerm.length() > 0) {
			switch (selectedFilterBy) {
				case TOKEN_LIST_TOKEN_NAME_STARTS_WITH:
					tokens = ReplacementTokens.tokensForSiteInLocaleWhereNameStartsWithPrefixSorted(defaultEditingContext(), 
						activeSite(), selectedLocale, matchTerm, sortBy, isAscending, fetchLimit);
					break;
				case TOKEN_LIST_TOKEN_NAME_CONTAINS:
					tokens = ReplacementTokens.tokensForSiteInLocaleWhereNameContainsSubStringSorted(defaultEditingContext(), 
						activeSite(), selectedLocale, matchTerm, sortBy, isAscending, fetchLimit);
					break;
				case TOKEN_LIST_REPLACEMENT_VALUE_STARTS_WITH:
					tokens = ReplacementTokens.tokensForSiteWhereValueInLocaleStartsWithPrefixSorted(defaultEditingContext(),
						activeSite(), selectedLocale, matchTerm, sortBy, isAscending, fetchLimit);
					break;
				case TOKEN_LIST_REPLACEMENT_VALUE_CONTAINS:
					tokens = ReplacementTokens.tokensForSiteWhereValueInLocaleContainsSubStringSorted(defaultEditingContext(), 
						activeSite(), selectedLocale, matchTerm, sortBy, isAscending, fetchLimit);
					break;
				case TOKEN_LIST_TOKEN_NAME_AND_REPLACEMENT_VALUE_START_WITH:
					tokens = ReplacementTokens.tokensForSiteWhereNameOrValueInLocaleStartsWithPrefixSorted(defaultEditingContext(), 
						activeSite(), selectedLocale, matchTerm, sortBy, isAscending, fetchLimit);
					break;
				case TOKEN_LIST_TOKEN_NAME_AND_REPLACEMENT_VALUE_CONTAIN:
					tokens = ReplacementTokens.tokensForSiteWhereNameOrValueInLocaleContainsSubStringSorted(defaultEditingContext(), 
						activeSite(), selectedLocale, matchTerm, sortBy, isAscending, fetchLimit);
					break;
				default:
					break;
			}
		} else {
			tokens = ReplacementTokens.tokensForSiteAndSortBy(defaultEditingContext(),
					activeSite(), sortBy, selectedLocale, isAscending, fetchLimit);
		}
		initDisplayGroup();

		return this;
	}
	
	
	/********  DisplayGroup Init  ********/
	/**
	 * Initializes the display group for the first time.
	 */
	protected void initDisplayGroup() {
		if (dataDisplayGroup == null) {
			dataDisplayGroup = new WODisplayGroup();
			dataDisplayGroup.setNumberOfObjectsPerBatch(tokensToDisplayPerPage);
		}
		
		if (tokens != null) {
			dataDisplayGroup.setObjectArray(tokens);
			dataDisplayGroup.setCurrentBatchIndex(batchIndex);
		}
	}

	/**
	 * Gets the count of tokens returned from the search
	 * @return 	Total number of tokens or the search limit based on limits
	 * 			and amounts to fetch.
	 */
	public String getTokenCountDisplay() {
		String resourceToUse = "REPLACEMENT_TOKENS_FOUND";
		if (tokens != null && tokens.count() == fetchLimit) {
			resourceToUse = "TOKEN_LIST_RESULTS_LIMITED_TO";
		}
		return super.sectionHeadingTitleWithCount(resourceToUse, tokens);
	}

	
	/**********     GETTER / SETTER Default Values        *******/
	/**
	 * Fetches the tokens sorted by the given attribute.
	 * @param sb The attribute to sort by.
	 */
	protected void fetchTokens(ReplacementTokens.SortBy sb){
		try {
			// checks if its ascending - then turn off and vice verse
			resolveSortOrder(sb);

			tokens = ReplacementTokens.tokensForSiteAndSortBy(defaultEditingContext(),
					activeSite(), sortBy, selectedLocale, isAscending, fetchLimit);
			
			initDisplayGroup();
		} catch(Exception e) {
			logger.error("Unable to retrieve tokens : " + e.getMessage(), e);
		}
	}
	
	/**
	 * Sorts order by ascending if true and by descending if false.
	 * @param sb The attribute to sort by.
	 */
	protected void resolveSortOrder(ReplacementTokens.SortBy sb){
		// checks if its ascending - then turn off and vice verse
		if (sortBy.equals(sb)){
			isAscending = !isAscending;
		}else{
			isAscending = true;
		}
		// sets the correct sort order.
		this.sortBy = sb;
	}


	/**************************************************************
	 ***************************************************************
	 *                           GETTER/SETTER
	 *
	 ***************************************************************
	 **************************************************************/
	/**
	 * Gets the name of the token.
	 * @return The token name formatted for display.
	 */
	public String getTokenName() {
		return formatTokenNameForDisplay(currentToken.tokenName());
	}

	/**
	 * Appropriately format the tokenName for display purposes,
	 * which means that everything from the first '.' on is not
	 * included in the name.
	 * @param name - the token name to format
	 * @return The token name formatted for display, or <code>null</code> if it has no '.'.
	 */
	protected String formatTokenNameForDisplay(String name){
		String returnVal = null;

		if (name != null && name.length() > 0) {
			if (name.indexOf('.') > -1) {
				returnVal = name.substring(0, name.indexOf('.') );
			}
		}
		return returnVal;
	}

	/**
	 * Gets the translated text for the replacement token in the selected locale.
	 * If there is no localized token, an empty string is returned.
	 * @return The translated text for the replacement token.
	 */
	public String getReplacementText(){
		String replacementText = new String();
                
		if (currentLocalizedToken != null) {
			replacementText = currentLocalizedToken.replacementText();
		}
		
		return replacementText;
	}

	/**
	 * Return a non-escaped version of replacement text limited to 60 characters
	 */
	public String getNonFormattedReplacementTextForDisplay(){
		StringBuilder nonFormattedReplacementText = new StringBuilder();

		if (currentLocalizedToken != null && currentLocalizedToken.replacementTextNonFormatted() != null){
			nonFormattedReplacementText.append(currentLocalizedToken.replacementTextNonFormatted());
			if (nonFormattedReplacementText.length() > MAX_TOKEN_VALUE_DISPLAY_LENGTH){
				nonFormattedReplacementText.setLength(MAX_TOKEN_VALUE_DISPLAY_LENGTH);
				nonFormattedReplacementText.append("...");
			}
		}
		return nonFormattedReplacementText.toString();
	}
        
        /**
         * Check if the token is editable in the rich text mode
         * @return <code>true</code> if it is editable, <code>false</code> otherwise.
         */
        public boolean isRichText(){
            boolean isRichText = true;
            if (currentLocalizedToken != null) {
                isRichText = ReplacemenTokenType.isRichTextToken(currentLocalizedToken.tokenType());
            }
            return isRichText;
        }

	/**
	 * Gets the date the token was added/created.
	 * @return The date the token was added/created.
	 */
	public NSTimestamp getDateAdded(){
		return currentToken.dateAdded();

	}

	/**
	 * Gets the date modified for the token in the selected locale.
	 * @return The date modified for the token in the selected locale.
	 */
	public NSTimestamp getDateModified(){
		NSTimestamp dateModified = null;

		if (currentLocalizedToken != null) {
			dateModified = currentLocalizedToken.dateModified();
		}

		return dateModified;
	}


	/**
	 * Gets the user name who last modified the token.
	 * @return The user name who last modified the token.
	 */
	public String getLastModifiedBy(){
		return currentToken.lastModifiedBy();
	}

	

	/********     Filter List Methods     ********/
	/**
	 * Gets all the different filter items that a user can filter the list by.
	 * @return The filter items that a user can filter the list by.
	 */	
	public NSArray<FilterBy> filterByList () {
		return new NSArray<FilterBy>(FilterBy.values());
	}
		
	/**
	 * Gets the current filter selection.
	 */
	public FilterBy getFilterByItem () {
		return filterByItem;
	}
	
	/**
	 * Defines a filter selection item.
	 */
	public void setFilterByItem (FilterBy filterByItem) {
		this.filterByItem = filterByItem;
	}
	
	/**
	 * Gets the filter item to search by.
	 */
	public FilterBy getSelectedFilterBy () {
		return selectedFilterBy;
	}
	
	/**
	 * Defines the filter item to search by.
	 */
	public void setSelectedFilterBy (FilterBy selectedFilterBy) {
		this.selectedFilterBy = selectedFilterBy;
	}
	
	/**
	 * Gets the localized filter list name
	 * @return localized text resource to display naming selection.
	 */
	public String getLocalizedFilterByName(){
		return getLocalizedResource(filterByItem.name());
	}
	
	/**
	 * Gets the term to match.
	 */
	public String getMatchTerm() {
		return matchTerm;
	}
	
	/**
	 * Sets the search term.
	 * @param matchTerm The term to match.
	 */
	public void setMatchTerm(String matchTerm) {
		this.matchTerm = matchTerm;
	}
	
	/**
	 * Checks if token list has elements.
	 * @return True if the token list is not null and has items, false otherwise.
	 */
	public boolean hasTokens() {
		return tokens != null && tokens.size() > 0;
	}
		
	/**
	 * Gets the current loop item from the repetition.
	 * @return The current loop ReplacementTokens.
	 */
	public ReplacementTokens getCurrentToken() {
		return currentToken;
	}

	/**
	 * Sets the currentToken and fetches its localized info just once
	 */
	public void setCurrentToken(ReplacementTokens aCurrentToken) {
            currentToken = aCurrentToken;
            if (currentToken != null) {
                try {
                    EOEditingContext ec = currentToken.editingContext(); 
                    currentLocalizedToken = LocalizedTokens.fetchResourceForTokenInLocale(ec, currentToken, selectedLocale);
                } catch (CVDatabaseException cvdbe) {
                    logger.error(cvdbe,cvdbe);
                    currentLocalizedToken = null;
                }
            }

	}

	/**
	 * Gets the path for the expander (magnifying glass) icon.
	 * @return The path for the expander (magnifying glass) icon.
	 */
	public String expandIconURL () {
		return cvSession().applicationResourcePath_ImageURL() + "magnify_icon.gif";
	}
	
	/**
	 * Gets the path for the collapse (magnifying glass) icon.
	 * @return The path for the collapse (magnifying glass) icon.
	 */
	public String collapseIconURL () {
		return cvSession().applicationResourcePath_ImageURL() + "magnify_icon_open.gif";
	}
		
}
