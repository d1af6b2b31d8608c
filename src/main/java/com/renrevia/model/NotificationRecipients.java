package com.renrevia.model;

/**
 * A recipient of a task notification: the user and the address it went to.
 */
public class NotificationRecipients extends DatedEO {

	public static String eoEntityName() {
		return "NotificationRecipients";
	}
}
