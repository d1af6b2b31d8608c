package com.renrevia.services.components;

import com.webobjects.appserver.WOComponent;

/**
 * A page or part of a page that asks DeleteConfirmationPage to confirm a deletion; the
 * confirmation page calls deleteAction once the user confirms.
 */
public interface IDeletableContentContainer {

	/** Deletes what the user asked to delete and answers the page to show next. */
	public WOComponent deleteAction();
}
