package com.renrevia.model;

import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * The points a model gives for a kind of action (its type, grouped by category): plain points, or points multiplied
 * by an integer or decimal value of the action.
 */
public class ReputationReward extends DatedEO {

	public static String eoEntityName() {
		return "ReputationReward";
	}

	public Integer category() {
		return (Integer) storedValueForKey("category");
	}

	public Integer type() {
		return (Integer) storedValueForKey("type");
	}

	public boolean useIntMultiplier() {
		return isYes("useIntMultiplier");
	}

	public boolean useFloatMultiplier() {
		return isYes("useFloatMultiplier");
	}

	/** The rewards of the model, by category and type. */
	public static NSArray rewardsPointsForConfig(ReputationConfig config) {
		return fetchWithQualifierAndSortOrdering(config.editingContext(), eoEntityName(), equalsQualifier("reputation", config),
				new NSArray(new Object[] { EOSortOrdering.sortOrderingWithKey("category", EOSortOrdering.CompareAscending),
						EOSortOrdering.sortOrderingWithKey("type", EOSortOrdering.CompareAscending) }));
	}
}
