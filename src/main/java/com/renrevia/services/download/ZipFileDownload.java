package com.renrevia.services.download;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * The page that sends a file (an export zip, a log file) to the browser as a file to save, under
 * its own name unless a download name is set. With clean-up on, the file is deleted once sent.
 */
public class ZipFileDownload extends WOComponent {

	private static final Logger logger = Logger.getLogger(ZipFileDownload.class);

	private File file;
	private String downloadFilename;
	private boolean doCleanUp = false;

	public ZipFileDownload(WOContext context) {
		super(context);
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setDownloadFilename(String name) {
		downloadFilename = name;
	}

	public void setDoCleanUp(boolean value) {
		doCleanUp = value;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		if (file == null || !file.isFile()) {
			logger.error("The file to download is missing: " + file);
			response.setStatus(404);
			response.setContent("The file is no longer available.");
			return;
		}
		String name = downloadFilename != null && downloadFilename.trim().length() > 0 ? downloadFilename.trim() : file.getName();
		boolean zip = file.getName().toLowerCase().endsWith(".zip");
		if (zip && name.indexOf('.') < 0) {
			name = name + ".zip";
		}
		String contentType = zip ? "application/zip" : "application/octet-stream";
		try {
			FileResponse.send(response, Files.readAllBytes(file.toPath()), name, contentType);
			if (doCleanUp && !file.delete()) {
				logger.warn("Unable to delete the downloaded file " + file);
			}
		}
		catch (IOException e) {
			logger.error("Unable to read the file to download: " + file, e);
			response.setStatus(500);
			response.setContent("The file could not be read.");
		}
	}
}
