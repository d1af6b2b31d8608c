package com.renrevia.model;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * The e-mail sent for a kind of task (its task type) in one repository and locale: sender, subject, text and HTML bodies.
 */
public class Notification extends DatedEO {

	public static String eoEntityName() {
		return "Notification";
	}

	public String fromEmail() {
		return (String) storedValueForKey("fromEmail");
	}

	public String subject() {
		return (String) storedValueForKey("subject");
	}

	public String text() {
		return (String) storedValueForKey("text");
	}

	public String html() {
		return (String) storedValueForKey("html");
	}

	/**
	 * The notifications of the repository for the locale (by its guid) and task type. With none yet, a new one
	 * (inserted, saved with the editing context) that starts from the repository's notification template in that locale.
	 */
	public static NSArray getNotificationWithQualifiers(EOEditingContext ec, Site site, String localeID, Integer taskType) {
		NSArray found = storedNotifications(ec, site, localeID, taskType);
		if (found.count() > 0 || site == null || taskType == null) {
			return found;
		}
		Locale locale = Locale.localeWithCodeOrID(ec, localeID);
		try {
			com.renrevia.services.notification.templates.AbstractNotificationTemplate template =
					com.renrevia.services.notification.templates.NotificationTemplateFactory.getTemplate(taskType, site, locale, false);
			Notification notification = new Notification();
			ec.insertObject(notification);
			notification.takeValueForKey(com.webobjects.eoaccess.EOUtilities.localInstanceOfObject(ec, site), "site");
			notification.takeValueForKey(locale, "locale");
			notification.takeValueForKey(taskType, "taskType");
			notification.takeValueForKey(template.fromAddress, "fromEmail");
			notification.takeValueForKey(template.subject, "subject");
			notification.takeValueForKey(template.plainText, "text");
			notification.takeValueForKey(template.htmlText, "html");
			return new NSArray(notification);
		}
		catch (com.renrevia.foundation.exceptions.CVException e) {
			org.apache.log4j.Logger.getLogger(Notification.class).error("No notification template " + taskType + " for " + localeID, e);
			return found;
		}
	}

	/** The stored notifications of the repository for the locale (by its guid) and task type. */
	public static NSArray storedNotifications(EOEditingContext ec, Site site, String localeID, Integer taskType) {
		return fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("site", site), equalsQualifier("locale.recordID", localeID),
				equalsQualifier("taskType", taskType)));
	}
}
