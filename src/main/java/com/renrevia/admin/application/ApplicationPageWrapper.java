/*
 * Admin page wrapper that adds one binding: the left navigation tab background URL, made from the
 * session's image resource path plus bg_tab_leftnav.gif.
 */
package com.renrevia.admin.application;

import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;

public class ApplicationPageWrapper
extends AdminBasePage
{
	public ApplicationPageWrapper( WOContext context ) 
	{
		super(context);
	}
	
	/**
	 * Image URL for the left navigation tab background.
	 */
	public String sideBarBackgroundImage()
	{
		String results = ""; 
		try{
			results = ((CVSession)session()).applicationResourcePath_ImageURL()+"bg_tab_leftnav.gif";
		}catch(Exception e){
			// On failure the error is logged and the empty default is returned.
			ExceptionLogWriter.logException(e, "AdminLogin.sideBarBackgroundImage() error");
		}
		return results;
	}
}
