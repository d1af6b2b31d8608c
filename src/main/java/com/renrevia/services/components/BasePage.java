package com.renrevia.services.components;

import com.webobjects.appserver.WOContext;

import er.extensions.components.ERXComponent;

/**
 * Base class of the product's pages: a page can show one error message, set by its actions.
 */
public class BasePage extends ERXComponent {

	private static final long serialVersionUID = 1L;

	/** True when the last action of the page found an error. */
	public boolean errorOccurred = false;

	/** The error message to show, or null. */
	public String errorMessage = null;

	public BasePage(WOContext context) {
		super(context);
	}

	/** Shows message as the page's error. */
	public void displayErrorMessage(String message) {
		errorMessage = message;
		errorOccurred = true;
	}

	/** Clears the page's error before the page validates again. */
	public void _resetError() {
		errorOccurred = false;
		errorMessage = null;
	}
}
