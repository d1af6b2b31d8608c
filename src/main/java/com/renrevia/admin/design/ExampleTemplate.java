/*
 * Generates example JSP pages for content channels by filling text templates with values taken
 * from each channel's schema, then writes the results to a destination server through
 * IFileManager. The constructor connects to the template source, reads the admin templates into
 * String fields and collects the files of the CAS templates directory. That loaded state is then
 * used by copyCASTemplateFilesToDestinationServer, by createDestinationFiles (once per channel)
 * and by generateMenu (once for a list of channels). createDestinationFiles runs a fixed sequence:
 * reset buffers, derive file names, walk the schema tree to build the detail page and gather
 * master-identifier xpaths, then merge the list and master templates from that shared state.
 * Placeholders of the form $#NAME#$ are substituted through replaceString, and links between pages
 * are built as paths starting at the last segment of destinationDirectoryPath.
 */
package com.renrevia.admin.design;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.IFileManager;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.XMLSchema;
import com.renrevia.services.application.CVCachedLookupCodes;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.application.FileManagerFactory;
import com.renrevia.services.wrappers.ContentChannelWrapper;
import com.renrevia.services.wrappers.SchemaAttributeWrapper;
import com.renrevia.services.wrappers.XMLSchemaWrapper;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * ExampleTemplate.java
 * 
 * This class is in charge of the generation of example template files by using the 
 * admin template files and replacing some strings for generated
 * ones, based on each content channel schema.
 * 
 */
public class ExampleTemplate
{
	/**
	 * Shared by all instances; the constructor guards its debug output with isDebugEnabled, so
	 * those message strings are only built when debug logging is on.
	 */
	public static Logger logger = Logger.getLogger(ExampleTemplate.class);

	/** the content channel being processed */
	private ContentChannel channel;
	/** paths to different directories */
	private String adminTemplatesDirectoryPath = "";
	/**
	 * Root directory on the destination server under which the channel, menu and CAS template
	 * folders are written. The trimmed value "N/A" makes the constructor throw CVSystemException,
	 * and the last segment of this path begins every generated path between pages.
	 */
	private String destinationDirectoryPath = "";
	/** server info, usernames, passwords, etc */
	private String destinationHostname = "";
	/**
	 * Together with the hostname these build destinationConnectionInfo, which each of the three
	 * upload methods hands to FileManagerFactory.
	 */
	private String destinationUsername = "";
	private String destinationPassword = "";
	//names of the generated destination files
	private String destinationListFileName = "";
	/**
	 * Set by generateFileNames from the channel reference key; all four are upload names in
	 * createDestinationFiles, and the list and detail names also become part of the paths placed
	 * in the master templates.
	 */
	private String destinationDetailFileName = "";
	private String destinationMasterListTemplateFileName = "";
	private String destinationMasterDetailTemplateFileName = "";
	/**
	 * Directory whose files the constructor fetches into casTempleteFiles; it is entered right
	 * after changing to the source root.
	 */
	private String sourceCasTemplatesDir = "";
	
	//template file names in the admin templates directory
	private String listAttributeTemplateFileName="attributeListTemplate.txt";
	/**
	 * Names of the templates the constructor reads from adminTemplatesDirectoryPath, each into the
	 * String field of matching purpose.
	 */
	private String detailAttributeTemplateFileName="attributeDetailTemplate.txt";
	private String nodeTemplateFileName="nodeTemplate.txt";
	private String channelListTemplateFileName="channelListTemplate.txt";
	private String channelDetailTemplateFileName="channelDetailTemplate.txt";
	private String fileAttributeTemplateFileName="fileAttributeTemplate.txt";
	private String eventAttributeTemplateFileName="eventAttributeTemplate.txt";
	private String masterListTemplateFileName="masterListTemplate.txt";
	private String masterDetailTemplateFileName="masterDetailTemplate.txt";
	private String menuItemTemplateFileName="menuItemTemplate.txt";
	private String masterMenuTemplateFileName="menuTemplate.txt";
	private String masterHomePageTemplateFileName="masterHomePageTemplate.txt";
	private String componentHomePageTemplateFileName="homepageTemplate.txt";
	
	// replacement/merge strings
	private String xpathReplaceString="$#XPATH#$";
	/**
	 * Placeholder tokens searched for in the loaded templates; each merge method replaces the
	 * tokens its own template is meant to hold.
	 */
	private String listReplaceString="$#ATTRIBUTE_KEY#$";
	private String contentChannelReplaceString="$#CHANNEL_KEY#$";
	private String attributeRowsReplaceString="$#ATTRIBUTE_ROWS_KEY#$";
	private String childNodeReplaceString="$#CHILD_NODE_XPATH#$";
	private String detailFileNameReplaceString="$#DETAIL_FILE_NAME#$";
	private String listFileNameReplaceString="$#LIST_FILE_NAME#$";
	private String menuItemsReplaceString="$#MENU_ITEMS#$";
	private String menuFileNameReplaceString="$#MENU_FILE_NAME#$";
	private String siteMapReplaceString="$#SITE_MAP_NAME#$";
	private String templateFileNameReplaceString="$#TEMPLATE_FILE_NAME#$";
	private String localizedNameReplaceString="$#LOCALIZED_NAME#$";
	private String homepageNameReplaceString="$#HOMEPAGE_FILE_NAME#$";
	private String iteratorIdReplaceString="$#ITERATOR_ID#$";
	private String itemIdReplaceString="$#ITEM_ID#$";


	/**
	 * Appended to the lowercase reference key to form site map names: key "News" gives
	 * "news_example_detail" here and "news_example_list" with listSufix.
	 */
	private String detailSufix		= "_example_detail";
	private String listSufix 		= "_example_list";
	/**
	 * Subfolder of destinationDirectoryPath that generateMenu uploads into; it receives the menu
	 * file and both homepage files, and generatePathToMenuFileName points references at it.
	 */
	private String menuDirectory 	= "casmenu";
	private String menuFileName 	= "c_menu.jsp";
	
	/**
	 * The master homepage template receives the path of the component homepage under
	 * menuDirectory, which is where generateMenu uploads both files.
	 */
	private String homePageDestinationFileName = "p_example_homepage.jsp";
	private String homePageComponentDestinationFileName = "c_example_homepage.jsp";
	
	/**
	 * Subfolder that receives the copied CAS template files; generatePathToCASTemplateFileName
	 * joins it with t_homepage.jsp for the template-file placeholder of the master and homepage
	 * pages.
	 */
	private String casTemplateDirectory = "site_template";
	private String casTemplateFileName = "t_homepage.jsp";
	 
	
	/** the loaded contents of the listAttributeTemplateFileName */
	private String listAttributeTemplate = null;
	/** the loaded contents of the nodeTemplate */
	private String nodeTemplate = null;
	/** the loaded contents of the channelListTemplate */
	private String channelListTemplate = null;
	/** the loaded contents of the detailAttributeTemplate */
	private String detailAttributeTemplate = null;
	/** the loaded contents of the fileAttributeTemplate */
	private String fileAttributeTemplate = null;
	/** the loaded contents of the eventAttributeTemplate */
	private String eventAttributeTemplate = null;
	/** the loaded contents of the channelDetailTemplate */
	private String channelDetailTemplate = null;
	/** the loaded contents of the masterListTemplate */
	private String masterListTemplate = null;
	/** the loaded contents of the masterDetailTemplate */
	private String masterDetailTemplate = null;

	/** the merged template containing the lists template */
	private String finalChannelList = null;
	/** the merged template containing the Detail template */
	private String finalChannelDetail = null;
	/**
	 * Outputs of mergeMasterListTemplate and mergeMasterDetailTemplate, uploaded as
	 * p_<key>_list.jsp and p_<key>_detail.jsp.
	 */
	private String finalMasterListTemplate = null;
	private String finalMasterDetailTemplate = null;
	
	/**
	 * Raw menu templates: generateMenu fills menuItemTemplate once per channel, joins the results
	 * and places them into menuTemplate.
	 */
	private String menuItemTemplate = null;
	private String menuTemplate = null;
	
	/**
	 * Raw homepage templates; generateMenu uploads the component one without any substitution.
	 */
	private String masterHomePageTemplate = null;
	private String componentHomePageTemplate = null;
	
	/** the buffer to hold atrributes */
	private StringBuffer attributeBuffer = null;
	/** the buffer to hold the list of xpaths for use in detail list generation */
	private NSMutableArray listArray = null;
	/** Buffer size for byte transfer */
	protected static final int BLKSIZ = 8192;
	/** root attribute nodes */
	private SchemaAttributeTreeNodeData rootAttributeNode;
	/** buffer for the root node attribute */
	private StringBuffer rootNodeBuffer = null;

    /**
     * Source of connection settings, locale and editing context, kept for the later upload and
     * merge calls.
     */
    private CVSession session = null;
    
    /**
     * Local File objects fetched from the source CAS templates directory in the constructor and
     * later pushed by copyCASTemplateFilesToDestinationServer; the list stays empty if that
     * directory cannot be entered.
     */
    private ArrayList<File> casTempleteFiles = new ArrayList<File>();
    
    /**
     * Source and destination settings; in FILE transfer mode both get an empty root mount point
     * instead of session.rootMountPoint().
     */
    private CVServerConnectionInfo connectionInfo=null;
    private CVServerConnectionInfo destinationConnectionInfo=null;

	/** 
	 * Loads the template files from the source server.
	 * 
	 * @param sessionValue
	 * @exception CVFTPException
	 * @exception CVDatabaseException
	 * @exception CVSystemException
	 * @exception CVIOException 
	 */
	public ExampleTemplate(CVSession sessionValue) throws CVFTPException, CVDatabaseException, CVSystemException, CVIOException 
	{
	    this.session = sessionValue;
	    IFileManager fileManager=null;
	    // The transfer type is compared case-insensitively; FILE mode changes the mount point used
	    // below and skips the initial changeToRootDirectory.
	    boolean isFileMode=session.fileTransferType().equalsIgnoreCase("FILE");
	    try
	    {
	        String hostname=session.templateSourceFTPHost();
	        String username=session.templateSourceFTPUserName();
	        String password=session.templateSourceFTPPassword();
	        if(isFileMode){
	            connectionInfo=new CVServerConnectionInfo(hostname,username,password, "");
	        }else{
	            connectionInfo=new CVServerConnectionInfo(hostname,username,password, session.rootMountPoint());
	        }
	        connectionInfo.setFileTransferType(session.fileTransferType());
	        adminTemplatesDirectoryPath = session.templateDirectoryPath();
	        destinationDirectoryPath = session.templateDestinationDirectoryPath();
	        destinationHostname = session.templateDestinationFTPHostname();
	        destinationUsername = session.templateDestinationFTPUserName();
	        destinationPassword = session.templateDestinationFTPPassword();      
	        if(isFileMode){
	            destinationConnectionInfo=new CVServerConnectionInfo(destinationHostname,destinationUsername,destinationPassword, "");
	        }else{
	            destinationConnectionInfo=new CVServerConnectionInfo(destinationHostname,destinationUsername,destinationPassword, session.rootMountPoint());
	        }
	        destinationConnectionInfo.setFileTransferType(session.fileTransferType());
	        sourceCasTemplatesDir=session.templateSourceCASTemplatesDirectory();


	        //setup FTP connection
	        fileManager = FileManagerFactory.getInstance(connectionInfo,session.fileTransferType(),null);
	        /* If fileManager succeeds in instantiating then you have a connection.  If the hostname has no connection it
	        * should fail to instantiate fileManager, or if the destination directory is not defined "N/A" we need to not do anything
	        */
	        if( fileManager != null && destinationDirectoryPath != null && !destinationDirectoryPath.trim().equals( "N/A" ) )
	        {
	                // Outside FILE mode the manager starts from the server root, so
	                // adminTemplatesDirectoryPath resolves from there.
	                if (!isFileMode)
	                        fileManager.changeToRootDirectory();

	                if(logger.isDebugEnabled()){
	                    logger.debug("CURRENT DIR = " + fileManager.printWorkingDirectory());
	                }
	                //change to the server specific fileDirectory
	                if (fileManager.cd(adminTemplatesDirectoryPath, false)) 
	                {
	                    if(logger.isDebugEnabled()){
	                        logger.debug("Changed to adminTemplatesDirectoryPath=" + adminTemplatesDirectoryPath);
	                    }
	                        //load up files into Strings
	                        this.listAttributeTemplate = getFileAsAString(fileManager, this.listAttributeTemplateFileName);
	                        // Each read is relative to the directory just entered. An IOException
	                        // from any read goes to the IOException handler below, which
	                        // disconnects and wraps it in CVIOException, so no partly loaded
	                        // object is returned; a CVFTPException goes to its own handler.
	                        this.detailAttributeTemplate = getFileAsAString(fileManager, this.detailAttributeTemplateFileName);
	                        this.fileAttributeTemplate = getFileAsAString(fileManager, this.fileAttributeTemplateFileName);
	                        this.eventAttributeTemplate = getFileAsAString(fileManager, this.eventAttributeTemplateFileName);
	                        

	                        this.nodeTemplate = getFileAsAString(fileManager, this.nodeTemplateFileName);
	                        this.channelListTemplate = getFileAsAString(fileManager, this.channelListTemplateFileName);
	                        this.channelDetailTemplate = getFileAsAString(fileManager, this.channelDetailTemplateFileName);
	                        
	                        this.masterListTemplate = getFileAsAString(fileManager, this.masterListTemplateFileName);
	                        this.masterDetailTemplate = getFileAsAString(fileManager, this.masterDetailTemplateFileName);
	                        
	                        this.menuItemTemplate = getFileAsAString(fileManager, this.menuItemTemplateFileName);
	                        
	                        this.menuTemplate = getFileAsAString(fileManager, this.masterMenuTemplateFileName);
	                        
	                        this.masterHomePageTemplate = getFileAsAString(fileManager, this.masterHomePageTemplateFileName);
	                        this.componentHomePageTemplate = getFileAsAString(fileManager, this.componentHomePageTemplateFileName);
	                        
	                        // Returning to the root makes sourceCasTemplatesDir resolve from the
	                        // root rather than from the admin templates directory, in both
	                        // transfer modes.
	                        fileManager.changeToRootDirectory();
	                        if( fileManager.cd(sourceCasTemplatesDir, false))
	                            {
	                                fileManager.fileList();

	                                // Each listed name is fetched as a File; names for which
	                                // getFile returns null are skipped.
	                                for (String filename : fileManager.fileList())
	                                {  
	                                       File theFile = fileManager.getFile(filename);
	                                       if (theFile != null)
	                                       {
	                                           casTempleteFiles.add(theFile);                                            
	                                       }
	                                       
	                                }
	                            }
	                        // If the admin templates directory cannot be entered, a debug line is
	                        // written, the manager is disconnected and the template fields stay
	                        // null.
	                        fileManager.disconnect();
	                } 
	                else
	                {
	                	if(logger.isDebugEnabled()){
	                		logger.debug("FAILED TO CHANGE to adminTemplatesDirectoryPath");
	                	}
	                	// The manager is disconnected and the constructor returns normally with
	                	// every template field still null.
	                	fileManager.disconnect();
	                }
	        }
	        else if( destinationDirectoryPath != null && destinationDirectoryPath.trim().equals( "N/A" ) )
	        {
	                // Reached when the destination is "N/A", whether or not a manager was created;
	                // CVSystemException is not caught below, so it leaves the constructor
	                // directly. If the destination path is null while a manager exists, none of
	                // the three branches applies and the object is returned with its templates
	                // unset.
	                CVSystemException exception = new CVSystemException();
	                exception.appendLogInfo("\nExampleTemplate.java: There is no destination directory set up for site: " + session.activeSite() );
	                throw exception;
	        }
	        else if( fileManager == null )
	        {
	                // Thrown inside the try, so the CVFTPException handler below catches it; with
	                // no manager to disconnect it is only printed and rethrown.
	                CVFTPException exception = new CVFTPException();
	                exception.appendLogInfo("ExampleTemplate.java: Unable to connecto to ftp server");
	                throw exception;
	                
	        }
	    }
	    catch (CVFTPException exception)
	    {
	    	exception.printStackTrace();
	        // If disconnecting fails, that exception is thrown instead and the original one is not
	        // rethrown.
	        if( fileManager != null )
	        {
	            try
	            {
	                fileManager.disconnect();
	            }
	            catch( CVFTPException e2 )
	            {
	                e2.appendLogInfo("ExampleTemplate constructor declaration. Unable to disconnect from FTP server.");
	                throw e2;
	            }
	        }
	        throw exception;
	    }catch(IOException e)
	    {
	        CVIOException exception= new CVIOException(e);
	        exception.appendLogInfo("ExampleTemplate.ExampleTemplate() There was an IO exception trying to read or create files on the server.");
	        if( fileManager != null )
	        {
	            fileManager.disconnect();
	        }
	        throw exception;
	    }
	}
	
	
	/**
	 * @param fileManager
	 * @param fileName
	 * @return
	 * @throws CVFTPException
	 * @throws IOException
	 */
	private String getFileAsAString(IFileManager fileManager, String fileName) throws CVFTPException, IOException
	{
	    // The file is looked up in the manager's current directory, so callers must change
	    // directory first; CVIOUtils turns the stream into text.
	    InputStream stream = fileManager.getFileAsInputStream(fileName);
	    return CVIOUtils.inputStreamToString(stream);
	}
	/** copyCASTemplateFilesToDestinationServer 
	 * @throws CVFTPException
	 */
	public void copyCASTemplateFilesToDestinationServer() throws CVFTPException 
	{
		IFileManager destinationManager = null;
		try 
		{
		    // A new connection is opened on each call; when the factory returns null the method
		    // returns without copying or reporting anything.
		    destinationManager = FileManagerFactory.getInstance(destinationConnectionInfo,session.fileTransferType(),null);
			if( destinationManager != null )
			{
                // Example: destinationDirectoryPath "/var/www/site" gives
                // "/var/www/site/site_template/".
                StringBuffer bufferPath = new StringBuffer(destinationDirectoryPath);
                bufferPath.append("/");
                bufferPath.append(casTemplateDirectory);
                bufferPath.append("/");
                destinationManager.cdPath(bufferPath.toString());
                // Files are sent in the order they were collected in the constructor; the first
                // CVFTPException stops the loop, and the handler disconnects and rethrows it.
                for (File aFile : casTempleteFiles) 
                {
                    destinationManager.putFile(aFile);
                }
                destinationManager.disconnect();
			}
		}
		catch (CVFTPException exception) 
		{
			exception.appendLogInfo("ExampleTemplate.copyCASTemplateFilesToDestinationServer() unable to copy cas template Files ");
			if( destinationManager != null )
			{
				try 
				{
					destinationManager.disconnect();
				} 
				catch (CVFTPException e) 
				{
					e.appendLogInfo("ExampleTemplate can not disconnect from the FTP server");
					throw e;
				}
			}
			throw exception;
		}
	}
	
	
	/**
	 * 
	 * @param channelValue
	 * @throws CVFTPException
	 * @throws CVDatabaseException
	 */
	public void createDestinationFiles(ContentChannel channelValue) throws CVFTPException, CVDatabaseException
	{
		IFileManager destinationManager = null;
		// Every step below reads the channel field, so it must be set first.
		channel = channelValue;
		try
		{
	        //generate our templates Strings (list and details)
	        initializeBuffers();
	        // Order matters: generateFileNames must run before the master merges that embed those
	        // names, and generateDetailTemplate fills listArray through traverseChildren before
	        // mergeListTemplate reads it.
	        generateFileNames();
	        generateDetailTemplate(session);
			mergeListTemplate();
			mergeMasterListTemplate();
			mergeMasterDetailTemplate();
			
			
	        //save list and details to files on destination server 
	        destinationManager = FileManagerFactory.getInstance(destinationConnectionInfo,session.fileTransferType(),null);
			// All four strings are built before connecting, so a CVDatabaseException from the
			// schema lookup ends the call without opening a connection; a null manager skips the
			// uploads without any report.
			if( destinationManager != null )
			{
					// Each channel gets its own folder named by its lowercase key, e.g.
					// "/var/www/site/news/", matching the "/site/news/..." references produced by
					// generatePathToFile.
					StringBuffer bufferPath = new StringBuffer(destinationDirectoryPath);
					bufferPath.append("/");
					bufferPath.append(channel.referenceKey().toLowerCase()+"/");
					destinationManager.cdPath(bufferPath.toString());
			        
					// Each upload has its own catch that only logs, so one failed file does not
					// stop the remaining uploads or the disconnect.
					try{
						destinationManager.putFile(destinationListFileName,CVIOUtils.toInputStream(finalChannelList));
				    }catch(Exception e){
				    	logger.error(e, e);
				    }
				    try{
				    	destinationManager.putFile(destinationDetailFileName,CVIOUtils.toInputStream(finalChannelDetail));
				    }catch(Exception e){
				    	logger.error(e, e);
				    }
				    try{
				    	destinationManager.putFile(destinationMasterListTemplateFileName,CVIOUtils.toInputStream(finalMasterListTemplate));
				    }catch(Exception e){
				    	logger.error(e, e);
				    }
				    try{
				    	destinationManager.putFile(destinationMasterDetailTemplateFileName,CVIOUtils.toInputStream(finalMasterDetailTemplate));
				    }catch(Exception e){
				    	logger.error(e, e);
				    }
					destinationManager.disconnect();
			}
		}
		catch (CVFTPException exception) 
		{
			exception.appendLogInfo("ExampleTemplate.createDestinationFiles() unable to create destinationFiles ");
			if( destinationManager != null )
			{
				try 
				{
					destinationManager.disconnect();
				} 
				catch (CVFTPException e) 
				{
					e.appendLogInfo("ExampleTemplate can not disconnect from the FTP server");
					throw e;
				}
			}
			
			throw exception;
		}
		catch (CVDatabaseException exception) 
		{
			// Database failures happen before any connection is opened, so there is nothing to
			// disconnect here.
			exception.appendLogInfo("ExampleTemplate.createDestinationFiles() ");
			throw exception;
		}
	}
	
	
	
	/**
	 * Writes one menu listing the given channels, plus the two example homepage files, into
	 * menuDirectory. A null array does nothing; an empty one still writes a menu with no items.
	 * Each item gets the channel's list site map name (key "News" becomes "news_example_list") and
	 * the channel name in the session's active locale. Template text comes from the constructor,
	 * and once a manager exists it is disconnected in finally whether the uploads succeed or fail.
	 */
	public void generateMenu(NSArray channels) throws CVFTPException
	{
		if( channels != null )
		{
			IFileManager destinationManager = null;
			try 
			{
				StringBuffer itemMenuBuffer = new StringBuffer();
				for (int i = 0; i < channels.count(); i++) 
				{
					ContentChannel currentChannel = (ContentChannel)channels.objectAtIndex(i);
					String tempString = replaceString(menuItemTemplate, siteMapReplaceString, currentChannel.referenceKey().toLowerCase()+this.listSufix);
					itemMenuBuffer.append(replaceString(tempString, contentChannelReplaceString, currentChannel.name(session.activeLocale())));
				}
				// All items are joined in array order before being placed into the menu template
				// once.
				String finalMenuTemplate = replaceString(menuTemplate,menuItemsReplaceString ,itemMenuBuffer.toString());
				
				destinationManager = FileManagerFactory.getInstance(destinationConnectionInfo,session.fileTransferType(),null);
				
				// Without a manager nothing is written.
				if( destinationManager == null )
				{
					return;
				}
				//put menu file
				StringBuffer bufferPath=new StringBuffer(destinationDirectoryPath);
                bufferPath.append("/");
                bufferPath.append(menuDirectory);
                bufferPath.append("/");
                // The homepage uploads below also go into this menu directory, since no other
                // cdPath follows.
                destinationManager.cdPath(bufferPath.toString());
                try{
                	destinationManager.putFile(menuFileName,CVIOUtils.toInputStream(finalMenuTemplate));
			    }catch(Exception e){
                    logger.error(e, e);
                }
                
                //put homepage files
                String finalMasterHomePage = null;
				// Example with destination "/var/www/site": the template placeholder gets
				// "/site/site_template/t_homepage.jsp", the homepage placeholder
				// "/site/casmenu/c_example_homepage.jsp" and the menu placeholder
				// "/site/casmenu/c_menu.jsp".
				finalMasterHomePage = replaceString(masterHomePageTemplate, templateFileNameReplaceString, generatePathToCASTemplateFileName(casTemplateFileName));
				finalMasterHomePage = replaceString(finalMasterHomePage, homepageNameReplaceString, generatePathToMenuFileName(homePageComponentDestinationFileName));
				finalMasterHomePage = replaceString(finalMasterHomePage, menuFileNameReplaceString, generatePathToMenuFileName(menuFileName));
				
				try{
					destinationManager.putFile(homePageDestinationFileName,CVIOUtils.toInputStream(finalMasterHomePage));    	
			    }catch(Exception e){
                    logger.error(e, e);
                }

                try{
					destinationManager.putFile(homePageComponentDestinationFileName,CVIOUtils.toInputStream(componentHomePageTemplate));   
			    }catch(Exception e){
                    logger.error(e, e);
                }
			} 
			catch (CVFTPException exception) 
			{
				exception.appendLogInfo("ExampleTemplate.generateMenu() unable to create master menu for templates ");
				throw exception;
			}
			finally
			{
				// If disconnecting fails here, its exception replaces any exception already
				// leaving the try block.
				if( destinationManager != null )
				{
						try 
						{
								destinationManager.disconnect();
						} 
						catch (CVFTPException e) 
						{
								e.appendLogInfo("ExampleTemplate can not disconnect from the FTP server");
								throw e;
						}
				}
			}
		}
	}
	
	/**
	 * Builds the names of the generated list, detail and master files for the current channel.
	 */
	private void generateFileNames() 
	{
		// All four names share the lowercase reference key; list and detail components use the
		// prefix c_ and master pages use p_. Example: key "News" gives c_news_list.jsp,
		// c_news_detail.jsp, p_news_list.jsp and p_news_detail.jsp.
		StringBuffer listFileName = new StringBuffer();
		listFileName.append("c_");
		listFileName.append(channel.referenceKey().toLowerCase());
		listFileName.append("_list.jsp");
		this.destinationListFileName = listFileName.toString();
		
		StringBuffer detailFileBuffer = new StringBuffer();
		detailFileBuffer.append("c_");
		detailFileBuffer.append(channel.referenceKey().toLowerCase());
		detailFileBuffer.append("_detail.jsp");
		this.destinationDetailFileName = detailFileBuffer.toString();
		
		StringBuffer masterListFileBuffer = new StringBuffer();
		masterListFileBuffer.append("p_");
		masterListFileBuffer.append(channel.referenceKey().toLowerCase());
		masterListFileBuffer.append("_list.jsp");
		this.destinationMasterListTemplateFileName = masterListFileBuffer.toString();
		
		StringBuffer masterDetailFileBuffer = new StringBuffer();
		masterDetailFileBuffer.append("p_");
		masterDetailFileBuffer.append(channel.referenceKey().toLowerCase());
		masterDetailFileBuffer.append("_detail.jsp");
		this.destinationMasterDetailTemplateFileName = masterDetailFileBuffer.toString();
	}

	/**
	 * @param session
	 * @throws CVDatabaseException
	 */
	public void generateDetailTemplate(CVSession session) throws CVDatabaseException
	{
	    //create Wrapper Object from DataObject
	    ContentChannelWrapper contentChennelWrapper=new ContentChannelWrapper();
	    // Uses the session argument, not the field, for editing context and locale; the channel
	    // field must already be set.
	    contentChennelWrapper.wrapSchemaOwner(session.defaultEditingContext(), session.activeLocale(), channel);   
        
		//create an XMLSchemaWrapper, and wrap the schema
		//this will give a hierarchy of nodes for accessing the attributes,
		//and the wrapper will also generate the xpaths
		XMLSchemaWrapper schemaWrapper = new XMLSchemaWrapper();
		schemaWrapper.setSchemaOwnerWrapper(contentChennelWrapper);
		schemaWrapper.setSchemaType(schemaWrapper.schemaType());
		// The channel's response schema is looked up by the cached lookup code and attached to the
		// wrapper, whose root wrapper becomes the root of the tree walked below.
		XMLSchema schema=XMLSchema.schemaWithTypeAndOwner(session.defaultEditingContext(),CVCachedLookupCodes.responseSchemaCode(session),channel);
		schemaWrapper.useSchemaForAttributes(session.defaultEditingContext(),session.activeLocale(), schema);
		
		//traverse the tree and generate the Strings
		this.rootAttributeNode = new SchemaAttributeTreeNodeData(session.activeLocale(),schemaWrapper.rootSchemaWrapper(), null, session);
		// Top-level children are merged with trimXpath false, so their xpaths only lose the part
		// up to the first "//". rootNodeBuffer and listArray must come from initializeBuffers, or
		// this traversal throws NullPointerException on a null buffer or list.
		traverseChildren(rootAttributeNode, this.rootNodeBuffer, false);
		//save the final detail 
		finalChannelDetail=mergeDetailFinalTemplate(rootNodeBuffer.toString());
    }
	
	/**
	 * Fills the master list page for the current channel with five substitutions, applied in order
	 * to masterListTemplate. With key "News" and destination "/var/www/site", the channel
	 * placeholder becomes "news", the template file "/site/site_template/t_homepage.jsp", the site
	 * map "news_example_list", the list file "/site/news/c_news_list.jsp" and the menu
	 * "/site/casmenu/c_menu.jsp". generateFileNames must have run first to supply the list file
	 * name.
	 */
	public void mergeMasterListTemplate()
	{
		this.finalMasterListTemplate = replaceString(masterListTemplate, contentChannelReplaceString, channel.referenceKey().toLowerCase());
		this.finalMasterListTemplate =  replaceString(this.finalMasterListTemplate,templateFileNameReplaceString,generatePathToCASTemplateFileName(casTemplateFileName));
		this.finalMasterListTemplate = replaceString(this.finalMasterListTemplate, siteMapReplaceString, channel.referenceKey().toLowerCase()+this.listSufix);
		this.finalMasterListTemplate = replaceString(this.finalMasterListTemplate, listFileNameReplaceString, generatePathToFile(destinationDirectoryPath,destinationListFileName));
		this.finalMasterListTemplate = replaceString(this.finalMasterListTemplate, menuFileNameReplaceString, generatePathToMenuFileName(menuFileName));
	}
	
	/**
	 * Same sequence as mergeMasterListTemplate, applied to masterDetailTemplate with the detail
	 * suffix and detail file name: key "News" yields site map "news_example_detail" and file path
	 * "/site/news/c_news_detail.jsp".
	 */
	public void mergeMasterDetailTemplate()
	{
		this.finalMasterDetailTemplate = replaceString(masterDetailTemplate, contentChannelReplaceString, channel.referenceKey().toLowerCase());
		this.finalMasterDetailTemplate =  replaceString(this.finalMasterDetailTemplate,templateFileNameReplaceString,generatePathToCASTemplateFileName(casTemplateFileName));
		this.finalMasterDetailTemplate = replaceString(this.finalMasterDetailTemplate, siteMapReplaceString, channel.referenceKey().toLowerCase()+this.detailSufix);
		this.finalMasterDetailTemplate = replaceString(this.finalMasterDetailTemplate, detailFileNameReplaceString, generatePathToFile(destinationDirectoryPath,destinationDetailFileName));
		this.finalMasterDetailTemplate = replaceString(this.finalMasterDetailTemplate, menuFileNameReplaceString, generatePathToMenuFileName(menuFileName));
	}
	
	/**
	 * Returns the last segment of a directory path after dropping one trailing slash. Example:
	 * "/var/www/site/" becomes "/var/www/site", then "site"; a path without a slash, such as
	 * "site", is returned as is. Only one trailing slash is removed, so "site//" yields an empty
	 * string. A null argument throws NullPointerException at endsWith.
	 */
	public String pathToChannelTemplates(String destinationDirectory)
	{
		String result = destinationDirectory;
		
		//Remove last "/" if exists
		if(result.endsWith("/"))
		{
			result = result.substring(0, result.lastIndexOf("/"));
		}
		
		//Get last node of path
		int index = result.lastIndexOf("/");
		
		if(index!=-1)
			result = result.substring(index + 1);
		
		return result;
	}
	
	/**
	 * Builds "/<last segment>/site_template/<fileName>"; copyCASTemplateFilesToDestinationServer
	 * uploads the CAS template files into a folder of the same name.
	 */
	private String generatePathToCASTemplateFileName(String fileName)
	{
		String result = pathToChannelTemplates(destinationDirectoryPath);
		StringBuffer path = new StringBuffer();
		path.append("/");
		path.append(result);
		path.append("/");
		path.append(casTemplateDirectory);
		path.append("/");
		path.append(fileName);
		return path.toString();
	}
	
	/**
	 * Builds "/<last segment>/casmenu/<fileName>", the folder generateMenu writes to.
	 */
	public String generatePathToMenuFileName(String fileName)
	{
		String result = pathToChannelTemplates(destinationDirectoryPath);
		StringBuffer path = new StringBuffer();
		path.append("/");
		path.append(result);
		path.append("/");
		path.append(menuDirectory);
		path.append("/");
		path.append(fileName);
		return path.toString();
	}
	
	public String generatePathToFile(String destinationDirectory,String destinationFileName)
	{
		String result = pathToChannelTemplates(destinationDirectory);
		StringBuffer fileName=new StringBuffer();
		fileName.append("/");
		fileName.append(result);
		fileName.append("/");
		fileName.append(channel.referenceKey().toLowerCase());
		fileName.append("/");
		fileName.append(destinationFileName);
		return fileName.toString();
	}
	
	/**
	 * initializeBuffers
	 * Method used to initialize our initial values for building the template
	 *
	 */
	private void initializeBuffers() 
	{
		// Called at the start of each createDestinationFiles run, so attribute cells, detail rows
		// and master-identifier xpaths from a previous channel do not carry over.
		this.attributeBuffer = new StringBuffer();
		this.rootNodeBuffer = new StringBuffer();
		this.listArray = new NSMutableArray();
    }

	/**
	 * mergeListTemplate 
	 * Merge list template file contents into memory
	 */
	public void mergeListTemplate()
	{
	    // Needs listArray filled by generateDetailTemplate; attributeBuffer is only appended to
	    // here, so running this twice without initializeBuffers repeats the cells.
	    String tempString = null;
	    new NSMutableArray();
	    String xpath = null;
	    //Merge the list attribute template with data from attribute tree for each attribute to be shown in the list
	    for (int i = 0; i < this.listArray.count(); i++) 
	    {
	        //merge listAttributeTemplate with the stored xpath
	        xpath = (String)this.listArray.objectAtIndex(i);
	        // One list cell per master identifier, each followed by "&nbsp;", including after the
	        // last. With no identifiers the attribute key is replaced by an empty string.
	        tempString = replaceString(listAttributeTemplate, xpathReplaceString, fixXpath(xpath));
	        this.attributeBuffer.append(tempString);
	        this.attributeBuffer.append("&nbsp;");
        }
		// The detail site map name uses the lowercase key (e.g. "news_example_detail"), while the
		// channel placeholder gets the key in its original case.
		String detailFileName = channel.referenceKey().toLowerCase()+this.detailSufix;
		finalChannelList = replaceString(channelListTemplate, contentChannelReplaceString, channel.referenceKey());
		finalChannelList = replaceString(finalChannelList, localizedNameReplaceString, channel.name(session.activeLocale()));
		finalChannelList = replaceString(finalChannelList, detailFileNameReplaceString, detailFileName);
		finalChannelList = replaceString(finalChannelList, listReplaceString, this.attributeBuffer.toString());
	
	}
	
	/**
	 * @param template
	 * @param key
	 * @param replaceValue
	 * @return
	 */
	public String replaceString(String template, String key, String replaceValue)
	{
		//utilize our commons String Utilities replace method
		return StringUtils.replace(template, key, replaceValue);
	}
	
	/**
	 * appendToListTemplate 
	 * @param node
	 */
	public void appendToListTemplate(SchemaAttributeTreeNodeData node) 
	{
		// Called for every node that traverseChildren visits, so master identifiers at any depth
		// are collected in traversal order; nodes without a wrapper are ignored here.
		SchemaAttributeWrapper wrapper = node.wrapper();
		if (wrapper != null && wrapper.isMasterIdentifier()) 
		{
			listArray.addObject(wrapper.xpath());
        }
    }
	
	/**
	 * @param att
	 * @param trimXpath
	 * @return
	 */
	private String mergeAttributeWithTemplate(SchemaAttributeWrapper att, boolean trimXpath) 
	{
	    // Stays null for complex types; traverseChildren only calls this method for simple nodes,
	    // so that null is never appended there.
	    String result = null;
	    //Make sure the wrapped node wraps a simple type
	    if (!att.wrapsComplexType()) 
	    {
	        //get path and trim it
	        String path = att.xpath();
	        int index = -1;
	        // Inside a complex node only the last step is kept, e.g. "news/items/title" becomes
	        // "title"; at top level the path keeps everything after the first "//".
	        if (trimXpath) 
	        {
	            index = path.lastIndexOf("/");
	            if (index > -1) 
	            {
	                path = path.substring(index + 1);
	            }
	        }
	        else
	        {
	        	path=this.fixXpath(path);
	        }
	        
            String templateToUse=null;
            // File attributes use the file attribute template and every other simple attribute
            // uses the detail attribute template; both then receive the attribute name and the
            // path.
            if(att.wrappedAttribute().isFile()){
                templateToUse=this.fileAttributeTemplate;
            }else{
                templateToUse=this.detailAttributeTemplate;
            }
        
            String tempString = replaceString(templateToUse, localizedNameReplaceString, att.attributeName());
	        result = replaceString(tempString, xpathReplaceString, path);         
	    }
	    return result;
    }
	
	/**
	 * fixXpath
	 * 
	 * helper method to try to cut out the top root node.
	 * 
	 * @param path
	 * @return
	 */
	private String fixXpath(String path)
	{
		// Example: "a//news/title" becomes "news/title"; only the first "//" counts, and a path
		// without one is returned unchanged.
		int index = path.indexOf("//");
		if(index > -1)
		{
			path = path.substring(index+2);
		}
		return path;
	}
	
	/**
	 * @param nodes
	 * @param xpath
	 * @return
	 */
	private String mergeComplexNodeWithTemplate(String nodes,String xpath) 
	{
		// The ids come from the fixed xpath with slashes turned into underscores, e.g.
		// "news/items" gives "iterator_news_items" and "item_news_items"; the child rows are
		// inserted last.
		xpath = fixXpath(xpath);
		String result = replaceString(nodeTemplate, xpathReplaceString, xpath);
		result = replaceString(result, iteratorIdReplaceString, "iterator_"+xpath.replace('/','_'));
		result = replaceString(result, itemIdReplaceString, "item_"+xpath.replace('/','_'));
	    return replaceString(result, childNodeReplaceString, nodes);
    }
	
	/**
	 * @param rows
	 * @return
	 */
	private String mergeDetailFinalTemplate(String rows) 
	{
	    // Places the rows built from the whole attribute tree into the channel detail template;
	    // generateDetailTemplate stores the result as finalChannelDetail.
	    return replaceString(channelDetailTemplate,attributeRowsReplaceString,rows);
    }
	
	/**
	 * traverseChildren 
	 * 
	 * Iterate through the tree of attributes, and build the strings recursively
	 * 
	 * @param node
	 *            SchemaAttributeTreeNodeData
	 * @param parentBuffer
	 * @param trimXpath
	 */
	public void traverseChildren(SchemaAttributeTreeNodeData node,StringBuffer parentBuffer,boolean trimXpath) 
	{
		// Children are collected in a local buffer and appended to parentBuffer in one step at the
		// end, so a node without children adds nothing.
		StringBuffer nodeBuffer = new StringBuffer();
	    NSArray childNodes = node.childNodes();
	    SchemaAttributeTreeNodeData currentNode = null;
		if (childNodes != null && childNodes.count() > 0) 
		{
			for (int i = 0; i < childNodes.count(); i++) 
			{
				currentNode= (SchemaAttributeTreeNodeData) childNodes.objectAtIndex(i);
				appendToListTemplate(currentNode); 			   	    
				// wrapsComplexType decides between a single attribute fragment and a recursively
				// built nested block.
				if (!currentNode.wrapper().wrapsComplexType()) 
				{
					//simple attribute type, merge attributes/template (returns String)
					//and append to the parent StringBuffer so that this can be used for
					//creating the complex types
				    nodeBuffer.append(mergeAttributeWithTemplate(currentNode.wrapper(),trimXpath));
				}
				else 
				{
					StringBuffer complexBuffer=new StringBuffer();
					// Descendants of a complex node are always merged with trimXpath true, so
					// their paths are relative to the enclosing iterator item, while the complex
					// node itself is wrapped using its full fixed xpath.
					traverseChildren(currentNode,complexBuffer,true);
					nodeBuffer.append(mergeComplexNodeWithTemplate(complexBuffer.toString(),currentNode.wrapper().xpath()));
				}
			}
		}
		parentBuffer.append(nodeBuffer.toString());
	}





}//end class
