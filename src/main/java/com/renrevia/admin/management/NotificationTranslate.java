/*
 * Lets the user edit a notification's translation beside the active-locale original.
 * setTaskAndLocale must be called first. It loads the active-locale notification, shown read-only,
 * and the target-locale one, edited in the session's default editing context. Saving commits that
 * editing context and cancelling reverts it, and both return to the page given by setReturnPage.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Locale;
import com.renrevia.model.Notification;
import com.renrevia.model.Task;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;

/** 
 * Shows a notification in the active locale next to its translation in another locale.
 **/

public class NotificationTranslate extends AdminBasePage implements INavigationForm
{
    protected String getPageTitle;
    private Notification notification;
    protected Notification notificationTranslate;
    public Integer taskType = null;
    

    protected NSArray notificationList;          
    protected NSArray languages;                
    public Object language;     
	public Locale editLocale;
	public Locale localeTranslate;
    private WOComponent returnPage = null;
   
    public NotificationTranslate (WOContext context)
    {
        super (context);
    }
    
    public void setTaskAndLocale(Integer type, Locale locale)
    {
    	taskType = type;
    	localeTranslate = locale;
		// The original is always taken from the active locale; the passed locale becomes the
		// translation target.
		editLocale = activeLocale();
		try 
		{
			// Each lookup takes the first match. An empty result or any other failure is only
			// logged and leaves the field unset, so the getters below can return null.
			NSArray te = Notification.getNotificationWithQualifiers(cvSession().defaultEditingContext(), activeSite(), editLocale.guid(), taskType);
			notification = (Notification)te.objectAtIndex(0);
		} 
		catch (Exception e) 
		{
			logger.error(e, e);                
		}
		try 
		{
			NSArray te = Notification.getNotificationWithQualifiers(cvSession().defaultEditingContext(),activeSite(), localeTranslate.guid(), taskType);
			notificationTranslate = (Notification)te.objectAtIndex(0);
			// The translation is brought into the session's default editing context so that
			// saveAction's saveChanges and cancel's revert act on it.
			notificationTranslate = (Notification)EOUtilities.localInstanceOfObject(cvSession().defaultEditingContext(), notificationTranslate);
		} 
		catch (Exception e) 
		{
			logger.error(e, e);                
		}
    }
    
    public String getPageTitle()
    {
    	String ret = "";
    	if(taskType!=null)
    		ret = super.getLocalizedResource((String)Task.taskTypeDictionary().objectForKey(taskType));
    	return ret;
    }
     
    public NSArray getLanguages() 
    {
        if (languages == null)
            languages = activeSite().availableLocales();
        return languages;
    }
    public String localeTitle()
    {
        // Assumes setTaskAndLocale has run; with editLocale unset this throws
        // NullPointerException.
        Locale t = editLocale;
        return t.localeDesc();
    }
    public String translateTitle()
    {
        Locale t = localeTranslate;
        return t.localeDesc();
    }
    public WOComponent translateLocale()
    {
        return null;
    }    
    public Notification getNotificationTranslate()
    {
        return notificationTranslate;
    }
    public WOComponent processForm(String actionChoice) 
    {
        if (actionChoice!=null)
        {
            if (actionChoice.equals("saveAction"))
                return saveAction();
            else if (actionChoice.equals("cancelAction"))
            {
                // Reverting the whole default editing context drops every unsaved change in it,
                // not only the translation's.
                cvSession().defaultEditingContext().revert();
                return returnPage;
            }
        }
        return null;
    }

    public WOComponent saveAction ()
    {
        // Commits all pending changes in the session's default editing context; a failure
        // propagates to the caller as an exception.
        cvSession().defaultEditingContext().saveChanges();
        return returnPage;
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
    
    /** get/set */
    public String getNotificationEmail(){return notification == null ? null : notification.fromEmail();}
	/**
	 * These setters accept and discard values, so bindings to the original notification stay
	 * read-only.
	 */
	public void setGetNotificationEmail(String r){}
     
    public String getNotificationSubject(){return notification == null ? null : notification.subject();}
     
    public void setGetNotificationSubject(String r){}
     
    public String getNotificationText(){return notification == null ? null : notification.text();}
     
    public void setGetNotificationText(String r){} 
     
    public String getNotificationHTML(){return notification == null ? null : notification.html();}
     
    public void setGetNotificationHTML(String r){}
}
