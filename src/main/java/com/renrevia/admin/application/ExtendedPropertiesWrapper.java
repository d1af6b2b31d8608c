/*
 * Holds the property wrapper being edited or shown and tells the template which kind it is. Both
 * checks test the wrapper's runtime type with instanceof, so subclasses match too, and a null
 * wrapper answers false to each.
 */
package com.renrevia.admin.application;

import com.renrevia.services.wrappers.PropertyWrapper;
import com.renrevia.services.wrappers.SiteXMLWrapper;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.appserver.WOContext;

/** provides some presetation control of the extended properties edit/display screen 
 * 
 */
public class ExtendedPropertiesWrapper extends AdminBasePage {

    public PropertyWrapper wrapperToUse = null;
    
    public ExtendedPropertiesWrapper(WOContext context) {
        super(context);
    }
    
    public void setWrapperToUse(PropertyWrapper value) {
        wrapperToUse = value;
    }
    
    public PropertyWrapper getWrapperToUse() {
        return wrapperToUse;
    }
    
    public boolean isUserWrapper() {
        boolean result = false;
        
        if (wrapperToUse != null) {
            if (wrapperToUse instanceof UserXMLWrapper) {
                result = true;
            }
        }
        
        return result;
    }
    
    public boolean isSiteWrapper() {
        boolean result = false;
        
        if (wrapperToUse != null) {
            if (wrapperToUse instanceof SiteXMLWrapper) {
                result = true;
            }
        }
        
        return result;
    }
}
