/*
 * Runs the admin page that restores a repository backup, imports an uploaded export zip or hands a
 * stored merge file to the merge page. fileSummary checks the chosen source and unzips the export
 * into a fresh directory. It then reads the export's XML header into an ImportDataWrapper and
 * decides which panel to show next. The action methods fill in the wrapper from what the user
 * enters: new channel refkeys, user guid mappings, a new repository refkey, or the choice between
 * clone and merge. Each of them clears the panel flags through resetFlow and then switches on the
 * next panel. performAction passes the wrapper to an ImportDataThread started on its own thread,
 * and processForm sends named form actions to these methods. All state is kept in the component's
 * fields between requests, so the wrapper that fileSummary builds must exist before any later
 * action runs.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.CVProgressThread;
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
import com.renrevia.foundation.utilities.IQSession;
import com.renrevia.foundation.utilities.RunnableProxy;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.foundation.xml.XPathHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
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
import com.webobjects.foundation.NSTimestampFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The page also serves as a FilenameFilter whose accept method lets through only zip names. The
 * fields below hold the chosen source, the panel flags, the details parsed from the export header,
 * the state for handling duplicates and the state for replacing users. All of them live on the
 * component across requests.
 */
public class RepositoryRestore extends AdminListPage implements INavigationForm, FilenameFilter
{
	public static Logger logger = Logger.getLogger(RepositoryRestore.class);
	/**
	 * Built the first time repositoryBackupFiles is called and reused after that. awake does not
	 * clear it, so the list is built once per page instance.
	 */
	private List<File> repositoryBackupFiles;
	/**
	 * Built the first time repositoryMergeFiles is called and cached in the same way as the backup
	 * list.
	 */
	private List<File> repositoryMergeFiles;
	
	/**
	 * Bound to the backup selection list. isValid treats null, or a file that no longer exists, as
	 * no backup file.
	 */
	public File repositoryBackupFileSelected;
	/**
	 * Bound to the merge-file selection list. In the system site, fileSummary reads the source
	 * repository refkey from its name.
	 */
	public File repositoryMergeFileSelected;


	/**
	 * cloneOrMergeAction reads these two choices and lets clone win when both are checked.
	 */
	public boolean mergeChecked = true;
	public boolean cloneChecked = false;
	
	/**
	 * isValid checks these source flags in order: merge file, then backup file, then upload. Only
	 * the first one that is true gets validated.
	 */
	public boolean useRepositoryBackupFile = false;
	public boolean useRepositoryMergeFile = false;
	public boolean useUploadFile = true;
	
    /**
     * Kept private and read through isShowCloneOrMerge, which hides it while the user-change panel
     * is up. fixUserAction checks it to decide whether the clone-or-merge panel comes after the
     * user mapping.
     */
    private boolean showCloneOrMerge = false;

	
	/**
	 * Set when building the preferred path or checking the temp directory throws an IOException.
	 * fileSummary tests it before anything else and shows the IO error page.
	 */
	private CVIOException uploadFailureException = null;
	/**
	 * Set only by setFilePath, and only when the path resolves inside the session temp directory.
	 * awake clears it, together with the other upload fields, on every request.
	 */
	private File importFile = null;
	private File rootDir = null;
	private String fileName = null;
	private String filePath = null;
	private String mimeType = null;
	/**
	 * These three flags start true and are recomputed by isValid. The showNo*Error getters combine
	 * them with the source flags.
	 */
	private boolean hasUploadFile = true;
	private boolean hasMergeFile = true;
	private boolean hasBackupFile = true;
	/**
	 * Holds a localization key set by isValid, not the message text itself.
	 */
	public String fileErrorMessage = null;
	/**
	 * Passed to ImportDataThread together with userEmail in performAction.
	 */
	public boolean notifyUserWhenDone = false;
	public String userEmail = null;  // value of the "notify upon completion email" field
	public static final String ZIP_FILE_EXT = ".zip";

	// Page Flow Control
	public boolean showFileSummary = false;
	/**
	 * resetFlow switches off every panel flag, this one included, so the intro is shown only until
	 * the first action that moves the flow.
	 */
	public boolean showIntro = true;
	public boolean showChannelModify = false;
	public boolean showMessage = false;
	public boolean showRepositoryModify = false;
	public boolean showUserChange = false;
	public boolean showMergeOptions = false;
	

	/**
	 * The raw header text returned by readInfoHeader. parseXmlInfo reads the SCEXPORTINFO element
	 * from it, and createReplacementUserList reads the SCEXPORTRECORD elements that follow that
	 * element.
	 */
	public String xmlData = null;
	/**
	 * Filled by the constructor from the active site's channels. It is used to detect duplicate
	 * refkeys, to reject replacement refkeys in fixChannelAction, and by channelExists.
	 */
	public NSMutableArray exisitingChannelRefKeys = new NSMutableArray();

	// start - Details parsed from the XML Export File	
	public String exportDate = null;
	/**
	 * These header fields keep their previous values when the export lacks the matching element,
	 * and parseXmlInfo overwrites them on each call.
	 */
	public String exportedBy = null;
	public String sourceRepository = null;
	public String sourceRepositoryID = null;
	public String exportType = null;
	public String contentIncluded = null;
	public String categoriesIncluded = null;
	public String userGroupsIncluded = null;
	/**
	 * Stays null unless a channel export lists selected channels. channelHasDuplicateRefeKeys
	 * checks for null before walking it.
	 */
	public NSMutableArray selectedChannels = null;
	/**
	 * Refkeys of the channels the export lists as dependent. A clash among them blocks the import
	 * in fileSummary instead of offering new refkeys.
	 */
	public NSMutableArray dependentChannels = null;
	/**
	 * The current item of a channel repetition. channelExists, channelCss and replacedValueDisplay
	 * all read it.
	 */
	public String channel = null;
	/**
	 * Filled only for channel exports whose INCLUDE_CATEGORIES is "true".
	 */
	public NSMutableArray categoriesToImport = null;
	public NSMutableArray userGroupsToImport = null;
	/**
	 * Holds localized text for the message panel, set when fileSummary refuses or redirects a
	 * channel import.
	 */
	public String importMessage = null;
	// end
	
	
	// start - Variables involved the duplicate handling.
	public NSMutableArray regularChannelsDuplicates = new NSMutableArray();
	/**
	 * Refkeys of dependent channels that already exist in the active site. It is cleared and
	 * refilled by each call to channelHasDuplicateRefeKeys.
	 */
	public NSMutableArray dependentChannelsDuplicates = new NSMutableArray();
	
	
	
	// This will contain a list of refkeys for each repository in the system
	public NSMutableArray existingRepositories = new NSMutableArray();
    /**
     * Bound to the repository-modify panel. fixRepositoryAction rejects a blank value or one that
     * matches an existing repository refkey.
     */
    public String newRepositoryRefKey = null;
	
	/**
	 * The duplicate channel refkey bound to the current form row. setDupReplace and getDupReplace
	 * key dupDict by it.
	 */
	public String dupChannel = null;
	
	
	// This will hold original values as keys, and their replacement values as values
	// for duplicates
	public NSMutableDictionary dupDict = new NSMutableDictionary();
	// end

	
	 // This is what we'll give to the import
     public ImportDataWrapper wrapper = null;
	
     /**
      * clone starts true and merge starts false. fileSummary copies both into each new wrapper,
      * and the repository branch of fileSummary and cloneOrMergeAction can switch them.
      * performAction uses merge to pick the next page.
      */
     public boolean clone = true;
	 public boolean merge = false;
	 
	 /**
	  * versionStr keeps the VERSION text from the header, and version holds the number
	  * parseVersion computes from it.
	  */
	 public String versionStr = "";
	 public long version = 0;
	 
	// Users referenced by the import that need their permissions reassigned
	 public NSArray neededReplaceUsers = new NSArray();
	 /**
	  * The choices offered when reassigning permissions, built by createReplacementUserList.
	  * doesUserExist also searches this list, so a guid found here counts as an existing user.
	  */
	 public NSArray replacementUsers = new NSArray();
	 /**
	  * replaceUser is the needed-user row being edited, and userItem is the option row in the
	  * select list. getUserName reads userItem.
	  */
	 public ReplaceUser replaceUser;
	 public ReplaceUser userItem;
	 /**
	  * Set by parseXmlInfo when some user the export needs is neither in the database nor among
	  * the replacements. When it stays false, performAction calls fixUserAction itself.
	  */
	 public boolean needToShowUserChange = false;
	
     /**
      * Compiled in createReplacementUserList each time that method runs.
      */
     private Pattern recordPattern = null;
     private Pattern columnPattern = null; 
	 
     
   // Maps original user guids to their replacement guids
 	public HashMap guidReplacementMap = new HashMap();
 	
 	
 	// We need to know what system sueruser role users we may have 
 	// that we need to skip over (not allow for change)
	 public NSMutableArray hiddenSuperUserMatches = new NSMutableArray();

	 /**
	  * Bound to the repository-modify panel and passed to the wrapper by fixRepositoryAction.
	  */
	 public String newRepositoryName = "";
	 /**
	  * The display name of the source repository, set in the merge-file path, in the repository
	  * branch of fileSummary and in cloneOrMergeAction.
	  */
	 public String sourceRepositoryName = "";
	 
	 /**
	  * True when the unzipped export has no head.txt and export.data is read instead. fileSummary
	  * copies it into the wrapper.
	  */
	 public boolean isOldStyleExport = false;
	 
	
   /** 
     * Default constructor
     */
    public RepositoryRestore(WOContext context)
    {
        // The WebObjects context is handed to the page superclass before any session or site data
        // is read.
        super(context);
        
        // With no active site, both refkey lists stay empty. Duplicate checks then find nothing,
        // and in the system site no backup or merge file matches.
        if (this.activeSite() != null)
             {
	        	// getting the current users's email address for notify upon completion
	        	userEmail = super.activeUser().email();
                
	        	//loads the refkeys for any existing channels in the current repository
        		Enumeration e = super.activeSite().contentChannelList().objectEnumerator();
	
	        	// Collects the refkey of every channel in the active site for the duplicate checks
	        	// that follow.
	        	while (e.hasMoreElements())
	        	{
	        		ContentChannel cc = (ContentChannel)e.nextElement();
	        		exisitingChannelRefKeys.addObject(cc.referenceKey());
	        	}
	
	        	//loads the refkeys for all repositories in the system
	        	// needed for checks for duplicates in repository and also
	        	// for limiting select list of backup directories in the system site
	            try
	            {
	            	// A database error here is only logged, which leaves existingRepositories with
	            	// whatever had been added before the error.
	            	NSArray repositories = Site.allRepositories(super.defaultEditingContext());
    	
		            if (repositories != null)
		        	{
		            	e = repositories.objectEnumerator();
	
			        	while (e.hasMoreElements())
			        	{
			        		Site repository = (Site)e.nextElement();
			        		existingRepositories.addObject(repository.referenceKey());
			        	}
		        	}
	        	
            	}	catch (CVDatabaseException ex)
            		{
            		logger.error(ex, ex);
            		}
             }
    }
    
    /**
     * Setup initial variable state for the page.
     */
    public void awake()
    {
        // Only the upload fields and the error flags are reset on each request, so a path bound in
        // one request cannot carry over to the next. Selections, parsed header data and panel
        // flags persist.
        super.awake();
        hasUploadFile = true;
        hasMergeFile = true;
        hasBackupFile = true;
        uploadFailureException = null;
        importFile = null;
        fileName = null;
        filePath = null;
        mimeType = null;
    }
    
    
    
    /**
     * The system site lists backups from the directories of several repositories, so the parent
     * directory name is put in front there. For example, ".../REPO/b.zip" shows as "REPO/b.zip" in
     * the system site and as "b.zip" elsewhere.
     */
    public String repositoryBackupFileDisplayName()
	{
    	StringBuilder displayName = new StringBuilder();
    	
    	if (isSystem())
    	{
    		displayName.append(this.repositoryBackupFileSelected.getParentFile().getName());
    		displayName.append(File.separator);
    	}
    		
    	displayName.append(this.repositoryBackupFileSelected.getName());
    	
		return displayName.toString();
	}
    
    
    
    /**
     * A merge file name such as "merge~REPO~12345" splits on "~" into three parts, and the third
     * is read as milliseconds. The system site shows "REPO(" plus the formatted time plus ")",
     * while other sites show only the formatted time. A name with a different shape, or a third
     * part that is not a number, gives an empty string.
     */
    public String repositoryMergeFileDisplayName()
    {
    	StringBuilder displayName = new StringBuilder();

    	String[] filenameParts = this.repositoryMergeFileSelected.getName().split("[~]");
    	// The time is formatted with the active user's locale date-time pattern.
    	NSTimestampFormatter nstf = new NSTimestampFormatter(this.activeUser().locale().dateTimeFormat());

    	if (filenameParts.length == 3) // be sure to match the naming convention
    	{
    		try
    		{
    			NSTimestamp d = new NSTimestamp(Long.parseLong(filenameParts[2]));
    			
	    		if (isSystem())
	        	{
	        		displayName.append(filenameParts[1]);
	        		displayName.append("(" + nstf.format(d) + ")");
	        	}
	    		else
	    		{
	    			displayName.append(nstf.format(d));
	    		}
    		}
    		catch (NumberFormatException e)
    		{
    			// do nothing except catch 
    		}
	    }
    	return displayName.toString();
    }
    
    
    /**
     * Returns the middle part of a three-part "~" name, or an empty string otherwise. In the
     * system site, fileSummary uses it as the source repository refkey.
     */
    public String getRepositoryMergeFileSelectedReferenceKey()
    {
    	StringBuilder displayName = new StringBuilder();
    	String[] filenameParts = this.repositoryMergeFileSelected.getName().split("[~]");

    	if (filenameParts.length == 3) // be sure to match the naming convention
    	{
    		displayName.append(filenameParts[1]);
    	}
    	
    	return displayName.toString();
    }
    
    /*
     * This returns false if there have not been any merge files found in the system
     */
    public boolean hasRepositoryMergeFiles()
    {
    	// Calling this builds and caches the merge-file list the first time it runs.
    	return (repositoryMergeFiles().size() > 0);
    }

    
    /**
     * This will be used to populate the File selection list on the Repository Merge option
     * 
     * This will only return files for the current repository if the current repository is not a system repository
     * 
     * @return - A list of the merge files that were found
     * <p>
     * This sorts the files in descending order
     */
    public List<File> repositoryMergeFiles()
    {
        // Scans the application's shared temp directory once per page instance. A file qualifies
        // only if its name has the form merge~refkey~number. In the system site the refkey may be
        // that of any existing repository, and elsewhere it must equal the active site's refkey.
        if (this.repositoryMergeFiles == null)
        {
        	this.repositoryMergeFiles = new ArrayList<File>();
        	
        	// get all the files in the temp directory
        	File[] fileArray = Application.appInstance().sharedTempDirectory().listFiles();
    		
        	// look at each file
    		for (File aFile : fileArray)
			{
    			// get it's name
    			String[] filenameParts = aFile.getName().split("[~]");
    			
    			if (filenameParts.length == 3 && filenameParts[0].equals("merge")) // be sure to match the naming convention
    			{
    				try
    				{
    					// the last part must be a timestamp
    					Long.parseLong(filenameParts[2]);
	    				
    					boolean isSystem = isSystem();
	    				
	    				// In the system site any repository listed by the constructor is accepted,
	    				// and in other sites only the current one.
	    				if ( (isSystem && existingRepositories.contains(filenameParts[1])) || (!isSystem && filenameParts[1].equals(activeSite().referenceKey())))
		    			{
		    				this.repositoryMergeFiles.add(aFile);
		    			}
    				}
    				catch (NumberFormatException e)
    				{
    					// do nothing except catch 
    				}
    			}
			}
    		
    		// newest files first, based on lastModified
    		Collections.sort(this.repositoryMergeFiles,
    				new Comparator<File>()
    				{
    					public boolean equals(Object obj)
						{
							return (obj instanceof File) && this.equals(obj);							
						}

						// Sorts by lastModified in descending order, so the newer of two files
						// compares as smaller and comes first. For example, modification times 200
						// and 100 give -1 for (200, 100). Equal times give 0, and because
						// Collections.sort is stable those files keep their scan order.
						public int compare(File first, File second)
						{
							
							int ret = 0;
							
							if (first.lastModified() < second.lastModified())
							{
								ret = 1;
							}
							else if (first.lastModified() > second.lastModified())
							{	
								ret = -1;							
							}
							else
							{
								ret = 0;
							}
							
							return ret;
						}
    				});
        }
        
        return this.repositoryMergeFiles;
    }
    
    
    /*
     * This returns false if there have not been any backup files found in the system
     */
    public boolean hasRepositoryBackupFiles()
    {
    	return (repositoryBackupFiles().size() > 0);
    }
    
    /**
     * Works in two steps: it first picks the backup directories, then adds each file directly
     * inside them whose name ends in ".zip". Subdirectories are not searched.
     */
    public List<File> repositoryBackupFiles()
    {
        if (this.repositoryBackupFiles == null)
        {
            this.repositoryBackupFiles = new ArrayList<File>();
            
            // using repositoryBackupDirs since backup files reside within subdirs of the global backups dir
            // keyed on site refkey.  If current site is a domain, walk the backups dirs of all existing
            // repositories.  If current site is a repository, only walk the dir named the same as that site's refkey.
            ArrayList<File> repositoryBackupDirs = new ArrayList<File>();
    		
    		// The system site accepts every subdirectory of the backups directory whose name is an
    		// existing repository refkey. Other sites look only at the subdirectory named after
    		// their own refkey.
    		if (this.isSystem())
    		{
    			for (File aRepositoryBackupDir : Application.appInstance().backupsDirectory().listFiles())
    			{
    				if (existingRepositories.contains(aRepositoryBackupDir.getName()) && aRepositoryBackupDir.exists() && aRepositoryBackupDir.isDirectory()) {
    					repositoryBackupDirs.add(aRepositoryBackupDir);
    				}
    			}
    		}
    		else 
    		{
            	File aRepositoryBackupDir = new File(Application.appInstance().backupsDirectory(), this.activeSite().referenceKey());
            	
            	if (aRepositoryBackupDir.exists() && aRepositoryBackupDir.isDirectory()) {
            		repositoryBackupDirs.add(aRepositoryBackupDir);
            	}
            }

    		for (File aRepositoryBackupDir : repositoryBackupDirs)
    		{
            	for (File aRepositoryBackupFile : aRepositoryBackupDir.listFiles())
        		{
        			// The ".zip" check is case-sensitive, so "b.ZIP" is left out.
        			if (aRepositoryBackupFile.getName().endsWith(ZIP_FILE_EXT))
        			{
        				this.repositoryBackupFiles.add(aRepositoryBackupFile);
        			}
        		}
            }

        }
        
        return this.repositoryBackupFiles;
    }
    
    // These methods are needed for the WebObjects data binding muck
    // to work on the user guid select list.
    public String getNewGuid()
    {
    	// Returns an empty string when no row is bound, so the select binding never receives null.
    	String ret = "";
    	
    	if (replaceUser != null)
    	{
    		ret = replaceUser.getNewGuid();
    		
    	}
    	 return ret;
    }
    
   /**
    * The select list passes back the chosen ReplaceUser. Names starting with "*" come from the
    * admin rows built in createReplacementUserList. For those, the stored new guid gets a "*"
    * prefix unless the guid already has one. For example, choosing "* First Last (login)" with
    * guid "X1" stores "*X1", while a plain export user with guid "X1" stores "X1".
    */
   public void setNewGuid(Object o)
   {
	   if (o != null && (o instanceof ReplaceUser))
	   {
		   ReplaceUser ru = (ReplaceUser) o;
		   
		   if (ru.getName().startsWith("*") && ru.getGuid() != null && !ru.getGuid().startsWith("*"))
		   {
			   this.replaceUser.setNewGuid("*" + ((ReplaceUser) o).getGuid());
		   }
		   else
		   {
			   this.replaceUser.setNewGuid(((ReplaceUser) o).getGuid());
		   }
		   if (logger.isDebugEnabled())
		   {
			   logger.debug("NEW GUID = " + this.replaceUser.getNewGuid());
		   }
	   }
   }
   
   /**
    * Returns an empty string when no option row is bound.
    */
   public String getUserName()
   {
	   String ret = "";
	   
	   if ( userItem != null) 
	   {
		   ret = userItem.getName();
	   }
	   
	   return ret;
   }
   
   /**
    * Switches off every panel, including the intro and the clone-or-merge choice. Each action that
    * moves the flow calls this first, so only the panels it switches on afterwards are visible.
    */
   private void resetFlow()
	{
		this.showFileSummary = false;
		this.showIntro = false;
		this.showChannelModify = false;
		this.showMessage = false;
		this.showRepositoryModify = false;
		this.showUserChange = false;
		this.showMergeOptions = false;
		this.showCloneOrMerge = false;
	}
    
    public boolean isSystem()
    {
        return super.isSystemSite();
    }
    
    public String fileName()
    {
        return this.fileName;
    }
    
    /**
     * Keeps only the file-name part of what the browser sent, so a full client path becomes a bare
     * name. preferredFilePath then joins that name to the session temp directory.
     */
    public void setFileName(String fileName)
    {
        this.fileName = CVAbstractFileManager.fileNameFromPathAndFileName(fileName);
    }
    
    /**
     * On an IOException it returns an empty string and records the failure, so the next
     * fileSummary shows the IO error page instead of going on.
     */
    public String preferredFilePath()
    {
        String preferredFilePath;
        
        try
        {
            File preferredFile = new File(this.cvSession().sessionTempDirectory(), this.fileName);
            preferredFilePath = preferredFile.getAbsolutePath();
        }
        catch (IOException ioe)
        {
            logger.error(ioe, ioe);
            this.uploadFailureException = new CVIOException(ioe);
            preferredFilePath = "";
        }
        
        return preferredFilePath;
    }
    
    public String filePath()
    {
        return this.filePath;
    }
    
    /**
     * Accepts the uploaded path only if it lies inside the session temp directory. Any other path
     * is logged and leaves filePath and importFile as they were, which is null after awake, so
     * isValid then reports that no file was uploaded.
     */
    public void setFilePath(String actualFilePath)
    {
        if (actualFilePath != null)
        {
            File candidate = new File(actualFilePath);
            
            if (this.isInSessionTempDirectory(candidate))
            {
                this.filePath = actualFilePath;
                this.importFile = candidate;
            }
            else
            {
                logger.warn("Ignoring import file outside of the session temp directory: " + actualFilePath);
            }
        }
    }
    
    /**
     * Compares canonical paths, so ".." parts and links are resolved before the check. The base is
     * the canonical form of the temp directory, and a separator is appended so only real children
     * match. For example, with base "/tmp/s1", "/tmp/s1/a.zip" passes, while "/tmp/s10/a.zip" and
     * "/tmp/s1" itself do not.
     */
    private boolean isInSessionTempDirectory(File file)
    {
        try
        {
            String basePath = new File(this.cvSession().sessionTempDirectory(), ".").getCanonicalPath();
            String filePathCanonical = file.getCanonicalPath();
            
            return filePathCanonical.startsWith(basePath + File.separator);
        }
        catch (IOException ioe)
        {
            logger.error(ioe, ioe);
            this.uploadFailureException = new CVIOException(ioe);
            return false;
        }
    }
    
    public String mimeType()
    {
        return mimeType;
    }
    
    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }
    
    /**
     * True when the chosen source, of the three checked by isValid, failed.
     */
    public boolean showPageError()
    {
        return (this.showNoMergeFileError() ||
        		this.showNoBackupFileError() ||
        		this.showNoUploadFileError());
    }
    
    public boolean showNoMergeFileError()
    {
        return (this.useRepositoryMergeFile && !this.hasMergeFile);
    }
    
    public boolean showNoBackupFileError()
    {
        return (this.useRepositoryBackupFile && !this.hasBackupFile);
    }

    public boolean showNoUploadFileError()
    {
        return (this.useUploadFile && !this.hasUploadFile);
    }

    /**
     * Resets the three flags and then checks only the first chosen source, in the order merge,
     * backup, upload. A merge or backup file must be selected and still exist. An upload must
     * exist and its name must end in ".zip", which is case-sensitive, so "data.ZIP" gets the
     * wrong-file message.
     */
    public boolean isValid()
    {
        this.hasMergeFile = true;
        this.hasBackupFile = true;
        this.hasUploadFile = true;
        
        if (useRepositoryMergeFile)
        {
        	if ( repositoryMergeFileSelected == null || ( repositoryMergeFileSelected != null && !repositoryMergeFileSelected.exists()) )
            {
            	hasMergeFile = false;
            	this.fileErrorMessage = "IMPORTDATA_NOFILE_ERRORLABEL";
            }
        }
        else if (useRepositoryBackupFile)
        {
        	if ( repositoryBackupFileSelected == null || ( repositoryBackupFileSelected != null && !repositoryBackupFileSelected.exists()) )
            {
            	hasBackupFile = false;
            	this.fileErrorMessage = "IMPORTDATA_NOFILE_ERRORLABEL";
            }
        }
        else if (useUploadFile)
        {
	        if (this.importFile == null || (this.importFile != null && !this.importFile.exists()))
	        {
	            this.hasUploadFile = false;
	            this.fileErrorMessage = "IMPORTDATA_NOFILE_ERRORLABEL";
	        }
	        else if (!this.importFile.getName().endsWith(ZIP_FILE_EXT))
	        {
	            this.hasUploadFile = false;
	            this.fileErrorMessage = "IMPORTDATA_WRONGFILE_ERRORLABEL";
	        }
        }
        
        return (this.hasMergeFile && this.hasBackupFile && this.hasUploadFile);
    }
    
    
     /**
      * Reads the header into the page fields and the wrapper. fileSummary creates the wrapper
      * before calling this. "(?s)" lets the dot match line breaks, and the reluctant ".*?" stops
      * each match at the first closing tag, so every SCEXPORTINFO element is handled in turn and a
      * later one overwrites the fields.
      */
     private void parseXmlInfo()	throws CVXMLException, CVDataFormatException, NumberFormatException 
 	{
 		Pattern infoPattern = Pattern.compile("(?s)(<SCEXPORTINFO>.*?</SCEXPORTINFO>)");// "(?s: )" allows the expression to match multiple lines
 		Matcher matcher = infoPattern.matcher(this.xmlData);
 		
 		while (matcher.find())
 		{
 			// group 1 is the whole matched SCEXPORTINFO element
 			String xml = matcher.group(1);
 			
 			if (logger.isDebugEnabled())
 			{
 				logger.debug("XML = " + xml);
 			}
 			
 			if (xml != null && xml.length() > 0)
 			{
 				// take the xml string and convert it back to an XML document
 				Document doc = DOMHelper.stringToDocument(xml, true);
 				
 				if (doc != null)
 				{
 					String tempDate = DOMHelper.textForElement("//SCEXPORTINFO/DATE", doc);
 					
 					if (logger.isDebugEnabled())
 					{
 						logger.debug("Temp Date: " + tempDate);
 					}
 					
 					if (tempDate != null)
 					{
 						// DATE holds milliseconds and is formatted with the active locale. A value
 						// that is not a number throws NumberFormatException up to the catch in
 						// fileSummary, which shows the error page.
 						this.exportDate = DateTimeUtils.formatDate(new NSTimestamp(Long.parseLong(tempDate)), super.activeLocale().dateTimeFormat());
 						
 						if (logger.isDebugEnabled())
 						{
 							logger.debug("Export Date: " + this.exportDate);
 						}
 					}
 					
 					this.exportedBy = DOMHelper.textForElement("//SCEXPORTINFO/USER", doc);
 					this.sourceRepository = DOMHelper.textForElement("//SCEXPORTINFO/SOURCE_REPOSITORY_REFKEY", doc);
 					this.sourceRepositoryID = DOMHelper.textForElement("//SCEXPORTINFO/SOURCE_REPOSITORY_ID", doc);
 					this.exportType = DOMHelper.textForElement("//SCEXPORTINFO/EXPORT_TYPE", doc);
 					
 					// The comparison with "REPOSITORY" ignores case. Wrapper flags are only ever
 					// switched on here, never off.
 					if (exportType != null && exportType.equalsIgnoreCase("REPOSITORY"))
 					{
 						this.wrapper.setExportRepository(true);
 					}
 					
 					this.versionStr = DOMHelper.textForElement("//SCEXPORTINFO/VERSION", doc);
 					// For example, "1.2.3" is stored as the number 10203. The worked example is at
 					// parseVersion.
 					this.parseVersion(this.versionStr);
 					
 					
 					// Now parse the list of users that was needed for import but were NOT included so we can reassign permissions
 					NodeList l = XPathHelper.findNodesUsingExpression("//SCEXPORTINFO/WARNING/USER_NOT_INCLUDED", doc);
 					
 					// The replacement list is built only when at least one USER_NOT_INCLUDED entry
 					// exists. It is built first so that doesUserExist can also match the entries
 					// against it.
 					if (l != null && l.getLength() > 0)
 					{
 						try
 						{
							// createReplacementUserList catches its own errors, so this catch only
							// adds a log entry for anything that escapes.
							this.createReplacementUserList();
	 						
						}
						catch (Exception e)
						{
							logger.error(e, e);
						}
						
 						NSMutableArray usersToReplace = new NSMutableArray();
 						
 						for (int i = 0; i < l.getLength(); i++)
 						{
 							Node node = l.item(i);
 							ReplaceUser repUser = new ReplaceUser();
 							
 							repUser.setGuid(node.getAttributes().getNamedItem("GUID").getNodeValue());
 							repUser.setName(node.getAttributes().getNamedItem("NAME").getNodeValue());
 							
 							// A user found in the database or among the replacements is left out.
 							// Any other user is added and turns on the user-change panel. For
 							// example, three listed users of which one exists give two rows and
 							// set the flag.
 							if (doesUserExist(repUser.getGuid())) // the user exists already or is among the replacement users
 							{
 								// do nothing
 							}
 							else
 							{
 								usersToReplace.addObject(repUser);
 								this.needToShowUserChange = true;
 							}
 							if (logger.isDebugEnabled())
 							{
 								logger.debug(node.getAttributes().getNamedItem("NAME").getNodeValue());
 								logger.debug(node.getAttributes().getNamedItem("GUID").getNodeValue());
 							}
 						}
 						
 						// Replaces any earlier list, so rerunning the header parse does not pile
 						// up rows.
 						this.neededReplaceUsers = usersToReplace;
 					}
 					
 					
 					this.contentIncluded = DOMHelper.textForElement("//SCEXPORTINFO/INCLUDE_CONTENT", doc);
 					this.categoriesIncluded = DOMHelper.textForElement("//SCEXPORTINFO/INCLUDE_CATEGORIES", doc);
 					this.userGroupsIncluded = DOMHelper.textForElement("//SCEXPORTINFO/INCLUDE_USER_GROUPS", doc);
 					
 					// Each INCLUDE_* value counts only when it equals "true", ignoring case. A
 					// missing or different value leaves the wrapper flag as it was.
 					if (this.contentIncluded != null && contentIncluded.equalsIgnoreCase("true"))
 					{
 						this.wrapper.setExportContentData(true);
 					}
 					if (this.categoriesIncluded != null && this.categoriesIncluded.equalsIgnoreCase("true"))
 					{
 						this.wrapper.setExportCategories(true);
 					}
 					if (this.userGroupsIncluded != null && this.userGroupsIncluded.equalsIgnoreCase("true"))
 					{
 						this.wrapper.setExportUserGroups(true);
 					}
 					
 					
 					// Channel exports collect the selected and dependent refkeys for the duplicate
 					// checks. They also give the wrapper the guid of every channel whose HASFILES
 					// is "true".
 					if (exportType != null && exportType.equalsIgnoreCase("CHANNEL"))
 					{
 						l = XPathHelper.findNodesUsingExpression("//SCEXPORTINFO/SELECTED_CHANNELS/CHANNEL", doc);
 						
 						if (l != null && l.getLength() > 0)
 						{
 							this.selectedChannels = new NSMutableArray();
 							
 							for (int i = 0; i < l.getLength(); i++)
 							{
 								Node node = l.item(i);
 								
 								if (logger.isDebugEnabled())
 								{
 									logger.debug("CHANNEL = " + DOMHelper.textForElement("REFERENCE_KEY", node));
 								}
 								
 								this.selectedChannels.addObject(DOMHelper.textForElement("REFERENCE_KEY", node));
 								
 								String hasFiles = DOMHelper.textForElement("HASFILES", node);
 								
 								if (hasFiles != null && hasFiles.equalsIgnoreCase("true"))
 								{
 									// keep track of this so we know to pull the files for this channel over to the new repository
 									this.wrapper.addChannelWithFile(DOMHelper.textForElement("GUID", node));
 								}
 							}
 						}
 						
 						// The same XPath lookup as above, but for dependent channels. These are
 						// kept in their own list so fileSummary can treat a clash among them
 						// separately.
 						l = XPathHelper.findNodesUsingExpression("//SCEXPORTINFO/DEPENDENT_CHANNELS/CHANNEL", doc);
 						
 						if (l != null && l.getLength() > 0)
 						{
 							this.dependentChannels = new NSMutableArray();
 							
 							for (int i = 0; i < l.getLength(); i++)
 							{
 								Node node = l.item(i);
 								
 								if (logger.isDebugEnabled())
 								{
 									logger.debug("CHANNEL = " + DOMHelper.textForElement("REFERENCE_KEY", node));
 								}
 								
 								this.dependentChannels.addObject(DOMHelper.textForElement("REFERENCE_KEY", node));
 								
 								String hasFiles = DOMHelper.textForElement("HASFILES", node);
 								
 								if (hasFiles != null && hasFiles.equalsIgnoreCase("true"))
 								{
 									// keep track of this so we know to pull the files for this channel over to the new repository
 									this.wrapper.addChannelWithFile(DOMHelper.textForElement("GUID", node));
 								}
 							}
 						}
 						
 						
 						// Categories are read only for channel exports that include them. Each TAG
 						// node adds its REFERENCE_KEY.
 						if (this.categoriesIncluded != null && this.categoriesIncluded.equalsIgnoreCase("true"))
 						{
							// get a list of categories for this channel if they were included in the export
 							l = XPathHelper.findNodesUsingExpression("//SCEXPORTINFO/CATEGORIES/TAG", doc);
 							
							if (l != null && l.getLength() > 0)
							{
								this.categoriesToImport = new NSMutableArray();
								
								for (int i = 0; i < l.getLength(); i++)
								{
									Node node = l.item(i);
									
									if (logger.isDebugEnabled())
									{
										logger.debug("CATEGORY = " + DOMHelper.textForElement("REFERENCE_KEY", node));
									}
									
									this.categoriesToImport.addObject(DOMHelper.textForElement("REFERENCE_KEY", node));
								}
							}
 						}
 					} 					
 					else
 					{ 
 						// keep track of the selected channels that have file attachments
 						l = XPathHelper.findNodesUsingExpression("//SCEXPORTINFO/SELECTED_CHANNELS/CHANNEL", doc);
    					
    					// Other export types skip the refkey lists and only record the guids of
    					// selected channels that carry files.
    					if (l != null && l.getLength() > 0)
     					{
     						for (int i = 0; i < l.getLength(); i++)
     						{
     							Node node = l.item(i);
   								String hasFiles = DOMHelper.textForElement("HASFILES", node);
   								
   								if (hasFiles != null && hasFiles.equalsIgnoreCase("true"))
   								{
   									this.wrapper.addChannelWithFile(DOMHelper.textForElement("GUID", node));
   								}
    						}
     					}
     				}
 				}
 			}
 			else
 			{
 				// Reached when a matched SCEXPORTINFO group is empty. Nothing is parsed for that
 				// match.
 				if (logger.isDebugEnabled())
 				{
 					logger.debug("XML INFO DATA IS NULL");
 				}
 			}
 		}
 	}
 	
    
 
 	
 	/**
 	 * Builds the option list in two parts. When the active user is a super user, super admin or
 	 * site administrator and the admin list is not null, every USERINFORMATION row owned by site
 	 * -1 or -2 is added with a "* " name prefix. Every USERINFORMATION record in the export body
 	 * is then added. Any exception is logged and leaves replacementUsers as it was before.
 	 */
 	private void createReplacementUserList()
 	{		
 		try
 		{
 			NSMutableArray users = new NSMutableArray();
 			
 			
 			if (activeUser().isSuperUser() || activeUser().isSuperAdmin() || activeUser().isSiteAdministrator())
 			{
	            // Add all system admins to the available replacement list. 
				// we need to check for site administrators in the current domain
	            NSArray adminUsers = UserInformation.adminUsersForDomain(this.cvSession().defaultEditingContext(), this.activeSite());
	            
	            if (adminUsers != null)
	            {
	            	// If we're dealing with system site ids ( < 0) we have to hard code the who is a super admin or super user.  We can't pull this information by querying the user
	            	String sql = "SELECT * FROM USERINFORMATION WHERE OWNERSITEID = '-1' or OWNERSITEID = '-2' ";
              
		            // A raw SQL query through the "Content" model. Each row comes back as a
		            // dictionary keyed by column name.
		            NSArray array = EOUtilities.rawRowsForSQL(cvSession().defaultEditingContext(), "Content", sql, null);
                
		            if (array != null && array.count() > 0)
		            {
		            	for (int index = 0; index < array.count(); index ++)
		                {
		                    NSDictionary dict = (NSDictionary) array.objectAtIndex(index);
		                    
		                    // The admin name takes the form "* FIRST LAST (LOGIN)". The leading
		                    // "*" is what setNewGuid looks for.
		                    String name = "* " + (String) dict.objectForKey("FIRSTNAME");
		                    name += " " + (String) dict.objectForKey("LASTNAME");
		                    name+= " (" + (String) dict.objectForKey("LOGIN") + ")";
		                    
		                    String guid = (String) dict.objectForKey("RECORDID");
		                    
		                    ReplaceUser newUser = new ReplaceUser();
		                    newUser.setName(name);
		                    
		                    // need to fix up any guid's that have 192-168-1-23 exciseted from their id.
		                    if (guid != null)
		                    {
		                    	// The caller only tests whether the text appears anywhere.
		                    	// fixOldStyleGuid then changes the guid only when the prefix with
		                    	// its dash starts within the first two characters.
		                    	if (guid.indexOf("192-168-1-23") > -1)
		                    	{
		                    		// only changing the guid if it's in an old style format.  we don't want to accidently
		                    		// change a new style format guid
		                    		guid = fixOldStyleGuid(guid);
		                    	}
		                    }
		                    
		                    newUser.setGuid(guid);
		                    users.addObject(newUser);
		                }
		            }
	            }
 			}
            
	        // strip off the master info header
	        String xmlRecords = this.xmlData.substring(this.xmlData.indexOf("</SCEXPORTINFO>") + 15);
	        String recordPath = "//SCEXPORTRECORD[@table='USERINFORMATION']";
	        // Group 1 is the single-quoted table attribute and group 2 the record's inner XML. The
	        // pattern has no (?s) flag, so the dot does not match a line break and a record must
	        // lie on a single line to match.
	        String recordPatternText = "<SCEXPORTRECORD.*?table='(.*?)'.*?>(.*?)</SCEXPORTRECORD>";
	        recordPattern = Pattern.compile(recordPatternText);	// can specify flags in the pattern itself as with this: "(?s<...>)"
	        Matcher matcher = recordPattern.matcher(xmlRecords);
	        int counter = 0;
	        matcher.reset();
	        String type = "";
	        boolean foundUserInfo = false;
	        
	        while (matcher.find())
	        {
	        	type = matcher.group(1);
	        	// Records are read as one group. Once a USERINFORMATION record has been seen, the
	        	// first record of any other table ends the scan. For example, with tables in the
	        	// order TAG, USERINFORMATION, USERINFORMATION, SITE, two users are read and the
	        	// scan stops at SITE.
	        	if ( type != null && type.equals("USERINFORMATION") )
	        	{
	        		foundUserInfo = true;
	            	// group 2 is the xml of the SCEXPORTRECORD element
	            	String xml = matcher.group(2);
	            	if ( logger.isDebugEnabled() )
	            	{
	            		logger.debug(counter++ + " XML = " + xml);
	            	}
	            	
	            	if (xml != null && xml.length() > 0)
	            	{
	            		// take the xml string and convert it back to an XML document
	            		Document userDoc = DOMHelper.stringToDocument("<TT>" + xml + "</TT>", true);
	            		if (logger.isDebugEnabled())
	            		{
	                        logger.debug( DOMHelper.textForElement("//SCEXPORTCOLUMN[@name='LASTNAME']/SCEXPORTVALUE", userDoc)); 
	            		}
	            		String lastname = DOMHelper.textForElement("//SCEXPORTCOLUMN[@name='LASTNAME']/SCEXPORTVALUE", userDoc);
 						String firstname = DOMHelper.textForElement("//SCEXPORTCOLUMN[@name='FIRSTNAME']/SCEXPORTVALUE", userDoc);
 						String login  = DOMHelper.textForElement("//SCEXPORTCOLUMN[@name='LOGIN']/SCEXPORTVALUE", userDoc);
 						String guid  = DOMHelper.textForElement("//SCEXPORTCOLUMN[@name='RECORDID']/SCEXPORTVALUE", userDoc);
 						
 						ReplaceUser user = new ReplaceUser();
 						
 						// Export users get the name "FIRST LAST (LOGIN)" without the "*" marker.
 						user.setName(firstname + " " + lastname +" (" + login + ")");
 						
	                    // need to fix up any guid's that have 192-168-1-23 exciseted from their id.
 						if (guid != null)
	                    {
	                    	if (guid.indexOf("192-168-1-23") > -1)
	                    	{
	                    		// only changing the guid if it's in an old style format.  we don't want to accidently
	                    		// change a new style format guid
	                    		guid = fixOldStyleGuid(guid);
	                    	}
	                    }
	                    
 						user.setGuid(guid);
 						users.addObject(user);
 							
	            	}
	        	}
	        	else if (foundUserInfo)
	        	{
	        		if (logger.isDebugEnabled())
	            	{
	            		logger.debug("Out of UserInfo's. Exiting...");
	            	}
	        		break;
	        	}
	        }
            
            // Assigned only after the whole scan succeeds, so a failure part way through keeps the
            // previous list.
            this.replacementUsers = users;
 		}
 		catch (Exception e)
 		{
 			logger.error("Exception", e);
 		}
 		
 		if (logger.isDebugEnabled())
 		{
 			logger.debug("Returning");
 		}
	}
 	
 	/**
 	 * Changes the guid only when "192-168-1-23-" starts at index 0 or 1. The first 13 characters,
 	 * which is the length of that prefix, are replaced by "192168123", and each "--" in the rest
 	 * is collapsed to "-". For example, "192-168-1-23-ab--cd" becomes "192168123ab-cd". Any other
 	 * guid, including null, is returned unchanged.
 	 */
 	public String fixOldStyleGuid(String guid)
 	{
 		// need to fix up any guid's that have 192-168-1-23 exciseted from their id.
 		if (guid != null)
    	{
        	// only adding to the guid if the 192-168-1-23 eliminated string occurred within the first 2 chars
        	if (guid.indexOf("192-168-1-23-") > -1 && guid.indexOf("192-168-1-23-") < 2)
        	{
        		guid = "192168123" + guid.substring(13, guid.length()).replace("--", "-");
        		
        		if (logger.isDebugEnabled())
        		{
        			logger.debug("Fixed the GUID - " + guid);
        		}
            }
    	}
 		
 		return guid;
 	}
 	
 	/**
 	 * Returns true when the guid names a user in the database or matches a replacement user. Super
 	 * admin, super user and super support users found in the database are recorded once in
 	 * hiddenSuperUserMatches, so fixUserAction can map them to themselves. A database lookup error
 	 * moves on to the search of the replacement list, and any other error is logged and returns
 	 * the result found so far.
 	 */
 	private boolean doesUserExist(String guid)
	{
 		boolean ret = false;
 		
 		 try
	       {
	    	try
	    	{
	       	UserInformation user = (UserInformation) AbstractEO.objectForID(cvSession().defaultEditingContext(), UserInformation.eoEntityName(), guid);
	       	
	       	// An ordinary user in the database counts as existing. The search below still runs,
	       	// but it can only confirm that result.
	       	if ( user != null &&
	       			(!user.isSuperAdmin() && !user.isSuperUser() && !user.isSuperSupport()) )
	       	{
	       		ret = true;
	       	}
	       	else if (user != null)
	       	{
	       		// need to store this, cause we don't want to allow these users to be mapped for permission
	       		if (!this.hiddenSuperUserMatches.containsObject(guid))
	       		{
	       			this.hiddenSuperUserMatches.addObject(guid);
	       		}
	       		
	       		ret = true;
	       		return ret;
	       	}
	    	} catch (CVDatabaseException e)
	    	{
	    		// fall through to the replacement users below
	    	}
	    	
	       	// A linear search of the replacement list, comparing each guid with equals.
	       	for (int y = 0; y < this.replacementUsers.count(); y++)
	       	{
	       		ReplaceUser use = (ReplaceUser) this.replacementUsers.objectAtIndex(y);
	       		if (guid.equals(use.getGuid()))
	       		{
	       			ret = true;
	       			break;
	       		}
	       	}
	       } catch (Exception e)
	       {
	    	   logger.error(e, e);
	       }
		
		return ret;
	}
 	
    
    /**
     * Asks for just the one column and returns the set of its values. When the query returns no
     * rows, the result is null rather than an empty set, so callers receive null in that case.
     */
    private NSMutableSet createSetForSql(String sql, String key)
    {
    	NSArray results = EOUtilities.rawRowsForSQL(this.defaultEditingContext(), "Content", sql, new NSArray(key));
    	NSMutableSet set = null;

    	if (results != null && results.count() > 0)
    	{
	    	set = new NSMutableSet();
	    	Enumeration e = results.objectEnumerator();
	    	
	    	while (e.hasMoreElements())
	    	{
	    		NSDictionary dict = (NSDictionary) e.nextElement();
	    		if (dict != null)
	    		{
	    			set.addObject((String)dict.objectForKey(key));
	    		}
	    	}
    	}
    	
    	return set;
    }
    
    public NSSet getCurrentUserGroupsRefKeys()
    {
    	// Finds the active site's top-level tags, those with no parent, whose lookup code has
    	// system value SECURITYTAG. The category query below differs only in the system value,
    	// which there is "subjecttag".
    	String sql = "select REFERENCEKEY from TAG where PARENTID is null and OWNERSITEID='" + super.activeSite().guid() + "' and LOOKUPCODEID in (select RECORDID from LOOKUPCODE where SYSTEMVALUE='" + "SECURITYTAG" + "')";
    	return createSetForSql(sql, "REFERENCEKEY");    	
    }
    
    public NSSet getCurrentCategoriesRefKeys()
    {
    	String sql = "select REFERENCEKEY from TAG where PARENTID is null and OWNERSITEID='" + super.activeSite().guid() + "' and LOOKUPCODEID in (select RECORDID from LOOKUPCODE where SYSTEMVALUE='" + "subjecttag" + "')";
    	return createSetForSql(sql, "REFERENCEKEY");
    }

	/**
	 * Builds the set of guids the import is told to exclude. It unions the record ids of five
	 * reference tables, the system channels and three fixed ids. fileSummary asks for it only when
	 * clone is on.
	 */
	public NSMutableSet createExcludeSet()
	{
    	NSMutableSet result = null;
    	String sql = "SELECT RECORDID FROM LOCALE";
    	result = createSetForSql(sql, "RECORDID");
    			
    	sql = "SELECT RECORDID FROM LOOKUPCODE";
    	result.unionSet(createSetForSql(sql, "RECORDID"));
    			
    	sql = "SELECT RECORDID FROM LOOKUPCATEGORY";
    	result.unionSet(createSetForSql(sql, "RECORDID"));
    			
    	sql = "SELECT RECORDID FROM PRIVILEGE";
    	result.unionSet(createSetForSql(sql, "RECORDID"));
    			
    	sql = "SELECT RECORDID FROM SECUREDACTIVITY";
    	result.unionSet(createSetForSql(sql, "RECORDID"));
    	
    	try
    	{
	    	NSArray systemchannels = ContentChannel.systemChannels(this.defaultEditingContext());
	    			
	    	if (systemchannels != null)
	    	{
	    		Enumeration e = systemchannels.objectEnumerator();
	    				
				while (e.hasMoreElements())
				{
					ContentChannel contentChannel = (ContentChannel) e.nextElement();
					// The guids of the system channels are added as well, so those channels are
					// not replaced.
					result.addObject(contentChannel.guid());
				}
	    	}
    	} catch (CVDatabaseException e)
    		{
    			logger.error(e, e);
    		}
	    			
	    // we might be importing a repository into another repository
	    result.addObject("-1");
	    // referenced data lists are imported from the system repo
	    result.addObject("-5");
	    // exclude the refkey channel
	    result.addObject("1921681235663a2-ed25809901-7f5d");
    	
    	return result;
	}
	// Returns a set of guids for all the datalist records in the system site.  we don't 
	// want to replace these but rather link to them when a site is exported
	public NSMutableSet getSystemDataListGuids()
	{
		// Returns null when the system site owns no data lists, in line with createSetForSql.
		String sql = "SELECT RECORDID FROM DATALIST WHERE OWNERSITEID = '-1' ";
		
		return createSetForSql(sql, "RECORDID");
	}
	/**
	 * Every locale id, passed to the wrapper as localeListIds. The result is null when the table
	 * has no rows.
	 */
	public NSMutableSet getLocaleListGuids()
	{
		String sql = "SELECT RECORDID FROM LOCALE  ";
		
		return createSetForSql(sql, "RECORDID");
	}
    
    
    /**
     * Returns null in most paths, so the same page is redisplayed with new panel flags. It returns
     * a different page only for the IO error page, the merge page or the error page.
     */
    public WOComponent fileSummary()
    {
        WOComponent nextPage = null;

        // An earlier upload path failure deletes whatever was uploaded and shows the IO error
        // page, which links back to this page.
        if (this.uploadFailureException != null)
        {
            if (this.importFile != null && !this.importFile.delete())
            {
                logger.warn("Unable to remove invalid upload file: " + this.importFile.getAbsolutePath());
            }
            
            nextPage = super.detailedErrorPage(this,
                                               super.getLocalizedResource("REPOSITORYMERGE_ERROR_BACK_LINK"),
                                               super.getLocalizedResource("REPOSITORYMERGE_IO_ERROR_TITLE"),
                                               super.getLocalizedResource("REPOSITORYMERGE_IO_ERROR_MESSAGE"));
        }
        else if (this.isValid())
        {
        	// A new wrapper is made on each call and carries the session's mail settings and the
        	// ADMIN_EMAIL config value. Values that earlier actions stored on the previous wrapper
        	// are therefore not kept.
        	this.wrapper = new ImportDataWrapper(cvSession().smtpServer(), 
            		cvSession().useSmtpAuthentication(),
       		        cvSession().smtpUserName(), 
       		        cvSession().smtpPassword(), 
       		        cvSession().getConfigParameter("ADMIN_EMAIL")
       		        );
         		
 			// The current clone and merge choices, the system data list and locale ids, and the
 			// acting user and site are recorded before the source type is known.
 			this.wrapper.setClone(clone);
 			this.wrapper.setMerge(merge);
 			this.wrapper.systemDataListIds = getSystemDataListGuids();
 			this.wrapper.localeListIds = getLocaleListGuids();

 			this.wrapper.setCurrentName(super.activeUser().fullName());
 			this.wrapper.setCurrentUserID(super.activeUser().guid());
 			this.wrapper.setCurrentRepositoryGUID(super.activeSite().guid());

        	// A merge file is not unzipped here. It goes straight to the RepositoryMerge page with
        	// the source refkey, which is the active site's refkey outside the system site and the
        	// refkey taken from the file name inside it.
        	if (this.useRepositoryMergeFile)
        	{       		
        		RepositoryMerge repMerge = (RepositoryMerge) this.pageWithName("RepositoryMerge");
        		
        		if (!this.isSystem())
        		{
        			this.sourceRepository = this.activeSite().referenceKey(); 
        			this.sourceRepositoryName = this.activeSite().name(this.activeLocale());
        		}
        		else
        		{
	        		// extract the repository refkey from this file
	        		sourceRepository = this.getRepositoryMergeFileSelectedReferenceKey();
        		}
        		
        		try
        		{
        			// If no site matches the refkey, the name lookup fails and the catch below
        			// shows the error page.
        			repMerge.readPreviousFiles(this.repositoryMergeFileSelected, sourceRepository, Site.parentSiteWithRefKey(this.defaultEditingContext(), sourceRepository).name(this.activeLocale()));
       			 	nextPage = repMerge;
        		}
        		catch (Exception e)
        		{
        			logger.error("Could not get site for refkey " + sourceRepository, e);
        			nextPage = this.errorPage();
        		}        		

        	}
        	else
            {
                ExportFileInputStream exportInput = null;
                
            	try
                {
                    FileInputStream fis;
                    
                    // Each import unzips into a new unique directory. The same directory is given
                    // to the wrapper so the import thread reads from it.
                    this.rootDir = Application.appInstance().createUniqueDirectoryInAppInstanceTempDirectory();

                    if ( useRepositoryBackupFile )
                    {
                    	CVIOUtils.unzip(this.repositoryBackupFileSelected, this.rootDir, false);
                    }
                    else
                    {
                    	CVIOUtils.unzip(this.importFile, this.rootDir, false);                    	
                    }
                    
                    // A zip with head.txt is the newer layout. Without it the header is read from
                    // export.data, and the export is marked old style for the import.
                    File headFile = new File(this.rootDir, "head.txt");
                                                                   
                    if (!headFile.exists())
                    {
                        this.isOldStyleExport = true;
                    	headFile = new File(this.rootDir, "export.data");
                    }
                    else
                    {
                    	this.isOldStyleExport = false;
                    }
                    this.wrapper.isOldStyleExport = this.isOldStyleExport;
                    
                    this.wrapper.setImportDir(this.rootDir);

                    fis = new FileInputStream(headFile);
                    exportInput = new ExportFileInputStream(fis);
                    
                    // When readInfoHeader returns null, no header is parsed and the wrapper keeps
                    // its defaults.
                    this.xmlData = exportInput.readInfoHeader();

                    if ( this.xmlData != null )
                    {
                        // call the parser
                        this.parseXmlInfo();

                         if (logger.isDebugEnabled())
                		 {
                    	    logger.debug("TT he newresository " + wrapper.getNewRepositoryRefKey());
                		 }
                         
                         // The source refkey becomes the default target refkey. Later actions may
                         // replace it.
                         wrapper.setNewRepositoryRefKey(this.sourceRepository);
                         
                	     if (logger.isDebugEnabled())
                	     {                    	
                    	      logger.debug("parsed xml info.  FREE MEMORY = " + Runtime.getRuntime().freeMemory());
                    	      logger.debug("sourceRepository " + this.sourceRepository + "activeSite().referenceKey() " + this.activeSite().referenceKey());
                	     }
                        
                        // When a site other than the system site imports another repository's
                        // export, the wrapper is told to swap that site's refkey and guid for the
                        // active site's. Otherwise, channel exports that carry categories or user
                        // groups get the existing refkeys to compare against, and clone mode gets
                        // the exclude set.
                        if ( !this.sourceRepository.equals(this.activeSite().referenceKey()) && !this.isSystem())
                        {
                        	wrapper.replaceSiteRefkeyInImport = this.activeSite().referenceKey();
                        	wrapper.replaceSiteGuidInImport = this.activeSite().guid();
                        }
                        else 
                        {
                        	if ( !this.wrapper.getExportRepository())
                        	{
	                        	if ( this.wrapper.getExportCategories() )
	                        	{
	                        		// get a list of the existing categories for the site we are importing to
	                        		this.wrapper.setExistingCategoriesRefKeys(this.getCurrentCategoriesRefKeys());
	                        	}
	                        	
	                        	if ( this.wrapper.getExportUserGroups() )
	                        	{
	                        		// get a list of existing groups for the repo we are importing to.
	                        		this.wrapper.setExistingUserGroupsRefKeys(this.getCurrentUserGroupsRefKeys());
	                        	}
                        	}
                        	
                        	if (this.clone)
                            {
                        		this.wrapper.setExcludeSet(this.createExcludeSet());
                            }
                        	if (logger.isDebugEnabled())
                            {                    	
                         	    logger.debug("Setting sourceRepository id " + this.sourceRepositoryID );
                            }
                	    }
                        this.wrapper.setSourceRepositoryGUID(this.sourceRepositoryID);
                        
                    }// end null check not null for xmldata
                    else
                    {
                    	if (logger.isDebugEnabled())
                    	{
                    		logger.debug("XML DATA IS NULL");
                    	}
                    }
                }
                catch (Exception e)
                {
                	logger.error("Failed unzipping", e);
                    nextPage = this.errorPage();
                }
                finally
                {
                    // Runs whether or not the import worked. It closes the header stream and
                    // deletes the uploaded zip, while the unzipped copy in rootDir stays for the
                    // import thread.
                    if (exportInput != null)
                    {
                        exportInput.close();
                    }

                    if (this.importFile != null && !this.importFile.delete())
                    {
                        logger.warn("Unable to delete uploaded repository import file: " + this.importFile.getAbsolutePath());
                    }     
                }
                
                // A repository export under clone mode may clone only if its source refkey is an
                // existing repository or the wrapper holds a non-empty site guid swap. Without
                // either, it falls back to a plain restore with clone off. Otherwise the
                // clone-or-merge choice is shown, after the user-change panel when that is needed.
                if (this.wrapper.getExportRepository())
                {
                	if (this.clone)
                    {
                    	if (logger.isDebugEnabled()) {logger.debug("Existing repositories" + this.existingRepositories );}
                		if (!this.existingRepositories.containsObject(this.sourceRepository) && this.wrapper.replaceSiteGuidInImport.equals(""))
                		{
                			// we can't have a clone if there were no duplicates found and we are importing an exported repository
							this.clone = false;
	                		this.wrapper.setClone(false);
	                		this.resetFlow();
	                		
	                		 if (this.needToShowUserChange)
	                		 {
	                			 this.showUserChange = true;
	                		 }
	                		 else
	                		 {
	                			 this.showFileSummary = true;
	                		 }
                		}
                		else
                		{
                			this.resetFlow();
                			this.clone  = true;
                			this.showCloneOrMerge = true;
                			
                			if (this.needToShowUserChange)
                			{
                				this.showUserChange = true;
                			}
                		}
                    }
                    else 
                    {
                    	// With clone off, the target refkey is the active site's refkey. In the
                    	// system site it is the merge file's refkey when a merge file is selected,
                    	// and otherwise it stays the parsed source refkey.
                    	if (!this.isSystem())
                		{
                			this.sourceRepository = this.activeSite().referenceKey(); 
                			this.sourceRepositoryName = this.activeSite().name(this.activeLocale());
                		}
                		else if (this.repositoryMergeFileSelected != null)
                		{
	                		// extract the repository refkey from this file
	                		sourceRepository = this.getRepositoryMergeFileSelectedReferenceKey();
                		} 
                		if (logger.isDebugEnabled())
                		{
                			logger.debug("SetNewRepo - " + sourceRepository);
                		}
                		
                		wrapper.setNewRepositoryRefKey(this.sourceRepository);
                    	this.resetFlow();
                    	
                    	 if ( this.needToShowUserChange )
	             		 {
	             			 this.showUserChange = true;
	             		 }
	             		 else
	             		 {
	                    	this.showFileSummary = true;
	             		 }
                    }
                }// end repository 
                else // ok , not an export repo, but hey, we still need to check for duplicates
                {
                	// The system site refuses channel imports and shows only a message.
                	if (super.isSystemSite())
                	{
                		if (logger.isDebugEnabled())
                		{
                			logger.debug("CAN'T IMPORT CHANNELS IN THE SYSTEM SITE");
                		}
                		
                		this.importMessage = super.getLocalizedResource("IMPORTDATA_CANT_IMPORT_CHANNEL_IN_SYSTEMSITE");
						
 	        			this.resetFlow();
 	                	this.showMessage = true;
                	}
                	else  // we aren't in the system site so we are ok
                    {
                		// Duplicate refkeys lead to one of three outcomes. Exports that include
                		// content are refused. Clashes among dependent channels are refused.
                		// Clashes among only the selected channels open the panel where the user
                		// picks new refkeys.
                		boolean hasDuplicates = this.channelHasDuplicateRefeKeys();
                        if (logger.isDebugEnabled())
                        {
                        	logger.debug("hasDuplicates = " + hasDuplicates);
                        }
                        	                        
                        if (hasDuplicates)
                        {
                        	// if there are duplicate refkeys for channels and the import includes content
	                        // we will disallow the import to continue.
                        	if (this.wrapper.getExportContentData())
                        	{
                        		if (logger.isDebugEnabled())
                        		{
                        			logger.debug("wrapper.getExportContentData() = " + wrapper.getExportContentData());
                        		}
                        		
                        		this.importMessage = super.getLocalizedResource("IMPORTDATA_CANT_IMPORT_CHANNEL_WITH_DUPS");

	                        	this.resetFlow();
	                        	this.showMessage = true;
                        	}
                        	else if (this.dependentChannelsDuplicates.count() > 0)
                        	{
                        		if (logger.isDebugEnabled())
                        		{
                        			logger.debug("Dependent Channels Error");
                        		}
                        		
                        		this.importMessage = super.getLocalizedResource("IMPORTDATA_CANT_IMPORT_CHANNEL_WITH_DEPENDENT_DUPS");

	                        	this.resetFlow();
	                        	this.showMessage = true;
                        	}
                        	else
                        	{
                        		if (logger.isDebugEnabled())
                        		{
                        			logger.debug("Modifying Channel Names");
                        		}
                        		
    	                         // Show the channel modification page
    	                        this.importMessage = super.getLocalizedResource("IMPORTDATA_CHANGE_REFKEY");
    	                        
    	                        this.resetFlow();
	                        	this.showChannelModify = true;
                        	}
                        }
                        else // we are not dealing with a repository import and have no dups not even in dependant channels so proceed
                        {	
                        	// With no clashes the flow goes straight to the user change, or to the
                        	// summary when no user needs replacing.
                        	this.resetFlow();
                        	
                        	 if ( this.needToShowUserChange )
	             		     {
	             			   this.showUserChange = true;
	             		     }
	             		     else
	             		     {
	             		    	this.showFileSummary = true;
	             		     }
                        }
                    }
                	
                }// end not an export repo else condition
            }// end ! merge/backup check
        } // end valid if fork
        
        return nextPage;
    }
    
    /**
     * The entered value is formatted as a reference key and stored under the duplicate being
     * edited. A later edit of the same row overwrites the earlier value.
     */
    public void setDupReplace(String val)
	{	 
		 	// save the new value temporarily into dupReplace dictionary keyed by refkey.
		 	dupDict.setObjectForKey(StringUtils.formatReferenceKey(val), this.dupChannel);
	}
	 
    public String getDupReplace()
	{
		    //  get the new value temporarily for a new refkey the user has selected for a channel
		 	return (String)this.dupDict.objectForKey(this.dupChannel);
	}
	 
    /**
     * Shows the replacement chosen for the channel in the current repetition row, or null if none
     * has been chosen.
     */
    public String replacedValueDisplay()
	{
		return (String)this.dupDict.objectForKey(this.channel);
	}
	 
   /**
    * Compares exported channel refkeys with those of the active site; repository exports always
    * return false. The duplicate lists are cleared first, so a second call on the same page does
    * not repeat entries.
    */
   private boolean channelHasDuplicateRefeKeys()
   {
	    
	     boolean result = false;
	     this.regularChannelsDuplicates.removeAllObjects();
	     this.dependentChannelsDuplicates.removeAllObjects();
	     
	    // only channel imports are checked for duplicate channel refkeys
	    if ( !wrapper.getExportRepository() )
	    {
	    
	    	if (this.selectedChannels != null) 
	    	{
	    		Enumeration e = this.selectedChannels.objectEnumerator();
					
			while (e.hasMoreElements())
			{
				String cc = (String) e.nextElement();
					
				// collect selected channel refkeys that already exist in this repository
				if (this.exisitingChannelRefKeys.containsObject(cc))
				{
					this.regularChannelsDuplicates.addObject(cc);
				}
			}
	    	}
	    	
	    	if (this.dependentChannels != null)
	    	{
	    		Enumeration e = this.dependentChannels.objectEnumerator();
	    			
	    		while (e.hasMoreElements())
	    		{
	    			String cc = (String) e.nextElement();
	    			
    	        	// collect dependent channel refkeys that already exist in this repository
    	        	if (this.exisitingChannelRefKeys.containsObject(cc))
    			    {  	        		
    			    	this.dependentChannelsDuplicates.addObject(cc);
    			    }
    			}
	    	}
	    	
    		result = this.regularChannelsDuplicates.count() > 0 || this.dependentChannelsDuplicates.count() > 0 ;
	    }// end if not repository 	     
	   return result;
   }

   
   /**
    * True for the current row when its replacement was rejected in the last fixChannelAction
    * because it already exists.
    */
   public boolean showChangeRefKeyMessage()
   {
	   return (this.validationDups != null && this.validationDups.containsObject(this.getDupReplace()));
   }
   
    // new variables for repository refkey change
  public boolean dupError = false;
  public String dupErrorMessage = null;
  public NSMutableArray validationDups = null;
  public String channelValidationErrorMessage = "IMPORTDATA_DUPERROR_MESSAGE";
  
  /**
   * First checks that every duplicate has a replacement, then that no replacement already exists
   * in the active site. For example, two duplicates with only one value entered give the NOVALUE
   * error. On success the user-change panel comes next. Returning null redisplays this page in
   * either case.
   */
  public WOComponent fixChannelAction()
  {
	  this.dupError = false;
	  this.validationDups = new NSMutableArray();
	 
	  int dups = this.regularChannelsDuplicates.count() + this.dependentChannelsDuplicates.count();
	 
	  if (dups != this.dupDict.allValues().count())
	  {
		 this.dupError = true;
		 this.channelValidationErrorMessage = "IMPORTDATA_DUPERROR_MESSAGE_NOVALUE";
	  }
	  else
	  {
		 // Checking to make sure Channel Refkeys being assigned are not already in the system.
		  Enumeration e = this.dupDict.allValues().objectEnumerator();
		  
	      while ( e.hasMoreElements())
	      {
	    	  String newRefKey = (String)e.nextElement();
	    	
	    	  // Each clashing replacement is added to validationDups, so showChangeRefKeyMessage
	    	  // can flag that row.
	    	  if (this.exisitingChannelRefKeys.containsObject(newRefKey))
	    	  {
	    		 this.dupError = true;
	    		 this.channelValidationErrorMessage = "IMPORTDATA_DUPERROR_MESSAGE";
	    		 this.validationDups.addObject(newRefKey);
	    	  }
	        }
	  }
	  
	  if (!this.dupError)
  	  {
		// Show the user change page next
  		 this.resetFlow();
		 this.showUserChange = true;
      }
	  
	  return null;
  }
  
  
  /**
   * Fills guidReplacementMap with one entry per needed user, mapping the old guid to the chosen
   * guid. Hidden super users are then mapped to themselves. If the same guid is put twice, the
   * later entry wins. The next panel is the summary, or the clone-or-merge choice when that was
   * waiting.
   */
  public WOComponent fixUserAction()
  {
	  //  Populating the guid replacement map -- the key is the original user guid and value is the replacement guid
	  if ( this.neededReplaceUsers != null)
	  {
		  for (int y=0;y<this.neededReplaceUsers.count();y++)
		  {
			  ReplaceUser ru = (ReplaceUser)this.neededReplaceUsers.objectAtIndex(y);
			  if (logger.isDebugEnabled())
			  {
				  logger.debug(ru.getName() + " with Guid " + ru.getGuid() + " changed to " + ru.getNewGuid());
			  }
			  
			  this.guidReplacementMap.put(ru.getGuid(), ru.getNewGuid());
	      }
	  }
	 
	  if (this.hiddenSuperUserMatches != null)
	  {
		  // add these values to the hash as guid to guid.  we want to make sure we don't override 
		  // these users' permission and they should NOT be mapped to anyone else.
		  for (int y=0;y<this.hiddenSuperUserMatches.count();y++)
		  {
			  String guid = (String) this.hiddenSuperUserMatches.objectAtIndex(y);
			  
			  if (logger.isDebugEnabled())
			  {
				  logger.debug(" set to not change " + guid );
			  }
			  
			  this.guidReplacementMap.put(guid, guid);
		  }
	  }
	  
	  // showCloneOrMerge is read before resetFlow clears it, so the pending choice can be switched
	  // back on.
	  if (!this.showCloneOrMerge)
	  {
       this.resetFlow();
	   this.showFileSummary = true;
	  }
	  else
	  {
        this.resetFlow();
 	    this.showCloneOrMerge = true;
	  }

	  return null;
  }
  
 
  
  //new variables for repository refkey change
  public String repErrorMessage = "DATAIMPORT_DUPERROR_REP_REFKEY";
  public boolean showme = true;
  
    /**
     * Rejects a blank refkey, or one that matches an existing repository either as typed or in
     * upper case. For example, "repo1" is rejected when "REPO1" exists. An accepted value is
     * formatted and stored on the wrapper together with the new name.
     */
    public WOComponent fixRepositoryAction()
	{
	  this.dupError = false;

	  if (this.newRepositoryRefKey != null && !this.newRepositoryRefKey.trim().equals("")) 
	  {
		  if (this.existingRepositories.containsObject(this.newRepositoryRefKey) || this.existingRepositories.containsObject(this.newRepositoryRefKey.toUpperCase()))
		  {
			  this.dupError = true;
			  this.repErrorMessage = "DATAIMPORT_DUPERROR_REP_REFKEY";
		  }
	  }
	  else
	  {
		  this.dupError = true;
		  this.repErrorMessage = "IMPORTDATA_DUPERROR_MESSAGE_NOVALUE";
	  }
	  
	  if (!this.dupError)
  	  {
		  
		  wrapper.setNewRepositoryRefKey(StringUtils.formatReferenceKey(this.newRepositoryRefKey));
		  wrapper.setNewRepositoryName(this.newRepositoryName);
		  // Show up next flow component
		  this.resetFlow();
		 
		  if ( this.needToShowUserChange )
		  {
			 this.showUserChange = true;
		  }
		  else
		  {
			 this.showFileSummary = true;
		  }
       }
       	  
        return null;
	}  
    
    /**
     * Finishes setting up the wrapper and starts the import. When the user-change panel was never
     * needed, it runs fixUserAction first so that hidden super users still get their self-mapping.
     */
    public WOComponent performAction()
    {
        WOComponent nextPage = null;
        CVProgressThread thread;
        
        try
        {               		
        	if ( !this.needToShowUserChange )
        	{
        		this.fixUserAction();
        	}

       		// The current parent numbers for sites and tags, the channel refkey replacements and
       		// the user guid map are handed to the wrapper just before the thread starts.
       		this.wrapper.setCurrentSiteObjectID(Site.parentNumber(this.defaultEditingContext()));
    		this.wrapper.setCurrentTagObjectID(Tag.parentNumber(this.defaultEditingContext()));
    		this.wrapper.setChannelRefKeyReplaceDict(dupDict);
    		this.wrapper.setGuidReplacementMap(this.guidReplacementMap);
    		
    		NSArray<ContentChannel> systemChannels = ContentChannel.systemChannels(this.defaultEditingContext());
    		NSSet<String> systemChannelIDs = new NSMutableSet<String>();
    		
    		// Collects the guid of every system channel into the set the wrapper receives.
    		for (ContentChannel channel : systemChannels)
            {
                systemChannelIDs.add(channel.guid());
            }
    		
    		this.wrapper.setSystemChannelIDs(systemChannelIDs);
    		
   			nextPage = (ProgressComponent) this.pageWithName("ProgressComponent");
   			thread = new ImportDataThread(this.activeLocale().guid(),
   										  this.notifyUserWhenDone,
   										  this.userEmail,
   										  this.wrapper);
           
            
            thread.setProgressComponent(nextPage);                
            thread.setErrorPage(this.errorPage());
                
            // A restore or import shows the progress page, which follows the thread and then shows
            // ExportSummary marked as an import. A merge skips the progress page: the user sees
            // RepositoryMergeStarted, and the thread's next page is a new RepositoryRestore.
            if (!this.merge)
            {     		   
	   			ExportSummary donePage = (ExportSummary) this.pageWithName("ExportSummary");                
	            donePage.setIsImport(true);
	   			thread.setNextPageComponent(donePage);
   		
	            ((ProgressComponent)nextPage).useThread(thread);
	            ((ProgressComponent)nextPage).setWrapperPage("ClearWrapper");
	            ((ProgressComponent)nextPage).setPageTitle(super.getLocalizedResource("IMPORTDATA_PAGE_TITLE"));
            }
            else
            {
    			// a merge bypasses the progress page and goes to the merge started page
    			thread.setNextPageComponent(this.pageWithName("RepositoryRestore") );
    			nextPage = this.pageWithName("RepositoryMergeStarted");
            }
    		
   			// The import runs on its own thread, so this request returns right away with the page
   			// chosen above.
   			new Thread(new RunnableProxy(thread, IQSession.Propgation.DO_NOT_USE_FG_IQ_SESSION_ID)).start();     		
        }
        catch (Exception e)
        {
            logger.error(e, e);
            nextPage = this.errorPage();
        }
        
        return nextPage;
    }
    
    /**
     * The back link of the error page opens a new RepositoryRestore rather than this instance, so
     * the user starts over.
     */
    public WOComponent errorPage()
    {
        return super.detailedErrorPage(this.pageWithName("RepositoryRestore"),
									   super.getLocalizedResource("IMPORTDATA_ERROR_BACK_LINK"),
									   super.getLocalizedResource("IMPORTDATA_ERROR_TITLE"),
									   super.getLocalizedResource("IMPORTDATA_ERROR_MESSAGE"));
    }
    
    public WOComponent cancelAction()
    {
        return this.pageWithName("ManagementHome");
    }
    
    public WOComponent returnAction()
    {
        return this.pageWithName("RepositoryRestore");
    }
    
    public boolean channelExists()
    {
        return (this.channel != null && this.exisitingChannelRefKeys.containsObject(this.channel));
    }
    
    public String channelCss()
    {
        if (this.channelExists())
            return "error";
        
        return "normal";
    }
    
    /**
     * Matches the action name after trimming and ignoring case. A null or unknown name returns
     * null, which redisplays the page.
     */
    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;
        
        if (actionChoice != null) {
            if (actionChoice.trim().toUpperCase().equalsIgnoreCase("performAction"))
            {
            	nextPage = this.performAction();
            }
            else if (actionChoice.trim().equalsIgnoreCase("fileSummary"))  
            {
                nextPage = fileSummary();
            }
            else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) 
            {
                nextPage = this.cancelAction();
            }
            else if (actionChoice.trim().equalsIgnoreCase("returnAction")) 
            {
                nextPage = this.returnAction();
            }
            else if  (actionChoice.trim().equalsIgnoreCase("fixChannelAction")) 
            {
                nextPage = this.fixChannelAction();
            }
            else if  (actionChoice.trim().equalsIgnoreCase("fixRepositoryAction")) 
            {
                nextPage = this.fixRepositoryAction();
            }       
            else if  (actionChoice.trim().equalsIgnoreCase("fixUserAction")) 
            {
                nextPage = this.fixUserAction();
            }
            else if  (actionChoice.trim().equalsIgnoreCase("cloneOrMergeAction")) 
            {
                nextPage = this.cloneOrMergeAction();
            }
        }
        return nextPage;
    }
    
    
    /**
     * When clone is checked, the repository-modify panel opens and the source name is looked up in
     * the site's default locale. When only merge is checked, both the fields and the wrapper
     * switch to merge mode and the summary is shown. When neither is checked, the panels stay as
     * they are.
     */
    public WOComponent cloneOrMergeAction()
    {
    	WOComponent ret = this;
    	
    	if (this.cloneChecked)
    	{
    		this.resetFlow();
    		this.showRepositoryModify = true;
    		Site site = Site.parentSiteWithRefKey(this.cvSession().defaultEditingContext(), this.sourceRepository);
    		
    		if (site != null)
    		{
    			this.sourceRepositoryName = site.name(site.defaultLocale());
    		}
    	}
    	else if (this.mergeChecked)
    	{
    		this.resetFlow();
	    	this.merge = true;
	    	this.clone  = false;
    		this.wrapper.setMerge(true);
    		this.wrapper.setClone(false);
    		this.showFileSummary = true;
    		this.wrapper.setNewRepositoryRefKey(this.sourceRepository);
    	}
    	
    	return ret;
    }

	/**
	 * Joins the localized label and the source refkey with a single space.
	 */
	public String getRestoreMessage()
	{
		return this.getLocalizedResource("RESTOREOPTSFOR") + " " + this.sourceRepository;
	}
		
	/**
	 * A row in the user-replacement lists. toString returns the name, so select lists display it.
	 * newGuid holds the chosen replacement, which fixUserAction reads.
	 */
	public class ReplaceUser
	{
		private String name;
		private String guid;
		private String newGuid;
		
		public String toString()
		{
			return name;
		}
		
		public String getGuid()
		{
			return guid;
		}
		public void setGuid(String guid)
		{
			this.guid = guid;
		}
		public String getName()
		{
			return name;
		}
		public void setName(String name)
		{
			this.name = name;
		}

		public String getNewGuid()
		{
			return newGuid;
		}

		public void setNewGuid(String newGuid)
		{
			this.newGuid = newGuid;
		}
	}
	
	
	/**
	 * Reads the dotted parts from right to left, multiplying each by the next power of 100. For
	 * example, "1.2.3" gives 3 + 2×100 + 1×10000 = 10203. A part of 100 or more spills into the
	 * next place. A part that is not a number stops the loop and leaves the sum of the parts to
	 * its right, so "1.x.3" leaves 3.
	 */
	public void parseVersion(String ver)
	{
		try
		{
			if (ver != null && !ver.equals(""))
			{
				String[] elems = ver.split("\\.");
				int multi = 1;
				this.version = 0;
				for (int i=elems.length-1;i > -1;)
				{
					int t = (Integer.parseInt(elems[i--]));
					t = t * multi;
					multi *= 100;
					this.version += t;
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Couldn't parse version " + e);
		}
	}

	/**
	 * Accepts any name ending in ".zip". The directory argument is ignored.
	 */
	public boolean accept(File dir, String name)
	{
		boolean ret = false;
		
		if (name != null && name.endsWith(ZIP_FILE_EXT))
		{
			ret = true;
		}
		
		return ret;
	}
	
	
	/**
	 * Hidden while the user-change panel is showing, so the user maps users before choosing
	 * between clone and merge.
	 */
	public boolean isShowCloneOrMerge() 
	{
		return showCloneOrMerge && !this.showUserChange;
	}
	public void setShowCloneOrMerge(boolean showCloneOrMerge)
	{
		this.showCloneOrMerge = showCloneOrMerge;
	}
}
