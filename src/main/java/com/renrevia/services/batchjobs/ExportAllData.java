package com.renrevia.services.batchjobs;

import com.renrevia.foundation.data.ExportDataWrapper;
import com.renrevia.foundation.interfaces.IProgressStatus;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.DataExporter;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Exports all the data of a repository (the repository itself, its content, categories and user groups) to a
 * zip file that stays on the server, as a backup. Run from the batch job list, the export runs behind a
 * progress page (BatchList does that with ExportDataThread); on its schedule it runs here, on the
 * scheduler's thread, and the job's output lists what was exported and where the file is.
 */
public class ExportAllData extends BatchJobBase
{
	private static Logger logger = Logger.getLogger(ExportAllData.class);

	/** Job data key of the name of the zip file (set by the batch job list for a run by hand). */
	public static final String ZIPFILENAME_KEY = "ZIPFILENAME";

	/** The date and time format and the user name the job was scheduled with, for the export information. */
	private String dateTimeFormat = null;
	private String userName = null;
	private String zipFileName = null;

	public String getDisplayName()
	{
		return "BATCHJOB_EXPORTALLDATA_NAME";
	}

	public String getDescription()
	{
		return "BATCHJOB_EXPORTALLDATA_DESCRIPTION";
	}

	/**
	 * Keeps the job data the export needs and runs the job.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		dateTimeFormat = context.getMergedJobDataMap().getString(DATETIMEFORMAT_KEY);
		userName = context.getMergedJobDataMap().getString(USERNAME_KEY);
		zipFileName = context.getMergedJobDataMap().getString(ZIPFILENAME_KEY);
		super.execute(context);
	}

	protected String runJob(EOEditingContext ec, Site site) throws Exception
	{
		Locale locale = site.defaultLocale() != null ? site.defaultLocale() : Locale.defaultLocale(ec);

		CVConfigurationManager config = CVConfigurationManager.cachedInstanceForRepository(site.referenceKey());
		ExportDataWrapper wrapper = new ExportDataWrapper(config.valueForKey("SMTP_HOST"), config.isValueTrue("SMTP_USE_AUTHENTICATION"),
				config.valueForKey("SMTP_USER_NAME"), config.valueForKey("SMTP_PASSWORD"), config.valueForKey("ADMIN_EMAIL"));
		wrapper.setExportRepository(true);
		wrapper.setExportContentData(true);
		wrapper.setExportCategories(true);
		wrapper.setExportUserGroups(true);
		wrapper.setBatchJob(true);
		wrapper.setActiveLocaleDateTimeFormat(dateTimeFormat != null ? dateTimeFormat : locale.dateTimeFormat());
		wrapper.setFullName(userName);
		// the same name as a run from the batch job list: the date, without spaces and colons
		wrapper.setZipFileName(zipFileName != null ? zipFileName : new Date().toString().replace(' ', '_').replace(':', '-'));

		ExportProgress progress = new ExportProgress();
		File file = new DataExporter(site.guid(), locale.guid(), progress, wrapper).export();

		StringBuilder output = new StringBuilder();
		NSDictionary summary = progress.getSumaryDict();
		NSArray keys = summary.allKeys();
		for (int i = 0; i < keys.count(); i++)
			output.append(keys.objectAtIndex(i)).append(" - ").append(summary.objectForKey(keys.objectAtIndex(i))).append(", ");
		output.append(file != null ? file.getPath() : "");
		return output.toString();
	}

	/**
	 * The progress of the export as the job follows it: no page waits for it, so the steps go to the log; the
	 * summary of what was exported becomes the job's output.
	 */
	private static class ExportProgress implements IProgressStatus
	{
		private final NSMutableDictionary summary = new NSMutableDictionary();

		public void setMajorStatus(String majorStatus)
		{
			if (logger.isDebugEnabled())
				logger.debug("Export: " + majorStatus);
		}

		public void setMinorStatus(String minorStatus)
		{
			if (logger.isDebugEnabled())
				logger.debug("Export: " + minorStatus);
		}

		public void setCurrentProgress(String currentProgress)
		{
			if (logger.isDebugEnabled())
				logger.debug("Export progress: " + currentProgress);
		}

		public void setTotalProgress(String totalProgress)
		{
			if (logger.isDebugEnabled())
				logger.debug("Export progress of: " + totalProgress);
		}

		public NSDictionary getSumaryDict()
		{
			return summary;
		}
	}
}
