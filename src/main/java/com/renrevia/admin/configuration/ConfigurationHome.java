package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOContext;

/**
 * Represents dashboard like page for entering configuration
 * requests for system content.
 */

public class ConfigurationHome extends AdminBasePage
{

	/**
	 * Adds nothing beyond AdminBasePage; the constructor only passes the context on.
	 */
	public ConfigurationHome(WOContext context)
    {
        super(context);
    }	
	
}
