/*
 * Holds an HTML diff string that a caller sets and returns it unchanged to this list page's
 * template; it has no other state or logic.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminListPage;
import com.webobjects.appserver.WOContext;

public class ContentDiffView extends AdminListPage {

    private String diffHTML;
    
    // //////////////////////////////////////////////////////////////////////
    // Life Cycle
    // //////////////////////////////////////////////////////////////////////
    public ContentDiffView(WOContext context) {
        super(context);
    }

	public String diffHTML() {		
		return diffHTML;
	}

	public void setDiffHTML(String diffHTML) {
		this.diffHTML = diffHTML;
	}

}
