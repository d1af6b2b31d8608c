/*
 * Static helpers that read and write UTF-8 text and pack and unpack zip archives. Writes create
 * missing parent folders first. Unpacking goes through unzipAll, which checks each entry's
 * canonical path before copyEntry writes it. zip walks the directory tree through addToZip. The
 * text helpers and unzip(File, File, boolean) wrap IOException in CVIOException, while the other
 * methods pass it on.
 */
package com.renrevia.foundation.utilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.renrevia.foundation.exceptions.CVIOException;

/**
 * File and stream helpers; text is UTF-8.
 */
public class CVIOUtils {

	private CVIOUtils() {
	}

	public static String inputStreamToString(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static InputStream toInputStream(String text) {
		return new ByteArrayInputStream((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
	}

	public static String readFileAsString(String fileName) throws CVIOException {
		try {
			return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			throw new CVIOException(e);
		}
	}

	public static void writeStringToFile(String text, File file) throws CVIOException {
		// getAbsoluteFile gives a bare name such as "a.txt" the working directory as its parent,
		// where getParentFile on the relative file would return null.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			Files.write(file.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			throw new CVIOException(e);
		}
	}

	public static void writeStringToFile(String text, String fileName) throws CVIOException {
		writeStringToFile(text, new File(fileName));
	}

	/** Writes the entry of the zip file to the target file (folders are made). */
	public static void unzip(ZipEntry entry, ZipFile zipFile, File target) throws IOException {
		copyEntry(entry, zipFile, target);
	}

	private static void copyEntry(ZipEntry entry, ZipFile zipFile, File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		InputStream in = zipFile.getInputStream(entry);
		try {
			// REPLACE_EXISTING lets an unpack overwrite files left by an earlier run instead of
			// failing.
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally {
			in.close();
		}
	}

	/**
	 * Unpacks the zip file into the directory. With flatten every file goes straight into the
	 * directory, without the folders of the archive.
	 */
	public static void unzip(File archive, File directory, boolean flatten) throws CVIOException {
		try {
			unzipAll(archive, directory, flatten);
		}
		catch (IOException e) {
			throw new CVIOException(e);
		}
	}

	private static void unzipAll(File archive, File directory, boolean flatten) throws IOException {
		directory.mkdirs();
		// The trailing separator keeps a sibling such as "/out2" from passing the prefix test for
		// "/out".
		String root = directory.getCanonicalPath() + File.separator;
		ZipFile zipFile = new ZipFile(archive);
		try {
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				if (flatten) {
					// With flatten, folder entries are skipped and the name is reduced by
					// fileNameFromPathAndFileName; the containment check below still applies to
					// the reduced name.
					if (entry.isDirectory()) {
						continue;
					}
					name = CVAbstractFileManager.fileNameFromPathAndFileName(name);
				}
				File target = new File(directory, name);
				// Canonical paths resolve ".." and links, so an entry like "../x" ends the whole
				// unpack with an IOException, and files already written stay.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("Zip entry outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				}
				else {
					copyEntry(entry, zipFile, target);
				}
			}
		}
		finally {
			zipFile.close();
		}
	}

	/** Packs the files below the directory (paths relative to it) into the zip file. */
	public static void zip(File directory, File archive) throws IOException {
		OutputStream out = new FileOutputStream(archive);
		ZipOutputStream zip = new ZipOutputStream(out);
		try {
			addToZip(zip, directory, "");
		}
		finally {
			// Closing the ZipOutputStream writes the archive's central directory and closes the
			// file stream too.
			zip.close();
		}
	}

	private static void addToZip(ZipOutputStream zip, File directory, String prefix) throws IOException {
		File[] files = directory.listFiles();
		// listFiles gives null when the path is not a readable directory, and nothing is then
		// added for it.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Each folder gets its own entry ending in "/", so empty folders are kept; its
				// children carry the same prefix, e.g. "sub/a.txt".
				zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
				zip.closeEntry();
				addToZip(zip, file, prefix + file.getName() + "/");
			}
			else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					in.transferTo(zip);
				}
				finally {
					in.close();
				}
				zip.closeEntry();
			}
		}
	}
}
