/*
 * Backs the management navigation bar of the admin UI. Action methods each return the next page,
 * mostly a fresh page built by name, and boolean methods decide which menu entries are shown.
 * Visibility checks combine the session role test isSuperUserOrAdminOrSupportOrSiteAdmin,
 * CVSecurityProvider permissions keyed by this class name plus a permission string, and whether
 * the active site is the system site. A few actions prepare the target page first, by clearing its
 * selected item or switching it into a mode. goToExternalContentCreation picks its target from the
 * batch jobs already stored for the active site.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.configuration.EditACL;
import com.renrevia.admin.configuration.SearchSiteResource;
import com.renrevia.admin.content.ContentBatchRequestList;
import com.renrevia.admin.content.ContentTranslationExport;
import com.renrevia.admin.content.ContentTranslationImport;
import com.renrevia.admin.content.GSRFind;
import com.renrevia.admin.content.GSRReportList;
import com.renrevia.admin.data.ExportData;
import com.renrevia.admin.data.ImportData;
import com.renrevia.foundation.utilities.JobScheduler;
import com.renrevia.model.BatchJob;
import com.renrevia.services.application.CVSecurityProvider;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class ManagementNavBar extends AdminBasePage
{
	/**
	 * Passed to CVSecurityProvider.authorize with each permission name, so permissions are looked
	 * up under this literal value rather than the runtime class name; renaming the class does not
	 * change it.
	 */
	private static final String _className = "ManagementNavBar";
	
	/**
	 * Job class whose stored batch jobs for the active site decide where
	 * goToExternalContentCreation leads.
	 */
	private static final String batchMonitorJobClass = "com.renrevia.services.batchjobs.ContentBatchMonitor";
	
    public ManagementNavBar(WOContext context)
    {
        super(context);
    }
       
    public String searchIndexMenuLabel(){
        return "MANAGEMENTNAVBAR_SEARCHINDEX_MENU_LABEL";
    }
    
    public WOComponent goToIndexRepository(){
        return pageWithName("SearchIndex");
    }
    
    public WOComponent goToLogFiles(){
        return pageWithName("LogFileList");
    }
    
    public boolean canViewSearchIndex(){
        return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
    }
    
    public WOComponent goToSecuredActivity(){
    	return pageWithName("SecuredActivityManagement");    	
    }

        
    public WOComponent goAddResource() { 
        //TODO - Implement
    	return null; 
    }

    public WOComponent goEditACL() {
        WOComponent nextPage = pageWithName("EditACL");
        ((EditACL)nextPage).setSecuredAppItem(null);
        return nextPage;
    }

    public WOComponent goListACL() {
        return pageWithName("ListACL");
    }
    
    public WOComponent goListResources() {
       SearchSiteResource nextPage = (SearchSiteResource)pageWithName("SearchSiteResource");
       // Instead of showing the bare search form, runs its search action at once and returns
       // whatever page that action yields.
       return nextPage.searchStringAction();
    }
    public WOComponent goSearchResource() {
       return pageWithName("SearchSiteResource");
    } 
    
    public WOComponent goListConfigParam() {
        return pageWithName("ConfigurationList");
     }
    
    public WOComponent goEditConfigParam() {
        return pageWithName("EditConfigParameter");
     }
    
    

     public boolean canViewApplicationParameters() {
         return CVSecurityProvider.authorize(super.cvSession(), _className, "canViewApplicationParameters");
     }

    public WOComponent goToImportContent() {
          WOComponent nextPage = pageWithName("ListImportChannelData");
          return nextPage;
    }

    public boolean canImportContent() {
        // Requires both the named permission and the inherited systemSitePermission() check;
        // either one false hides the entry.
        return CVSecurityProvider.authorize(super.cvSession(), _className, "canImportContent") && systemSitePermission();
    }

    public WOComponent goToImportDataForm() {
        WOComponent nextPage = pageWithName("DataFormImportManagement");
        return nextPage;
    }

    public boolean canImportDataForm() {
        return CVSecurityProvider.authorize(super.cvSession(), _className, "canImportDataForm") && systemSitePermission();
    }

    public WOComponent goToImportUsers() {
       WOComponent nextPage = pageWithName("UserImport");
       return nextPage;
    }

    @Override
    public boolean canImportUsers()
    {
        // Narrows the inherited rule: user import is offered only when the base check passes and
        // systemSitePermission() also holds.
        return super.canImportUsers() && systemSitePermission();
    }
    
    /***
     * BATCH MANAGEMENT
     **/
    
    public WOComponent goToAddBatch()
    {
        WOComponent nextPage = pageWithName("BatchAdd");
        return nextPage;
    }
    
    public WOComponent goToListBatch()
    {
        WOComponent nextPage = pageWithName("BatchList");
        return nextPage;
    }
    public WOComponent goToListNotification()
    {
        WOComponent nextPage = pageWithName("NotificationList");
        return nextPage;
    }
    public WOComponent wizardAction()
    {
        WOComponent nextPage = pageWithName("LDAPConfig");
        return nextPage;
    }
    public boolean canViewConfigWizard()
    {
    	return super.cvSession().isSuperUser();
    }
    public boolean canExportData()
    {
    	// Export is offered only on a non-system site and only when the session has one of the
    	// roles covered by isSuperUserOrAdminOrSupportOrSiteAdmin.
    	return !activeSite().isSystemSite() && super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
    }

    public WOComponent goToExportData() 
    {
        ExportData nextPage = (ExportData)pageWithName("ExportData");                   
        return nextPage;
    }
    
    public WOComponent goToRepositoryImport() 
    {
        WOComponent nextPage = pageWithName("RepositoryImport");                   
        return nextPage;
    }
    
    public WOComponent goToRepositoryExport() 
    {
    	WOComponent nextPage = pageWithName("RepositoryExport");
    	return nextPage;
    }
    
    public WOComponent goToRepositoryBackup() 
    {
        WOComponent nextPage = pageWithName("RepositoryBackup");                   
        return nextPage;
    }
    
    public WOComponent goToRepositoryRestore() 
    {
        WOComponent nextPage = pageWithName("RepositoryRestore");                   
        return nextPage;
    }
    
    public boolean canImportExport()
    {
    	boolean ret = false;
    	// True when any of the three repository permissions holds, so the import/export menu
    	// appears if at least one of its entries would.
    	ret = allowRepositoryExportData() || allowRepositoryImportData() || allowECC();
    	return ret;
    }
    public boolean canBackupRestore()
    {
    	boolean ret = false;
    	ret = super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
    	return ret;
    }
    public boolean canImportData()
    {
    	return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
    }
    public WOComponent goToImportData() 
    {
        ImportData nextPage = (ImportData)pageWithName("ImportData");                   
        return nextPage;
    }
    public boolean canShowBatchJobs(){
        // Sessions with one of the broad roles see batch jobs without a specific permission; other
        // users need canConfigureBatchJobs.
        return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() ||
        	CVSecurityProvider.authorize(super.cvSession(), _className, "canConfigureBatchJobs");
    }
    public boolean canActivateLocales()
    {
        return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
    }    
    public WOComponent AddLocaleList()
    {
        WOComponent nextPage = pageWithName("LocaleDetail");
        ((LocaleDetail)nextPage).setLocale(null);
        return nextPage;
    }
    public WOComponent goToLocaleList()
    {
        LocaleList nextPage = (LocaleList)pageWithName("LocaleList");
        return nextPage;
    }
    
    public WOComponent translationImport()
    {
        ContentTranslationImport nextPage = (ContentTranslationImport)pageWithName("ContentTranslationImport");
        return nextPage;
    }
    public WOComponent translationExport()
    {
        ContentTranslationExport nextPage = (ContentTranslationExport)pageWithName("ContentTranslationExport");
        return nextPage;
    }
    public boolean getShowTranlastionIE()
    {
        // Translation import/export needs a broad role and a non-system site; with no active site
        // notSystemSite() counts as true.
        return (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() && notSystemSite());        
    }
    public boolean showResourceIE()
    {
        return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
    }
    public boolean notSystemSite()
    {
        // Defaults to true so that a session with no active site is treated as not being on the
        // system site.
        boolean ret = true;
        if(activeSite()!=null)
            ret = !activeSite().isSystemSite();
        return ret;
    }
    
    public WOComponent resourceExport()
    {
        return pageWithName("ResourceExport");        
    }
    public WOComponent resourceImport()
    {        
        return pageWithName("ResourceImport");        
    }
    
    public boolean isSchedulerRunning()
    {
        // Reads the static flag on JobScheduler directly, so the value is shared by all sessions
        // and reflects the scheduler at render time.
        return JobScheduler.running;
    }
    
    public boolean showTaskConfig()
    {
    	return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
    }
    
    public boolean allowRepositoryExportData()
    {
    	return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || 
    		CVSecurityProvider.authorize(super.cvSession(), _className, "canExportRepositoryData");
    }
    
    public boolean showDividerBetweenRepositoryExportRepositoryImport()
    {
    	// Simplifies to export && (import || ECC), since the inner clause only matters when import
    	// is false. Example: export true, import false, ECC true gives true; export true, import
    	// false, ECC false gives false.
    	return (allowRepositoryExportData() && (
    			allowRepositoryImportData() || 
    			(!allowRepositoryImportData() && allowECC())));
    }
    public boolean allowRepositoryImportData()
    {
    	return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || 
		CVSecurityProvider.authorize(super.cvSession(), _className, "canImportRepositoryData");
    }
    public boolean showDividerBetweenRepositoryImportAndRepositoryList()
    {
    	return (allowRepositoryImportData() && allowECC());
    }
    public boolean allowECC()
    {
    	return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || 
		CVSecurityProvider.authorize(super.cvSession(), _className, "canViewRepositoryImportExportList");		
    }
    public boolean canViewSupport()
    {
    	return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
    }
    public WOComponent goToSupportPage()
    {
        return pageWithName("SupportStats");
    }
    
    public WOComponent goToExternalContentCreation()
    {
    	WOComponent nextPage = null;
    	NSArray existingJobs = null;
		try {
		    // Any failure while loading the jobs is logged and leaves existingJobs null, which
		    // sends the user to the BatchAdd branch as if no job existed.
		    existingJobs = BatchJob.allJobsForJobClassAndGroupName(super.defaultEditingContext(),
		    		batchMonitorJobClass, super.activeSite().referenceKey());
		} catch (Exception e) {
		    logger.error(e, e);
		}
    	// At least one stored job of the monitor class under this site's reference key opens the
    	// request list after preparing its display group; none opens BatchAdd switched into
    	// content batch mode.
    	if(existingJobs!=null && existingJobs.count()>0){ 
	    	nextPage = pageWithName("ContentBatchRequestList");		    	
	    	((ContentBatchRequestList)nextPage).setWODisplayGroup();
	    } else{
	    	nextPage = pageWithName("BatchAdd");
	    	((BatchAdd)nextPage).setContentBatchMode(true);
	    }
	      
	    return nextPage;
    }
    
        
    public boolean canGlobalSearchAndReplace() {
      // Global search and replace is never offered on the system site, whatever the permission
      // says.
      return  (!isSystemSite() && CVSecurityProvider.authorize(super.cvSession(), _className, "canGlobalSearchAndReplace"));
    }
    
    
    public WOComponent goToGSRFind () {
    	// Looking the page up by class returns the typed page, so no cast is needed here or below.
    	return pageWithName(GSRFind.class); 
    	}
    
    public WOComponent goToGSRReportList () {
    	GSRReportList nextPage =pageWithName(GSRReportList.class); 
    	// initializeForRendering is called here because the page goes straight to rendering with
    	// no other setup step.
    	nextPage.initializeForRendering();
    	return nextPage; 
       	}
    
    public boolean canConfigureTasksAndNotifications()
    {
    	return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || 
    		CVSecurityProvider.authorize(super.cvSession(), _className, "canConfigureTasksAndNotifications");
    }
    
   }
