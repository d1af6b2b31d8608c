package com.renrevia.foundation.data;

/**
 * A kind of batch job the program offers: its name, its job class and the name shown for it.
 */
public class JobItem {

	private String jobName;
	private String className;
	private String displayName;

	/** An empty item (no job chosen yet). */
	public JobItem() {
	}

	public JobItem(String jobName, String className) {
		this.jobName = jobName;
		this.className = className;
		this.displayName = jobName;
	}

	public String getJobName() {
		return jobName;
	}

	public String getClassName() {
		return className;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String toString() {
		return className;
	}
}
