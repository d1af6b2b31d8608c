package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * The reputation model of a repository (or of the SYSTEM site, the default for all): its levels and rewards. TYPE_SYSTEM
 * marks a repository that uses the default model, TYPE_REPOSITORY one with its own.
 */
public class ReputationConfig extends DatedEO {

	public static String eoEntityName() {
		return "ReputationConfig";
	}

	protected String[] ownedRelationshipKeys() {
		return new String[] { "levels", "rewards" };
	}

	public void setType(Integer value) {
		takeStoredValueForKey(value, "type");
	}

	public static final int TYPE_SYSTEM = 0;
	public static final int TYPE_REPOSITORY = 1;

	public boolean isDefault() {
		Integer type = (Integer) storedValueForKey("type");
		return type == null || type.intValue() == TYPE_SYSTEM;
	}

	/** The level with the given level number, or null. */
	public ReputationLevel level(int levelNumber) {
		NSArray levels = ReputationLevel.levelsForReputation(this);
		for (int i = 0; i < levels.count(); i++) {
			ReputationLevel level = (ReputationLevel) levels.objectAtIndex(i);
			if (level.reputationLevel() != null && level.reputationLevel().intValue() == levelNumber)
				return level;
		}
		return null;
	}

	/** The model of the site with the guid ("-1": the SYSTEM site's default model), or null. */
	public static ReputationConfig reputationForSite(EOEditingContext ec, String siteID) throws CVDatabaseException {
		try {
			NSArray found = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("ownerSite.recordID", siteID), 1);
			return found.count() > 0 ? (ReputationConfig) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the reputation model of site " + siteID, e);
		}
	}
}
