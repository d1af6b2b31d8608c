/*
 * A page component that adds nothing but the standard context constructor.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOContext;

public class EditSiteResource extends AdminBasePage {
    
    public EditSiteResource(WOContext context) {
        super(context);
    }

}
