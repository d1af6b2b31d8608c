/*
 * Home page component of the management section; it only passes its request context on to the
 * admin base page.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOContext;

/**
 * Home page of the management section.
 */

public class ManagementHome extends AdminBasePage {
    	@SuppressWarnings("unused")
	private static final String _className = "ManagementHome";

    public ManagementHome(WOContext context) {
        super(context);
    }

}
