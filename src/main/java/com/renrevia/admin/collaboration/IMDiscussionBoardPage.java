/*
 * Shared base for the discussion topic and message edit pages: it routes save and cancel, handles
 * a single file attachment, and looks up the HTML editor level. Subclasses supply the message
 * wrapper that holds uploaded files and their names, the file lookup used for MIME checks, the
 * return page and the save action. An upload runs in order: setFileName keeps the bare name,
 * preferredFilePath checks the request size and builds the target inside the session temp
 * directory, and setFilePath adds the saved file to the wrapper unless a failure was recorded.
 * isValidFileAttachment checks the attached name against configured rules and writes a security
 * audit entry for each failure. awake clears the per-request upload fields and the wrapper's
 * failure state.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVMaxSizeException;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.CVAbstractFileManager;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.MIMETypeUtil;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.LookupCode;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.discussion.AbstractDBMessageWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This component is used in topic and message to display common code
 */
public abstract class IMDiscussionBoardPage extends AdminBasePage {

	public static Logger logger = Logger.getLogger(IMDiscussionBoardPage.class);

	/**
	 * When false, and an existing attachment is kept without a new upload, isValidFileAttachment
	 * switches to the existing-file message and audit wording.
	 */
	public boolean isNew = true;

	/**
	 * Set by isValidFileAttachment whether or not the check fails, and read through
	 * errorMessageForFileAttachment().
	 */
	protected String errorMessageForFileAttachment = null;

	protected boolean filenameError = false;
	protected String fileName;
	/**
	 * Set by preferredFilePath when the request is larger than the configured maximum.
	 */
	protected boolean filesizeError = false;
	protected String filePath;
	protected String mimeType;

	public IMDiscussionBoardPage(WOContext context) {
		super(context);
	}

	public abstract AbstractDBMessageWrapper getWrapper();

	protected abstract File getFile(String attachedFileName);

	public abstract WOComponent returnPage();

	public abstract WOComponent saveAction();

	@Override
	public void awake() {
		super.awake();
		// The wrapper's failure is cleared each request so a size failure from an earlier request
		// does not make setFilePath discard a later upload.
		if (getWrapper() != null) {
			getWrapper().setUploadFailureException(null);
		}
		// Cleared so an upload binding from a previous request cannot carry its name or path into
		// this one.
		fileName = null;
		filePath = null;
		mimeType = null;
	}

	public WOComponent processForm(String actionChoice) {
		// React to the action button whose value is contained in actionChoice
		// the return value is the next page to show the user.
		WOComponent nextPage = null;

		if (actionChoice != null) {
			// Matching ignores surrounding spaces and case; any other or null choice returns null.
			if (actionChoice.trim().equalsIgnoreCase("saveAction")) {
				nextPage = saveAction();
			} else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
				nextPage = cancelAction();
			}
		}
		return nextPage;
	}

	public WOComponent cancelAction() {
		try {
			// delete uploaded file from temp dir
			CVFTPHelper.deleteFiles(cvSession().sessionTempDirectory());
		} catch (Exception e) {
			logger.error("Error deleting tmp file while Forum Topic edit.", e);
		}
		return returnPage();
	}

	// File attachment methods
	public boolean hasUploadedFiles() {
		return getWrapper().hasUploadedFiles();
	}

	public boolean hasFileAttachment() {
		return getWrapper().hasFileNames();
	}

	/**
	 * Only the first stored name is returned; with no names the result is an empty string.
	 */
	public String attachedFileName() {

		String attachedFileName = new String();
		if (getWrapper().hasFileNames()) {
			Iterator iterator = getWrapper().fileNameArray().iterator();
			if (iterator.hasNext()) {
				String aFilename = (String) iterator.next();
				attachedFileName = aFilename;
			}
		}

		return attachedFileName;
	}

	public WOComponent removeAttachedFile() {
		// Both the file list and the name list are cleared so they stay in step.
		getWrapper().clearUploadedFiles();
		getWrapper().resetFileNameArray();
		try {
			// delete uploaded file from temp dir
			CVFTPHelper.deleteFiles(cvSession().sessionTempDirectory());
		} catch (Exception e) {
			logger.error("Error deleting tmp file while Forum Topic edit.", e);
		}

		// force remove the filenameerror
		filenameError = false;
		return null;
	}

	public String fileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		// A null name is ignored, so an earlier name is kept; otherwise only the file name part of
		// a full client path is stored.
		if (fileName != null) {
			this.fileName = CVAbstractFileManager.fileNameFromPathAndFileName(fileName);
		}
	}

	public boolean validateFileNameFailed() {
		return filenameError;
	}

	public boolean validateFileSizeFailed() {
		return filesizeError;
	}

	protected boolean isValidFileAttachment() {
		String commentBeginning = "UPLOADING FILENAME";
		String fileNameToValidate = attachedFileName();
		errorMessageForFileAttachment = super.getLocalizedResource("SITEWIDE_UNACCEPTABLE_FILE_ERROR_LABEL");
		// This case covers editing an existing post whose attachment was kept rather than uploaded
		// again.
		if (isNew == false && hasUploadedFiles() == false && hasFileAttachment() == true) {
			commentBeginning = "EXISTING FILENAME";
			errorMessageForFileAttachment = super.getLocalizedResource("SITEWIDE_UNACCEPTABLE_EXISTING_FILE_ERROR_LABEL");
		}
		// An empty or null name passes validation with no checks.
		if (StringUtils.isNotNull(fileNameToValidate)) {
			// regular expression validation
			String fileFormat = cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("DISCUSSION_BOARD_FILE_UPLOAD_FORMAT"));
			// String.matches must match the whole name; when no pattern is configured this check
			// is skipped.
			if (fileFormat != null && !fileNameToValidate.matches(fileFormat)) {
				// fail to pass RegEx pattern, audit it.
				String comments = commentBeginning + " " + fileNameToValidate + " FAIL REGEX PATTERN FROM FORUM";
				SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOAD_FAIL_REGEX_PATTERN, cvSession().activeLocale(), cvSession().activeSite(),
				        cvSession().activeUser(), comments, cvSession().clientIpAddress());
				return false;
			}

			// check invalid characters
			String invalidCharacters = cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("FILE_ATTACHMENT_INVALID_CHARACTERS"));
			if (invalidCharacters != null && StringUtils.containInvalidCharacters(fileNameToValidate, invalidCharacters)) {
				String comments = commentBeginning + " " + fileNameToValidate + " CONTAIN INVALID CHARACTERS FROM FORUM";
				SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOAD_FAIL_INVALID_CHARACTERS, cvSession().activeLocale(), cvSession().activeSite(),
				        cvSession().activeUser(), comments, cvSession().clientIpAddress());
				return false;
			}

			// check mime type
			boolean validateMIMEType = Boolean.parseBoolean(cvSession().getConfigParameter("DISCUSSION_BOARD_MIME_TYPE_VALIDATE"));
			if (validateMIMEType) {
				if (!MIMETypeUtil.validate(getFile(fileNameToValidate))) {
					String comments = commentBeginning + " " + fileNameToValidate + " MISMATCH MIME TYPE FROM FORUM";
					SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOAD_FAIL_MIME_TYPE_MISMATCH, cvSession().activeLocale(), cvSession().activeSite(),
					        cvSession().activeUser(), comments, cvSession().clientIpAddress());
					return false;
				}
			}
		}

		return true;
	}

	public String errorMessageForFileAttachment() {
		return errorMessageForFileAttachment;
	}

	public String fileSizeErrorMsg() {
		// The configured maximum is inserted into the localized message through its format
		// placeholder.
		return String.format(super.getLocalizedResource("SITEWIDE_UNACCEPTABLE_FILE_SIZE_ERROR_LABEL"), Application.getProperty("max.discussion_board_file.upload.size"));
	}

	public String preferredFilePath() {
		String preferredFilePath = "";
		// check the size of the file
		String maxSize = null;
		try {
			filesizeError = false;
			maxSize = Application.getProperty("max.discussion_board_file.upload.size");
			// A value of "-1" turns the limit off; the Content-Length of the whole request is
			// compared, so with a maximum of 1048576 a request of 2000000 bytes sets
			// filesizeError.
			if (maxSize != null && !maxSize.equals("-1") && context().request()._contentLengthHeader() > Integer.parseInt(maxSize)) {
				filesizeError = true;
				// Thrown only to reach the handler below, which records the failure on the
				// wrapper; the target path is still built afterwards.
				throw new CVMaxSizeException();
			}
		} catch (CVMaxSizeException e) {

			logger.error("File exceeds maximum allowed size of " + maxSize + " bytes.", e);
			getWrapper().setUploadFailureException(new CVIOException(e));
		}

		try {
			// Create the full preferred path which is based on
			// the session temp directory and the file name.
			File preferredFile = new File(cvSession().sessionTempDirectory(), fileName);
			preferredFilePath = preferredFile.getAbsolutePath();
		} catch (IOException ioe) {
			logger.error(ioe, ioe);
			getWrapper().setUploadFailureException(new CVIOException(ioe));
			// An empty path is returned when the temp directory cannot be resolved, and the
			// failure is recorded on the wrapper.
			preferredFilePath = "";
		}
		return preferredFilePath;
	}

	public String filePath() {
		return filePath;
	}

	/**
	 * 
	 * Sets the actual path where the uploaded file was saved.
	 * 
	 * @param actualFilePath
	 *            The actual path used for saving the file, distinct from the
	 *            preferred file path, returned by {@link #preferredFilePath()}.
	 */
	public void setFilePath(String actualFilePath) {
		if (actualFilePath != null) {
			filePath = actualFilePath;
			File actualFile = new File(filePath);
			if (logger.isDebugEnabled()) {
				logger.debug("Actual file path is '" + filePath + "'");
			}
			// File and name are added together so fileNameArray and the uploaded files stay
			// aligned.
			if (!getWrapper().didUploadFail()) {
				getWrapper().addUploadedFile(actualFile);
				getWrapper().addToFileNameArray(fileName);

			} else {
				// the upload failed, so the saved file is removed
				if (!actualFile.delete()) {
					// A file that cannot be deleted is only logged; the request goes on.
					logger.warn("Unable to delete uploaded file not in session temp directory: " + actualFile.getAbsolutePath());
				}
			}

		}
	}

	public String mimeType() {
		return this.mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String removeAttachedFileButtonLabel() {
		return cvSession().getLocalizedResource("SITE_WIDE_REMOVE_LABEL");
	}

	// HTML Editor
	private LookupCode _htmlAreaType = null;
	/**
	 * System value looked up under the HTMLAREA_LEVEL code.
	 */
	private static final String HTMLLEVEL = "LEVEL_1";

	public boolean fail4Title;
	public boolean fail4Body;

	public LookupCode htmlAreaType() {
		// Cached after the first successful lookup; on a database error it is logged, null is
		// returned, and the next call tries again.
		if (_htmlAreaType == null) {
			try {
				_htmlAreaType = LookupCode.lookupCodeForSystemValue(super.defaultEditingContext(), "HTMLAREA_LEVEL", HTMLLEVEL);
			} catch (CVDatabaseException e) {
				super.logException(e);
			}
		}
		return _htmlAreaType;
	}
}
