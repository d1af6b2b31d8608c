/*
 * Page frame for content review pages whose one method builds the left navigation background image
 * URL from the session's image path, logging any failure and returning an empty string.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;

public class ContentReviewPageWrapper extends AdminBasePage {

	public ContentReviewPageWrapper(WOContext context) {
		super(context);
	}

	public String sideBarBackgroundImage() {
		String results = "";
		try {
			results = ((CVSession) session()).applicationResourcePath_ImageURL() + "bg_tab_leftnav.gif";
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "AdminLogin.sideBarBackgroundImage() error");
		}
		return results;
	}

}
