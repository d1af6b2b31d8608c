package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;

/**
 * The page wrapper for the data import/export menu.
 */
public class DataPageWrapper extends AdminBasePage {

    /* ----------------------- constructors ----------------------- */

    public DataPageWrapper(WOContext context) {
        super(context);
    }

    /**
     * Simple accessor to allow changing of the side bar image.
     * 
     * @return The URL to the side bar image.
     */
    public String sideBarBackgroundImage() {
        String results = "";
        try {
            // The cast through Object lets session() be used as a CVSession. Any other session
            // type throws ClassCastException, which the catch below handles.
            results = ((CVSession) (Object) session()).applicationResourcePath_ImageURL() + "bg_tab_leftnav.gif";
        } catch (Exception e) {
            // Failures are logged and "" is returned, so the page still renders, just without the
            // side bar image.
            ExceptionLogWriter.logException(e, "AdminLogin.sideBarBackgroundImage() error");
        }
        return results;
    }

}
