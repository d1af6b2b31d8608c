/*
 * Reads and writes java.util.Properties as UTF-8 text, not the ISO-8859-1 that the stream forms of
 * load and store use, so readFromFile reads back exactly what writeToFile wrote. A read failure
 * goes to the caller, while a write failure is only logged.
 */
package com.renrevia.foundation.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Properties files in UTF-8.
 */
public class PropertyUtils {

	private static final Logger logger = Logger.getLogger(PropertyUtils.class);

	private PropertyUtils() {
	}

	public static Properties readFromFile(File file) throws IOException {
		Properties properties = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		try {
			properties.load(reader);
		}
		finally {
			reader.close();
		}
		return properties;
	}

	/** Writes the properties to the file (folders are made); a failure to write is logged. */
	public static void writeToFile(Properties properties, File file) {
		// The absolute form gives a bare name such as "a.properties" the working directory as its
		// parent instead of null. The result of mkdirs is ignored, so a failure to make the
		// folders shows up as the write failure logged below.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			try {
				properties.store(writer, null);
			}
			finally {
				writer.close();
			}
		}
		catch (IOException e) {
			logger.error("PropertyUtils.writeToFile() unable to write " + file, e);
		}
	}
}
