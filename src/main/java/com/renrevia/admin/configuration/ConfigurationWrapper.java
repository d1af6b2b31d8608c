/*
 * Page for the configuration area whose only logic is building the sidebar background image URL.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;

public class ConfigurationWrapper extends AdminBasePage
{
    public ConfigurationWrapper(WOContext context)
    {
        super(context);
    }
    
    public String sideBarBackgroundImage()
    {
      String results = "";
      try 
      {
        // The image file name is appended to the session's image URL path; if building the path
        // fails, the error is logged and the empty string is returned.
        results = ((CVSession) session()).applicationResourcePath_ImageURL() + "bg_tab_leftnav.gif";
      } 
      catch (Exception e) 
      {
        ExceptionLogWriter.logException(e, "AdminLogin.sideBarBackgroundImage() error");
        }
        
        return results;
    }
}
