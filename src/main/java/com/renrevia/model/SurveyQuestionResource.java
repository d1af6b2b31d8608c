package com.renrevia.model;

/**
 * The name of a SurveyQuestion in one locale.
 */
public class SurveyQuestionResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "SurveyQuestionResource";
	}

	public static String surveyQuestionKey() {
		return "surveyQuestion";
	}
}
