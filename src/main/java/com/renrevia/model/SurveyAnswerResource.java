package com.renrevia.model;

/**
 * The name of a SurveyAnswer in one locale.
 */
public class SurveyAnswerResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "SurveyAnswerResource";
	}

	public static String surveyAnswerKey() {
		return "surveyAnswer";
	}
}
