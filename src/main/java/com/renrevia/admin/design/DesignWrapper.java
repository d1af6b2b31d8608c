/*
 * Admin page component that builds the URL of the side bar background image from the session's
 * image resource path.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;

public class DesignWrapper extends AdminBasePage {

  public DesignWrapper(WOContext aContext) {
    super(aContext);
  }

  /**
   * Path plus a fixed file name; if the lookup throws, the error is logged and an empty string is
   * returned.
   */
  public String sideBarBackgroundImage()
  {
    String results = "";
    try{
      results = ((CVSession)session()).applicationResourcePath_ImageURL() + "bg_tab_leftnav.gif";
    }catch(Exception e){
      ExceptionLogWriter.logException(e,"AdminLogin.sideBarBackgroundImage() error");
    }
    return results;        
  }
}
