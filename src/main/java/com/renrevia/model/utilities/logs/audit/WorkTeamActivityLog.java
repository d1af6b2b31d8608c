/*
 * Writes ACTIVITYLOG rows for work teams. Added and updated teams are named in the given locale
 * and deleted ones by reference key, while user and details stay null.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.Locale;
import com.renrevia.model.WorkTeam;

/** Activity log of work teams. */
public class WorkTeamActivityLog extends ActivityLog {

	public static void logAddWorkTeam(WorkTeam team, Locale locale) {
		log("ADD_WORKTEAM", team, team.name(locale), null, null);
	}

	public static void logUpdateWorkTeam(WorkTeam team, Locale locale) {
		log("UPDATE_WORKTEAM", team, team.name(locale), null, null);
	}

	public static void logDeleteWorkTeam(WorkTeam team) {
		log("DELETE_WORKTEAM", team, team.referenceKey(), null, null);
	}
}
