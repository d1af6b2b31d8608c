package com.renrevia.admin.application;

import com.renrevia.admin.data.DataImportBase;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ThreadPool;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.io.File;
import java.io.IOException;

public class ResourceImport extends DataImportBase implements INavigationForm {
	public boolean overwriteExisting = false; // default to no overwriting
	public boolean ioExceptionOccurred = false;
	/**
	 * Resolved once at construction from the session's localized resources.
	 */
	public String invalidFileErrorMessage = this.cvSession().getLocalizedResource("RESOURCEIMPORT_INVALIDREPOSITORY");

	private ResourceImportThread importThread = null;

	/**
	 * Page constructor.
	 * 
	 * @param aContext
	 *            WOContext.
	 */
	public ResourceImport(WOContext aContext) {
		super(aContext);
	}

	@Override
	public boolean showPageError() {
		boolean result = false;
		if (!hasFile || !isFileValid) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Overrides {@link DataImportBase#isValid()} to check the uploaded zip file
	 * and prepare the import thread for it.
	 * 
	 * @return {@code true} if the import data is valid and can be processed
	 */
	@Override
	protected boolean isValid() {
		// Both flags start true on each call and the checks below clear them. ioExceptionOccurred
		// is reset here as well, so it only reflects the current call.
		this.hasFile = true;
		this.isFileValid = true;
		this.ioExceptionOccurred = false;
		
		// Only an existing file whose name ends in ".zip", case-sensitive, is accepted; anything
		// else counts as no file.
		if (this.importFile != null && this.importFile.exists() && this.importFile.getName().endsWith(".zip")) {
			try {
				File tempDir = cvSession().sessionTempDirectory();
				
				this.importThread = new ResourceImportThread(tempDir, this.importFile, activeLocale().guid(), this.overwriteExisting);
			} catch (IllegalArgumentException iae) {
				this.isFileValid = false;
			} catch (IOException ioe) {
				logger.error(ioe,ioe);
				this.ioExceptionOccurred = true;
			}
		} else {
			this.hasFile = false;
		}
		return this.hasFile && this.isFileValid && !ioExceptionOccurred;
	}

	/**
	 * Cancel current import and return to the repository import page.
	 * 
	 * @return WOComponent.
	 */
	@Override
	public WOComponent cancelAction() {
		return pageWithName("RepositoryImport");
	}

	/**
	 * Start importing the resources within the selected file.
	 * 
	 * @return the next page.
	 */
	private WOComponent nextAction() {
		WOComponent nextPage = null; // assume unknown page...

		// A failed upload skips validation. The partial file is deleted, and a failed delete is
		// only logged.
		if (this.uploadFailureException != null) {
			// Clean up the failed file upload
			if (this.importFile != null) {
				if (!this.importFile.delete()) {
					logger.warn("Unable to remove invalid upload file: " + this.importFile.getAbsolutePath());
				}
			}
			nextPage = detailedErrorPage(this, super.getLocalizedResource("RESOURCEIMPORT_ERROR_RETURN_LINK"), super.getLocalizedResource("RESOURCEIMPORT_ERROR_TITLE"), super.getLocalizedResource("RESOURCEIMPORT_IO_ERROR"));
		} else {

			// Re-validates, which builds a new import thread from the current overwrite choice and
			// active locale.
			if (this.isValid()) { // valid import file...

				ProgressComponent progressComponent = (ProgressComponent)pageWithName("ProgressComponent");

				this.importThread.setProgressComponent(progressComponent);

				this.importThread.setNextPageComponent(pageWithName("ResourceExportSummary"));

				progressComponent.useThread(this.importThread);
				progressComponent.setWrapperPage("ClearWrapper");
				progressComponent.setPageTitle(super.getLocalizedResource("CONTENTTRANSLATIONIMPORT_IMPORTINGDATA"));

				ThreadPool.execute(this.importThread);

				// The page drops its reference once the thread is handed to the pool; the progress
				// page still holds it.
				this.importThread = null;
				nextPage = progressComponent;
			}

			// An IO error replaces any earlier result. An invalid file leaves nextPage null, so
			// the form is shown again with showPageError.
			if (this.ioExceptionOccurred) {
				ResourceExportSummary summaryPage = (ResourceExportSummary) pageWithName("ResourceExportSummary");
				summaryPage.error = true;
				summaryPage.errorMessage = super.getLocalizedResource("RESOURCEIMPORT_ERROR");

				nextPage = summaryPage;
			}
		}

		return nextPage;
	}

	/**
	 * Process the specified form values.
	 * 
	 * @param actionChoice
	 *            String.
	 * @return the next page.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null; // assume unknown choice...
		if (actionChoice != null) {
			// Choices are trimmed and matched ignoring case; an unknown choice returns null.
			if (actionChoice.trim().equalsIgnoreCase("nextAction")) {
				nextPage = nextAction();
			} else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
				nextPage = cancelAction();
			}
		}
		return nextPage;
	}
}
