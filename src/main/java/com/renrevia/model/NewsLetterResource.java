package com.renrevia.model;

/**
 * The name of a NewsLetter in one locale.
 */
public class NewsLetterResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "NewsLetterResource";
	}

	public static String newsLetterKey() {
		return "newsLetter";
	}
}
