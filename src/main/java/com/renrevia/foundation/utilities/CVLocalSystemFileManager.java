/*
 * Works on a folder of the local disk through the file-manager operations. The constructor fixes
 * an absolute root, and each file operation resolves names against a current folder. After
 * construction, that folder changes only through cd, changeToRootDirectory and disconnect, so
 * later put, get and delete calls act on whatever folder the last of these left.
 */
package com.renrevia.foundation.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import com.renrevia.foundation.exceptions.CVFTPException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A file manager on a folder of the local file system (the mount point of the published files).
 */
public class CVLocalSystemFileManager extends CVAbstractFileManager {

	private final File root;
	private File current;

	/** Opens the folder; it is made when missing. */
	public CVLocalSystemFileManager(String rootDirectory) throws CVFTPException {
		if (rootDirectory == null || rootDirectory.trim().length() == 0) {
			throw new CVFTPException("No directory given for the local file system");
		}
		root = new File(rootDirectory.trim()).getAbsoluteFile();
		// An existing folder is used as it is; otherwise mkdirs must succeed or construction
		// fails.
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new CVFTPException("Unable to create the directory " + root);
		}
		current = root;
	}

	public void changeToRootDirectory() {
		current = root;
	}

	public boolean cd(String directory, boolean create) {
		// A leading "/" means the manager's root, not the disk root: "/pub/img" becomes
		// root/pub/img, while other names are relative to the current folder.
		File target = directory.startsWith("/") ? new File(root, directory.substring(1)) : new File(current, directory);
		// On failure, current stays unchanged and false is returned; with create, missing folders
		// are made first.
		if (!target.isDirectory() && !(create && target.mkdirs())) {
			return false;
		}
		current = target;
		return true;
	}

	public String printWorkingDirectory() {
		return current.getAbsolutePath();
	}

	public NSArray<String> fileList() {
		NSMutableArray<String> names = new NSMutableArray<String>();
		String[] list = current.list();
		if (list != null) {
			Arrays.sort(list);
			for (String name : list) {
				names.addObject(name);
			}
		}
		return names;
	}

	public void putFile(String fileName, InputStream content) throws CVFTPException {
		try {
			Files.copy(content, new File(current, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public InputStream getFileAsInputStream(String fileName) throws CVFTPException {
		try {
			return new FileInputStream(new File(current, fileName));
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public void deleteFile(String fileName) throws CVFTPException {
		File file = new File(current, fileName);
		// A missing file counts as deleted; only a failed delete of an existing file throws.
		if (file.exists() && !file.delete()) {
			throw new CVFTPException("Unable to delete " + file);
		}
	}

	/** Nothing stays open between calls; the manager goes back to its root. */
	public void disconnect() {
		current = root;
	}
}
