package com.renrevia.foundation.utilities;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Reads the export information (the XML with root SCEXPORTINFO) at the start of an export file
 * (head.txt, or export.data of an old export).
 */
public class ExportFileInputStream extends FilterInputStream {

	private static final Logger logger = Logger.getLogger(ExportFileInputStream.class);

	private static final String END_TAG = "</SCEXPORTINFO>";

	public ExportFileInputStream(InputStream in) {
		super(in);
	}

	/** The export information, or null when the file holds none. */
	public String readInfoHeader() throws IOException {
		StringBuilder text = new StringBuilder();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			text.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
			if (text.indexOf(END_TAG) >= 0) {
				break;
			}
		}
		int end = text.indexOf(END_TAG);
		if (end < 0) {
			return null;
		}
		int start = text.indexOf("<");
		return text.substring(start, end + END_TAG.length());
	}

	/** Closes the underlying stream; a failure to close is logged. */
	@Override
	public void close() {
		try {
			super.close();
		}
		catch (IOException e) {
			logger.warn("ExportFileInputStream.close() unable to close the export file", e);
		}
	}
}
