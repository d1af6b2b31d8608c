package com.renrevia.services.components;

import com.webobjects.appserver.WOContext;

/**
 * An empty page: loading it (e.g. in a hidden frame) reaches the application, which keeps the
 * session alive while the user edits.
 */
public class RefreshComponent extends BasePage {

	private static final long serialVersionUID = 1L;

	public RefreshComponent(WOContext context) {
		super(context);
	}
}
