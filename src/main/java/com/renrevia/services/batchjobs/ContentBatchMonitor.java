package com.renrevia.services.batchjobs;

import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.FileUtils;
import com.renrevia.foundation.utilities.PropertyUtils;
import com.renrevia.im.util.ContentImportExportHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.BatchJob;
import com.renrevia.model.ContentBatchDocument;
import com.renrevia.model.ContentBatchRequest;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVMail;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Brings the translations of a repository's translation batches back in. A batch is exported (ContentBatchExport)
 * as a zip file named after the batch into this job's export directory: batch.properties, and for each document
 * and destination locale a folder documentID/localeCode with the document's XML (guid.xml), its resources and
 * guid.properties (source version, destination locale, owner, versions, overwrite and workflow choices). The
 * translated zip files come back, in the same layout, into the import directory. Each run imports them: each
 * translated record becomes a version of the document in its destination locale (as the batch's options say:
 * into workflow, approved or published), the batch's document is marked done, and a batch whose documents are
 * all done is completed ("D"). The zip file then goes to the archive directory, or to the error directory when
 * it could not be read or a record failed, and the given address is told what was imported.
 * <p>
 * Parameters (one repository has one such job): importDirectory+exportDirectory+archiveDirectory+errorDirectory+email
 */
public class ContentBatchMonitor extends BatchJobBase
{
	private static Logger logger = Logger.getLogger(ContentBatchMonitor.class);

	private static final String DELIMITER = "+";
	private static final String BATCH_PROPERTIES = "batch.properties";
	/** The address the security log records for records checked by this job, which runs on this server. */
	private static final String LOCAL_ADDRESS = "127.0.0.1";

	private int imported = 0;
	private int skipped = 0;
	private int errors = 0;
	private int rejected = 0;

	public String getDisplayName()
	{
		return "BATCHJOB_CONTENTBATCHMONITOR_NAME";
	}

	public String getDescription()
	{
		return "BATCHJOB_CONTENTBATCHMONITOR_DESCRIPTION";
	}

	protected String runJob(EOEditingContext ec, Site site) throws Exception
	{
		String jobParameters = parameters;
		if (jobParameters == null)
		{
			NSArray jobs = BatchJob.allJobsForJobClassAndGroupName(ec, ContentBatchMonitor.class.getName(), site.referenceKey());
			if (jobs != null && jobs.count() > 0)
				jobParameters = ((BatchJob) jobs.objectAtIndex(0)).jobParameters();
		}
		StringTokenizer tokenizer = new StringTokenizer(jobParameters == null ? "" : jobParameters, DELIMITER);
		if (tokenizer.countTokens() != 5)
			throw new IllegalArgumentException("The parameters must be importDirectory+exportDirectory+archiveDirectory+errorDirectory+email, not: "
					+ jobParameters);
		File importDirectory = new File(tokenizer.nextToken().trim());
		tokenizer.nextToken(); // the export directory, where ContentBatchExport writes the batches
		File archiveDirectory = FileUtils.makeDirectory(tokenizer.nextToken().trim());
		File errorDirectory = FileUtils.makeDirectory(tokenizer.nextToken().trim());
		String email = tokenizer.nextToken().trim();

		if (!importDirectory.isDirectory())
			throw new IllegalArgumentException("The import directory " + importDirectory + " does not exist");

		File[] files = importDirectory.listFiles();
		Arrays.sort(files);
		StringBuilder report = new StringBuilder();
		int packages = 0;
		for (File file : files)
		{
			if (!file.isFile() || !file.getName().toLowerCase().endsWith(".zip"))
				continue;
			int errorsBefore = errors;
			String result;
			try
			{
				result = importPackage(ec, site, file);
			}
			catch (Exception e)
			{
				// a file that cannot be read goes to the error directory, so later runs do not try it again
				logger.error("Could not import the translation package " + file, e);
				ec.revert();
				result = "ERROR: " + e.getMessage();
			}
			if (result == null)
				continue; // a batch of another repository: its monitor takes it
			packages++;
			report.append(file.getName()).append(": ").append(result).append("\n");
			File target = new File(errors > errorsBefore || result.startsWith("ERROR") ? errorDirectory : archiveDirectory, file.getName());
			if (target.exists())
				target.delete();
			if (!file.renameTo(target))
				org.apache.commons.io.FileUtils.moveFile(file, target);
		}

		String summary = "Packages: " + packages + ", records imported: " + imported + ", skipped: " + skipped + ", errors: " + errors
				+ ", rejected by the security check: " + rejected;
		if (packages > 0 && email.indexOf('@') > 0)
			mailReport(site, email, summary + "\n\n" + report);
		return summary;
	}

	/**
	 * Imports one translated batch zip file.
	 * 
	 * @return what happened to it (starting with "ERROR" when it could not be imported at all), or null when the
	 *         batch belongs to another repository
	 */
	private String importPackage(EOEditingContext ec, Site site, File zip) throws Exception
	{
		File workDirectory = Application.appInstance().createUniqueDirectoryInAppInstanceTempDirectory();
		try
		{
			CVIOUtils.unzip(zip, workDirectory, false);
			File batchFile = new File(workDirectory, BATCH_PROPERTIES);
			if (!batchFile.isFile())
				return "ERROR: no " + BATCH_PROPERTIES;
			Properties batchProperties = PropertyUtils.readFromFile(batchFile);
			String batchID = batchProperties.getProperty("BATCHID");
			ContentBatchRequest batch = batchID == null ? null
					: (ContentBatchRequest) AbstractEO.objectForID(ec, ContentBatchRequest.eoEntityName(), batchID);
			if (batch == null)
				return "ERROR: no translation batch " + batchID;
			if (batch.site() != null && !site.referenceKey().equals(batch.site().referenceKey()))
				return null;
			if ("C".equalsIgnoreCase(batch.status()))
				return "ERROR: the batch " + batch.name() + " was canceled";

			UserInformation batchOwner = (UserInformation) batch.storedValueForKey("batchOwner");
			if (batchOwner == null)
				return "ERROR: the batch " + batch.name() + " has no owner";
			int importedBefore = imported;
			int skippedBefore = skipped;
			int errorsBefore = errors;
			int rejectedBefore = rejected;

			// documentID/localeCode/guid.properties with guid.xml beside it
			File[] documentDirectories = workDirectory.listFiles();
			Arrays.sort(documentDirectories);
			for (File documentDirectory : documentDirectories)
			{
				if (!documentDirectory.isDirectory())
					continue;
				File[] localeDirectories = documentDirectory.listFiles();
				Arrays.sort(localeDirectories);
				for (File localeDirectory : localeDirectories)
				{
					if (!localeDirectory.isDirectory())
						continue;
					File[] recordFiles = localeDirectory.listFiles();
					Arrays.sort(recordFiles);
					for (File propertiesFile : recordFiles)
					{
						String name = propertiesFile.getName();
						if (!name.endsWith(".properties"))
							continue;
						File xmlFile = new File(localeDirectory, name.substring(0, name.length() - ".properties".length()) + ".xml");
						if (!xmlFile.isFile())
							continue;
						try
						{
							importRecord(ec, site, batch, batchOwner, localeDirectory, propertiesFile, xmlFile);
						}
						catch (Exception e)
						{
							logger.error("Could not import " + propertiesFile + " of batch " + batch.name(), e);
							ec.revert();
							errors++;
						}
					}
				}
			}

			NSArray documents = batch.batchDocuments();
			if (documents != null && documents.count() > 0
					&& ContentBatchDocument.completedDocumentsForBatch(ec, batch).count() == documents.count())
			{
				batch.setStatus("D");
				ec.saveChanges();
			}
			return "batch " + batch.name() + ": imported " + (imported - importedBefore) + ", skipped " + (skipped - skippedBefore) + ", errors "
					+ (errors - errorsBefore) + ", rejected " + (rejected - rejectedBefore);
		}
		finally
		{
			FileUtils.deleteDirectory(workDirectory);
		}
	}

	/**
	 * Imports one translated record into its destination locale, and marks the batch's document done.
	 */
	private void importRecord(EOEditingContext ec, Site site, ContentBatchRequest batch, UserInformation batchOwner, File recordDirectory,
			File propertiesFile, File xmlFile) throws Exception
	{
		Properties properties = PropertyUtils.readFromFile(propertiesFile);
		ContentText source = (ContentText) AbstractEO.objectForID(ec, ContentText.eoEntityName(), properties.getProperty("CONTENTTEXTGUID"));
		Locale destinationLocale = (Locale) AbstractEO.objectForID(ec, Locale.eoEntityName(), properties.getProperty("DESTINATIONLOCALE"));
		if (source == null || destinationLocale == null)
			throw new IllegalArgumentException("Unknown document version or destination locale in " + propertiesFile);
		String ownerID = properties.getProperty("OWNERRESOLUTION");
		UserInformation owner = (ownerID == null || ownerID.equals("-1")) ? null
				: (UserInformation) AbstractEO.objectForID(ec, UserInformation.eoEntityName(), ownerID);
		String overwrite = properties.getProperty("OVERWRITERESOLUTION", "");
		boolean overwriteSameVersion = overwrite.equalsIgnoreCase("R") || overwrite.equalsIgnoreCase("B");
		boolean overwriteNewVersion = overwrite.equalsIgnoreCase("N") || overwrite.equalsIgnoreCase("B");
		String workflow = properties.getProperty("WORKFLOWRESOLUTION", "");
		boolean publish = workflow.equalsIgnoreCase("P");
		boolean approve = workflow.equalsIgnoreCase("A");

		if (ContentImportExportHelper.resolveDestinationVersion(source, destinationLocale, overwriteNewVersion, overwriteSameVersion, properties))
		{
			ContentWrapper sourceWrapper = new ContentWrapper();
			ContentWrapper localizedWrapper = new ContentWrapper();
			ContentImportExportHelper.initializeWrappers(ec, source, sourceWrapper, localizedWrapper, destinationLocale, xmlFile);
			if (!ContentHelper.validateContentAttributesAgainstSecurityRegexForContentTranslation(sourceWrapper, localizedWrapper, LOCAL_ADDRESS,
					batchOwner))
			{
				rejected++;
				return;
			}
			CVServerConnectionInfo staging = connectionInfoForSite(site, false);
			CVServerConnectionInfo live = connectionInfoForSite(site, true);
			ContentText translation = ContentHelper.writeLocalizedContentText(ec, site, batchOwner, owner, staging, live, mailInfo(site),
					sourceWrapper, localizedWrapper, "", true, publish, approve);

			// the record's resources go with the new version; its XML and properties do not
			Collection<File> excludeFiles = new ArrayList<File>();
			excludeFiles.add(xmlFile);
			excludeFiles.add(propertiesFile);
			if (!publish)
				CVFTPHelper.copyDirectoryToStagingContentResourceLocation(staging, site.referenceKey(), recordDirectory, translation, excludeFiles);
			else
				CVFTPHelper.copyDirectoryToLiveAndStagingContentResourceLocation(staging, live, site.referenceKey(), recordDirectory, translation,
						excludeFiles);
			imported++;
		}
		else
		{
			// the destination already has a version that the batch's options keep
			skipped++;
		}

		NSArray documents = ContentBatchDocument.batchDocumentsForBatchAndLocale(ec, batch, destinationLocale);
		for (int i = 0; i < documents.count(); i++)
		{
			ContentBatchDocument document = (ContentBatchDocument) documents.objectAtIndex(i);
			if (document.contentText() == source)
				document.takeStoredValueForKey("D", "status");
		}
		ec.saveChanges();
	}

	private static CVMailInfo mailInfo(Site site)
	{
		CVConfigurationManager config = CVConfigurationManager.cachedInstanceForRepository(site.referenceKey());
		CVMailInfo info = new CVMailInfo();
		info.host = config.valueForKey("SMTP_HOST");
		info.useAuth = config.isValueTrue("SMTP_USE_AUTHENTICATION");
		info.userName = config.valueForKey("SMTP_USER_NAME");
		info.authPass = config.valueForKey("SMTP_PASSWORD");
		info.from = config.valueForKey("ADMIN_EMAIL");
		return info;
	}

	/** Tells the job's address what the run imported; a mail that cannot be sent is only logged. */
	private static void mailReport(Site site, String email, String text)
	{
		try
		{
			CVMailInfo info = mailInfo(site);
			info.tos = new NSArray(email);
			info.subject = "Translation batches imported into " + site.referenceKey();
			info.textContent = text;
			CVMail.sendPlainTextMail(info);
		}
		catch (Exception e)
		{
			logger.error("Could not mail the translation import report to " + email, e);
		}
	}
}
