/*
 * Actions for the configuration navigation bar; each one opens a page by name.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ConfigurationNavBar extends AdminBasePage
{
	public ConfigurationNavBar(WOContext context)
    {
        super(context);
    }
	
	public WOComponent goAddResource()
	{	
		EditSiteResource nextPage = (EditSiteResource)pageWithName("EditSiteResource"); 
		return nextPage;
	}

	public WOComponent goEditACL()
	{	
		EditACL nextPage = (EditACL) pageWithName("EditACL"); 
		// EditACL is given no secured app item, so it opens without one selected.
		nextPage.setSecuredAppItem(null);
		return nextPage;
	}
	
	public WOComponent goListACL()
	{	
		return pageWithName("ListACL"); 	
	}
	
	public WOComponent goListResources()
	{	
		SearchSiteResource nextPage = (SearchSiteResource) pageWithName("SearchSiteResource"); 	
		// Runs the search action on a fresh search page and returns its result, while
		// goSearchResource returns the search page before any search.
		return nextPage.searchStringAction();
	}
	
	public WOComponent goSearchResource()
	{	
		return pageWithName("SearchSiteResource"); 	
	}
	
	public WOComponent goListConfigParam()
	{	
		return pageWithName("ConfigurationList"); 	
	}
	
	public WOComponent goEditConfigParam()
	{	
		return pageWithName("EditConfigParameter"); 	
	}
	
}
