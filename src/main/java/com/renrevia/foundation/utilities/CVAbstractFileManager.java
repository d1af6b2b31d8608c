/*
 * Builds whole-file and path operations on the operations each file manager implements.
 * putFile(File) streams the file to putFile(name, stream), getFile copies getFileAsInputStream
 * into a temporary file, and cdPath walks a path through cd, creating missing directories.
 */
package com.renrevia.foundation.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.IFileManager;

/**
 * What the file managers share: files and paths built on the few operations each one implements.
 */
public abstract class CVAbstractFileManager implements IFileManager {

	/** The bare file name of a name that may carry a path (as browsers send uploads: C:\dir\a.txt). */
	public static String fileNameFromPathAndFileName(String pathAndFileName) {
		if (pathAndFileName == null) {
			return null;
		}
		// Takes the later of the last / and the last \, so C:\dir\a.txt gives a.txt, while a name
		// with neither gives -1 and stays whole.
		int slash = Math.max(pathAndFileName.lastIndexOf('/'), pathAndFileName.lastIndexOf('\\'));
		return pathAndFileName.substring(slash + 1);
	}

	public void putFile(File file) throws CVFTPException {
		try {
			InputStream in = new FileInputStream(file);
			try {
				putFile(file.getName(), in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public File getFile(String fileName) throws CVFTPException {
		try {
			File copy = File.createTempFile("cvfile", "_" + fileNameFromPathAndFileName(fileName));
			boolean copied = false;
			try {
				InputStream in = getFileAsInputStream(fileName);
				try {
					Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				finally {
					in.close();
				}
				copied = true;
			}
			finally {
				// On a failed read or copy, the temporary file is removed before the exception
				// leaves.
				if (!copied) {
					copy.delete();
				}
			}
			// The copy outlives the call and is deleted only when the JVM exits, unless the caller
			// deletes it first.
			copy.deleteOnExit();
			return copy;
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public void cdPath(String path) throws CVFTPException {
		if (path == null) {
			return;
		}
		// Both separators count; leading, trailing and doubled separators give empty parts, which
		// are skipped.
		for (String directory : path.replace('\\', '/').split("/")) {
			if (directory.length() > 0 && !cd(directory, true)) {
				throw new CVFTPException("Unable to change to directory " + directory + " of " + path);
			}
		}
	}
}
