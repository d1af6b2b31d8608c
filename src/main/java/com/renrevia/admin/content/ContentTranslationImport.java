package com.renrevia.admin.content;

import com.renrevia.admin.data.DataImportBase;
import com.renrevia.admin.data.RepositoryImport;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.io.File;
import java.io.IOException;

/*******************************************************************************
 * A component for performing the first step in association of content text records to ISO Codes for import into the
 * repository.
 ******************************************************************************/
public class ContentTranslationImport extends DataImportBase implements INavigationForm {
    private static final long serialVersionUID = 1L;

    public String invalidFileErrorMessage = cvSession().getLocalizedResource("CONTENTTRANSLATIONIMPORT_INVALIDCHANNEL");

    public boolean importThreadIOException = false;

    public boolean overwriteRecordsSameVersion = false; // if content record
                                                        // already has a
                                                        // version with the
                                                        // same major version
                                                        // delete
    public boolean overwriteRecordsNewVersion = false; // if content record
                                                       // already has a version
                                                       // with the same major
                                                       // version, expire it
                                                       // and create a new one

    public boolean putIntoWorkflow = true;
    public boolean approveRecords = false;
    public boolean publishRecords = false;

    private ContentTranslationImportThread importThread;

    /**
     * Public constructor
     * 
     * @param context The context of this request.
     */
    public ContentTranslationImport(WOContext context) {
        super(context);
    }

    /**
     * Sets the format for the file selection page error.
     * 
     * @return boolean True if there is a file selection error.
     */
    @Override
    public boolean showPageError() {
        return !hasFile || !isFileValid;
    }

    /**
     * Tests if this page is valid.
     * 
     * @return boolean False if a file was not uploaded.
     */
    @Override
    public boolean isValid() {
        // All three flags are reset on every call, so an earlier failed attempt does not keep the page
        // in error.
        hasFile = true;
        isFileValid = true;
        importThreadIOException = false;

        // Only an existing file whose name ends in ".zip" is accepted. The check is
        // case-sensitive, so ".ZIP" is rejected.
        if (importFile == null || !importFile.exists() || !importFile.getName().endsWith(".zip")) {
            hasFile = false;
        } else {
            try {
                File tempDir = cvSession().sessionTempDirectory();
                // Building the thread is the validation step. An IllegalArgumentException from its
                // constructor marks the file invalid, while an IOException is reported separately
                // as an import error.
                importThread = new ContentTranslationImportThread(importFile, tempDir, super.mailInfo(), super.activeSite().guid(), super.activeUser().guid(), super.activeLocale().guid(), cvSession().liveConnectionInfo(), cvSession().stagingConnectionInfo(), overwriteRecordsSameVersion, overwriteRecordsNewVersion, approveRecords, publishRecords, super.clientIpAddress());
            } catch (IllegalArgumentException iae) {
                isFileValid = false;
            } catch (IOException ioe) {
                logger.error(ioe, ioe);
                importThreadIOException = true;
            }

        }

        // importThreadIOException is set only by the current attempt, so it reflects this call alone.
        return hasFile && isFileValid && !importThreadIOException;
    }

    /**
     * Directs the user back to the previous page.
     * 
     * @return WOComponent The repository import page.
     */
    @Override
    public WOComponent cancelAction() {
        return pageWithName(RepositoryImport.class);
    }

    /**
     * Determines which page to display based on the upload and validation result.
     * 
     * @return WOComponent The appropriate page.
     */
    public WOComponent nextAction() {
        WOComponent nextPage = null;

        // An upload failure takes precedence over validation. The uploaded file, if present, is
        // removed before the error page is shown.
        if (uploadFailureException != null) {
            // delete the (invalid) file if already on the server
            if (importFile != null) {
                if (!importFile.delete()) {
                    logger.warn("Unable to remove invalid upload file: " + importFile.getAbsolutePath());
                }
            }

            nextPage = detailedErrorPage(pageWithName("RepositoryImport"), super.getLocalizedResource("CONTENTTRANSLATIONIMPORT_ERROR_RETURN_LINK"), super.getLocalizedResource("CONTENTTRANSLATIONIMPORT_ERROR_TITLE"), super.getLocalizedResource("CONTENTTRANSLATIONIMPORT_UPLOAD_IO_ERROR"));
        } else {

            // isValid builds a new thread on every call, so it must run before the thread is
            // handed to step two.
            if (isValid()) {
                ContentTranslationImportStepTwo contentImportStepTwo = (ContentTranslationImportStepTwo) pageWithName("ContentTranslationImportStepTwo");
                contentImportStepTwo.setImportThread(importThread);

                nextPage = contentImportStepTwo;
            }

            // Step two holds the thread from here. If validation failed without an IO error,
            // nextPage stays null.
            importThread = null;
            // An IO error replaces any step two page with an import error summary.
            if (importThreadIOException) {
                TranslationExportSummary summaryPage = pageWithName(TranslationExportSummary.class);
                summaryPage.setError(true);
                summaryPage.setIsExport(false);
                summaryPage.setErrorMessage(super.getLocalizedResource("RESOURCEIMPORT_ERROR"));

                nextPage = summaryPage;
            }
        }

        return nextPage;
    }

    /**
     * Processes the action chosen by the user.
     * 
     * @param actionChoice The action chosen by the user.
     * @return WOComponent The next page based on the user action.
     */
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;

        if (actionChoice != null) {
            // Choices are trimmed and compared ignoring case; any other value returns null.
            if (actionChoice.trim().equalsIgnoreCase("nextAction")) {
                nextPage = nextAction();
            } else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
                nextPage = cancelAction();
            }
        }
        return nextPage;
    }

}
