package com.renrevia.model;

import com.webobjects.foundation.NSTimestamp;

/**
 * A version of a document in one locale, as lists, reports and spreadsheets show it.
 */
public interface IContentText
{
	/** The publishing status of a document version. */
	public enum Status
	{
		PUBLISHED, PENDING, UNPUBLISHED, EXPIRED, REDIRECTED
	}

	/** The fields a document list can be sorted by. */
	public enum SortBy
	{
		DOCUMENTID, LOCALE, WORKFLOW, CHANNEL
	}

	/** A status together with the version it applies to (null when there is none to show). */
	public static class StatusDetails
	{
		private final Status status;
		private final String version;

		public StatusDetails(Status status, String version)
		{
			this.status = status;
			this.version = version;
		}

		public Status getStatus()
		{
			return status;
		}

		public String getVersion()
		{
			return version;
		}
	}

	public String guid();

	public Content content();

	public ContentChannel contentChannel();

	public Locale locale();

	public WorkflowStep workflowStep();

	public String documentID();

	public String version();

	public String indexMasterIdentifiers();

	public String ownerName();

	public String userName();

	public NSTimestamp displayStartDate();

	public NSTimestamp displayEndDate();

	public NSTimestamp contentRecordDateAdded();

	public NSTimestamp contentRecordDateModified();

	public boolean isBaseLocale();

	public boolean isChannelCheckoutEnabledAndIsCheckedOut();

	public StatusDetails statusAndVersion();
}
