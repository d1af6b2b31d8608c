/*
 * Page wrapper that builds the dhtml_popup.js URL from the session's JavaScript resource path when
 * constructed; the two booleans are plain template flags.
 */
package com.renrevia.admin.application;

import com.webobjects.appserver.WOContext;

public class ClearWrapper extends SecurityBasePage {

    public ClearWrapper(WOContext context) {
        super(context);
        dhtmlPopupJSPath = cvSession().applicationResourcePath_JSURL()+"dhtml_popup.js";
    }
    
    public boolean leftJustify = false;    
    public boolean isHelpPage = false;
    public String dhtmlPopupJSPath="";
    
    
}
