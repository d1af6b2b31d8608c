/*
 * Home page component that changeActiveSite opens; it exposes the session, cast to CVSession, as a
 * public field for its template.
 */
package com.renrevia.admin.application;

import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;

//
// ApplicationHome.java: Class file for WO Component 'ApplicationHome'
//

public class ApplicationHome extends AdminBasePage
{
    public CVSession session = (CVSession)session();

    public ApplicationHome(WOContext context) {
        super(context);
    }

}
