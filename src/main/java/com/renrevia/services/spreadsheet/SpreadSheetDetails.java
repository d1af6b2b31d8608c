package com.renrevia.services.spreadsheet;

import com.renrevia.services.download.MSExcelFileDownload;
import com.webobjects.foundation.NSData;

/**
 * A finished workbook, ready to be sent to the browser by its download page.
 */
public class SpreadSheetDetails {

	private final String workbookName;
	private final byte[] data;

	SpreadSheetDetails(String workbookName, byte[] data) {
		this.workbookName = workbookName;
		this.data = data;
	}

	/** The name of the page that sends the workbook. */
	public String getDownloadPageName() {
		return MSExcelFileDownload.class.getSimpleName();
	}

	/** Hands the workbook and its file name to the download page. */
	public void populate(MSExcelFileDownload downloadPage) {
		downloadPage.setFileData(new NSData(data));
		downloadPage.setDownloadFilename(workbookName);
	}
}
