package com.renrevia.services.components;

import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Shows the UI text for its binding key in the session's active locale (nothing when key is null):
 * &lt;wo:LocalizedString key="$resourceSelector"/&gt;.
 */
public class LocalizedString extends WOComponent {

	private static final long serialVersionUID = 1L;

	/** The key of the UI text. */
	public String key;

	public LocalizedString(WOContext context) {
		super(context);
	}

	/** The UI text for key, or null when there is no key. */
	public String localizedText() {
		if (key == null) {
			return null;
		}
		return ((CVSession) session()).getLocalizedResource(key);
	}
}
