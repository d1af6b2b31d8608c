package com.renrevia.services.components;

import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Asks the user to confirm that the changes of an editing page are to be dropped. On
 * confirmation it calls cancelAction of the ICancelableContentContainer that opened it;
 * otherwise it returns to that page.
 */
public class CancelConfirmationPage extends BasePage {

	private static final long serialVersionUID = 1L;

	private ICancelableContentContainer cancelableContentPage = null;

	/** The key of the UI text that asks for the confirmation. */
	public String cancelConfirmationMessageResourceName = "CANCELCONFIRMATIONPAGE_MESSAGE";

	/** The title of the page; the general title when not given. */
	public String title = null;

	/** The content being edited, when the page asking is a content page. */
	public ContentWrapper contentWrapper = null;

	public CancelConfirmationPage(WOContext context) {
		super(context);
	}

	public void useCancelableContentPage(ICancelableContentContainer container) {
		cancelableContentPage = container;
	}

	public void setCancelConfirmationMessageResourceName(String value) {
		cancelConfirmationMessageResourceName = value;
	}

	public void useTitle(String value) {
		title = value;
	}

	public void setContentWrapper(ContentWrapper value) {
		contentWrapper = value;
	}

	public String cancelConfirmationMessage() {
		return ((CVSession) session()).getLocalizedResource(cancelConfirmationMessageResourceName);
	}

	public String pageTitle() {
		return title != null ? title : ((CVSession) session()).getLocalizedResource("CANCELCONFIRMATIONPAGE_TITLE");
	}

	public String confirmButtonText() {
		return ((CVSession) session()).getLocalizedResource("CANCELCONFIRMATIONPAGE_CONFIRM");
	}

	public String continueButtonText() {
		return ((CVSession) session()).getLocalizedResource("CANCELCONFIRMATIONPAGE_CONTINUE");
	}

	/** The user confirmed: the page drops its changes. */
	public WOComponent confirmCancel() {
		if (cancelableContentPage == null) {
			return pageWithName("ApplicationHome");
		}
		return cancelableContentPage.cancelAction();
	}

	/** The user goes on editing. */
	public WOComponent continueEditing() {
		if (cancelableContentPage instanceof WOComponent) {
			return (WOComponent) cancelableContentPage;
		}
		return pageWithName("ApplicationHome");
	}
}
