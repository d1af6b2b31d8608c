package com.renrevia.admin.configuration;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.IFileManager;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.renrevia.foundation.utilities.CVLocalSystemFileManager;
import com.renrevia.foundation.utilities.FileManager;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Manage file transfer configuration items.
 */
public class FileTransferConfig extends AbstractConfigBasePage {

    public String methodType = null;

    public String mountPoint = null;

    public String ftpHostName = null;

    public String ftpUserName = null;

    public String ftpPassword = null;

    public boolean useStagingServer = false;

    public String ftpStagingHostName = null;

    public String ftpStagingUserName = null;

    public String ftpStagingPassword = null;

    public String contentUrlPrefix = null;

    public String stagingUrlPrefix = null;

    public String staticResourcePath = null;

    public String managementConsoleUrl = null;

    public boolean useSsl = false;

    public String securedUrlPrefix = null;

    public boolean ftpHostNameError = false;

    public boolean ftpUserNameError = false;

    public boolean ftpPasswordError = false;

    public boolean ftpStagingHostNameError = false;

    public boolean ftpStagingUserNameError = false;

    public boolean ftpStagingPasswordError = false;

    public boolean contentUrlPrefixError = false;

    public boolean stagingUrlPrefixError = false;

    public boolean securedUrlPrefixError = false;

    public boolean mountPointError = false;

    public boolean staticResourcePathError = false;

    public boolean managementConsoleUrlError = false;

    public boolean wysiwygLibraryPathError = false;

    public boolean wysiwygThumbnailPathError = false;

    public boolean isTesting = false;

    public boolean testResult = false;

    public String testError = null;

    public String testTypeName = null;
    
    public NSArray filesFound = null;
    
    public String fileName = null;

    public String wysiwygLibraryPath = null;
    
    public String wysiwygThumbnailPath = null;
    
	public static final String FILE_KEY = "FILE";

	public static final String FTP_KEY = "FTP";

	/** Information Manager ENV VAR path key. */
	public static final String IM_HOME_KEY = "$IM_HOME";

    // ============================================================
    // Constructors
    // ============================================================

    public FileTransferConfig(WOContext context) {
        // This key is passed to the base page; it is also the first parameter read below.
        super(context, "FILE_TRANSFER_TYPE");
        
        methodType = super.getConfigParameter("FILE_TRANSFER_TYPE");
        if (methodType != null) {
            methodType = methodType.toUpperCase();
        }
        mountPoint = super.getConfigParameter("CONTENT_RESOURCE_MOUNT_POINT");
        ftpHostName = super.getConfigParameter("FTP_SERVER_HOSTNAME");
        ftpUserName = super.getConfigParameter("FTP_SERVER_USERNAME");
        ftpPassword = super.getConfigParameter("FTP_SERVER_PASSWORD");
        ftpStagingHostName = super.getConfigParameter("FTP_STAGING_SERVER_HOSTNAME");
        ftpStagingUserName = super.getConfigParameter("FTP_STAGING_SERVER_USERNAME");
        ftpStagingPassword = super.getConfigParameter("FTP_STAGING_SERVER_PASSWORD");
        // Must stay after the six FTP reads above, because the staging decision compares
        // production and staging values that have to be loaded first.
        useStagingServer = determineUseStagingServer();
        contentUrlPrefix = super.getConfigParameter("RESOURCE_HOST_URL");
        stagingUrlPrefix = super.getConfigParameter("STAGING_RESOURCE_HOST_URL");
        staticResourcePath = super.getConfigParameter("STATIC_RESOURCE_PATH");
        managementConsoleUrl = super.getConfigParameter("MANAGEMENT_CONSOLE_URL");
        securedUrlPrefix = super.getConfigParameter("SECURE_RESOURCE_HOST_URL");
        // Must follow the read of SECURE_RESOURCE_HOST_URL, since determineUseSsl only looks at
        // that field.
        useSsl = determineUseSsl();
        wysiwygLibraryPath = super.getConfigParameter("WYSIWYG_LIBRARY_PATH");
        wysiwygThumbnailPath = super.getConfigParameter("WYSIWYG_THUMBNAIL_PATH");
    }

    // ============================================================
    // Public Methods
    // ============================================================

    /**
     * Provide a JavaScript block that will be inserted into the web page when it is rendered.
     * <p>
     * This method provides the logic to display the correct screen portions when the page is
     * opened.
     * 
     * @return the javascript function
     */
    public String javascriptString() {
        StringBuffer buffer = new StringBuffer();

        // Set the correct section to be displayed based on the method chosen
        if (methodType != null) {
            // The constructor already upper-cases the method, so the case-insensitive match also
            // covers values set later by the form. A non-null method that is neither FTP nor FILE
            // leaves both sections as they are.
            if (methodType.trim().equalsIgnoreCase("FTP")) {
                buffer.append("showRow('FTPSECTION');\n");
                buffer.append("hideRow('FILESECTION');\n");
            } else if (methodType.trim().equalsIgnoreCase("FILE")) {
                buffer.append("showRow('FILESECTION');\n");
                buffer.append("hideRow('FTPSECTION');\n");
            }
        } else {
            buffer.append("hideRow('FTPSECTION');\n");
            buffer.append("hideRow('FILESECTION');\n");
        }

        // Display the staging checkbox correctly
        if (useStagingServer) {
            buffer.append("showStaging();\n");
        } else {
            buffer.append("hideStaging();\n");
        }

        // Display secured server section
        if (useSsl) {
            buffer.append("showRow('SSLSECTION');\n");
        } else {
            buffer.append("hideRow('SSLSECTION');\n");
        }

        return buffer.toString();
    }

    /**
     * Determine if the user has chosen to use a staging server by comparing the values in the
     * productive and staging server fields.
     * 
     * @return the determination boolean
     */
    public boolean determineUseStagingServer() {
        boolean result = false;

        // Staging counts as unused only when all three production values are non-null and equal
        // their staging twins. Example: host "a"/"a", user "u"/"u", password "p"/"p" gives false;
        // any null production value gives true.
        result = ((ftpHostName != null) && ftpHostName.equals(ftpStagingHostName));
        result = result && ((ftpUserName != null) && ftpUserName.equals(ftpStagingUserName));
        result = result && ((ftpPassword != null) && ftpPassword.equals(ftpStagingPassword));

        // This is the inverse of the identity test, so a fresh configuration with every value null
        // reports that a staging server is in use.
        return !result;
    }

    /**
     * Determine if the user has chosen to use an SSL URL by checking whether a secured URL
     * prefix is set.
     * 
     * @return the determination boolean
     */
    public boolean determineUseSsl() {
        return ((securedUrlPrefix != null) && (securedUrlPrefix.length() > 0));
    }

    /**
     * Validate the entries in this page.
     * 
     * @return whether the page is valid or not
     */
    @Override
    public boolean isValid() {
        // Clear error flags
        mountPointError = false;
        ftpHostNameError = false;
        ftpUserNameError = false;
        ftpPasswordError = false;
        ftpStagingHostNameError = false;
        ftpStagingUserNameError = false;
        ftpStagingPasswordError = false;
        contentUrlPrefixError = false;
        stagingUrlPrefixError = false;
        securedUrlPrefixError = false;
        staticResourcePathError = false;
        pageError = false;

        // Check to ensure the static resource path is filled out
        staticResourcePathError = super.isStringEmpty(staticResourcePath);

        // Determine which fields are filled out based on the method chosen
        if ((methodType != null) && methodType.trim().equalsIgnoreCase(FTP_KEY)) {
            ftpHostNameError = super.isStringEmpty(ftpHostName);
            ftpUserNameError = super.isStringEmpty(ftpUserName);
            ftpPasswordError = super.isStringEmpty(ftpPassword);
            // Staging credentials are required only in FTP mode and only while a staging server is
            // in use.
            if (useStagingServer) {
                ftpStagingHostNameError = super.isStringEmpty(ftpStagingHostName);
                ftpStagingUserNameError = super.isStringEmpty(ftpStagingUserName);
                ftpStagingPasswordError = super.isStringEmpty(ftpStagingPassword);
            }
        } else {
            // The literal "n/a", in any case, is treated the same as an empty mount point. This
            // branch also runs when the method is null or not FTP.
            mountPointError = ((super.isStringEmpty(this.mountPoint)) || (this.mountPoint.equalsIgnoreCase("n/a")));
        }

        // Ensure the public URL is filled out
        contentUrlPrefixError = super.isStringEmpty(contentUrlPrefix);

        // Ensure the staging URL is filled out
        stagingUrlPrefixError = super.isStringEmpty(stagingUrlPrefix);

        // Ensure the secured URL is filled out if SSL is desired
        if (useSsl) {
            securedUrlPrefixError = super.isStringEmpty(securedUrlPrefix);
        }

        // Ensure the WYSIWYG library path and thumbnail path are filled out
        wysiwygLibraryPathError = super.isStringEmpty(wysiwygLibraryPath);
        wysiwygThumbnailPathError = super.isStringEmpty(wysiwygThumbnailPath);
        
        pageError = (mountPointError || ftpHostNameError || ftpUserNameError || ftpPasswordError
                || ftpStagingHostNameError || ftpStagingUserNameError || ftpStagingPasswordError
                || contentUrlPrefixError || stagingUrlPrefixError || securedUrlPrefixError
                || wysiwygLibraryPathError || wysiwygThumbnailPathError || staticResourcePathError);

        return !pageError;
    }

    public boolean testFtpServer(String server, String user, String password) {
        // Initialize variables
        IFileManager fm = null;
        BufferedWriter writer = null;
        File dummyFile = null;

        // Exit if there are page errors
        if (isValid()) {
            try {
                isTesting = true;
                testError = null;
                filesFound = null;

                // Initialize variables
                testResult = false;

                // Connect to the publication server
                fm = new FileManager(server, user, password);

                // Write a dummy file
                dummyFile = new File("im.test");
                writer = new BufferedWriter(new FileWriter(dummyFile));
                writer
                        .write("Information Manager Admin Console Test File.\n\nThis is a test file. You may delete this file.");
                // The writer is closed before the upload so the content is flushed. Closing it
                // again in finally has no effect on a BufferedWriter that is already closed.
                writer.close();

                // Put the dummy file
                fm.putFile(dummyFile);

                // Delete the dummy file
                fm.deleteFile("im.test");
                
                // Do directory listing
                filesFound = fm.fileList();

                // Show success
                testResult = true;

            } catch (CVFTPException e) {
                testResult = false;
                
                // The underlying cause's message is shown when there is one, because it is usually
                // more specific than the wrapper's.
                if (e.originalThrownCondition() != null) {
                    testError = e.originalThrownCondition().getMessage();
                } else {
                    testError = e.getMessage();
                }

            } catch (Throwable e) {
                testResult = false;
                
                // This may leave testError null if the throwable has no message.
                testError = e.getMessage();
            } finally {
                // Disconnect from the server
                if (fm != null) {
                    try {
                        fm.disconnect();
                    } catch (CVFTPException e1) {
                        super.logException(e1);
                    }
                }

                // Close the file
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e1) {
                        super.logException(e1, "FileTransferConfig.testFtpServer()");
                    }
                }

                // Delete the file
                if ((dummyFile != null) && (dummyFile.exists())) {
                    try {
                        dummyFile.delete();
                    } catch (Throwable e1) {
                        super.logException(e1, "FileTransferConfig.testFtpServer()");
                    }
                }
            }
        }

        return testResult;
    }

    public WOComponent testPublishedFtpServer() {
        testTypeName = "FILETRANSFERCONFIG_TEST_PUBLISHEDSERVER_LABEL";

        testFtpServer(ftpHostName, ftpUserName, ftpPassword);

        // A null result makes WebObjects redisplay this same page with the test fields filled in.
        return null;
    }

    public WOComponent testStagingFtpServer() {
        testTypeName = "FILETRANSFERCONFIG_TEST_STAGINGSERVER_LABEL";

        testFtpServer(ftpStagingHostName, ftpStagingUserName, ftpStagingPassword);

        return null;
    }

    /**
     * Process a key containing the environmental variable name of IM_HOME. This method will replace
     * any occurrences of this property with the real disk location of the current deployment
     * environment.
     * 
     * @param keyElement String which may contain "$IM_HOME"
     * @return String processed String with associated resolved file path.
     */
    public String processKey(String keyElement) {
        String key = keyElement;
        if (key != null) {
            if (key.indexOf(IM_HOME_KEY) > -1) {
                String imHome = Application.appInstance().applicationHomeDir().getAbsolutePath();
                // String.replace substitutes every literal occurrence. Example: with home
                // "/opt/im", "$IM_HOME/res" becomes "/opt/im/res". Null input is returned as null.
                key = key.replace(IM_HOME_KEY, imHome);
            }
        }
        return key;
    }

    /**
     * Test access to the location.
     * @return the resulting page
     */
    public WOComponent testFileServer() {
        // Initialize variables
        IFileManager fm = null;
        BufferedWriter writer = null;
        File dummyFile = null;

        testTypeName = "FILETRANSFERCONFIG_TEST_FILESERVER_LABEL";
        // Exit if there are page errors
        if (isValid()) {
        try {
            this.isTesting = true;

            // Initialize variables
            testResult = false;
            filesFound = null;
            
            // Open the local file system location
            fm = new CVLocalSystemFileManager(processKey(mountPoint));

            // Write a dummy file
            dummyFile = new File("im.test");
            writer = new BufferedWriter(new FileWriter(dummyFile));
            writer
                    .write("Information Manager Admin Console Test File.\n\nThis is a test file. You may delete this file.");
            writer.close();

            // Put the dummy file
            fm.putFile(dummyFile);

            // Delete the dummy file
            fm.deleteFile("im.test");
            
            // Do directory listing
            filesFound = fm.fileList();

            // Show success
            testResult = true;

        } catch (CVFTPException e) {
            testResult = false;
            if (e.originalThrownCondition()!=null) {
                testError = e.originalThrownCondition().getMessage();
            } else {
                testError = e.getMessage();
            }

        } catch (Throwable e) {
            testResult = false;
            testError = e.getMessage();
        
        } finally {
            // Disconnect from the file manager
            if (fm != null) {
                try {
                    fm.disconnect();
                } catch (CVFTPException e1) {
                    super.logException(e1);
                }
            }

            // Close the file
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    super.logException(e1, "FileTransferConfig.testFileServer()");
                }
            }

            // Delete the file
            if ((dummyFile != null) && (dummyFile.exists())) {
                try {
                    dummyFile.delete();
                } catch (Throwable e1) {
                    super.logException(e1, "FileTransferConfig.testFileServer()");
                }
            }
        }
        
    }
    
        return null;
    }
    
    /**
     * Second binding for the usingSsl radio button
     * @return boolean yay or nay
     */
    public boolean usingSSL() {
        // This reads the stored USE_SSL flag rather than the useSsl field. A flagged secured-URL
        // error keeps the SSL option selected so the user sees the missing field.
        return(cvSession().configurationManager().isValueTrue("USE_SSL") || securedUrlPrefixError);
    }
    
    /**
     * Sets usingSSL as true
     * @param usingSSL
     */
    public void setUsingSSL(boolean usingSSL) {
        // A false value is ignored, because the paired notUsingSSL binding is the one that turns
        // SSL off. This keeps the two radio bindings from overwriting each other.
        if (usingSSL) {
            useSsl = true;
        }
    }
    
    /**
     * Getter for the notUsingSsl checkbox.
     * @return boolean
     */
    public boolean notUsingSSL() {
        // This is the exact negation of usingSSL, so exactly one of the two radio buttons is
        // selected.
        return !(securedUrlPrefixError || cvSession().configurationManager().isValueTrue("USE_SSL"));
    }
    
    /**
     * Setter for the notUsingSsl checkbox.
     * @param notSsl
     */
    public void setNotUsingSSL(boolean notSsl) {
        // A false value is ignored, for the same reason as in setUsingSSL.
        if (notSsl) {
            useSsl = false;
        }
    }
    
    /**
     * Save the file transfer configuration parameters to the repository.
     * 
     * @throws Exception bad thing
     */
	@Override
    public void saveChanges() throws Exception {
        // File transfer parameters
        setValueToBeSaved(methodType, "FILE_TRANSFER_TYPE");
        setValueToBeSaved(staticResourcePath, "STATIC_RESOURCE_PATH");
        setValueToBeSaved(managementConsoleUrl, "MANAGEMENT_CONSOLE_URL");

        // Write either the filesystem or FTP parameters
        if ((methodType != null) && (methodType.trim().equalsIgnoreCase(FILE_KEY))) {
            setValueToBeSaved(mountPoint, "CONTENT_RESOURCE_MOUNT_POINT");

            // Nulling the FTP fields here makes the unconditional saves below write null for every
            // FTP key in FILE mode.
            ftpHostName = null;
            ftpUserName = null;
            ftpPassword = null;
            ftpStagingHostName = null;
            ftpStagingUserName = null;
            ftpStagingPassword = null;
        } else {
            // Any method other than FILE, including a null method, clears the stored mount point.
            setValueToBeSaved(null, "CONTENT_RESOURCE_MOUNT_POINT");
        }
        setValueToBeSaved(ftpHostName, "FTP_SERVER_HOSTNAME");
        setValueToBeSaved(ftpUserName, "FTP_SERVER_USERNAME");
        setValueToBeSaved(ftpPassword, "FTP_SERVER_PASSWORD");

        if (useStagingServer) {
            setValueToBeSaved(ftpStagingHostName, "FTP_STAGING_SERVER_HOSTNAME");
            setValueToBeSaved(ftpStagingUserName, "FTP_STAGING_SERVER_USERNAME");
            setValueToBeSaved(ftpStagingPassword, "FTP_STAGING_SERVER_PASSWORD");

            setValueToBeSaved(stagingUrlPrefix, "STAGING_RESOURCE_HOST_URL");
        } else {
            // With no staging server, the staging keys mirror the production values. On the next
            // load determineUseStagingServer then sees identical pairs and reports false, so the
            // checkbox state survives the save.
            setValueToBeSaved(ftpHostName, "FTP_STAGING_SERVER_HOSTNAME");
            setValueToBeSaved(ftpUserName, "FTP_STAGING_SERVER_USERNAME");
            setValueToBeSaved(ftpPassword, "FTP_STAGING_SERVER_PASSWORD");

            // Without staging, the staging URL is stored as the public URL, whatever was typed
            // into the staging field.
            setValueToBeSaved(contentUrlPrefix, "STAGING_RESOURCE_HOST_URL");
        }
        setValueToBeSaved(contentUrlPrefix, "RESOURCE_HOST_URL");

        // Write SSL config info
        if (useSsl) {
            setValueToBeSaved("true", "USE_SSL");
            setValueToBeSaved(securedUrlPrefix, "SECURE_RESOURCE_HOST_URL");
        } else {
            setValueToBeSaved("false", "USE_SSL");
            // An empty secured prefix makes determineUseSsl return false on the next load,
            // matching USE_SSL=false.
            setValueToBeSaved("", "SECURE_RESOURCE_HOST_URL");
        }

        // Audit the change
        String comments = "FILE TRANSFER CONFIGURATION CHANGED ";

        setValueToBeSaved(wysiwygLibraryPath, "WYSIWYG_LIBRARY_PATH");
        setValueToBeSaved(wysiwygThumbnailPath, "WYSIWYG_THUMBNAIL_PATH");

        // Only the fixed comment text is logged, not the saved values, so credentials do not
        // appear in the audit record.
        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(),
                activeUser(), comments, clientIpAddress());
    }

    /**
     * Determine the error page to be used.
     * 
     * @param e the exception thrown
     * @return the error page
     */
	@Override
    public WOComponent errorPageToUse(CVException e) {
        // Save failures always return to the configuration list rather than to this page.
        return super.handleExceptionAndReturnPage(pageWithName("ConfigurationList"), "FILETRANSFERCONFIG_SAVE", e, true);
    }

    /**
     * Revert page.
     * 
     * @return the reloaded component or error page
     */
    public WOComponent revertToDefaultAction() {
        WOComponent nextPage = null;
        try {
            removeValueWithKey("FILE_TRANSFER_TYPE");
            removeValueWithKey("STATIC_RESOURCE_PATH");
            removeValueWithKey("MANAGEMENT_CONSOLE_URL");

            removeValueWithKey("CONTENT_RESOURCE_MOUNT_POINT");
            removeValueWithKey("FTP_SERVER_HOSTNAME");
            removeValueWithKey("FTP_SERVER_USERNAME");
            removeValueWithKey("FTP_SERVER_PASSWORD");
            removeValueWithKey("FTP_STAGING_SERVER_HOSTNAME");
            removeValueWithKey("FTP_STAGING_SERVER_USERNAME");
            removeValueWithKey("FTP_STAGING_SERVER_PASSWORD");
            removeValueWithKey("RESOURCE_HOST_URL");
            removeValueWithKey("STAGING_RESOURCE_HOST_URL");
            removeValueWithKey("SECURE_RESOURCE_HOST_URL");
            removeValueWithKey("USE_SSL");
            removeValueWithKey("WYSIWYG_LIBRARY_PATH");
            removeValueWithKey("WYSIWYG_THUMBNAIL_PATH");

            // reload the current properties
            CVConfiguration siteConfig = super.cvSession().configurationManager().getSiteConfiguration();
            // The properties are persisted before the reload, so the reload reads the
            // configuration with the removed keys and falls back to defaults.
            siteConfig.saveProperties();
            super.cvSession().configurationManager().reloadConfigurationForSite();

            // A new page instance is created, so its constructor rereads the reverted values.
            nextPage = pageWithName("FileTransferConfig");
        } catch (Throwable thrownCondition) {
            // Any failure, not only a database one, is wrapped as a database exception and sends
            // the user back to the configuration list.
            CVDatabaseException e = new CVDatabaseException(thrownCondition);
            e.appendLogInfo("FileTransferConfig.revertToDefaultAction()");
            nextPage = super.handleExceptionAndReturnPage(pageWithName("ConfigurationList"), "FILETRANSFERCONFIG_REVERT", e, true);
        }

        return nextPage;
    }

    /**
     * Process the form submission.
     * 
     * @param actionChoice the user action
     * @return the resulting page
     */
	@Override
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;

        if (actionChoice != null) {
            // Action names are matched case-insensitively after trimming. A null or unknown action
            // returns null, which redisplays the page.
            if (actionChoice.trim().equalsIgnoreCase("saveAction")) {
                nextPage = saveAction();
            } else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
                nextPage = cancelAction();
            } else if (actionChoice.trim().equalsIgnoreCase("overrideAction")) {
                nextPage = overrideAction();
            } else if (actionChoice.trim().equalsIgnoreCase("revertToDefaultAction")) {
                nextPage = revertToDefaultAction();
            } else if (actionChoice.trim().equalsIgnoreCase("testPublishedFtpServer")) {
                nextPage = testPublishedFtpServer();
            } else if (actionChoice.trim().equalsIgnoreCase("testStagingFtpServer")) {
                nextPage = testStagingFtpServer();
            } else if (actionChoice.trim().equalsIgnoreCase("testFileServer")) {
                nextPage = testFileServer();
            }
        }

        return nextPage;
    }

    public String fileTransferConfigSavingToCurrentLabel() {
        return super.getLocalizedResourceWithReplacementText("FILETRANSFERCONFIG_SAVING_TOCURRENT_LABEL", super.repositoryName());
    }

}
