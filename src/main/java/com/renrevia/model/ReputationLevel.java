/*
 * Reputation level entity whose localized name and description live in ReputationLevelResource
 * rows under the resources relationship. levelsForReputation fetches a model's levels ordered by
 * level number, and ReputationConfig.level scans that list for a given number.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * A level of a reputation model: its number and the most points a user can have in it.
 */
public class ReputationLevel extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "ReputationLevel";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new ReputationLevelResource();
	}

	public Integer reputationLevel() {
		return (Integer) storedValueForKey("reputationLevel");
	}

	public Integer maxVal() {
		return (Integer) storedValueForKey("maxVal");
	}

	public String description(Locale locale) {
		ReputationLevelResource resource = (ReputationLevelResource) resourceForLocale(locale);
		return resource == null ? null : resource.description();
	}

	public void setNameAndDescription(Locale locale, String name, String description) {
		// The description is set on whatever resource the locale has after setName; if there is
		// none, the following line throws NullPointerException.
		setName(locale, name);
		((ReputationLevelResource) resourceForLocale(locale)).setDescription(description);
	}

	/** The levels of the model, lowest first. */
	public static NSArray levelsForReputation(ReputationConfig config) {
		// Ascending on reputationLevel, so the lowest number comes first; config must already be
		// in an editing context.
		return fetchWithQualifierAndSortOrdering(config.editingContext(), eoEntityName(), equalsQualifier("reputation", config),
				new NSArray(EOSortOrdering.sortOrderingWithKey("reputationLevel", EOSortOrdering.CompareAscending)));
	}
}
