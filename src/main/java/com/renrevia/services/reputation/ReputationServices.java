package com.renrevia.services.reputation;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.EOFactory;
import com.renrevia.model.ReputationConfig;
import com.renrevia.model.ReputationLevel;
import com.renrevia.model.ReputationReward;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * The reputation model of repositories (levels by points, and the points rewards give) and the
 * points of users.
 * <p>
 * A repository uses its own reputation model when it has one, and otherwise the default model:
 * the one of the SYSTEM repository (ReputationConfig.reputationForSite(ec, "-1")).
 */
public class ReputationServices
{
	private static Logger logger = Logger.getLogger(ReputationServices.class);

	/** Key under which the default model is found. */
	public static final String DEFAULT_CONFIG_KEY = "-1";

	/**
	 * @return the model the repository uses, or null when not even a default model exists yet
	 */
	public static ReputationConfig reputationForRepository(Site site) throws CVDatabaseException
	{
		NSArray own = site.rootParent().reputationConfigList();
		if (own != null && own.count() > 0)
			return (ReputationConfig) own.objectAtIndex(0);
		return ReputationConfig.reputationForSite(site.editingContext(), DEFAULT_CONFIG_KEY);
	}

	/**
	 * @return the level the user's points reach in the repository's model: the first level whose
	 *         maximum is not below the points (the last level above all maxima); null without a
	 *         model or levels
	 */
	public static ReputationLevel levelForUser(UserInformation user, Site site) throws CVDatabaseException
	{
		ReputationConfig config = reputationForRepository(site);
		if (config == null)
			return null;
		NSArray levels = ReputationLevel.levelsForReputation(config);
		if (levels == null || levels.count() == 0)
			return null;
		int points = (user.reputationPoints() == null ? 0 : user.reputationPoints().intValue());
		for (int i = 0; i < levels.count(); i++)
		{
			ReputationLevel level = (ReputationLevel) levels.objectAtIndex(i);
			if (level.maxVal() != null && points <= level.maxVal().intValue())
				return level;
		}
		return (ReputationLevel) levels.lastObject();
	}

	/**
	 * Creates the default model (the SYSTEM repository's) when there is none.
	 */
	public static void createReputationConfigForSystemSiteIfAbsent()
	{
		EOEditingContext ec = EOFactory.actionEditingContext();
		ec.lock();
		try
		{
			Site systemSite = Site.systemSite(ec);
			if (systemSite != null && reputationForRepository(systemSite) == null)
			{
				new ReputationModelGenerator(ec, systemSite, systemSite.defaultLocale()).generateReputationForSite();
				ec.saveChanges();
			}
		}
		catch (Exception e)
		{
			ec.revert();
			logger.error("The default reputation model could not be created", e);
		}
		finally
		{
			ec.unlock();
		}
	}

	/**
	 * Gives or takes back the points of a reward that depends on a number, e.g. the number of
	 * incidents a document solved: the number times the reward's decimal multiplier (the one for
	 * console users when the user is one, else the one for web users). Not
	 * saved.
	 * 
	 * @param userID GUID of the user who earns the points
	 * @param value the number the reward multiplies
	 * @param rewardType the type of the reward
	 * @param add true to give the points, false to take them back
	 */
	public static void updateFloatRewardsForUserAndType(EOEditingContext ec, String userID, Site site, int value, int rewardType, boolean add)
			throws CVDatabaseException
	{
		UserInformation user = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), userID);
		ReputationConfig config = reputationForRepository(site);
		if (user == null || config == null)
			return;
		NSArray rewards = ReputationReward.rewardsPointsForConfig(config);
		for (int i = 0; rewards != null && i < rewards.count(); i++)
		{
			ReputationReward reward = (ReputationReward) rewards.objectAtIndex(i);
			if (reward.type() == null || reward.type().intValue() != rewardType)
				continue;
			Number multiplier = (Number) reward.valueForKey(user.isAdminUser() ? "adminFloatMultiplier" : "floatMultiplier");
			if (multiplier == null)
				return;
			int points = Math.round(value * multiplier.floatValue());
			int current = (user.reputationPoints() == null ? 0 : user.reputationPoints().intValue());
			user.setReputationPoints(Integer.valueOf(add ? current + points : current - points));
			return;
		}
	}
}
