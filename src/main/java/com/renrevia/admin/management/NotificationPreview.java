/*
 * Edits one notification template. setTemplateAndLocale supplies the template, locale and display
 * name, and the page binds the template's sender, subject, plain and HTML bodies and custom yes/no
 * parameters. processForm routes each submitted action to save, cancel, translate, override or
 * revert. Saving validates the four text fields, writes the template file and resets the manager's
 * copy, while reverting resets and reopens a fresh preview. On a non-system site a default
 * template stays read-only until overRideAction clears its default flag.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.NotificationRecipients;
import com.renrevia.model.Task;
import com.renrevia.services.notification.templates.AbstractNotificationTemplate;
import com.renrevia.services.notification.templates.NotificationTemplateFactory;
import com.renrevia.services.notification.templates.NotificationTemplateManager;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/** 
 * Previews and edits a notification template, and saves or reverts it.
 **/

public class NotificationPreview extends AdminListPage implements INavigationForm
{
    protected String getPageTitle;
    protected Task task;
    protected NSArray languages;    
    public Locale locale;
    public Locale nextLocale;
    public Locale editLocale;
    /**
     * Built with every instance, so cancel returns to a new NotificationList unless a caller sets
     * another page via setReturnPage.
     */
    public WOComponent returnPage = pageWithName("NotificationList");
    public NotificationRecipients recipient;
    public AbstractNotificationTemplate notificationTemplate = null;
    
    /**
     * Set by the caller after setTemplateAndLocale; it is passed on to NotificationTranslate and
     * to the page created by revertToDefault.
     */
    public Integer taskType = null;
    public boolean pageError = false;
    /**
     * Per-field flags set by isValid so the form can mark which field was empty.
     */
    public boolean fromError = false;
    public boolean subjectError = false;
    public boolean plainError = false;
    public boolean htmlError = false;
    public String nextReplacemetKey = null;
    public int replacementKeyIndex = 0;
    public String typeName=null;
   
    public NotificationPreview (WOContext context)
    {
        super (context);
    }
    public boolean isTask() {
    	boolean result = true;
    	
    	if (notificationTemplate != null) {
    		// Template types 13, 14, 20, 21 and 22 are not task notifications; any other type, and
    		// a missing template, counts as one.
    		switch (notificationTemplate.type()) {
    			case 13:
    			case 14:
    			case 20:
    			case 21:
    			case 22:
    				result = false;
    				break;
    			default:
    				result = true;
    				break;
    		}
    	}
    	
    	return result;
    }
    
    public boolean showRoutingOption() {
    	boolean result = false;
    	
    	if (notificationTemplate != null) {
    		// Only types 5 to 8 offer the routing option; with no template it is hidden.
    		switch (notificationTemplate.type()) {
    			case 5:
    			case 6:
    			case 7:
    			case 8:
    				result = true;
    				break;
    			default:
    				result = false;
    				break;
    		}
    	}    	
    	
    	return result;
    }
    
    public String replacementResource() {
    	// replacementKeyIndex indexes the template's replacementResources list; the entry there is
    	// a resource key, localized before display.
    	String resourceSelector = notificationTemplate.replacementResources().objectAtIndex(replacementKeyIndex);
    	return super.getLocalizedResource(resourceSelector);
    }
    
    public WOComponent processForm(String actionChoice) 
    {
        WOComponent ret = null;
        // A null or unrecognized choice yields null, which in WebObjects re-renders the current
        // page.
        if (actionChoice!=null)
        {
            if (actionChoice.equals("translateLocale"))
                ret = translateLocale();
            else if (actionChoice.equals("cancelAction"))
                ret = cancelAction();
            else if (actionChoice.equals("saveAction"))
                ret = saveAction();
            else if (actionChoice.equals("overRideAction"))
                ret = overRideAction();
            else if (actionChoice.equals("revertToDefault"))
                ret = revertToDefault();
        }
        return ret;
    }
    public WOComponent overRideAction()
    {
        //ignore the default
        notificationTemplate.isDefault = false;
        return null;
    }
    public WOComponent revertToDefault()
    {
        WOComponent nextPage = null;
    	try 
    	{
    		// The template reverts itself first, then the manager drops its copy for the type,
    		// site and this page's locale, and getTemplate then builds a template for the active
    		// locale.
    		notificationTemplate.revertToDefault();

			//reset the template
			NotificationTemplateManager.getInstance().resetTemplate(notificationTemplate.type(), activeSite(), locale);
    		
			AbstractNotificationTemplate templateToUse = NotificationTemplateFactory.getTemplate(notificationTemplate.type(), super.activeSite(), super.activeLocale(), false);
			
			try {
				templateToUse.init(); //just to see if the template is good with current value
			} catch (Throwable t) {
				//ignore exception - we are loading default so no point trapping it.
			}
    		
    		// A new preview page is created instead of refreshing this one; it keeps the type name
    		// and task type but gets the default return page.
    		nextPage = pageWithName("NotificationPreview");
    		((NotificationPreview)nextPage).setTemplateAndLocale(templateToUse,locale,typeName);
    		((NotificationPreview)nextPage).taskType = taskType;
		} 
    	catch (Throwable e) 
		{
			super.logException(e,"NOtificationPreview.revertToDefault()");
			nextPage = super.genericErrorPage("NotificationList", super.getLocalizedResource("NOTIFICATIONLIST_RETURN_PAGE"));
		}
		return nextPage;
    }

	public String pageTitleToUse() {
		return super.getLocalizedResource("NOTIFICATIONPREVIEW_PAGE_TITLE");
	}
	public void setTemplateAndLocale(AbstractNotificationTemplate template, Locale locale, String notitifcatioName)
	{
		this.notificationTemplate = template;
		this.locale = locale;
		typeName=notitifcatioName;
	}

	public boolean disableFields()
	{
		boolean result = false;
		// Fields are locked only on a non-system site while the template is still the default; the
		// system site can always edit, and a missing template never locks.
		if(!super.isSystemSite() && notificationTemplate != null && notificationTemplate.isDefault)
            result = true;
		return result;
	}
	public NSArray getLanguages() {

		if (languages == null)
		{
		    try 
            {
                // Copies the site's locales into a mutable array so the active locale can be
                // removed without touching the site's list. The result is cached, and after a
                // failure languages stays null and the copy is tried again on the next call.
                NSMutableArray siteLocaleList = new NSMutableArray(super.activeSite().availableLocales());
                siteLocaleList.removeObject(activeLocale());//remove current
                languages = siteLocaleList;
            }	
		    catch (Exception e) 
            {
		        logger.error(e, e);                
            }
		 
		}
		return languages;
	}

	public String languageText() 
	{
		String ret = "";
		if(locale!=null)
		{
			Locale t = locale;
			ret = t.localeDesc();
		}
		return ret;		
	}	
    public WOComponent translateLocale()
    {
    	NotificationTranslate noa = (NotificationTranslate)pageWithName("NotificationTranslate");
        // The translation page gets this task type and locale and is told to return to this same
        // page instance.
        noa.setTaskAndLocale(taskType, locale);
        noa.setReturnPage(this);
        return noa;
    }
    
    public boolean isValid() {
    	pageError = false;
		// A field counts as missing when null or only whitespace; for example a subject of "  "
		// sets subjectError. pageError is true if any of the four flags is.
		fromError = notificationTemplate.fromAddress == null || notificationTemplate.fromAddress.trim().equals("");
		subjectError = notificationTemplate.subject == null || notificationTemplate.subject.trim().equals("");
		plainError = notificationTemplate.plainText == null || notificationTemplate.plainText.trim().equals("");
		htmlError = notificationTemplate.htmlText == null || notificationTemplate.htmlText.trim().equals("");
		pageError = fromError || subjectError || plainError || htmlError;

		return !pageError;
    }    

    public WOComponent saveAction ()
    {
        WOComponent nextPage = null;
        // When validation fails the method returns null, so the same page is shown again with the
        // error flags set.
        if (isValid()) {
		    try 
		    {
		    	// The manager reset runs only after saveFile succeeds; an exception in either step
		    	// shows the generic error page instead of the list.
		    	notificationTemplate.saveFile();
				//reset the template
		    	NotificationTemplateManager.getInstance().resetTemplate(notificationTemplate.type(), activeSite(), locale);
	            nextPage = pageWithName("NotificationList");
			} 
            catch (Exception e) 
			{
				super.logException(e,"NOtificationPreview.saveAction()");
				nextPage = super.genericErrorPage("NotificationList", super.getLocalizedResource("NOTIFICATIONLIST_RETURN_PAGE"));
			}
        }
        return nextPage;
    }

    public WOComponent cancelAction () {
        return returnPage;
    }
    
    public String getEditLocaleDesc() {
    	String ret = "";
    	if (editLocale!=null)
    		ret = editLocale.localeDesc();
    	return ret;
    }

    /**
     * @return the returnPage
     */
    public WOComponent getReturnPage()
    {
        return returnPage;
    }
    /**
     * @param returnPage the returnPage to set
     */
    public void setReturnPage(WOComponent returnPage)
    {
        this.returnPage = returnPage;
    }
    
 public String customParameterName(){return super.getLocalizedResource(nextCustomParameter);}
 public String nextCustomParameter;
 public NSArray customParameters(){
	// Keys of the template's customParameters map; each drives one checkbox through
	// nextCustomParameter.
	return notificationTemplate.customParameters.allKeys();
	 
 }
 
 
 public boolean parameterChecked(){
 	boolean result = false;
 	Object val = notificationTemplate.customParameters.objectForKey(nextCustomParameter);
 	// Checked only when the stored value is a String that, trimmed, equals AbstractEO.yes()
 	// ignoring case; a missing or non-string value reads as unchecked.
 	if(val!= null && val instanceof String && ((String)val).trim().equalsIgnoreCase(AbstractEO.yes())){
 		result = true;
 	}
 	return result;
 }
 public void setParameterChecked(boolean val){
 	// Writes the yes or no marker back under the current key, so unchecking stores the no value
 	// rather than removing the entry.
 	if(val){
 		notificationTemplate.customParameters.setObjectForKey(AbstractEO.yes(),nextCustomParameter);
 	}
 	else{
 		notificationTemplate.customParameters.setObjectForKey(AbstractEO.no(),nextCustomParameter);
 	}
 }
 
}
