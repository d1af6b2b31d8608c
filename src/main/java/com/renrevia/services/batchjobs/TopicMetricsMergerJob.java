package com.renrevia.services.batchjobs;

import com.renrevia.model.BatchJob;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Site;
import com.renrevia.services.discussion.DiscussionServices;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Brings the metrics of a repository's discussion topics (message, helpful and solved counts) up
 * to date by computing them again, board by board.
 */
public class TopicMetricsMergerJob extends BatchJobBase
{
	public static final String JOB_NAME = "TopicMetricsMergerJob";

	public String getDisplayName()
	{
		return "BATCHJOB_TOPICMETRICSMERGER_NAME";
	}

	public String getDescription()
	{
		return "BATCHJOB_TOPICMETRICSMERGER_DESCRIPTION";
	}

	/**
	 * Creates the job for a repository: every night at 01:00.
	 */
	public static BatchJob createTopicMetricsMergerJob(EOEditingContext ec, Site site) throws Exception
	{
		return createJobForSite(ec, site, TopicMetricsMergerJob.class, JOB_NAME, 0, CronExpressionHelper.createExpressionForDaily(1, 0, 0), 7);
	}

	protected String runJob(EOEditingContext ec, Site site) throws Exception
	{
		NSArray<DiscussionBoard> boards = site.discussionBoards();
		int count = 0;
		if (boards != null)
		{
			for (DiscussionBoard board : boards)
			{
				DiscussionServices.recomputeMetricsForBoard(board);
				count++;
			}
		}
		return "Discussion boards recomputed: " + count;
	}
}
