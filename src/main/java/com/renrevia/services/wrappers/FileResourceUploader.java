package com.renrevia.services.wrappers;

import java.io.File;
import java.io.Serializable;

import com.renrevia.foundation.exceptions.CVIOException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Collects the files a page has uploaded (the temporary files and the names they are to be stored
 * under) until the page saves them, and the failure of the last upload if there was one.
 */
public class FileResourceUploader implements Serializable {

	private static final long serialVersionUID = 1L;

	private NSMutableArray fileNameArray = new NSMutableArray();
	private NSMutableArray uploadedFiles = new NSMutableArray();
	private CVIOException uploadFailureException = null;

	/** Adds a file name; null and empty names are skipped. */
	public void addToFileNameArray(String fileName) {
		if (fileName != null && fileName.trim().length() > 0 && !fileNameArray.containsObject(fileName)) {
			fileNameArray.addObject(fileName);
		}
	}

	public NSArray fileNameArray() {
		return fileNameArray;
	}

	public boolean hasFileNames() {
		return fileNameArray.count() > 0;
	}

	public void resetFileNameArray() {
		fileNameArray = new NSMutableArray();
	}

	public void addUploadedFile(File file) {
		if (file != null) {
			uploadedFiles.addObject(file);
		}
	}

	/** The uploaded temporary files, in upload order. */
	public NSArray uploadedFiles() {
		return uploadedFiles;
	}

	/** Deletes the temporary files and forgets them. */
	public void clearUploadedFiles() {
		for (int i = 0; i < uploadedFiles.count(); i++) {
			File file = (File) uploadedFiles.objectAtIndex(i);
			if (file.exists() && !file.delete()) {
				file.deleteOnExit();
			}
		}
		uploadedFiles = new NSMutableArray();
	}

	public boolean didUploadFail() {
		return uploadFailureException != null;
	}

	public CVIOException getUploadFailureException() {
		return uploadFailureException;
	}

	public void setUploadFailureException(CVIOException value) {
		uploadFailureException = value;
	}
}
