package com.renrevia.model;

import com.webobjects.foundation.NSTimestamp;

/**
 * One run of a batch job: when it fired, its status (SUCCESS or an error) and its output.
 */
public class BatchStatus extends DatedEO {

	public static String eoEntityName() {
		return "BatchStatus";
	}

	public NSTimestamp dateFired() {
		return (NSTimestamp) storedValueForKey("dateFired");
	}

	public static String dateFiredKey() {
		return "dateFired";
	}

	public String status() {
		return (String) storedValueForKey("status");
	}

	public static String statusKey() {
		return "status";
	}

	public String statusOutput() {
		return (String) storedValueForKey("statusOutput");
	}

	public static String batchjobsKey() {
		return "batchjobs";
	}
}
