/*
 * Lets a finished export hand its file and summary counts onward.
 */
package com.renrevia.admin.data;

import com.webobjects.foundation.NSDictionary;

import java.io.File;

public interface ExportSummaryable {
	
	public void setSummaryDict(NSDictionary	summaryDict );
	public void setFile(File file);
}
