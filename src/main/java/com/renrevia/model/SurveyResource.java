package com.renrevia.model;

/**
 * The name of a Survey in one locale.
 */
public class SurveyResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "SurveyResource";
	}

	public static String surveyKey() {
		return "survey";
	}
}
