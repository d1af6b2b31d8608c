/*
 * Runs a background progress job that imports translated content records from a zip archive. The
 * constructor checks the temp directory, clears or creates a "translation" working directory, and
 * extracts the archive. It then reads channel.properties to resolve the channel and destination
 * locale, and narrows rootDir to the subdirectory named after the channel's reference key; any
 * failure throws before the job starts. performAction locks one editing context, reloads the site,
 * users and locales into it, and imports each item subdirectory. It then tallies imported,
 * skipped, failed and regex-rejected items, deletes the working directory and hands the counts to
 * a summary page. setSelectedUserID only takes effect if called before performAction runs.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.PropertyUtils;
import com.renrevia.im.util.ContentImportExportHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ContentTranslationImportThread extends CVProgressThread {
	private static final Logger logger = Logger.getLogger(ContentTranslationImportThread.class);

	/**
	 * Outcome counters copied into the summary page. errors counts items that threw, skipped
	 * counts items declined by the version check, and esapiError counts items rejected by the
	 * security regex check.
	 */
	private int imported = 0;
	private int errors = 0;
	private int skipped = 0;
	private int esapiError = 0;
	/**
	 * The first two flags feed the destination version check. The last two are passed to
	 * writeLocalizedContentText, and publishRecords also decides which resource locations receive
	 * an item's files.
	 */
	private boolean overwriteRecordsSameVersion = false;
	private boolean overwriteRecordsNewVersion = false;
	private boolean approveButDoNotPublish = false;
	private boolean publishRecords = false;

	/**
	 * channelID and destinationLocaleID are read from channel.properties. channelRefKey is the
	 * looked-up channel's reference key, and the archive's top directory must carry that name.
	 */
	private String channelID = null;
	private String channelRefKey = null;
	private String selectedUserID = null;
	private String activeLocaleID = null;
	private String destinationLocaleID = null;
	private String activeSiteID = null;
	private String activeUserID = null;

	private Site activeSite = null;
	/**
	 * Starts as tempDir/translation; after validation it points at the channel-named subdirectory,
	 * whose child directories are the items to import.
	 */
	private File rootDir = null;
	private File importFile = null;
	/**
	 * Fetched in the short-lived editing context of initializeImportParameters, so performAction
	 * makes a local instance before using it.
	 */
	private Locale destinationLocale = null;
	private Locale activeLocale = null;
	private UserInformation selectedUser = null;
	private UserInformation activeUser = null;
	private CVMailInfo mailInfo = null;
	private CVServerConnectionInfo liveConnectionInfo = null;
	private CVServerConnectionInfo stagingConnectionInfo = null;
	private String ipAddress = null;

	/**
	 * Constructor for the content translation import thread.
	 *
	 * @param importFile
	 *            The import file.
	 * @param tempDir
	 *            The temporary directory.
	 * @param mailInfo
	 * @param activeSiteID
	 * @param activeUserID
	 * @param activeLocaleID
	 * @param liveConnectionInfo
	 * @param stagingConnectionInfo
	 * @param overwriteRecordsSameVersion
	 * @param overwriteRecordsNewVersion
	 * @param approveButDoNotPublish
	 * @param publishRecords
	 * @param ipAddress
	 * @throws IOException
	 */
	public ContentTranslationImportThread(File importFile, File tempDir, CVMailInfo mailInfo, String activeSiteID,
			String activeUserID, String activeLocaleID, CVServerConnectionInfo liveConnectionInfo,
			CVServerConnectionInfo stagingConnectionInfo, boolean overwriteRecordsSameVersion,
			boolean overwriteRecordsNewVersion, boolean approveButDoNotPublish, boolean publishRecords,
			String ipAddress) throws IOException {

		super("Content Translation Import");
		// Checked before any state is set, so an invalid directory leaves nothing to clean up.
		if ((tempDir == null) || !tempDir.isDirectory()) {
			throw new IllegalArgumentException("tempDir must not be null, must exist, and must be a directory");
		} else {
			super.setMajorStatus("Content Translation Import");
			super.setMinorStatus("Extracting data...");
			// Progress is reported as a percentage out of this total of 100.
			super.setTotalProgress("100");
			super.setCurrentProgress("0");

			this.overwriteRecordsSameVersion = overwriteRecordsSameVersion;
			this.overwriteRecordsNewVersion = overwriteRecordsNewVersion;
			this.approveButDoNotPublish = approveButDoNotPublish;
			this.publishRecords = publishRecords;

			this.activeLocaleID = activeLocaleID;
			this.mailInfo = mailInfo;
			this.liveConnectionInfo = liveConnectionInfo;
			this.stagingConnectionInfo = stagingConnectionInfo;

			this.activeSiteID = activeSiteID;
			this.activeUserID = activeUserID;
			this.importFile = importFile;
			this.ipAddress = ipAddress;

			// Leftovers from an earlier run are wiped so that stale item directories are not
			// imported with this archive.
			this.rootDir = new File(tempDir, "translation");
			if (this.rootDir.exists()) {
				FileUtils.cleanDirectory(this.rootDir);
			} else if (!this.rootDir.mkdirs()) {
				throw new IOException("Unable to make rootDir: " + this.rootDir.getAbsolutePath());
			}
			// Extraction and validation run inside the constructor, so a bad archive reaches the
			// caller as an IOException or IllegalArgumentException before the thread can run.
			this.expandAndValidateImport();
		}
	}

	/**
	 * Actual action that the import running thread needs to perform in order to import.
	 */

	@Override
	public void performAction() {
		String errorMessage = null;
		// All reads and writes of the run share this context; it stays locked for the whole action
		// and is unlocked in the finally block.
		EOEditingContext ec = EOFactory.actionEditingContext();
		ec.lock();
		try {
			// Pull to the local ec
			activeLocale = (Locale) AbstractEO.objectForID(ec, Locale.eoEntityName(), this.activeLocaleID);
			activeSite = (Site) AbstractEO.objectForID(ec, Site.eoEntityName(), this.activeSiteID);
			activeUser = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(),
					this.activeUserID);

			// destinationLocale belongs to another editing context and must be moved into ec
			// before it is combined with objects from ec.
			destinationLocale = (Locale) EOUtilities.localInstanceOfObject(ec, destinationLocale);
			if (this.selectedUserID != null) {
				selectedUser = (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), this.selectedUserID);
			}

			// Loaded before any import work so the outer catch can show a localized message; if
			// this lookup itself throws, the summary receives a null message.
			errorMessage = CVLocalizedResourceManager.resourceForKeyAndLocale("RESOURCEIMPORT_ERROR", activeLocale);

			super.setCurrentProgress("10");
			super.setMinorStatus("Importing Records");
			// Plain files are not imported but still count toward progress.
			File[] fileList = this.rootDir.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				File file = fileList[i];
				if (file.isDirectory()) {
					// A failure in one item is counted and logged so the remaining items still
					// run.
					try {
						importDocument(ec, file);
					} catch (Exception e) {
						// count the failed item and continue with the next one
						logger.error(e, e);
						this.errors++;
					}
				}
				// With three entries, progress after the first is (1*100)/3 = 33 by integer
				// division, then 66, and 100 after the last.
				super.setCurrentProgress(String.valueOf(Math.round(((i + 1) * 100) / fileList.length)));
			}

			try {
				// rootDir here is the channel-named subdirectory chosen during validation.
				FileUtils.deleteDirectory(rootDir);
			} catch (IOException ioe) {
				logger.error("Exception while deleting temp directory: " + this.rootDir.getAbsolutePath(), ioe);
			}

			// The summary page is shared with the export flow, so it is flagged as an import
			// before the counts are set.
			TranslationExportSummary nextPage = (TranslationExportSummary) this.getNextPageComponent();
			nextPage.setIsExport(false);
			nextPage.numOfItems = String.valueOf(this.imported);
			nextPage.numOfErrors = String.valueOf(this.errors);
			nextPage.numOfSkips = String.valueOf(this.skipped);
			nextPage.numOfEsapiError = String.valueOf(this.esapiError);
			((ProgressComponent) this.getProgressComponent()).setReturnComponent(nextPage);

		} catch (Exception e) {
			// Reached only when a failure escapes the per-item handling, such as a lookup or
			// summary setup; unsaved changes in ec are discarded and an error summary replaces the
			// counts.
			ec.revert();
			TranslationExportSummary nextPage = (TranslationExportSummary) this.getNextPageComponent();
			nextPage.setError(true);
			nextPage.setIsExport(false);
			nextPage.setErrorMessage(errorMessage);
			((ProgressComponent) this.getProgressComponent()).setReturnComponent(nextPage);
			logger.error(e, e);
		} finally {
			// Marking the job done in finally lets the progress page stop waiting even after a
			// failure.
			super.setDone(true);
			ec.unlock();
		}
	}

	/**
	 * Expands the imported zip file, validates its contents, then sets all the relevant internal variables.
	 *
	 * @throws IOException
	 */
	private void expandAndValidateImport() throws IOException {
		ZipFile zipFile = null;
		ZipEntry entry = null;
		String errorMsg = null;
			boolean isFileValid = false;
			try {
				// Entries are extracted in archive order, so parameter lookup happens whenever
				// channel.properties is reached.
				zipFile = new ZipFile(this.importFile, ZipFile.OPEN_READ);
				Enumeration<? extends ZipEntry> zipFileEnumer = zipFile.entries();
				while (zipFileEnumer.hasMoreElements()) {
					entry = zipFileEnumer.nextElement();
					File entryFile = new File(this.rootDir, entry.getName());
					// skip entries that would resolve outside the extraction directory
					if (!entryFile.getCanonicalPath().startsWith(this.rootDir.getCanonicalPath() + File.separator)) {
						logger.warn("Skipping zip entry outside of import directory: " + entry.getName());
						continue;
					}
					if (entry.isDirectory() && !entryFile.exists()) {
						entryFile.mkdir();
					} else {
						// Parent directories are created for file entries because an archive may
						// list files without separate directory entries.
						File entryParent = entryFile.getParentFile();
						if (!entryParent.exists()) {
							entryParent.mkdirs();
						}
						CVIOUtils.unzip(entry, zipFile, entryFile);
						// Any entry ending in channel.properties, at any depth, triggers the
						// lookup. A failed lookup stops extraction at once, and a later matching
						// entry replaces earlier parameters.
						if (entry.getName().endsWith("channel.properties")) {
							isFileValid = this.initializeImportParameters(entryFile);
							if (!isFileValid) {
								errorMsg = "Invalid import file: unable to get properties from channel.properties";
								break;
							}
						}
					}
				}
			} catch (IOException ioe) {
				// On an I/O error the partial extraction is removed before the exception is
				// rethrown.
				logger.error(ioe, ioe);
				try {
					FileUtils.deleteDirectory(this.rootDir);
				} catch (IOException innerIOE) {
					logger.error("Exception while deleting temp directory: " + this.rootDir.getAbsolutePath(), innerIOE);
				}
				throw ioe;
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException ioe) {
						logger.error("Error trying to close zip file: ", ioe);
					}
				}
				// The uploaded archive is deleted in every outcome, after the zip handle is
				// closed.
				if (!this.importFile.delete()) {
					logger.warn("Unable to delete import file: " + this.importFile.getAbsolutePath());
				}
			}

			// Second check: the archive must hold a top-level directory named exactly like the
			// channel's reference key. For a key "NEWS" this means translation/NEWS, which then
			// becomes rootDir.
			if (isFileValid) {
				errorMsg = "Invalid import file: root directory of import should have same name as the referencekey of channel";
				isFileValid = false;
				File[] fileList = this.rootDir.listFiles();
				if (fileList != null) {
					for (File file : fileList) {
						if (file.isDirectory() && file.getName().equals(this.channelRefKey)) {
							this.rootDir = file;
							errorMsg = null;
							isFileValid = true;
							break;
						}
					}
				}
			}
			// When no channel.properties entry was found, errorMsg is still null, so the exception
			// carries a null message.
			if (!isFileValid) {
				try {
					FileUtils.deleteDirectory(this.rootDir);
				} catch (IOException ioe) {
					logger.error("Exception while deleting temp directory: " + this.rootDir.getAbsolutePath(), ioe);
				}
				throw new IllegalArgumentException(errorMsg);
			}
	}

	/**
	 * Initializes the import parameters, importantly the channel and destination locale.
	 *
	 * @param propFile
	 * @return true if both the channel and the destination locale were found
	 */

	private boolean initializeImportParameters(File propFile) {
		ContentChannel destinationChannel = null;
		if ((propFile != null) && (propFile.exists())) {
			// A separate editing context is used because this runs from the constructor, before
			// performAction creates its own.
			EOEditingContext ec = EOFactory.actionEditingContext();
			try {
				ec.lock();
				Properties properties = PropertyUtils.readFromFile(propFile);
				if (properties != null) {
					this.channelID = (String) properties.get("CONTENTCHANNELGUID");
					if ((this.channelID != null) && (this.channelID.length() > 0)) {
						destinationChannel = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(),
								this.channelID);
						if (destinationChannel != null) {
							channelRefKey = destinationChannel.referenceKey();
						}
					}
					// Both ID fields are stored even when their lookups fail, so the getters
					// report what the file contained.
					this.destinationLocaleID = properties.getProperty("DESTINATIONLOCALE");
					if ((this.destinationLocaleID != null) && (this.destinationLocaleID.length() > 0)) {
						destinationLocale = Locale.determineLocaleForCode(ec, this.destinationLocaleID);
					}
				}
			} catch (Exception e) {
				logger.error(e, e);
			} finally {
				ec.unlock();
			}
		}
		// True only when both the channel and the locale were found; a thrown exception is logged
		// and leaves whatever was resolved before it.
		return (destinationChannel != null) && (this.destinationLocale != null);
	}

	/**
	 * Import single item.
	 *
	 * @throws Exception
	 */
	private void importDocument(EOEditingContext ec, File contentDirectoryPath) throws Exception {

		// The item directory's name is used as the ID of the source ContentText. The .properties
		// and .xml files inside must be named after that record's guid.
		ContentText parentContentText = (ContentText) AbstractEO.objectForID(ec, ContentText.eoEntityName(), contentDirectoryPath.getName());
		ContentWrapper sourceWrapper = new ContentWrapper(); // source record
		ContentWrapper localizedWrapper = new ContentWrapper(); // destination record
		File propertiesFilePath = new File(contentDirectoryPath, parentContentText.guid().concat(".properties"));
		File xmlFile = new File(contentDirectoryPath, parentContentText.guid().concat(".xml"));

		// When either file is absent the item is ignored without touching any counter.
		if (propertiesFilePath.exists() && xmlFile.exists()) {
			Properties documentProperties = PropertyUtils.readFromFile(propertiesFilePath);

			// A false result, decided from the overwrite flags and the item's properties, counts
			// the item as skipped.
			if (ContentImportExportHelper.resolveDestinationVersion(parentContentText, destinationLocale,
					this.overwriteRecordsNewVersion, this.overwriteRecordsSameVersion, documentProperties)) {
				// Initialize sourceWrapper and localizedWrapper from the translation xml
				ContentImportExportHelper.initializeWrappers(ec, parentContentText, sourceWrapper, localizedWrapper,
						this.destinationLocale, xmlFile);

				try {
					// A false result from the security regex check counts the item in esapiError
					// and writes nothing.
					if (ContentHelper.validateContentAttributesAgainstSecurityRegexForContentTranslation(sourceWrapper,
							localizedWrapper, this.ipAddress, this.activeUser)) {
						ContentText translatedContentText = ContentHelper.writeLocalizedContentText(ec, this.activeSite,
								this.activeUser, this.selectedUser,
								this.stagingConnectionInfo, this.liveConnectionInfo,
								this.mailInfo, sourceWrapper, localizedWrapper,
								"", true, this.publishRecords,
								this.approveButDoNotPublish);

						// Copy the files in the directory, except for the xml file
						java.util.Collection<File> excludeFiles = new ArrayList<File>();
						excludeFiles.add(xmlFile);
						excludeFiles.add(xmlFile);
						if (this.publishRecords) {
							// do not copy in the Live directory
							CVFTPHelper.copyDirectoryToStagingContentResourceLocation(this.stagingConnectionInfo,
									this.activeSite.referenceKey(), contentDirectoryPath, translatedContentText, excludeFiles);
						} else {
							// Without publishRecords the directory's files go to both the live and
							// staging resource locations.
							CVFTPHelper.copyDirectoryToLiveAndStagingContentResourceLocation(this.stagingConnectionInfo,
									this.liveConnectionInfo, this.activeSite.referenceKey(), contentDirectoryPath,
									translatedContentText, excludeFiles);
						}
						this.imported++;
					} else {
						this.esapiError++;
					}
				} catch (PatternSyntaxException e) {
					// Only these two exception types are counted here; any other exception
					// propagates to performAction, which counts it there, so each item is counted
					// once.
					this.errors++;

					logger.info("\t\tA PatternSyntax Exception has occured. Please check the regex pattern for the attributes \n");
					logger.info(e, e);

				} catch (XPathExpressionException e) {
					this.errors++;

					logger.info("\t\tA XPathExpressionException Exception has occured. Please check the translation XML \n");
					logger.info(e, e);
				}
			} else {
				this.skipped++;
			}
		}
	}


	/**
	 * Sets the selected user ID for the import thread.
	 *
	 * @param selectedUserID
	 *            The ID of the selected user (or null if no user was selected).
	 */
	public void setSelectedUserID(String selectedUserID) {
		// Must be called before the thread runs. A null ID leaves selectedUser null when it is
		// passed to writeLocalizedContentText.
		this.selectedUserID = selectedUserID;
	}

	/**
	 * Set during construction from channel.properties, so it is available as soon as the
	 * constructor returns.
	 */
	public String getChannelID() {
		return this.channelID;
	}

	public String getDestinationLocaleID() {
		return this.destinationLocaleID;
	}
}
