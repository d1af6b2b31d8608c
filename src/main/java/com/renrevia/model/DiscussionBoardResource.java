package com.renrevia.model;

/**
 * The name of a DiscussionBoard in one locale.
 */
public class DiscussionBoardResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "DiscussionBoardResource";
	}

	public static String discussionBoardKey() {
		return "discussionBoard";
	}
}
