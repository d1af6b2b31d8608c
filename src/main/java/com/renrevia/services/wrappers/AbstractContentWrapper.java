package com.renrevia.services.wrappers;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.model.Content;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * What the content and metadata wrappers share: the XML document being edited, the files
 * uploaded into it (plain and secured) until the save stores them, the files the document
 * already refers to (checked again on save), and the security events found while validating the
 * form, to be written to the audit log.
 */
public abstract class AbstractContentWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	/** A file the edited document already refers to: its name, whether it is secured, and its node. */
	public static class ContentFileBean implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String contentFileName;
		private final boolean fileIsSecured;
		private final transient Element contentFileNode;

		public ContentFileBean(String contentFileName, boolean fileIsSecured, Element contentFileNode) {
			this.contentFileName = contentFileName;
			this.fileIsSecured = fileIsSecured;
			this.contentFileNode = contentFileNode;
		}

		public String getContentFileName() {
			return contentFileName;
		}

		public boolean getFileIsSecured() {
			return fileIsSecured;
		}

		public Element getContentFileNode() {
			return contentFileNode;
		}
	}

	protected transient Document document = null;
	private HashMap<String, ContentFileBean> existingFilesTracker = new HashMap<String, ContentFileBean>();
	private HashMap<String, Object> securityLogTracker = new HashMap<String, Object>();
	private List<File> uploadedFiles = new ArrayList<File>();
	private List<File> securedUploadedFiles = new ArrayList<File>();
	private NSMutableArray fileNameArray = new NSMutableArray();
	private NSMutableArray securedFileNameArray = new NSMutableArray();
	private CVIOException uploadFailureException = null;

	/** The content record the document belongs to. */
	public abstract Content content();

	public Document document() {
		return document;
	}

	public void setDocument(Document value) {
		document = value;
	}

	// Files the document already refers to

	public HashMap<String, ContentFileBean> getExistingFilesTracker() {
		return existingFilesTracker;
	}

	public void addToExistingFilesTracker(String key, ContentFileBean bean) {
		existingFilesTracker.put(key, bean);
	}

	public void clearExistingFilesTracker() {
		existingFilesTracker.clear();
	}

	// Security events found while validating

	public HashMap<String, Object> getSecurityLogTracker() {
		return securityLogTracker;
	}

	public void addToSecurityLogTracker(String key, Object logEntry) {
		securityLogTracker.put(key, logEntry);
	}

	public void clearSecurityLogTracker() {
		securityLogTracker.clear();
	}

	// Uploaded files

	public void addUploadedFile(File file) {
		if (file != null) {
			uploadedFiles.add(file);
		}
	}

	public List<File> getUploadedFiles() {
		return uploadedFiles;
	}

	public void addSecuredUploadedFile(File file) {
		if (file != null) {
			securedUploadedFiles.add(file);
		}
	}

	public List<File> getSecuredUploadedFiles() {
		return securedUploadedFiles;
	}

	/** Forgets the uploaded files and their names (the files are not stored). */
	public void clearUploadedFiles() {
		uploadedFiles = new ArrayList<File>();
		fileNameArray = new NSMutableArray();
	}

	public void clearSecuredUploadedFiles() {
		securedUploadedFiles = new ArrayList<File>();
		securedFileNameArray = new NSMutableArray();
	}

	/** Names of the files the saved document refers to, to be copied with the content. */
	public void addToFileNameArray(String fileName) {
		if (fileName != null && !fileNameArray.containsObject(fileName)) {
			fileNameArray.addObject(fileName);
		}
	}

	public NSArray fileNameArray() {
		return fileNameArray;
	}

	public void addToSecuredFileNameArray(String fileName) {
		if (fileName != null && !securedFileNameArray.containsObject(fileName)) {
			securedFileNameArray.addObject(fileName);
		}
	}

	public NSArray securedFileNameArray() {
		return securedFileNameArray;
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
