package com.renrevia.admin.application;

import com.renrevia.services.download.ZipFileDownload;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import java.io.File;

/**
 * Result page for resource export and import. It shows counts and error text and offers the
 * produced file for download.
 */
public class ResourceExportSummary extends ERXComponent {

	public File file = null;
	public boolean isExport = true;
	public NSMutableArray keys = null;
	public String fileName = null;
	/**
	 * Page opened by doneAction unless setDonePage changes it.
	 */
	private String donePage = "ManagementHome";
	public boolean error = false;
	public String errorMessage = "";
	/**
	 * Counts are kept as display strings and start at "0".
	 */
	public String numOfItems = "0";
	public String numOfErrors = "0";
	public String numOfSkips = "0";
	
	private ZipFileDownload zipFileDownload = null;

	public ResourceExportSummary(WOContext aContext) {
		super(aContext);
		
	}
	
	public WOComponent doneAction(){
		return pageWithName(this.donePage);
	}
	
	
	public WOComponent returnToExport() {
        return pageWithName("ResourceExport");
	}
	
	/**
	 * Sets up and displays a page for file download.
	 * <p>
	 * The download page is created once and reused. If fileName is set it is
	 * used as the download name, otherwise the actual file name is used.
	 *
	 * @return the download page
	 */
	public WOComponent downloadPage() {

		if (this.zipFileDownload == null) {
			this.zipFileDownload = pageWithName(ZipFileDownload.class);
			// Because the download page is cached, a file or name set after the first call is not
			// picked up. Cleanup is requested on it.
			this.zipFileDownload.setFile(this.file);

			if (this.fileName != null && this.fileName.length() > 0) {
				this.zipFileDownload.setDownloadFilename(this.fileName);
			}

			this.zipFileDownload.setDoCleanUp(true);
		}

		return this.zipFileDownload;
	}
	
	/**
	 * The download link is offered only when a file has been set.
	 */
	public boolean shouldDownloadFile() {
		return (this.file != null);
	}

	public void setFile(File exportDirectory) {
		this.file = exportDirectory;
	}
	
	public void setFileName(String filename) {
		this.fileName = filename;
	}
	

	/**
	 * @param donePage the donePage to set
	 */
	public void setDonePage(String donePage) {
		this.donePage = donePage;
	}

	/**
	 * @return the donePage
	 */
	public String getDonePage() {
		return this.donePage;
	}


}
