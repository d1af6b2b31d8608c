/*
 * Logs adding and updating users, naming each ACTIVITYLOG entry by the user's login, with no
 * acting user or details.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.UserInformation;

/** Activity log of users. */
public class UserActivityLog extends ActivityLog {

	public static void logAddUser(UserInformation user) {
		log("ADD_USER", user, user.login(), null, null);
	}

	public static void logUpdateUser(UserInformation user) {
		log("UPDATE_USER", user, user.login(), null, null);
	}
}
