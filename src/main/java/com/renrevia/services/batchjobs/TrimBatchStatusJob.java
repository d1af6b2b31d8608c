/*
 * Runs nightly at 04:00 per repository. It gathers the site's active and inactive batch jobs and
 * fetches each job's run statuses, newest first. It deletes every status past the first retention
 * entries, saves once at the end, and returns the number deleted as the job's output.
 */
package com.renrevia.services.batchjobs;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.BatchJob;
import com.renrevia.model.BatchStatus;
import com.renrevia.model.Site;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Keeps the run history of a repository's batch jobs short: of each job's run statuses, only the
 * newest (as many as the job's retention) are kept, the older ones are deleted.
 */
public class TrimBatchStatusJob extends BatchJobBase
{
	public static final String JOB_NAME = "TrimBatchStatusJob";

	public String getDisplayName()
	{
		return "BATCHJOB_TRIMBATCHSTATUS_NAME";
	}

	public String getDescription()
	{
		return "BATCHJOB_TRIMBATCHSTATUS_DESCRIPTION";
	}

	/**
	 * Creates the job for a repository: every night at 04:00.
	 */
	public static BatchJob createTrimBatchStatusJob(EOEditingContext ec, Site site) throws Exception
	{
		return createJobForSite(ec, site, TrimBatchStatusJob.class, JOB_NAME, 0, CronExpressionHelper.createExpressionForDaily(4, 0, 0), 7);
	}

	protected String runJob(EOEditingContext ec, Site site) throws Exception
	{
		NSMutableArray<BatchJob> jobs = new NSMutableArray<BatchJob>();
		jobs.addObjectsFromArray(BatchJob.activeBatchJobs(ec, site.referenceKey()));
		jobs.addObjectsFromArray(BatchJob.inactiveBatchJobs(ec, site.referenceKey()));
		NSArray orderings = new NSArray(EOSortOrdering.sortOrderingWithKey(BatchStatus.dateFiredKey(), EOSortOrdering.CompareDescending));
		int deleted = 0;
		for (BatchJob job : jobs)
		{
			// A missing retention counts as 0, so every status of that job is deleted. For
			// example, retention 5 with 8 statuses deletes indices 5 to 7, the three oldest.
			int retention = (job.retention() == null ? 0 : job.retention().intValue());
			NSArray<BatchStatus> statuses = AbstractEO.fetchWithQualifierAndSortOrdering(ec, BatchStatus.eoEntityName(),
					AbstractEO.equalsQualifier(BatchStatus.batchjobsKey(), job), orderings);
			// Math.max treats a negative retention as 0, so the start index is never below 0.
			for (int i = Math.max(retention, 0); i < statuses.count(); i++)
			{
				BatchStatus status = statuses.objectAtIndex(i);
				// The status is unlinked from its job first, so the job's side of the relationship
				// no longer holds the deleted status.
				status.removeObjectFromBothSidesOfRelationshipWithKey(job, BatchStatus.batchjobsKey());
				ec.deleteObject(status);
				deleted++;
			}
		}
		// A single save covers all jobs, so if it fails none of the deletions are stored.
		ec.saveChanges();
		return "Run statuses deleted: " + deleted;
	}
}
