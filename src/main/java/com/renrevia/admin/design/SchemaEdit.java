package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.XMLSchema;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.ContentChannelWrapper;
import com.renrevia.services.wrappers.SiteWrapper;
import com.renrevia.services.wrappers.XMLSchemaWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Edit page for a schema's name and type. Each button submits through processForm().
 */
public class SchemaEdit extends AdminBasePage implements INavigationForm {
    
    /** Wrapper for the schema being edited. */
    public XMLSchemaWrapper schemaWrapper = null;
    /** Helper for the type selection. */
    public LookupCode currentSchemaType = null;
    public NSArray schemaTypes = null;
    /** Used to force display error for missing required field. */
    public boolean noTypeSelectedError = false;
    public boolean noNameError = false;
    /** Holds the list of schema lookup codes not already used for the site. */
    public NSArray availableSchemaTypes = null;
    
    /** When debugging. */
    private static final String _className = "SchemaEdit";

    /** pageWrapper for this page */
    private String pageWrapper = "DesignWrapper";

    /**
     * Public constructor.
     * 
     * @param aContext
     */
    public SchemaEdit(WOContext aContext)
    {
        super(aContext);
    }
    
    /**
     * @return PageName for this page.
     */
    public String pageName()
    {
        return schemaWrapper.schemaName() + " " + super.getLocalizedResource("SCHEMAEDIT_PAGE_TITLE");
    }
    
	/**
	 * @return
	 */
	public String getPageWrapper() {
		return pageWrapper;
	}
    
	/**
	 * @param pageWrapper
	 */
	public void setPageWrapper(final String pageWrapper) {
		this.pageWrapper = pageWrapper;
	}

    /**
     * Set the schema wrapper for this page.
     * 
     * @param schemaWrapper
     */
    public void useWrapper(final XMLSchemaWrapper schemaWrapper)
    {
        // Must be called before the page renders. Until then, schemaWrapper and
        // availableSchemaTypes are null.
        this.schemaWrapper = schemaWrapper;
        
        /*
         * Build the list of schema types which are not presently used by this owner,
         * based on the owner's existing schemas.
         */
        final NSArray schemasAlreadyDefined = schemaWrapper.schemaOwner().xmlSchemas();
        try{

            // If the lookup returns null or throws CVDatabaseException, availableSchemaTypes keeps
            // its previous value and the failure is only logged.
            final NSArray allSchemaTypes = 
                LookupCode.schemaTypesForOwnerInLocale(cvSession().defaultEditingContext(), 
                    							((CVSession)session()).activeLocale(), 
                    							schemaWrapper.schemaOwner());
            if(allSchemaTypes != null){
            	final NSMutableArray schemaTypesNotUsed =
            		new NSMutableArray(allSchemaTypes);
            	// NSMutableArray.removeObject removes every equal entry. Each type an owner's
            	// schema already uses therefore drops out of the menu, even if it appears more
            	// than once.
            	int i = schemasAlreadyDefined.count();
            	while(i > 0){
            		i--;
            		schemaTypesNotUsed.removeObject(
            				((XMLSchema)schemasAlreadyDefined.objectAtIndex(i)).schemaType()
            				);
            	}
            	availableSchemaTypes = schemaTypesNotUsed;
            }
        }catch(CVDatabaseException dbException){
            dbException.appendLogInfo("SchemaEdit.useWrapper(). Failed to fetch schema " +
                    "types for drop menu using params:\n\nLocale " + ((CVSession)session()).activeLocale() + 
                    "\n\nSchema wrapper: " + schemaWrapper);
            ExceptionHandler.logException(dbException);
        }
    }
    
    /*
     * Indicate if the user can edit the schema.
     * 
     * @return boolean
     */
    public boolean canEditSchema(){

        // Recomputed on every call, unlike the cached check in SchemaAttributeTreeNodeData.
        // Returns false without a wrapper or when the owner is neither a site nor a content
        // channel.
        boolean result = false;
        if(schemaWrapper != null 
            && schemaWrapper.schemaOwnerWrapper() != null
            && schemaWrapper.schemaOwnerWrapper() instanceof SiteWrapper                        
            ){  
            result = CVSecurityProvider.authorize((CVSession)session(),
                    "SchemaEdit", "canModifySite");
        }else if(schemaWrapper != null 
            && schemaWrapper.schemaOwnerWrapper() != null
            && schemaWrapper.schemaOwnerWrapper() instanceof ContentChannelWrapper                        
            ){
            result = CVSecurityProvider.authorize((CVSession)session(),
                    "SchemaEdit", "canModifyContentChannels");
        }
        return result;
    }

    /**
     * Get the type name for this schema the way it should be displayed in the session's locale.
     * 
     * @return String for the type name in the current locale.
     */
    public String schemaTypeName()
    {
        return schemaWrapper.schemaType().name(((CVSession)session()).activeLocale());
    }
    
    /**
     * Get the value for the menu item being drawn.
     * 
     * @return the display value for the drop menu item at this index
     */
    public String menuDisplayValue()
    {
        String name = null;
        
        // A failure is logged and an empty label is drawn, so one bad lookup code does not stop
        // the menu from rendering.
        try{
            name = currentSchemaType.name(((CVSession)session()).activeLocale());
        }catch(Exception e){
            ExceptionLogWriter.logException(e, _className + ".menuDisplayValue()");
        }
        
        return (name == null) ? "" : name;
    }
    
	/**
	 * Handles cancel button.
	 * 
	 * @returns pageWithName("SchemaList");
	 */
	public WOComponent cancelAction() {
		
		WOComponent nextPage;
       
		nextPage = pageWithName("SchemaList");
        ((SchemaList)nextPage).useSchemaWrapper(schemaWrapper.schemaOwnerWrapper());

		return nextPage;
	}
	
	/**
	 * Saves the schema properties to the database.
	 * 
	 * @return An error message, the SchemaList, or null if validation fails.
	 */
	public WOComponent saveAction() {
		
		// Stays null when validation fails, which redisplays this page with the error flags set.
		WOComponent nextPage = null;
		
		if(validates()){
    		try{
        		schemaWrapper.doSave(cvSession().defaultEditingContext(), 
        		                    ((CVSession)session()).activeLocale());
                // Commits the default editing context only after doSave has run on that same
                // context.
                cvSession().defaultEditingContext().saveChanges();

        		nextPage = pageWithName("SchemaList");
                ((SchemaList)nextPage).useSchemaWrapper(schemaWrapper.schemaOwnerWrapper());
    		}catch(Throwable t){
    			ExceptionLogWriter.logException(t, "SchemaEdit.saveAction(). Failed to save schema properties.", 
    					                                cvSession().defaultEditingContext());
    			// Discards the unsaved changes before the failure message page is shown.
    			cvSession().defaultEditingContext().revert();

                nextPage = pageWithName("Message");
                ((Message)nextPage).useTitle("Schema Save Failure");
                ((Message)nextPage).useMessage("Saving the schema to the database failed. Contact professional services for assistance.");
                ((Message)nextPage).useHyperlinkData("Back to Admin Home Page", "ApplicationHome");
    		}
        }

		return nextPage;
	}
	
	/**
	 * Saves the form input and displays the SchemaAttributeList page.
	 * 
	 * @return An error message, the SchemaAttributeList, or null if validation fails.
	 */
	public WOComponent editAction() {
		
		WOComponent nextPage = null; 
		
		try{
    		// The outer catch logs exceptions thrown outside the inner save block and returns
    		// null. In that branch, the editing context is not reverted.
    		if(validates()){
        		try{
            		schemaWrapper.doSave(cvSession().defaultEditingContext(), 
            		                    ((CVSession)session()).activeLocale());
                    cvSession().defaultEditingContext().saveChanges();

            		nextPage = pageWithName("SchemaAttributeList");
            		((SchemaAttributeList)nextPage).useRootWrapper(schemaWrapper.rootSchemaWrapper());
            		((SchemaAttributeList)nextPage)._setPreviousPageName("SchemaEdit");            		
        		}catch(Throwable t){
        			ExceptionLogWriter.logException(t, "SchemaEdit.editAction(). Failed to save schema properties.", 
        					                                cvSession().defaultEditingContext());
        			cvSession().defaultEditingContext().revert();
                    nextPage = pageWithName("Message");
                    ((Message)nextPage).useTitle("Schema Save Failure");
                    ((Message)nextPage).useMessage("Saving the schema to the database failed. Contact professional services for assistance.");
                    ((Message)nextPage).useHyperlinkData("Back to Admin Home Page", "ApplicationHome");
        		}
            }
		}catch(Exception e){
		    ExceptionLogWriter.logException(e, _className + ".editAction()");
		}
			
		return nextPage;
	}
    
    /**
     * Check that the schema has a type selected and a non-blank name.
     * Sets the matching error flags for display.
     * 
     * @return boolean YES if the schema passes the checks and NO otherwise.
     */
    private boolean validates()
    {
        boolean result = true;
        
        // Both flags are reset on each call so errors from an earlier submit disappear. Both
        // checks always run, so both errors can show at once.
        noTypeSelectedError = false;
        noNameError = false;
        
        // must have a type selected
        if(schemaWrapper.schemaType() == null){
            noTypeSelectedError = true;
        }
        
        // must have a name
        if(schemaWrapper.schemaName() == null ||
           schemaWrapper.schemaName().trim().equals("")){
            noNameError = true;
        }
        
        if(noTypeSelectedError == true ||
           noNameError == true){
            result = false;
        }
        
        return result;
    }
    
    /**
     * This menu has no selection message.
     * 
     * @return the selection message.
     */
    public String noSelectionMessage()
    {
    	return ((CVSession)session()).getLocalizedResource("SITE_WIDE_MENU_SELECT_MSG");
    }
    
    /**
	 * This method handles the processForm type requests.
	 * Every pressed button submits to this object. The value of the 
	 * button is used to handle the actions and navigation.
	 * 
	 * @param actionChoice The String controlling forwarding action.
	 * @return WOComponent The next page to forward to the user.
	 */
    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;
        
        // Matching ignores case and surrounding spaces, so " saveAction " runs saveAction().
        // FINISHACTION returns to the list without saving. A null or unknown choice returns null.
        if(actionChoice != null){
         	if( actionChoice.trim().toUpperCase().equals("EDITACTION") ){
            	nextPage = this.editAction();
         	}else if( actionChoice.trim().toUpperCase().equals("SAVEACTION") ){
                 nextPage = this.saveAction();	
         	}else if( actionChoice.trim().toUpperCase().equals("FINISHACTION") ){
         		nextPage = this.cancelAction();
         	}
        }
    	
    	return nextPage;
    }
}
