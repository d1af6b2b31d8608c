package com.renrevia.foundation.utilities;

import java.util.Iterator;
import java.util.Properties;

import com.renrevia.services.batchjobs.BatchJobBase;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The Quartz scheduler that runs the batch jobs, with the jobs held in memory. Its settings are
 * the org.quartz.* keys of the application settings.
 */
public class JobScheduler {

	private static final Logger logger = Logger.getLogger(JobScheduler.class);

	/** True while the scheduler runs jobs. */
	public static boolean running = false;

	private static Scheduler scheduler = null;

	private JobScheduler() {
	}

	private static Properties quartzProperties(Configuration settings) {
		Properties properties = new Properties();
		properties.setProperty("org.quartz.scheduler.instanceName", "RenreviaScheduler");
		properties.setProperty("org.quartz.threadPool.threadCount", "5");
		properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		if (settings != null) {
			for (Iterator keys = settings.getKeys("org.quartz"); keys.hasNext();) {
				String key = (String) keys.next();
				properties.setProperty(key, settings.getString(key));
			}
		}
		return properties;
	}

	/** Creates the scheduler from the settings; with start, it begins running the jobs, the active batch jobs scheduled again. */
	public static synchronized void startScheduler(Configuration settings, boolean start) throws SchedulerException {
		if (scheduler == null || scheduler.isShutdown()) {
			scheduler = new StdSchedulerFactory(quartzProperties(settings)).getScheduler();
		}
		if (start && !scheduler.isStarted()) {
			scheduler.start();
			running = true;
			BatchJobBase.scheduleActiveJobs(scheduler);
			logger.info("Job scheduler started");
		}
	}

	/** The scheduler; created (not started) from the application settings on first use. */
	public static synchronized Scheduler getScheduler() throws SchedulerException {
		if (scheduler == null || scheduler.isShutdown()) {
			startScheduler(Application.appData, false);
		}
		return scheduler;
	}

	/** Stops the scheduler, letting running jobs finish. */
	public static synchronized void stopScheduler() {
		if (scheduler != null) {
			try {
				scheduler.shutdown(true);
				logger.info("Job scheduler stopped");
			}
			catch (SchedulerException e) {
				logger.error("Unable to stop the job scheduler", e);
			}
			scheduler = null;
		}
		running = false;
	}
}
