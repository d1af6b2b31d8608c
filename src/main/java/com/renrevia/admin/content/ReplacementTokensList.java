package com.renrevia.admin.content;

import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Locale;
import com.renrevia.model.ReplacementTokens;
import com.renrevia.model.UserInformation;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The <i>ReplacementTokensList</i> is the default page for Replacement Tokens
 * admin.
 * This WOComponent will display the list of all the <i>ReplacementTokens</i> objects for the active site.
 */
public class ReplacementTokensList extends TokensListUtil implements
		IDeletableContentContainer, INavigationForm {
	
	 /**This Serial version UID 
	 * 
	 */
	private static final long serialVersionUID = 1L;
	/**
     * NSMutableArray object to hold the replacement tokens which are selected for deletion 
     */
    private NSMutableArray<ReplacementTokens> _selectedObjects = new NSMutableArray<ReplacementTokens>();
	/**
     * variable holds the error message key used when no replacement tokens
     * are selected for deletion 
     */
	private String detailErrorMessage="";
	/**
	 * Flag variable holds whether an error occurred on the page 
	 */
	private boolean pageError = false;
	/**
	 * public variable to hold ther user information object 
	 */
	public UserInformation activeUser = null;
	/**
	 * public variable to hold a locale 
	 */
	public Locale aLocale = null;
	/**
	 * Constructor to initiate the <i>ReplacementTokensList</i>
	 * and fetch the tokens sorted by token name
     * */
	public ReplacementTokensList(WOContext context) {
		super(context);
		// Tokens are shown 20 per page. The list starts in the active locale, sorted by token
		// name.
		tokensToDisplayPerPage = 20;
		selectedLocale=activeLocale();
		activeUser = super.activeUser();
		fetchTokens(com.renrevia.model.ReplacementTokens.SortBy.TOKENNAME);
	}
	/**
	 * return variable which indicates whether the tokens can be added, i.e depends on user privileges
	 * @return <i>boolean</i>
	 */
	public boolean canAddTokens()
	{
		return super.canModifyTokens();
	}
	/**
	 * Checks the DeleteTokens option of user privileges API to activate the Delete button 
	 * @return <i>boolean</i> value based on the DeleteTokens permission
	 */
	public boolean canDelete()
	{
		boolean result = false;
		// Delete is offered only when at least one token is listed and the user holds the delete
		// privilege.
		if(tokens!=null && tokens.count()>0)
			result = true;
		return result && super.canDeleteTokens();
	}

	/**
	 * Variable to track the checkbox select state for deletion 
	 * @return boolean
	 */
	public boolean deleteDataList()
	{
		return _selectedObjects.containsObject(currentToken);
	}
	/**
	 * Returns the {@link NSArray} of {@link Locale} object
	 * @return {@link NSArray}
	 */
	public NSArray<Locale> locales(){
		return activeSite().availableLocales();
	}
	
	/**
	 * Sets the Booelan based on check box selected for deleting objects 
	 * & or validates whther it is already exists or not. 
	 * @param val boolean value of the deletedataList key
	 * @return void
	 */
	public void setDeleteDataList(boolean val)
	{
		// Selection is kept free of duplicates, and unchecking a token that was never selected has
		// no effect.
		if (val)
		{
			if (!_selectedObjects.containsObject(currentToken))
			{
				_selectedObjects.addObject(currentToken);
			}
		}
		else 
		{
			if (_selectedObjects.containsObject(currentToken))
			{
				_selectedObjects.removeObject(currentToken);
			}
		}
	}
	
	/**
	 * Method called on click of Delete button, will ask confirmation to delete or cancel the selected 
	 * Replacement Tokens 
	 * @return <i>WOComponent</i> object of <i>DeleteConfirmationPage</i> 
	 */
	public WOComponent confirmDeletion()
	{
		DeleteConfirmationPage nextPage = null;

		// When nothing is selected, this returns null and the error message key is set for the
		// page.
		if (validateDeletion())  {
			try {
				nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
				nextPage.useDeletableContentPage(this);
				StringBuffer sb = new StringBuffer();
				sb.append(super.getLocalizedResource("REPLACEMENTTOKENSLIST_DELETECONFIRMATION_MESSAGE_LABEL"));
				sb.append("<BR><UL>");
				for (ReplacementTokens tokenToDelete : _selectedObjects)
				{
					sb.append("<li>");
					// The confirmation lists display names, so locale suffixes are left out.
					sb.append(formatTokenNameForDisplay(tokenToDelete.tokenName()));
					sb.append("</li>");
				}
				sb.append("</UL>");
				nextPage.useDeleteConfirmationMessage(sb.toString());
			} catch (java.lang.Throwable e) {//NOSONAR
				logger.error(e, e);
				return super.detailedErrorPage(	pageWithName("ReplacementTokensList"), 
												super.getLocalizedResource("REPLACEMENTTOKENSLIST_DELETEACTION_BACKTEXT"), 
												super.getLocalizedResource("REPLACEMENTTOKENSLIST_DELETEACTION_TITLE"), 
												super.getLocalizedResource("REPLACEMENTTOKENSLIST_DELETEACTION_ERROR_GENERAL"));
			}
		}
		
		return nextPage;
    }
/**
 * Checks the selection is done or not before deletion 
 * @return boolean
 */
	private boolean validateDeletion() {
		pageError = false;
		if(_selectedObjects.count()==0)
		{
			detailErrorMessage = "REPLACEMENTTOKENSLIST_NO_DELETESELECTION_LABEL";
			pageError = true;
		}
		return !(pageError);			
	}
	/**
	 * Delete the selected objects from the database and returns the WOComponent of this object 
	 * @return WOComponent
	 */
	public WOComponent deleteAction() {
		WOComponent nextPage = this;
		EOEditingContext ec = super.defaultEditingContext();
		try{

			for (ReplacementTokens tokenToDelete : _selectedObjects)
			{
				// Each token is prepared for deletion before it is deleted. It is also dropped
				// from the loaded list so the list matches the database without a refetch.
				tokenToDelete.prepareForDeletion();
				ec.deleteObject(tokenToDelete);
				tokens.remove(tokenToDelete);
			}
			// All deletions are committed in one save. The display group is rebuilt and the
			// selection cleared only after that save succeeds.
			ec.saveChanges();
			initDisplayGroup();
			_selectedObjects.clear();
		}
		catch(CVException cve)
		{
			logger.error(cve,cve);
			// Reverting discards the pending deletes so they are not committed by a later save.
			cvSession().defaultEditingContext().revert();
			nextPage = super.detailedErrorPage(	pageWithName("ReplacementTokensList"), 
												super.getLocalizedResource("REPLACEMENTTOKENSLIST_DELETEACTION_BACKTEXT"), 
												super.getLocalizedResource("REPLACEMENTTOKENSLIST_DELETEACTION_TITLE"), 
												super.getLocalizedResource("REPLACEMENTTOKENSLIST_DELETEACTION_ERROR_GENERAL"));
		}
		return nextPage;
	}
	/**
	 * Returns the preview page of this list item 
	 * @return WOComponent
	 */
	public WOComponent viewAction() {
		WOComponent nextPage=  pageWithName("PreviewToken");
		((PreviewToken)nextPage).tokenToPreview = currentToken;
		((PreviewToken)nextPage).setSelectedLocale(selectedLocale);
		return nextPage;
	}


	/**
	 * Returns the edit page of this into add <i>ReplacementTokens</i>
	 * @return WOComponent
	 */
	public WOComponent addAction() {
		WOComponent nextPage= pageWithName("ReplacementTokensEdit");
		((ReplacementTokensEdit)nextPage).isNewToken=true;
		((ReplacementTokensEdit)nextPage).setPreviousPage(this);
		return nextPage;
	}

	/**
	 * Processes the form based on the action choice
	 * @param actionChoice String
	 * @return WOComponent
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent ret = null;
		if (actionChoice != null) {
			if (actionChoice.equalsIgnoreCase("addAction")) {
				ret = addAction();
			} else if(actionChoice.trim().equalsIgnoreCase("filterAction")){
			    // Filtering always restarts in ascending order.
			    isAscending=true;
				ret=filterAction();
			} else if(actionChoice.trim().equalsIgnoreCase("CONFIRMDELETION"))
			{
				ret=confirmDeletion();
			} 
		}
		return ret;
	}

    /**
     * Gets the delete error message
     * @return String String containing the error message
     */
    public String getDetailErrorMessage()
    {
        return detailErrorMessage;
    }
   
    /**
     * Returns variable to if page have any errors while performing the actions
     * @return boolean
     */
    public boolean isPageError()
    {
        return pageError;
    }
    
    /**
	 * Filtering the records..<br/>
	 * Clears the tokens selected for deletion
	 * @return WOComponent
	 */
    @Override
    protected	WOComponent filterAction()  {
		super.filterAction();
		// The selection is cleared after a filter, so a later delete cannot include tokens the
		// filter has hidden.
		_selectedObjects.clear();
			return this;
	}
}
