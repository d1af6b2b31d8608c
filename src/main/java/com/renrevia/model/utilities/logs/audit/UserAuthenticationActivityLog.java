/*
 * Writes ACTIVITYLOG rows for authentication events through the string form of log, because only a
 * user id is at hand. The object type is fixed to UserInformation, and the id fills both the
 * object id and the user id columns.
 */
package com.renrevia.model.utilities.logs.audit;



/** Activity log of log-ins, log-outs, time-outs, lock-outs and password changes. Each takes the id of the user. */
public class UserAuthenticationActivityLog extends ActivityLog {

	public static void logUserLogin(String userID) {
		log("USER_LOGIN", "UserInformation", userID, null, userID, null);
	}

	/**
	 * A denied log-in fills the same id columns as a successful one; only the activity differs.
	 */
	public static void logUserLoginDenied(String userID) {
		log("USER_LOGIN_DENIED", "UserInformation", userID, null, userID, null);
	}

	public static void logUserLogout(String userID) {
		log("USER_LOGOUT", "UserInformation", userID, null, userID, null);
	}

	public static void logApplicationTimeout(String userID) {
		log("APPLICATION_TIMEOUT", "UserInformation", userID, null, userID, null);
	}

	public static void logAccountLocked(String userID) {
		log("ACCOUNT_LOCKED", "UserInformation", userID, null, userID, null);
	}

	public static void logPasswordChanged(String userID) {
		log("PASSWORD_CHANGED", "UserInformation", userID, null, userID, null);
	}

	public static void logRequestToResetPasswordProcessed(String userID) {
		log("RESET_PASSWORD_PROCESSED", "UserInformation", userID, null, userID, null);
	}
}
