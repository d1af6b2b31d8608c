package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Locale;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.ContentSaveHelper;
import com.renrevia.services.wrappers.AbstractContentWrapper;
import com.renrevia.services.wrappers.ContentMetaDataWrapper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This page is used to display the meta data form for content types that have a
 * meta data component.
 *
 * @wocomponent
 */
public class ContentMetaDataEdit extends AdminBasePage implements INavigationForm {

    /**
     * Filled only when the channel has meta data; otherwise it stays null.
     */
    public Document metaDoc = null;

    public ContentWrapper contentWrapper = null;

    public String displayWrapper = "EditPageWrapper";

    /**
     * Null means not yet computed. Once set, it is not recomputed even if the wrapper changes.
     */
    private Boolean _hasWYSIWYG = null;

    private NSArray _sitesAllowed = null;

    public Locale currentUserLocale = null;
    /**
     * Reset at the start of every saveAction(). Set when validation or the tracker reports a
     * fault.
     */
    private Boolean contentErrorFlag = false;

    /**
     * The jQuery library path is always the first entry, added in the constructor.
     */
    private NSMutableArray<String> jsScripts = new NSMutableArray<String>();
	
    /*
     * Holder of a scripts reference
     */
    public String nextScript;
        

    /**
     *
     * ContentMetaDataEdit constructor
     *
     * @param context
     */
    public ContentMetaDataEdit(WOContext context) {

        super(context);
        jsScripts.addObject(CVResourcePathHelper.jqueryLibraryPath(context));

    }

    /**
     * A null wrapper leaves currentUserLocale and metaDoc unchanged.
     */
    public void useWrapper(ContentWrapper wrapper) {

        this.contentWrapper = wrapper;

        if (this.contentWrapper != null) {
            this.currentUserLocale = super.activeUser().locale();

            if (this.contentWrapper.channelHasMetaData()) {
                this.contentWrapper.initMetaData();
                this.metaDoc = this.contentWrapper.contentMetaDataWrapper()
                        .document();
            }
        }
    }

    /**
     * pageTitle( )
     *
     * @return String page title as returned from resources
     */
    public String pageTitle() {
        return super.getLocalizedResourceWithReplacementText(
                "CONTENTMETADATAEDIT_TITLE_LABEL",
                this.contentWrapper.schemaOwner().name(
                super.activeLocale()));
    }

    /**
     * Determines if the meta data form has a WYSIWYG component
     *
     * @return boolean
     */
    public boolean showWYSIWYGScript() {
        if (this._hasWYSIWYG == null) {
            this._hasWYSIWYG = new Boolean(this.contentWrapper != null
                    && this.contentWrapper.schemaOwner().hasWYSIWYGComponent());
        }
        return this._hasWYSIWYG;
    }

    /**
     * This method will create the spell check script.
     *
     * @return the spell checker script for the content locale, or for the
     * repository locale when there is no content.
     */
    public String spellCheckerCode() {
        // New content has no locale of its own, so the repository locale is used.
        if (contentWrapper != null && contentWrapper.content() != null) {
            return super.spellCheckerScript(contentWrapper.content().locale());
        }
        return super.spellCheckerScript(super.repositoryLocale());
    }

    /**
     * Returns the onclick function for the spell checker script.
     *
     * @return string script result
     */
    @Override
    public String spellCheckerOnclick() {

        return super.spellCheckerOnclick();
    }


    /**
     * Lists the sites the active user has access to.
     *
     * @return NSArray - list of the sites this user may assign
     */
    public NSArray sitesAllowed() {

        // A failure leaves the cache null. The lookup is retried on the next call, and this call
        // returns null.
        if (this._sitesAllowed == null) {
            try {
                this._sitesAllowed = super.cvSession().allowedSitesForActiveUserFull();
            } catch (Throwable exception) {
                super.logException(exception,
                        "ContentMetaDataEdit.sitesAllowed() problem creating the allowed sites for content type"
                        + contentWrapper.schemaOwner());
            }
        }

        return this._sitesAllowed;
    }

    /**
     * Returns the meta data section name from the content type, falling back
     * to the site wide meta data section label.
     *
     * @return String
     */
    public String metaDataSectionName() {

        // A null or blank name falls back to the site-wide label.
        String result = contentWrapper.schemaOwner().metaSection(super.activeLocale());
        if (result == null || result.trim().equals("")) {
            result = super.getLocalizedResource("SITEWIDE_METADATA_SECTION");
        }
        return result;
    }

    /**
     * Determines if the meta data section should be displayed on the form.
     *
     * @return boolean
     */
    public boolean displayMetaDataEntry() {
        // Shown by default when there is no wrapper or content type.
        boolean result = true;

        if (this.contentWrapper != null && this.contentWrapper.schemaOwner() != null) {
            result = this.contentWrapper.schemaOwner().showMetaDataEntryField();
        }

        return result;
    }

    /**
     * Method will query the list of UserDataTracker and determine if the state
     * of any UserData is in error.
     *
     * @return boolean
     */
    public boolean trackerHasFaults() {
        boolean result = false;

        // A channel without meta data never reports faults.
        if (contentWrapper.channelHasMetaData()) {
            result = contentWrapper.contentMetaDataWrapper().trackerHasFaults();
        }
        return result;
    }

    /**
     * Saves the meta data from the form to the content type
     *
     * Reloads the content review page
     *
     * @return WOComponent
     */
    public WOComponent saveAction() {

        WOComponent nextPage = null;
        this.contentErrorFlag = false;
        try {
        
            // Existing files are validated first, and trackerHasFaults() is skipped when that
            // fails. Validation also marks the failing file nodes.
            if (validateExistingFiles() && ! trackerHasFaults()) {
                          
                ContentSaveHelper.saveMetaData(contentWrapper,
                        super.activeUser(),
                        super.cvSession().stagingConnectionInfo(),
                        super.cvSession().liveConnectionInfo());

                // Upload audit entries are written only after the save succeeds.
                super.defaultEditingContext().saveChanges();
                // now add the security audit log entries for the uploaded files
                if (contentWrapper.contentMetaDataWrapper() !=null) {
                    for (File file: contentWrapper.contentMetaDataWrapper().getUploadedFiles())
                    {
                        String fileName = file.getName();
                        String comments = "UPLOADED FILENAME "+fileName+" FROM IMCONSOLE CONTENT SUCCESSFULLY";
                        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOADED_SUCCESSFULLY,cvSession().activeLocale(),cvSession().activeSite(),cvSession().activeUser(),comments,cvSession().clientIpAddress());
                    }
                }
               
                // Only the success path leaves the page. A null nextPage redisplays the form with
                // its errors.
                nextPage = this.returnPage();
             } else {   
                 if(logger.isDebugEnabled()) {
                     logger.debug("TRACKER HAS FAULTS");
                 }
                 contentErrorFlag = true;
             }
            // Here we are logging the security events collected in the tracker
            // if a FAULT has been found while processing the content types.
            if (contentErrorFlag){
                Iterator securityLogIterator =  contentWrapper.contentMetaDataWrapper().getSecurityLogTracker().keySet().iterator(); 
                while (securityLogIterator.hasNext()){
                    SecurityAuditLog.info(SecurityAuditLog.SecurityAction.SECURITY_ESAPI_LOG,cvSession().activeLocale(),cvSession().activeSite(),
                            cvSession().activeUser(),contentWrapper.contentMetaDataWrapper().getSecurityLogTracker().get(securityLogIterator.next()).toString()
                            ,clientIpAddress());
                }
                if (contentWrapper.getSecurityLogTracker().size()>0){
                    contentWrapper.clearSecurityLogTracker();
                }
            }
           
        } catch (Exception e) {
            // Any failure sends the user to a generic error page that leads back to ContentReview.
            super.logException(e, "ContentMetaDataEdit.saveAction() ");
            nextPage = super.genericErrorPage(this.returnPage());
        }

        return nextPage;
    }

    /**
     * Returns the previous page form
     *
     * @return WOComponent
     */
    public WOComponent cancelAction() {
        
        // Cancel discards tracked security events, uploaded files in the meta data document and
        // the session's temp files. A failed file delete is only logged.
        if (contentWrapper.getSecurityLogTracker().size()>0){
            contentWrapper.clearSecurityLogTracker();
        }
        

        // reset the metaDataWrapper so it does not have any up loaded files
        contentWrapper.contentMetaDataWrapper().resetMetaDataDoc();
        
        // Need to delete the old files if any in the temp directory before reloading the contentReview Page
        try {
           
            CVFTPHelper.deleteFiles(cvSession().sessionTempDirectory());
        } catch (IOException e) {
            
            logger.error("Error Deleting tmp file while cancel action on cotent edit", e);
        }
        
        
        return this.returnPage();
    }

    /**
     * A database error is logged, and the ContentReview page is still returned.
     */
    private WOComponent returnPage() {
        WOComponent nextPage = pageWithName("ContentReview");
        try {
            ((IWrappedBasePage) nextPage).useWrapper(this.contentWrapper);
        } catch (CVDatabaseException e) {
            super.logException(e);
        }
        return nextPage;
    }

    /**
     * @see INavigationForm#processForm(String)
     */
    public WOComponent processForm(String actionChoice) {

        // The action name is trimmed and compared case-insensitively. A null or unknown name, or
        // any failure, returns null.
        WOComponent nextPage = null;
        if (actionChoice != null) {
            try {
                if (actionChoice.trim().equalsIgnoreCase("saveAction")) {
                    nextPage = this.saveAction();
                } else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
                    nextPage = this.cancelAction();
                }
            } catch (Throwable e) {
                super.logException(e, "ContentMetaDataEdit.processForm()");
            }
        }

        return nextPage;
    }

    /**
     * This method will determine if the spell checker button should display for
     * a logged in locale.
     *
     * @return boolean
     */
    public boolean showSpellCheckerButton() {
        // content can be null since this may be a new record. so need to check
        // here
        return (contentWrapper.content() != null)
                ? contentWrapper.content().locale().supportsSpellChecking() : false;
    }
    
    /**
     * Returns true when no existing files are tracked. A CVFTPException marks the file as invalid.
     */
    private boolean validateExistingFiles(){
        
        boolean isValid = true;
        ContentMetaDataWrapper metaDataWrapper = contentWrapper.contentMetaDataWrapper();
        if (!metaDataWrapper.getExistingFilesTracker().isEmpty()) {
            
            Collection<AbstractContentWrapper.ContentFileBean> contentFileBeans = metaDataWrapper.getExistingFilesTracker().values();
            for (AbstractContentWrapper.ContentFileBean contentFileBean : contentFileBeans) {
                
                String fileName = contentFileBean.getContentFileName();
                boolean isSecured = contentFileBean.getFileIsSecured();
                
                try {
                    
                    String fullPathUrl = CVFTPHelper.getFileContentInMeta(cvSession(), metaDataWrapper.content(), fileName, isSecured);
                    CVFTPHelper.ContentFileValidationBean validationBean = 
                            CVFTPHelper.validateContentFile( cvSession(),fullPathUrl );
                    isValid = validationBean.isValid();
                    String fileType = "EXISTING FILENAME ";
                    // Only the first matching error kind is written to the audit log for each
                    // file.
                    if (validationBean.fileNameError){
                        String comments = fileType+ fileName + " FAIL REGEX PATTERN FROM IMCONSOLE CONTENT";
                        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOAD_FAIL_REGEX_PATTERN,cvSession().activeLocale(),cvSession().activeSite(),cvSession().activeUser(),comments,cvSession().clientIpAddress());
                       
                    }
                    else if (validationBean.invalidCharacterError) {
                        String comments = fileType+ fileName + " CONTAIN INVALID CHARACTERS FROM IMCONSOLE CONTENT";
                        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOAD_FAIL_INVALID_CHARACTERS,cvSession().activeLocale(),cvSession().activeSite(),cvSession().activeUser(),comments,cvSession().clientIpAddress());
                    }
                    else if (validationBean.mimeTypeError) {
                        String comments = fileType+ fileName + " MISMATCH MIME TYPE FROM IMCONSOLE CONTENT";
                        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOAD_FAIL_MIME_TYPE_MISMATCH,cvSession().activeLocale(),cvSession().activeSite(),cvSession().activeUser(),comments,cvSession().clientIpAddress());
                    }
                    
                } catch (CVFTPException e) {
                    
                    logger.error(e, e );
                    isValid = false;
                }
                
                if (!isValid) {
                    
                    // flag the file node as erroneous and record it in the tracker
                    Element contentFileNode = contentFileBean.getContentFileNode();
                    // The tracker key is the node's hash code, so the same node always maps to one
                    // tracker entry.
                    contentFileNode.setUserData("xmlformelement.wocomponent.existingfileerror", new Boolean(true), null);
                    metaDataWrapper.addElementToTracker(new Integer(contentFileNode.hashCode()).toString(), new Boolean(true));
                }
            }

        }

        return isValid;
    }


    /**
     * Returns the JavaScript files to include on the page.
     */
    public NSArray<String> jsScripts() {

        // Returns the live array, so callers can change what the page includes.
        return this.jsScripts;

    }
}
