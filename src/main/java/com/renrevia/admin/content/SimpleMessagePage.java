package com.renrevia.admin.content;

import com.renrevia.services.components.BasePage;
import com.webobjects.appserver.WOContext;

/**
 * A page that shows a title and a message and nothing else: no wrapper, no navigation and no link, so it
 * can be shown after the session has ended (e.g. when a user was locked out for an invalid request).
 */
public class SimpleMessagePage extends BasePage {

	private static final long serialVersionUID = 1L;

	public String messageTitle = null;
	public String messageDetails = null;

	public SimpleMessagePage(WOContext context) {
		super(context);
	}

	public void setMessageTitle(String value) {
		messageTitle = value;
	}

	public void setMessageDetails(String value) {
		messageDetails = value;
	}
}
