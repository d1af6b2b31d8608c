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
		// a directory (e.g. the resources an export wrote) or a single file (a log file) is sent as a
		// zip of its files; a zip is sent as it is
		boolean directory = file.isDirectory();
		boolean zipped = !directory && file.getName().toLowerCase().endsWith(".zip");
		if (!zipped && !name.toLowerCase().endsWith(".zip")) {
			name = name + ".zip";
		}
		try {
			FileResponse.send(response, zipped ? Files.readAllBytes(file.toPath()) : zipOf(file), name, "application/zip");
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

	/** The file, or the files below the directory under a top folder of its name (the channel folder a translation import looks for), as a zip. */
	private static byte[] zipOf(File file) throws IOException {
		File directory = file.getAbsoluteFile().getParentFile();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
				java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(file.getAbsoluteFile().toPath())) {
			for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new java.util.zip.ZipEntry(directory.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, zip);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
