/*
 * Edits the localized names of secured activities and shows the lookup codes for their category,
 * sub-category and usage. Each list is loaded once from the default editing context and cached.
 * The name setter writes straight into that context, and a failed write raises _nameSetFailed.
 * saveAction will not commit while that flag is set: it reverts the context, clears the flag and
 * shows the error page. processForm maps a text action name to save or cancel. Both save and
 * cancel return to ManagementHome on success.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.LookupCategory;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecuredActivity;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class SecuredActivityManagement extends AdminListPage implements INavigationForm
{
	public SecuredActivity activity=null;
	public LookupCode categoryCode=null;
	public LookupCode usageCode=null;
	public LookupCode subCategoryCode=null;
	/**
	 * These caches start as null and are filled on first read; a fetch that fails leaves them null
	 * so the next read retries.
	 */
	private NSArray _activities=null;
	private NSArray _categories=null;
	private NSArray _subCategories=null;
	private NSArray _usageContext=null;
	/**
	 * Becomes true when setActivityName cannot store a name; it is cleared only by saveAction's
	 * failure path or by cancelChanges.
	 */
	private boolean _nameSetFailed=false;
	
	public SecuredActivityManagement(WOContext context)
	{
		super(context);
	}
	
	public NSArray activities()
	{
		if(_activities==null)
		{
			try
			{
				_activities=SecuredActivity.allActivities(super.defaultEditingContext(),super.activeLocale());
			}
			catch (CVDatabaseException exception)
			{
				exception.appendLogInfo("SecuredActivityManagement.activities() -- Can't fetch activities");
				ExceptionLogWriter.logException(exception.loggedInfo());
			}
		}//end if
		return _activities;
	}
	
	public String activityName()
	{
		return activity.displayName(super.activeLocale());
	}
	
	/**
	 * Writes the name into the editing context for the active locale only; nothing is saved until
	 * saveAction runs.
	 */
	public void setActivityName(String value)
	{
		try
		{
			activity.setDisplayName(super.activeLocale(),value);
		}
		catch (CVDatabaseException exception)
		{
			exception.appendLogInfo("SecuredActivityManagement.setActivityName() -- Can't set name for activity"+ this.activity.systemValue());
			ExceptionLogWriter.logException(exception.loggedInfo());
			// Recording the failure makes the next save refuse to commit, rather than saving the
			// other edits without this name.
			_nameSetFailed=true;
		}
	}
	
	/**
	 * Returns the raw system value, not a localized name as usageCodeName() does.
	 */
	public String categoryCodeName()
	{
		return categoryCode.systemValue();
	}
	
	public String usageCodeName()
	{
		return usageCode.name(super.activeLocale());
	}
	
	public String subCategoryCodeName()
	{
		return subCategoryCode.systemValue();
	}
	
	public NSArray categories()
	{
		if(_categories==null)
		{
			try
			{
				// The category itself is looked up in the same editing context before its active
				// codes are fetched for the active locale.
				_categories=LookupCode.activeCodesForCategory(super.defaultEditingContext(),LookupCategory.securedActivityCategory(super.defaultEditingContext()),super.activeLocale());
			}
			catch (CVDatabaseException exception)
			{
				exception.appendLogInfo("SecuredActivityManagement.categories() -- Can't detch categories");
				ExceptionLogWriter.logException(exception.loggedInfo());
			}
		}
		return _categories;
	}
	
	public void setCategories(NSArray val){}
	
	public NSArray subCategories()
	{
		if(_subCategories==null)
		{
			try
			{
				_subCategories=LookupCode.activeCodesForCategory(super.defaultEditingContext(),LookupCategory.securedActivitySubCategory(super.defaultEditingContext()),super.activeLocale());
			}
			catch (CVDatabaseException exception)
			{
				exception.appendLogInfo("SecuredActivityManagement.categories() -- Can't detch categories");
				ExceptionLogWriter.logException(exception.loggedInfo());
			}
		}
		return _subCategories;
	}
	
	public void setSubCategories(NSArray val){}
	
	public NSArray usageContextList()
	{
		if(_usageContext==null)
		{
			try
			{
				_usageContext=LookupCode.activeCodesForCategory(super.defaultEditingContext(),LookupCategory.securedActivityUsage(super.defaultEditingContext()),super.activeLocale());
			}
			catch (CVDatabaseException exception)
			{
				exception.appendLogInfo("SecuredActivityManagement.categories() -- Can't detch categories");
				ExceptionLogWriter.logException(exception.loggedInfo());
			}
		}//end if
		return _usageContext;
	}
	
	public void setUsageContextList(NSArray val){}
	
	public WOComponent saveAction()
	{
		WOComponent nextPage=null;
		try
		{
			if(_nameSetFailed)
			{
				// Throwing here sends the failed name write down the same catch path as a failed
				// save: revert, log and error page.
				throw new IllegalStateException("Activity name could not be set");
			}
			super.defaultEditingContext().saveChanges();
			nextPage=pageWithName("ManagementHome");
		}
		catch (Throwable exception)
		{
			// Reverting throws away every pending edit in the context, including names that were
			// set without error, so the page shows stored values again.
			super.defaultEditingContext().revert();
			_nameSetFailed=false;
			ExceptionLogWriter.logException(exception,"SecuredActivityManagement.saveAction() -- Unable to save changes");
			nextPage=super.genericErrorPage(this,"Return");
		}
		return nextPage;
	}
	
	/**
	 * Drops every unsaved edit and clears the failure flag, so a later save starts clean.
	 */
	public WOComponent cancelChanges()
	{
		super.defaultEditingContext().revert();
		_nameSetFailed=false;
		return pageWithName("ManagementHome");
	}

	/**
	 * The match ignores case and surrounding spaces, so " saveaction " runs saveAction(); a null
	 * or unknown choice returns null.
	 */
	public WOComponent processForm(String actionChoice)
	{
		WOComponent nextPage=null;
		if(actionChoice!=null)
		{
			if(actionChoice.trim().toUpperCase().equals("SAVEACTION"))
			{
				nextPage=this.saveAction();
			}
			else if(actionChoice.trim().toUpperCase().equals("CANCELCHANGES"))
			{
				nextPage=this.cancelChanges();
			}//end if
		}
		return nextPage;
	}
	
}
