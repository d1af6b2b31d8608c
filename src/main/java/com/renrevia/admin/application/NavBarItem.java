/*
 * Holds the text value and resource selector for one navigation bar item.
 */
package com.renrevia.admin.application;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class NavBarItem extends WOComponent {
	
	public String textValue;
	public String resourceSelector;
	
    public NavBarItem(WOContext context) {
        super(context);
    }

}
