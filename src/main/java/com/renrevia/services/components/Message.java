package com.renrevia.services.components;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * A page that shows a title, a message and one link back: either to a given page or to a new
 * page of a given name.
 */
public class Message extends BasePage {

	private static final long serialVersionUID = 1L;

	public String title = null;
	public String message = null;
	public String hyperlinkText = null;
	/** The page component the link returns to (wins over returnPageName). */
	public WOComponent returnPage = null;
	/** The name of the page the link opens when no page component is given. */
	public String returnPageName = null;
	/** The page wrapper the message is shown in. */
	public String wrapperName = "AdminWrapper";

	public Message(WOContext context) {
		super(context);
	}

	public void useTitle(String value) {
		title = value;
	}

	public void useMessage(String value) {
		message = value;
	}

	/** The link back shows text and opens a new page named pageName. */
	public void useHyperlinkData(String text, String pageName) {
		hyperlinkText = text;
		returnPageName = pageName;
		returnPage = null;
	}

	/** The link back shows text and returns to page. */
	public void useHyperlinkData(String text, WOComponent page) {
		hyperlinkText = text;
		returnPage = page;
		returnPageName = null;
	}

	public void setWrapperName(String value) {
		wrapperName = value;
	}

	/* The page wrappers the message can be shown in; any other name shows it in AdminWrapper. */

	public boolean inClearWrapper() {
		return "ClearWrapper".equals(wrapperName);
	}

	public boolean inCollaborationWrapper() {
		return "CollaborationWrapper".equals(wrapperName);
	}

	public boolean inAdminWrapper() {
		return !inClearWrapper() && !inCollaborationWrapper();
	}

	public boolean hasHyperlink() {
		return returnPage != null || (returnPageName != null && returnPageName.trim().length() > 0);
	}

	/** The action of the link back. */
	public WOComponent returnAction() {
		if (returnPage != null) {
			return returnPage;
		}
		if (returnPageName != null && returnPageName.trim().length() > 0) {
			return pageWithName(returnPageName.trim());
		}
		return pageWithName("ApplicationHome");
	}
}
