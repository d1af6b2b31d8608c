package com.renrevia.services.reputation;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.ReputationConfig;
import com.renrevia.model.ReputationLevel;
import com.renrevia.model.ReputationReward;
import com.renrevia.model.Site;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Creates the reputation model of a repository, and copies the values of one model into another.
 * Nothing is saved; the caller saves the editing context.
 */
public class ReputationModelGenerator
{
	/** The default levels: name, description and highest points of each (the last is open). */
	private static final String[][] LEVELS = {
			{ "Newcomer", "Has just started to contribute", "99" },
			{ "Contributor", "Contributes from time to time", "499" },
			{ "Regular", "Contributes regularly", "1999" },
			{ "Expert", "A trusted source of answers", "9999" },
			{ "Master", "One of the most valued contributors", "9999999" } };

	/**
	 * The default rewards: category, type, points, and how they are counted: plain points, points
	 * times a whole number of the action ("int"), or points times a measure of it ("float").
	 * Categories: 1 content, 2 discussions. Type 4 counts the incidents a document solved.
	 */
	private static final Object[][] REWARDS = {
			{ 1, 1, 10, "points" },	// document published
			{ 1, 2, 2, "int" },		// document rated: points times the rating
			{ 1, 3, 1, "points" },	// document viewed
			{ 1, 4, 5, "float" },	// document linked to solved incidents: points per incident
			{ 2, 5, 5, "points" },	// message posted
			{ 2, 6, 10, "points" },	// message marked helpful
			{ 2, 7, 20, "points" } };	// message marked as the solution

	private final EOEditingContext ec;
	private final Site site;
	private final Locale locale;
	private ReputationConfig config = null;

	/**
	 * @param locale the locale the level names are written in
	 */
	public ReputationModelGenerator(EOEditingContext ec, Site site, Locale locale)
	{
		this.ec = ec;
		this.site = site;
		this.locale = locale;
	}

	/**
	 * Works on an existing model instead of a generated one.
	 */
	public void setConfig(ReputationConfig config)
	{
		this.config = config;
	}

	/**
	 * Creates a model for the repository with the default levels and rewards. The SYSTEM
	 * repository's model is the default model; another repository's is its own.
	 */
	public void generateReputationForSite() throws CVDatabaseException
	{
		config = new ReputationConfig();
		ec.insertObject(config);
		config.addObjectToBothSidesOfRelationshipWithKey(site, "ownerSite");
		config.setType(site.isSystemSite() ? ReputationConfig.TYPE_SYSTEM : ReputationConfig.TYPE_REPOSITORY);
		for (int i = 0; i < LEVELS.length; i++)
		{
			ReputationLevel level = new ReputationLevel();
			ec.insertObject(level);
			config.addObjectToBothSidesOfRelationshipWithKey(level, "levels");
			level.takeValueForKey(Integer.valueOf(i + 1), "reputationLevel");
			level.takeValueForKey(Integer.valueOf(LEVELS[i][2]), "maxVal");
			level.setNameAndDescription(locale, LEVELS[i][0], LEVELS[i][1]);
		}
		for (Object[] values : REWARDS)
		{
			ReputationReward reward = new ReputationReward();
			ec.insertObject(reward);
			config.addObjectToBothSidesOfRelationshipWithKey(reward, "rewards");
			reward.takeValueForKey(values[0], "category");
			reward.takeValueForKey(values[1], "type");
			Integer points = (Integer) values[2];
			String kind = (String) values[3];
			Double floatPoints = Double.valueOf(points.doubleValue());
			// the same values for console (admin) users and web users
			reward.takeValueForKey(kind.equals("points") ? points : null, "adminPoints");
			reward.takeValueForKey(kind.equals("points") ? points : null, "userPoints");
			reward.takeValueForKey(kind.equals("int") ? points : null, "adminIntMultiplier");
			reward.takeValueForKey(kind.equals("int") ? points : null, "intMultiplier");
			reward.takeValueForKey(kind.equals("float") ? floatPoints : null, "adminFloatMultiplier");
			reward.takeValueForKey(kind.equals("float") ? floatPoints : null, "floatMultiplier");
			reward.takeValueForKey(kind.equals("int") ? AbstractEO.yes() : AbstractEO.no(), "useIntMultiplier");
			reward.takeValueForKey(kind.equals("float") ? AbstractEO.yes() : AbstractEO.no(), "useFloatMultiplier");
		}
	}

	private static final String[] REWARD_KEYS = { "adminPoints", "userPoints", "adminIntMultiplier", "intMultiplier", "adminFloatMultiplier",
			"floatMultiplier", "useIntMultiplier", "useFloatMultiplier" };

	/**
	 * Copies the values of another model into this one: the highest points and the names (in
	 * this generator's locale) of the levels, level by level, and the values of the rewards of
	 * the same category and type.
	 * 
	 * @param source the model to copy from
	 * @param isNew true when this model was just generated
	 */
	public void copyDataFromConfig(ReputationConfig source, boolean isNew) throws CVDatabaseException
	{
		if (source == null || config == null)
			throw new CVDatabaseException("No reputation model to copy " + (source == null ? "from" : "into"));
		NSArray sourceLevels = ReputationLevel.levelsForReputation(source);
		// the target's own relationships: they hold the levels and rewards just generated and not saved yet
		NSArray levels = com.webobjects.eocontrol.EOSortOrdering.sortedArrayUsingKeyOrderArray((NSArray) config.valueForKey("levels"),
				new NSArray(com.webobjects.eocontrol.EOSortOrdering.sortOrderingWithKey("reputationLevel", com.webobjects.eocontrol.EOSortOrdering.CompareAscending)));
		for (int i = 0; i < sourceLevels.count(); i++)
		{
			ReputationLevel from = (ReputationLevel) sourceLevels.objectAtIndex(i);
			ReputationLevel to;
			if (i < levels.count())
			{
				to = (ReputationLevel) levels.objectAtIndex(i);
			}
			else
			{
				to = new ReputationLevel();
				ec.insertObject(to);
				to.addObjectToBothSidesOfRelationshipWithKey(config, "reputation");
			}
			to.takeValueForKey(from.reputationLevel(), "reputationLevel");
			to.takeValueForKey(from.maxVal(), "maxVal");
			to.setNameAndDescription(locale, from.name(locale), from.description(locale));
		}
		for (int i = sourceLevels.count(); i < levels.count(); i++)
		{
			ReputationLevel extra = (ReputationLevel) levels.objectAtIndex(i);
			extra.removeObjectFromBothSidesOfRelationshipWithKey(config, "reputation");
			ec.deleteObject(extra);
		}

		NSArray sourceRewards = ReputationReward.rewardsPointsForConfig(source);
		NSArray rewards = (NSArray) config.valueForKey("rewards");
		for (int i = 0; i < sourceRewards.count(); i++)
		{
			ReputationReward from = (ReputationReward) sourceRewards.objectAtIndex(i);
			for (int j = 0; j < rewards.count(); j++)
			{
				ReputationReward to = (ReputationReward) rewards.objectAtIndex(j);
				if (from.category().equals(to.category()) && from.type().equals(to.type()))
				{
					for (String key : REWARD_KEYS)
						to.takeStoredValueForKey(from.storedValueForKey(key), key);
				}
			}
		}
	}
}
