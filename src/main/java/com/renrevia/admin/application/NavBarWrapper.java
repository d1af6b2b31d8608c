/*
 * Navigation bar component whose only code builds it from a WOContext.
 */
package com.renrevia.admin.application;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class NavBarWrapper extends WOComponent {

    public NavBarWrapper(WOContext context) {
        super(context);
    }

}
