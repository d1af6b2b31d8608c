/*
 * Exports a content batch request for translation. For each content text and each batch locale
 * that is not the text's own locale object, it writes the text's XML, its copied resource files
 * and a properties file of base and destination versions into a temporary directory tree, then
 * zips that tree into the export directory. The export directory is read from the site's batch
 * monitor job parameters. performAction runs the whole job under one locked editing context.
 * resolveDestinationVersion sets the destination version fields that writeSupportData reads next,
 * so the two must run in that order for each record.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.FileUtils;
import com.renrevia.foundation.utilities.PropertyUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.BatchJob;
import com.renrevia.model.ContentBatchLocaleOwner;
import com.renrevia.model.ContentBatchRequest;
import com.renrevia.model.ContentText;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVFTPHelper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ContentBatchExport extends CVProgressThread
{
	/**
	 * Staging tree tempDir/repositoryRefKey/channelRefKey/batchName, built in the constructor,
	 * zipped by createZipFile and then deleted.
	 */
	private File exportTempDir = null;
	/**
	 * Number of text-and-locale pairs written so far, shown as numOfItems on the summary page; for
	 * example, 3 texts and 3 batch locales, each text in one of them, give 6.
	 */
	private int count = 0;
	private Properties properties = null;
	
	public static Logger logger = Logger.getLogger(ContentBatchExport.class);
	/**
	 * Set per record by resolveDestinationVersion and read back by writeSupportData for the same
	 * record.
	 */
	private String destinationMajorVersion = null;
	private String destinationMinorVersion = null;
	private boolean overwriteRecordsSameVersion = false;
	private boolean overwriteRecordsNewVersion = false;
	private boolean putIntoWorkflow = true;
	private boolean approveRecords = false;
	private boolean publishRecords = false;
	private boolean channelHasWorkflow =  false;
	private String batchID = null;
	private ContentBatchRequest batch = null;
	
	
	/**
	 * Jobs of this class, grouped by the site's reference key, carry the export directory in their
	 * parameters.
	 */
	private static final String batchMonitorJobClass = "com.renrevia.services.batchjobs.ContentBatchMonitor";
  	private String exportDirectory = "";
  	/**
  	 * StringTokenizer treats each character of this string as a separator, so parameters split on
  	 * every plus sign.
  	 */
  	private static final String _DELIMITER = "+";
	
  	/**
  	 * Filled by initLocaleOwners from the batch; if two owners share a locale, the later one
  	 * replaces the earlier.
  	 */
  	public HashMap<Locale, UserInformation> selectedOwners = new HashMap<Locale, UserInformation>();
  	private EOEditingContext ec = null;
  	private CVServerConnectionInfo stagingConnectionInfo = null;
  	private String repositoryRefKey = null;
  	
	/**
	 * Rejects a null or non-directory tempDir with IllegalArgumentException. A failure to create
	 * the staging directory raises IOException.
	 */
	public ContentBatchExport(String batchID, String batchName, String repositoryRefKey, String channelRefKey, CVServerConnectionInfo stagingConnectionInfo, File tempDir) throws IOException
    {
        super("Content Batch Translation Export");

        if(tempDir == null || !tempDir.isDirectory())
        {
            throw new IllegalArgumentException("tempDir must not be null, must exist, and must be a directory");
        }

        super.setMajorStatus("Content Batch Translation Export");
        super.setMinorStatus("Preparing data...");
        // Progress is kept as strings on a 0 to 100 scale.
        super.setTotalProgress("100");
        super.setCurrentProgress("0");

        this.batchID = batchID;
        this.stagingConnectionInfo = stagingConnectionInfo;
        this.repositoryRefKey = repositoryRefKey;
        exportTempDir = new File(tempDir, repositoryRefKey);
        exportTempDir = new File(exportTempDir, channelRefKey);
        exportTempDir = new File(exportTempDir, batchName);
        
        // An existing staging directory is emptied, so files from an earlier export with the same
        // names cannot end up in the new zip.
        if (exportTempDir.exists())
        {
        	FileUtils.cleanDirectory(exportTempDir);
        }
        else if(!exportTempDir.mkdirs())
        {
            throw new IOException("Unable to make content translation export directory : " + exportTempDir.getAbsolutePath());
        }
    }
	
	public void performAction()
    {
		// The context stays locked for the whole action and is unlocked in the finally block, on
		// success or failure.
		ec = EOFactory.actionEditingContext();
		ec.lock();
		
        try
        {
        	//Retrieve the CBR
        	batch = (ContentBatchRequest)AbstractEO.objectForID(ec, ContentBatchRequest.eoEntityName(), batchID);
            setChannelHasWorkflow(batch.channel().hasWorkflow());
            
            NSArray<BatchJob> existingJobs = BatchJob.allJobsForJobClassAndGroupName(ec, batchMonitorJobClass, batch.site().referenceKey());

            //get the export directory
            BatchJob monitoringJob = null;
            if(existingJobs != null && existingJobs.count() > 0)
            {
                // Only the first monitor job found is used.
                monitoringJob = existingJobs.objectAtIndex(0);
                if(monitoringJob != null)
                {
                    String parameters = monitoringJob.jobParameters();

                    if(parameters != null)
                    {
                        StringTokenizer tokenizer = new StringTokenizer(parameters, _DELIMITER);

                        // Parameters must hold exactly five tokens. For example,
                        // "a+/exports+c+d+e" gives the export directory "/exports". Any other
                        // shape, a missing job or an empty directory exports nothing and leaves
                        // the batch unmarked, but the summary page still shows, with a count of 0.
                        if(tokenizer.countTokens() == 5)
                        {
                            //skip the first parameter, the second one is the export directory
                            tokenizer.nextToken();

                            exportDirectory = tokenizer.nextToken();
                            if(exportDirectory != null && exportDirectory.length() > 0)
                            {
		                    	//write the batch.properties file
		                    	writeBatchProperties();
		                    	// Owners must be loaded before the loop, because writeSupportData
		                    	// looks up the owner for each destination locale.
		                    	initLocaleOwners();
		                    	
		                    	for(int i=0; i<batch.contentTexts().count(); i++)
		                    	{
		                    		super.setMinorStatus("Processing record " + (i+1) +" of " + batch.contentTexts().count());
		                    		
		                    		ContentText ct = batch.contentTexts().objectAtIndex(i);
		                    		
		                    		NSArray<Locale> batchLocale = batch.locales();
		                    		int batchLocaleCount = batchLocale.count();
		                    		for (int j = 0; j < batchLocaleCount; j++)
		                    		{
		                    			Locale destinationLocale = batchLocale.objectAtIndex(j);
		                    			
		                    			super.setMinorStatus("Processing record " + (i+1) +" of " + batch.contentTexts().count() + " in " + destinationLocale.localeDesc());
		                    			
		                    			// Compares object references, so only the very locale
		                    			// object of the text is skipped as a destination.
		                    			if (ct.locale() != destinationLocale)
		                    			{
		                    				createXML(ct, destinationLocale);
		                    			}
		                    		}
		                    		
		                    		// Integer division truncates: record 2 of 3 gives 200 / 3 =
		                    		// 66, and the last record always gives 100.
		                    		super.setCurrentProgress(String.valueOf(Math.round(((i+1)*100) / batch.contentTexts().count()))); 
		                    	}
		                    	
		                    	// The batch is marked "E" with an export timestamp and saved only
		                    	// after the zip has been written.
		                    	createZipFile();
		                    	batch.setStatus("E");
		                    	batch.setDateExported(new NSTimestamp());
		                    	ec.saveChanges();
                            }
                        }
                    }
                }
            }
            
            //Redirect to the Export Summary page
    		TranslationExportSummary nextPage = (TranslationExportSummary)getNextPageComponent();
    		nextPage.contentChannel = batch.channel();
    		nextPage.setContentBatchMode(true);
    		// The reported name follows the form site_channel_batchname.
    		nextPage.setFileName(batch.site().referenceKey() + "_" + batch.channel().referenceKey() + "_" + batch.name());
    		nextPage.numOfItems  = String.valueOf(count);
    		((ProgressComponent) getProgressComponent()).setReturnComponent(nextPage);
		}
        catch (Exception e) {
        	//return error message
    		TranslationExportSummary nextPage = (TranslationExportSummary)getNextPageComponent();
    		// Any exception from lookup, file writing or saving lands here; revert drops unsaved
    		// changes such as the "E" status.
    		nextPage.setContentBatchMode(true);
    		nextPage.setError(true);
    		((ProgressComponent) getProgressComponent()).setReturnComponent(nextPage);
			ec.revert();
			logger.error(e, e);
		}
        finally
        {
		    super.setDone(true);
			ec.unlock();
        }
    }
	
	/**
	 * Creates the export directory if needed, writes batchname.zip from the staging tree, then
	 * removes the staging tree.
	 */
	private void createZipFile() throws IOException
	{
		FileUtils.makeDirectory(exportDirectory);
		File output = new File(exportDirectory, batch.name().concat(".zip"));
		CVIOUtils.zip(exportTempDir, output);
		FileUtils.deleteDirectory(exportTempDir);
	}
	
	/**
	 * The version must be resolved before writing, since writeSupportData reads the version
	 * fields. count grows only after both steps succeed, and the rethrow aborts the whole export.
	 */
	private void createXML(ContentText ct, Locale destinationLocale) throws Exception
	{
		try
		{
			resolveDestinationVersion(ct, destinationLocale);
			writeXMLFile(ct, destinationLocale);
			count++;
		} 
		catch (Exception e) 
		{
			logger.error(e, e);
			throw e;
		}
	}
	
	private void writeXMLFile (ContentText ct, Locale destinationLocale) throws Exception
	{
		try
		{
			// Layout is staging/documentID/localeCode/, holding the resource files, guid.xml and
			// guid.properties.
			File localeDir = new File(exportTempDir, ct.content().documentID());
			localeDir = new File(localeDir, destinationLocale.localeCode());
			
			if(!localeDir.exists() && !localeDir.mkdirs())
            {
                throw new IOException("Unable to create locale specific export directory '" + localeDir.getAbsolutePath());
            }
			
			//Copy file resources to the XML folder
            CVFTPHelper.copyContentResourceFilesToDirectory(stagingConnectionInfo, repositoryRefKey, ct, localeDir, true);
            
            File contentXML = new File(localeDir, ct.guid().concat(".xml"));
            
            // The stored XML is parsed and printed again without an XML declaration before it is
            // written.
            String xmlString = DOMHelper.printOmitXMLDeclaration(DOMHelper.stringToDocument(ct.xml(),true ));
            CVIOUtils.writeStringToFile(xmlString, contentXML);
            
            writeSupportData(ct, destinationLocale, localeDir);
		}
		catch (Exception e)
		{
			logger.error(e, e);
			throw e;
		}
	}
	
	/**
	 * With workflow, the latest destination version 2.3 gives 2.4 and no destination version gives
	 * 0.1. Without workflow, 2.3 gives 3.0 and none gives 1.0.
	 */
	private void resolveDestinationVersion(ContentText ct, Locale destinationLocale) throws CVDatabaseException
	{
		ContentText latestDestinationVersion = ct.latestVersionContentTextForLocale(destinationLocale);
		
		if(channelHasWorkflow())
		{
			if(latestDestinationVersion != null)
			{
				destinationMajorVersion  = String.valueOf(latestDestinationVersion.majorVersion().intValue()); 
				destinationMinorVersion  = String.valueOf(latestDestinationVersion.minorVersion().intValue() + 1);
			} 
			else
			{
				//no destination locale version exist
				destinationMajorVersion = String.valueOf(0); 
				destinationMinorVersion = String.valueOf(1); 
			}
		}
		else
		{
			if(latestDestinationVersion != null)
			{
				destinationMajorVersion  = String.valueOf(latestDestinationVersion.majorVersion().intValue() + 1); 
				destinationMinorVersion  = String.valueOf(0);
			} 
			else
			{
				//no destination locale version exist
				destinationMajorVersion = String.valueOf(1); 
				destinationMinorVersion = String.valueOf(0); 
			}
		}
	}
	
	/**
	 * Writes batch-level settings to batch.properties at the root of the staging tree.
	 * OVERWRITERESOLUTION is written only when the overwrite type is non-empty.
	 */
	private void writeBatchProperties() throws Exception
	{
		try
		{
			File file=new File(exportTempDir, "batch.properties");
			
			properties = new Properties();
			properties.setProperty("BATCHID", batch.guid());
			properties.setProperty("CONTENTCHANNELGUID", batch.channel().guid());
			
			if(batch.overwriteType() != null && batch.overwriteType().length() > 0)
			{
				properties.setProperty("OVERWRITERESOLUTION", batch.overwriteType());
			}
		
			// Properties rejects a null value with NullPointerException, so a batch without a
			// workflow resolution fails the export here.
			properties.setProperty("WORKFLOWRESOLUTION", batch.workflowResolution());
			
			PropertyUtils.writeToFile(properties, file);
		} 
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Copies each locale-to-owner pair of the batch into selectedOwners; a null owner list leaves
	 * the map unchanged.
	 */
	private void initLocaleOwners() 
	{
		NSArray<ContentBatchLocaleOwner> batchLocaleOwner = batch.batchLocaleOwners();
		if(batchLocaleOwner != null)
		{
			int batchLocaleOwnerCount = batchLocaleOwner.count();
			for (int i=0; i<batchLocaleOwnerCount;i++)
			{
				ContentBatchLocaleOwner localeOwner = batchLocaleOwner.objectAtIndex(i);
				selectedOwners.put(localeOwner.locale(), localeOwner.owner());
			}
		}
	}
	
	/**
	 * Replaces the shared properties field with a new per-record set. The base locale and version
	 * come from the source text, and the destination values come from the fields set by
	 * resolveDestinationVersion.
	 */
	private void writeSupportData(ContentText ct, Locale destinationLocale, File localeDir)
	{
		File file=new File(localeDir, ct.guid().concat(".properties"));
		
		properties = new Properties();
		properties.setProperty("BATCHID", batch.guid());
		properties.setProperty("CONTENTCHANNELGUID", ct.contentChannel().guid());
	
		if (batch.overwriteType() != null && batch.overwriteType().length() > 0)
		{
			properties.setProperty("OVERWRITERESOLUTION", batch.overwriteType());
		}
	
		properties.setProperty("WORKFLOWRESOLUTION", batch.workflowResolution());
		
		// OWNERRESOLUTION is "-1" when no owner was chosen for this destination locale.
		if (selectedOwners.get(destinationLocale) != null)
		{
			properties.setProperty("OWNERRESOLUTION", selectedOwners.get(destinationLocale).guid());
		}
		else
		{
			properties.setProperty("OWNERRESOLUTION", "-1");
		}
		
		properties.setProperty("CONTENTTEXTGUID", ct.guid());
		
		properties.setProperty("BASELOCALE", ct.locale().guid());
		properties.setProperty("DESTINATIONLOCALE", destinationLocale.guid());
		
		// toString on the base versions needs both version numbers to be set on the source text.
		properties.setProperty("BASEMAJORVERSION", ct.majorVersion().toString());
		properties.setProperty("BASEMINORVERSION", ct.minorVersion().toString());
		properties.setProperty("DESTINATIONMAJORVERSION", destinationMajorVersion);
		properties.setProperty("DESTINATIONMINORVERSION", destinationMinorVersion);
		
		PropertyUtils.writeToFile(properties, file);
	}

	public void setOverwriteRecordsSameVersion(boolean overwriteRecordsSameVersion)
	{
		this.overwriteRecordsSameVersion = overwriteRecordsSameVersion;
	}

	public boolean isOverwriteRecordsSameVersion()
	{
		return overwriteRecordsSameVersion;
	}

	public void setOverwriteRecordsNewVersion(boolean overwriteRecordsNewVersion)
	{
		this.overwriteRecordsNewVersion = overwriteRecordsNewVersion;
	}

	public boolean isOverwriteRecordsNewVersion()
	{
		return overwriteRecordsNewVersion;
	}

	public void setPutIntoWorkflow(boolean putIntoWorkflow)
	{
		this.putIntoWorkflow = putIntoWorkflow;
	}

	public boolean isPutIntoWorkflow()
	{
		return putIntoWorkflow;
	}

	public void setApproveRecords(boolean approveRecords)
	{
		this.approveRecords = approveRecords;
	}

	public boolean isApproveRecords()
	{
		return approveRecords;
	}

	public void setPublishRecords(boolean publishRecords)
	{
		this.publishRecords = publishRecords;
	}

	public boolean isPublishRecords()
	{
		return publishRecords;
	}
	
	/**
	 * Set in performAction from the batch's channel, and it picks which version scheme
	 * resolveDestinationVersion uses.
	 */
	public void setChannelHasWorkflow(boolean channelHasWorkflow) 
	{
		this.channelHasWorkflow = channelHasWorkflow;
	}

	public boolean channelHasWorkflow()
	{
		return channelHasWorkflow;
	}
	
}
