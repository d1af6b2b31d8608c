/*
 * Admin configuration page for the "TranslationDelegate" setting. The constructor reads the stored
 * class name into delegateClass, and processForm routes a submitted action string to save, cancel,
 * override or revert. Saving first validates by loading and instantiating the named class as a
 * TranslationDelegateInterface. Only when that succeeds does it stage the value, write a security
 * audit entry and persist the configuration manager. The public fields pageError,
 * instantiationError and invalidClassErrorMessage carry the outcome back to the page.
 */
package com.renrevia.admin.configuration;

import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.integration.TranslationDelegateInterface;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class DelegateTranslation extends AbstractConfigBasePage implements INavigationForm
{
	/**
	 * Reset at the start of each saveAction and set true when validation or saving fails.
	 */
	public boolean pageError = false;
	public boolean instantiationError = false;
	public String delegateClass = "";
	public String invalidClassErrorMessage = "";

	public DelegateTranslation(WOContext context)
	{
		super(context, "TranslationDelegate");

		// Seeds the edit field with the currently stored class name so the form opens showing it.
		delegateClass = super.getConfigParameter("TranslationDelegate");
	}

	/**
	 * Returns the ConfigurationList page on success. On a validation failure or any exception from
	 * either save step it returns null with pageError set.
	 */
	public WOComponent saveAction()
	{
		WOComponent nextPage = null;
		this.pageError = false;

		if (this.isValid())
		{
			try
			{
				this.saveChanges();
				// Runs only after saveChanges returned normally, so a failed staging or audit
				// write is never persisted.
				super.cvSession().configurationManager().saveChanges();
				nextPage = this.pageWithName("ConfigurationList");
			}
			catch (Exception e)
			{
				logger.error(e, e);
				this.pageError = true;
			}
		}
		else
		{
			this.pageError = true;
		}

		return nextPage;
	}

	public void saveChanges() throws Exception
	{
		try
		{
			// Failures in this method are logged and rethrown, so saveAction does not persist
			// or move on to the list page.
			this.setValueToBeSaved(this.checkForNull(this.delegateClass), "TranslationDelegate");

			// The audit text is fixed and does not include the old or new class name.
			StringBuffer comments = new StringBuffer();
			comments.append(" Delegate Class Changed ");
			SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, this.activeLocale(), this.activeSite(), this.activeUser(), comments.toString(), this.clientIpAddress());
		}
		catch (Exception e)
		{
			logger.error(e, e);
			throw e;
		}
	}

	/**
	 * Removes the site's own key, saves and reloads the site configuration so that the default
	 * value applies, then reopens this page to show it. Any failure is logged and sends the user
	 * to ConfigurationList instead.
	 */
	public WOComponent revertToDefaultAction()
	{
		WOComponent nextPage = null;
		try
		{
			removeValueWithKey("TranslationDelegate");
			CVConfiguration siteConfig = super.cvSession().configurationManager().getSiteConfiguration();
			siteConfig.saveProperties();
			super.cvSession().configurationManager().reloadConfigurationForSite();
			nextPage = pageWithName("DelegateTranslation");
		}
		catch (Exception e)
		{
			logger.error(e, e);
			nextPage = pageWithName("ConfigurationList");
		}
		return nextPage;
	}

	public WOComponent cancelAction()
	{
		return this.pageWithName("ConfigurationList");
	}

	/**
	 * Matching trims the choice and ignores case, so " SAVEACTION " selects save. A null or
	 * unrecognised choice returns null; overrideAction is inherited.
	 */
	public WOComponent processForm(String actionChoice)
	{
		com.webobjects.appserver.WOComponent nextPage = null;

		if ((actionChoice != null))
		{
			if (actionChoice.trim().equalsIgnoreCase("saveAction"))
			{
				nextPage = this.saveAction();
			}
			else if (actionChoice.trim().equalsIgnoreCase("cancelAction"))
			{
				nextPage = this.cancelAction();
			}
			else if (actionChoice.trim().equalsIgnoreCase("overrideAction"))
			{
				nextPage = this.overrideAction();
			}
			else if (actionChoice.trim().equalsIgnoreCase("revertToDefaultAction"))
			{
				nextPage = this.revertToDefaultAction();
			}
		}

		return nextPage;
	}

	/**
	 * A null value is stored as a single space rather than as null.
	 */
	public String checkForNull(String value)
	{
		return ((value != null) ? value : " ");
	}

	/**
	 * A null or whitespace-only class name fails without trying to load anything and sets the
	 * generic DELEGATECONFIGURATION_INVALID message; otherwise the result comes from isConforming.
	 */
	public boolean isValid()
	{
		boolean success = false;

		if ((this.delegateClass != null) && (this.delegateClass.trim().length() > 0))
		{
			success = isConforming();
		}
		else
		{
			instantiationError = true;
			invalidClassErrorMessage = super.getLocalizedResource("DELEGATECONFIGURATION_INVALID");
		}

		return success;
	}

	public boolean isConforming()
	{
		boolean success = false;

		// Set true up front so every failure branch below leaves it true; it is cleared only once
		// loading, instantiation and the cast all succeed.
		instantiationError = true;

		try
		{
			// A class that loads and instantiates but does not implement
			// TranslationDelegateInterface fails the cast here. For example, "java.lang.String"
			// raises ClassCastException, which falls to the last catch and gets
			// DELEGATECONFIGURATION_INVALID.
			TranslationDelegateInterface instance = (TranslationDelegateInterface) (Class.forName(delegateClass.trim())).newInstance();
			// it didn't throw, so it's correct
			success = true;
			instantiationError = false;
		}
		catch (ClassNotFoundException classNotFound)
		{
			invalidClassErrorMessage = super.getLocalizedResource("DELEGATECONFIGURATION_CLASSNOTFOUND");
		}
		catch (IllegalAccessException illegalAccess)
		{
			invalidClassErrorMessage = super.getLocalizedResource("DELEGATECONFIGURATION_ILLEGALACCESS");
		}
		catch (InstantiationException instantiationFailed)
		{
			invalidClassErrorMessage = super.getLocalizedResource("DELEGATECONFIGURATION_INSTANTIATION");
		}
		catch (Exception e)
		{
			invalidClassErrorMessage = super.getLocalizedResource("DELEGATECONFIGURATION_INVALID");
		}

		return success;

	}

	public WOComponent errorPageToUse(CVException e)
	{

		return null;
	}
}
