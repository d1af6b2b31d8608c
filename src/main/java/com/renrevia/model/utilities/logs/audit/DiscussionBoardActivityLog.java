/*
 * Writes ACTIVITYLOG rows for discussion boards with no user id or details. The entry is named by
 * the board's name in the locale on add and update, and by its reference key on delete.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Locale;

/** Activity log of discussion boards. */
public class DiscussionBoardActivityLog extends ActivityLog {

	public static void logAddDiscussionBoard(DiscussionBoard board, Locale locale) {
		log("ADD_DISCUSSIONBOARD", board, board.name(locale), null, null);
	}

	public static void logUpdateDiscussionBoard(DiscussionBoard board, Locale locale) {
		log("UPDATE_DISCUSSIONBOARD", board, board.name(locale), null, null);
	}

	public static void logDeleteDiscussionBoard(DiscussionBoard board) {
		log("DELETE_DISCUSSIONBOARD", board, board.referenceKey(), null, null);
	}
}
