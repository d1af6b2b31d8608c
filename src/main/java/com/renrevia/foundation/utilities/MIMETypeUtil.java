package com.renrevia.foundation.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.apache.log4j.Logger;

/**
 * Checks that an uploaded file's content is of the kind its name says.
 */
public class MIMETypeUtil {

	private static final Logger logger = Logger.getLogger(MIMETypeUtil.class);

	private MIMETypeUtil() {
	}

	/**
	 * False when the content is recognised as one MIME type and the file name stands for another
	 * (for example an executable named picture.jpg); true otherwise.
	 */
	public static boolean validate(File file) {
		String byName = URLConnection.guessContentTypeFromName(file.getName().toLowerCase());
		String byContent;
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				byContent = URLConnection.guessContentTypeFromStream(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			logger.error("Unable to read " + file, e);
			return false;
		}
		if (byContent == null || byName == null) {
			return byContent == null || !byContent.startsWith("application/");
		}
		return byContent.equals(byName) || (!byContent.startsWith("application/") && byContent.split("/")[0].equals(byName.split("/")[0]));
	}
}
