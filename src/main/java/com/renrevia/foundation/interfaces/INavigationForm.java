package com.renrevia.foundation.interfaces;

import com.webobjects.appserver.WOComponent;

/**
 * A page whose navigation bar buttons (finish, cancel, add, ...) send their action name to the
 * page, which answers with the page to show next.
 */
public interface INavigationForm {

	WOComponent processForm(String actionChoice);
}
