package com.renrevia.services.notification.templates;

import com.renrevia.model.Locale;
import com.renrevia.model.Site;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the notification templates in use, so that each mail does not read its template again.
 * A template that was edited or reverted is dropped, and read again when next used.
 */
public class NotificationTemplateManager
{
	private static final NotificationTemplateManager instance = new NotificationTemplateManager();

	private final Map<String, AbstractNotificationTemplate> templates = new HashMap<String, AbstractNotificationTemplate>();

	public static NotificationTemplateManager getInstance()
	{
		return instance;
	}

	private static String key(int type, Site site, Locale locale)
	{
		return type + "/" + site.referenceKey() + "/" + (locale == null ? "" : locale.localeCode());
	}

	synchronized AbstractNotificationTemplate cachedTemplate(int type, Site site, Locale locale)
	{
		return templates.get(key(type, site, locale));
	}

	synchronized void cacheTemplate(AbstractNotificationTemplate template, Site site, Locale locale)
	{
		templates.put(key(template.type(), site, locale), template);
	}

	/**
	 * Drops the template of the type for the repository and locale. A change to the SYSTEM
	 * repository's template drops the type's template of every repository, since those without
	 * their own use the SYSTEM one.
	 */
	public synchronized void resetTemplate(int type, Site site, Locale locale)
	{
		if (site.isSystemSite())
			templates.keySet().removeIf(key -> key.startsWith(type + "/"));
		else
			templates.remove(key(type, site, locale));
	}
}
