/*
 * Runs an import or a merge of exported site data as a background progress task, and reports
 * percentages and status text to the admin UI. The constructor resolves the chosen locale and sets
 * the first status lines. performAction then reads serialized TableRecordBean objects from the
 * wrapper's import directory and passes each one to PreparedDataImport over one pooled JDBC
 * connection with auto-commit off. A plain import then adds new locales, commits, renames the
 * site, rebuilds content values and writes GUID, OID and resource-copy files for the summary page.
 * A merge instead exports the current site to a temp directory and passes it to MergeDataParser.
 * Once the directory check passes, the import directory and any merge export directory are deleted
 * and the connection is closed, whatever the outcome.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.data.CVIDataImport;
import com.renrevia.foundation.data.ExportDataWrapper;
import com.renrevia.foundation.data.ExportStreamHandler;
import com.renrevia.foundation.data.ImportDataWrapper;
import com.renrevia.foundation.data.LocaleHolder;
import com.renrevia.foundation.data.MergeDataParser;
import com.renrevia.foundation.data.PreparedDataImport;
import com.renrevia.foundation.data.TableRecordBean;
import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.IProgressStatus;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.ContentValue;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVMail;
import com.renrevia.services.batchjobs.BatchJobBase;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ImportDataThread extends CVProgressThread implements IProgressStatus{
	
	public static Logger logger = Logger.getLogger(ImportDataThread.class);
		
	private String email = null;
	private boolean notifyUserWhenDone = false;
	/**
	 * Vendor error code that PreparedDataImport reports for a primary-key violation. It stays -1
	 * until performAction reads it, and SQL errors with this code are counted in ignoredObjects
	 * instead of failing the import.
	 */
	private int uniqueConstraintError = -1;
	private ImportDataWrapper wrapper = null;
	/**
	 * siteName and siteRefKey are filled only by the merge branch of performAction, from the site
	 * found by the new repository reference key.
	 */
	public String siteName = "";
	public String siteRefKey = "";
	/**
	 * Import input directory taken from the wrapper. The finally block of performAction deletes
	 * it, so a second performAction call finds it gone and takes the error path.
	 */
	private File rootDir;
	/**
	 * Both stay null if the locale lookup in the constructor fails. localeCode drives
	 * getLocalizedResource, and localeID is passed to MergeDataParser during a merge.
	 */
	private String localeCode;
	private String localeID;
	
  
    public ImportDataThread(String localeID, boolean notifyUserWhenDone, String email,
    		ImportDataWrapper wrapper) {
        super("DataImport");

        // The task starts at 0 of 100; performAction raises the current progress to 15, then 20,
        // then toward 100 as records are applied.
        super.setTotalProgress("100");
        super.setCurrentProgress("0");

        rootDir = wrapper.getImportDir();
        this.email = email;
        this.notifyUserWhenDone = notifyUserWhenDone;
        this.wrapper = wrapper;
        
        // The editing context is locked around the fetch and unlocked in finally, so a failed
        // lookup still releases the lock; the error is only logged. This lookup must come before
        // the status strings below, because getLocalizedResource resolves them with localeCode.
        EOEditingContext ec = EOFactory.actionEditingContext();
        EOFactory.lock(ec);
        try{
        	Locale locale = (Locale)Locale.objectForID(ec, "Locale", localeID);
        	localeCode = locale.localeCode();
        	this.localeID = locale.guid();
        }catch (Exception e)
        {
        	logger.error("creating ", e);
        }
        finally{
        	EOFactory.unlock(ec);
        }
        
        if (wrapper.isMerge())
        	super.setMajorStatus(getLocalizedResource("MERGEPROCESSTITLE"));
        else
        	super.setMajorStatus(getLocalizedResource("IMPORTDATATHREAD_IMPORT_DATA"));
        super.setMinorStatus(getLocalizedResource("IMPORTDATATHREAD_PARSING"));

    }
    
    /**
     * Orders strings by length first and breaks ties alphabetically only among strings of equal
     * length, so "b" sorts before "aa" (length 1 against 2) and "ab" before "ac".
     */
    class Comp implements Comparator {
		public Comp() {}
		public int compare(Object first, Object second) {
			// sort by length,then alphabetically
			int ret = 0;
			
			String a = (String)first;
			String b = (String)second;
			
			if (a.length() < b.length())
				ret = -1;
			else
				if (a.length() > b.length())
					ret = 1;
				else {
					ret = a.compareTo(b);
				}
			
			return ret;
		}
	}

    /**
     * The return component ends up as the summary page, the LogOut page or the error page,
     * depending on the outcome. The wrapper is dropped at the end, so each thread object supports
     * one run.
     */
    public void performAction() {
    	ExportDataWrapper edw = null;
    	// If the directory is missing or is not a directory, nothing is read: the task is marked
    	// done and the error page becomes the return component.
    	if ((rootDir != null) && (rootDir.exists()) && (rootDir.isDirectory()))
    	{
    		long i=0;
    		if (logger.isDebugEnabled())
    			logger.debug("BEFOREHAND FREE MEMORY = "+ Runtime.getRuntime().freeMemory());
    		File currentRepositoryExportDir = null;
 
    		Connection conn = null;

    		try {
    			super.setCurrentProgress("15");

    			Class.forName(Application.getProperty("JDBCDriver"));
    			Properties props = new Properties();
    			props.setProperty("characterEncoding","utf-8");
    			props.setProperty("user",Application.getProperty("JDBCUserid"));
    			props.setProperty("password",Application.getDatabasePassword());

    			conn = IMConnectionPool.getConnection();

    			// Turn off auto commit so that we can manipulate the transaction boundaries
    			// ourself
    			conn.setAutoCommit(false);
    			long countL = 0;
    			if (logger.isDebugEnabled())
    				logger.debug("Locale List: "+wrapper.localeListIds);

    			boolean isDynamic = true;

    			// The importer is built on this same connection, so its statements join the one
    			// transaction that is committed after new locales are inserted, or rolled back in
    			// the outer catch.
    			PreparedDataImport dataImport = new PreparedDataImport(conn, rootDir, wrapper);
    			uniqueConstraintError = dataImport.primaryKeyErrorCode();
    			
    			super.setCurrentProgress("20");
    			ArrayList filenames = null;

    			{
    				long increment = 0;
    				long currentIncrement = 20;
    				if (isDynamic)
    				{
    					// Record streams are read in list order: the importer's own names first,
    					// then any names appended below.
    					filenames = dataImport.getFilenames();
    					ObjectInputStream ois = null;
    					try{
    						String performingText = getLocalizedResource("IMPORTDATATHREAD_PERFORMING_STATEMENT");;
    						String ofLabel = getLocalizedResource("SITEWIDE_OF");
    						if (!wrapper.isMerge())
    						{
    							if (logger.isDebugEnabled())
    								logger.debug("The total count is "+count+filenames);

    							int fileSuff = 0;
    							int currf = 0;

    							// Entries whose name has no dot are treated as record streams and
    							// appended after the importer's list, in the order listFiles
    							// returns them.
    							for (File aFile : rootDir.listFiles()){
    								if  (!(aFile.getName().indexOf(".") > -1))
    									filenames.add(aFile.getPath());
    							}
    							
    							boolean useFilenameCount = false;
    							if ((wrapper.isMerge() == false) && (filenames.size() > 0))
    							{
    								// countL is the progress denominator. It is the importer's
    								// record count, or, when that count is zero, the number of
    								// files; in that case progress advances per file instead of
    								// per record and the status text switches to the per-table
    								// wording.
    								countL = dataImport.getCount();
    								if (countL == 0)	{
    									countL = filenames.size();
    									performingText = getLocalizedResource("IMPORTDATATHREAD_PERFORMING_TABLE");
    									useFilenameCount = true;

    									increment = 1;
    								} else {

    									try{
    										increment = 80 / countL;
    									}catch (Throwable e)
    									{

    									}

    								}
    								// Reads until the last file runs out or a null record arrives.
    								// ois is null only before the first file; after that, each
    								// end-of-file closes the stream and opens the next name in
    								// filenames.
    								while(true)
    								{
    									TableRecordBean record = null;
    									if (ois == null)
    									{
    										FileInputStream fileIn = new FileInputStream((String) filenames.get(currf));
    										// If the stream header cannot be read, the raw file
    										// stream is closed here before the rethrow, because
    										// ois was never assigned and the finally block would
    										// not close it.
    										try { ois = new ObjectInputStream(new BufferedInputStream(fileIn)); } catch (IOException e) { fileIn.close(); throw e; }
    										currf++;
    									}
    									try{
    										record = (TableRecordBean)ois.readObject();

    									}catch (EOFException eof)
    									{
    										ois.close();

    										// currf already counts the files opened, so reaching
    										// filenames.size() means the stream just closed was
    										// the last one.
    										if (currf >= filenames.size()){
    											if (logger.isDebugEnabled())
    												logger.debug("currf "+currf + " count "+countL);
    											break;
    										}
    										
    										if (logger.isDebugEnabled())
    											logger.debug("trying to get "+dataImport.getOutfilename() + fileSuff);
    										FileInputStream fileIn = new FileInputStream((String) filenames.get(currf));
    										try { ois = new ObjectInputStream(new BufferedInputStream(fileIn)); } catch (IOException e) { fileIn.close(); throw e; }
    										if (logger.isDebugEnabled())
    											logger.debug("opened "+filenames.get(currf));
    										currf++;
    										// The first object of the newly opened file is read at
    										// once, so this pass of the loop still hands a record
    										// on.
    										record = (TableRecordBean)ois.readObject();				

    									}
    									//the import scripts do not contain actual records
    									//as iteslf. each "record" is a binary object
    									//that contains the data necessary to import clean db
    									if (record == null) break;

    									// In record mode i counts records applied. In file mode it
    									// equals the number of files opened, so all records from
    									// one file show the same number.
    									if (useFilenameCount == false){
    										i++;
    									}
    									else
    										i = currf;

    									super.setMinorStatus(performingText+" "+(i)+" "+ofLabel+" "+countL);
    									performInsertions(dataImport, record);

    									currentIncrement++;
    									// Integer arithmetic: 50 of 200 records gives 20 +
    									// 4000/200 = 40, and in file mode the third of 4 files
    									// gives 20 + 240/4 = 80.
    									super.setCurrentProgress(String.valueOf(20 + (80 * i) / countL));
    								}
    							}
    						}


    					} catch (Exception ee){
    						logger.error(ee, ee);
    						// The rethrow lets the outer catch roll back the connection; the
    						// finally below still closes whichever stream is open.
    						throw ee;
    					} finally{
    						if (logger.isDebugEnabled())
    							logger.debug(" processed "+(i+1));
    						if (ois != null)
    							ois.close();

    					}
    				}

    				if (logger.isDebugEnabled())
    					logger.debug("BEFOREHAND AFTER GETTING SQLS FREE MEMORY = "+ Runtime.getRuntime().freeMemory());

    				if (wrapper.isMerge() == false){
    					if (logger.isDebugEnabled())
    						logger.debug("Finsihed reading export file");

    					if (logger.isDebugEnabled())
    						logger.debug("Committing");
    					 // Add any locales that are new to this system
    					 NSMutableArray ne =  dataImport.getNewLocales();
    					 if (logger.isDebugEnabled())	 
    					 logger.debug(" GOT NEW LOCALES TO BE ADDING! "+ne);
    					 PreparedStatement ps  = null;
    					 try{
    						 if (ne != null && ne.count() > 0)
    						 {

    							 // Each locale the importer found missing is inserted with both
    							 // dates set to now, GROUPDEFAULT set to the no value and ACTIVE
    							 // set to the yes value. The statement is prepared and closed once
    							 // per locale.
    							 for (int t=0; t < ne.count(); t++){
    								 LocaleHolder lh = (LocaleHolder) ne.objectAtIndex(t);
    								 String ins = "INSERT INTO LOCALE (DATEADDED, DATEMODIFIED, RECORDID,  GROUPDEFAULT, LOCALECODE, LOCALEDESC, LOCALEVALUE,"
    										  + "TIMEFORMAT, "
    										  + "          TIMEFORMATDISPLAY, ENCODING, ACTIVE, DATEFORMAT , DATEFORMATDISPLAY) VALUES "
    										  + "( ?, ?,?,?,?,?,?,?,?,?,?,?,?) ";
    								 ps = conn.prepareStatement(ins); 
									 ps.setTimestamp(1, new NSTimestamp());
									 ps.setTimestamp(2, new NSTimestamp());
									 ps.setString(3, lh.getRecordid());
									 ps.setString(4, AbstractEO.no());
									 ps.setString(5, lh.getLocalecode());
									 ps.setString(6, lh.getLocaledesc());
									 ps.setString(7, lh.getLocalevalue());
									 ps.setString(8, lh.getTimeformat());
									 ps.setString(9, lh.getTimeformatdisplay());
									 ps.setString(10, lh.getEncoding());
									 ps.setString(11, AbstractEO.yes());
									 
									 ps.setString(12, lh.getDateformat());
									 ps.setString(13, lh.getDateformatdisplay());
									 
									 if (logger.isDebugEnabled())
										logger.debug("ins = "+ins+" "+lh.getRecordid());
									ps.execute();
									ps.close();
									if (logger.isDebugEnabled())	 
										logger.debug("Executed that one );");
    							 }
        					 }

    						// This single commit makes the applied records and the new locales
    						// durable together, so a failed locale insert leads to a rollback that
    						// discards the records as well.
    						conn.commit();
    					 } catch (Exception e){
    						 logger.error("Foreign Key Violation? ",e);
    						 // Only the statement that failed is still open here; earlier ones
    						 // were closed after they ran.
    						 if (ps != null)
    							 ps.close();

    						 conn.rollback();
    						 throw e;
    					 }
    				}
    			}

    			if (wrapper.isMerge() == false){

    				conn.setAutoCommit(false);
    				// This block runs only when the export included the repository. Failures in it
    				// revert the editing context and are logged, but they do not fail the import.
    				if (wrapper.getExportRepository())
    				{

    					EOEditingContext ec = EOFactory.actionEditingContext();
    					EOFactory.lock(ec);

    					try{
    						Site site = null;
    						if (logger.isDebugEnabled())
    						{
    							logger.debug(" getCurrentRepositoryGUID: "+wrapper.getCurrentRepositoryGUID());
    							logger.debug(" getCurrentSiteObjectID: "+wrapper.getCurrentSiteObjectID());
    							logger.debug(" getNewRepositoryRefKey: "+wrapper.getNewRepositoryRefKey());
    							logger.debug(" getSourceRepositoryGUID: "+wrapper.getSourceRepositoryGUID());
    							logger.debug(" getGuidReplacementMap: "+wrapper.getGuidReplacementMap());
    							logger.debug(" getSourceRepositoryGUID: "+dataImport.getGuidsTable().get(wrapper.getSourceRepositoryGUID()));
    						}
    						try{
 
    							// The import may not contain a site; then fall back to the site with the new reference key
    							if (dataImport.getGuidsTable().get(wrapper.getSourceRepositoryGUID()) != null){
    								// The GUIDs table maps the source repository GUID to the GUID
    								// that Site.forGUID looks up in this system.
    								site = Site.forGUID(ec,(String)dataImport.getGuidsTable().get(wrapper.getSourceRepositoryGUID()));
    							}
    							else
    							{
    								site = Site.parentSiteWithRefKey(ec, wrapper.getNewRepositoryRefKey());
    							}
    						}catch (Exception e)
    						{
    							logger.error("parentSiteWithRefKey "+wrapper.getNewRepositoryRefKey(), e);
    						}

    						// The new name is set in the locale chosen for this thread. If the
    						// site lookup failed, the error was only logged and site is null, so
    						// renaming and job creation are skipped.
    						Locale localLocale = Locale.localeForLocaleCode(ec, localeCode);
    						if (site != null)
    						{
    							if (wrapper.getNewRepositoryName() != null)
    								site.setDisplayName(localLocale, wrapper.getNewRepositoryName());

    							//	 NOw that we have renamed, generate the jobs
    							BatchJobBase.createImmutableJobs(ec, site);
    						}

    					} catch (Exception e){
    						logger.error(e, e);
    						// rollback
    						ec.revert();
    					}
    					finally{
    						EOFactory.unlock(ec);
    					}
    				}
    				
    				

    				// Content text pubs that the importer flagged get their content values rebuilt
    				// one by one through the object layer, after the JDBC commit.
    				if (dataImport.getRecIDsOfContentTextPubsNeedingContentValuesRecreated() != null && dataImport.getRecIDsOfContentTextPubsNeedingContentValuesRecreated().count() > 0 ){
    					if (logger.isDebugEnabled())
    						logger.debug(" "+dataImport.getRecIDsOfContentTextPubsNeedingContentValuesRecreated());

    					fixContentValues(dataImport.getRecIDsOfContentTextPubsNeedingContentValuesRecreated());
    				}

    				File resourceFile = null;
    				try{
    					// Both change logs go to the application logs directory with the current
    					// time in milliseconds in their names, so repeated imports do not
    					// overwrite each other.
    					CVIOUtils.writeStringToFile(dataImport.getGuidChangedBuffer().toString(),
    							new File(Application.appInstance().logsDirectory(),"changedGuidImportData"+(new java.util.Date()).getTime()+".log"));
    					CVIOUtils.writeStringToFile(dataImport.getOidChangedBuffer().toString(),
    							new File(Application.appInstance().logsDirectory(),"changedOidImportData"+(new java.util.Date()).getTime()+".log"));

    					if (dataImport.getCopyResourceFile() != null && dataImport.getCopyResourceFile().length() > 0){
    						
    						// The header is prepended as rem lines on Windows and as # lines
    						// elsewhere, matching the comment syntax of a batch file or a shell
    						// script that would run the copy statements.
    						if (Application.isOSWindows())
    						{
    							final StringBuffer sb = new StringBuffer();
        						sb.append("rem Resources Fix File").append("\n");
        						sb.append("rem This file contains a list of copy statements to fix the resources associated with the imported content.").append("\n");
        						sb.append("rem You must acoomodate this file to your needs before running it.").append("\n");
        						sb.append("rem The paths that start with 'source/' Are the original files and the paths starting with 'destination/' are the new ones with the new primary keys.").append("\n");
        						sb.append("rem You should replace 'source/' and 'destination/' with that actual  paths in your server.").append("\n");
        						dataImport.getCopyResourceFile().insert(0, sb.toString()); 
    						}
    						else
    						{
    							final StringBuffer sb = new StringBuffer();
    							sb.append("# Resources Fix File").append("\n");
    							sb.append("# This file contains a list of copy statements to fix the resources associated with the imported content.").append("\n");
    							sb.append("# You must acoomodate this file to your needs before running it.").append("\n");
    							sb.append("# The paths that start with 'source/' Are the original files and the paths starting with 'destination/' are the new ones with the new primary keys.").append("\n");
    							sb.append("# You should replace 'source/' and 'destination/' with that actual  paths in your server.").append("\n");
    							dataImport.getCopyResourceFile().insert(0, sb.toString());   							
    						}
    						
    						
    						{
    							// Only this file is offered on the summary page. A write error in
    							// any of the three files is logged and does not fail the import.
    							resourceFile = new File(Application.appInstance().logsDirectory(),"copyImportResources"+(new java.util.Date()).getTime()+".txt");
    							CVIOUtils.writeStringToFile(dataImport.getCopyResourceFile().toString(),
    									resourceFile);
    						}
    					}

    				} catch (Exception e){
    					logger.error("Can't write log files for import", e);
    				}

    				// The summary receives countL under the key IMPORT. That is the importer's
    				// record count or, when that was zero, the file count.
    				ExportSummary nextPage = (ExportSummary) super.getNextPageComponent();

    				if (nextPage != null && resourceFile != null)
    				{
    					nextPage.setFile(resourceFile);
    					nextPage.setFileName(resourceFile.getName());
    				}

    				super.addToSummary("IMPORT", String.valueOf(countL));

    				if (nextPage != null)
    					nextPage.setSummaryDict(super.getSumaryDict());
    				((ProgressComponent) super.getProgressComponent()).setReturnComponent(nextPage);
    				if (logger.isDebugEnabled())
    				{
    					logger.debug("NextPage = "+nextPage);
    					logger.debug("getCurrentRepositoryGUID "+wrapper.getCurrentRepositoryGUID());
    					logger.debug("getSourceRepositoryGUID "+wrapper.getSourceRepositoryGUID());
    				}

    				// When the wrapper asks to return to the login screen, the LogOut page
    				// replaces the summary as the return component.
    				if (wrapper.returnToLoginScreen && nextPage != null)
    				{
    					((ProgressComponent) super.getProgressComponent()).setReturnComponent(nextPage.pageWithName("LogOut"));
    				}
    				// The mail reports dataImport.getCount() directly, which can be zero where the
    				// summary shows the file count.
    				if (notifyUserWhenDone)
    					sendMailToUser(getLocalizedResource("IMPORTDATATHREAD_STATEMENTS_GENERATED")+(dataImport.getCount()));
    			}
    			else
    			{
    				// merge
    				if (logger.isDebugEnabled()){
						logger.debug(" getCurrentRepositoryGUID: "+wrapper.getCurrentRepositoryGUID());
						logger.debug(" getCurrentSiteObjectID: "+wrapper.getCurrentSiteObjectID());
						logger.debug(" getNewRepositoryRefKey: "+wrapper.getNewRepositoryRefKey());
						logger.debug(" getSourceRepositoryGUID: "+wrapper.getSourceRepositoryGUID());
    				}

    				PreparedDataImport di = null;
    	  	    	ExportStreamHandler esh = null;
    				if (isDynamic)
    					di =dataImport;


    				if (isDynamic){
    					// A non-empty replacement GUID overrides both the source GUID and the new
    					// reference key before the site lookup, so the merge targets the
    					// replacement site.
    					if (wrapper.replaceSiteGuidInImport.equals("") == false)
    					{
    						wrapper.setSourceRepositoryGUID(wrapper.replaceSiteGuidInImport);
    						if (logger.isDebugEnabled())
    							logger.debug("Replacing - "+wrapper.replaceSiteRefkeyInImport +" + "+wrapper.getNewRepositoryRefKey());
    						wrapper.setNewRepositoryRefKey(wrapper.replaceSiteRefkeyInImport);
    					}	


    					String siteReferenceKey = null, siteLocalizedName = null, siteObjectID = null, siteID = null; 
    					EOEditingContext ec = EOFactory.actionEditingContext();
    					EOFactory.lock(ec);
    					try
    					{
    						Locale localLocale = (Locale)Locale.objectForID(ec, "Locale", localeID);  
    						Site site = null;
    						// Only plain values are read from the site while the context is
    						// locked. If no site has this reference key, site is null and the next
    						// line throws, which fails the merge through the outer catch.
    						site = Site.parentSiteWithRefKey(ec, wrapper.getNewRepositoryRefKey());
    						siteReferenceKey = site.referenceKey();
    						siteLocalizedName = site.name(localLocale);
    						siteObjectID = site.objectID();
    					}finally
    					{
    						EOFactory.unlock(ec);
    					}
    					if (logger.isDebugEnabled())
    						logger.debug("wrapper.replaceSiteGuidInImport "+wrapper.replaceSiteGuidInImport+" "+wrapper.replaceSiteRefkeyInImport+"-"+siteID);
   	  
    					// The export reuses the wrapper's mail settings and is told to include the
    					// repository.
    					edw = new ExportDataWrapper(wrapper.smtpServer, wrapper.useSmtpAuthentication, wrapper.smtpUserName, wrapper.smtpPassword, wrapper.adminEmail);
    					edw.setExportRepository(true);

    					siteRefKey = siteReferenceKey;
    					siteName = siteLocalizedName;

    					if (logger.isDebugEnabled())
    						logger.debug("Exporting Data FREE MEMORY = "+ Runtime.getRuntime().freeMemory());
    					// The site as it stands now is exported into a fresh temp directory. The
    					// finally block deletes that directory after MergeDataParser has used it.
    					currentRepositoryExportDir = Application.appInstance().createUniqueDirectoryInAppInstanceTempDirectory();
    					if (logger.isDebugEnabled())
    						logger.debug("Exporting to "+currentRepositoryExportDir.getPath());

    					esh = new ExportStreamHandler("", currentRepositoryExportDir);
    					// siteID is never assigned above, so null is passed as its first argument.
    					Site.exportData(siteID, siteObjectID, siteRefKey, conn, this, edw, esh);

    					if (logger.isDebugEnabled())
    						logger.debug("new merge data import FREE MEMORY = "+ Runtime.getRuntime().freeMemory());

    					if (logger.isDebugEnabled())
    						logger.debug("merge data import after FREE MEMORY = "+ Runtime.getRuntime().freeMemory());

    				}

    				MergeDataParser mdp = new MergeDataParser(conn, currentRepositoryExportDir, wrapper);
    				// localeID is null here if the constructor's locale lookup failed.
    				mdp.createMergeDirectory(localeID);
    				if (logger.isDebugEnabled())
    					logger.debug("parsed all changes. should have the deltas now - Completed Pre-Processing ");

    				if (notifyUserWhenDone)
    				sendMailToUserMergeFinished("");

    			}


    			// Rows were written through raw JDBC, so every cached enterprise object is
    			// invalidated and later fetches read the new data.
    			EOObjectStoreCoordinator.defaultCoordinator().invalidateAllObjects();

    		} catch (Throwable e) {
    			logger.error("An exception has occured in the ImportThread. ", e);
    			if (e instanceof SQLException)
    			{
    				// Walks the SQLException chain so that each chained cause is logged as well as
    				// the top exception.
    				SQLException sss = ((SQLException)e).getNextException();
    				logger.error("From! ", sss);
    				while (sss != null)
    				{
    					sss = sss.getNextException();
    					logger.error(" AGAIN! ", sss);
    				}

    			}

    			if (conn != null) {
    				try {
    					// Discards any uncommitted work on the connection. Work already committed,
    					// such as a finished plain import, is not undone.
    					conn.rollback();
    				} catch (SQLException e1) {
    					logger.error("Exception trying to rollback", e1);
    				}
    			}

    			((ProgressComponent) super.getProgressComponent()).setReturnComponent(super.getErrorPage());

    		} finally {
    			// The finally block runs on success and failure alike. The task is marked done,
    			// then the merge export directory, the import directory and the connection are
    			// released in that order, each failure only logged.
    			super.setDone(true);
    			if (currentRepositoryExportDir != null) {
    				try {
    					FileUtils.deleteDirectory(currentRepositoryExportDir);
    				} catch (IOException ioe) {
    					logger.error("Exception while deleting temp directory: "
    							+ currentRepositoryExportDir.getAbsolutePath(),
    							ioe);
    				}
    			}
    			
    		try {
				// The import input is deleted even when the import failed, so a retry needs the
				// data supplied again.
				FileUtils.deleteDirectory(rootDir);
			} catch (IOException ioe) {
				logger.error("Exception while deleting temp directory: "
						+ rootDir.getAbsolutePath(),
						ioe);
			}

    			if (logger.isDebugEnabled())
    				logger.debug("Tried to refault ");
    			if (conn != null) {
    				try {
    					conn.close();
    				} catch (SQLException e1) {
    					logger.error("Exception closing the Connection ", e1);
    				}
    			}
    		}
    	}
    	else
    	{
    		done = true;;
    		logger.error("NO DATA HAS BEEN PASSED IN IMPORT");
    		((ProgressComponent) super.getProgressComponent()).setReturnComponent(super.getErrorPage());
    	}
      	// Both references are dropped after the run. getWrapper then returns null, and the mail
      	// helpers, which read SMTP settings from the wrapper, work only while performAction is
      	// running.
      	edw = null;
  	    wrapper = null;
  	    
       
    	System.gc();
    
    }
    
	/**
	 * Sends the merge-finished notice only when an address is set. The SMTP settings come from the
	 * wrapper, and a send failure is logged, not thrown.
	 */
	private void sendMailToUserMergeFinished(String logs) {
		if (email != null && !email.equals("")) {
			try {
				CVMail.sendPlainTextMail(wrapper.smtpServer, wrapper.useSmtpAuthentication, wrapper.smtpUserName, wrapper.smtpPassword, wrapper.adminEmail, new NSArray(email), null, null, 
						getLocalizedResource("REPMERGE_PREFINISHED"),
				logs);
			} catch (Exception e) {
				logger.error("ImportDataThread.sendMailToUser() unable to sendMail to user ", e );
			}
		}
	}
	
	public NSMutableArray visitedObjs = new NSMutableArray();
    
    /**
     * Count of records and statements skipped because their SQL error code matched
     * uniqueConstraintError.
     */
    private int ignoredObjects = 0;
    
    /**
     * Only a primary-key violation is absorbed: it is counted, logged, and reading continues with
     * the next record. Any other SQL error, IOException or Throwable is logged with the record and
     * rethrown, which ends the read loop and rolls back the import.
     */
    private void performInsertions(CVIDataImport cvi, TableRecordBean record) throws Throwable{
		try
		{
			cvi.handleRecord(record);

		} catch (SQLException e){
			// Duplicate key errors are counted and not rethrown
			if (uniqueConstraintError == e.getErrorCode()){
				ignoredObjects++;
			}
			else
			{
				logger.error("BAD SQL = "+e.getErrorCode()+" record "+record, e);
				throw e;

			}
			// Reached only for a counted duplicate, because the other branch has already thrown.
			logger.error(e, e);
		}			
		catch(IOException e){
			logger.error("IOException with record "+record, e);
			throw e;
		}
		catch(Throwable e){
			logger.error("Throwable error with record "+record, e);
			throw e;
		}
	}

    /**
     * Runs one update statement on the given connection; a duplicate-key error is counted and
     * swallowed like in performInsertions. The statement is closed in finally, and a failure to
     * close is only logged.
     */
    private void performSql(Connection conn, String sql) throws SQLException {
    	Statement s = null;
    	try {
    		if (logger.isDebugEnabled())
    			logger.debug("From fix content before statement - "+sql);
    		  s = conn.createStatement();
			if (logger.isDebugEnabled())
			{
				logger.debug("From fix content - isClosed: "+conn.isClosed());
				logger.debug("From fix content - getTypeMap: "+conn.getTypeMap());
				logger.debug("From fix content - getCatalog: "+conn.getCatalog());
			}
    		int insertResult = s.executeUpdate(sql);
    		if (logger.isDebugEnabled())
    			logger.debug("executed - "+insertResult);
    	} catch (SQLException e) {
    		if (uniqueConstraintError == e.getErrorCode()) {
    			// ignore this error this is because the data was already in the system
    			ignoredObjects++;
    		} else {
    			if (logger.isDebugEnabled())
    				logger.debug("Offending SQL = "+sql);
    			logger.error(e, e);
    			throw e;
    		}
    	} finally {
    		if (s != null) {
    			try {
    				s.close();
    			} catch (SQLException e) {
    				logger.error("Couldn't close Statement", e);
    			}
    		}
    	}
    }
    
    /**
     * Each pub is saved on its own, so pubs handled before a CVDatabaseException keep their new
     * values while the remaining IDs are skipped. Any other exception propagates to the outer
     * catch of performAction and fails the import.
     */
    private void fixContentValues(NSArray pubIds) throws Exception{
   	 EOEditingContext ec = EOFactory.actionEditingContext();
		EOFactory.lock(ec);
		try
		{
			for (int i=0; i < pubIds.count(); i++){
	    		String id = (String)pubIds.objectAtIndex(i);
	    		if (logger.isDebugEnabled())
	    			logger.debug("Generating values for "+id);

	    		ContentTextPub cPub = (ContentTextPub)ContentTextPub.objectForID(ec, "ContentTextPub", id);
	    		
	    		ContentValue.generateContentValuesForContentTextPub(ec, cPub);
	    		if (logger.isDebugEnabled())
	    			logger.debug("Generated ");
	    		ec.saveChanges();
	    	}
			
		}catch (CVDatabaseException e)
		{
			logger.error("In fix content values ",e);
		}
		finally{
			EOFactory.unlock(ec);
		}
    }
    
	private void sendMailToUser(String logs) {
		if (email != null && !email.equals("")) {
			try {
				CVMail.sendPlainTextMail(wrapper.smtpServer, wrapper.useSmtpAuthentication, wrapper.smtpUserName, wrapper.smtpPassword, wrapper.adminEmail, new NSArray(email), null, null, 
						getLocalizedResource("SITE_WIDE_IMPORT_EMAIL_SUBJECT"),
				logs);
			} catch (Exception e) {
				logger.error("ImportDataThread.sendMailToUser() unable to sendMail to user ", e );
			}
		}
	}
	
	/**
	 * Errors are logged and null is returned, so status lines and mail subjects may be null.
	 * localeCode is passed as set by the constructor, including null after a failed lookup.
	 */
	public String getLocalizedResource(String resourceSelector) {
		String resourceString = null;
		try {
			
			resourceString = CVLocalizedResourceManager.resourceForKeyAndLocale(resourceSelector, localeCode);
			
		} catch (Throwable e) {
			ExceptionLogWriter.logException(e, "CVSession.getLocalizedResource() resourceSelector = " + resourceSelector);
		}
		return resourceString;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isNotifyUserWhenDone() {
		return notifyUserWhenDone;
	}

	public void setNotifyUserWhenDone(boolean notifyUserWhenDone) {
		this.notifyUserWhenDone = notifyUserWhenDone;
	}

	public ImportDataWrapper getWrapper() {
		return wrapper;
	}

	public void setWrapper(ImportDataWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
