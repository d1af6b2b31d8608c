/*
 * Supplies the admin collaboration page frame with the URL of its side-bar background image, built
 * from the session's image resource path.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;

/*
***************************************************************************
* Class Name		: CollaborationWrapper.java							  *
* ------------------------------------------------------------------------*
* Purpose 	: 	Acts as a connector for the Collaboration Wrapper page	  *
***************************************************************************
*/

public class CollaborationWrapper extends AdminBasePage {

    public CollaborationWrapper(WOContext context) 
	{
        super(context);
    }

	// side bar background
	public String sideBarBackgroundImage()
	{
		// Stays empty if the session cast or the path lookup throws, so the template receives an
		// empty URL instead of an error, and the exception is only logged.
		String results="";
		try	{
			results=((CVSession)session()).applicationResourcePath_ImageURL()+
						"bg_tab_leftnav.gif";
			}
		catch (Exception e) {
			ExceptionLogWriter.logException(e, "AdminLogin.sideBarBackgroundImage() error");
			}
		return results;
	}



}
