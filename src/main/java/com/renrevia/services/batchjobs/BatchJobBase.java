package com.renrevia.services.batchjobs;

import com.renrevia.foundation.data.JobItem;
import com.renrevia.foundation.data.JobItemFactory;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.JobScheduler;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.BatchJob;
import com.renrevia.model.BatchModify;
import com.renrevia.model.BatchStatus;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Base of the product's Quartz batch jobs. A job is scheduled in the group named by the reference
 * key of its repository (site) and under the name of its BatchJob record. Each run is recorded as
 * a BatchStatus row of that record ("SUCCESS" or "FAILURE" with the job's output), which the batch
 * job pages show.
 */
public abstract class BatchJobBase implements Job
{
	private static Logger logger = Logger.getLogger(BatchJobBase.class);

	/** Status of a run that completed. */
	public static final String STATUS_SUCCESS = "SUCCESS";

	/** Status of a run that failed. */
	public static final String STATUS_FAILURE = "FAILURE";

	/** Job data keys. */
	public static final String PARAMETERS_KEY = "PARAMETERS";
	public static final String USERNAME_KEY = "UserName";
	public static final String DATETIMEFORMAT_KEY = "dateTimeFormat";

	/** The parameters the job was configured with (free text, as entered on the batch job page). */
	public String parameters = null;

	/** Status of the last run: STATUS_SUCCESS or STATUS_FAILURE. */
	public String status = null;

	/** What the last run reports: counts, or the error that stopped it. */
	public String statusOutput = null;

	/**
	 * @return the key of the UI text naming this job
	 */
	public abstract String getDisplayName();

	/**
	 * @return the key of the UI text describing what this job does
	 */
	public abstract String getDescription();

	/**
	 * Name of the component that edits this job's parameters on the batch job page. The jobs here
	 * take no parameters, so they have no such component.
	 */
	public String getWOComponent()
	{
		return null;
	}

	/**
	 * Does the work of the job for one repository.
	 * 
	 * @param ec a locked editing context for the run; the job saves its own changes
	 * @param site the repository the job runs for
	 * @return the output shown with the run's status
	 */
	protected abstract String runJob(EOEditingContext ec, Site site) throws Exception;

	/**
	 * The job data given to a job scheduled or run from the batch job pages: its parameters, and
	 * the name of the user and the date format of the locale they were given in (for the job's
	 * reports).
	 */
	public JobDataMap buildMap(CVSession session, String parameters)
	{
		JobDataMap map = new JobDataMap();
		if (parameters != null)
			map.put(PARAMETERS_KEY, parameters);
		if (session.activeLocale() != null)
			map.put(DATETIMEFORMAT_KEY, session.activeLocale().dateTimeFormat());
		if (session.activeUser() != null)
			map.put(USERNAME_KEY, session.activeUser().fullName());
		return map;
	}

	/**
	 * Called by Quartz: runs the job for the repository named by the job's group and records the
	 * run as a BatchStatus of the job's BatchJob record.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		String siteReferenceKey = context.getJobDetail().getKey().getGroup();
		String jobName = context.getJobDetail().getKey().getName();
		EOEditingContext ec = EOFactory.actionEditingContext();
		ec.lock();
		try
		{
			Site site = Site.parentSiteWithRefKey(ec, siteReferenceKey);
			if (site == null && context.getScheduler() != null)
			{
				// the repository was deleted: its scheduled jobs go with it
				logger.info("Batch job " + jobName + " of the deleted repository " + siteReferenceKey + " is removed");
				try
				{
					context.getScheduler().deleteJob(context.getJobDetail().getKey());
				}
				catch (org.quartz.SchedulerException e)
				{
					logger.error(e, e);
				}
				return;
			}
			try
			{
				if (site == null)
					throw new IllegalStateException("No repository with reference key " + siteReferenceKey);
				if (parameters == null)
					parameters = context.getMergedJobDataMap().getString(PARAMETERS_KEY);
				statusOutput = runJob(ec, site);
				status = STATUS_SUCCESS;
			}
			catch (Exception e)
			{
				logger.error("Batch job " + jobName + " of " + siteReferenceKey + " failed", e);
				ec.revert();
				status = STATUS_FAILURE;
				statusOutput = String.valueOf(e.getMessage());
			}
			recordRun(ec, jobName, siteReferenceKey, context);
		}
		finally
		{
			ec.unlock();
		}
	}

	/**
	 * Runs the job at once from the batch job list, on the request thread. The status and output
	 * are left in {@link #status} and {@link #statusOutput}; no other page is needed, so null is
	 * returned and the list shows them.
	 */
	public WOComponent manualRun(JobExecutionContext context, WOComponent callingPage) throws JobExecutionException
	{
		execute(context);
		return null;
	}

	private void recordRun(EOEditingContext ec, String jobName, String siteReferenceKey, JobExecutionContext context)
	{
		try
		{
			BatchJob batchJob = BatchJob.getMatchingBatchJob(ec, jobName, siteReferenceKey);
			if (batchJob == null)
			{
				logger.warn("Batch job " + jobName + " of " + siteReferenceKey + " has no BatchJob record; run not recorded");
				return;
			}
			BatchStatus batchStatus = new BatchStatus();
			ec.insertObject(batchStatus);
			batchStatus.addObjectToBothSidesOfRelationshipWithKey(batchJob, BatchStatus.batchjobsKey());
			batchStatus.takeStoredValueForKey(new NSTimestamp(context.getFireTime() != null ? context.getFireTime() : new Date()), BatchStatus.dateFiredKey());
			batchStatus.takeStoredValueForKey(status, BatchStatus.statusKey());
			batchStatus.takeStoredValueForKey(statusOutput, "statusOutput");
			// the next run is the one of the job's trigger in the scheduler, which a run by hand leaves as it is
			Trigger trigger = context.getScheduler().getTrigger(context.getTrigger().getKey());
			batchJob.setNextFireTime(trigger != null && trigger.getNextFireTime() != null ? new NSTimestamp(trigger.getNextFireTime()) : null);
			ec.saveChanges();
		}
		catch (Exception e)
		{
			logger.error("Could not record the run of batch job " + jobName + " of " + siteReferenceKey, e);
			ec.revert();
		}
	}

	/**
	 * Creates, for a new repository, the batch jobs every repository has (the immutable jobs of
	 * JobItemFactory) that it does not have yet.
	 */
	public static void createImmutableJobs(EOEditingContext ec, Site site) throws Exception
	{
		for (JobItem jobItem : JobItemFactory.getImmutableJobs())
		{
			NSArray existing = BatchJob.getBatchJobsByClass(ec, site.referenceKey(), jobItem.getClassName());
			if (existing != null && existing.count() > 0)
				continue;
			String className = jobItem.getClassName();
			if (StartDatePublisher.class.getName().equals(className))
				StartDatePublisher.createStartDatePublisher(ec, site);
			else if (BulkUpdateJob.class.getName().equals(className))
				BulkUpdateJob.createBulkUpdater(ec, site);
			else if (TopicMetricsMergerJob.class.getName().equals(className))
				TopicMetricsMergerJob.createTopicMetricsMergerJob(ec, site);
			else if (ContentMetricsMergerJob.class.getName().equals(className))
				ContentMetricsMergerJob.createContentMetricsMergerJob(ec, site);
			else if (ReputationPointsMergerJob.class.getName().equals(className))
				ReputationPointsMergerJob.createReputationPointsMergerJob(ec, site);
			else if (TrimBatchStatusJob.class.getName().equals(className))
				TrimBatchStatusJob.createTrimBatchStatusJob(ec, site);
			else
				logger.warn("No creator for immutable batch job " + className);
		}
	}

	/**
	 * Creates the BatchJob record of a job that runs for a repository on a fixed schedule and
	 * schedules it with Quartz when the scheduler runs in this instance.
	 * 
	 * @param jobClass the job class
	 * @param jobName the name of the job (unique in the repository)
	 * @param delayMinutes the interval between runs, for a job without a cron expression
	 * @param cronString a Quartz cron expression, or null to run every delayMinutes
	 * @param retention how many run statuses are kept
	 * @return the new record, saved
	 */
	protected static BatchJob createJobForSite(EOEditingContext ec, Site site, Class jobClass, String jobName,
			long delayMinutes, String cronString, int retention) throws Exception
	{
		String group = site.referenceKey();
		String triggerName = jobName + "trig";
		NSTimestamp start = new NSTimestamp(System.currentTimeMillis() + 60 * 1000L);

		JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobName, group).requestRecovery(true).build();
		Trigger trigger;
		if (cronString != null)
		{
			trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, group).forJob(jobDetail)
					.withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();
		}
		else
		{
			trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, group).startAt(start).forJob(jobDetail)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes((int) delayMinutes).repeatForever()
							.withMisfireHandlingInstructionNextWithRemainingCount()).build();
		}

		BatchJob batchJob = new BatchJob();
		ec.insertObject(batchJob);
		batchJob.setJobName(jobName);
		batchJob.setTriggerName(triggerName);
		batchJob.setGroupName(group);
		batchJob.setJobClass(jobClass.getName());
		batchJob.setJobCommandLabel(jobName);
		batchJob.setReferenceKey(jobName.toUpperCase());
		batchJob.setDelay(Long.valueOf(cronString != null ? 0 : delayMinutes));
		batchJob.setCronString(cronString != null ? cronString : "");
		batchJob.setRepeats(Integer.valueOf(-1));
		batchJob.setRetention(Integer.valueOf(retention));
		batchJob.setStartDate(start);
		batchJob.setEndDate(null);
		batchJob.setIsActive("T");
		Date next = trigger.getFireTimeAfter(new Date());
		batchJob.setNextFireTime(next != null ? new NSTimestamp(next) : null);

		BatchModify batchModify = new BatchModify();
		ec.insertObject(batchModify);
		batchModify.addObjectToBothSidesOfRelationshipWithKey(batchJob, "batchjobs");
		batchModify.setActionTaken("C");
		batchModify.setTimeStamp(new NSTimestamp());
		ec.saveChanges();

		if (JobScheduler.running)
		{
			Scheduler scheduler = JobScheduler.getScheduler();
			if (!scheduler.checkExists(jobDetail.getKey()) && !scheduler.checkExists(trigger.getKey()))
				scheduler.scheduleJob(jobDetail, trigger);
		}
		return batchJob;
	}

	/**
	 * Schedules again, when the scheduler starts, the active jobs of the repositories, which it holds in memory only:
	 * each as its BatchJob record gives it, a repeated one from its next run on. The immutable jobs are left to the
	 * application's own check, and a job run once whose time is past has run.
	 */
	public static void scheduleActiveJobs(Scheduler scheduler)
	{
		NSArray jobs = AbstractEO.fetchWithQualifier(EOFactory.actionEditingContext(), BatchJob.eoEntityName(), AbstractEO.equalsQualifier("isActive", "T"));
		for (int i = 0; i < jobs.count(); i++)
		{
			BatchJob job = (BatchJob) jobs.objectAtIndex(i);
			boolean once = job.repeats().intValue() == 0;
			if (JobItemFactory.isImmutableJob(job.jobClass()) || (once && job.startDate().before(new Date())))
				continue;
			try
			{
				JobDetail jobDetail = JobBuilder.newJob(Class.forName(job.jobClass()).asSubclass(Job.class)).withIdentity(job.jobName(), job.groupName())
						.usingJobData(PARAMETERS_KEY, job.jobParameters()).requestRecovery(true).build();
				TriggerBuilder trigger = TriggerBuilder.newTrigger().withIdentity(job.triggerName(), job.groupName()).forJob(jobDetail);
				if (job.cronString() != null && job.cronString().trim().length() > 0)
					trigger.withSchedule(CronScheduleBuilder.cronSchedule(job.cronString()));
				else if (once)
					trigger.startAt(job.startDate());
				else
					trigger.startAt(job.nextFireTime() != null ? job.nextFireTime() : job.startDate()).withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withIntervalInMinutes(job.delay().intValue()).repeatForever().withMisfireHandlingInstructionNextWithRemainingCount());
				scheduler.scheduleJob(jobDetail, trigger.build());
			}
			catch (Exception e)
			{
				logger.error("Could not schedule the batch job " + job.jobName() + " of " + job.groupName(), e);
			}
		}
	}

	/**
	 * The staging (live == false) or live resource server of a repository.
	 */
	protected static CVServerConnectionInfo connectionInfoForSite(Site site, boolean live)
	{
		CVConfigurationManager manager = CVConfigurationManager.cachedInstanceForRepository(site.referenceKey());
		String prefix = live ? "FTP_SERVER_" : "FTP_STAGING_SERVER_";
		String mountPoint = manager.valueForKey("CONTENT_RESOURCE_MOUNT_POINT");
		String type = manager.valueForKey("FILE_TRANSFER_TYPE");
		CVServerConnectionInfo info = new CVServerConnectionInfo(manager.valueForKey(prefix + "HOSTNAME"),
				manager.valueForKey(prefix + "USERNAME"), manager.valueForKey(prefix + "PASSWORD"),
				mountPoint == null ? "" : mountPoint.trim());
		info.setFileTransferType(type == null ? "FILE" : type.trim());
		return info;
	}
}
