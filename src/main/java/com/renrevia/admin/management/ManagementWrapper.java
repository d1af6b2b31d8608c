package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOContext;

/**
 * This is the Main Wrapper for the Management Sub tab.
 * */

public class ManagementWrapper extends AdminBasePage {

	private static final String _className = "ManagementWrapper";
	/**
	 * Public flag that defaults to true. Nothing in this class changes it.
	 */
	public boolean showme=true;
	
     public ManagementWrapper(WOContext context) {
        super(context);
   	
    }

}
