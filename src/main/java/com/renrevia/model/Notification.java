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

	private static EOQualifier and(Object... qualifiers) {
		return new EOAndQualifier(new NSArray(qualifiers));
	}

	/** The notifications of the repository for the locale (by its guid) and task type. */
	public static NSArray getNotificationWithQualifiers(EOEditingContext ec, Site site, String localeID, Integer taskType) {
		return fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("site", site), equalsQualifier("locale.recordID", localeID),
				equalsQualifier("taskType", taskType)));
	}
}
