package com.renrevia.model;

/**
 * A privilege (view, modify, import, delete) on a survey, which security roles can be given.
 */
public class SurveyPrivilege extends DatedEO {

	public static String eoEntityName() {
		return "SurveyPrivilege";
	}

	public Survey survey() {
		return (Survey) storedValueForKey("survey");
	}

	public Privilege privilege() {
		return (Privilege) storedValueForKey("privilege");
	}

	protected String[] joinedRelationshipKeys() {
		return new String[] { "securityRoles" };
	}
}
