package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfigParameter;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * This class acts as a wrapper class for all the
 * configuration pages.  All the common functions
 * for those pages are wrapped into this class.
 * 
 */

public abstract class AbstractConfigBasePage extends AdminHoverListPage implements INavigationForm
{
	/**
	 * Defaults to the active site when the page is created.
	 */
	protected Site ownerSite = null;
	
	/**
	 * true in the cases where an error is encountered and the page
	 * must display an error before allowing the user to continue.
	 * If this value is false, the page should display its using the 
	 * default configuration message which allows the user to over ride
	 * the parameter if they are in a lower site.
	 */
	public boolean pageError = false; 
	/**
	 * True when a non-system site inherits the parameter's default value instead of holding its
	 * own.
	 */
	public boolean usingDefault = false;
	/**
	 * Passed around for convenience...may turn into a hash table if needed.
	 */
	private CVConfigParameter defaultParameter = null;
	
	/**
	 *  This is the boolean used to control the active/disable state of the 
	 *  radio buttons associated with a top-level PREEMPTABLE configuration parameter.
	 */
	public boolean disableFields = true;
	
	/**
	 * Records the default parameter for the given key and sets the
	 * default and disabled states from it.
	 * @param context
	 */
	public AbstractConfigBasePage(WOContext context, String testDefaultKey)
	{
		super(context);
		
		//default the owner site to the active site
		ownerSite = super.activeSite();
		
		defaultParameter = (super.cvSession().configurationManager().parameterForKey(testDefaultKey));
		
		if(defaultParameter != null)
		{
			if (!super.isSystemSite() && defaultParameter.getIsDefault())
			{
				usingDefault = true;
			}
			else 
			{
				usingDefault = false;
			}
			
			if (!super.isSystemSite() && !defaultParameter.getIsEditable())
			{
				this.disableFields = true;
			}
			else 
			{
				this.disableFields = false;
			}
			
		}
		else
		{
			logger.info("DefaultParameter is null");
		}
		
	}
	
	
	public boolean canEdit()
	{
		
		// Allowed for superuser, admin or support users, or for anyone granted canModifyParameters
		// on ListConfigParameter.
		return (((CVSession)session()).isSuperUserOrAdminOrSupport()||(CVSecurityProvider.authorize(((CVSession)session()),"ListConfigParameter","canModifyParameters")));
	}
	
	public boolean disableRadioButtons()
	{
		// Buttons stay locked while the value is inherited or when the parameter can't be edited
		// here.
		return (usingDefault || disableFields);
	}

	public String repositoryName()
	{
		return super.activeSite().displayName(super.activeLocale());
	}
	
	public boolean showRevertButton()
	{
		// Reverting applies only to a non-system site that already holds its own value.
		return (!super.isSystemSite() && !usingDefault);
	}
	
	protected boolean isStringEmpty(String val)
	{
		return(val == null || val.trim().equals(""));
	}
	
	/**
	 * Returning null redisplays this page with usingDefault cleared. Fields still stay disabled
	 * when disableFields is set.
	 */
	public WOComponent overrideAction(){
		usingDefault = false;
		return null;
	}
	/**
	 * Saves the value to the site cons file 
	 * @param value
	 * @param key
	 */
	public void setValueToBeSaved(String value,String key) throws Exception{
		super.cvSession().configurationManager().setValueToBeSaved(value,key);
	}
	/**
	 * Removes the parameter with the given key from the site configuration.
	 * @param key
	 */
	public void removeValueWithKey(String key) throws Exception{
		CVConfiguration siteConfig = super.cvSession().configurationManager().getSiteConfiguration();
		siteConfig.removeAndStoreConfigParameter(key,false);
	}
	
	/**
	 *  Returns to the configuration list page.
	 * @return
	 */
	public WOComponent cancelAction()
    {
        return  pageWithName("ConfigurationList");

    }
	/**
	 * Method that should be overriden by subclasses if performing validations
	 * is necessary.  This method is intended to be used as a convenience to enable
	 * the old style of having the subclasses just overridable functions that
	 * that perform all the actions in this class.
	 * @return
	 */
	public abstract boolean isValid();
	/**
	 * Method that should be overriden by subclasses to a concrete implementation
	 * this will be called after a check is made to make sure the page is valid
	 * and ready for data saving. A call to the configuration manager's saveChanges
	 * is automatically invoked to save the underlying site configuration.
	 * 
	 * @throws Exception
	 */
	public abstract void saveChanges() throws Exception;
	/**
	 * returns the error page to use.
	 * @param exceptionToDisplay the exception to present for possible user notification
	 * @return
	 */
	public abstract WOComponent errorPageToUse(CVException exceptionToDisplay);
	
	/**
	 * returns the wocomponent page to be used in dealing with actions.
	 * @param actionChoice
	 * @return
	 */
	public abstract WOComponent processForm(String actionChoice);
	/**
	 * method called by all the child classes when saving changes to a page.
	 * @return
	 */
	public WOComponent saveAction()
    {
		
		WOComponent nextPage = null;
		if (isValid())
		{
			try { 
				//let the page make its changes, this is the "Special functionality"
				saveChanges();
				super.cvSession().configurationManager().saveChanges();
				nextPage = pageWithName("ConfigurationList");
			} 
			catch (Throwable thrownCondition) 
			{
				CVException e = new CVException(thrownCondition);
				e.appendLogInfo("AbstractConfigBasePage.saveAction() -- Unable to save changes");
				nextPage = errorPageToUse(e);
			}
		}
		return nextPage;
		
    }
	
	public String customConfigSavingToCurrentLabel(){
		return super.getLocalizedResourceWithReplacementText("SITEWIDE_CUSTOM_CONFIG_SAVING_TOCURRENT_LABEL",repositoryName());
	}
	
	/**
	 * Returns the configuration list page.
	 * @return next page use, the configuration list page
	 */
	protected WOComponent goReturnPage()
	{
		// Same destination as cancelAction, looked up by class instead of by name.
		return pageWithName(ConfigurationList.class);
	}
	
}
