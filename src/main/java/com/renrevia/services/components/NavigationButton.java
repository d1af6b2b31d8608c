package com.renrevia.services.components;

import com.renrevia.foundation.interfaces.INavigationForm;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * A navigation bar button (finish, cancel, add, ...) of a page implementing INavigationForm: a click
 * sends the binding actionChoice to the page's processForm, and the page it answers is shown (the
 * same page when it answers null). Bindings: actionChoice (the action name), value (the button's
 * text; the action name when absent). Inside a form it is a submit button, so the form's fields
 * take their values first; elsewhere a link.
 */
public class NavigationButton extends WOComponent {

	private static final long serialVersionUID = 1L;

	/** The action name given to processForm. */
	public String actionChoice;

	/** The button's text. */
	public String value;

	public NavigationButton(WOContext context) {
		super(context);
	}

	public String buttonText() {
		return value != null ? value : actionChoice;
	}

	/** True while the button is drawn or handled inside a form. */
	public boolean inForm() {
		return context().isInForm();
	}

	/** The nearest enclosing component (the page at last) that implements INavigationForm. */
	private INavigationForm navigationForm() {
		for (WOComponent c = parent(); c != null; c = c.parent()) {
			if (c instanceof INavigationForm) {
				return (INavigationForm) c;
			}
		}
		throw new IllegalStateException("NavigationButton " + actionChoice + " is not inside a page implementing INavigationForm: "
				+ context().page());
	}

	/** Runs the action on the page; the page it answers, or the same page when it answers null. */
	public WOComponent processAction() {
		WOComponent nextPage = navigationForm().processForm(actionChoice);
		return nextPage != null ? nextPage : context().page();
	}
}
