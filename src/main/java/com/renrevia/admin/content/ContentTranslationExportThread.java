/*
 * Runs as a background progress job that exports one content channel's text records for
 * translation into a temporary directory tree. performAction loads the locales and channel by ID
 * inside a locked editing context and picks the records by one of three mode flags. It then writes
 * channel.properties and readme.txt for the channel. For each record it creates a subdirectory
 * holding a properties file, the record's resource files copied from staging, and its XML.
 * Per-record destination versions live in shared fields that resolveDestinationVersion fills just
 * before writeSupportData reads them. The finished directory, a file name and the record count are
 * handed to the TranslationExportSummary next page.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.PropertyUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Progress is reported to the progress component through the setters inherited from
 * CVProgressThread, and the outcome goes through the next page component.
 */
public class ContentTranslationExportThread extends CVProgressThread {

    /**
     * Incremented only after a record's XML file is written, so it counts fully exported records
     * and becomes the summary page's item count.
     */
    private int count = 0;
    private NSArray<ContentText> contentToExport = null;
    private String siteRefKey = null;
    private File rootTempDir = null;
    private File tempDir = null;
    private String countryCode = null;
    private Locale baseLocale = null;
    private String baseLocaleID = null;
    private Locale destLocale = null;
    private String destLocaleID = null;
    private Locale activeLocale = null;
    private String activeLocaleID = null;
    public static Logger logger = Logger.getLogger(ContentTranslationExportThread.class);
    /**
     * Overwritten for each record by resolveDestinationVersion and read by writeSupportData, so
     * each value belongs only to the record currently being processed.
     */
    private String destinationMajorVersion = null;
    private String destinationMinorVersion = null;
    private ContentChannel contentChannel = null;
    private String contentChannelID = null;
    private boolean channelHasWorkflow = false;
    /**
     * The mode flags are tested in the order requestedOnly, allMaster, allRecords, and the first
     * true one wins; if none is set, contentToExport stays null and the no-records error is shown.
     */
    private boolean requestedOnly = false;
    private boolean allMaster = false;
    private boolean allRecords = false;
    private CVServerConnectionInfo stagingConnectionInfo = null;

    public ContentTranslationExportThread(String siteRefKey, CVServerConnectionInfo stagingConnectionInfo, String activeLocaleID, String baseLocaleID, String destLocaleID, String contentChannelID, File rootTempDir, boolean requestedOnly, boolean allMaster, boolean allRecords) {

        super("Content Translation Export");
        // Validated up front so the export never starts without a usable root directory to build
        // under.
        if (rootTempDir == null || !rootTempDir.isDirectory()) {
            throw new IllegalArgumentException("rootTempDir must not be null, it must exist, and it must be a directory");
        } else {
            super.setMajorStatus("Content Translation Export");
            super.setMinorStatus("Preparing data...");
            // Progress is tracked as a percentage out of 100, passed as strings.
            super.setTotalProgress("100");
            super.setCurrentProgress("0");
            this.siteRefKey = siteRefKey;
            this.stagingConnectionInfo = stagingConnectionInfo;
            this.activeLocaleID = activeLocaleID;
            this.baseLocaleID = baseLocaleID;
            this.destLocaleID = destLocaleID;
            this.contentChannelID = contentChannelID;
            this.rootTempDir = rootTempDir;
            this.requestedOnly = requestedOnly;
            this.allMaster = allMaster;
            this.allRecords = allRecords;
        }

    }

    @Override
    public void performAction() {

        // The next page component must already be set to a TranslationExportSummary, since this
        // cast runs before the try block.
        TranslationExportSummary nextPage = (TranslationExportSummary) getNextPageComponent();
        EOEditingContext ec = EOFactory.actionEditingContext();
        // The lock is held for the whole export, including file and FTP work, and is released in
        // the finally block.
        ec.lock();
        try {
            activeLocale = (Locale) AbstractEO.objectForID(ec, Locale.eoEntityName(), activeLocaleID);
            baseLocale = (Locale) AbstractEO.objectForID(ec, Locale.eoEntityName(), baseLocaleID);
            destLocale = (Locale) AbstractEO.objectForID(ec, Locale.eoEntityName(), destLocaleID);
            contentChannel = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), contentChannelID);
            // When the channel ID matches nothing, the workflow flag keeps its default of false.
            if (contentChannel != null) {
                setChannelHasWorkflow(contentChannel.hasWorkflow());
            }

            if (requestedOnly) {
                contentToExport = ContentText.pendingTranslationRequestsForLocaleInChannel(ec, contentChannel, baseLocale, destLocale);
            } else if (allMaster) {
                contentToExport = ContentText.latestContentTextsInLocale(ec, contentChannel, baseLocale, true);
            } else if (allRecords) {
                contentToExport = ContentText.latestContentTextsInLocale(ec, contentChannel, baseLocale, false);
            }

            if (contentToExport != null && contentToExport.count() > 0) {

                // determine translator country for the content to be exported
                countryCode = destLocale.languageCode();
                // Falls back to the locale description when the destination locale has no language
                // code.
                if (countryCode == null) {
                    countryCode = destLocale.localeDesc();
                }

                // Builds rootTempDir/siteRefKey/countryCode/channelReferenceKey, for example
                // root/site1/fr/news.
                tempDir = new File(rootTempDir, siteRefKey);
                tempDir = new File(tempDir, countryCode);
                tempDir = new File(tempDir, contentChannel.referenceKey());

                // An existing directory is emptied so files from an earlier export of the same
                // site, locale and channel don't mix with this run's.
                if (tempDir.exists()) {
                    try {
                        FileUtils.cleanDirectory(tempDir);
                    } catch (IOException ioe) {
                        logger.warn("Unable to clean content export temp directory :" + tempDir.getAbsolutePath());
                        throw ioe;
                    }
                } else {
                    if (!tempDir.mkdirs()) {
                        logger.warn("Unable to create content export temp directory :" + tempDir.getAbsolutePath());
                        throw new IOException("Unable to create content export temp directory '" + tempDir.getAbsolutePath() + "'");
                    }
                }

                // Write out the channel properties and readme files.
                writeReadMe();

                for (int i = 0; i < contentToExport.count(); i++) {
                    super.setMinorStatus("Processing record " + (i + 1) + " of " + contentToExport.count());
                    ContentText ct = contentToExport.objectAtIndex(i);

                    File contentTextDir = new File(tempDir, ct.guid());
                    // mkdir fails if the directory already exists, so a GUID that appears twice in
                    // the list aborts the whole export with an IOException.
                    if (contentTextDir.mkdir() == false) {
                        throw new IOException("Unable to make content text resource export directory '" + contentTextDir.getAbsolutePath() + "'");
                    }

                    processContentForExport(ct, contentTextDir);

                    // Integer division truncates before rounding: with 3 records the progress goes
                    // 33, 66, 100.
                    super.setCurrentProgress(String.valueOf(Math.round(((i + 1) * 100) / contentToExport.count())));
                }

                // Build up the follow-up action information
                nextPage.setFile(tempDir);
                nextPage.contentChannel = contentChannel;
                // Produces siteRefKey_channelKey_baseLang_to_destLang, for example
                // site1_news_en_to_fr.
                StringBuilder exportFileName = new StringBuilder(siteRefKey);
                exportFileName.append('_');
                exportFileName.append(contentChannel.referenceKey());
                exportFileName.append('_');
                exportFileName.append(baseLocale.languageCode());
                exportFileName.append("_to_");
                exportFileName.append(destLocale.languageCode());
                nextPage.setFileName(exportFileName.toString());
                nextPage.numOfItems = String.valueOf(count);
                ((ProgressComponent) getProgressComponent()).setReturnComponent(nextPage);
            } else {
                // A null or empty record list reports a localized no-records error instead of
                // creating any directory.
                nextPage.setError(true);
                nextPage.setErrorMessage(getLocalizedResource("CONTENTEXPORT_NORECORDS"));
                ((ProgressComponent) this.getProgressComponent()).setReturnComponent(nextPage);
            }
        } catch (Exception e) {
            // Any failure marks the summary page as errored without a message, and files already
            // written stay in the temp directory.
            nextPage.setError(true);
            ((ProgressComponent) getProgressComponent()).setReturnComponent(nextPage);
            logger.error(e.getMessage(), e);
        } finally {
            // The unlock and the done flag happen on every path, so the progress page always
            // learns the job has finished.
            ec.unlock();
            super.setDone(true);
        }

    }

    /**
     * Exports a single content text record into its own directory.
     * 
     * @param ct The content text record to export
     * @param contentTextDir The directory the record is exported into
     */
    private void processContentForExport(ContentText ct, File contentTextDir) throws CVXMLException, CVIOException, IOException, CVDatabaseException, CVFTPException {

        // The XML is parsed first, so malformed XML throws before the properties and resource
        // files are written.
        Document newDoc = DOMHelper.stringToDocument(ct.xml(), true);

        // Must run before writeSupportData, which writes the destination version fields this call
        // sets.
        resolveDestinationVersion(ct, destLocale);

        // for the content text record, write out supporting information
        writeSupportData(ct, contentTextDir);

        // for the content text record, export all bit files and media related
        // to the record being exported.
        CVFTPHelper.copyContentResourceFilesToDirectory(stagingConnectionInfo, siteRefKey, ct, contentTextDir, true);

        // Write the XML file to the directory
        writeXMLFile(newDoc, ct, contentTextDir);

        // Add one to the number of content text rows exported.
        count++;

    }

    /**
     * Writes the channel GUID and destination locale GUID to channel.properties, then writes
     * readme.txt with localized labels followed by the generation time, channel key and locale
     * descriptions.
     */
    private void writeReadMe() throws IOException {
        File channelPropertiesFile = new File(tempDir, "channel.properties");
        Properties properties = new Properties();
        properties.setProperty("CONTENTCHANNELGUID", contentChannel.guid());
        properties.setProperty("DESTINATIONLOCALE", destLocale.guid());
        PropertyUtils.writeToFile(properties, channelPropertiesFile);

        File readMe = new File(tempDir, "readme.txt");

        NSTimestamp today = new NSTimestamp();

        BufferedWriter br = null;

        try {

            br = new BufferedWriter(new FileWriter(readMe));
            br.write(getLocalizedResource("CONTENTEXPORT_README_FILE_IM"));
            br.newLine();
            br.write(getLocalizedResource("CONTENTEXPORT_README_FILE_GENERATED") + today.toString());
            br.newLine();
            br.write(getLocalizedResource("CONTENTEXPORT_README_FILE_CONTENTCHANNEL") + contentChannel.referenceKey());
            br.newLine();
            br.write(getLocalizedResource("CONTENTEXPORT_README_FILE_BASELOCALE") + baseLocale.localeDesc());
            br.newLine();
            br.write(getLocalizedResource("CONTENTEXPORT_README_FILE_DESTLOCALE") + destLocale.localeDesc());

        } finally {

            // Closing happens in finally so the file handle is released even if a write fails; a
            // failure to close is only logged.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    logger.warn("IOException trying to close buffered writer: " + ioe);
                }
            }

        }

    }

    /**
     * Writes GUID.properties for the record, with base versions from the record itself and
     * destination versions from the fields set for this record.
     */
    private void writeSupportData(ContentText ct, File contentTextDir) throws IOException {
        File contentTextPropertiesFile = new File(contentTextDir, ct.guid() + ".properties");

        Properties properties = new Properties();
        properties.setProperty("CONTENTCHANNELGUID", ct.contentChannel().guid());
        properties.setProperty("CONTENTTEXTGUID", ct.guid());
        properties.setProperty("BASELOCALE", ct.locale().guid());
        properties.setProperty("BASEMAJORVERSION", ct.majorVersion().toString());
        properties.setProperty("BASEMINORVERSION", ct.minorVersion().toString());
        properties.setProperty("DESTINATIONLOCALE", destLocale.guid());
        properties.setProperty("DESTINATIONMAJORVERSION", destinationMajorVersion);
        properties.setProperty("DESTINATIONMINORVERSION", destinationMinorVersion);
        PropertyUtils.writeToFile(properties, contentTextPropertiesFile);

    }

    private void writeXMLFile(Document doc, ContentText ct, File contentTextDir) throws CVIOException {

        File contentTextXMLFile = new File(contentTextDir, ct.guid() + ".xml");

        String xmlString = DOMHelper.printOmitXMLDeclaration(doc);

        CVIOUtils.writeStringToFile(xmlString, contentTextXMLFile);

    }

    /**
     * With workflow, a latest destination version 2.3 becomes 2.4 and no existing version gives
     * 0.1. Without workflow, 2.3 becomes 3.0 and no existing version gives 1.0.
     */
    private void resolveDestinationVersion(ContentText ct, Locale destinationLocale) throws CVDatabaseException {

        ContentText latestDestinationVersion = ct.latestVersionContentTextForLocale(destinationLocale);
        if (channelHasWorkflow()) {
            if (latestDestinationVersion != null) {
                destinationMajorVersion = String.valueOf(latestDestinationVersion.majorVersion().intValue());
                destinationMinorVersion = String.valueOf(latestDestinationVersion.minorVersion().intValue() + 1);
            } else {
                destinationMajorVersion = String.valueOf(0);
                destinationMinorVersion = String.valueOf(1);
            }
        } else {
            if (latestDestinationVersion != null) {
                destinationMajorVersion = String.valueOf(latestDestinationVersion.majorVersion().intValue() + 1);
                destinationMinorVersion = String.valueOf(0);
            } else {
                destinationMajorVersion = String.valueOf(1);
                destinationMinorVersion = String.valueOf(0);
            }
        }

    }

    /**
     * Helper method to lookup a local specific string resource.
     * 
     * @param key The unique key to lookup in the resource bundle.
     * @return String - The value associated with the key.
     */
    private String getLocalizedResource(String key) {
        // Uses activeLocale, which stays null until performAction loads it, so lookups are only
        // meaningful after that point.
        return CVLocalizedResourceManager.resourceForKeyAndLocale(key, activeLocale);
    }

    /**
     * Set from the loaded channel in performAction, and read by resolveDestinationVersion to
     * choose the version scheme.
     */
    public void setChannelHasWorkflow(boolean channelHasWorkflow) {
        this.channelHasWorkflow = channelHasWorkflow;
    }

    public boolean channelHasWorkflow() {
        return channelHasWorkflow;
    }
}
