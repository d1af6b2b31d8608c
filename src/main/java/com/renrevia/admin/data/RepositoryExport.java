/*
 * Backs a page that asks which kind of data to export and opens the matching page: resource export
 * when repTransChecked is set, otherwise content translation export when contTransChecked is set.
 * repTransChecked starts true, so it wins unless the form clears it.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class RepositoryExport extends AdminBasePage implements INavigationForm {
	
	private boolean repTransChecked = true;
	private boolean contTransChecked = false;

	public RepositoryExport(WOContext context) 
	{
	    super(context);
	}
	
	/**
	 * Returns null when neither option is set.
	 */
	public WOComponent nextAction()
	{
		WOComponent ret = null;
		
		if (repTransChecked)
			ret = pageWithName("ResourceExport");
		else if (contTransChecked)
			ret = pageWithName("ContentTranslationExport");
		
		return ret;
	}
	
	/**
	 * Only the action name nextAction, in any case, leads anywhere; other names and null return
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
	
	public boolean isContTransChecked() 
	{
		return contTransChecked;
	}
	
	public void setContTransChecked(boolean contTransChecked) 
	{
		this.contTransChecked = contTransChecked;
	}
	
	
	public boolean isRepTransChecked()
	{
		return repTransChecked;
	}
	
	
	public void setRepTransChecked(boolean repTransChecked) 
	{
		this.repTransChecked = repTransChecked;
	}
	
	public boolean notSystemSite()
	{
		return !isSystemSite();
	}

}
