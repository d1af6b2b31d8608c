/*
 * Lists localized text resources for a locale that match a two-part filter and lets a superuser
 * reload them, either all at once or for the active locale only. setFilter replaces the resources
 * array, so the list stays empty until it is called. Modify search opens SearchSiteResource and
 * cancel goes to ManagementHome. Edit, add and delete return null and leave the user on this page.
 * processForm maps navigation choices onto these actions.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVLocalizedProperties;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

public class ListSiteResource extends AdminListPage implements INavigationForm {

	public static final String _className = "ListSiteResource";
	
	public String sectionTitles(){
	    return super.getLocalizedResource("LISTSITERESOURCE_SECTION_TITLE");
	}

	public ListSiteResource(WOContext context) {
        super(context);
    }

	public boolean canModifyResources(){
		// Only superusers may modify resources.
		return super.cvSession().isSuperUser();
	}	
	
    /**
     * Starts empty so the page renders before any filter has been set.
     */
    public NSArray resources = NSArray.EmptyArray;
    public NSDictionary aResource;

    public void setFilter(String keyValue, String valueValue, Locale localeValue)	
    {	
    	// Both strings are joined with " and " into one qualifier format with no bindings, so each
    	// must be a complete qualifier expression, e.g. "key like '*TITLE*'" and "value like
    	// '*Home*'" must both hold.
    	EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat(keyValue + " and " + valueValue, null);
    	// A null locale passes a null locale code to resourcesForLocaleCode.
    	resources = EOQualifier.filteredArrayWithQualifier(CVLocalizedResourceManager.getInstance().resourcesForLocaleCode(localeValue == null ? null : localeValue.localeCode()), qualifier);
    }
	
	/**
	 * Not implemented; stays on the current page.
	 */
    public WOComponent editAction() {
        WOComponent nextPage = null;
				
        return nextPage;
    }
	
    /**
     * Not implemented; stays on the current page.
     */
    public WOComponent addAction()
    {
    	WOComponent nextPage = null;
           
    	return nextPage;
    }
    
    /**
     * Load a search page to search 
     * 
     */
    public WOComponent modifySearch()
    {   
    	// The cast requires the page named SearchSiteResource to be of that class.
    	WOComponent nextPage = (SearchSiteResource)pageWithName("SearchSiteResource");
    	return nextPage;         
    }
    
    /**
     * Reload all of the resources.
     */
    public WOComponent reloadAllAction() {
    	CVLocalizedProperties resources = CVLocalizedResourceManager.getInstance();
    	// Returning null keeps the user on this page after the reset.
    	resources.resetAllProperties();
    	return null;
    }
    
    /**
     * Reload the active locale.
     */
	public WOComponent reloadLocaleAction() {
		try {
			CVLocalizedProperties resources = CVLocalizedResourceManager.getInstance();
			// Only the active locale is reloaded; a CVSystemException is logged, and the page
			// stays.
			resources.reloadResourcesForlocale(super.activeLocale());
		} catch (CVSystemException e) {
			super.logException(e);
		}
    	return null;
    }
    
    /**
     * Deleting site specific resources is not implemented; stays on the current page.
     */
    public WOComponent deleteAction() {
    	WOComponent nextPage = null;
    	return nextPage;
    }
    
    /**
     * Cancels the list of resources 
     */
    public WOComponent cancelAction() {
    	return pageWithName("ManagementHome");
    }
       
    /**
     * Process the actionChoice in to an action as per the navigation form interface.
     */
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;
        if (actionChoice != null) {
            // Choices are trimmed and uppercased before matching, and an unmatched choice returns
            // null.
            if (actionChoice.trim().toUpperCase().equals("MODIFYSEARCH"))
                nextPage = modifySearch();
            else if (actionChoice.trim().toUpperCase().equals("ADDACTION")) 
                nextPage = addAction();
            else if(actionChoice.trim().toUpperCase().equals("DELETEACTION"))
                nextPage = deleteAction();
            else if(actionChoice.trim().toUpperCase().equals("EDITACTION"))
                nextPage = editAction();
            else if(actionChoice.trim().toUpperCase().equals("CANCELACTION"))
                nextPage = cancelAction();
        }
        return nextPage;
    }

}
