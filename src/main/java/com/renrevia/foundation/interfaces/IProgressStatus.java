package com.renrevia.foundation.interfaces;

import com.webobjects.foundation.NSDictionary;

/**
 * The progress of a long task as a progress page shows it.
 */
public interface IProgressStatus {

	void setMajorStatus(String majorStatus);

	void setMinorStatus(String minorStatus);

	void setCurrentProgress(String currentProgress);

	void setTotalProgress(String totalProgress);

	/** What the task reports when it is done. */
	NSDictionary getSumaryDict();
}
