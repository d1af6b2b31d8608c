package com.renrevia.services.components;

import com.renrevia.services.application.CVResourcePathHelper;
import com.webobjects.appserver.WOContext;

/**
 * Where the pages find the spell checker's scripts.
 */
public class IQSpellChecker {

	/** The URL path of the spell checker's directory, ending with "/". */
	public static String pathToSpeller(WOContext context) {
		return CVResourcePathHelper.componentsResourcePath(context) + "iqspellchecker/";
	}
}
