/*
 * Runs every 15 minutes per repository and publishes the pending records whose display start date
 * is now or earlier, one at a time. Each published record gets a history entry, is saved, gets a
 * log entry, and is indexed again both as the record and as its publish record. The number
 * published becomes the job's output.
 */
package com.renrevia.services.batchjobs;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.BatchJob;
import com.renrevia.model.ContentLog;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.Site;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.wrappers.ContentHelper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Publishes the records that were approved for publishing before their display start date
 * (pending records) once that date has come.
 */
public class StartDatePublisher extends BatchJobBase
{
	public static final String JOB_NAME = "StartDatePublisher";

	public String getDisplayName()
	{
		return "BATCHJOB_STARTDATEPUBLISHER_NAME";
	}

	public String getDescription()
	{
		return "BATCHJOB_STARTDATEPUBLISHER_DESCRIPTION";
	}

	/**
	 * Creates the job for a repository: every 15 minutes.
	 */
	public static BatchJob createStartDatePublisher(EOEditingContext ec, Site site) throws Exception
	{
		return createJobForSite(ec, site, StartDatePublisher.class, JOB_NAME, 15, null, 3);
	}

	protected String runJob(EOEditingContext ec, Site site) throws Exception
	{
		NSTimestamp now = new NSTimestamp();
		EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat("pending = %@ and displayStartDate <= %@",
				new NSArray(new Object[] { AbstractEO.yes(), now }));
		NSArray<ContentText> due = AbstractEO.fetchWithQualifier(ec, ContentText.eoEntityName(), qualifier);
		int published = 0;
		for (ContentText contentText : due)
		{
			// The query is not limited to a repository, so records of other sites, and records
			// without content, are passed over here and stay pending for their own site's job.
			if (contentText.content() == null || !site.equals(contentText.content().ownerSite()))
				continue;
			ContentTextPub contentTextPub = contentText.publishRecord(true, true);
			// A null publish record means nothing was published, so the record gets no history,
			// log, index or count.
			if (contentTextPub == null)
				continue;
			ContentHelper.writeHistoryForPublish(ec, contentText, contentText.owner(), "", null);
			// Each record is saved on its own, so an exception on a later record leaves the
			// earlier ones stored as published.
			ec.saveChanges();
			ContentLog.createLogForIDAndAction(contentText.content().guid(), contentText.locale(), contentText.contentChannel(), site, 3);
			LuceneIndexerConsumer.indexContentTextRecord(contentText);
			LuceneIndexerConsumer.indexISearchableRecord(contentTextPub);
			published++;
		}
		return "Records published: " + published;
	}
}
