package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.UserInformation;

/** Activity log of changes to a user's reputation points. */
public class UserReputationActivityLog extends ActivityLog {

	public static void logUserReputationUpdate(int points, int bonusPoints, UserInformation user) {
		log("UPDATE_REPUTATION", user, user.login(), null, "points=" + points + ", bonus=" + bonusPoints);
	}
}
