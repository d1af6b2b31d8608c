package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOContext;

/**
 * Home page for the collaboration (FAQ/Discussion) administration.
 */
public class CollaborationHome extends AdminBasePage
{
	/**
	 * Class constructor
	 */
	public CollaborationHome(WOContext context) {
		// Holds no state of its own; all behaviour comes from AdminBasePage.
		super(context);
	}
}
