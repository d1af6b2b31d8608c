/*
 * Imports a packaged site template into an existing site. importTemplateData builds an
 * ImportDataWrapper from the session, user and site. loadDataTemplate unzips the template archive
 * into a fresh temporary directory and maps the template site's record id to the target site.
 * performAction then reads serialized TableRecordBean records from the table files, passes each
 * through checkRecord and performInsertions, inserts any new locales, and commits everything on
 * one JDBC connection. Several static fields are shared across these steps: lookupCodeId,
 * replaceXPath (set by loadDataTemplate), replacedXPath (set by importTemplateData) and
 * uniqueConstraintError (set by performAction). For that reason loadDataTemplate must run before
 * performAction.
 */
package com.renrevia.admin.data;

import com.renrevia.foundation.data.CVIDataImport;
import com.renrevia.foundation.data.Column;
import com.renrevia.foundation.data.ImportDataWrapper;
import com.renrevia.foundation.data.LocaleHolder;
import com.renrevia.foundation.data.PreparedDataImport;
import com.renrevia.foundation.data.TableRecordBean;
import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.EOFactory;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVSession;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableSet;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class DataTemplateImportTool {
  static public Logger logger = Logger.getLogger(DataTemplateImportTool.class);
  
  /**
   * Holds the database error code that PreparedDataImport reports for a primary key violation,
   * read at the start of each performAction; it stays -1 until the first import. performInsertions
   * treats an SQLException with exactly this code as a duplicate row, logs it at debug level and
   * keeps going instead of aborting the import.
   */
  private static int uniqueConstraintError = -1;
  /**
   * Bare table names of the files taken from the unzipped template during a clone import; a file
   * is read only if its name is exactly one of these and contains no dot. SITE records are still
   * filtered out later by checkRecord.
   */
  private static final List<String> REQUIRED_FILES = new ArrayList<String>();
  
  /**
   * Record id of the HTMLAREA_LEVEL / LEVEL_5 lookup code; checkRecord writes it into every
   * non-empty SUBTYPEID of an imported SCHEMAATTRIBUTE record.
   */
  private static String lookupCodeId;
  /**
   * "//" followed by the template site's REFERENCEKEY, read from the first SITE record in
   * loadDataTemplate; checkRecord looks for it at the start of SCHEMAATTRIBUTE XPATH values.
   */
  private static String replaceXPath;
  /**
   * "//" followed by the target site's reference key; it takes the place of replaceXPath, so with
   * template key kb and target key acme, "//kb/article" becomes "//acme/article".
   */
  private static String replacedXPath;
  
  static {
	    REQUIRED_FILES.add("CONTENTCHANNEL");
	    REQUIRED_FILES.add("CONTENTCHANNELPRIVILEGE");
	    REQUIRED_FILES.add("CONTENTCHANNELREQUIREDTAG");
	    REQUIRED_FILES.add("CONTENTCHANNELRESOURCE");
	    REQUIRED_FILES.add("CONTENTCHANNELTAG");
	    REQUIRED_FILES.add("PRIVILEGE");
	    REQUIRED_FILES.add("PRIVILEGERESOURCE");
	    REQUIRED_FILES.add("SCHEMAATTRIBUTE");
	    REQUIRED_FILES.add("SCHEMAATTRIBUTERESOURCE");
	    REQUIRED_FILES.add("SITE");
	    REQUIRED_FILES.add("SITELOCALE");
	    REQUIRED_FILES.add("SITEPROPERTY");
	    REQUIRED_FILES.add("SITERESOURCE");
	    REQUIRED_FILES.add("SITETAG");
	    REQUIRED_FILES.add("SURVEY");
	    REQUIRED_FILES.add("SURVEYANSWER");
	    REQUIRED_FILES.add("SURVEYANSWERRESOURCE");
	    REQUIRED_FILES.add("SURVEYPRIVILEGE");
	    REQUIRED_FILES.add("SURVEYQUESTION");
	    REQUIRED_FILES.add("SURVEYQUESTIONRESOURCE");
	    REQUIRED_FILES.add("SURVEYRESOURCE");
	    REQUIRED_FILES.add("SURVEYSITE");
	    REQUIRED_FILES.add("TAG");
	    REQUIRED_FILES.add("TAGRESOURCE");
	    REQUIRED_FILES.add("TAGROLE");
	    REQUIRED_FILES.add("WORKFLOW");
	    REQUIRED_FILES.add("WORKFLOWCONDITION");
	    REQUIRED_FILES.add("WORKFLOWREJECTIONSTEPS");
	    REQUIRED_FILES.add("WORKFLOWRESOURCE");
	    REQUIRED_FILES.add("WORKFLOWSTEP");
	    REQUIRED_FILES.add("WORKFLOWSTEPRESOURCE");
	    REQUIRED_FILES.add("XMLSCHEMA");
	    REQUIRED_FILES.add("XMLSCHEMARESOURCE");
	    
	    // Resolved once, when the class loads. If the lookup fails, importTemplateData resolves
	    // it again before any record is handled.
	    try {
	    	lookupCodeId =
	          LookupCode.lookupCodeForSystemValue(EOFactory.editingContext(),
	                                              "HTMLAREA_LEVEL", "LEVEL_5")
	                    .guid();
	    } catch(Throwable t) {
	      // lookupCodeId stays unset when the lookup code is not available
	      logger.error("Could not resolve the HTMLAREA_LEVEL lookup code", t);
	    }
  }
  
  /**
   * Only static members are used; the class is never instantiated.
   */
  private DataTemplateImportTool() {}
  
  /**
   * Static and synchronized, so imports run one at a time and the static XPath, lookup code and
   * error code fields are not changed by another import during a run. Any failure, including a
   * failed lookup code resolution, propagates to the caller.
   */
  public static synchronized void importTemplateData(final Site site, UserInformation user,
                          CVSession cvSession) throws Throwable {
	  final ImportDataWrapper wrapper =
	        new ImportDataWrapper(cvSession.smtpServer(),
	                              cvSession.useSmtpAuthentication(),
	                              cvSession.smtpUserName(),
	                              cvSession.smtpPassword(),
	                              cvSession.getConfigParameter("ADMIN_EMAIL"));
	  	wrapper.setCurrentName(user.fullName());
	    wrapper.setCurrentUserID(user.guid());
	    wrapper.setCurrentRepositoryGUID(site.guid());
	    // Source and current repository are both the target site, because the template is cloned
	    // into the site rather than into a new repository.
	    wrapper.setSourceRepositoryGUID(site.guid());
	    wrapper.setNewRepositoryRefKey(site.referenceKey());
	    wrapper.setNewRepositoryName(site.name());
	    
	    // checkRecord writes this guid into the SITEID and OWNERSITEID columns of every imported
	    // record.
	    wrapper.replaceSiteGuidInImport = site.guid();
	    wrapper.replaceSiteRefkeyInImport = site.referenceKey();
	    
	    replacedXPath = "//" + site.referenceKey();
	    // Covers the case where the class-load lookup failed; an exception here stops the import
	    // before any file is unzipped.
	    if (null == lookupCodeId) {
	    	lookupCodeId =
	          LookupCode.lookupCodeForSystemValue(EOFactory.editingContext(),
	                                              "HTMLAREA_LEVEL", "LEVEL_5")
	                    .guid();
	    }
	    // The directory is created on each call, so two runs never share unzipped files.
	    File rootDir = null;
	    try {	
	    	rootDir = Application.appInstance().createUniqueDirectoryInAppInstanceTempDirectory();
			loadDataTemplate(wrapper, rootDir);
		    performAction(wrapper, rootDir);
	    } finally {
	    	// performAction already removes the whole tree with FileUtils.deleteDirectory; this
	    	// check handles exits before that point, such as a failure inside loadDataTemplate.
	    	if(null != rootDir && rootDir.exists()) {
	    		rootDir.delete();
	    	}
	    }
  }
  
  /**
   * Runs the import when rootDir is an existing directory; otherwise it only logs an error and
   * returns without importing anything.
   */
  private static void performAction(ImportDataWrapper wrapper, File rootDir) throws Throwable {
    if (rootDir == null || !rootDir.exists() || !rootDir.isDirectory()) {
      logger.error("NO DATA HAS BEEN PASSED IN IMPORT");
    } else {
    	logger.debug("BEFOREHAND FREE MEMORY = " + Runtime.getRuntime().freeMemory());
      File currentRepositoryExportDir = null;
      Connection conn = null;
      try {
        // Loads the JDBC driver class named by the JDBCDriver property before a pooled connection
        // is requested.
        Class.forName(Application.getProperty("JDBCDriver"));

        conn = IMConnectionPool.getConnection();
        // With autocommit off, every record insert and every locale insert belongs to one
        // transaction. That transaction is committed together after the locale inserts or rolled
        // back in the catch blocks.
        conn.setAutoCommit(false);

        logger.debug(" ---> Locale Exisitng " + wrapper.localeListIds);
        // dataImport receives each accepted record and collects the new locales, the changed
        // guid/oid buffers and the resource copy list used after the read loop.
        PreparedDataImport dataImport =
          new PreparedDataImport(conn, rootDir, wrapper);

        uniqueConstraintError = dataImport.primaryKeyErrorCode();

        List<String> filenames = null;
        filenames = dataImport.getFilenames();

        ObjectInputStream ois = null;

        try {
          // Read all the import data from the record if the import is clone
          if (!wrapper.isMerge()) {
        	  // Index of the next file to open; it is incremented after each open, so currf <
        	  // filenames.size() tells whether another file remains.
        	  int currf = 0;
            // Collect the required exported files present in the directory
        	for(File aFile : rootDir.listFiles()) {
        		// Matches only exact names, so SITE is taken but a name such as SITE.bak is not.
        		// Files are added in listFiles order, which the platform does not guarantee.
        		if (REQUIRED_FILES.contains(aFile.getName()) &&
        	              aFile.getName().indexOf(".") <= -1) {
                    filenames.add(aFile.getPath());
                  }
        	}

            // With no files nothing is read, but the locale inserts and the commit below still
            // run.
            if (filenames.size() > 0) {
              TableRecordBean record = null;
              // Read the serialized data and insert it into the db

              while (true) {
                // The first stream is opened lazily on the first pass of the loop.
                if (ois == null) {
                  // Open the first file of the list
                  FileInputStream fileIn = new FileInputStream(filenames.get(currf));
                  // If the ObjectInputStream constructor fails while reading the stream header,
                  // the raw file stream is closed before rethrowing so its handle is released.
                  try { ois = new ObjectInputStream(new BufferedInputStream(fileIn)); } catch (IOException e) { fileIn.close(); throw e; }
                  currf++;
                }
                try {
                  // Each file holds a sequence of serialized TableRecordBean objects whose end
                  // shows up as an EOFException.
                  record = (TableRecordBean)ois.readObject();
                } catch (EOFException eof) {
                  // End of the current file: close it and move on to the
                  // next file, if there is one.
                  ois.close();

                  // If there are more files to read
                  if (currf < filenames.size()) {
                    // Open the file and replace the ObjectInputStream 
                    FileInputStream fileIn = new FileInputStream(filenames.get(currf));
                    try { ois = new ObjectInputStream(new BufferedInputStream(fileIn)); } catch (IOException e) { fileIn.close(); throw e; }
                    logger.debug("opened "+filenames.get(currf));
                    currf++;

                    // read the record from the new file on the next pass
                    continue;
                  } else
                    break;
                }

                // A null object in a stream ends the whole read, even if more files are listed.
                if (record == null)
                  break;

                // Records rejected by checkRecord are skipped without being inserted.
                if (checkRecord(wrapper, record))
                    performInsertions(dataImport, record);

              }
            }
          }
        } catch (Exception ee) {
          // Rethrowing sends the failure to the outer catch, which rolls back the transaction.
          logger.error(ee, ee);
          throw ee;
        } finally {
          // Closes a stream left open by an exception; on a normal exit the EOF branch has already
          // closed it.
          if (ois != null) {
            ois.close();
          }
          
        }

        logger.debug("BEFOREHAND AFTER GETTING SQLS FREE MEMORY = " + Runtime.getRuntime().freeMemory());
        if (!wrapper.isMerge()) {
          logger.debug("Finsihed reading export file");

          logger.debug("Committing");

          // Locales are inserted after all records and before the single commit.
          NSMutableArray<LocaleHolder> ne = dataImport.getNewLocales();
          logger.debug(" GOT NEW LOCALES TO BE ADDING! " + ne);
          PreparedStatement ps = null;
          try {
            // For example, two new LocaleHolder entries produce two inserts, each with fresh
            // timestamps, GROUPDEFAULT set to no and ACTIVE set to yes.
            if (ne != null && ne.count() > 0) {
              for (LocaleHolder lh : ne) {
                String ins =
                  "INSERT INTO LOCALE (DATEADDED, DATEMODIFIED, RECORDID,  GROUPDEFAULT, LOCALECODE, LOCALEDESC, LOCALEVALUE,"
                  + "TIMEFORMAT,"
                  + "           TIMEFORMATDISPLAY, ENCODING, ACTIVE, DATEFORMAT , DATEFORMATDISPLAY) VALUES ( ?, ?,?,?,?,?,?,?,?,?,?,?,?) ";
                // A new statement is prepared and closed for each locale; the catch closes
                // whichever one was still open when the failure happened.
                ps = conn.prepareStatement(ins);

                ps.setTimestamp(1, new NSTimestamp());
                ps.setTimestamp(2, new NSTimestamp());
                ps.setString(3, lh.getRecordid());
                ps.setString(4, AbstractEO.no());// groupDef
                ps.setString(5, lh.getLocalecode());
                ps.setString(6, lh.getLocaledesc());
                ps.setString(7, lh.getLocalevalue());
                ps.setString(8, lh.getTimeformat());
                ps.setString(9, lh.getTimeformatdisplay());

                ps.setString(10, lh.getEncoding());
                ps.setString(11, AbstractEO.yes());
                ps.setString(12, lh.getDateformat());
                ps.setString(13, lh.getDateformatdisplay());
                logger.debug("ins = " + ins + " " + lh.getRecordid());
                ps.execute();
                ps.close();
                logger.debug("Executed that one );");

              }
            }
            // This commit makes both the record inserts and the locale inserts permanent.
            conn.commit();
          } catch (Exception e) {
            logger.error("Foreign Key Violation? ", e);

            if (ps != null) {
              ps.close();
            }
            // Rolls back and rethrows; the outer catch then logs the failure and rolls back again.
            conn.rollback();
            
            throw e;
          }
        }
        conn.setAutoCommit(false);

        File resourceFile = null;

        // Writing these files happens after the commit, so a failure here is logged and the import
        // still counts as done.
        try {
          // write buffers
          CVIOUtils.writeStringToFile(dataImport.getGuidChangedBuffer().toString(),
                                      new File(Application.appInstance().logsDirectory(),
                                               "changedGuidImportData" +
                                               new NSTimestamp().getTime() +
                                               ".log"));
          CVIOUtils.writeStringToFile(dataImport.getOidChangedBuffer().toString(),
                                      new File(Application.appInstance().logsDirectory(),
                                               "changedOidImportData" +
                                               new NSTimestamp().getTime() +
                                               ".log"));

          // The resource copy script is written only when the import recorded at least one copy
          // statement.
          if (dataImport.getCopyResourceFile() != null &&
              dataImport.getCopyResourceFile().length() > 0) {
            // The header is prefixed with rem on Windows (a batch comment) or # elsewhere (a shell
            // comment) and is inserted at position 0, ahead of the copy statements.
            if (Application.isOSWindows()) {
              StringBuffer sb = new StringBuffer();
              sb.append("rem Resources Fix File").append("\n");
              sb.append("rem This file contains a list of copy statements to fix the resources associated with the imported content.").append("\n");
              sb.append("rem You must acoomodate this file to your needs before running it.").append("\n");
              sb.append("rem The paths that start with \'source/\' Are the original files and the paths starting with \'destination/\' are the new ones with the new primary keys.").append("\n");
              sb.append("rem You should replace \'source/\' and \'destination/\' with that actual  paths in your server.").append("\n");
              dataImport.getCopyResourceFile().insert(0, sb.toString());
            } else {
              StringBuffer sb = new StringBuffer();
              sb.append("# Resources Fix File").append("\n");
              sb.append("# This file contains a list of copy statements to fix the resources associated with the imported content.").append("\n");
              sb.append("# You must acoomodate this file to your needs before running it.").append("\n");
              sb.append("# The paths that start with \'source/\' Are the original files and the paths starting with \'destination/\' are the new ones with the new primary keys.").append("\n");
              sb.append("# You should replace \'source/\' and \'destination/\' with that actual  paths in your server.").append("\n");
              dataImport.getCopyResourceFile().insert(0, sb.toString());
            }

            resourceFile =
                new File(Application.appInstance().logsDirectory(), "copyImportResources" +
                         new NSTimestamp().getTime() + ".txt");
            CVIOUtils.writeStringToFile(dataImport.getCopyResourceFile().toString(),
                                        resourceFile);

          }

        } catch (Exception e) {
          logger.error("Can't write log files for import", e);
        }
        logger.debug("guid " + wrapper.getCurrentRepositoryGUID());
        logger.debug("guid " + wrapper.getSourceRepositoryGUID());

      } catch (Throwable e) {
        logger.error("An exception has occured in the ImportThread. ", e);
        // Chained SQLExceptions carry the other errors reported by the driver, so the whole chain
        // is logged.
        if (e instanceof SQLException) {
          SQLException sss = ((SQLException)e).getNextException();
          logger.error("From! ", sss);
          while (sss != null) {
            sss = sss.getNextException();
            logger.error(" AGAIN! ", sss);
          }
        }

        // Rolls back any uncommitted inserts; a failing rollback is logged, and the original
        // exception is still rethrown.
        if (conn != null) {
          try {
            conn.rollback();
          } catch (SQLException e1) {
            logger.error("Exception trying to rollback", e1);
          }
        }
        throw e;
      } finally {
        if (currentRepositoryExportDir != null) {
          try {
            FileUtils.deleteDirectory(currentRepositoryExportDir);
          } catch (IOException ioe) {
            logger.error("Exception while deleting temp directory: " +
                         currentRepositoryExportDir.getAbsolutePath(), ioe);
          }
        }
        try {
          // Removes the whole unzipped tree whether the import succeeded or failed.
          FileUtils.deleteDirectory(rootDir);
        } catch (IOException ioe) {
          logger.error("Exception while deleting temp directory: " +
                       rootDir.getAbsolutePath(), ioe);
        }

        logger.debug("Tried to refault ");
        // Closing hands the connection back; a failure while closing is only logged.
        if (conn != null) {
          try {
            conn.close();
          } catch (SQLException e) {
            logger.error("Exception closing the Connection ", e);
          }
        }
      }
      System.gc();
    }
    //cleanup objects
    wrapper = null;
  }
  
  /**
   * Returns false for SITE and USERINFORMATION records, so the target site and existing users are
   * never recreated from the template. For every other record it rewrites site references to the
   * target site and USERID to the importing user, and marks USERID as not to be replaced.
   */
  private static boolean checkRecord(ImportDataWrapper wrapper, TableRecordBean record) {
	  if("SITE".equalsIgnoreCase(record.getTableName()) || "USERINFORMATION".equalsIgnoreCase(record.getTableName())) {
		  return false;
	  }
	  Column col = record.getColumn("SITEID");
	  if(null != col) {
		  col.setValue(wrapper.replaceSiteGuidInImport);
	  }
	  col = record.getColumn("OWNERSITEID");
	  if(null != col) {
		  col.setValue(wrapper.replaceSiteGuidInImport);
	  }
	  col = record.getColumn("USERID");
	  if(null != col) {
		  col.setValue(wrapper.getCurrentUserID());
		  col.shouldReplace = false;
	  }
	  if("SCHEMAATTRIBUTE".equalsIgnoreCase(record.getTableName())) {
		  col = record.getColumn("SUBTYPEID");
		  // Only a SUBTYPEID that is present and non-empty gets the lookup code; a null or empty
		  // one is left as it is.
		  if(null != col && null != col.getValue() && !"".equals(col.getValue())) {
			  col.setValue(lookupCodeId);
			  col.shouldReplace = false;
		  }
		  // Requires every SCHEMAATTRIBUTE record to carry an XPATH column, because col is used
		  // without a null check.
		  col = record.getColumn("XPATH");
		  String xPath = col.getValue();
		  if(null != xPath && xPath.startsWith(replaceXPath)){
			  // replaceFirst treats replaceXPath as a regular expression and replacedXPath as a
			  // replacement string, and only the leading match is changed.
			  xPath = xPath.replaceFirst(replaceXPath, replacedXPath);
			  col.setValue(xPath);
		  }
	  }
	  return true;
  }

  /**
   * Hands one record to the import. A duplicate-key SQLException is logged at debug level and
   * ignored. Any other failure is logged with the record and rethrown, which makes performAction
   * roll back the whole import.
   */
  private static void performInsertions(CVIDataImport cvi, TableRecordBean record) throws Throwable {
    try {
    	cvi.handleRecord(record);
    } catch (SQLException e) {
      if (uniqueConstraintError != e.getErrorCode()) {
        logger.error("BAD SQL = " + e.getErrorCode() + " record " + record, e);
        throw e;
      } else {
        logger.debug(e);
      }
    } catch (IOException e) {
      logger.error("IOException with record " + record, e);
      throw e;
    } catch(Throwable e) {
      logger.error("Throwable error with record " + record, e);
      throw e;
    }
  }
  
  /**
   * Clone mode with merge off is what makes performAction read the files. Any failure in here,
   * including a missing SITE file, is logged and rethrown, so nothing is imported.
   */
  private static ImportDataWrapper loadDataTemplate(ImportDataWrapper wrapper, File rootDir) throws Exception {

    // Clone with merge off is what makes performAction read the files and commit the locales.
    wrapper.setClone(true);
    wrapper.setMerge(false);
    // Both sets come from createSetForSql and are null, not empty, when the query finds no rows.
    wrapper.systemDataListIds = getSystemDataListGuids();
    wrapper.localeListIds = getLocaleListGuids();
    // Maps the importing user's id to itself.
    wrapper.getGuidReplacementMap().put(wrapper.getCurrentUserID(),
                                        wrapper.getCurrentUserID());
    try {
    	// The archive is always read from <applicationHomeDir>/repository_template/kb.zip.
    	File importFile = new File(Application.appInstance().applicationHomeDir() + File.separator + "repository_template" + File.separator + "kb.zip");
    	CVIOUtils.unzip(importFile, rootDir , false);
    	File siteFile = new File(rootDir, "SITE");
    	if(!siteFile.exists()) {
    		throw new Exception("Template data is not correct, please check whether the site table exist");
    	}
    	
    	ObjectInputStream oin = null;
    	try {
    		// Only the first object in the SITE file is read; it supplies the template reference
    		// key and record id.
    		oin = new ObjectInputStream(new FileInputStream(siteFile));
    		TableRecordBean trb = (TableRecordBean)oin.readObject();
    		replaceXPath = "//" + trb.getColumnValue("REFERENCEKEY");
    		// Maps the template site's RECORDID to the target site guid, so references to the
    		// template site resolve to the target site.
    		wrapper.getGuidReplacementMap().put(trb.getColumnValue("RECORDID"), wrapper.getCurrentRepositoryGUID());
    	} catch(Throwable t) {
    		// the template site mapping is required
    		throw new Exception("Failed to read the template site record", t);
    	} finally {
    		if(null != oin) {oin.close();}
    	}
    } catch(Exception e) {
    	logger.error("Failed unzipping or failed to fetch the template site id..", e);
    	throw e;
    }
    
    return wrapper;
  }
  
  /**
   * Runs raw SQL against the Content model and collects the key column of every row into a set. It
   * returns null rather than an empty set when the query yields no rows.
   */
  private static NSMutableSet createSetForSql(String sql, String key) {
    NSArray results =
      EOUtilities.rawRowsForSQL(EOFactory.editingContext(), "Content",
                                sql, new NSArray(key));
    NSMutableSet set = null;
    if (results != null && results.count() > 0) {
      set = new NSMutableSet();
      Enumeration e = results.objectEnumerator();
      while (e.hasMoreElements()) {
        Object obj = e.nextElement();
        NSDictionary dict = (NSDictionary)obj;
        if (dict != null) {
          set.addObject((String)dict.objectForKey(key));
        }
      }

    }

    return set;
  }

  private static NSMutableSet getSystemDataListGuids() {
    String sql =
      "SELECT RECORDID FROM DATALIST WHERE OWNERSITEID = '-1' ";
    return createSetForSql(sql, "RECORDID");
  }

  private static NSMutableSet getLocaleListGuids() {
    String sql =
      "SELECT RECORDID FROM LOCALE  ";
    return createSetForSql(sql, "RECORDID");
  }
}
