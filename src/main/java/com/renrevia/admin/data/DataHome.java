/*
 * An admin page that adds no fields or actions of its own, relying entirely on AdminBasePage.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOContext;

public class DataHome extends AdminBasePage {

    /* ----------------------- constructors ----------------------- */

    public DataHome(WOContext context) {
        // Passing the context to the base page is the only setup this page does.
        super(context);
    }

}
