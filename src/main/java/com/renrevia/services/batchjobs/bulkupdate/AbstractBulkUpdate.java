package com.renrevia.services.batchjobs.bulkupdate;

import com.renrevia.model.BulkUpdateDocDetail;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Common part of the bulk update actions. The caller (BulkUpdateThread, or BulkUpdateJob for
 * queued requests) creates the action for one request, checks its arguments, hands it each
 * pending BulkUpdateDocDetail of the request, then lets it store its counters in the request's
 * summary and saves the editing context.
 * <p>
 * Each record ends as updated, skipped (the action does not apply to it) or failed. Actions that
 * also apply to other selected locales of a record keep a row of counters per selected locale
 * ({@link #getLocaleCounters()}, in the order of the selected locales).
 */
public abstract class AbstractBulkUpdate
{
	protected static Logger logger = Logger.getLogger(AbstractBulkUpdate.class);

	protected final BulkUpdateRequest request;
	protected final EOEditingContext ec;

	protected int processed = 0;
	protected int updated = 0;
	protected int skipped = 0;
	protected int errors = 0;

	/** One row per selected locale; null for actions without per-locale counters. */
	protected Integer[][] localeCounters = null;

	protected AbstractBulkUpdate(BulkUpdateRequest request, EOEditingContext ec)
	{
		this.request = request;
		this.ec = ec;
	}

	/**
	 * Checks that everything the action needs was given.
	 * 
	 * @throws IllegalArgumentException naming what is missing
	 */
	public void validateArguments()
	{
		if (request == null)
			throw new IllegalArgumentException("No bulk update request");
		if (ec == null)
			throw new IllegalArgumentException("No editing context");
	}

	protected static void require(Object value, String name)
	{
		if (value == null)
			throw new IllegalArgumentException("Bulk update argument missing: " + name);
	}

	/**
	 * Applies the action to the record of one detail and marks the detail with the outcome.
	 * 
	 * @param connection a JDBC connection of the caller, or null; the actions here do their work
	 *            through the editing context
	 * @param statement a statement on that connection, or null
	 */
	public void handleRecord(BulkUpdateDocDetail docDetail, Connection connection, Statement statement)
	{
		try
		{
			ContentText contentText = (ContentText) docDetail.storedValueForKey(BulkUpdateDocDetail.contentTextKey());
			if (contentText == null)
			{
				// the record was deleted after the request was made
				skipped++;
				docDetail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.SKIPPED);
			}
			else if (handleContentText(contentText))
			{
				updated++;
				docDetail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.UPDATED);
			}
			else
			{
				skipped++;
				docDetail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.SKIPPED);
			}
		}
		catch (Exception e)
		{
			logger.error("Bulk update of document " + docDetail.storedValueForKey("documentID") + " failed", e);
			errors++;
			docDetail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.FAILED_SYSTEM_ERROR);
		}
		processed++;
	}

	/**
	 * Applies the action to one record.
	 * 
	 * @return true if the record was changed, false if the action does not apply to it
	 */
	protected abstract boolean handleContentText(ContentText contentText) throws Exception;

	/**
	 * Sets up one row of counters (of the given width) per selected locale.
	 */
	protected void initializeLocaleCounters(NSArray<Locale> locales, int width)
	{
		int rows = (locales == null ? 0 : locales.count());
		localeCounters = new Integer[rows][width];
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < width; j++)
				localeCounters[i][j] = Integer.valueOf(0);
	}

	protected void countForLocale(int row, int column)
	{
		localeCounters[row][column] = Integer.valueOf(localeCounters[row][column].intValue() + 1);
	}

	/**
	 * Stores the counters in the summary of the request.
	 */
	public void updateSummary()
	{
		request.persistBulkUpdateStatus(fillSummary());
	}

	/**
	 * @return the summary of the request with the common counters set
	 */
	protected BulkUpdateRequest.BulkUpdateSummary fillSummary()
	{
		BulkUpdateRequest.BulkUpdateSummary summary = request.getBulkUpdateSummary();
		summary.setNumProcessed(Integer.valueOf(processed));
		summary.setNumUpdated(Integer.valueOf(updated));
		summary.setNumSkips(Integer.valueOf(skipped));
		summary.setNumErrors(Integer.valueOf(errors));
		summary.setLocaleCounters(localeCounters);
		return summary;
	}

	public int getProcessed()
	{
		return processed;
	}

	public int getUpdated()
	{
		return updated;
	}

	public int getSkipped()
	{
		return skipped;
	}

	public int getErrors()
	{
		return errors;
	}

	public Integer[][] getLocaleCounters()
	{
		return localeCounters;
	}
}
