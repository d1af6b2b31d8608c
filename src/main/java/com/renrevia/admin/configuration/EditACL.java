package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.SecuredActivity;
import com.renrevia.model.SecuredAppItem;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Template used to create or modify the list of secured activities associated to a SecuredAppItem.
 * If no SecuredAppItem has been set, a new one is created on save.
 */
public class EditACL extends AdminBasePage implements INavigationForm {

	/**
	 * Compared as given in validate() and trimmed only when saved.
	 */
	public String classNameToUse;
    public String classMethod;
	public NSArray availActivities;
	public NSArray selActivities;
	/**
	 * Row counter for newRow(). It starts at 1, so the first row generated gets the "tdnormal"
	 * class.
	 */
	public int index = 1;
	public SecuredActivity anActivity;
	public boolean classNameError;
	public SecuredAppItem appItem;

	public boolean pageError = false;
	
    /** Initializes the page. */
	public EditACL(WOContext context) {
        super(context);
        index = 1;
        
        // Load all available activities
        try {
	        // If loading fails, the error is logged and availActivities stays null, but the page
	        // is still built.
	        availActivities = SecuredActivity.allActivities(cvSession().defaultEditingContext(), 
	        										((CVSession)session()).activeLocale());
        } catch (Exception e) {
        	ExceptionLogWriter.logException(e,"EditACL constructor()");
        }
    }
	
	/**
	 * Returns markup that closes the current cell and row and opens a new one. An even index gives
	 * "tdhighlight" and an odd one "tdnormal"; for example, 1 gives tdnormal and 2 gives
	 * tdhighlight.
	 */
	public String newRow() {
		String _newRow = null;
		if (index%2 == 0)
			_newRow = "</td></tr><tr class=\"tdhighlight\"><td width = \"10\"> ";
		else
			_newRow = "</td></tr><tr class=\"tdnormal\"><td width = \"10\"> ";
		return _newRow;
	}

	/**
	 * A null item is ignored and the fields keep their values, so a later save creates a new
	 * SecuredAppItem.
	 */
	public void setSecuredAppItem(SecuredAppItem item) {
		if (item != null) {
			appItem = item;
			classNameToUse = item.className();
            classMethod = item.classMethod();
			selActivities = item.securedActivities();
		}
			
	}

	/** Process action chosen from navigation bar*/
	public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;
        if (actionChoice != null) {
            // The action name is trimmed and matched case-insensitively. Any other value returns
            // null.
            if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
                nextPage = cancelAction();
            } else if (actionChoice.trim().toUpperCase().equals("SAVEACTION")) {
                nextPage = saveAction();
            }
        }
        return nextPage;
	}	
	
	/** Reverts back to the List ACL page when user cancels the edit*/
    public WOComponent cancelAction() {
		WOComponent nextPage = null;
        nextPage = pageWithName("ListACL");
		return nextPage;
	}		
	
	public WOComponent saveAction() {
		WOComponent nextPage = null;
		EOEditingContext ec = cvSession().defaultEditingContext();
        try {
            if (validate()) {
                if (appItem == null) {
                    appItem = new SecuredAppItem();
                    // The item is inserted into the same editing context saved below, so the new
                    // item and its properties commit together.
                    cvSession().defaultEditingContext().insertObject(appItem);
                }
                if (appItem != null) {
                    appItem.setClassName(classNameToUse.trim());
                    appItem.setClassMethod(classMethod.trim());
                    // The cast requires selActivities to be an NSMutableArray at save time; a
                    // ClassCastException ends in the error page below.
                    appItem.setSecuredActivities((NSMutableArray) selActivities);
                    ec.saveChanges();
                }
                nextPage = pageWithName("ListACL");
            }
		} catch (Exception e) {
        	ExceptionLogWriter.logException(e,"EditACL.saveAction()");
            // Discards pending changes in the session's editing context, including an item
            // inserted above, so nothing half-saved lingers.
            ec.revert();
            // Error page links back to the ACL list page
            nextPage = super.genericErrorPage(pageWithName("ListACL"),
                                              "Return to ACL List Page"); 
        }
        return nextPage;
	}	

	// Validate - Fields must not be blank and at least one activity must be selected
	public boolean validate() {
		boolean result = false;

		// Only null or empty strings fail here; values are trimmed only when saved.
		if (classNameToUse == null || classNameToUse.equals("") || 
            classMethod == null || classMethod.equals("") ||
            selActivities.count() <= 0)
				result = false;
		else
			result = true;
		
		pageError = !result;
		return result;
	}

	/** returns the localized name of the currently selected activity */
	public String activityName() {
		String results = null;
		try {
	        results = anActivity.displayName(((CVSession)session()).activeLocale());
		} catch (Exception e) {
        	ExceptionLogWriter.logException(e,"EditACL.activityName() currentActivity = " + anActivity);
		}
		// A failed lookup and a null name both render as an empty string.
		return (results == null ? "" : results);
	}

	/** returns true if there is an error with the classname */
	public boolean classNameError() {
		return classNameError;
	}

}
