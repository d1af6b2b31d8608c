package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.model.ContentChannel;
import com.renrevia.services.download.ZipFileDownload;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;

/**
 * <code>TranslationExportSummary</code> is the controller class to the corresponding
 * <code>TranslationExportSummary.wo</code> component. It displays a summary of exported or imported data
 * related to replacement token entries.
 */
public class TranslationExportSummary extends AdminListPage {

	public File file = null;
	private boolean isExport = true;
	public NSMutableArray keys = null;
	public String fileName = null;
	private String donePage = "ManagementHome";
	private boolean error = false;
	public String numOfItems = "0";
	public String numOfErrors = "0";
	public String numOfSkips = "0";
	public String numOfEsapiError = "0";
	public ContentChannel contentChannel = null;
	private boolean contentBatchMode = false;
	private String errorMessage = null;
	private ZipFileDownload zipFileDownload = null;

	
	/**
	 * Creates the component.
	 * @param aContext		The WOContext passed in by the web container.
	 */
	public TranslationExportSummary(WOContext aContext) {
		super(aContext);
	}
	
	/**
	 * Leaves the summary page.
	 * @return	The ContentBatchRequestList page in content batch mode, otherwise <code>pageWithName(donePage)</code>
	 */
	public WOComponent doneAction() {
		WOComponent nextPage = pageWithName(donePage);
		if (contentBatchMode()) {
		    nextPage = goToExternalContentCreation();
	    }

		return nextPage;
	}
	
	/**
	 * Fetches the ContentBatchRequestList wo
	 * @return ContentBatchRequestList component
	 */
	public WOComponent goToExternalContentCreation(){
		ContentBatchRequestList nextPage = (ContentBatchRequestList)pageWithName("ContentBatchRequestList");
		nextPage.setWODisplayGroup();
		return nextPage;
	}

	/**
	 * Returns to the export tokens page
	 * @return The tokens to export content page
	 */
	public WOComponent returnToExport(){
		return pageWithName("ContentTranslationExport");
	}
	
	/**
	 * Uses the core framework download component to download the tokens file
	 */
	public WOComponent downloadPage() {

		if (zipFileDownload == null) {
			zipFileDownload = pageWithName(ZipFileDownload.class);
			zipFileDownload.setFile(file);
			if (fileName != null && fileName.length() > 0) {
				zipFileDownload.setDownloadFilename(fileName);
			}
			zipFileDownload.setDoCleanUp(true);
		}
		return zipFileDownload;
	}

	/**
	 * Determines if a tokens file should be downloaded using the file handle
	 * @return boolean
	 */
	public boolean shouldDownloadFile() {
		return file != null;
	}
	
	/**
	 * Sets the file used to download the tokens file
	 * @param file The tokens file 
	 */
	public void setFile(File file) {
		this.file = file;
	}
	
	/**
	 * Sets the fileName for the tokens file
	 * @param filename The tokens filename
	 */
	public void setFileName(String filename) {
		this.fileName = filename;
	}
	
	/**
	 * Sets the donePage
	 * @param donePage The donePage being set
	 */
	public void setDonePage(String donePage) {
		this.donePage = donePage;
	}
	
	/**
	 * Get the donePage
	 * @return donePage
	 */
	public String getDonePage() {
		return donePage;
	}
	
	/**
	 * Determines if in Content Batch Mode
	 * @return boolean
	 */
	public boolean contentBatchMode() {
		return contentBatchMode;
	}
	
	/**
	 * Sets the Content Batch mode
	 * @param value The boolean value
	 */
	public void setContentBatchMode(boolean value) {
		contentBatchMode = value;
	}
	
	/**
	 * Sets isExport based on parameter
	 * @param aIsExport The value of isExport
	 */
	public void setIsExport(boolean aIsExport) {
		isExport = aIsExport;
	}
	
	/**
	 * Returns the isExport value
	 * @return isExport
	 */
	public boolean getIsExport() {
		return isExport;
	}
	
	/**
	 * Sets error based on the parameter
	 * @param aError Set the error to this value
	 */
	public void setError(boolean aError) {
		error = aError;
	}
	
	/**
	 * Returns the error
	 * @return The private error variable
	 */
	public boolean getError() {
		return error;
	}
	
	/**
	 * Sets the error message
	 * @param aErrorMessage The error message
	 */
	public void setErrorMessage(String aErrorMessage) {
		errorMessage = aErrorMessage;
	}
	
	/**
	 * Returns the error message
	 * @return errorMessage
	 */
	public String getErrorMessage() {
		if(errorMessage == null) {
			errorMessage = cvSession().getLocalizedResource("ContentExport_ERROR");
		}
		return errorMessage;
	}
		
	public String getESAPIErrorMessage() {
		String resourceToUse = "TRANSLATIONEXPORTSUMMARY_IMPORTED_ESAPI_ERROR";
		return super.getLocalizedResourceWithReplacementText(resourceToUse, numOfEsapiError);
	}
}
