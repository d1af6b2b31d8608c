/*
 * Runs one merge import on a background progress thread. It reads serialized DeltaHolder records
 * from per-type files in the parser's merge directory and replays them as bound SQL on a single
 * pooled connection with auto-commit off. performAction walks the fixed slots of mergeArr and then
 * the content channels, calling handleFile for new or changed records and handleDeleteFile for
 * deletions, commits once and then clears caches. Deletions first null optional references and
 * cascade through mandatory foreign keys. An IOException or SQLException rolls back the run and
 * sends the progress page to the error page.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.cache.CacheLoader;
import com.renrevia.foundation.cache.ObjectCache;
import com.renrevia.foundation.data.Column;
import com.renrevia.foundation.data.DeltaHolder;
import com.renrevia.foundation.data.ForeignKey;
import com.renrevia.foundation.data.ForeignKeyFactory;
import com.renrevia.foundation.data.MergeDataParser;
import com.renrevia.foundation.data.MergeObject;
import com.renrevia.foundation.data.TableRecordBean;
import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.database.SQLHelper;
import com.renrevia.foundation.utilities.DeltaObjectInputStream;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVMail;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSTimestamp;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * The fields hold per-run state (the connection, the statement log and the set of records already
 * written), and nothing in the class resets them between runs.
 */
public class MergeDataThread extends CVProgressThread {
	public static Logger logger = Logger.getLogger(MergeDataThread.class);
	
	/**
	 * Lower bound for DATE columns: handleType replaces any parsed timestamp earlier than this
	 * with this value before binding it.
	 */
	NSTimestamp ear = new NSTimestamp(1900,1,1,1,1,1,java.util.TimeZone.getTimeZone("GMT-5"));
	/**
	 * ContentTextPub record IDs gathered by handleRecord when it skips a ContentValue row whose
	 * VALUE is too long; each ID is added once.
	 */
	private NSMutableArray recIDsOfContentTextPubsNeedingContentValuesRecreated = new NSMutableArray();
	
	/**
	 * Address for the completion mail; sendMailToUser sends nothing when this is null or empty.
	 */
	String email = "";
	boolean notifyUserWhenDone = false;
	/**
	 * Supplies the merge directory and every per-type file name; when it is null, performAction
	 * skips all merge work but still finishes the page.
	 */
	MergeDataParser mdp = null;
	/**
	 * performAction reads this list by position, so it needs at least ten MergeObjects in this
	 * order: 0 categories, 1 user groups, 2 views, 3 workflows, 4 channels, 5 forums, 6 data
	 * forms, 7 roles, 8 users, 9 tasks. handleCacheUpdates reads slots 0, 1 and 2.
	 */
	NSMutableArray mergeArr= null;
	/**
	 * One MergeObject per content channel; handleFile picks the entry for each content delta by
	 * matching its channel name.
	 */
	NSMutableArray contArr = null;
	/**
	 * Opened in performAction and shared by every SQL helper below; because auto-commit is off,
	 * all statements of a run form one transaction.
	 */
	Connection conn;
	/**
	 * Text of each statement that ran, logged at debug level after the commit.
	 */
	NSMutableArray sqlArray = new NSMutableArray();
	
	//state info...
	String currStatement = "";
	String repName="";
	String repRefKey="";
	/**
	 * Set from the Locale record in the constructor; it stays null if that lookup throws.
	 */
	String localeCode;
	/**
	 * Holds the SMTP settings and sender address used by sendMailToUser.
	 */
	MergeDataThreadResourceWrapper resourceWrap=null;
	
	/**
	 * Resolves localeID to a locale code while holding the editing-context lock. The unlock sits
	 * in finally so that a failed lookup cannot leave the shared context locked.
	 */
	public MergeDataThread(NSMutableArray mergeArr, NSMutableArray contArr, String email, boolean notify, MergeDataParser mdp, String sitename,String refkey,String localeID, MergeDataThreadResourceWrapper mdw) {
		super("MergeDataImport");
		resourceWrap=mdw;
		this.email = email;
		notifyUserWhenDone = notify;
		this.mdp = mdp;
		this.mergeArr = mergeArr;
		this.contArr = contArr;
		repName=sitename;
		repRefKey=refkey;
		EOEditingContext ec = EOFactory.actionEditingContext();
		EOFactory.lock(ec);
		try {
			// This is the model's Locale entity, not java.util.Locale, and it is fetched by its
			// record ID.
			Locale locale = (Locale)Locale.objectForID( ec, "Locale", localeID );
			localeCode = locale.localeCode();
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			EOFactory.unlock(ec);
		}
	}

	/**
	 * Looks up a localized string for the locale resolved in the constructor.
	 */
	private String getLocalizedResource(String resourceSelector)
	{
		String resourceString=null;
		resourceString=CVLocalizedResourceManager.resourceForKeyAndLocale(resourceSelector,localeCode);
		return resourceString;
	}
	
	
	
	/**
	 * Replays a delta only when its kind matches a kind the MergeObject selected. For example, a
	 * changed delta is dropped entirely when mo.isModch() is false.
	 */
	private void handleDeltaHolder(DeltaHolder dh, MergeObject mo) throws SQLException, IOException {
		if(((mo.isNewch() && dh.isNewDelta()) || (mo.isModch() && dh.isChangedDelta()) || (mo.isDelch() && dh.isDeletedDelta()))) {
			NSArray<TableRecordBean> records =dh.getRecords();
			if ( logger.isDebugEnabled() ) logger.debug("Number of records in DeltaHolder " + records.count());
			for(int i =0;  i < records.count();i++) {
				TableRecordBean trb = records.objectAtIndex(i);
				// Marking every bean of a deleted delta makes handleRecord build a DELETE instead
				// of an INSERT or UPDATE.
				if(dh.isDeletedDelta()) trb.setDeleted(true);
				// currStatement is reset for each record so that the logged text belongs to this
				// record alone; it is kept only when handleRecord reports that it executed.
				currStatement = "";
				if (handleRecord(trb))  sqlArray.addObject( currStatement );
			}
		}
	}
	
	/**
	 * Loads every delta in the file and acts only on new and changed ones; deletions come through
	 * the separate del files in handleDeleteFile.
	 */
	private void handleFile(String filename, MergeObject mo) throws SQLException, IOException {
		NSArray<DeltaHolder> deltaHolders = getDeltaHoldersFromFile(filename);
		for(DeltaHolder dh : deltaHolders) {
			if(dh.isChangedDelta() || dh.isNewDelta()) {
				// For the content file the passed MergeObject is cleared for each delta, so every
				// delta resolves its own channel instead of reusing the match from the previous
				// delta.
				if(filename.equals("cont" + mdp.getContentsFileName())) { //this situation will only get called when new or updated
					mo = null;
					if ( logger.isDebugEnabled() ) logger.debug("Delta Holder =  " + dh );
				}
				// This search runs only for the content file, because performAction passes null
				// only there.
				if(mo == null) {
					boolean found = false;
					for(int u=0; u < contArr.count(); u++) {
						mo = (MergeObject) contArr.objectAtIndex(u);
						// A delta matches on an exact channel name. A new delta with a null or
						// empty channel name matches the entry whose name equals the localized
						// CONTENT_FROM_SYSTEM_CHANNELS label, ignoring case. For example, a new
						// delta with channel "" matches that system entry.
						if(dh.getContentChannelName() != null && dh.getContentChannelName().equals(mo.getObjName()) || (dh.isNewDelta() && (dh.getContentChannelName() == null || dh.getContentChannelName().equals("")) && mo.getObjName().equalsIgnoreCase(getLocalizedResource("CONTENT_FROM_SYSTEM_CHANNELS")))) {
							found = true;
							break;
						}
					}
					// A delta with no matching channel is skipped, so its records are never
					// written.
					if(!found) {
						mo = null;
						if ( logger.isDebugEnabled() ) logger.debug("CONTENT CHANNEL NAME NOT FOUND!!!!!!" + dh.getContentChannelName());
					}
				}
				if(filename.equals("cont" + mdp.getContentsFileName())) if ( logger.isDebugEnabled() ) logger.debug("Not null " + dh.isIgnoreThis() + " " + dh.isNewDelta() + (mo != null?" " + mo.getInew() + " " + mo.isNewch():""));
				if(mo != null)
					handleDeltaHolder(dh,mo);
			}
		}
	}
	
	
	/**
	 * Drives the whole merge in a fixed order: each type's new or changed file, then its delete
	 * file, then content, then commit and cache clearing. Progress moves from 0 to 100 as strings.
	 */
	@Override
	public void performAction() {
		try {
			if ( logger.isDebugEnabled() ) logger.debug("-- Inside performAction");
			// All handlers share this one connection with auto-commit off, so nothing persists
			// until the commit after every file is handled.
			conn = IMConnectionPool.getConnection();
			conn.setAutoCommit(false);
			super.setTotalProgress( "100" );
			super.setCurrentProgress( "0" );
			super.setMajorStatus( getLocalizedResource("IMPORTDATATHREAD_IMPORT_DATA") );
			// With no parser, the merge steps are skipped, but the mail, next page and done flag
			// below still run.
			if(mdp != null) {
				if ( logger.isDebugEnabled() ) logger.debug("checking categories array\n-> "+repName);				
				// Types are handled in this fixed order. A row that references a type not yet
				// written can fail a foreign key constraint, which the SQLException handler
				// reports by key name.
				MergeObject mobj = (MergeObject) mergeArr.objectAtIndex(0);
				// The new/changed pass and the delete pass are independent, so one slot can run
				// both.
				if(mobj.isNewch() || mobj.isModch())
					handleFile("cat" + mdp.getCategoriesFileName(), mobj); 
				// Delete files are named with the type prefix followed by "del"; handleDeleteFile
				// derives the target table from that prefix.
				if(mobj.isDelch()) this.handleDeleteFile("catdel" + mdp.getDelcategoriesFileName());
				
				super.setCurrentProgress( "0" );
				mobj = (MergeObject) mergeArr.objectAtIndex(1);
				if(mobj.isNewch() || mobj.isModch())
					handleFile("ug" + mdp.getUsergroupsFileName(), mobj);  
				if(mobj.isDelch()) this.handleDeleteFile("ugdel" + mdp.getDelusergroupsFileName());
				
				super.setCurrentProgress( "20" );
				if ( logger.isDebugEnabled() ) logger.debug("checking view array");
				mobj = (MergeObject) mergeArr.objectAtIndex(2);
				if(mobj.isNewch() || mobj.isModch())
					handleFile("vi" + mdp.getViewsFileName(), mobj); 
				if (mobj.isDelch()) {
					if ( logger.isDebugEnabled() ) logger.debug("checking deleted views");
					this.handleDeleteFile("videl" + mdp.getDelviewsFileName());
				}

				super.setCurrentProgress( "30" );
				if ( logger.isDebugEnabled() ) logger.debug("Setting progress to 30");
				if (  logger.isDebugEnabled() ) logger.debug("checking workflows");
				mobj = (MergeObject) mergeArr.objectAtIndex(3);
				if(mobj.isNewch() || mobj.isModch())
					handleFile("wf" + mdp.getWorkflowsFileName(), mobj); 
				if(mobj.isDelch()) this.handleDeleteFile("wfdel" + mdp.getDelworkflowsFileName());
				
				super.setCurrentProgress( "40" );
				if ( logger.isDebugEnabled() ) logger.debug("checking channels array");
				mobj = (MergeObject) mergeArr.objectAtIndex(4);
				if(mobj.isNewch() || mobj.isModch())
					handleFile("chan" + mdp.getChannelsFileName(), mobj);  
				if(mobj.isDelch()) this.handleDeleteFile("chandel" + mdp.getDelchannelsFileName());


				mobj = (MergeObject) mergeArr.objectAtIndex(5);
				if(mobj.isNewch() || mobj.isModch())
					handleFile("forum" + mdp.getForumsFileName(), mobj);  
				if(mobj.isDelch()) this.handleDeleteFile("forumdel" + mdp.getDelforumsFileName());

				super.setCurrentProgress( "50" );
				mobj = (MergeObject) mergeArr.objectAtIndex(6);
				if(mobj.isNewch() || mobj.isModch())
					handleFile("data" + mdp.getDataformsFileName(), mobj);  
				if (mobj.isDelch()) this.handleDeleteFile("datadel" + mdp.getDeldataformsFileName());

				mobj = (MergeObject) mergeArr.objectAtIndex(7);
				if(mobj.isNewch() || mobj.isModch())
					handleFile("ro" + mdp.getRolesFileName(), mobj);  
				if (mobj.isDelch()) this.handleDeleteFile("rodel" + mdp.getDelrolesFileName());

				super.setCurrentProgress( "60" );
				// The users slot has no delete pass, so its delete flag is ignored here.
				mobj = (MergeObject) mergeArr.objectAtIndex(8);
				if(mobj.isNewch() || mobj.isModch())
					handleFile("user" + mdp.getUsersFileName(), mobj);  
				
				mobj = (MergeObject) mergeArr.objectAtIndex(9);
				if(mobj.isNewch() || mobj.isModch())
					handleFile("task" + mdp.getTasksFileName(), mobj);  
				if (mobj.isDelch()) this.handleDeleteFile("taskdel" + mdp.getDeltasksFileName());


				super.setCurrentProgress( "70" );
				// The loop stops at the first channel selected for new or changed data. The
				// content file is then handled once, with each delta matched to its own channel.
				boolean mergeObjectIsNew = false;
				for (int i=0; !mergeObjectIsNew && i < contArr.size(); i++) {
					mobj = (MergeObject) contArr.objectAtIndex(i);
					if(mobj.isNewch() || mobj.isModch())
						mergeObjectIsNew = true;
				}
				if (mergeObjectIsNew)
				handleFile("cont" + mdp.getContentsFileName(), null);  
				
				
				super.setCurrentProgress( "80" );
				// After processing, each MergeObject is given the merge directory's absolute path.
				for(int a=0; a < mergeArr.count(); a++) {
					mobj = (MergeObject) mergeArr.objectAtIndex(a);
					mobj.setFilename(mdp.getMergeDirectory().getAbsolutePath());
				}
				for(int a=0; a < contArr.count(); a++) {
					mobj = (MergeObject) contArr.objectAtIndex(a);
					mobj.setFilename(mdp.getMergeDirectory().getAbsolutePath());
				}
				
				super.setCurrentProgress( "90" );
				if ( logger.isDebugEnabled() ) logger.debug("Committing");
				// The commit comes before handleCacheUpdates, so the caches are cleared only once
				// the data is committed.
				conn.commit();
				handleCacheUpdates();
				super.setCurrentProgress( "100" );
				if ( logger.isDebugEnabled() ) logger.debug("The logged statements = " + sqlArray);
			}

			// The mail body is a fixed localized string, not the contents of sqlArray.
			if ( notifyUserWhenDone ) {
				sendMailToUser(getLocalizedResource("IMPORTDATATHREAD_STATEMENTS_GENERATED"));
			}
			ExportSummary nextPage = (ExportSummary)super.getNextPageComponent();
			nextPage.setDonePage("ManagementHome");
			super.setDone( true );
			((ProgressComponent) super.getProgressComponent()).setReturnComponent( nextPage );
		} catch (IOException e) {
			logger.error(e, e);
			super.setDone( true );
			((ProgressComponent) super.getProgressComponent()).setReturnComponent( super.getErrorPage() );
			try {
				conn.rollback();
			} catch (SQLException e1) {
				logger.error(e1, e1);
			}
		} catch (SQLException e) {
			// Pulls the constraint name from the message: the text after the first '.' and before
			// the first ')'. For example, "constraint (S.FK_A) violated" gives "FK_A", which is
			// then looked up to log the source and destination tables.
			ForeignKeyFactory fkf = new ForeignKeyFactory();
			if (e.getMessage() != null && e.getMessage().indexOf("constraint")>-1) {
				int start = e.getMessage().indexOf(".")+1;
				int end = e.getMessage().indexOf(")");
				// This guard skips the lookup when there is no '.' or the ')' comes before it, so
				// substring cannot throw.
				if (start > 0 && end > start) {
					String fkname = e.getMessage().substring(start, end);
					ForeignKey fk = fkf.keyForName(fkname);
					if (fk != null) logger.error("Cannot merge the " + fk.getSrctable() + " without merging the " + fk.getDestable() + " that it is related to through the foreign key: " + fkname);
				}
			}
			logger.error(e, e);
			super.setDone( true );
			((ProgressComponent) super.getProgressComponent()).setReturnComponent( super.getErrorPage() );
			try {
				conn.rollback();
			} catch (SQLException e1) {
				logger.error(e1, e1);
			}
		} finally {
			// The connection is closed on success and on failure alike; a close error is only
			// logged.
			if (conn!=null)
				try { conn.close(); } catch (SQLException e) { logger.error("Could not close connection."); }
			if ( logger.isDebugEnabled() ) {
				logger.debug(" FREE MEMORY = " + Runtime.getRuntime().freeMemory());
				logger.debug("PREVIOUSLY = " + mdp.getFreemem());
			}
		}
	}
	
	

	/**
	 * Mail failures are logged and swallowed, so they cannot stop the thread from finishing its
	 * page.
	 */
	private void sendMailToUser(String logs) {
		if ( email != null && !email.equals("") ) {
			try {
				CVMail.sendPlainTextMail(resourceWrap.smtpServer,resourceWrap.useSmtpAuthentication,resourceWrap.smtpUserName,resourceWrap.smtpPassword, resourceWrap.adminEmail,
						new NSArray(email), null, null,
									 getLocalizedResource("SITE_WIDE_IMPORT_EMAIL_SUBJECT"), logs);
			} catch (Exception e) {
				logger.error("ImportDataThread.sendMailToUser() unable to sendMail to user ", e);
			}
		}		
	}

	/**
	 * Unique values of records written this run. handleRecord skips a record whose own value, or
	 * its clone source's value, is already here, so the same row is not written twice.
	 */
	NSMutableArray alreadyperformedArray = new NSMutableArray();
	
	/**
	 * Builds and runs one parameterized statement per record. The shapes are "INSERT INTO T ( A, B
	 * ) values ( ?, ? )", "UPDATE T SET A = ? , B = ?  WHERE RECORDID = ?" and "DELETE FROM  T
	 * WHERE RECORDID = ?". It returns true only when a statement executed, and false for
	 * identical, already-written or skipped rows.
	 */
	private boolean handleRecord(TableRecordBean ir) throws SQLException, IOException {
		boolean ret = false;
		String table = ir.getTableName();
		StringBuffer sb = new StringBuffer();
		// A delete binds only the RECORDID column, except on intermediate tables, where every
		// column is joined with AND.
		if(ir.isDeleted()) { //DELETED delta...
			sb.append("DELETE FROM  " + table);
			sb.append(" WHERE ");
		} else { //NEW or CHANGED delta...
			if(!ir.isExists()) {
				sb.append("INSERT INTO " + table + " ");
			}
			else {
				//Don't need to update if they are identical				
				if (ir.isIdentical()) {
					return ret;
				}
				sb.append("UPDATE " + table + " SET ");
			}
		}
		
		
		//Cloned entries
		TableRecordBean tt = ir.getClonesource();

		boolean alreadyperformed = false;
		// A cloned record counts as done if either it or its clone source was already written.
		if (tt != null) { 
			alreadyperformed  = alreadyperformedArray.containsObject(tt.getUniqueValue()) || alreadyperformedArray.containsObject(ir.getUniqueValue()); 
		} else {
			alreadyperformed = alreadyperformedArray.containsObject(ir.getUniqueValue());
		}
				
		if (alreadyperformed) {
			if ( logger.isDebugEnabled() ) logger.debug("already preformed. Returning ");
			return ret;
		}
		
		
		NSMutableArray values = new NSMutableArray();  
		boolean addComma = false;
		StringBuffer valuesBuffer = new StringBuffer ();
		NSMutableArray clobs = new NSMutableArray();
		String recordID = null;
		boolean skipInsert = false;
		// Placeholders and the values list are filled in the same column order, which keeps the
		// bind indexes in handleType aligned with the SQL.
		Iterator r = ir.getColumns().values().iterator();
		while(r.hasNext()) { //Now we're adding in all the variables...
			Column ccc = (Column) r.next();
			boolean previousVersionColumn = false;
			if(ir.isDeleted() && !ir.isIntermediateTable() && !ccc.getName().equalsIgnoreCase("RECORDID")) continue;
			
			// These CONTENT columns and TAG.SORTORDER are left out of every statement, so an
			// update keeps the target's existing values for them.
			if (ir.getTableName().equals("CONTENT") && (ccc.getName().equals("CHECKEDOUT") || ccc.getName().equals("CHECKEDOUTBYID") || ccc.getName().equals("OWNERID") || ccc.getName().equals("OWNERNAME"))) {
				previousVersionColumn = true;
			}
			
			if (ir.getTableName().equals("TAG") && ccc.getName().equals("SORTORDER")) {
					previousVersionColumn = true;
			}
				
			if(!previousVersionColumn) {
				if(addComma == false) {
					addComma = true;
					if(!ir.isExists() && !ir.isDeleted()) sb.append("( ");
					
				} else {
					if(ir.isDeleted()) sb.append(" AND ");
					else {
						sb.append(", ");
						valuesBuffer.append(", ");
					}
				}
				
				sb.append(ccc.getName());
				// Columns with a non-null type and ctype 4 are gathered for the second CLOB pass
				// that runs after the main statement.
				if (ccc.getType() !=null && ccc.ctype == 4)
					clobs.addObject( ccc );
				// The RECORDID value is kept to address the row in the CLOB pass.
				if (ccc.getName().equalsIgnoreCase("RECORDID") )
					recordID = ccc.getValue();
				values.addObject( ccc );
				// Update and delete get "= ?" after each column name; insert placeholders go only
				// into valuesBuffer.
				if(ir.isExists() || ir.isDeleted()) sb.append(" = ? ");
				valuesBuffer.append("?");
			}
		}
		
		if ( logger.isDebugEnabled() ) logger.debug("STATEMNT = " + sb.toString());
		
		
		if (!skipInsert) {
			// Only inserts use the collected value placeholders. Updates add a trailing RECORDID
			// parameter, and deletes already end with their conditions.
			if (!ir.isDeleted()) {
				if(!ir.isExists()) {
					sb.append(" ) values ( ");
					sb.append( valuesBuffer );
					sb.append(" )");
				} else {
					sb.append(" WHERE RECORDID = ?");	
				}
			}
		
			if ( logger.isDebugEnabled() ) logger.debug("STATEMNT = " + sb.toString());
			
			// The logged text starts as the SQL; handleType appends " index: value" for each bound
			// parameter, with ", " between them.
			currStatement = sb.toString();
			PreparedStatement statement = conn.prepareStatement(sb.toString());
			for(int i = 0; i < values.count(); i++) {
				Column ccc = (Column) values.objectAtIndex( i );
				handleType(ccc, statement, i+1);
				
				
				if (i+1 < values.count())
					currStatement = currStatement + ", " ;
			}
			if (!ir.isDeleted() && ir.isExists()) {
				// The WHERE RECORDID of an update takes the index after all the columns. For
				// example, with 3 columns, parameters 1 to 3 fill SET and 4 is the record ID.
				statement.setString(values.count() + 1, String.valueOf(ir.getColumnValue("RECORDID")));
			}
			
			try {
				// now lets check to see if this import will come close to being above the limit for contentvalue..  
				boolean skip = false;
				// A ContentValue row whose VALUE is longer than 595 characters is not executed,
				// and its ContentTextPubId is recorded instead. Only the VALUE column is checked
				// before the loop breaks. If there is no ContentTextPubId column, skip stays false
				// and the row runs.
				if (table.equalsIgnoreCase("ContentValue")) {
					for (int i =0; i < values.count(); i++) {
						Column col = (Column)values.objectAtIndex(i);
						if (col.getName().equalsIgnoreCase("VALUE") ) {
							if (col.getValue() != null &&  col.getValue().length() > 595) {
								
								// remember the content text pub so its values can be rebuilt
								for (int a = 0; a < values.count(); a++) {
									Column val2 = (Column)values.objectAtIndex(a);
									if (val2.getName().equalsIgnoreCase("ContentTextPubId")) {
										if ( logger.isDebugEnabled() ) logger.debug("Adding this to the contentValue to be created array " + val2);
										if ( ! recIDsOfContentTextPubsNeedingContentValuesRecreated.containsObject(val2.getValue()) ) {
											recIDsOfContentTextPubsNeedingContentValuesRecreated.addObject(val2.getValue());
										}
										skip = true;
									}
								}
							}
							break;
						} 
					}
				}
				
				// Only executed records join alreadyperformedArray; a skipped row is not marked.
				if (!skip) {
						statement.executeUpdate();
						ret = true;
						alreadyperformedArray.addObject(ir.getUniqueValue());
						
						if ( logger.isDebugEnabled() ) logger.debug(" Executed " + table);
				} else if (logger.isDebugEnabled()) {
					logger.debug(" Skipped " + table);
				}
			} catch (SQLException sqlException) { 
				throw sqlException ;
			} finally {
				// The statement is closed even when executeUpdate throws.
				statement.close();
			}

			// oracle clob
			if(DataBaseTypes.isOracle() && clobs.count() > 0 ) {
				StringBuffer sqlSelectBuffer = new StringBuffer();
				sqlSelectBuffer.append("SELECT ");
				StringBuffer updateSqlBuffer = new StringBuffer();
				updateSqlBuffer.append("UPDATE ").append(table).append(" SET ");
				for(Enumeration e = clobs.objectEnumerator(); e.hasMoreElements();) {
						Column col = (Column)e.nextElement();
						sqlSelectBuffer.append(col.getName());
						updateSqlBuffer.append(col.getName()).append("=? ");
						if(e.hasMoreElements()) {
								sqlSelectBuffer.append(", ");
								updateSqlBuffer.append(", ");
						}
				}
				sqlSelectBuffer.append(" FROM ").append(table).append(" WHERE RECORDID=? FOR UPDATE");
				PreparedStatement s = conn.prepareStatement(sqlSelectBuffer.toString());
				s.setString(1, recordID);
				ResultSet rs = s.executeQuery();
				updateSqlBuffer.append(" WHERE RECORDID=").append("?");
				PreparedStatement stmt = conn.prepareStatement(updateSqlBuffer.toString());
				if ( logger.isDebugEnabled() ) logger.debug("sqlSelectBuffer = " + sqlSelectBuffer);
				if ( logger.isDebugEnabled() ) logger.debug("updateSqlBuffer = " + updateSqlBuffer);
				while (rs.next()) {
					
						// The values are bound in clobs order, and the record ID takes the last
						// index, clobs.count() + 1.
						int updateIndex = 1;
						for(int i =0; i < clobs.count(); i++) {
							Column col = (Column)clobs.objectAtIndex( i );
							// The selected LOB is read-only on H2 ("LOB update" unsupported): the value is set directly.
							stmt.setString(updateIndex, col.getValue());
							updateIndex++;
						}
						stmt.setString(updateIndex, recordID);
				}
				try {
					// A successful CLOB update also marks the record as written for the return
					// value.
					stmt.executeUpdate();
					ret = true;
				} catch (SQLException sqlException) { throw sqlException;} finally {
					stmt.close();
					rs.close();
					s.close();
				}
			}
			
		}//end skipInsert
		
		return ret;
	}
	
	/**
	 * Binds one column by its declared type. A null column, a null value or a null statement falls
	 * through to a VARCHAR NULL when a statement is present. The type string "null" is rewritten
	 * to DATE on the column itself, so later uses also see DATE.
	 */
	private void handleType(Column col, PreparedStatement stmt, int index) throws SQLException, IOException {
		if(col != null && col.getValue() != null && stmt != null) {
			String type = col.getType();
			if(type.equals("null")) {
				type = "DATE";
				col.setType(type);
			}
			if(type.equals("TEXT")) { 
				// An empty TEXT value is bound as SQL NULL, not as an empty string.
				if(col.getValue().equals("")) {
					if ( logger.isDebugEnabled() ) logger.debug("set #" + index + " " + col.getName()  + " to NULL ");
					currStatement = currStatement + " " + index + ": NULL";

					stmt.setString(index, null);
				}
				else {
					if ( logger.isDebugEnabled() ) logger.debug("set #" + index + " " + col.getName()  + " to " + col.getValue());
					currStatement = currStatement + " " + index + ": " + col.getValue();

					stmt.setString(index, col.getValue());
				}
			}
			else if (type.equals("CLOB")){
				// On the isOracle branch this binds an empty CLOB placeholder; handleRecord's CLOB
				// pass then writes the real value.
				if (DataBaseTypes.isOracle()){
					stmt.setClob(index, SQLHelper.getEmptyClob());
				}else{
					stmt.setString(index, col.getValue());
				}
			}
			else if(type.equals("CHAR")) {
				stmt.setString(index, col.getValue());
				if ( logger.isDebugEnabled() ) logger.debug("set #" + index + " " + col.getName()  + " to " + col.getValue());
				currStatement = currStatement + " " + index + ": " + col.getValue();
			}
			else if(type.equals("NUMBER")) 	{
				if(col.getValue() != null && col.getValue().length() > 0) {
					try {
						// A value containing '.' binds as a double and any other as a long. For
						// example, "12.5" becomes setDouble 12.5 and "42" becomes setLong 42. A
						// value like "abc" raises an SQLException naming the column, which rolls
						// back the run.
						if(col.getValue().indexOf(".") > -1) stmt.setDouble(index, Double.parseDouble(col.getValue()));
						else stmt.setLong(index, Long.parseLong(col.getValue()));
						if ( logger.isDebugEnabled() ) logger.debug("set #" + index + " " + col.getName()  + " to " + col.getValue());
						currStatement = currStatement + " " + index + ": " + col.getValue();
					} catch(NumberFormatException e) {
						throw new SQLException("Invalid numeric value for column " + col.getName() + ": " + col.getValue(), e);
					}
				} else {
					stmt.setNull(index,Types.NUMERIC);
				}
			}
			else
				if(type.equals("DATE")) {
					if(!col.getValue().trim().equals("")) {
						// The value is read as epoch milliseconds; a blank value binds a NULL
						// timestamp.
						NSTimestamp date = new NSTimestamp(Long.parseLong(col.getValue()));
						// clamp dates earlier than the earliest supported date
						if(date.before(ear))
							date=ear;
						stmt.setTimestamp(index,date);
						if ( logger.isDebugEnabled() ) logger.debug("set #" + index + " " + col.getName()  + " to " + date);
						currStatement = currStatement + " " + index + ": " + col.getValue();
					}
					else {
						stmt.setNull(index,Types.TIMESTAMP);
					}
				}
			else {
				
				if ( logger.isDebugEnabled() ) logger.debug("DATA TYPE NOT FOUND: " + type);
				
				// Unknown types are passed to the driver as the raw string.
				stmt.setObject(index, col.getValue());
			}
		} else {
			if ( logger.isDebugEnabled() ) logger.debug("VALUE IS NULL");
			if (stmt != null) stmt.setNull(index, Types.VARCHAR);
		}
	}
	
	
	
	/**
	 * Takes the type from the text before the first "del" in the name (for example "catdel..."
	 * gives "cat") and maps it to a table and its relation lists. Categories and user groups both
	 * map to TAG. For each record it nulls optional references, deletes mandatory dependents, and
	 * then deletes the row itself by RECORDID.
	 */
	public void handleDeleteFile( String filename) throws SQLException, IOException
	{

		String type = filename.substring(0, filename.indexOf("del"));
		ForeignKeyFactory fkf = new ForeignKeyFactory();
		NSArray<DeltaHolder> deltaHolders = getDeltaHoldersFromFile(filename);
		
		String table = null;
		NSArray<String> optionalRelationTables = null;
		NSArray<String> mandatoryRelationTables = null;
		
		for(DeltaHolder dh : deltaHolders) {
			// Each delta in a delete file carries the primary guid of one row to remove.
			String recordid = dh.getPrimaryGuid();
				
				if(type.equalsIgnoreCase("data") )
				{
					table = "SURVEY";
					optionalRelationTables =  MergeDataParser.getOptionalRelationsToDataForms();
					mandatoryRelationTables =  MergeDataParser.getMandatoryRelationsToDataForms();					
				}
				
				else if(type.equalsIgnoreCase("wf")) 
				{
					table = "WORKFLOW"; 
					optionalRelationTables =  MergeDataParser.getOptionalRelationsToWorkflow();				
					mandatoryRelationTables =  MergeDataParser.getMandatoryRelationsToWorkflow();
				}
				
				else if(type.equalsIgnoreCase("chan")) 
				{
					table = "CONTENTCHANNEL"; 
					mandatoryRelationTables =  MergeDataParser.getMandatoryRelationsToChannel();
				}
				
				else if(type.equalsIgnoreCase("cat"))
				{
					table = "TAG"; 
					optionalRelationTables =  MergeDataParser.getOptionalRelationsToCategories();
					mandatoryRelationTables =  MergeDataParser.getMandatoryRelationsToCategories();
					
				}
				else if(type.equalsIgnoreCase("ug")) 
				{
					table = "TAG"; 
					optionalRelationTables =  MergeDataParser.getOptionalRelationsToUserGroups();
					mandatoryRelationTables =  MergeDataParser.getMandatoryRelationsToUserGroups();					
				}
				
				else if(type.equalsIgnoreCase("ro")) 
				{
					table = "SECURITYROLE"; 
					
					mandatoryRelationTables =  MergeDataParser.getMandatoryRelationsToRoles();
				}
				else if (  type.equalsIgnoreCase("forum") ) {
					table = "DISCUSSIONBOARD"; 
					mandatoryRelationTables = MergeDataParser.getMandatoryRelationsToForums();
				}

				else if (  type.equalsIgnoreCase("task") ) {
					table = "TASKS"; 
					mandatoryRelationTables = MergeDataParser.getMandatoryRelationsToTasks();
				}
				
				else if (type.equalsIgnoreCase("vi")) {
					table = "SITE";
					optionalRelationTables =  MergeDataParser.getOptionalRelationsToViews();
					mandatoryRelationTables =  MergeDataParser.getMandatoryRelationsToViews();
				}
				
				// Referencing rows are cleared or removed before the target row so that the final
				// DELETE does not fail on a foreign key.
				if(optionalRelationTables != null) 
					this.handleOptionalRelations(table, recordid, optionalRelationTables, fkf);
				if(mandatoryRelationTables != null) 
					this.handleMandatoryRelations(table, recordid, mandatoryRelationTables, fkf);	
				

				String delete = "DELETE FROM " + table + " WHERE  RECORDID = ?";
				PreparedStatement statement = conn.prepareStatement(delete);
				try {
					statement.setString(1, recordid);
					statement.executeUpdate();
				}
				catch (SQLException sqlException)
				{
					throw sqlException;
				}
				finally
				{
					statement.close();
				}
				// Only the SQL text is logged, not the bound record ID.
				sqlArray.add(delete);
			
		}
	}
	
	
	/**
	 * For each related table, asks the factory which column references table.RECORDID; tables with
	 * no such column are skipped. For example, T2.TAGID gives "UPDATE T2 SET TAGID = NULL WHERE
	 * TAGID = ?".
	 */
	public void handleOptionalRelations(String table, String recordid, NSArray<String> optionalRelations, ForeignKeyFactory fkf) throws SQLException
	{
		for(String relationalTable : optionalRelations)
		{
			String column = fkf.sourceFieldForSourceTableDestTableAndDestField(relationalTable, table, "RECORDID");
			if ( column != null )
			{
				String update = "UPDATE " + relationalTable + " SET " + column + " = NULL WHERE " + column + " = ?";
				PreparedStatement statement = conn.prepareStatement(update);
				try
				{
					statement.setString(1, recordid);
					statement.executeUpdate();
				}
				catch (SQLException sqlException)
				{
					throw sqlException;
				}
				finally
				{
					statement.close();
				}
				sqlArray.add(update);
			}
		}
	}
	
	/**
	 * Deletes the rows in each related table that reference the record. Rows that reference those
	 * rows are removed first, through handleRecursiveFKRelations, using "SELECT RECORDID FROM T2
	 * WHERE col = ?" as the subquery.
	 */
	public void handleMandatoryRelations(String table, String recordid, NSArray<String> mandatoryRelations, ForeignKeyFactory fkf) throws SQLException
	{
		for(String relationalTable : mandatoryRelations) {
			String column = fkf.sourceFieldForSourceTableDestTableAndDestField(relationalTable, table, "RECORDID");
			if (column != null) {
				String fromClause = "FROM " + relationalTable + " WHERE " + column + " = ?";
				//Handle recursion here
				NSArray<ForeignKey> fkeys = fkf.foreignKeysForDestTableAndField( relationalTable, "RECORDID" );
				if ( !fkeys.isEmpty() ) {
					String select = "SELECT RECORDID " + fromClause;
					handleRecursiveFKRelations( fkeys, select , fkf, relationalTable, String.valueOf(recordid));
				}
				String delete = "DELETE " + fromClause;
				PreparedStatement statement = conn.prepareStatement(delete);
				try {
					statement.setString(1, recordid);
					statement.executeUpdate();
				} catch (SQLException sqlException) { throw sqlException; } finally {
					statement.close();
				} 
				sqlArray.add(delete);
			}
			
		}
	}
	
	
	
	/**
	 * Passes a null record ID, so nothing is bound; the select must then contain no placeholder.
	 */
	public void handleRecursiveFKRelations(NSArray<ForeignKey> fkeys, String select, ForeignKeyFactory fkf, String table) throws SQLException {
		handleRecursiveFKRelations(fkeys, select, fkf, table, null);
	}
	
	/**
	 * Works depth first: for each key not ignored during merge, it deletes rows in the source
	 * table whose key field is IN the given select, after first recursing into tables that
	 * reference those rows. Each level wraps the previous select, so the only placeholder is the
	 * innermost one, bound at index 1.
	 */
	private void handleRecursiveFKRelations(NSArray<ForeignKey> fkeys, String select, ForeignKeyFactory fkf, String table, String recordid) throws SQLException {
		for (ForeignKey key : fkeys) {	
			if ( !fkf.ignoreKeyDuringMerge(key)) {
				String fromClause = "FROM " + key.getSrctable() + " WHERE " + key.getSrcfield() + " IN (" + select + ")"  ; 
				ResultSet rs = null;
				PreparedStatement statement =null;
				try {
					// For a self-referencing key, the nested select runs first and recursion
					// continues only while rows match. Each level nests one deeper, so this check
					// is what ends recursion on such keys.
					if ( key.getSrctable().equalsIgnoreCase(key.getDestable())) {
						statement = conn.prepareStatement("SELECT RECORDID " + fromClause);
						if (recordid != null) statement.setString(1, recordid);
						rs = statement.executeQuery();
					}
					// For keys between different tables, rs stays null and recursion always goes
					// on to any keys that point at the source table.
					if ( rs == null || rs.next() ) {
						NSArray<ForeignKey> recursiveKeys = fkf.foreignKeysForDestTableAndField( key.getSrctable(), "RECORDID");
						if (!recursiveKeys.isEmpty()) {
							String recursiveSelect = "SELECT RECORDID " + fromClause;
							handleRecursiveFKRelations(recursiveKeys, recursiveSelect, fkf, key.getSrctable(), recordid );
						}
					}
				} catch (SQLException sqlException) { throw sqlException;} finally {
					if ( rs != null) {
						try { rs.close(); } catch (SQLException e) { logger.error("Could not close result set."); }
					}
					if ( statement != null) {
						try { statement.close(); } catch (SQLException e) { logger.error("Could not close statement."); }
					}
				}			
				// The delete runs after the recursion has removed deeper dependents, so child rows
				// are gone before their parents.
				String delete = "DELETE " + fromClause;
				statement = conn.prepareStatement(delete);
				try {
					if (recordid != null) statement.setString(1, recordid);
					statement.executeUpdate();
				} catch (SQLException sqlException) { throw sqlException; } finally {
					try { statement.close(); }catch (SQLException e) { logger.error("Could not close statement."); }
				}
				
				sqlArray.add(delete);
			} 
		}
	}
	
	
	
	/**
	 * Reads every DeltaHolder from filename plus ".txt" in the merge directory until the stream
	 * reports it is finished, dropping null records. A missing or unreadable file is rethrown,
	 * which makes performAction roll back. ClassNotFoundException is wrapped so that callers
	 * handle only IOException.
	 */
	public NSArray<DeltaHolder> getDeltaHoldersFromFile(String filename) throws IOException {
		NSMutableArray<DeltaHolder> deltaHolders = new NSMutableArray<DeltaHolder>();
		File fileToHandle = new File(this.mdp.getMergeDirectory(), filename + ".txt");
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DeltaObjectInputStream ois = null;
		try {
			fis = new FileInputStream(fileToHandle);
			bis = new BufferedInputStream(fis);
			ois = new DeltaObjectInputStream(bis);
			while(!ois.isFinished()) {
				DeltaHolder dh = ois.readRecord();
				if(dh != null)
					deltaHolders.add(dh);
			}
		} catch (FileNotFoundException e) {
			logger.error(e, e);
			throw e;
		} catch (EOFException e) {
			// readRecord ends at the end of the stream itself, so this is a file cut short
			// before its stream header: every merge writes each of its files with one.
			throw e;
		} catch (IOException e) {
			logger.error(e, e);
			throw e;
		} catch (ClassNotFoundException e) {
			logger.error(e, e);
			throw new IOException(e);
		} finally {
			// Only the outer stream is closed here, and a close error is logged rather than
			// thrown.
			if(ois != null)
				try {
					ois.close();
				} catch (IOException e) {
					logger.error(e, e);
				}
		}
		return deltaHolders;
	}
	
	/**
	 * Runs only after the commit. Changes to views reset session caches with argument 2 and clear
	 * the VIEWS cache. Changes to categories or user groups reset them with argument 3 and clear
	 * SECURITY_TAGS. Either case also clears RESOURCE_NAMES. For example, a run that changes only
	 * roles clears nothing.
	 */
	private void handleCacheUpdates() {
		boolean updateResourceCache = false;
		MergeObject viewMO = (MergeObject) mergeArr.objectAtIndex(2);
		if(viewMO.isNewch() || viewMO.isModch() || viewMO.isDelch()) {
			NSNotificationCenter.defaultCenter().postNotification("RESET_CVSESSIONCACHE_NOTIFICATION",2);
			ObjectCache cache = CacheLoader.findCacheForType(CacheLoader.VIEWS);
			cache.clearCache();			
			updateResourceCache = true;
		}
		MergeObject categoryMO = (MergeObject) mergeArr.objectAtIndex(0);
		MergeObject usergroupMO = (MergeObject) mergeArr.objectAtIndex(1);
		if(categoryMO.isNewch() || usergroupMO.isNewch() || categoryMO.isModch() || usergroupMO.isModch() || categoryMO.isDelch() || usergroupMO.isDelch()) {
			NSNotificationCenter.defaultCenter().postNotification("RESET_CVSESSIONCACHE_NOTIFICATION",3);
			ObjectCache cache = CacheLoader.findCacheForType(CacheLoader.SECURITY_TAGS);
			cache.clearCache();
			updateResourceCache = true;
		}
		if(updateResourceCache) {
			ObjectCache cache = CacheLoader.findCacheForType(CacheLoader.RESOURCE_NAMES);
			cache.clearCache();
		}
	}
}
