package com.renrevia.services.batchjobs;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.BatchJob;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Settles the reputation points of a repository's users. Rewards are added to and taken from a
 * user's points as they happen (ReputationServices); this job gives users without points a
 * count of 0 and raises counts that withdrawn rewards left below 0 to 0, so that every user has
 * a level.
 */
public class ReputationPointsMergerJob extends BatchJobBase
{
	public static final String JOB_NAME = "ReputationPointsMergerJob";

	public String getDisplayName()
	{
		return "BATCHJOB_REPUTATIONPOINTSMERGER_NAME";
	}

	public String getDescription()
	{
		return "BATCHJOB_REPUTATIONPOINTSMERGER_DESCRIPTION";
	}

	/**
	 * Creates the job for a repository: every night at 03:00.
	 */
	public static BatchJob createReputationPointsMergerJob(EOEditingContext ec, Site site) throws Exception
	{
		return createJobForSite(ec, site, ReputationPointsMergerJob.class, JOB_NAME, 0, CronExpressionHelper.createExpressionForDaily(3, 0, 0), 7);
	}

	protected String runJob(EOEditingContext ec, Site site) throws Exception
	{
		NSArray<UserInformation> users = AbstractEO.fetchWithQualifier(ec, UserInformation.eoEntityName(),
				AbstractEO.equalsQualifier("ownerSite", site));
		int settled = 0;
		for (UserInformation user : users)
		{
			Number points = user.reputationPoints();
			if (points == null || points.intValue() < 0)
			{
				user.setReputationPoints(Integer.valueOf(0));
				settled++;
			}
		}
		ec.saveChanges();
		return "Users settled: " + settled;
	}
}
