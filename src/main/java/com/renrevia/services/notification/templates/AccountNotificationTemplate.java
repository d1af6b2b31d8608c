package com.renrevia.services.notification.templates;

import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.webobjects.foundation.NSArray;

/**
 * A notice about a user's account (password reset, locked account, imported user): sent to that
 * user with a link into the management console.
 */
public class AccountNotificationTemplate extends AbstractNotificationTemplate
{
	/** Tokens: the user, the repository, the link and how long the link is valid. */
	private static final NSArray<String> KEYS = new NSArray<String>(new String[] { "USERNAME", "LOGIN", "REPOSITORY", "URL",
			"VALIDITY" });

	public AccountNotificationTemplate(int type, String name, Site site, Locale locale)
	{
		super(type, name, site, locale);
	}

	protected NSArray<String> replacementKeys()
	{
		return KEYS;
	}
}
