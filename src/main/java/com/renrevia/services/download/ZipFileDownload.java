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
		if (file == null || !file.exists()) {
			logger.error("The file to download is missing: " + file);
			response.setStatus(404);
			response.setContent("The file is no longer available.");
			return;
		}
		String name = downloadFilename != null && downloadFilename.trim().length() > 0 ? downloadFilename.trim() : file.getName();
		// a directory (e.g. the resources an export wrote) is sent as a zip of its files
		boolean directory = file.isDirectory();
		boolean zip = directory || file.getName().toLowerCase().endsWith(".zip");
		if (zip && name.indexOf('.') < 0) {
			name = name + ".zip";
		}
		String contentType = zip ? "application/zip" : "application/octet-stream";
		try {
			FileResponse.send(response, directory ? zipOf(file) : Files.readAllBytes(file.toPath()), name, contentType);
			if (doCleanUp && !(directory ? org.apache.commons.io.FileUtils.deleteQuietly(file) : file.delete())) {
				logger.warn("Unable to delete the downloaded file " + file);
			}
		}
		catch (IOException e) {
			logger.error("Unable to read the file to download: " + file, e);
			response.setStatus(500);
			response.setContent("The file could not be read.");
		}
	}

	/** The files below the directory as a zip, named by their paths inside it. */
	private static byte[] zipOf(File directory) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
				java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(directory.toPath())) {
			for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new java.util.zip.ZipEntry(directory.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, zip);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
