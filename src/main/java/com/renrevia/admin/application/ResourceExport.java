/*
 * Form page that exports resources from a source locale to a target locale. exportAction validates
 * the two choices and then calls exportPage. exportPage builds a ResourceExportThread from the
 * locale guids, the include-system flag, the site guid and the session temp directory. It wires
 * the thread to a ProgressComponent and a ResourceExportSummary done page, then starts it on
 * ThreadPool. The public error flags and message are set by valid for the page to show.
 */
package com.renrevia.admin.application;

import com.renrevia.admin.management.ManagementHome;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.Locale;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.io.File;
import java.io.IOException;

public class ResourceExport extends AdminListPage implements INavigationForm {
	
	public Locale selectedLocale = null;
	public Locale selectedTargetLocale = null;
	
	public Locale localeItem = null;
	public Locale targetLocaleItem = null;
	
	public boolean pageError = false;
	public boolean selectedLocaleError = false;
	public boolean selectedTargetLocaleError = false;
	/**
	 * Set from the active site when the page is built, so system sites start with system resources
	 * included; notSystemSite also forces it to true for them.
	 */
	public boolean includeSystemResources = activeSite().isSystemSite();

	public String targetLocaleError = "";

	public ResourceExport(WOContext aContext) {
		super(aContext);
	}

	
	
	/**
	 * When validation fails this returns null, so WebObjects shows this page again with pageError
	 * and the flags set by valid.
	 */
	public WOComponent exportAction(){
		WOComponent nextPage = null;
		
		if (valid())
			nextPage = exportPage();
		else
			this.pageError = true;
			
		return nextPage;
	}
	
	
	
	/**
	 * System sites list every active locale fetched through the default editing context. Other
	 * sites list only their own available locales.
	 */
	public NSArray availableLocales(){
		NSArray locales = null;
		
		if (activeSite().isSystemSite())
			locales = Locale.activeLocales(defaultEditingContext());
		else
			locales = activeSite().availableLocales();
			
			
		return locales;
	}
	
	
	
	public WOComponent exportPage(){
		WOComponent nextPage = null;		
		
		try{
		
			// An IOException while preparing the temp directory or the thread leads to the catch
			// below. The user then gets a ResourceExportSummary page marked as an error, and no
			// thread is started.
			File tempDir = cvSession().sessionTempDirectory();
			// Both locales must be non-null. The export button reaches this only through
			// exportAction, where valid checks this.
			ResourceExportThread thread = new ResourceExportThread(this.selectedLocale.guid(), this.selectedTargetLocale.guid(), this.includeSystemResources, activeSite().guid(), tempDir);
			
			ProgressComponent progressComponent = (ProgressComponent)pageWithName("ProgressComponent");
			
			// The progress page and done page are attached before ThreadPool.execute, so the
			// thread has both from the moment it starts running.
			thread.setProgressComponent(progressComponent);
			
			thread.setNextPageComponent(donePage());
			
			progressComponent.useThread(thread);
			progressComponent.setWrapperPage("ClearWrapper");
			progressComponent.setPageTitle(super.getLocalizedResource("EXPORTDATA_PAGE_TITLE"));
			ThreadPool.execute(thread);
			nextPage = progressComponent;
		} catch(IOException ioe) {
			ResourceExportSummary errorPage = (ResourceExportSummary )this.pageWithName("ResourceExportSummary"); 
				errorPage.error = true;
				errorPage.errorMessage = getLocalizedResource("ContentExport_ERROR");
				nextPage = errorPage;
				logger.error(ioe,ioe);			
		}
		
		return nextPage;
	}
	
	
	
	/**
	 * This check has a side effect: on a system site it sets includeSystemResources to true and
	 * returns false, so each time it is evaluated it forces the flag on for those sites.
	 */
	public boolean notSystemSite(){
		boolean result = true;
		
		if( activeSite().isSystemSite() ) {
			this.includeSystemResources = true;
			result = false;
		}
		
		return result;
	}
	

	
	public WOComponent donePage(){
		WOComponent nextPage = this.pageWithName("ResourceExportSummary");
		return nextPage;
	}
	
	
	
	/**
	 * Validate the fields
	 * @return boolean
	 */
	private boolean valid() {
		boolean result = true; // assume valid until proven otherwise...
		String errorMessage = "";
		
		// Clears the boolean flags left by an earlier submit, so only this call's problems are
		// flagged.
		this.resetErrors();
		
		// validate selected source locale
		if (this.selectedLocale == null) {
			result = false;
			this.selectedLocaleError = true;
		}
		
		// validate selected target locale
		if (this.selectedTargetLocale == null) {
			result = false;
			this.selectedTargetLocaleError = true;
			errorMessage = cvSession().getLocalizedResource("CONTENTTRANSLATIONEXPORT_TARGETLOCALEERROR");
			this.targetLocaleError = errorMessage;
		} else if ((this.selectedLocale != null) && (this.selectedLocale.guid().equalsIgnoreCase(this.selectedTargetLocale.guid()))) {
			result = false;
			this.selectedTargetLocaleError = true;
			errorMessage = cvSession().getLocalizedResource("CONTENTTRANSLATIONEXPORT_SIMILARTARGETLOCALEERROR");
			this.targetLocaleError = errorMessage;
		}
		return result;
		
	}

	public void resetErrors() {
		this.pageError = false;
		this.selectedLocaleError = false;
		this.selectedTargetLocaleError = false;
	}

	
	public String noSelectionString(){
		return cvSession().getLocalizedResource("CONTENTTRANSLATION_NO_SELECTION");
	}

	public WOComponent doneAction() {
		ManagementHome nextPage = (ManagementHome) pageWithName("ManagementHome");
		return nextPage;
	}

	/* (non-Javadoc)
	 * @see com.renrevia.foundation.interfaces.INavigationForm#processForm(java.lang.String)
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;

		if (actionChoice != null) {
			// The choice is trimmed and upper-cased, so " exportAction " matches. Any other value,
			// or null, returns null.
			if (actionChoice.trim().toUpperCase().equals("EXPORTACTION")) {
				nextPage = exportAction();
			}
		}

		return nextPage;
	}


}
