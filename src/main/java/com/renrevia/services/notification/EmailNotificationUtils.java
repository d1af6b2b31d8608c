package com.renrevia.services.notification;

import com.renrevia.foundation.utilities.CVEncryption;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.notification.templates.AbstractNotificationTemplate;
import com.renrevia.services.notification.templates.NotificationTemplateFactory;
import com.webobjects.foundation.NSArray;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Notification mails sent outside a session.
 */
public class EmailNotificationUtils
{
	/**
	 * The mail settings of a repository: its SMTP server and administrator address.
	 */
	public static CVMailInfo mailInfoForSite(Site site)
	{
		CVConfigurationManager manager = CVConfigurationManager.cachedInstanceForRepository(site.rootParent().referenceKey());
		CVMailInfo info = new CVMailInfo();
		info.host = manager.valueForKey("SMTP_HOST");
		info.useAuth = manager.isValueTrue("SMTP_USE_AUTHENTICATION");
		info.userName = manager.valueForKey("SMTP_USER_NAME");
		info.authPass = manager.valueForKey("SMTP_PASSWORD");
		info.from = manager.valueForKey("ADMIN_EMAIL");
		return info;
	}

	/**
	 * Tells an imported user about the new account, with a link (valid as long as the user's
	 * token) to the page where the password is chosen.
	 * 
	 * @param landingPageLink the page the link leads to; the management console when empty
	 * @param validityHours how long the user's token is valid
	 */
	public static void sendUserImportedNotification(UserInformation user, String landingPageLink, int validityHours) throws Exception
	{
		if (user.email() == null || user.email().trim().length() == 0)
			return;
		Site site = user.ownerSite().rootParent();
		String page = landingPageLink;
		if (page == null || page.trim().length() == 0)
			page = CVConfigurationManager.cachedInstanceForRepository(site.referenceKey()).valueForKey("MANAGEMENT_CONSOLE_URL");
		String params = "?activateUser=true?domain=" + site.referenceKey() + "?username=" + user.login() + "?token=" + user.urlToken();
		Map<String, String> values = new HashMap<String, String>();
		values.put("USERNAME", user.fullName());
		values.put("LOGIN", user.login());
		values.put("REPOSITORY", site.referenceKey());
		values.put("URL", (page == null ? "" : page.trim()) + "?params=" + URLEncoder.encode(CVEncryption.encryptUrl(params), StandardCharsets.UTF_8));
		values.put("VALIDITY", String.valueOf(validityHours));
		Locale locale = user.locale() != null ? user.locale() : site.defaultLocale();
		AbstractNotificationTemplate template = NotificationTemplateFactory.getTemplate(Integer.valueOf(NotificationTemplateFactory.USER_IMPORTED),
				site, locale, true);
		template.send(mailInfoForSite(site), new NSArray<String>(user.email()), values);
	}
}
