/*
 * Writes one XML file for each content text of a channel to a staging server and, when the text
 * has a current publication, another to a live server. generateXmlFilesForChannel selects record
 * IDs with raw SQL, processGuids loops over them reporting progress to an optional progress
 * thread, and processContentText does the uploads. setManagers must be called before any
 * processing, because processContentText uses both file managers. The locale only selects the
 * language of the status and message texts.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.interfaces.IFileManager;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.ContentXmlFile;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ChannelXmlGenerator {

	public static Logger logger = Logger.getLogger(ChannelXmlGenerator.class);
	private CVProgressThread progressThread = null;
	private NSArray contentTextGuids = null;
	private IFileManager fileManager = null;
	private IFileManager liveFileManager = null;
	private Locale locale = null;
	private WOComponent successPage = null;
	/**
	 * Both texts are built once by init and combined with the record position and count into the
	 * minor status for each record.
	 */
	private String performingText = null;
	private String ofLabel = null;
	
	public ChannelXmlGenerator(Locale locale) {
		super();
		this.locale = locale;
		init();
	}

	public ChannelXmlGenerator(CVProgressThread progressThread, Locale locale) {
		super();
		this.progressThread = progressThread;
		this.locale = locale;
		init();
	}

	public ChannelXmlGenerator(CVProgressThread progressThread, NSArray contentTextGuids, Locale locale) {
		super();
		this.progressThread = progressThread;
		this.contentTextGuids = contentTextGuids;
		this.locale = locale;
		init();
	}
	
	/**
	 * Every constructor calls this after setting the locale, because getLocalizedResource reads
	 * it; a missing resource comes back null and is concatenated as "null ".
	 */
	private void init() {
		performingText = this.getLocalizedResource("CHANNELXMLCREATIONTHREAD_PROCESSING_RECORD") + " ";
		ofLabel = this.getLocalizedResource("SITEWIDE_OF") + " ";
	}
	
	public void setSuccessPage(WOComponent success) {
		this.successPage = success;
	}

	public void setManagers(IFileManager stagingFileManager, IFileManager liveFileManager) {
		this.fileManager = stagingFileManager;
		this.liveFileManager = liveFileManager;
	}

	/**
	 * Going to the root first makes newPath resolve from the root instead of from whatever
	 * directory the previous upload left the manager in.
	 */
	private static void changeManagerToPath(IFileManager fileManager, String newPath) throws CVFTPException {
		fileManager.changeToRootDirectory();
		fileManager.cdPath(newPath);
	}
	
	public void generateXmlFilesForChannel(ContentChannel channel) throws Exception {
		try {
			EOEditingContext ec = channel.editingContext();
			String siteRefKey = channel.site().referenceKey();
			
			long start = System.currentTimeMillis();
			// Selects content texts that are the latest version, published or pending, and that
			// belong to any content of this channel; the channel guid is placed directly into the
			// SQL text.
			String sql = "SELECT RECORDID FROM CONTENTTEXT "
							+ " WHERE (LATESTVERSION = 'Y' OR PUBLISHED='Y' OR PENDING = 'Y')"
							+ " AND CONTENTID IN (SELECT RECORDID FROM CONTENT WHERE CONTENTCHANNELID='" + channel.guid() + "')";
								
			
			// Each row comes back as a dictionary keyed by "RECORDID", which getContentTextID
			// unpacks.
			NSArray guids = EOUtilities.rawRowsForSQL(ec, AbstractEO.modelName(), sql, new NSArray("RECORDID"));

			processGuids(ec,guids, siteRefKey);
			
			long end = System.currentTimeMillis();
			if (logger.isDebugEnabled())
				logger.debug("total operation took " + (end - start));			
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Accepts either a plain ID string or a raw row dictionary, so processGuids works with either
	 * kind of list.
	 */
	private String getContentTextID(Object object) {
		if (object instanceof String)
			return (String)object;
		else
			return (String)((NSDictionary)object).objectForKey("RECORDID");
	}
	
	public void processGuids(EOEditingContext ec, NSArray guids,String siteRefKey)throws CVFTPException, FileNotFoundException, IOException,
			CVDatabaseException, CVIOException {
		long start = 0;
		long end = 0;
		if (guids!=null && guids.count() > 0) {
			
			if(logger.isDebugEnabled())
				logger.debug("ContentRecords Found = " + guids.count());			
			String contentTextID = null;
			
			// An empty or null list does nothing and reports no progress.
			for (int i=0; i<guids.count(); i++) {
				if (this.progressThread != null) {
					this.progressThread.setMinorStatus(this.performingText + (i + 1) + " " + this.ofLabel + guids.count());
					try {
						// Integer percentage before the record is handled: record 3 of 10 gives
						// 30, so a 10-record run reports 0 through 90, never 100. A failure while
						// reporting is swallowed so that it cannot stop the uploads.
						this.progressThread.setCurrentProgress(String.valueOf(Math.round(((i *100)/guids.count()))));
					} catch(Throwable ignore) {}
				}
				if(logger.isDebugEnabled())
					logger.debug("Processing Record = " + i);
			    
				start = System.currentTimeMillis();
							contentTextID = getContentTextID(guids.objectAtIndex(i));
						// Any exception from a record stops the loop, so the remaining records are
						// not written and the error reaches the caller.
						try {
								this.processContentText(ec,contentTextID, siteRefKey);
						} catch (CVDatabaseException dbException) {
								throw dbException;
						} catch (CVIOException ieException) {
								throw ieException;															
						}
				
				end = System.currentTimeMillis();
				if(logger.isDebugEnabled())
					logger.debug("record took " + (end - start));			    
			}
			
		}
	}

	public void processContentText(EOEditingContext ec, String contentTextID, 
										String siteRefKey
										)  throws CVFTPException, FileNotFoundException, IOException, CVDatabaseException, CVIOException {
		
		ContentText contentText = (ContentText)AbstractEO.objectForID(ec,"ContentText",contentTextID);
		// An ID with no matching object is skipped without notice.
		if (contentText != null) {
			String stagingPath = CVResourcePathHelper.stagingContentResourcePath(siteRefKey, contentText);
			changeManagerToPath(fileManager, stagingPath);
			fileManager.putFile(ContentXmlFile.fileName(contentText), ContentXmlFile.getContentTextXMLAsStream(contentText));
		
			ContentTextPub contentTextPub = contentText.currentContentTextPub();
			if (contentTextPub != null) {
			    // The live path is built from the publication's own content and locale, not from
			    // the edited content text.
			    String livePath = CVResourcePathHelper.liveContentResourcePathInLocale(siteRefKey, contentTextPub.content(), contentTextPub.locale());
				changeManagerToPath(liveFileManager, livePath);
				liveFileManager.putFile(ContentXmlFile.fileName(contentTextPub), ContentXmlFile.getContentTextXMLAsStream(contentTextPub));
			}
		}		
	}
	
	/**
	 * Returns null if the lookup throws for any reason.
	 */
	public String getLocalizedResource(String resourceSelector) {
		String resourceString = null;
		try {
			resourceString = CVLocalizedResourceManager.resourceForKeyAndLocale(resourceSelector, this.locale);
		} catch(Throwable ignore) {}
		return resourceString;
	}
}
