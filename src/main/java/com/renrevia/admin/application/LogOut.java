/*
 * Builds the logout page and ends the session in one step, so the constructor is the only entry
 * point. It reads the stylesheet location and localized texts, and outside single sign-on it
 * prepares a zero-delay meta refresh back to the application root. It then writes the logout audit
 * record and terminates the session.
 */
package com.renrevia.admin.application;

import com.renrevia.admin.Session;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.utilities.logs.audit.UserAuthenticationActivityLog;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;

public class LogOut extends AdminBasePage {
    public java.lang.String loggedOffMessage="";
    public java.lang.String pageTitle="";
    public String windowTitle="";
    public String refreshMetaTag="";
    public String styleSheetDirectoryURL="";
    public String styleSheetFilename="";

public LogOut(WOContext context) {
    super(context);


    try
    {
        // The user id is captured first because the session is terminated at the end of the
        // constructor.
        String userId = null;
        if (activeUser() != null) {
          userId = activeUser().guid();
        }
        styleSheetDirectoryURL = ((CVSession) this.session()).applicationResourcePath_CSSURL();
        styleSheetFilename = ((CVSession) this.session()).adminCSSFilename();
        String temp = context().request().uri();
        // Under single sign-on refreshMetaTag stays empty, so the page does not bounce the browser
        // back to the login page.
        if((temp != null) && (!cvSession().isSingleSignOn())){
            StringBuffer sb=new StringBuffer();
            sb.append("<META HTTP-EQUIV=REFRESH CONTENT=\"0;URL=");
            // The URL is cut just after ".woa", so a URI such as "/x/App.woa/wo/abc" refreshes to
            // "/x/App.woa". If ".woa" is absent or at position 0, no path is appended.
            int index=temp.indexOf(".woa");
            if(index>0){
                sb.append(temp.substring(0,index+4));
            }
            // The repository chosen at login is passed back as "?repository=<value>", so the next
            // login offers the same repository.
            if (((CVSession) this.session()).objectForKey("REPOSITORY_FOR_LOGIN") != null) {
               sb.append("?");
               sb.append("repository");
               sb.append("=");
               sb.append((String) ((CVSession) this.session()).objectForKey("REPOSITORY_FOR_LOGIN"));
            }   
            sb.append("\">");
            refreshMetaTag=sb.toString();

        }
        UserAuthenticationActivityLog.logUserLogout(userId);
	    loggedOffMessage = ((CVSession) this.session()).getLocalizedResource("LOGOUTMESSAGE_TEXT");
        pageTitle = ((CVSession) this.session()).getLocalizedResource("LOGOUTTITLE_TEXT");
        windowTitle = ((CVSession) this.session()).getLocalizedResource("LOGOUTPAGE_TITLE");

     } 
     catch (Throwable t) {
        ExceptionLogWriter.logException(t,"LogOut.constructor().");
     }

     // This runs outside the try block, so the session is terminated even when building the page
     // failed.
     Session sess = (Session)this.session();
     sess.terminateExplicitly(false);
  }


}
