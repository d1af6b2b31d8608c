package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOContext;

/**
 * The result/message page for the data import/export.
 */
public class DataMessagePage extends AdminBasePage {

    /* ----------------------- constructors ----------------------- */

    public DataMessagePage(WOContext context) {
        // Only passes the context to AdminBasePage; it adds no state or actions.
        super(context);
    }
}
