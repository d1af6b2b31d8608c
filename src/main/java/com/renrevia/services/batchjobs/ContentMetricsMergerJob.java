package com.renrevia.services.batchjobs;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.BatchJob;
import com.renrevia.model.ContentMetrics;
import com.renrevia.model.Site;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.HashMap;
import java.util.Map;

/**
 * Merges the view metrics of a repository's contents: where a content has several metrics rows
 * for the same metric (the default one, or a custom one of a tag), they are merged into one row
 * holding the sum of the counts and the latest access date.
 */
public class ContentMetricsMergerJob extends BatchJobBase
{
	public static final String JOB_NAME = "ContentMetricsMergerJob";

	public String getDisplayName()
	{
		return "BATCHJOB_CONTENTMETRICSMERGER_NAME";
	}

	public String getDescription()
	{
		return "BATCHJOB_CONTENTMETRICSMERGER_DESCRIPTION";
	}

	/**
	 * Creates the job for a repository: every night at 02:00.
	 */
	public static BatchJob createContentMetricsMergerJob(EOEditingContext ec, Site site) throws Exception
	{
		return createJobForSite(ec, site, ContentMetricsMergerJob.class, JOB_NAME, 0, CronExpressionHelper.createExpressionForDaily(2, 0, 0), 7);
	}

	protected String runJob(EOEditingContext ec, Site site) throws Exception
	{
		NSArray<ContentMetrics> metrics = AbstractEO.fetchWithQualifier(ec, ContentMetrics.eoEntityName(),
				AbstractEO.equalsQualifier("content.ownerSite", site));
		Map<String, ContentMetrics> kept = new HashMap<String, ContentMetrics>();
		int merged = 0;
		for (ContentMetrics metric : metrics)
		{
			if (metric.content() == null)
				continue;
			String key = metric.content().guid() + "/" + (metric.tag() == null ? "" : metric.tag().guid());
			ContentMetrics target = kept.get(key);
			if (target == null)
			{
				kept.put(key, metric);
				continue;
			}
			target.setCount(Integer.valueOf(target.countAsInt() + metric.countAsInt()));
			NSTimestamp last = metric.lastAccessed();
			if (last != null && (target.lastAccessed() == null || last.after(target.lastAccessed())))
				target.setLastAccessed(last);
			ec.deleteObject(metric);
			merged++;
		}
		ec.saveChanges();
		return "Metrics rows merged: " + merged;
	}
}
