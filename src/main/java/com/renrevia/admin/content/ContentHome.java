/*
 * Admin page with no logic of its own; it only builds its superclass from the request context.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOContext;

/**
 * @wocomponent
 */
public class ContentHome extends AdminBasePage {

    private static final long serialVersionUID = 4911973050363795053L;

    public ContentHome(WOContext context) {
        super(context);
    }

}
