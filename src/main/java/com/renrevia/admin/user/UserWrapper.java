/*
 * Wrapper component for user-admin pages: showMainNav is a public display flag, and
 * sideBarBackgroundImage builds the sidebar image URL from the session's image path.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;

public class UserWrapper extends AdminBasePage
{

	public boolean showMainNav = true;
	
	/**
	 * Constructor needed by the WOComponent class
	 */
	public UserWrapper(WOContext aContext)
	{
		super(aContext);
	}	


	public String sideBarBackgroundImage()
	{
		String results = "";
		// Any error, including a session that is not a CVSession, is logged and leaves an empty
		// string, so the page renders without the image.
		try
	    {
			results = ((CVSession) session()).applicationResourcePath_ImageURL() + "bg_tab_leftnav.gif";
		}
		catch(Exception e)
	    {
			ExceptionLogWriter.logException(e, "AdminLogin.sideBarBackgroundImage() error");
		}
		
	    return results;
	}
	  
}
