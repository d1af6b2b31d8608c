/*
 * Backs a page that chooses what to import and opens the matching import page. nextAction checks
 * the six checkbox flags in a fixed order and the first set flag wins, so with repTransChecked
 * starting true the resource import page opens unless the form clears it. Both user options open
 * the same UserImport page, told through setAdminUser whether console users (true) or web users
 * (false) are imported.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class RepositoryImport extends AdminBasePage implements INavigationForm {
	
	private boolean repTransChecked = true;
	private boolean contTransChecked = false;
	private boolean contChecked = false;
	private boolean dataChecked = false;
	private boolean consoleUsersChecked = false;
	private boolean webUsersChecked = false;

	
	public RepositoryImport(WOContext context) 
	{
	    super(context);
	}
	
	/**
	 * Returns null when no flag is set; a later flag is ignored whenever an earlier one in this
	 * order is also set.
	 */
	public WOComponent nextAction()
	{
		WOComponent ret = null;
		
		if (repTransChecked)
			ret = pageWithName("ResourceImport");
		else if (contTransChecked)
			ret = pageWithName("ContentTranslationImport");
		else if (contChecked)
			ret = pageWithName("ContentImport");
		else if (dataChecked)
			ret = pageWithName("DataFormImportManagement");
		else if (consoleUsersChecked)
		{
			UserImport nextPage = (UserImport)pageWithName("UserImport");
			nextPage.setAdminUser(true);
			ret = nextPage;
		}
		else if (webUsersChecked)
		{
			UserImport nextPage = (UserImport)pageWithName("UserImport");
			nextPage.setAdminUser(false);
			ret = nextPage;
		}
		
		return ret;
	}
	
	/**
	 * Only nextAction, compared ignoring case, does anything; any other or null action returns
	 * null.
	 */
	public WOComponent processForm(String actionChoice)
	{
		WOComponent ret = null;
		if (actionChoice != null && actionChoice.equalsIgnoreCase("nextAction")) 
		{
			ret = nextAction();
		}
		return ret;
	}
	
	
	public boolean isContChecked() 
	{
		return contChecked;
	}
	
	public void setContChecked(boolean contChecked) 
	{
		this.contChecked = contChecked;
	}
	
	
	public boolean isContTransChecked() 
	{
		return contTransChecked;
	}
	
	public void setContTransChecked(boolean contTransChecked) 
	{
		this.contTransChecked = contTransChecked;
	}
	
	public boolean isDataChecked() 
	{
		return dataChecked;
	}
	
	public void setDataChecked(boolean dataChecked) 
	{
		this.dataChecked = dataChecked;
	}

	
	public boolean isRepTransChecked()
	{
		return repTransChecked;
	}
	
	
	public void setRepTransChecked(boolean repTransChecked) 
	{
		this.repTransChecked = repTransChecked;
	}
	
	
	public boolean isConsoleUsersChecked() 
	{
		return consoleUsersChecked;
	}

	
	public void setConsoleUsersChecked(boolean consoleUsersChecked) 
	{
		this.consoleUsersChecked = consoleUsersChecked;
	}

	
	public boolean isWebUsersChecked() 
	{
		return webUsersChecked;
	}

	
	public void setWebUsersChecked(boolean webUsersChecked) 
	{
		this.webUsersChecked = webUsersChecked;
	}
	
	public boolean notSystemSite()
	{
		return !isSystemSite();
	}

}
