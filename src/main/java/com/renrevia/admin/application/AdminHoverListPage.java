/*
 * List page variant whose rows alternate between the "odd" class on even indexes and no class on
 * odd ones.
 */
package com.renrevia.admin.application;

import com.webobjects.appserver.WOContext;

public class AdminHoverListPage extends AdminListPage {

	public static final String HILIGHT_NEW_CLASS = "odd",
					           NORMAL_NEW_CLASS = "";
	
	public AdminHoverListPage( WOContext context ) {
		super(context);		
	}
	
    @Override
    public String rowColor() {
		if(index%2 == 0)
			return HILIGHT_NEW_CLASS;
		return NORMAL_NEW_CLASS;
    }
    
    
}
