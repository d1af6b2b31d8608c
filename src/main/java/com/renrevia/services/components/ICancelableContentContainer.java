package com.renrevia.services.components;

import com.webobjects.appserver.WOComponent;

/**
 * An editing page that asks CancelConfirmationPage to confirm that its changes are to be
 * dropped; the confirmation page calls cancelAction once the user confirms.
 */
public interface ICancelableContentContainer {

	/** Drops the changes of the page and answers the page to show next. */
	public WOComponent cancelAction();
}
