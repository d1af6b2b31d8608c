/*
 * Imports a zip archive of localized resource names into the locale it names and reports the
 * outcome on a progress page. The constructor unpacks the archive into a scratch directory and
 * accepts it only when a repository.properties entry names a known destination locale.
 * performAction then walks the unpacked tree, parses every file whose name ends in that locale's
 * language suffix, and creates or overwrites one locale resource per RESOURCE element. Each
 * resource is saved on its own, and the file counts kept in instance fields feed the summary page.
 * A second group of methods edits a build-script data.xml file, using a cached DOM and a text
 * buffer that they share.
 */
package com.renrevia.admin.application;

import com.renrevia.foundation.cache.CacheLoader;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.foundation.xml.XPathHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.AbstractLocaleResource;
import com.renrevia.model.AbstractResourceOwner;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentChannelResource;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBForumResource;
import com.renrevia.model.DataList;
import com.renrevia.model.DataListItem;
import com.renrevia.model.DataListItemResource;
import com.renrevia.model.DataListResource;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.DiscussionBoardResource;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Event;
import com.renrevia.model.EventResource;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCategory;
import com.renrevia.model.LookupCategoryResource;
import com.renrevia.model.LookupCode;
import com.renrevia.model.LookupCodeResource;
import com.renrevia.model.NewsLetter;
import com.renrevia.model.NewsLetterResource;
import com.renrevia.model.Privilege;
import com.renrevia.model.PrivilegeResource;
import com.renrevia.model.Query;
import com.renrevia.model.QueryResource;
import com.renrevia.model.ReputationLevel;
import com.renrevia.model.ReputationLevelResource;
import com.renrevia.model.SecuredActivity;
import com.renrevia.model.SecuredActivityResource;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.SecurityRoleResource;
import com.renrevia.model.Site;
import com.renrevia.model.SiteResource;
import com.renrevia.model.Stylesheet;
import com.renrevia.model.StylesheetResource;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyAnswerResource;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.SurveyQuestionResource;
import com.renrevia.model.SurveyResource;
import com.renrevia.model.Tag;
import com.renrevia.model.TagResource;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.WorkTeamResource;
import com.renrevia.model.Workflow;
import com.renrevia.model.WorkflowResource;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.WorkflowStepResource;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.XMLSchemaAttributeResource;
import com.renrevia.model.XMLSchemaResource;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The constructor does all extraction synchronously, so a rejected archive fails before any thread
 * work starts; performAction holds the database import.
 */
public class ResourceImportThread extends CVProgressThread{
	public static Logger logger = Logger.getLogger( ResourceImportThread.class);
	private File rootDir;
	/**
	 * Counters are per file: count counts parsed files, errors counts files whose processing
	 * threw, and skipped counts files that do not match the locale suffix. created counts saved
	 * resources and is not passed to the summary page.
	 */
	private int count = 0;
	private int errors = 0;
	private int skipped = 0;
	private int created = 0;
	/**
	 * Entries are matched with endsWith, so a repository.properties entry at any depth in the
	 * archive qualifies.
	 */
	private final String CHANNEL = "repository.properties";
	private Locale activeLocale = null;
	private Locale destinationLocale = null;
	private boolean overwriteExisting = false;
	/**
	 * Collects table fragments from mergeEntryToBuffer; mergeDataToBuildScript splices them in
	 * before the closing data tag.
	 */
	private StringBuffer xmlBuffer = new StringBuffer();
	/**
	 * Parsed once by getDataXmlDocument and then edited in place by updateExistingEntry, so later
	 * edits see earlier ones.
	 */
	private org.w3c.dom.Document dataXmlAsDoc = null;
	/**
	 * Stays empty until performAction looks up the localized text, so a failure before that lookup
	 * reports an empty message.
	 */
	private String errorMessage = "";
	private String activeLocaleID = null;
	private String destinationLocaleID = null;
	private final String DESTINATIONLOCALE = "DESTINATIONLOCALE";
	private static final String DATALISTITEM = "DataListItem";
	/**
	 * Shares its name with the method below; Java keeps field and method names apart, so the two
	 * do not clash.
	 */
	private final boolean mergeDataToBuildScript = false;
	
	public ResourceImportThread( File tempDir, File importFile, String activeLocaleID, boolean overwriteExisting ) throws IOException{
		super( "Information Manager Resource Import" );
		// Every failure path in this branch throws, so a constructed instance always has a
		// populated rootDir and a destinationLocaleID that resolved to a locale.
		if( tempDir != null && tempDir.isDirectory() ){
			super.setMajorStatus( "Information Manager Resource Import" );
			super.setMinorStatus( "Extracting data..." );
			super.setTotalProgress( "100" );
			super.setCurrentProgress( "0" );
			this.activeLocaleID = activeLocaleID;
			this.overwriteExisting = overwriteExisting;
			// Clearing an existing resources directory keeps files from an earlier import out of
			// this one's directory walk.
			this.rootDir = new File( tempDir, "resources" );
			if( rootDir.exists() ){
				FileUtils.cleanDirectory( rootDir );
			}
			else if ( !rootDir.mkdirs() ){
				throw new IOException( "Unable to make rootDir: " + rootDir.getAbsolutePath() );
			}
			boolean fileIsValid = false;
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile( importFile, ZipFile.OPEN_READ );
				Enumeration<? extends ZipEntry> zipFileEnumer = zipFile.entries();
				// Canonical paths resolve ".." segments. With rootPath /tmp/resources, an entry
				// "../other.xml" becomes /tmp/other.xml, fails the check, and the IOException
				// aborts the whole extraction. The added separator stops a sibling such as
				// /tmp/resources2 from passing.
				String rootPath = rootDir.getCanonicalPath();
				while ( zipFileEnumer.hasMoreElements() ){
					ZipEntry entry = zipFileEnumer.nextElement();
					File entryFile = new File( rootDir, entry.getName() );
					String entryPath = entryFile.getCanonicalPath();
					if( !entryPath.equals( rootPath ) && !entryPath.startsWith( rootPath + File.separator ) ){
						throw new IOException( "Zip entry is outside of the target directory: " + entry.getName() );
					}
					if( entry.isDirectory() && !entryFile.exists() ){
						entryFile.mkdir();
					}
					else{
						// Archives may list a file before its directory entry, so parent
						// directories are created on demand.
						File entryParent = entryFile.getParentFile();
						if( !entryParent.exists() ){
							entryParent.mkdirs();
						}
						CVIOUtils.unzip( entry, zipFile, entryFile );
						// Validity is decided when the properties entry is reached. An invalid one
						// stops extraction at once. If no such entry exists at all, fileIsValid
						// stays false and the archive is rejected below.
						if( entry.getName().endsWith( CHANNEL ) ){
							fileIsValid = setPropertiesFromFile( entryFile );
							if( !fileIsValid ){
								break;
							}
						}
					}
				}
			} catch (IOException ioe) {
				try {
					FileUtils.deleteDirectory( rootDir );
				} catch (IOException innerIOE) {
					logger.error( "Exception while deleting temp directory: " + rootDir.getAbsolutePath(), innerIOE );
				}
				throw ioe;
			} finally {
				if( zipFile != null ) {
					try {
						zipFile.close();
					} catch (IOException ioe) {
						logger.error( "Error trying to close zip file: " ,  ioe );
					}
				}
				// Runs in finally, so the uploaded archive is deleted whether extraction
				// succeeded, failed or was rejected.
				if ( !importFile.delete() ) {
					logger.warn( "Unable to delete import file: " + importFile.getAbsolutePath() );
				}
			}
			// Reached on a break or when no properties entry was found; the unpacked files are
			// discarded and the caller gets an IllegalArgumentException rather than an
			// IOException.
			if ( !fileIsValid ) {
				try {
					FileUtils.deleteDirectory( rootDir );
				} catch (IOException ioe) {
					logger.error( "Exception while deleting temp directory: " + rootDir.getAbsolutePath(), ioe );
				}
				throw new IllegalArgumentException( "Invalid import file" );
			}
		} else {
			throw new IllegalArgumentException( "tempDir must not be null, must exist, and must be a directory" );
		}
	}
	
	/**
	 * Returns true only when the file loads, has a non-empty DESTINATIONLOCALE, and that code
	 * resolves to a Locale. The destinationLocaleID field is set even when validation fails. The
	 * local destinationLocale shadows the field, which stays null until performAction resolves it
	 * again. Any exception is logged and yields false.
	 */
	private boolean setPropertiesFromFile( File propFile ){
		boolean didSetProperties = false;
		FileInputStream fis = null;
		Properties properties = new Properties();
		if( propFile != null && propFile.exists() ){
			try {
				fis = new FileInputStream( propFile );
				properties.load( fis );
				this.destinationLocaleID = properties.getProperty( DESTINATIONLOCALE );
				if( this.destinationLocaleID != null && this.destinationLocaleID.length() > 0 ){
					Locale destinationLocale = Locale.determineLocaleForCode( EOFactory.editingContext(), this.destinationLocaleID );
					didSetProperties = ( destinationLocale != null );
				}
			} catch ( Exception e ) {
				logger.error( e, e );
			} finally {
				if( fis != null ){
					try {
						fis.close();
					} catch (IOException e) {
						logger.error( e, e );
					}
				}
			}
		}
		return didSetProperties;
	}

	@Override
	public void performAction() {
		// The action editing context stays locked for the whole import and is unlocked in finally,
		// along with setDone, whichever way the method exits.
		EOEditingContext ec = EOFactory.actionEditingContext();
		ec.lock();
		ResourceExportSummary nextPage = (ResourceExportSummary)getNextPageComponent();
		// Marks the shared summary page as showing an import, not an export.
		nextPage.isExport = false;
		try{
			activeLocale = (Locale) AbstractEO.objectForID( ec, Locale.eoEntityName(), activeLocaleID );
			// This runs after activeLocale is assigned on the line above.
			errorMessage = getLocalizedResource("RESOURCEIMPORT_ERROR");
			// Resolved again in the same editing context as the saved resources, so relationships
			// set on the locale stay inside one context.
			destinationLocale = Locale.determineLocaleForCode( ec, this.destinationLocaleID );
			super.setCurrentProgress( "10" );
			super.setMinorStatus( "Importing Resources" );
			// importResources sets progress per directory from 0 to 100, replacing this 10 after
			// its first file.
			importResources( ec, rootDir );
			try{
				FileUtils.deleteDirectory( rootDir );
			} catch (IOException ioe) {
				logger.error( "Exception while deleting temp directory: " + rootDir.getAbsolutePath(), ioe );
			}
			// Counts are passed as strings; created is not among them.
			nextPage.numOfItems = "" + count;
			nextPage.numOfErrors = "" + errors;
			nextPage.numOfSkips = "" + skipped;
			((ProgressComponent)getProgressComponent()).setReturnComponent( nextPage );
		}
		catch( Exception e ) {
			nextPage.error = true;
			nextPage.errorMessage = errorMessage;
			((ProgressComponent)getProgressComponent()).setReturnComponent( nextPage );
			logger.error( e, e );
		}
		finally
		{
			super.setDone( true );
			ec.unlock();
		}
	}
	
	//appends the collected resource rows to the build script data file
	private void mergeDataToBuildScript(){
		try {
			// The cached DOM is printed first, so in-place row updates reach the file before
			// buffered rows are added.
			String fileName = getDBCreateScriptsDir() + "data.xml";
			CVIOUtils.writeStringToFile( DOMHelper.print( getDataXmlDocument() ), fileName );
			if( xmlBuffer != null && xmlBuffer.length() > 0 ){
				StringBuffer tempBuffer = new StringBuffer();
				String all = CVIOUtils.readFileAsString( fileName );
				if( all != null ){
					// Drops the first closing tag and adds a new one after the buffer.
					// "<data><table/></data>" becomes "<data><table/>" plus the buffer plus
					// "</data>". The pattern has no regex metacharacters, so replaceFirst matches
					// it literally.
					all = all.replaceFirst( "</data>", "" );
					tempBuffer.append( all );
					tempBuffer.append( xmlBuffer );
					tempBuffer.append( "</data>" );
					CVIOUtils.writeStringToFile( tempBuffer.toString(), fileName );
				}
			}
		} catch ( Exception e ) {
			logger.error( e, e );
		}		
	}
	
	private org.w3c.dom.Document getDataXmlDocument(){
		// A parse failure leaves the cache null, so the next call tries to read the file again.
		if( dataXmlAsDoc == null ){
			String fileName = getDBCreateScriptsDir() + "data.xml";
			try {
				dataXmlAsDoc = DOMHelper.stringToDocument( CVIOUtils.readFileAsString( fileName ), true );
			} catch ( Exception e ) {
				logger.error( e, e );
			}
		}
		return dataXmlAsDoc;
	}
	
	private String getDBCreateScriptsDir(){
		// The path is built under the user's home directory and ends with a separator, so callers
		// append a bare file name.
		return System.getProperty("user.home") + File.separator +
		"Code" + File.separator +
		"InfoManager" + File.separator +
		"trunk" + File.separator +
		"BuildScripts" + File.separator +
		"DBCreateScripts" + File.separator;
	}

	/**
	 * Recurses into subdirectories using the same counters. The repository.properties file and any
	 * other file without the suffix are counted as skipped.
	 */
	private void importResources( EOEditingContext ec, File rootDir ){
		File[] fileList = rootDir.listFiles();
		for( int i = 0; i < fileList.length; i++){
			File file = fileList[i];
			try{
				if( file.isDirectory() ){
					importResources( ec, file );
				}
				else if( file.getName().endsWith( "_" + destinationLocale.languageCode() + ".xml" ) ){
					String xml = getXML( file );
					org.w3c.dom.Document doc = DOMHelper.stringToDocument( xml, true );
					Element rootElement = doc.getDocumentElement();
					String resourceName = file.getName();
					resourceName = resourceName.substring( 0, resourceName.indexOf( "Resources" ) );
					traverseDocument( ec, doc, rootElement, resourceName );
					// traverseDocument catches every element failure itself, so a file is counted
					// once it parses, even if none of its resources were saved.
					count ++;
				}
				else {
					skipped++;
				}
			}catch( Exception e){
				logger.error( e, e );
				errors++;
			}
			// The division is on ints before rounding, so 2 of 3 entries gives 66. Each recursive
			// call reports its own directory's fraction.
			super.setCurrentProgress( String.valueOf( Math.round( (i+1) * 100 / fileList.length) ) );
		}
	}

	private void traverseDocument( EOEditingContext ec, org.w3c.dom.Document doc, Node pointer, String resourceName ){
		// Searches the whole document at any depth, not just under the given node. Catching
		// Throwable per element lets the remaining resources in a file still import.
		NodeList list = doc.getElementsByTagName( "RESOURCE" );
		for ( int i = 0; i < list.getLength(); i++ ){
			Element element = (Element)list.item( i );
			try{
				createResource( ec, element, resourceName );
			}catch( Throwable e ){
				logger.error( e, e );
			}

		}
	}

	/**
	 * Returns "" when the node has no children. If the first child is an element, DOM getNodeValue
	 * gives null.
	 */
	private String getNodeValue( Node parent ){
		String result = "";
		NodeList nodeList = parent.getChildNodes();
		if ( nodeList != null  & nodeList.getLength() > 0){
			result = nodeList.item( 0 ).getNodeValue();
		}
		return result;
	}

	private void createResource( EOEditingContext ec, Element element, String resourceName ){
		String guid = null;
		String name = null;
		String value = null;
		// Children are taken by position: GUID first, name second and an optional VALUE third. The
		// RESOURCE element must therefore have no whitespace text nodes between its children.
		NodeList list = element.getChildNodes();
		guid = getNodeValue( list.item( 0 ) );
		name = getNodeValue( list.item( 1 ) );
		if( resourceName.equals( DATALISTITEM ) && list.getLength() >=3){
			if( list.item( 2 ).getNodeName().equals( "VALUE" ) ){
				value = getNodeValue( list.item( 2 ) );
			}
		}
		try{
			// The instance exists only for the type test. The class must have a public no-argument
			// constructor, and a name that does not resolve falls into the catch below and
			// reverts.
			String className = "com.renrevia.model.".concat( resourceName);
			Object obj = Class.forName( className ).newInstance();
			if( obj instanceof AbstractResourceOwner ){
				// The resource name doubles as the entity name for the GUID lookup.
				AbstractResourceOwner alr = (AbstractResourceOwner)AbstractEO.objectForID( ec, resourceName, guid );
				// A null result or a non-owner class does nothing and counts nothing.
				AbstractLocaleResource resource = alr.resourceInstanceForLocale( destinationLocale );
				if ( resource != null ){
					if(  resource.isValidName( name ) ){
						// A resource without a global ID is not yet known to the context, which is
						// how a new resource is told apart from an existing one.
						if( ec.globalIDForObject( resource ) == null ){
							ec.insertObject( resource );
							// revert drops all unsaved changes in the context, including the
							// insert above. Because every success saves at once, only this
							// resource is lost.
							if(resolveRelationship( alr, resource ))
							{
								// provides the resource with its locale and name
								resource.setLocale( destinationLocale );
								resource.setName( name );
								if( resourceName.equals( DATALISTITEM ) )
									((DataListItemResource)resource).setValue( value );

								resource.addObjectToBothSidesOfRelationshipWithKey( this.destinationLocale,AbstractLocaleResource.localeKey() );
								ec.saveChanges();
								created++;
								// The key is the owner GUID, "_" and the locale value, so cached
								// name lookups see the imported name without a refetch.
								CacheLoader.mapKeyToNonECValue( CacheLoader.RESOURCE_NAMES, alr.guid() + "_" + destinationLocale.localeValue(), name );
								if( logger.isDebugEnabled() ) logger.debug( "Creating New Resource for " + resource.name() );								
							} else {
								//if the relationship could not be resolved, just revert this object
								ec.revert();
							}
						}
						else if ( overwriteExisting ){
							//we will attempt to overwrite
							if(resolveRelationship( alr, resource ))
							{
								// provides the resource with its locale and name
								resource.setLocale( destinationLocale );
								resource.setName( name );
								if( resourceName.equals( DATALISTITEM ) )
									((DataListItemResource)resource).setValue( value );
								resource.addObjectToBothSidesOfRelationshipWithKey( this.destinationLocale,AbstractLocaleResource.localeKey() );
								ec.saveChanges();
								created++;
								CacheLoader.mapKeyToNonECValue( CacheLoader.RESOURCE_NAMES, alr.guid() + "_" + destinationLocale.localeValue(), name );
								if( logger.isDebugEnabled() ) logger.debug( "Overwriting Resource for "+ resource.name() );
							}
						}
					}
					else
					{
						// An invalid name is only logged; it counts as neither created nor as an
						// error.
						logger.error( "ERROR: Invalid name for LocaleResource in ["+ this.destinationLocale + "] for [" + alr.getClass() + "], GUID:[" + guid +"], resourceName:[" +resourceName +"]");
					}
				}
			}			
		}catch( Exception e ){
			// Reverting here keeps a failed resource from being saved with the next successful
			// one.
			ec.revert();//if fail with any exception above, just revert the object
			logger.error( e, e );
		}
	}

	/**
	 * Joins the resource to its owner through the key of the first matching owner type. Stylesheet
	 * and DBForum use keys named differently from the rest.
	 */
	private boolean resolveRelationship( AbstractResourceOwner alr, AbstractLocaleResource resource )
	{
		boolean result = true;//false only when the owner type is not one of the types below
		if( alr instanceof XMLSchema ){
			XMLSchema obj = (XMLSchema)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,XMLSchemaResource.xmlSchemaKey() );
		}else if( alr instanceof XMLSchemaAttribute ){
			XMLSchemaAttribute obj = (XMLSchemaAttribute)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,XMLSchemaAttributeResource.schemaAttributeKey() );
		}else if( alr instanceof WorkflowStep ){
			WorkflowStep obj = (WorkflowStep)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,WorkflowStepResource.workflowStepKey() );
		}else if( alr instanceof Workflow ){
			Workflow obj = (Workflow)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,WorkflowResource.workflowKey() );
		}else if( alr instanceof Tag ){
			Tag obj = (Tag)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,TagResource.tagKey() );
		}else if( alr instanceof Survey ){
			Survey obj = (Survey)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,SurveyResource.surveyKey() );
		}else if( alr instanceof SurveyQuestion ){
			SurveyQuestion obj = (SurveyQuestion)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,SurveyQuestionResource.surveyQuestionKey() );
		}else if( alr instanceof SurveyAnswer ){
			SurveyAnswer obj = (SurveyAnswer)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,SurveyAnswerResource.surveyAnswerKey() );
		}else if( alr instanceof Stylesheet ){
			Stylesheet obj = (Stylesheet)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,StylesheetResource.ownerStylesheetKey() );
		}else if( alr instanceof SecurityRole ){
			SecurityRole obj = (SecurityRole)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,SecurityRoleResource.securityRoleKey() );
		}else if( alr instanceof Query ){
			Query obj = (Query)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,QueryResource.queryKey() );
		}else if( alr instanceof NewsLetter ){
			NewsLetter obj = (NewsLetter)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,NewsLetterResource.newsLetterKey() );
		}else if( alr instanceof Event ){
			Event obj = (Event)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,EventResource.eventKey() );
		}else if( alr instanceof DataList ){
			DataList obj = (DataList)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,DataListResource.dataListKey() );
		}else if( alr instanceof DataListItem ){
			DataListItem obj = (DataListItem)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,DataListItemResource.dataListItemKey() );
		}else if( alr instanceof ContentChannel ){
			ContentChannel obj = (ContentChannel)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,ContentChannelResource.contentChannelKey() );
		}else if( alr instanceof Site ){
			Site obj = (Site)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,SiteResource.siteKey() );
		}else if( alr instanceof Privilege ){
			Privilege obj = (Privilege)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,PrivilegeResource.privilegeKey() );
		}else if( alr instanceof SecuredActivity ){
			SecuredActivity obj = (SecuredActivity)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,SecuredActivityResource.securedActivityKey() );
		}else if( alr instanceof LookupCode ){
			LookupCode obj = (LookupCode)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,LookupCodeResource.lookupCodeKey() );
		}else if( alr instanceof LookupCategory ){
			LookupCategory obj = (LookupCategory)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,LookupCategoryResource.lookupCategoryKey() );
		}else if( alr instanceof DBForum ){
			DBForum obj = (DBForum)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,DBForumResource.forumKey() );
		}else if( alr instanceof DiscussionBoard ){
			DiscussionBoard obj = (DiscussionBoard)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,DiscussionBoardResource.discussionBoardKey() );
		}else if( alr instanceof ReputationLevel ){
			ReputationLevel obj = (ReputationLevel)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,ReputationLevelResource.reputationLevelKey() );
		}else if( alr instanceof WorkTeam ){
			WorkTeam obj = (WorkTeam)alr;
			resource.addObjectToBothSidesOfRelationshipWithKey( obj,WorkTeamResource.workTeamKey() );
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * The table name is uppercased and single quotes in the GUID are doubled, so "a'b" becomes
	 * 'a''b' in the query. Returns the first row, or null when there is no row or the query
	 * throws.
	 */
	private NSDictionary<String,Object> getRow( EOEditingContext ec, String guid, String resourceTable ){
		NSDictionary<String,Object> result = null;
		try{
			if (resourceTable != null) resourceTable = resourceTable.toUpperCase();
			String safeGuid = guid != null ? guid.replace( "'", "''" ) : guid;
			String sql = "SELECT * FROM " + resourceTable + " WHERE RECORDID = '" + safeGuid + "'" ;
			NSArray<NSDictionary<String,Object>> resources = EOUtilities.rawRowsForSQL( ec, "Content", sql, null);
			if ( resources != null && resources.count() > 0 ) {
				result = resources.objectAtIndex(0);
			}
		} 		catch( Exception e ){
			logger.error( e, e );
		}
		return result;
	}

	/**
	 * Returns "" when the read fails; the error is logged and parsing of the empty text is left to
	 * the caller.
	 */
	private String getXML( File record ){
		String xml = "";
		try {
			xml = CVIOUtils.readFileAsString( record.getPath() );
		} catch (CVIOException e) {
			logger.error( e, e );
		}
		return xml;
	}

	private void mergeEntryToBuffer( EOEditingContext ec, String guid, String value, String resourceTable, boolean overwrite ){
		//the xml schema attribute table is named schemaattribute in the build script
		if( resourceTable.equalsIgnoreCase( "XMLSCHEMAATTRIBUTE" ) ) resourceTable = "SCHEMAATTRIBUTE";
		// "Tag" becomes "TAGRESOURCE", and "XMLSchemaAttribute" becomes "SCHEMAATTRIBUTERESOURCE"
		// after the rename above.
		resourceTable = resourceTable.toUpperCase().concat( "RESOURCE" );
		// Overwrite edits a matching row in the cached DOM. Otherwise a fragment built from the
		// live database row is appended to the buffer.
		if( overwrite ){
			updateExistingEntry( guid, value, resourceTable );
		} else {
			xmlBuffer.append( formatEntryForBuildScript( ec, guid, resourceTable ));
		}
	}

	private void updateExistingEntry( String guid, String value, String resourceTable ){
		org.w3c.dom.Document doc = getDataXmlDocument();
		if( doc != null ){
			try{
				// Selects every row of the table whose name child equals resourceTable. The loop
				// stops at the first row isTarget updates, and when none matches nothing changes
				// and nothing is buffered.
				NodeList allTargetResourcesRows = XPathHelper.findNodesUsingExpression( "//table[name='" + resourceTable + "']/rows/row", doc);
				for (int k=0; k<allTargetResourcesRows.getLength(); k++) {
					Node resourceRow = allTargetResourcesRows.item(k);
					if( isTarget( resourceRow, guid, this.destinationLocale.guid(), value ) ){
						return;
					}
				}
			}
			catch( Throwable e ){
				logger.error( e, e );
			}
		}
	}

	/**
	 * Each column holds a name child followed by a value child. lastVisitedNode carries the column
	 * name forward so the next sibling is read as that column's value, which requires name to come
	 * before value.
	 */
	private boolean isTarget( Node suspect, String recordID, String localeID, String resourcevalue ){
		boolean result = false;
		Node targetNode = null;
		int criteriaCounter = 0;            // we need this to count the number of criteria we satisfied (in this case, we need both recordID and localeID) to make sure we get the right node.
		NodeList columnChildren = suspect.getChildNodes();
		for( int j=0; j<columnChildren.getLength(); j++) {
			Node aColumn = columnChildren.item( j );
			if ( !(aColumn.getNodeType()==Node.TEXT_NODE) ){
				NodeList columnAttributes = aColumn.getChildNodes();
				String lastVisitedNode = "";
				String value;
				for (int z=0; z<columnAttributes.getLength(); z++){
					Node aColumnAttribute = columnAttributes.item( z );
					if( !(aColumnAttribute.getNodeType()==Node.TEXT_NODE) ){
						if( aColumnAttribute.getNodeName().equalsIgnoreCase( "NAME" ) ){
							lastVisitedNode = aColumnAttribute.getFirstChild().getNodeValue();
						} else if( lastVisitedNode.equalsIgnoreCase( "RECORDID" ) ) {
							value = aColumnAttribute.getFirstChild().getNodeValue();
							if( value != null ){
								// Build-script values are stored wrapped in single quotes, so a
								// RECORDID of G1 matches the text 'G1'.
								if( value.equalsIgnoreCase( "'" + recordID + "'" ) ) {
									criteriaCounter++;
								}
							}
						} else if( lastVisitedNode.equalsIgnoreCase( "LOCALEID" ) ) {
							value = aColumnAttribute.getFirstChild().getNodeValue();
							if( value != null ){
								if( value.equalsIgnoreCase( "'" + localeID + "'" ) ){
									criteriaCounter++;
								}
							}
						}  else if( lastVisitedNode.equalsIgnoreCase( "NAME" ) ) {
							//we will use this node when we find the target so that we need not loop twice if we found the target
							targetNode = aColumnAttribute.getFirstChild();
						}
					}
				}
			}
		}
		// The NAME column's text is replaced only when both the record and locale match. The new
		// value is wrapped in quotes to keep the file's format.
		if( criteriaCounter == 2 && targetNode != null ){
			System.out.println( "Found node with guid = " + recordID + " and updated it from " + targetNode.getNodeValue() + " to '" + resourcevalue + "'" );
			targetNode.setNodeValue( "'" + resourcevalue  + "'" );
			result = true;
		}
		return result;
	}

	/**
	 * Returns "" when no row is found, so the buffer gains nothing for it.
	 */
	private String formatEntryForBuildScript( EOEditingContext ec, String guid, String resourceTable ){
		StringBuffer entry = new StringBuffer();
		NSDictionary<String,Object> row = getRow( ec, guid, resourceTable );
		if( row != null && row.allKeys() != null ){
			entry.append( "    <table>\n" );
			entry.append( "        <name>" + resourceTable + "</name>\n" );
			entry.append( "        <rows>\n" );
			entry.append( "            <row>\n" );
			NSArray<String> keys = row.allKeys();
			for (int i=0; i<keys.count(); i++) {
				entry.append( "                <column>\n" );
				String name = keys.objectAtIndex(i);
				entry.append( "                    <name>" + name + "</name>\n" );
				// Timestamp columns become CURR_TIMESTAMP instead of the row's values.
				if( name.equalsIgnoreCase( "DATEADDED" ) || name.equalsIgnoreCase( "DATEMODIFIED" ) ){
					entry.append( "                    <value>CURR_TIMESTAMP</value>\n" );
				}else{
					Object value = row.objectForKey( keys.objectAtIndex(i) );
					if( value == null || value.equals ( NSKeyValueCoding.NullValue )){
						entry.append( "                    <value>NULL</value>\n" );
					}else{
						// Every other non-null column must come back as a String, or the cast
						// throws out of this method. O'Neil is written as
						// <value><![CDATA['O''Neil']]></value>.
						String val = (String)value;
						val = val.replace( "'", "''" );
						entry.append( "                    <value><![CDATA['" + val + "']]></value>\n" );
					}
				}
				entry.append( "                </column>\n" );
			}
			entry.append( "            </row>\n" );
			entry.append( "        </rows>\n" );
			entry.append( "    </table>\n" );
		}
		return entry.toString();
	}
	
	private String getLocalizedResource(String key){
		// Depends on activeLocale, so it returns text for the user's locale only once
		// performAction has set it.
		return CVLocalizedResourceManager.resourceForKeyAndLocale( key, activeLocale );
	}

	/**
	 * The directory exists after construction and is removed by performAction once an import
	 * completes.
	 */
	public File getRootDir() {
		return this.rootDir;
	}
}
