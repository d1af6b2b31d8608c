package com.renrevia.foundation.utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Folder helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/** Makes the directory (and its parents) and returns it. */
	public static File makeDirectory(String path) throws IOException {
		File directory = new File(path);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Unable to create directory " + path);
		}
		return directory;
	}

	/** Deletes everything inside the directory, keeping the directory. */
	public static void cleanDirectory(File directory) throws IOException {
		org.apache.commons.io.FileUtils.cleanDirectory(directory);
	}

	/** Deletes the directory with everything inside it. */
	public static void deleteDirectory(File directory) throws IOException {
		org.apache.commons.io.FileUtils.deleteDirectory(directory);
	}

	/** The files of the directory whose names match the regular expression, sorted by name. */
	public static Collection<File> getFilesInDirectoryUsingPattern(File directory, String pattern) {
		Pattern compiled = Pattern.compile(pattern);
		Collection<File> result = new ArrayList<File>();
		File[] files = directory.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && compiled.matcher(file.getName()).matches()) {
					result.add(file);
				}
			}
		}
		return result;
	}
}
