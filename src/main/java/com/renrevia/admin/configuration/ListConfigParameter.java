/*
 * Builds the configuration parameter list an administrator sees for the active site and supplies
 * per-row flags, labels and actions for the row in currentParameter. The constructor fetches from
 * the session's configuration manager, passing false for superuser, admin or support users and
 * true for everyone else. It then drops the two LDAP keys unless the user can view LDAP, and
 * always drops the two logo keys. Row methods all read currentParameter, so they rely on the list
 * repetition having set it. Edit and add actions open EditConfigParameter, and processForm maps
 * navigation choices onto the actions.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfigParameter;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableSet;

import java.util.Enumeration;

/** 
 * Lists the configuration parameters of the active site.
 *
 */
public class ListConfigParameter extends AdminHoverListPage implements INavigationForm {
	/**
	 * Used in log messages and as the component name in CVSecurityProvider.authorize checks, so
	 * changing it changes which rights are looked up.
	 */
	private static final String _className = "ListConfigParameter";
	
	public CVConfigParameter currentParameter = null;
    public NSArray _parameters = null;
    
    public NSArray parameters(){
        return _parameters;
    }

    /** 
     * This method will take a NSArray to display 
     * @param value array that contains the config parameters to display 
     */
    public void setParameters(NSArray value){
        _parameters = value;
    }

	public ListConfigParameter(WOContext ctx){
	    super(ctx);
	    NSArray parameterList = null;
        try{
             CVConfigurationManager manager = super.cvSession().configurationManager();
             // The user's role alone decides the flag passed to getAllConfigurationParameters.
             if(((CVSession) session()).isSuperUserOrAdminOrSupport()){
                 parameterList = manager.getAllConfigurationParameters(false);
             }else{
                 parameterList = manager.getAllConfigurationParameters(true);
             }
             if(parameterList != null) {
            	 // Keys in this set are left out of the displayed list.
            	 NSMutableSet securityExceptions = new NSMutableSet();
            	 if (!super.canViewLdap()) {
            		 securityExceptions.addObject("LDAP_ENABLED");
            		 securityExceptions.addObject("LDAP_SETTINGS");
            	 }
            	 securityExceptions.addObject("LOGO_NAME_HEADER");
            	 securityExceptions.addObject("LOGO_NAME_LOGON");
				 NSMutableArray results = new NSMutableArray();
				 Enumeration e = parameterList.objectEnumerator();
				 // E.g. without LDAP rights, a list of LDAP_ENABLED, SMTP_HOST and
				 // LOGO_NAME_HEADER becomes just SMTP_HOST.
				 while (e.hasMoreElements()) {
					 CVConfigParameter val = (CVConfigParameter)e.nextElement();
					 if (!securityExceptions.containsObject(val.getKey())) {
						 results.addObject(val);
				     }
				 }
				 parameterList = results;
			}
        }catch(Exception e){
            // A failure is logged with the active site, and the page is still built from whatever
            // parameterList holds.
            ExceptionLogWriter.logException(e, _className + "(). " +
                    "Failed to fetch the config parameter list for Site: " + ((CVSession) session()).activeSite());
        }
	    setParameters(parameterList);
	}
		
	public WOComponent addAction() {
		WOComponent nextPage = pageWithName("EditConfigParameter");
        ((EditConfigParameter)nextPage).useConfigParameter(null);
        return nextPage;

	}
	
	public boolean canDeleteValue(){
        // Superusers may always delete; other users only when the value is not a default.
        return ((CVSession) session()).isSuperUser() || !currentParameter.getIsDefault();
	}
	
	/**
	 * Check to see if logged in user has rights to modify Config parameters
	 * @return True if has rights to modify config parameter
	 */
	public boolean canModifyParameters(){
		// Superuser, admin and support users skip both the authorization check and the editable
		// flag; other users need both.
		return ((CVSession) session()).isSuperUserOrAdminOrSupport() || 
			   ((CVSecurityProvider.authorize((CVSession) session(), _className, "canModifyParameters"))
				&& (currentParameter.getIsEditable()));          
	}
	
	public WOComponent cancelAction(){
		return pageWithName("ManagementHome");
	}
	
	public WOComponent deleteAction(){
        WOComponent nextPage = null;
        try{
        	// Only non-default values are removed, and the session reloads its parameters on both
        	// the success and failure paths so its cached values match the store.
        	if(!currentParameter.getIsDefault())
        		currentParameter.removeProperty(true);
            super.cvSession().loadConfigParameters();
            nextPage = pageWithName("ListConfigParameter");//needed to refresh the parameter list
            // so deleted value isnt displayed
        } catch (Exception ex) {
        	ExceptionLogWriter.logException(ex, _className + ".deleteAction(). " +
                    "Error deleting the selected parameter: " + currentParameter,
                    cvSession().defaultEditingContext());
        	super.cvSession().loadConfigParameters();
        }
        // Null after a failure, so no new page is built.
        return nextPage;
	}
	
	public WOComponent editAction(){
		WOComponent nextPage = pageWithName("EditConfigParameter");
		((EditConfigParameter)nextPage).useConfigParameter(currentParameter);
    	return nextPage;
	}

	public WOComponent editDefaultAction(){
		WOComponent nextPage = pageWithName("EditConfigParameter");
		// Looks up the same key in the default configuration, so the edit page works on the
		// default value rather than the site's own entry.
		CVConfigParameter cp =CVConfiguration.getDefaultConfig().getParameterForKey(currentParameter.getKey());
		((EditConfigParameter)nextPage).useConfigParameter(cp);
    	return nextPage;
	}
	
	public boolean isAbleToDeleteParameter() {
		// A default value can never be deleted here, whatever rights the user has.
		return !currentParameter.getIsDefault() 
			&& CVSecurityProvider.authorize((CVSession) session(),  _className, "isAbleToDeleteParameter");
	}
    
	public boolean showEditDefault () {
		return !isDefaultValue() && ((CVSession) session()).isSuperUser();
	}
	
	public boolean isDefaultValue(){
		return currentParameter.getIsDefault();
	}
	
	public boolean showParameterText() {
		return ((CVSession) session()).isSuperUser() || !isDefaultValue();
	}
	
	/**
	 * Returns true if this is a password config parameter
	 */
	public boolean containsPassword(){
		boolean result = false;
		String currentParameterKey = currentParameter.getKey();
		// A key counts as a password only if it is one of four fixed keys, which include
		// LDAP_SETTINGS.
		if(currentParameterKey != null && !currentParameterKey.isEmpty() && (currentParameter.getKey().equals("FTP_SERVER_PASSWORD") || 
		   currentParameterKey.equals("FTP_STAGING_SERVER_PASSWORD") || currentParameterKey.equals("SMTP_PASSWORD")
		   || currentParameterKey.equals("LDAP_SETTINGS")))
			result = true;
		return result;
	}
	
	/**
	 * Returns a text resource to display a different message for a sitewide value.  If it is not default
	 * it displays standard password message.  If it is a default value on the system site and the value has not been set,
	 * a "value not set" message is used; otherwise a sitewide default message is used.
	 */
	public String containsPasswordTextResource(){
		String result = "APLISTCONFIGPARAMS_CONTAINS_PASSWORD_WITH_PAREN_LABEL"; 
		// E.g. a default parameter with an empty value on the system site gets the value-not-set
		// label, while a default elsewhere or with a value gets the sitewide label.
		if(isDefaultValue()) {
			if(super.isSystemSite() && (currentParameter.getValue() == null || currentParameter.getValue().isEmpty()))
				result = "APLISTCONFIGPARAMS_VALUE_NOT_SET_WITH_PARENT_LABEL";
			else
				result = "SITEWIDE_DEFAULT_VALUE_WITH_PAREN_LABEL";
		}
		return result;
	}

	
	
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if (actionChoice != null) {
			// Choices are trimmed and uppercased, so " addAction " matches; FINISHACTION and
			// CANCELACTION both go to cancelAction, and any other choice gives null.
			if (actionChoice.trim().toUpperCase().equals("ADDACTION")) 
				nextPage = addAction();
			else if (actionChoice.trim().toUpperCase().equals("FINISHACTION")) 
				nextPage = cancelAction();
			else if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) 
				nextPage = cancelAction();
		}
		return nextPage;
	}

	public String deleteLabelSelector() {
		String result = "";
		if(isDefaultValue())
			result = "SITE_WIDE_DELETE_LABEL";
		else
			result = "LISTCONFIGPARAMETER_REVERT_LABEL";
		return result;
	}

	public String description(){
		// The description is looked up under "CONFIG_" plus the key, e.g. SMTP_PASSWORD gives
		// CONFIG_SMTP_PASSWORD.
		return super.getLocalizedResource("CONFIG_" + currentParameter.getKey());
	}
	
	public String sectionTitles() {
		return super.sectionHeadingTitleWithCount("APLISTCONFIGPARAMS_PARAM_NAME_HEADING", this.parameters());
	}
	
	/**
	 * Truncate a long value so that it's not so long.
	 * @return the value, shortened if longer than 200 characters
	 */
	public String paramDisplayValue() {
		String result = currentParameter.getValue();
		// E.g. a 250-character value becomes its first 100 characters, with a space added after
		// each ";" and " ..." appended; values of 200 characters or fewer, measured after
		// trimming, are shown whole.
		if (result != null && result.trim().length() > 200){
			result = result.substring(0, 100).replace(";","; ") + " ...";
		}
		return result;
	}
}
