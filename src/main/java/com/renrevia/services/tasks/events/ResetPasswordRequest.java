package com.renrevia.services.tasks.events;

import com.renrevia.foundation.utilities.CVEncryption;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.notification.templates.NotificationTemplateFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A user asked for a new password: mails the user the link to the page where it is chosen. The
 * link carries, encrypted, the repository, the login and the user's reset token, as AdminLogin
 * reads them.
 */
public class ResetPasswordRequest extends AbstractTaskEvent
{
	/**
	 * @param user the user, whose reset token is set
	 * @param managementConsoleUrl the address of the management console, or null when not set
	 * @param validityMinutes how long the token is valid
	 */
	public static void postEvent(UserInformation user, CVMailInfo mailInfo, Site site, String managementConsoleUrl, Locale locale,
			int validityMinutes)
	{
		String params = "?resetPassword=true?domain=" + site.rootParent().referenceKey() + "?username=" + user.login() + "?token=" + user.urlToken();
		String console = (managementConsoleUrl == null || managementConsoleUrl.trim().length() == 0) ? consoleUrl(site) : managementConsoleUrl.trim();
		String url = console + "?params=" + URLEncoder.encode(CVEncryption.encryptUrl(params), StandardCharsets.UTF_8);
		notifyUser(NotificationTemplateFactory.RESET_PASSWORD, user, mailInfo, site, locale, url, validityMinutes);
	}
}
