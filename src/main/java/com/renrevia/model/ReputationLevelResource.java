/*
 * Localized name and description row of a ReputationLevel; reputationLevelKey names the
 * relationship back to its owning level.
 */
package com.renrevia.model;

/**
 * The name of a ReputationLevel in one locale.
 */
public class ReputationLevelResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "ReputationLevelResource";
	}

	public static String reputationLevelKey() {
		return "reputationLevel";
	}

	public String description() {
		return (String) storedValueForKey("description");
	}

	public void setDescription(String value) {
		takeStoredValueForKey(value, "description");
	}
}
