package com.renrevia.services.download;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

/**
 * The page that sends an Excel workbook to the browser as a file to save (file name
 * downloadFilename, ".xls" added when missing).
 */
public class MSExcelFileDownload extends WOComponent {

	private NSData fileData;
	private String downloadFilename = "export";

	public MSExcelFileDownload(WOContext context) {
		super(context);
	}

	public void setFileData(NSData data) {
		fileData = data;
	}

	public void setDownloadFilename(String name) {
		if (name != null && name.trim().length() > 0) {
			downloadFilename = name.trim();
		}
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		String name = downloadFilename.toLowerCase().endsWith(".xls") ? downloadFilename : downloadFilename + ".xls";
		FileResponse.send(response, fileData == null ? new byte[0] : fileData.bytes(), name, "application/vnd.ms-excel");
	}
}
