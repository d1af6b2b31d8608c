/*
 * Runs a multi-step admin page that takes an uploaded zip export, unpacks it into a temp
 * directory, reads its XML info header and configures an ImportDataWrapper before starting the
 * import on a background thread. fileSummary checks the upload and builds the wrapper. It then
 * unzips the file and parses the header through parseXmlInfo, which fills the channel, category,
 * version and missing-user fields, and sets the show* flags to pick the next screen.
 * fixChannelAction, fixRepositoryAction and fixUserAction each check what the user entered, reset
 * the flags and move to the next screen. performAction hands the collected replacement maps to the
 * wrapper, starts an ImportDataThread and returns a progress page. The flags, the wrapper and the
 * duplicate and replacement collections are page state shared by these steps, so fileSummary has
 * to run before the fix actions and performAction, and processForm routes action names to all of
 * them.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.data.ImportDataWrapper;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.CVAbstractFileManager;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExportFileInputStream;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.foundation.xml.XPathHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is a form that prompts an Administrator to import
 * a zip file with data to import.  Metadata, content
 * data, and data attachments (files) will be found in
 * the zip file.
 */
public class ImportData extends AdminHoverListPage implements INavigationForm, IWrappedBasePage  {

	/**
	 * Set by preferredFilePath when the temp path cannot be built. fileSummary checks it before
	 * anything else and shows the IO error page; awake clears it on every request.
	 */
	private CVIOException uploadFailureException = null;
	private File importFile = null;
	private File rootDir = null;
	private String fileName = null;
	private String filePath = null;
	private String mimeType = null;

	/**
	 * Result of the last isValid call; showFileError returns its negation, and fileErrorMessage
	 * holds the localization key that explains it.
	 */
	public boolean hasFile = true;
	public String fileErrorMessage = null;

	public boolean notifyUserWhenDone = false;
	public String userEmail = null;
	/**
	 * isValid requires the uploaded file name to end with this suffix, and String.endsWith is
	 * case-sensitive, so "data.ZIP" is rejected as the wrong file.
	 */
	public static final String ZIP_FILE_EXT = ".zip";

	/**
	 * Screen switches. resetFlow clears all of them, and each step that advances then sets at most
	 * one back to true.
	 */
	public boolean showFileSummary = false;
	public boolean showIntro = true;
	public boolean showChannelModify = false;
	public boolean showMessage = false;
	public boolean showRepositoryModify = false;
	public boolean showUserChange = false;
	public boolean showMergeOptions = false;

	/**
	 * Info header read from head.txt or export.data. parseXmlInfo scans it for SCEXPORTINFO
	 * blocks, and createReplacementUserList reads the records that follow the first closing tag.
	 */
	public String xmlData = null;
	/**
	 * Reference keys of channels that already exist in the active site. fileSummary fills this
	 * only for an import into a site other than the source, and it is the set against which every
	 * duplicate check compares.
	 */
	public NSMutableArray exisitingChannelRefKeys = new NSMutableArray();
	public String exportDate = null;
	public String exportedBy = null;
	public String sourceRepository = null;
	public String sourceRepositoryID = null;
	public String exportType = null;
	public String contentIncluded = null;
	public String categoriesIncluded = null;
	public String userGroupsIncluded = null;
	/**
	 * Reference keys from the header's SELECTED_CHANNELS and DEPENDENT_CHANNELS. They are set only
	 * for CHANNEL exports and stay null otherwise, which channelHasDuplicateRefeKeys treats as
	 * nothing to check.
	 */
	public NSMutableArray selectedChannels = null;
	public NSMutableArray dependentChannels = null;
	public String channel = null;
	public NSMutableArray categoriesToImport = null;
	public NSMutableArray userGroupsToImport = null;
	public String importMessage = null;
	/**
	 * Rebuilt on every call to channelHasDuplicateRefeKeys. The sum of their counts is the number
	 * of replacement keys that fixChannelAction requires.
	 */
	public NSMutableArray regularChannelsDuplicates = new NSMutableArray();
	public NSMutableArray dependentChannelsDuplicates = new NSMutableArray();
	public NSMutableArray existingRepositories = new NSMutableArray();
	public String newRepositoryRefKey = null;
	public String dupChannel = null;
	/**
	 * Maps each duplicate channel's original reference key to the replacement key the user typed,
	 * stored in formatted form by setDupReplace. performAction passes it to the wrapper as the
	 * channel key replacement dictionary.
	 */
	public NSMutableDictionary dupDict = new NSMutableDictionary();
	public ImportDataWrapper wrapper = null;
	public boolean copy = true;
	public String versionStr = "";
	/**
	 * Numeric form of versionStr as computed by parseVersion; it keeps its old value when the
	 * header has no VERSION.
	 */
	public long version = 0l;
	/**
	 * neededReplaceUsers holds export users with no local match, and replacementUsers holds the
	 * choices offered for them. Both are built while the header is parsed.
	 */
	public NSArray neededReplaceUsers = new NSArray();
	public NSArray replacementUsers = new NSArray();
	/**
	 * replaceUser is the entry that getNewGuid and setNewGuid read and write; userItem is the
	 * entry whose name getUserName returns.
	 */
	public ReplaceUser replaceUser;
	public ReplaceUser userItem;
	/**
	 * Set by parseXmlInfo when at least one user named in the header is neither a local user nor
	 * among the replacement choices.
	 */
	public boolean needToShowUserChange = false;
	/**
	 * Compiled in createReplacementUserList each time that method runs.
	 */
	private Pattern recordPattern = null;
	private Pattern columnPattern = null;
	/**
	 * Maps an old user guid to the guid that replaces it. fixUserAction fills it, and guids of
	 * local super accounts map to themselves so that they stay unchanged.
	 */
	public HashMap guidReplacementMap = new HashMap();
	/**
	 * Guids from the export that match local super-admin, super-user or super-support accounts.
	 * doesUserExist records them without duplicates.
	 */
	public NSMutableArray hiddenSuperUserMatches = new NSMutableArray();
	
	
	public ImportData( WOContext context ) {
		super( context );
	    
	}

	/**
	 * Clears only the upload fields, so the binding setters fill them fresh for this request. The
	 * screen flags, the parsed header and the wrapper carry over between requests.
	 */
	public void awake() {
		super.awake();

		hasFile = true;
		uploadFailureException = null;

		importFile = null;
		fileName = null;
		filePath = null;
		mimeType = null;
	}

	
	/**
	 * Returns "" instead of null when no row is bound, so the form never receives null.
	 */
	public String getNewGuid() {
	        String ret = "";
	        if (replaceUser != null) {
	        ret = replaceUser.getNewGuid();	
	        }

	        
	        return ret;
	}

	/**
	 * Stores the chosen user's guid on the row being edited; values that are null or not a
	 * ReplaceUser are ignored. Choices whose name starts with "*" come from the platform-user
	 * query, and their guid gets a "*" prefix unless it already has one. For example, choosing "*
	 * Ann Lee (alee)" with guid "abc" gives a newGuid of "*abc". Expects replaceUser to be bound
	 * to the current row.
	 */
	public void setNewGuid( Object o) {
		if (o != null && o instanceof ReplaceUser) {
			ReplaceUser ru = (ReplaceUser)o;
			if (ru.getName().startsWith("*") && ru.getGuid() != null && !ru.getGuid().startsWith("*")) {
				//set the guid of the new user to super user or role
				replaceUser.setNewGuid( "*" + ((ReplaceUser)o).getGuid());
			}
			else {
				replaceUser.setNewGuid( ((ReplaceUser)o).getGuid() );
			}
			if (logger.isDebugEnabled()) {
				logger.debug("NEW GUID = " + replaceUser.getNewGuid());
			}
		}
		 
	}

	   /**
	    * Returns "" when no item is bound.
	    */
	   public String getUserName() {
	        String ret = "";
	        if (userItem != null) {
	            ret = userItem.getName();
	        }
	        return ret;
	    }

	
	/** 
	 * Resets all the boolean screen switches
	 */	
	private void resetFlow() {
			 // showIntro is cleared too, so once any step advances, the intro screen is not shown
			 // again on this page instance.
			 showFileSummary = false;
			 showIntro = false;
			 showChannelModify = false;
			 showMessage = false;
			 showRepositoryModify = false;
			 showUserChange =false;
			 showMergeOptions = false;
	}	
	/**
	 * The file check is the only page-level error this page reports.
	 */
	public boolean showPageError() {
		return this.showFileError();
	}

	public boolean showFileError() {
		return !hasFile;
	}

	/**
	 * Sets hasFile and returns it. A missing or nonexistent file gets the NOFILE key, an existing
	 * file without the ".zip" suffix gets the WRONGFILE key, and an existing ".zip" file passes.
	 * The message values are localization keys, not display text.
	 */
	public boolean isValid() {
		hasFile = true;

		if (importFile != null && importFile.exists()) {
			if (!importFile.getName().endsWith(ZIP_FILE_EXT)) {
				hasFile = false;
				fileErrorMessage = "IMPORTDATA_WRONGFILE_ERRORLABEL";
			}
		}
		else {
			hasFile = false;
			fileErrorMessage = "IMPORTDATA_NOFILE_ERRORLABEL";
		}

		return hasFile;
	}

	/**
	 * Fills the header fields and turns on export flags in the wrapper, so the wrapper must
	 * already exist. Each SCEXPORTINFO block is parsed in turn, and a later block overwrites the
	 * single-valued fields. A DATE that is not a number throws NumberFormatException to the
	 * caller.
	 */
	private void parseXmlInfo() throws CVXMLException, CVDataFormatException, NumberFormatException {
    
       
        
        // With (?s), a dot also matches line breaks, and the lazy .*? stops at the first closing
        // tag, so each info block is a separate match.
        Pattern p = Pattern.compile("(?s)(<SCEXPORTINFO>.*?</SCEXPORTINFO>)");
        Matcher m = p.matcher(xmlData);
        
        String xml = null;
        String tempDate = null;
        
        while (m.find()) {
        
	        xml = m.group(1);
	        if (logger.isDebugEnabled()) {
	        	logger.debug("XML = " + xml);
	        }
	
	        if (xml != null && xml.length() > 0) {
	
	            Document doc = DOMHelper.stringToDocument(xml, true);
	            
	            if (doc != null) {
	                tempDate = DOMHelper.textForElement("//SCEXPORTINFO/DATE", doc);
	                if (logger.isDebugEnabled()) {
	                	logger.debug("Temp Date: " + tempDate);
	                }
		            if (tempDate != null) {
		                    // DATE holds epoch milliseconds. It is shown in the active locale's
		                    // date-time format.
		                    exportDate = DateTimeUtils.formatDate(new NSTimestamp(Long.parseLong(tempDate)), super.activeLocale().dateTimeFormat());
			                if (logger.isDebugEnabled()) {
			                	logger.debug("Export Date: " + exportDate);
			                }
		            }
	                                
	                exportedBy =  DOMHelper.textForElement("//SCEXPORTINFO/USER", doc);
	                sourceRepository = DOMHelper.textForElement("//SCEXPORTINFO/SOURCE_REPOSITORY_REFKEY", doc);
	                this.sourceRepositoryID = DOMHelper.textForElement("//SCEXPORTINFO/SOURCE_REPOSITORY_ID", doc);
	                
	                exportType = DOMHelper.textForElement("//SCEXPORTINFO/EXPORT_TYPE", doc);            
	                // A REPOSITORY export makes channelHasDuplicateRefeKeys skip its check and
	                // makes fileSummary skip the lookups of existing category and user-group keys.
	                if(exportType != null && exportType.equalsIgnoreCase("REPOSITORY")) {
	                	wrapper.setExportRepository(true);
	                }

	                versionStr = DOMHelper.textForElement("//SCEXPORTINFO/VERSION", doc);
	                // Sets the numeric version field from the header's VERSION text.
	                parseVersion(versionStr);
	             
	                NodeList usersNeeded = 
	                	XPathHelper.findNodesUsingExpression("//SCEXPORTINFO/WARNING/USER_NOT_INCLUDED", doc);

	                // The choice list is built before the loop below because doesUserExist
	                // searches replacementUsers. A failure is logged and leaves the previous list
	                // in place.
	                if (usersNeeded != null && usersNeeded.getLength() > 0) {
                        //We need a list of all the platform administrators to select a replacement user from.
                        try {
                                createReplacementUserList();
                        }catch (Exception e) {
                                logger.error(e,e);
                        }

	                    NSMutableArray usersToReplace = new NSMutableArray();
	                    for (int i = 0; i < usersNeeded.getLength(); i++) {
	                    	Node node = usersNeeded.item(i);
	                    	ReplaceUser repUser = new ReplaceUser();
	                        // Each USER_NOT_INCLUDED element must carry both a GUID and a NAME
	                        // attribute.
	                        repUser.setGuid(node.getAttributes().getNamedItem("GUID").getNodeValue());
	                        repUser.setName(node.getAttributes().getNamedItem("NAME").getNodeValue());
	                        
	                    	// Only users that are unknown here and not offered as a choice need
	                    	// replacing. Local super accounts count as existing, and doesUserExist
	                    	// records them separately.
	                    	if (!doesUserExist(repUser.getGuid())) {
	                    		usersToReplace.addObject(repUser);
	                    		needToShowUserChange = true;
	                    	}
	    	                                            
	    	                if (logger.isDebugEnabled()) {
	    	                	logger.debug(node.getAttributes().getNamedItem("NAME").getNodeValue());
	    	                	logger.debug(node.getAttributes().getNamedItem("GUID").getNodeValue());
	    	                }                       
	                    }
	                    // Replaced only when the header lists missing users; otherwise the empty
	                    // array from initialization stays.
	                    neededReplaceUsers = usersToReplace;
	                }
	                                                
	                contentIncluded = DOMHelper.textForElement("//SCEXPORTINFO/INCLUDE_CONTENT", doc);
	                categoriesIncluded = DOMHelper.textForElement("//SCEXPORTINFO/INCLUDE_CATEGORIES", doc);
	                userGroupsIncluded = DOMHelper.textForElement("//SCEXPORTINFO/INCLUDE_USER_GROUPS", doc);
	                // These flags match "true" in any letter case; a missing element leaves the
	                // wrapper flag untouched.
	                if (contentIncluded != null && contentIncluded.equalsIgnoreCase("true")) {
	                	wrapper.setExportContentData(true);
	                }
	                if (categoriesIncluded != null && categoriesIncluded.equalsIgnoreCase("true")) {
	                	wrapper.setExportCategories(true);
	                }
	                if (userGroupsIncluded != null && userGroupsIncluded.equalsIgnoreCase("true")) {
	                	wrapper.setExportUserGroups(true);
	                }
	                // Only a CHANNEL export fills the selected, dependent and category lists.
	                // Every other type only registers channels that have files.
	                if (exportType != null && exportType.equalsIgnoreCase("CHANNEL")) {
	                    NodeList nl = XPathHelper.findNodesUsingExpression("//SCEXPORTINFO/SELECTED_CHANNELS/CHANNEL", doc);
	                    if (nl != null && nl.getLength() > 0) {
	                    	selectedChannels = new NSMutableArray();
	                        for (int i = 0; i < nl.getLength(); i++) {
	                        	Node node = nl.item(i);
	                            	if (logger.isDebugEnabled()) {
	                            		logger.debug("CHANNEL = " + DOMHelper.textForElement("REFERENCE_KEY", node));
	                            	}		                            		
		                        	//map the refkeys of the channels we will export
		                            selectedChannels.addObject(DOMHelper.textForElement("REFERENCE_KEY", node));
	        	                    // This local hasFile shadows the page field of the same name;
	        	                    // the field is not changed here.
	        	                    String hasFile = DOMHelper.textForElement("HASFILES", node);
		                            if(hasFile != null  && hasFile.equalsIgnoreCase("true")) {
		                            	   // Channels with attachments are registered by GUID,
		                            	   // while selectedChannels holds reference keys.
		                            	   wrapper.addChannelWithFile(DOMHelper.textForElement("GUID", node));
		                            }
	                        }
	                    }
	                    nl = XPathHelper.findNodesUsingExpression("//SCEXPORTINFO/DEPENDENT_CHANNELS/CHANNEL", doc);
	                    if (nl != null && nl.getLength() > 0) {
	                    	dependentChannels = new NSMutableArray();
	                        for (int i = 0; i < nl.getLength(); i++) {
	                        	Node node = nl.item(i);
	                            	if (logger.isDebugEnabled()) {
	                            		logger.debug("CHANNEL = " + DOMHelper.textForElement("REFERENCE_KEY", node));
	                            	}
		                            //map the refkeys of the channels we will export
	                            dependentChannels.addObject(DOMHelper.textForElement("REFERENCE_KEY", node));
     	                        String hasFile = DOMHelper.textForElement("HASFILES", node);
                            if(hasFile != null  && hasFile.equalsIgnoreCase("true")) {
                             	   wrapper.addChannelWithFile(DOMHelper.textForElement("GUID", node));
                            }
	                        }
	                    }	                    
	                    // Categories are gathered only when the header says they were included;
	                    // otherwise categoriesToImport stays null.
	                    if (categoriesIncluded != null && categoriesIncluded.equalsIgnoreCase("true")) {
		                    nl = XPathHelper.findNodesUsingExpression("//SCEXPORTINFO/CATEGORIES/TAG", doc);
		                    if (nl != null && nl.getLength() > 0) {
		                    	categoriesToImport = new NSMutableArray();
		                        for (int i = 0; i < nl.getLength(); i++) {
		                        	Node node = nl.item(i);
		                            if (logger.isDebugEnabled()) {
		                            	logger.debug("CATEGORY = " + DOMHelper.textForElement("REFERENCE_KEY", node));
		                            }		                            		
			                            //map the refkeys of the categories we will import
			                            categoriesToImport.addObject(DOMHelper.textForElement("REFERENCE_KEY", node));
		                        }
		                    }	                    	
	                    }
	                }
	                else {
	          		//for a non-channel export we only need the file flags of the selected channels
	                    NodeList nl = XPathHelper.findNodesUsingExpression("//SCEXPORTINFO/SELECTED_CHANNELS/CHANNEL", doc);
	                    if (nl != null && nl.getLength() > 0) {
	                        for (int i = 0; i < nl.getLength(); i++) {
	                        	Node node = nl.item(i);
	                            String hasFile = DOMHelper.textForElement("HASFILES", node);
	                            if(hasFile != null  && hasFile.equalsIgnoreCase("true")) {
	                            	   wrapper.addChannelWithFile(DOMHelper.textForElement("GUID", node));
	                            }
	                        }
	                    }	                	
	                }
	                	           
	            }
	        }
	        else {
	            if (logger.isDebugEnabled()) {
	            	logger.debug("XML INFO DATA IS NULL");
	            }	            
	        }       	            	
        }        
   	}	
 	
	/**
	 * Builds replacementUsers from two sources. Platform users come from a raw query and are shown
	 * with a "* " prefix, but only when there is no active user or the active user is a super
	 * user, super admin or site administrator. Users carried as USERINFORMATION records in the
	 * export come next. Any exception is logged and leaves replacementUsers as it was.
	 */
	private void createReplacementUserList() {
        	
		try {
			NSMutableArray users = new NSMutableArray();
            //We need a list of all the platform administrators to select a replacement user from.
            if(activeUser() == null || activeUser().isSuperUser() || activeUser().isSuperAdmin() || activeUser().isSiteAdministrator()) {
	         	NSArray adminUsers = UserInformation.adminUsersForDomain(cvSession().defaultEditingContext(), activeSite());
	            
	         	if (adminUsers != null) {
	         		// adminUsers is used only as a non-null gate for this query; the rows offered
	         		// as choices come from this SQL.
	         		String sql = "SELECT * FROM USERINFORMATION WHERE OWNERSITEID = '-1' or OWNERSITEID = '-2' ";
	         		NSArray array = EOUtilities.rawRowsForSQL(cvSession().defaultEditingContext(), "Content", sql,null);
	         		if (array != null && array.count() > 0) {
	         			NSDictionary dict;
	         			for ( int index = 0 ; index < array.count() ;index++) {
	         				dict = (NSDictionary)array.objectAtIndex(index);
	         				// Gives names of the form "* First Last (login)". The leading "*" is
	         				// what setNewGuid checks to prefix the guid.
	         				String name = "* " + (String)dict.objectForKey("FIRSTNAME");
	         				name += " " + (String)dict.objectForKey("LASTNAME");
	         				name += " (" + (String)dict.objectForKey("LOGIN") + ")";
	         				String guid = (String)dict.objectForKey("RECORDID");
	         				
	         				ReplaceUser repl = new ReplaceUser();
	         				repl.setName(name);
	         				repl.setGuid(guid);
	         				users.addObject(repl);
	         			}
	         		}
	         	}

	        }
            
            
            // 15 is the length of "</SCEXPORTINFO>", so the scan starts just past the first header
            // block. If the tag is absent, indexOf gives -1 and the scan starts at index 14.
            String remainingXml = xmlData.substring(xmlData.indexOf("</SCEXPORTINFO>") + 15);
            if (logger.isDebugEnabled()) {
                    logger.debug("xml data: " + remainingXml);
            }            
              
            String userRecordXPath = "//SCEXPORTRECORD[@table='USERINFORMATION']";  
            // The pattern is not compiled with DOTALL, so a record matches only when it sits on
            // one line. Group 1 is the single-quoted table name and group 2 is the record body.
            String recordRegex = "<SCEXPORTRECORD.*?table='(.*?)'.*?>(.*?)</SCEXPORTRECORD>";
            recordPattern = Pattern.compile(recordRegex);
                
            Matcher matcher = recordPattern.matcher(remainingXml);
            int counter = 0;
            matcher.reset();
            String type = "";
            
            boolean foundUserInfo = false;
            // Records before the first USERINFORMATION record are skipped, and the loop stops at
            // the first other table after one is found. Only the first contiguous run of user
            // records is read.
            while(matcher.find()) {
                
                    type = matcher.group(1);
                    if (type == null || !type.equals("USERINFORMATION")) {
                        if (!foundUserInfo) {
                                //we haven't found one telltale yet. Continue loop.
                                continue;
                        }
                        else {
                                //we have a first but then the telltale find fails
                                //We've reach the end.
                                if (logger.isDebugEnabled()) {
                                        logger.debug("Out of UserInfo's. Exiting...");
                                }
                                break;
                        }
                    }
                    
                    foundUserInfo = true;
                    String xml = matcher.group(2);
                    if (logger.isDebugEnabled()) {
                    	logger.debug(counter++ + " XML = " + xml);
                    }
                    
                    if (xml != null && xml.length() > 0) {
                    
                    // The record body holds several sibling SCEXPORTCOLUMN elements, so it is
                    // wrapped in a TT root to form one well-formed document.
                    Document userDoc = DOMHelper.stringToDocument("<TT>" + xml + "</TT>", true);
                    

                    if (logger.isDebugEnabled()) {
                            logger.debug(DOMHelper.textForElement("//SCEXPORTCOLUMN[@name='LASTNAME']/SCEXPORTVALUE", userDoc));
                    }
                                        
                    String lastname = DOMHelper.textForElement("//SCEXPORTCOLUMN[@name='LASTNAME']/SCEXPORTVALUE", userDoc);
                    String firstname = DOMHelper.textForElement("//SCEXPORTCOLUMN[@name='FIRSTNAME']/SCEXPORTVALUE", userDoc);
                    String login = DOMHelper.textForElement("//SCEXPORTCOLUMN[@name='LOGIN']/SCEXPORTVALUE", userDoc);
                    String guid = DOMHelper.textForElement("//SCEXPORTCOLUMN[@name='RECORDID']/SCEXPORTVALUE", userDoc);
                    ReplaceUser user = new ReplaceUser();
                    // Users from the export get no "*" prefix, so setNewGuid stores their guid
                    // unchanged.
                    user.setName(firstname + " " + lastname + " (" + login + ")");
                    user.setGuid(guid);
                    users.addObject(user);
                    }
                    if (logger.isDebugEnabled()) {
                    	logger.debug("Going again");
                    }
            }     
            
            replacementUsers = users;
        }
        catch (Exception e) {
            logger.error("Exception ", e);

        }
        
	}
	/**
	 * Returns true for an ordinary local user, for a local super-admin, super-user or
	 * super-support account (also recorded in hiddenSuperUserMatches), or for any guid already
	 * offered in replacementUsers. A guid with no local user falls through to the choice list. For
	 * example, a deleted user not among the export's records gives false.
	 */
	private boolean doesUserExist(String guid) {
		boolean ret = false;
		
		try {
			try {
				// A CVDatabaseException from this lookup is swallowed, so the choice list below is
				// still checked.
				UserInformation user = (UserInformation)AbstractEO.objectForID(cvSession().defaultEditingContext(), UserInformation.eoEntityName(), guid);
				if (user == null || user.isSuperAdmin() || user.isSuperUser() || user.isSuperSupport()){
					if (user != null) {
						//Have to hide from user or they can select the replacement super user and end up doing same thing
						if (!hiddenSuperUserMatches.containsObject(guid)) {
							hiddenSuperUserMatches.addObject(guid);
						}
						ret = true;
						return ret;
					}
				}
				else 
					ret = true;
			}
			catch (CVDatabaseException e) {
			}
			
			for (int y = 0; y < replacementUsers.count(); y++) {
				ReplaceUser existingUser = (ReplaceUser)replacementUsers.objectAtIndex(y);
				if (guid.equals(existingUser.getGuid())) {
					ret = true;
					return ret;
				}
			}
		}
		catch (Exception e) {
			logger.error(e,e);
		}
		
		return ret;
	}
	
	   /**
	    * Runs raw SQL against the "Content" model and fetches only the key column. Returns null
	    * rather than an empty set when no rows come back, so callers can receive null; null rows
	    * are skipped.
	    */
	   private NSMutableSet createSetForSql(String sql, String key) {

		   NSArray results = EOUtilities.rawRowsForSQL(super.defaultEditingContext(), "Content", sql, new NSArray(key)); 
       NSMutableSet set = null;

       if (results != null && results.count() > 0) {

           set = new NSMutableSet();

           NSDictionary dict;

           for (Enumeration e = results.objectEnumerator(); e.hasMoreElements();) {
               dict = (NSDictionary) e.nextElement();
               if (dict != null) {
                   set.addObject((String) dict.objectForKey(key));
               }
           }
       }

       return set;
   }

   /**
    * Reference keys of top-level tags (PARENTID null) owned by the active site whose lookup code
    * has the system value SECURITYTAG. Returns null when there are none.
    */
   public NSSet getCurrentUserGroupsRefKeys() {
       String sql = "select REFERENCEKEY from TAG where PARENTID is null" +
               " and OWNERSITEID='" + super.activeSite().guid() + "'" +
               " and LOOKUPCODEID in (select RECORDID from LOOKUPCODE" +
               " where SYSTEMVALUE='" + "SECURITYTAG" + "')";

       return createSetForSql(sql, "REFERENCEKEY");
   }

   /**
    * Same query as the user-group keys, but for lookup codes with the system value subjecttag.
    */
   public NSSet getCurrentCategoriesRefKeys() {
       String sql = "select REFERENCEKEY from TAG where PARENTID is null" +
               " and OWNERSITEID='" + super.activeSite().guid() + "'" +
               " and LOOKUPCODEID in (select RECORDID from LOOKUPCODE" +
               " where SYSTEMVALUE='" + "subjecttag" + "')";

       return createSetForSql(sql, "REFERENCEKEY");
   }

   /**
    * Ids of data lists whose OWNERSITEID is '-1'; fileSummary gives them to the wrapper.
    */
   public NSMutableSet getSystemDataListGuids() {
       String sql = "SELECT RECORDID FROM DATALIST WHERE OWNERSITEID = '"
               + -1 + "' ";
       	return createSetForSql(sql,"RECORDID");
   }
   
   /**
    * Ids of every locale, with no site filter.
    */
   public NSMutableSet getLocaleListGuids() {
       String sql = "SELECT RECORDID FROM LOCALE  ";

   	return createSetForSql(sql,"RECORDID");

   }   
   
   /**
    * Builds the union of all record ids in LOCALE, LOOKUPCODE, LOOKUPCATEGORY, PRIVILEGE and
    * SECUREDACTIVITY, plus the system channel guids and fixed system-owned ids. fileSummary gives
    * this set to the wrapper only when clone is set.
    */
   public NSMutableSet createExcludeSet() {

   	NSMutableSet result = null; 
   	NSMutableSet tmp = null;
   	
   String sql = "SELECT RECORDID FROM LOCALE";
   result = createSetForSql(sql, "RECORDID");

   sql = "SELECT RECORDID FROM LOOKUPCODE";
   tmp = createSetForSql(sql, "RECORDID");
   result.unionSet(tmp);

   sql = "SELECT RECORDID FROM LOOKUPCATEGORY";
   tmp = createSetForSql(sql, "RECORDID");
   result.unionSet(tmp);

   sql = "SELECT RECORDID FROM PRIVILEGE";
   tmp = createSetForSql(sql, "RECORDID");
   result.unionSet(tmp);
   
   sql = "SELECT RECORDID FROM SECUREDACTIVITY";
   tmp = createSetForSql(sql, "RECORDID");
   result.unionSet(tmp);

   try {
   	// A failure to load system channels is logged, and the set is returned without their guids.
   	NSArray systemchannels = ContentChannel.systemChannels(super.defaultEditingContext());
   	if (systemchannels != null) {
       	ContentChannel contentChannel;
       	for (Enumeration e = systemchannels.objectEnumerator(); e.hasMoreElements();) {
   	        contentChannel = (ContentChannel) e.nextElement();
   	        result.addObject(contentChannel.guid());
       	}
   		}
   }
   	catch (CVDatabaseException e) {
   		logger.error(e,e);
   }

   // SYSTEM OWNED OBJECTS
   result.addObject("-1");
   result.addObject("-5");
   result.addObject("1921681235663a2-ed25809901-7f5d");
   
   return result;
}   

	public String fileName() {
		return fileName;
	}
   
	public void setFileName( String fileName ) {
	    // preferredFilePath builds the temp location from the value stored here.
	    this.fileName = CVAbstractFileManager.fileNameFromPathAndFileName(fileName);
	}
   
	/**
	 * This is the location in the session temp directory where the file will be placed.
	 */
	public String preferredFilePath() {
	    String preferredFilePath;
	    try {
	    	File preferredFile = new File(cvSession().sessionTempDirectory(), fileName);
	        preferredFilePath = preferredFile.getAbsolutePath();
	    }
	    catch (IOException ioe) {
	        // Records the failure so that the next fileSummary shows the IO error page, and
	        // returns an empty path.
	        logger.error(ioe, ioe);
	        uploadFailureException = new CVIOException(ioe);
	        preferredFilePath = "";
	    }
	        
	    return preferredFilePath;
	}
   
	public String filePath() {
	    return filePath;
	}
	
	/**
	 * A null path is ignored. importFile, built here, is the file that isValid and fileSummary
	 * use.
	 */
	public void setFilePath( String actualFilePath ) {
		if (actualFilePath != null) {
        	this.filePath = actualFilePath;
        	this.importFile = new File(filePath);
	    }
	}
   
	public String mimeType() {
	    return mimeType;
	}
	
	public void setMimeType( String mimeType ) {
	    this.mimeType = mimeType;
	}
	/**
	 * clone and merge are copied into each new wrapper, and clone also adds the exclude set.
	 * isOldStyleExport is set when the zip has no head.txt.
	 */
	boolean clone = false;
	boolean merge = false;
	boolean isOldStyleExport = false;
	/**
	 * Has three outcomes. After an upload failure it deletes the file and returns the IO error
	 * page. An invalid upload returns null, so the page shows again with the file error. A valid
	 * upload builds a new wrapper, unzips, parses the header, picks the next screen and returns
	 * null. If unzipping or parsing throws, the error page is returned, yet the screen flags below
	 * are still set.
	 */
	public WOComponent fileSummary() {
        WOComponent nextPage = null;

        if (uploadFailureException != null) {
            if (importFile != null && !importFile.delete())  {
                logger.warn("Unable to remove invalid upload file: "
                        + importFile.getAbsolutePath());
            }
            nextPage = detailedErrorPage(this, super
                    .getLocalizedResource("IMPORTDATA_IO_ERROR_BACK_LINK"),
                    super
                            .getLocalizedResource("IMPORTDATA_IO_ERROR_TITLE"),
                    super
                            .getLocalizedResource("IMPORTDATA_IO_ERROR_MESSAGE"));
        }
        else if (isValid()) {
            // A new wrapper is made on each valid submission, so export flags from an earlier
            // parse do not carry over.
            wrapper = new ImportDataWrapper(cvSession().smtpServer(),
                    cvSession().useSmtpAuthentication(),
                    cvSession().smtpUserName(),
                    cvSession().smtpPassword(),
                    cvSession().getConfigParameter("ADMIN_EMAIL"));
        	
        	wrapper.setClone(clone);
        	wrapper.setMerge(merge);
        	wrapper.systemDataListIds = this.getSystemDataListGuids();
        	wrapper.returnToLoginScreen = true;
        	wrapper.localeListIds = this.getLocaleListGuids();
        	if (activeUser() != null) {
        		wrapper.setCurrentName(super.activeUser().fullName());
        		wrapper.setCurrentUserID(super.activeUser().guid());
        	}
        	wrapper.setCurrentRepositoryGUID(super.activeSite().guid());
        	
            ExportFileInputStream exportStream = null;
            
            try {
            	// Each import unpacks into its own unique directory, which the wrapper keeps
            	// through setImportDir.
            	rootDir = Application.appInstance().createUniqueDirectoryInAppInstanceTempDirectory();
            	CVIOUtils.unzip(importFile, rootDir, true);
            	// Exports that contain head.txt are new-style; otherwise the header is read from
            	// export.data.
            	File headFile = new File(rootDir, "head.txt");
            	if (!headFile.exists()) {
            		isOldStyleExport = true;
            		headFile = new File(rootDir, "export.data");
            	}
            	else {
            		isOldStyleExport = false;
            	}
            	wrapper.isOldStyleExport = isOldStyleExport;
            	wrapper.setImportDir(rootDir);

                 FileInputStream fis = new FileInputStream(headFile);
                 exportStream = new ExportFileInputStream(fis);
        

                 
                 // A null header skips all parsing and the site checks below.
                 xmlData = exportStream.readInfoHeader();      
		             if (xmlData != null) {
		             	parseXmlInfo();
		             	if (logger.isDebugEnabled()) {
		             		logger.debug("TT he newresository " + wrapper.getNewRepositoryRefKey());
		             	}
		             	wrapper.setNewRepositoryRefKey(sourceRepository);
		     	        if (logger.isDebugEnabled()) {			     	        	
		                	logger.debug("parsed xml info.  FREE MEMORY = " + Runtime.getRuntime().freeMemory());
		                	logger.debug("sourceRepository " + this.sourceRepository + "activeSite().referenceKey() " + activeSite().referenceKey());
		                }
		                
		                // The same-site or system-site case keeps keys as they are. It records
		                // existing category and user-group keys for non-repository exports and the
		                // exclude set for clones. Otherwise the wrapper is told to swap in the
		                // active site's key and guid, and the site's channel keys are collected
		                // for the duplicate check. For example, an export from site A imported
		                // under a different, non-system site B takes the second path.
		                if (activeSite().referenceKey().equals(sourceRepository) || isSystemSite()) {
		                	if (!wrapper.getExportRepository()) {
		                		if (wrapper.getExportCategories()) {
		                			wrapper.setExistingCategoriesRefKeys(getCurrentCategoriesRefKeys());
		                		}			                				                				                			
		                		if (wrapper.getExportUserGroups())	 {		                	
		                			wrapper.setExistingUserGroupsRefKeys(getCurrentUserGroupsRefKeys());
		                		}			                						                	
		                	}
		                	if (this.clone) {                		
		                		wrapper.setExcludeSet(createExcludeSet());
		                	}
		        	        if (logger.isDebugEnabled()) {			     	        	
		                		logger.debug("Setting sourceRepository id "+sourceRepositoryID);
		        	        }
		                }
		        		else {
		     	        	//I have a repository and I am under a different site
		                	//do a global replace
		                	wrapper.replaceSiteRefkeyInImport = activeSite().referenceKey();
		                	wrapper.replaceSiteGuidInImport = activeSite().guid();
		                	for (Enumeration e = ContentChannel.allForSiteInLocale(defaultEditingContext(), activeLocale(), activeSite()).objectEnumerator(); e.hasMoreElements();) {
		                		exisitingChannelRefKeys.addObject(((ContentChannel) e.nextElement()).referenceKey());
		                	}
		                }
		                // May be null when the header has no SOURCE_REPOSITORY_ID.
		                wrapper.setSourceRepositoryGUID(sourceRepositoryID);			                
		     	            
		             }
		             else {
		                 if (logger.isDebugEnabled()) {
		                 	logger.debug("XML DATA IS NULL");
		                 }		                 
	             }
            }
            catch (Exception e) {
            	logger.error("Failed unzipping",e);
            	nextPage = this.errorPage();
            }
            finally {
            	if (exportStream != null) {
            		exportStream.close();
            	}
            }
           
           
            	// A non-system site always imports under its own key. A system site keeps the
            	// header's key and, when that is empty, uses a key derived from the upload path.
            	if (!this.isSystemSite()) {
    	           	sourceRepository = activeSite().referenceKey();
            	}
            	else {
            		//I am a system administrator but have created a repository view fix for null
            		//incomplete files or debug mode
            		if (sourceRepository == null || sourceRepository.equals("")) {
                		 sourceRepository = this.getIncompleteFileRefKey();	
            		}
            	}
            	wrapper.setNewRepositoryRefKey(sourceRepository);
            
            // Screens are chosen in this order: channel key conflicts first, then missing users,
            // then the summary.
            resetFlow();
            if (channelHasDuplicateRefeKeys()) {
            	showChannelModify = true;
            }
            else if (needToShowUserChange) {
            	showUserChange = true;
            }
            else {
            	showFileSummary = true;
            }         

        }
        
        return nextPage;
        
	}
	/**
	 * Derives a key from filePath. It drops everything through the first "_". If another "_"
	 * remains, it cuts at the last one; else it cuts at the last "~" when one appears after index
	 * 0; else it cuts at the last "." when one appears after index 0. For example,
	 * "/tmp/x_SITE_1.zip" gives "SITE" and "/tmp/up_SITE.zip" gives "SITE". Returns "" when
	 * filePath is null.
	 */
	public String getIncompleteFileRefKey() {
    	String ret = "";
    	if (logger.isDebugEnabled()) {
    		logger.debug("Incomplete File Choosen: " + filePath);
    	}
    	
    	if (filePath != null) {
    		ret = filePath;
    		ret = ret.substring(ret.indexOf("_") + 1, ret.length());
    		boolean isFile = false;
    		String ref = "";
    		if (ret.lastIndexOf("_") > -1) { //is inline
    			isFile = false;
    			int i = ret.lastIndexOf("_");
    			ret = ret.substring( 0,i);
    		}
    		else {
    			if (ret.indexOf("~") > 0) { //is multipart
    				isFile = true;
    				ret = ret.substring(0,ret.lastIndexOf("~"));
    			}
    			else {
    				if (ret.indexOf(".") > 0) {
    					ret = ret.substring(0,ret.lastIndexOf("."));
    				}
    			}
    		}
    	}

    	if (logger.isDebugEnabled()) {
    		logger.debug("Incomplete File Choosen Processed: " + filePath);
    	}
         
    	return ret;
	}	
	/**
	 * Lets the form bind one text field per duplicate row. The value is keyed by the row's
	 * dupChannel and stored in formatted form.
	 */
	public void setDupReplace(String val) {
    	dupDict.setObjectForKey(StringUtils.formatReferenceKey(val), this.dupChannel);
	}
	public String getDupReplace() {
    	return (String)dupDict.objectForKey(this.dupChannel);
	}	
	/**
	 * Keyed by channel rather than dupChannel, for the row shown in the channel list.
	 */
	public String replacedValueDisplay() {
    	return (String)dupDict.objectForKey(channel);
	}
     
	/**
	 * Clears both duplicate lists and refills them with selected and dependent channel keys that
	 * already exist in exisitingChannelRefKeys. Always returns false for a repository export.
	 */
	private boolean channelHasDuplicateRefeKeys() {
		boolean result = false;
		
		regularChannelsDuplicates.removeAllObjects();
		dependentChannelsDuplicates.removeAllObjects();
		//we don't want to check this with full repository since we will be doing a drop and replace
		if (!wrapper.getExportRepository()) {
			if (selectedChannels != null) {
			 	for (Enumeration e = selectedChannels.objectEnumerator(); e.hasMoreElements();) {
			        String cc = (String) e.nextElement();
			        if(exisitingChannelRefKeys.containsObject(cc)) {
			        	regularChannelsDuplicates.addObject(cc);			        	
			        }
			 	}
			}
			if (dependentChannels != null) {
			 	for (Enumeration e = dependentChannels.objectEnumerator(); e.hasMoreElements();) {
			        String cc = (String) e.nextElement();
			        if(exisitingChannelRefKeys.containsObject(cc)) {
			        	dependentChannelsDuplicates.addObject(cc);			        	
			        }
			 	}				
			}
			result = (this.regularChannelsDuplicates.count() > 0 || this.dependentChannelsDuplicates.count() > 0);
		}
		
		return result;
	}
	/**
	 * True only for a row whose replacement key fixChannelAction rejected in its last run.
	 */
	public boolean showChangeRefKeyMessage() {
		//only show if it was an entry that didn't validate
		return (validationDups != null && validationDups.containsObject(getDupReplace()));
		
	}
	public boolean dupError = false;
	public String dupErrorMessage = null;
	public NSMutableArray validationDups = null;
	public String channelValidationErrorMessage = "IMPORTDATA_DUPERROR_MESSAGE";
	/**
	 * Needs one replacement per duplicate. For example, two regular and one dependent duplicate
	 * need three dupDict values, and with only two the NOVALUE message is shown. Each replacement
	 * must also not be an existing channel key. On success it moves to the user-change screen; in
	 * every case it returns null so the page shows again.
	 */
	public WOComponent fixChannelAction() {
		dupError = false;
		validationDups = new NSMutableArray();
		int dups = regularChannelsDuplicates.count() + dependentChannelsDuplicates.count();
	  	if (dups == (dupDict.allValues().count())) {
	  		String newRefKey;
	  	 	   	for (Enumeration e = dupDict.allValues().objectEnumerator(); e.hasMoreElements();) {
	  			newRefKey = (String)e.nextElement();
	  			if (exisitingChannelRefKeys.containsObject(newRefKey)){
	  				dupError = true;
	  				channelValidationErrorMessage = "IMPORTDATA_DUPERROR_MESSAGE";
	  				validationDups.addObject(newRefKey);
	  			}
	  		}
	  	}
	  	 else {
	  		 dupError = true;
	  		channelValidationErrorMessage ="IMPORTDATA_DUPERROR_MESSAGE_NOVALUE";
	  	 }

	  	if (!dupError) {
	  		resetFlow();
	  		showUserChange = true;
	  	}
	  	
		return null;
	}
	
	/**
	 * Copies each needed user's old-to-new guid into guidReplacementMap, where an unselected row
	 * maps to null. It then maps each hidden super-user guid to itself and moves to the summary
	 * screen.
	 */
	public WOComponent fixUserAction() {
		ReplaceUser ru;
		
		if (neededReplaceUsers != null) {
			for (int y = 0; y < neededReplaceUsers.count(); y++) {
				ru = (ReplaceUser)neededReplaceUsers.objectAtIndex(y);
				if (logger.isDebugEnabled()) {
					logger.debug(ru.getName() + " with Guid " + ru.getGuid() + " changed to " + ru.getNewGuid());
				}
				
				guidReplacementMap.put(ru.getGuid(), ru.getNewGuid());
			}
		}
		if (hiddenSuperUserMatches != null) {
			for (int y = 0; y < hiddenSuperUserMatches.count(); y++) {
				String guid =(String) hiddenSuperUserMatches.objectAtIndex(y);
				if (logger.isDebugEnabled()) {
					logger.debug(" set to not change " + guid);
				}

				guidReplacementMap.put(guid, guid);
			}			
		}
		resetFlow();
		
		showFileSummary = true;
		return null;
	}
	public String repErrorMessage = "DATAIMPORT_DUPERROR_REP_REFKEY";
	/**
	 * Rejects a blank key or one found in existingRepositories. On success it stores the formatted
	 * key on the wrapper and moves to the user screen or the summary, depending on
	 * needToShowUserChange.
	 */
	public WOComponent fixRepositoryAction() {
		dupError = false;
		
		if (newRepositoryRefKey == null || newRepositoryRefKey.trim().equals("")) {
			dupError = true;
			repErrorMessage ="IMPORTDATA_DUPERROR_MESSAGE_NOVALUE";
		}
		else {
			if (existingRepositories.containsObject(newRepositoryRefKey)) {
				dupError = true;
				repErrorMessage = "DATAIMPORT_DUPERROR_REP_REFKEY";
			}
		}
		
		if (!dupError) {
			wrapper.setNewRepositoryRefKey(StringUtils.formatReferenceKey(newRepositoryRefKey));			
			resetFlow();
			if (needToShowUserChange) {
				showUserChange = true;
			}
			else {
				showFileSummary = true;
			}		
		}

	  	return null;
	}
	/**
	 * Starts the import in a background thread and returns
	 * the page that shows its progress.
	 */
	public WOComponent performAction() {
		ProgressComponent nextPage = null;
        try {

            // When no user screen was needed, the user mapping is built here so that hidden
            // super-user guids still reach guidReplacementMap. Otherwise the earlier fixUserAction
            // submission has already built it.
            if (!needToShowUserChange) {
                    fixUserAction();
            }
            
            wrapper.setCurrentSiteObjectID(Site.parentNumber(defaultEditingContext()));
            wrapper.setCurrentTagObjectID(Tag.parentNumber(defaultEditingContext()));


            wrapper.setChannelRefKeyReplaceDict(dupDict);

            // System channel guids go to the wrapper as a separate set, next to the exclude set
            // used for clones.
            NSArray<ContentChannel> systemChannels = ContentChannel.systemChannels(defaultEditingContext());
            NSSet<String> systemChannelIDs = new NSMutableSet<String>();
            for (ContentChannel channel : systemChannels) {
            	systemChannelIDs.add(channel.guid());
            }
            wrapper.setSystemChannelIDs(systemChannelIDs);
            
            if (logger.isDebugEnabled()) {
                    logger.debug("DUP DICT " + dupDict);
            }
                       
            // The progress page polls the thread. When the thread is done it shows ExportSummary
            // in import mode, and on failure it shows errorPage.
            nextPage = (ProgressComponent) pageWithName( "ProgressComponent" );
            
            CVProgressThread thread = new ImportDataThread(super.activeLocale().guid(),
                            notifyUserWhenDone, userEmail, wrapper);
                    
            ExportSummary donePage = (ExportSummary) pageWithName( "ExportSummary" );
            donePage.setIsImport(true);
            thread.setNextPageComponent(donePage);
            
            // Set before ThreadPool.execute starts the thread that uses this wrapper.
            wrapper.setGuidReplacementMap(this.guidReplacementMap);
            
            thread.setProgressComponent(nextPage);
            thread.setErrorPage(this.errorPage());
            nextPage.useThread(thread);
            nextPage.setWrapperPage("ClearWrapper");
            nextPage.setPageTitle(super
                            .getLocalizedResource("IMPORTDATA_PAGE_TITLE"));
            
            // The import runs on a pool thread, and the progress page is returned at once.
            ThreadPool.execute(thread);
        }
        catch (Exception e) {
            logger.error(e, e);
            // Any failure before the thread starts returns the error page instead of the progress
            // page.
            return errorPage();
        }
        return nextPage;
	}   	
	
    public WOComponent errorPage() {
        // The error page's back link leads to a new ImportData page, not this one with its state.
        return super.detailedErrorPage(this.pageWithName("ImportData"), super
                .getLocalizedResource("IMPORTDATA_ERROR_BACK_LINK"), super
                .getLocalizedResource("IMPORTDATA_ERROR_TITLE"), super
                .getLocalizedResource("IMPORTDATA_ERROR_MESSAGE"));
    }
    
    /**
     * The <code>retComponent</code> is used to return the user
     * back to the calling component.
     */
    public WOComponent retComponent = null;
    
	/**
	 * retComponent, when set, overrides the default ManagementHome.
	 */
	public WOComponent cancelAction() {
		WOComponent ret = pageWithName("ManagementHome");
		
		if (retComponent != null) {
			ret = retComponent;
		}
		return ret;
	}

	/**
	 * Without retComponent, returns a new ImportData page, which starts again at the intro.
	 */
	public WOComponent returnAction() {
		WOComponent ret = pageWithName("ImportData");
		
		if (retComponent != null) {
			ret = retComponent;
		}		

		return ret;
	}
	
	public boolean channelExists() {
		// Flags a channel row whose key already exists in the target site; channelCss turns this
		// into the "error" style.
		return (channel != null && exisitingChannelRefKeys.containsObject(channel));
	}
	
	public String channelCss() {
		if (channelExists()) {
			return "error";
		}
		else {
			return "normal";
		}
	}
	
	/**
	 * Matches the trimmed action name in any letter case. A null or unknown name returns null, so
	 * the page shows again.
	 */
	public WOComponent processForm(String result) {
		WOComponent nextPage = null;
		
		if (result != null) {
			if ( result.trim().toUpperCase().equalsIgnoreCase("performAction") ) {
		 		nextPage = performAction();
		 	}
		 	else if ( result.trim().equalsIgnoreCase("fileSummary") ) {
		 		nextPage = fileSummary();
		 	}
			else if ( result.trim().equalsIgnoreCase("cancelAction") )  {
				nextPage = cancelAction();
			}
			else if ( result.trim().equalsIgnoreCase("returnAction") )  {
				nextPage = returnAction();
			}	
			else if ( result.trim().equalsIgnoreCase("fixChannelAction") )  {
				nextPage = fixChannelAction();
			}		
			else if ( result.trim().equalsIgnoreCase("fixRepositoryAction") )  {
				nextPage = fixRepositoryAction();
			}		
			else if ( result.trim().equalsIgnoreCase("fixUserAction") )  {
				nextPage = fixUserAction();
			}	
		}
		
		return nextPage;
	}
	
	/**
	 * Reads the dotted segments right to left and weights each one by a further factor of 100. For
	 * example, "2.5.13" gives 13 + 5×100 + 2×10000 = 20513. A non-numeric segment is logged, and
	 * version keeps the partial sum: "2.x.1" gives 1. A null or empty string leaves version
	 * unchanged.
	 */
	public void parseVersion(String ver) {
		try {
			if (ver != null && !ver.equals("")){
				String[] elems = ver.split("\\.");
				int multi = 1;
				version = 0l;
				for (int i = elems.length -1; i > -1; ) {
					int t = Integer.parseInt(elems[i--]);
					t *= multi;
					multi *= 100;
					version += t;
				}
			}
			    
		} catch (Exception e) {
			logger.error("Couldn't parse version " + e);
		}

	}
	
	
	
	/**
	 * Non-static, so instances belong to the page. toString returns the name for list display, and
	 * newGuid may carry the "*" prefix added by setNewGuid.
	 */
	public class ReplaceUser {
        /**
 		 * A user referenced by the export, with the guid of the user that replaces it.
 		 */

        private String name;
        private String guid;
        private String newGuid; 

        public ReplaceUser() {
                super();
        }
        
        public String toString() {
           return name;
        }


        public String getGuid() {
                return guid;
        }

        public void setGuid(String guid) {
                this.guid = guid;
        }

        public String getName() {
                return this.name;
        }
        public void setName(String s) {
                name = s;
        }
        
        public String getNewGuid() {
                return this.newGuid;
        }

        public void setNewGuid(String newGuid) {
                this.newGuid = newGuid;
         }
}

	@Override
	public void useWrapper(EOBaseWrapper wrapperToUse) throws CVDatabaseException {
		
	}


}
