package com.renrevia.admin.data;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.design.ChannelXmlGenerator;
import com.renrevia.foundation.database.TransactionManager;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.interfaces.IFileManager;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentLog;
import com.renrevia.model.ContentText;
import com.renrevia.model.DataList;
import com.renrevia.model.EOFactory;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.Workflow;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.XMLAttributeUserGroup;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.utilities.ContentImportWrapper;
import com.renrevia.model.utilities.ImportLogBean;
import com.renrevia.model.utilities.ImportLogger;
import com.renrevia.model.utilities.PreparedStatementHelper;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVMail;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.FileManagerFactory;
import com.renrevia.services.wrappers.ContentHelper;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ContentImportThread extends CVProgressThread {
	
	
		
	public ContentImportThread() {
		super("ImportThread");
	}
	public static Logger logger = Logger.getLogger(ContentImportThread.class);
	
	private ContentChannel channel = null;
	
	private Site activeRepository = null;
	
	private char delimiter;
	
	private char textQualifier;

	private File importFile;
	
	private NSArray selectedSites = null;
	
	private NSArray selectedContentTags = null;
	
	private NSArray selectedSecurityTags = null;
	
	private NSTimestamp displayStartDate = null;
	
	private NSTimestamp displayEndDate = null; 
	
	private NSTimestamp eventStartDate = null;
	
	private NSTimestamp eventEndDate = null; 
	
	private LookupCode selectedPriorityLookupCode = null;
	
	private XMLSchemaAttribute rootSA;
	
	private XMLSchemaAttribute metaSA;
	
	private Locale locale = null;
	
	private Locale activeLocale = null;
	
	private NSMutableDictionary schemaDict = new NSMutableDictionary();
	
	private NSMutableArray requieredAttributes = new NSMutableArray();
	
	private StringBuffer logs = new StringBuffer();
	
	/**
	 * An attribute counts as required only when its minOccurs equals this value.
	 */
	private Integer one = new Integer(1);
	
	private boolean deleteContent = false;
	
	private NSMutableArray attributesInFile = new NSMutableArray();
	
	private String dateMask = null;

	private String timeMask = null;
	
	private  static final String CAS_EVENT_START_DATE = "$EVENTSTARTDATE$";
	private  static final String CAS_EVENT_END_DATE   = "$EVENTENDDATE$";
	private  static final String CAS_EVENT_START_TIME = "$EVENTSTARTTIME$";
	private  static final String CAS_EVENT_END_TIME   = "$EVENTENDTIME$";
	private  static final String CAS_EVENT_START_DATE_TIME = "$EVENTSTARTDATETIME$";
	private  static final String CAS_EVENT_END_DATE_TIME   = "$EVENTENDDATETIME$";
	
	private  static final String DATE_ADDED_KEY = "$DATEADDED$";
	private  static final String DATE_MODIFIED_KEY = "$DATEMODIFIED$";
	private  static final String DISPLAY_START_DATE_KEY = "$DISPLAYSTARTDATE$";
	private  static final String DISPLAY_END_DATE_KEY   = "$DISPLAYENDDATE$";
	private  static final String CATEGORY_KEY = "$CATEGORY$";
	private  static final String CREATED_BY_KEY = "$CREATEDBY$";
	private  static final String OWNER_KEY = "$OWNER$";
	private  static final String DOCUMENTID_KEY = "$DOCUMENTID$";
	private  static final String ALIASID_KEY = "$ALIASID$";
	
	private boolean channelIsEvent = false;
	
	private boolean hasStartDateField = false;
	private boolean hasStartTimeField = false;
	private boolean hasStartCombinedField = false;
	
	private boolean hasEndDateField = false;
	private boolean hasEndTimeField = false;
	private boolean hasEndCombinedField = false;
	
	private boolean publishRecord = false;
	
	private String ipAddress = null;
	
	private String emailAddress = null;

	private int batchSize = 100;
	
	private LookupCode historyStatus = null;
	private NSMutableSet _reservedWords = null;

	private long currentChannelCount = 0;
	
	private Workflow workflow = null;
	
	private CVMailInfo mailInfo = null;
	
	private String adminEmail = null;
	
	private CVServerConnectionInfo liveConnectionInfo = null;
	private CVServerConnectionInfo stagingConnectionInfo = null;
	
	
	/**
	 * Built once. These header keys are not schema xpaths, so schema lookup and regex validation
	 * skip them.
	 */
	public NSSet reservedWordsSet(){
		if(_reservedWords == null){
			_reservedWords = new NSMutableSet();
			_reservedWords.addObject(CAS_EVENT_START_DATE);
			_reservedWords.addObject(CAS_EVENT_END_DATE);	
			_reservedWords.addObject(CAS_EVENT_START_TIME);
			_reservedWords.addObject(CAS_EVENT_END_TIME);	
			_reservedWords.addObject(CAS_EVENT_START_DATE_TIME);
			_reservedWords.addObject(CAS_EVENT_END_DATE_TIME);
			_reservedWords.addObject(CAS_EVENT_END_DATE_TIME);
			_reservedWords.addObject(DATE_ADDED_KEY);
			_reservedWords.addObject(DATE_MODIFIED_KEY);
			_reservedWords.addObject(DISPLAY_START_DATE_KEY);
			_reservedWords.addObject(DISPLAY_END_DATE_KEY);
			_reservedWords.addObject(CATEGORY_KEY);
			_reservedWords.addObject(CREATED_BY_KEY);
			_reservedWords.addObject(OWNER_KEY);
			_reservedWords.addObject(DOCUMENTID_KEY);
			_reservedWords.addObject(ALIASID_KEY);
		}
		return _reservedWords;
	}
	/**
	 * Holds the master identifier attributes of both schemas. counterDict maps each counter
	 * attribute to the last value issued in this run.
	 */
	private NSMutableArray masterIdentifierAtts = null; //their can be more then one record(field)
	private NSMutableDictionary counterDict = null;
	private WorkflowStep firstStep = null;
	private boolean hasWorkflow = false;
	
	private NSMutableDictionary dataListCache = new NSMutableDictionary();
	private boolean channelHasMetaData = false;
	private UserInformation owner = null;
	private UserInformation activeUser = null;
	/**Mapped by SchemaAttribute guid */
	private HashMap<String,NSSet<XMLAttributeUserGroup>> securedAttributeGroups = new HashMap<String,NSSet<XMLAttributeUserGroup>>();
	
	
	/**
	 * Must be called before the thread runs. It resolves the passed IDs into the action editing
	 * context while holding its lock. channelID has to be given, because the channel is used
	 * unconditionally further down.
	 */
	@SuppressWarnings("rawtypes")
	public void useParameters(String channelID,
					String repositoryID,
					String activeUserID,
					File importFile,
					char delimiter,
					char textQualifier,
					boolean deleteContent,
					NSArray selectedSitesIDs,
					NSArray selectedContentTagsIDs,
					NSArray selectedSecurityTagsIDs,
					NSTimestamp displayStartDate,
					NSTimestamp displayEndDate,
					NSTimestamp  eventStartDate,
					NSTimestamp eventEndDate,
					String selectedPriorityLookupCodeID,
					String dateMask,
					String timeMask,
					boolean publish,
					String ipAddress,
					String emailAddress,
					String userSelectedLocaleID,
					String sessionActiveLocaleID,
					String ownerID,
					CVMailInfo mailInfo,
					String adminEmail,
					CVServerConnectionInfo liveConnectionInfo,
					CVServerConnectionInfo stagingConnectionInfo,
					HashMap<String,NSSet<XMLAttributeUserGroup>> securedAttributeGroups) throws CVDatabaseException{
		
		EOEditingContext editingContext = EOFactory.actionEditingContext();
		EOFactory.lock(editingContext);
		try{
		this.emailAddress = emailAddress;
		this.ipAddress = ipAddress;
		this.mailInfo = mailInfo;
		this.adminEmail = adminEmail;
		
		this.liveConnectionInfo = liveConnectionInfo;
		this.stagingConnectionInfo = stagingConnectionInfo;
		activeRepository = (Site) AbstractEO.objectForID(editingContext,
				 Site.eoEntityName(),
				 repositoryID);
		
		activeUser =(UserInformation) AbstractEO.objectForID(editingContext,
				 UserInformation.eoEntityName(),
				 activeUserID);
		
		activeLocale = (Locale) AbstractEO.objectForID(editingContext,
				 Locale.eoEntityName(),
				 sessionActiveLocaleID);

		// A null or blank user-selected locale falls back to the session locale.
		if(userSelectedLocaleID != null && userSelectedLocaleID.trim().length() != 0){
			locale =(Locale) AbstractEO.objectForID(editingContext,
													 Locale.eoEntityName(),
													 userSelectedLocaleID);
		} else {
			locale = activeLocale;
		}
		
		if(channelID != null){
			channel =  (ContentChannel) AbstractEO.objectForID(editingContext,
					 ContentChannel.eoEntityName(),
					 channelID);
			
			//Get the current counter
			if(channel.counter() != null){
				currentChannelCount = channel.fetchCurrentCounter();
			}
			
			//Determine if this is an event or not
			channelIsEvent=channel.channelIsEvent();
		
		}
		this.delimiter = delimiter;
		this.textQualifier = textQualifier;
		this.importFile = importFile;
		this.deleteContent = deleteContent;
		
		if(selectedSitesIDs != null){
			selectedSites = AbstractEO.objectsForIDs(editingContext,
				 Site.eoEntityName(),
				 selectedSitesIDs);
		}
		
		if(selectedContentTagsIDs != null){
			selectedContentTags = AbstractEO.objectsForIDs(editingContext,
						 Tag.eoEntityName(),
						selectedContentTagsIDs);
		
		}
		
		if(selectedSecurityTagsIDs != null){
			selectedSecurityTags = AbstractEO.objectsForIDs(editingContext,
						 Tag.eoEntityName(),
						selectedSecurityTagsIDs);
		}
		
		if(ownerID != null){
			owner =(UserInformation) AbstractEO.objectForID(editingContext,
					 UserInformation.eoEntityName(),
					 ownerID);
		}
		
		this.displayStartDate = displayStartDate;
		this.displayEndDate = displayEndDate;
		this.eventStartDate = eventStartDate;
		this.eventEndDate = eventEndDate;
		
		if(selectedPriorityLookupCodeID != null) {
			selectedPriorityLookupCode = (LookupCode) AbstractEO.objectForID(editingContext,
																				LookupCode.eoEntityName(),
																				selectedPriorityLookupCodeID);
		} else {
			// Without a selected priority, the default priority code is used.
			selectedPriorityLookupCode = LookupCode.defaultPriorityCode(editingContext);
		}
		
 
		this.dateMask = dateMask;
		this.timeMask = timeMask;
		
		publishRecord = publish;
		hasWorkflow = channel.hasWorkflow();
		if(hasWorkflow){
			workflow = channel.workflow();
			firstStep = WorkflowStep.firstWorkflowStepForWorkflow(this.workflow);
		}
		
		// If the history status cannot be loaded, it stays null, and initWrapper then leaves the
		// history status ID unset.
		try {
			if(publishRecord){
				historyStatus = LookupCode.contentHistoryPublishedCode(editingContext);
			} else { 
				historyStatus = LookupCode.contentHistoryCreatedCode(editingContext);
			}

		} catch (Exception e){
			logger.error(e,e);
		}
		
		channelHasMetaData = channel.hasMetaDataSchema();
		
		masterIdentifierAtts = new NSMutableArray(); //array can have multiple entries
		counterDict = new NSMutableDictionary();

		
		// Schema loading errors are only recorded in logs and do not stop setup. The schema
		// collections may then be incomplete, which validateSchema reports as unknown keys or
		// missing attributes.
		try{
			//		Go get all the schema ids and store them
			rootSA = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(editingContext,
					"RESPONSE",
					channel);
			
			//handle it
			handleRootAttributeForSchema(rootSA);
				
			//If this channel uses meta data then we need to parse it
			if(channelHasMetaData){
	
				// get all the attributes and cycle across them
				metaSA = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(editingContext,
						"METADATA_SCHEMA",
						 channel);
				
				//handle it
				handleRootAttributeForSchema(metaSA);
			}
		
		} catch (Exception exception){
			logs.append("\n"+"\t\t A general exception occurred: " + exception);
			logger.error(exception, exception);
		
		}//end try/catch
		this.securedAttributeGroups = securedAttributeGroups;
		}finally{EOFactory.unlock(editingContext);}
	}
	
	/**
	 * Registers the selectable ("s") direct children of a schema root: required ones (minOccurs
	 * equal to 1), master identifiers and counters. Every selectable child is keyed in schemaDict
	 * by its xpath. Both the RESPONSE and metadata schemas feed the same collections. A null root
	 * or null children list is ignored.
	 */
	public void handleRootAttributeForSchema(XMLSchemaAttribute rootAttribute) throws CVDatabaseException{
		if(rootAttribute != null){
			NSArray<XMLSchemaAttribute> rootChildren = rootAttribute.children();
			if(rootChildren != null){
				int rootChildrenCount = rootChildren.count();
				for(int i = 0; i < (rootChildrenCount); i++){
					//is the attribute selectable
					XMLSchemaAttribute att = rootChildren.objectAtIndex(i);
					if(att.attributeType().equalsIgnoreCase("s")){
						if(att.minOccurs().equals(one)){
							//add it to the required array
							requieredAttributes.addObject(att);
						}
						
						if(att.isMasterIdentifier()){
							masterIdentifierAtts.addObject(att);
						}
						
						if(att.isCounter()){
							// Seeded with the attribute's stored counter, so newCounterValue
							// continues from it.
							counterDict.setObjectForKey(new Integer(att.fetchCurrentCounter()), att);
						}
						schemaDict.setObjectForKey(att,att.xpath());
					}//end if
				} //end for
			
				
			}//end if
		}
	}
	
	/** Generates a new document ID based on the prefix and the existing total document count+1 */
	private String generateDocumentID(){
		// Increments before use. A stored counter of 41 with prefix "DOC" gives "DOC42" first. The
		// new value is persisted only by the counter update at the end of performAction.
		currentChannelCount++;
		StringBuffer sb = new StringBuffer();
		if(channel.counterPrefix() != null){
			sb.append(channel.counterPrefix());
		}
		sb.append(String.valueOf(currentChannelCount));
		return sb.toString();
	}
	
	/** Inits a new ContentImportWrapper object that will be an intermediary object.
	 * The object will contain all default values that will be assigned to a new Content record
	 * upon import
	 * @return A ContentImportWrapper object populated with the default values
	 * @throws Throwable */
	private ContentImportWrapper initWrapper() throws Throwable{
		ContentImportWrapper wrapper = new ContentImportWrapper();
		wrapper.setContentChannel(this.channel);
		wrapper.setDisplayEndDate(this.displayEndDate);
		wrapper.setDisplayStartDate(this.displayStartDate);
		wrapper.setEvent(this.channelIsEvent);
		if(channelIsEvent){
			wrapper.setEventEndDate(this.eventEndDate);
			wrapper.setEventStartDate(this.eventStartDate);	
		}
		wrapper.setHasWorkflow(hasWorkflow);
		if(historyStatus != null){
			wrapper.setHistoryStatusID(historyStatus.guid());
		}
		wrapper.setLocaleID(this.locale.guid());
		wrapper.setMasterIdentifierAtts(this.masterIdentifierAtts);
		if(this.selectedPriorityLookupCode != null){
			wrapper.setPriorityID(selectedPriorityLookupCode.guid());
		}
		wrapper.setPublish(publishRecord);
		wrapper.setRepositoryID(activeRepository.guid());
		wrapper.setSelectedContentTags(selectedContentTags);
		wrapper.setSelectedSecurityTags(selectedSecurityTags);
		wrapper.setSelectedSites(selectedSites);
		wrapper.setUserID(this.activeUser.guid());
		wrapper.setUserName(activeUser.fullName());
		wrapper.setWorkflowStep(firstStep);
		return wrapper;
	}
	
	/** Used to set current counter values and return the new current counter*/
	private int newCounterValue(XMLSchemaAttribute att){
		Integer val = (Integer) counterDict.objectForKey(att);
		if(val != null){
			int newVal = val;
			newVal++;
			val = new Integer(newVal);
		} else {
			val = new Integer(0);
		}
		counterDict.setObjectForKey(val, att);
		return val;
	}
	
	/** Checks if the passed in value is an event field. If so TRUE is returned.
	 * @param key The key containing a value to validate 
	 * @return <code>true</code> if the string is a reserved event key otherwise <code>false</code>.*/
	private boolean validateEventField(String key){
		boolean result = false;
		String[] dateFieldKeys = {CAS_EVENT_START_DATE,CAS_EVENT_END_DATE,CAS_EVENT_START_TIME,CAS_EVENT_END_TIME,CAS_EVENT_START_DATE_TIME,CAS_EVENT_END_DATE_TIME};
		NSArray testArray = new NSArray(dateFieldKeys);
		if(testArray.containsObject(key)){
			result = true;
		}
		return result;
	}

	/**
	 * When set to false, keys that are not part of the schema and missing required
	 * attributes are not reported as validation errors.
	 **/ 
	private boolean shouldValidateSchema = true; 
	
	public void setShouldValidateSchema(boolean val){
		shouldValidateSchema = val;
	}
	
	private boolean securityRegexValidationError = false;
	
	/**
	 * Returns true when at least one non-reserved field fails its schema attribute's regex. True
	 * means the record must be skipped. Each failing field is written to the security log, and one
	 * summary line per record is appended to logs. The flag is reset on every call.
	 */
	public boolean validateContentAttributesAgainstSecurityRegex(NSMutableDictionary<String,String> record , NSArray<String> keys){
		
		securityRegexValidationError = false;
		String key;
		String textValue;
		XMLSchemaAttribute schemaAttribute ;
		// The document ID is null when the file has no $DOCUMENTID$ column or the record has no
		// value for it.
		String documentId = record.objectForKey(DOCUMENTID_KEY) != null ? record.objectForKey(DOCUMENTID_KEY) : null;
		
		for (int i = 0; i < keys.count(); i++) {
			key = keys.objectAtIndex(i);
			textValue = record.objectForKey(key);
			
			//Validate the Content attribures as per XMLAttributes RegularExpression and if fails log into file
			if(!reservedWordsSet().containsObject(key) ){
				schemaAttribute = (XMLSchemaAttribute) schemaDict.objectForKey(key);
				// call security validator and set the boolean 
				if(!ContentHelper.schemaAttributeRegexPatternMatcher(schemaAttribute, textValue)){
					securityRegexValidationError = true;
					ContentHelper.schemaAttributeESAPISecurityLog(schemaAttribute, null, textValue, documentId, ipAddress, activeUser,activeLocale, activeRepository);
				}
			}
		}
		// log all the error encountered for the current Record
		if(securityRegexValidationError){
			logs.insert(logs.length(), "\n\n" + "\t\t" + " Unable to create Content Record because attributes dont follow correct security regex pattern .See log below:\n Record: " +record );
		}
		return securityRegexValidationError;
	}
	/** Validates the column headers of the parsed file against the schema
	 * @param value The parsed file data
	 * @return <code>true</code> if the headers are valid otherwise <code>false</code> */
	private boolean validateSchema(ParseImportedData value){
		NSArray keys = value.getKeys();
		String key;
		boolean isValid = true;
		for (int i = 0; i < keys.count(); i++) {
			//get the key
			key = (String) keys.objectAtIndex(i);
			//Keys that are neither reserved ($) nor xpaths (//) are treated as root attribute names
			if(!(key.startsWith("$") || key.startsWith("//"))){
				// A plain header such as "title" is looked up as "//title".
				key = "//" + key;
			} 
			
			//Get the schema attribute associated with this field
			XMLSchemaAttribute attInFile = (XMLSchemaAttribute) schemaDict.objectForKey(key);
			//If the attribute is not part of the schema do notify the user
			if(attInFile == null){
				if(!reservedWordsSet().containsObject(key) && shouldValidateSchema ){
					isValid = false;
				logs.append("\n"+"\t\t This key is not part of the Schema: KEY: " + key);
				}
				//If the attribute is part of the schema lets add it to the attribs in file set.
			} else {
				attributesInFile.addObject(attInFile);
			}
		}//end for
		
		// Skipped entirely when schema validation is turned off.
		if(shouldValidateSchema){
			for (int i = 0; i < requieredAttributes.count(); i++) {
				XMLSchemaAttribute requieredAtt = (XMLSchemaAttribute) requieredAttributes.objectAtIndex(i);
				if(!attributesInFile.containsObject(requieredAtt)){
					isValid = false;
					logs.append(" \n"+"\t\tMissing requiered attributes on first row of the text file. The fallowing Schema Attrribute is requiered by the schema. Attribute: " + requieredAtt.xpath());
				}	
			}//end for
		}//end if
		
		//If it is an event, validate the dates
		if(channelIsEvent){
			//Validate that required date/time fields are present
			if(keys.containsObject(CAS_EVENT_START_DATE)){
				hasStartDateField = true;
			}
			if (keys.containsObject(CAS_EVENT_START_TIME)) {
				hasStartTimeField = true;
			}
			if (keys.containsObject(CAS_EVENT_START_DATE_TIME)) {
				hasStartCombinedField = true;
			}
			
			//End date checks
			if (keys.containsObject(CAS_EVENT_END_DATE)) {
				hasEndDateField = true;
			}
			if (keys.containsObject(CAS_EVENT_END_TIME)) {
				hasEndTimeField = true;
			}
			if (keys.containsObject(CAS_EVENT_END_DATE_TIME)) {
				hasEndCombinedField = true;
			}
			if(hasStartTimeField && !hasStartDateField){
				isValid = false;
				logs.append(" \n"+"\t\tThe Event Start Date information can not be processed. The " + CAS_EVENT_START_DATE + " field is required if "+ CAS_EVENT_START_TIME + " field is provided.");
			}
			
			// A combined date-time column must stand alone. Supplying it together with a separate
			// date or time column for the same end is invalid.
			if((hasStartDateField || hasStartTimeField) && hasStartCombinedField){
				isValid = false;
				logs.append(" \n"+"\t\tThe Event Start Date information can not be processed. The " + CAS_EVENT_START_DATE_TIME + " field has to be by itself for the Event Start date. Do not provide more Event Start date info. ");			
			}
			
			if(hasEndTimeField && !hasEndDateField){
				isValid = false;
				logs.append(" \n"+"\t\tThe Event End Date information can not be processed. The " + CAS_EVENT_END_DATE + " field is required if "+ CAS_EVENT_END_TIME + " field is provided.");
			}
			
			if((hasEndDateField || hasEndTimeField) && hasEndCombinedField){
				isValid = false;
				logs.append(" \n"+"\t\tThe Event End Date information can not be processed. The " + CAS_EVENT_END_DATE_TIME + " field has to be by itself for the Event End date. Do not provide more Event End date info. ");			
			}
		}
		
		
		return isValid;
	}
	
	/** Appends the xml node for the given attribute to the buffer */
	private void createNodeForAttribute(StringBuffer xml, XMLSchemaAttribute att, NSMutableDictionary record){
		if(att.isListType()){
			createNodeForDataListAttribute(xml, att, record);
		} else {
			createNodeForRegularAttribute(xml, att, record);
		}//end if

	}
	
	/** Appends the xml portion for a DataList style attribute to the buffer
	 * @param xml The buffer receiving the XML segment
	 * @param att The SchemaAttribute corresponsing to the field
	 * @param record The record currently being parsed */
	private void createNodeForDataListAttribute(StringBuffer xml,XMLSchemaAttribute att,NSMutableDictionary record){
		DataList dataList = att.dataList();
		EOEditingContext editingContext = EOFactory.actionEditingContext();
		EOFactory.lock(editingContext);
		try{
			if(dataList != null){
				String dataListXml = null;
				if(att.isSecured() && securedAttributeGroups.containsKey(att.guid())){
					dataListXml = ContentImportDataListWrapper.CreateContentImportDataList(editingContext, locale,att ,record, dataListCache, securedAttributeGroups.get(att.guid()).allObjects());
				}else{
					dataListXml = ContentImportDataListWrapper.CreateContentImportDataList(editingContext, locale,att ,record, dataListCache);
				}
			
			xml.append(dataListXml);
			}
		}finally{EOFactory.unlock(editingContext);}
		
	}
	
	/** Appends the xml portion for a non DataList style attribute to the buffer
	 * @param xml The buffer receiving the XML segment
	 * @param att The SchemaAttribute corresponsing to the field
	 * @param record The record currently being parsed */
	private void createNodeForRegularAttribute(StringBuffer xml,XMLSchemaAttribute att,NSMutableDictionary record){
		// Fields absent from the record produce no element at all.
		if(record.objectForKey(att.xpath()) != null){
			StringBuffer sb = new StringBuffer();
			sb.append("<");
			sb.append(att.systemValue());
			// Secured attributes carry their user group tag reference keys joined by "+". Groups
			// with keys A and B give SECURITY="A+B". The order follows the set's allObjects().
			if(att.isSecured() && securedAttributeGroups.containsKey(att.guid())){
				sb.append(" SECURITY=\"");
				NSArray<XMLAttributeUserGroup> groups = securedAttributeGroups.get(att.guid()).allObjects();
				for(int i=0;i<groups.size();i++){
					XMLAttributeUserGroup group = groups.get(i);
					if(i>0){
						sb.append("+");
					}
					sb.append(group.tag().referenceKey());
				}
				sb.append("\"");
			}
			sb.append("><![CDATA[");
			// Values go into a CDATA section. "]]>" inside a value would end the section early, so
			// it is written as "]]&gt;". For example, "a]]>b" becomes "a]]&gt;b" in the stored
			// XML.
			sb.append(((String) record.objectForKey(att.xpath())).replace("]]>", "]]&gt;"));
			sb.append("]]></");
			sb.append(att.systemValue());
			sb.append(">");
			xml.append(sb.toString());
		}//end if
			
	}
	
	/** Creates an open tag, appends the contents of the buffer and adds a close tag. */
	private void wrappXmlWithAttribute(StringBuffer xml, String attributeName){
		StringBuffer openTag = new StringBuffer();
		openTag.append("<");
		openTag.append(attributeName);
		openTag.append(">");
		
		StringBuffer closeTag = new StringBuffer();
		closeTag.append("</");
		closeTag.append(attributeName);
		closeTag.append(">");
		
		xml.insert(0, openTag);
		xml.append(closeTag);
	}
	private String maskToUse = null;
	/** Gets the time and date masks and appends them */
	private String maskToUse(){
		if(maskToUse == null){
			StringBuffer sb = new StringBuffer();
			if(dateMask != null){
				sb.append(dateMask.trim());
			}
			if(timeMask != null){
				sb.append(" ");
				sb.append(timeMask.trim());
			}
			maskToUse = sb.toString();
		}
		
		return maskToUse;
	}
	
	/** Parses a date string according to the given mask
	 * @param dateString The date string to parse
	 * @throws CVDataFormatException If an exception occurs parsing the date string */
	private NSTimestamp formatDate(String dateString) throws CVDataFormatException{
		NSTimestamp date = DateTimeUtils.formatDateThrowException(dateString, maskToUse());
		return date;
	}
	
	/** Parses a date provide in two or three parts
	 * @param date The date portion
	 * @param time The time portion
	 * @param dateTime The date and time portion. If dateTime is provided by itself then date and time must be null
	 * @return A date object or null
	 * @throws CVDataFormatException If an exception occurs parsing the date string */
	private NSTimestamp formatDate(String date,String time,String dateTime) throws CVDataFormatException{
		NSTimestamp dateObject = null;
		if(dateTime != null){
			dateObject = formatDate(dateTime);
		} else if(date != null || time != null){
			//If there is no date but a time object throw a format error since we cant have only time
			if(time!=null && date==null){
				logs.append(" \n"+"\t\t A time field can not exist without a date field.");
				CVDataFormatException e = new CVDataFormatException();
				throw e;
			}
			
			StringBuffer sb = new StringBuffer();
			if(date != null){
				sb.append(date.trim());
			}
			
			sb.append(" ");
			if(time != null){
				sb.append(time.trim());
			} else {
				sb.append("12:00 AM");
			}
			dateObject = formatDate(sb.toString());
		}
		
		return dateObject;
	}
	
	/** Looks at the record for event start date values. The fields CAS_EVENT_START_DATE, CAS_EVENT_START_TIME, CAS_EVENT_START_DATE_TIME
	 * will be checked for values. If all the fields are empty then default values specified by the user will be used.
	 * @param record The current record
	 * @return A Timestamp object containing a date and time
	 * @throws CVDataFormatException If an exception occurs parsing the date string */
	private NSTimestamp handleEventStartDate(NSMutableDictionary record) throws CVDataFormatException{
		String date = (String) record.objectForKey(CAS_EVENT_START_DATE);
		String time = (String) record.objectForKey(CAS_EVENT_START_TIME);
		String dateTime = (String) record.objectForKey(CAS_EVENT_START_DATE_TIME);
		NSTimestamp dateObject = null;
		
		if(date == null && time == null && dateTime == null){
			dateObject = this.eventStartDate;
		} else {
			dateObject = formatDate(date,time,dateTime);
		}
	return dateObject;
		
	}
	
	/** Looks at the record for event end date values. The fields CAS_EVENT_END_DATE, CAS_EVENT_END_TIME, CAS_EVENT_END_DATE_TIME
	 * will be checked for values. If all the fields are empty then default values specified by the user will be used.
	 * @param record The current record
	 * @return A Timestamp object containing a date and time
	 * @throws CVDataFormatException If an exception occurs parsing the date string */
	private NSTimestamp handleEventEndDate(NSMutableDictionary record) throws CVDataFormatException{
		String date = (String) record.objectForKey(CAS_EVENT_END_DATE);
		String time = (String) record.objectForKey(CAS_EVENT_END_TIME);
		String dateTime = (String) record.objectForKey(CAS_EVENT_END_DATE_TIME);
		NSTimestamp dateObject = null;
		
		if(date == null && time == null && dateTime == null){
			dateObject = this.eventEndDate;
		} else {
			dateObject = formatDate(date,time,dateTime);
		}
	return dateObject;
	}
	
	/** Parses a date from the record for the specified key
	 * @param record The row of data to parse
	 * @param key The key to parse
	 * @return A date object or null*/
	private NSTimestamp parseDateForKey(NSMutableDictionary record, String key){
		 NSTimestamp result = null;
		 try{
			 String dateString =(String) record.objectForKey(key);
			 if(dateString!=null){
				 result = formatDate(dateString);
			 }
		 } catch(ClassCastException e){
			
		 }
		 catch (Exception e) {
			 logs.append(" \n"+"\t\t Unable to format the date for field " + key + ". DateMask = " + maskToUse() + " Record: " + record);
		}
		 
		 return result;
	}
	
	/** Generates the xml for a record
	 * @param record A map based off the column headers and values of the record
	 * @param rootAttribute The XMLSchemaAttribute that we will parse for records
	 * @param wrapWithName The name of the root xml block to wrap the record with 
	 * @throws CVSystemException If there is a problem with the data in the record
	 * @return A String representing the row's SCHEMA content */
	private String generateXml(NSMutableDictionary record, XMLSchemaAttribute rootAttribute, String wrapWithName) throws CVSystemException{
		boolean isRequired = false;
		StringBuffer xml = new StringBuffer();
		XMLSchemaAttribute att;
		NSArray<XMLSchemaAttribute> rootAttrChildren = rootAttribute.children();
		
		//Process SCHEMA attributes
		if(rootAttrChildren != null){
			int rootChildrenCount = rootAttrChildren.count();
			for(int i = 0; i < (rootChildrenCount); i++){
				//is the attribute selectable
				if(rootAttrChildren.objectAtIndex(i).attributeType().equalsIgnoreCase("s")){
					att = rootAttrChildren.objectAtIndex(i);
					isRequired = false;
					if(att.minOccurs().equals(one)){
						isRequired = true;
					}
					if(isRequired && record.objectForKey(att.xpath()) == null){
						logs.append(" \n"+"\t\t The following Schema Attribute is required by the schema. Attribute: " + att.xpath());
						throw new CVSystemException();
					} else {
						
						//If the attribute is a counter then we should generate a value instead of pulling one from the record
						if(att.isCounter()){
							StringBuffer sb = new StringBuffer();
							if(att.counterPrefix()!=null){
								sb.append(att.counterPrefix());
							}
							sb.append(newCounterValue(att));
							record.setObjectForKey(sb.toString(), att.xpath());
						}
						
						createNodeForAttribute(xml,att,record);
					}//end if
				}//end if
			} //end for
		
			
		}//end if
		wrappXmlWithAttribute(xml,wrapWithName);
		return xml.toString();
	}
	/**
	 * Login-to-user cache shared across records. Logins that resolve to no user are not cached.
	 */
	public NSMutableDictionary userDict = new NSMutableDictionary();
	/** Creates a content wrapper for a record
	 * @param ec
	 * @param record
	 * @return A ContentWrapper object or <code>null</code> if there was an error*/
	protected ContentImportWrapper createContentWrapperForRecord(EOEditingContext ec,NSMutableDictionary record){
		ContentImportWrapper wrapper = null;
		// Failure messages are inserted at this saved position, so each summary line comes before
		// any detail lines the same record appended during processing, such as a missing-attribute
		// line from generateXml.
		int errorIndex = logs.length();
		try {
			wrapper = initWrapper();
			NSMutableArray fileCats = handleContentCategories(ec, record);
			//If we got any categories append them to the list of default categories
			if(fileCats!=null){
				NSMutableSet newCats = new NSMutableSet();
				//If there are any categories do add them
				if(this.selectedContentTags!=null){
					newCats.addObjectsFromArray(selectedContentTags);
				}
				newCats.addObjectsFromArray(fileCats);
				wrapper.setSelectedContentTags(newCats.allObjects());
			}
			
			//Content date added
			if(record.objectForKey(DATE_ADDED_KEY)!=null){
				wrapper.setDateAdded(parseDateForKey(record, DATE_ADDED_KEY));
				record.removeObjectForKey(DATE_ADDED_KEY);
			}
			
			//Content Date Modified
			if(record.objectForKey(DATE_MODIFIED_KEY)!=null){
				wrapper.setDateModified(parseDateForKey(record, DATE_MODIFIED_KEY));
				record.removeObjectForKey(DATE_MODIFIED_KEY);
			}
			
			//Display Start Date
			if(record.objectForKey(DISPLAY_START_DATE_KEY)!=null){
				wrapper.setDisplayStartDate(parseDateForKey(record, DISPLAY_START_DATE_KEY));
				record.removeObjectForKey(DISPLAY_START_DATE_KEY);
			}
			
			//Display End Date
			if(record.objectForKey(DISPLAY_END_DATE_KEY)!=null){
				wrapper.setDisplayEndDate(parseDateForKey(record, DISPLAY_END_DATE_KEY));
				record.removeObjectForKey(DISPLAY_END_DATE_KEY);
			}
						
			//Assign user information
			if(record.objectForKey(CREATED_BY_KEY) != null){
				String userID  = (String) record.objectForKey(CREATED_BY_KEY);
				UserInformation user = (UserInformation) userDict.objectForKey(userID);
				if(user==null){
					try {
						user = UserInformation.userWithLoginInDomain(ec,channel.site(), userID);
						if(user!=null){
							userDict.setObjectForKey(user,userID);
						}
					} catch (Throwable e) {
						logger.error(e,e);
					}
					
				}
				if(user != null){
					wrapper.setUserName(user.fullName());
					wrapper.setUserID(user.guid());
				}
				record.removeObjectForKey(CREATED_BY_KEY);
			}
			
			
			//Handle DocumentID
			if(record.objectForKey(DOCUMENTID_KEY)!=null){
				wrapper.setDocumentID((String) record.objectForKey(DOCUMENTID_KEY));
				record.removeObjectForKey(DOCUMENTID_KEY);
			} else  {
				wrapper.setDocumentID(generateDocumentID());
			}
			
			//handle Alias ID
			if(record.objectForKey(ALIASID_KEY)!=null){
				wrapper.setAliasID((String) record.objectForKey(ALIASID_KEY));
				record.removeObjectForKey(ALIASID_KEY);
			}
			
			//Handle owner 
			if(record.objectForKey(OWNER_KEY) != null){
				String userID  = (String) record.objectForKey(OWNER_KEY);
				UserInformation user = (UserInformation) userDict.objectForKey(userID);
				if(user==null){
					try {
						user = UserInformation.userWithLoginInDomain(ec,channel.site(), userID);
						if(user!=null){
							userDict.setObjectForKey(user,userID);
						}
					} catch (Throwable e) {
						logger.error(e,e);
					}
					
				}
				if(user != null){
					wrapper.setOwner(user);
				} else {
					wrapper.setOwner(this.owner);
				}
				record.removeObjectForKey(OWNER_KEY);
			} else {
				wrapper.setOwner(this.owner);
			}
			
			//Generate the XML for our file
			if(record.allKeys()!=null){
			NSTimestamp eventStart,eventEnd;
			
			//If the channel is an event then handle the event date
			if(channel.channelIsEvent()){
				eventStart = handleEventStartDate(record);
				eventEnd = handleEventEndDate(record);
				
				// Event dates from the record replace the defaults only when they produced a
				// value.
				if(eventStart!=null){
					wrapper.setEventStartDate(eventStart);
				}
				
				if(eventEnd!=null){
					wrapper.setEventEndDate(eventEnd);
				}
			}
	
			// The same record feeds both schemas. Content XML is wrapped in the channel reference
			// key, and metadata XML is wrapped in "META".
			String contentXml = generateXml(record, this.rootSA,channel.referenceKey());
			wrapper.setRawRecord(record);
			wrapper.setXml(contentXml);
			//Do the same for MetaData
			if(channel.hasMetaDataSchema()){				
				String contentMetaXml = generateXml(record, this.metaSA,"META");
				wrapper.setMetaXml(contentMetaXml);
			}
			}
		} catch (CVSystemException sException) {
			wrapper = null;
			logs.insert(errorIndex, "\n\n"+"\t\t" + " Unable to create Content Record because required attributes are missing.See log below:\n Record: " +record );
		} catch(CVXMLException xmlExcpetion){
			wrapper = null;
			logs.insert(errorIndex, "\n\n"+"\t\t" + " Unable to create Content Record.Unable to parse XML .See log below:\n Record: " +record );
		} catch(CVDataFormatException formatException){
			wrapper = null;
			logs.insert(errorIndex, "\n\n"+"\t\t" + " Unable to create Content Record.Unable to format event dates .DateMask = "+ maskToUse() +" See log below:\n Record: " +record );
		}
		catch (Throwable exception) {
			wrapper = null;
			logs.insert(errorIndex, "\n\n"+"\t\t" + " Unable to create Content Record.A general exception occurred. See log below:\n Record: " +record +"\nException: " + exception);			
			logger.error(exception, exception);
		}
		return wrapper;
		
	}
	
	/**
	 * Resolved tags keyed by formatted reference key, kept for the whole run. Lookups that find
	 * nothing are not cached.
	 */
	private NSMutableDictionary categoryCache = new NSMutableDictionary();
	
	/** Called when proccessing a new entry
	 * @param ec An active action EOEditingContext
	 * @param record A map assiciating colunm headers with values to import
	 * @return A list containing file categories or <code>null</code> if no categories were found*/
	public NSMutableArray handleContentCategories(EOEditingContext ec, NSMutableDictionary record){
		NSMutableArray fileContentCategories = null;
		
		//If there are categories lets process them
		if(record.objectForKey(CATEGORY_KEY)!=null){
			Object cats = record.objectForKey(CATEGORY_KEY);
			//Lets make this simpler by making sure we're always dealing with a mutablearray
			NSMutableArray vals = null;
			if(cats instanceof String){
				vals = new NSMutableArray();
				vals.addObject(cats);
			} else if(cats instanceof NSMutableArray){
				vals = (NSMutableArray)cats;
			}
			
			java.util.Enumeration e = vals.objectEnumerator();
			Tag tag;
			while(e.hasMoreElements()){
				String refKey = StringUtils.formatReferenceKey((String) e.nextElement());
				tag = (Tag) categoryCache.objectForKey(refKey);
				if(tag==null){
					try {
						tag = Tag.subjectTagForReferenceKeyInDomain(ec,refKey,activeRepository);
						if(tag!=null){
							categoryCache.setObjectForKey(tag, refKey);
						}
					} catch (CVDatabaseException exception) {
						ExceptionLogWriter.logException(exception,"ContentImportThread.handleCategories() unable to fetch category for refkey "+ refKey);		
					}
				}
				
				if(tag!=null){
					//If we need to initialize it lets do so 
					if(fileContentCategories == null){
						fileContentCategories = new NSMutableArray();
					}
					fileContentCategories.addObject(tag);
				}
			}
			
			record.removeObjectForKey(CATEGORY_KEY);
		}
		
		return fileContentCategories;
	}
	/**
	 * Sends nothing without an address. Send failures are logged and not rethrown.
	 */
	private void sendMailToUser(String logs) {
		if ((this.emailAddress != null) && (!this.emailAddress.equals(""))) {
			try {
				CVMail.sendPlainTextMail(this.mailInfo.host, this.mailInfo.useAuth,this.mailInfo.userName,
								this.mailInfo.authPass, this.adminEmail,
								new NSArray(this.emailAddress), null, null,
								CVLocalizedResourceManager
										.resourceForKeyAndLocale(
												"SITE_WIDE_IMPORT_EMAIL_SUBJECT",
												this.activeLocale), logs);
			} catch (Exception e) {
				ExceptionLogWriter.logException(
						e,
						"DatFormImportThread.sendMailToUser() unable to sendMail to user ");
			}
		}
	}
	/**
	 * Writes the import log entry and returns its text for the mail. Failed rows are parsed
	 * records minus saved records: 120 parsed and 100 saved give 20. Records rejected while
	 * reading the file appear only in the reading errors section.
	 */
	private String createLogEntry(EOEditingContext ec,ParseImportedData parser) {
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append("\n\n" + "\t\t" + "==========================================\n ");
		logBuffer.append("\t\t" + "Date: ");
		logBuffer.append(new NSTimestamp());
		logBuffer.append("\n" + "\t\t" + "User: ");
		logBuffer.append(activeUser.fullName());
		super.setCurrentProgress("10");
		int totalRecords = 0;
		if (parser != null) {
			logBuffer.append("\n" + "\t\t" + "Rows in file: ");
			logBuffer.append(parser.totalRecords());
			logBuffer.append("\n" + "\t\t"+ "Successfully parsed records: ");
			totalRecords = parser.successRecords();
			logBuffer.append(totalRecords);
			logBuffer.append("\n" + "\t\t"+ "Successfully saved records: ");
			logBuffer.append(this.dataBaseRecords);
			// Append the file reading errors if any
			if ((parser.getErrors() != null) && (parser.getErrors().length() > 0)) {
				logBuffer.append("\n\n" + "\t\t"+ "*** Reading file errors: ");
				logBuffer.append(parser.getErrors());
			}
		}
		
		if ((logs != null) && (logs.length() > 0)) {
			logBuffer.append("\n\n" + "\t\t"+ "*** Saving errors: ");
			logBuffer.append(logs);
			logBuffer.append("\n\n");
		}
		super.setCurrentProgress("50");
		try {
			ImportLogBean importLogBean = new ImportLogBean();
			importLogBean.setSiteGuid(channel.site().guid());
			importLogBean.setUserID(activeUser.fullName());
			importLogBean.setSuccessfulRows(new Integer(this.dataBaseRecords));
			importLogBean.setFailedRows(new Integer(
					totalRecords - this.dataBaseRecords));
			importLogBean.setIpAddress(this.ipAddress);
			importLogBean.setSiteRefKey(channel.site().referenceKey());
			importLogBean.setType(LookupCode.importLogContentCode(ec).systemValue());
			importLogBean.setErrorMsg(logBuffer.toString());
			ImportLogger.writeLogEntry(importLogBean,
					channel.referenceKey(), channel.site().referenceKey());
			super.setCurrentProgress("90");
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(
					exception,
					"ImportThread.createLogEntry() unable to create ImportLog for contentChannel "
							+ this.channel);
		}
		return logBuffer.toString();
	}
	private int dataBaseRecords = 0;
	
	
	/**
	 * Order matters here. Optional delete runs first, then the file is parsed and its header
	 * validated. Valid records are inserted in one transaction, together with the counter updates.
	 * XML generation and the import log and mail run afterwards, and they also run when the header
	 * is invalid and nothing was inserted.
	 */
	@Override
	public void performAction() {
		ParseImportedData parse = null;
		Connection connection = null;
		Statement stmt = null;
		int noOfFailedImportsDueToInvalidRegex = 0;
		EOEditingContext editingContext = EOFactory.actionEditingContext();
		EOFactory.lock(editingContext);
		try{
			try {
				if (deleteContent) {
					super.setMajorStatus(CVLocalizedResourceManager
									.resourceForKeyAndLocale(
											"IMPORTTHREAD_DELETING_RECORDS",
											activeLocale));
					deleteAction(editingContext);
				}
				
				parse = new ParseImportedData(importFile,
										delimiter,
										textQualifier,
										activeLocale.localeCode());
				
				NSArray records = parse.getRecords();
				
				NSMutableArray insertedContentTexts = new NSMutableArray();
				
				super.setTotalProgress("100");
				super.setCurrentProgress("0");
				super.reset = true;
				super.setMajorStatus(CVLocalizedResourceManager
						.resourceForKeyAndLocale(
								"IMPORTTHREAD_IMPORTING_RECORDS", activeLocale));
				super.setMinorStatus(CVLocalizedResourceManager
						.resourceForKeyAndLocale(
								"IMPORTTHREAD_PREPARING_RECORD", activeLocale)
						+ " (0 "
						+ CVLocalizedResourceManager.resourceForKeyAndLocale(
								"SITEWIDE_OF", activeLocale) + " "
						+ records.count() + " )");
				if (validateSchema(parse)) {
					if (records != null) {
						ContentImportWrapper wrapper = null;
						NSArray<String> keys = parse.getKeys();
						// Start a new connection and transaction for importing data.
						connection = TransactionManager.createConnection();
						// With autocommit off, every inserted record and the counter updates
						// commit together at the end. Any exception caught below rolls back the
						// whole import, but not the delete phase, which committed on its own.
						connection.setAutoCommit(false);
						stmt = connection.createStatement();
						PreparedStatementHelper preparedStatementHelper = new PreparedStatementHelper(
								connection);
						// Import each record.
						for (int i = 0; i < records.count(); i++) {
							super.setMinorStatus(CVLocalizedResourceManager
									.resourceForKeyAndLocale(
											"IMPORTTHREAD_PREPARING_RECORD",
											activeLocale)
									+ " ("
									+ i
									+ " "
									+ CVLocalizedResourceManager
											.resourceForKeyAndLocale(
													"SITEWIDE_OF", activeLocale)
									+ " " + records.count() + " )");
							// Validate Content attribures as per XMLAttributes RegularExpression
							if (validateContentAttributesAgainstSecurityRegex(
									((NSMutableDictionary) records
											.objectAtIndex(i)), keys)) {
								noOfFailedImportsDueToInvalidRegex++;
							} else {

								wrapper = createContentWrapperForRecord(
										editingContext,
										(NSMutableDictionary) records
												.objectAtIndex(i));
								if (wrapper != null) {
									// Create the import data for each
									// piece of content.
									com.renrevia.model.Content.importData(
											wrapper, preparedStatementHelper);
									insertedContentTexts.addObject(wrapper
											.getContentTextID());
									dataBaseRecords++;
								}
								// Update the progress bar.
								try {
									// Progress uses integer division before rounding. Record 50 of
									// 200 gives 25. Errors updating progress are ignored.
									super.setCurrentProgress(String
											.valueOf(Math.round(i * 100
													/ records.count())));
								} catch (Throwable e) {
								}
							}
						}

						// Update all counters and current channel counters
						// in one batch.
						Vector sql = new Vector();
						if (counterDict != null
								&& counterDict.allKeys() != null
								&& counterDict.allKeys().count() > 0) {
							java.util.Enumeration e = counterDict.allKeys()
									.objectEnumerator();
							while (e.hasMoreElements()) {
								XMLSchemaAttribute att = (XMLSchemaAttribute) e
										.nextElement();
								Integer value = (Integer) counterDict
										.objectForKey(att);
								if (value != null) {
									sql.add("UPDATE SCHEMAATTRIBUTE set COUNTER = "
											+ value.intValue() + " where RECORDID='"
											+ att.guid() + "'");
								}

							}
						}
						// Persists the last generated document number, so the next run continues
						// after it.
						sql.add("UPDATE CONTENTCHANNEL SET COUNTER = " + currentChannelCount
								+ " where RECORDID='" + channel.guid() + "'");
						TransactionManager.executeBatchStatements(sql, stmt);
						// Commit all the changes to the database
						TransactionManager.commitConnection(connection);
						preparedStatementHelper.closeAllStatements();

					}
				} else {
					logs.insert(0, "\t\t"
							+ "The file entered is not valid. See logs below: \n");
				}

				// Runs after the commit, so a failure here does not undo the import. The user is
				// told to regenerate the XML files instead.
				try {
					// Generate the xml files for the inserted content.
					super.setTotalProgress("100");
					super.setCurrentProgress("0");
					super.reset = true;
					ChannelXmlGenerator generator = new ChannelXmlGenerator(
							this, locale);

					IFileManager fileManager = FileManagerFactory
							.getInstance(stagingConnectionInfo, null);
					IFileManager liveFileManager = FileManagerFactory
							.getInstance(liveConnectionInfo, null);
					generator.setManagers(fileManager, liveFileManager);
					super.setMajorStatus(generator
							.getLocalizedResource("CONTENTIMPORTTHREAD_GENERATION_FOR_CHANNEL"));
					generator.processGuids(editingContext,
							insertedContentTexts, activeRepository
									.referenceKey());
				} catch (Throwable generatorException) {
					logger.error(generatorException,
							generatorException);
					logs.append("\t\t"
							+ "An Exception has occurred attempting to create content xml records. The content records were created in the database but you will need to regenerate the content xml files. \n");
				}
				super.setMajorStatus(CVLocalizedResourceManager
						.resourceForKeyAndLocale("IMPORTTHREAD_SAVINGLOGS",
								activeLocale));
				super.setMinorStatus("");
				super.setCurrentProgress("0");
				String loggedInfo = createLogEntry(editingContext, parse);
				sendMailToUser(loggedInfo);
				super.setCurrentProgress("95");
				((ContentImportMessage) super.getNextPageComponent())
						.useParser(parse, dataBaseRecords, channel,
								noOfFailedImportsDueToInvalidRegex);
			} catch (CVIOException ioException) {
				logs.append("An IO Exception has occured. Please check the file you are trying to import. \n");
				String loggedInfo = createLogEntry(editingContext, null);
				sendMailToUser(loggedInfo);
				ioException
						.appendLogInfo("ImportThread.performParse() An IO Exception has occurred");
				ioException.setErrorNumber(3001);
				ExceptionHandler exceptionHandler = new ExceptionHandler(
						ioException);
				exceptionHandler.logException();
				try {
					if(connection != null){
						connection.rollback();
					}
				} catch (SQLException e) {
					logger.error(e,e);
				}
			}catch (PatternSyntaxException patnSyntaxException) {
				logger.error(patnSyntaxException,
						patnSyntaxException);
				logs.append("\t\t"  + "A PatternSyntax Exception has occured. Please check the regex pattern \n");
				try {
					if(connection != null){
						connection.rollback();
					}
				} catch (SQLException e) {
					logger.error(e,e);
				}
				String loggedInfo = createLogEntry(editingContext, null);
				sendMailToUser(loggedInfo);
				((ContentImportMessage) super.getNextPageComponent())
						.useParser(parse, 0, channel,
								noOfFailedImportsDueToInvalidRegex);
			}catch (CVDatabaseException dbException) {
				logger.error(dbException, dbException);
				logs.append("\t\t"
						+ "A Database Exception has occured. Please contact customer support or try again later. \n");
				String loggedInfo = createLogEntry(editingContext, null);
				sendMailToUser(loggedInfo);
				dbException
						.appendLogInfo("ImportThread.performParse() Unable to save changes to the dataBase");
				dbException.setErrorNumber(3001);
				ExceptionHandler exceptionHandler = new ExceptionHandler(
						dbException);
				exceptionHandler.logException();
				try {
					if(connection != null){
						connection.rollback();
					}
				} catch (SQLException e) {
					logger.error(e,e);
				}
			} catch (Throwable exception) {
				logger.error(exception,exception);
				logs.append("\t\t"
						+ "A Database Exception has occured. Please contact customer support or try again later. \n");
				String loggedInfo = createLogEntry(editingContext, null);
				sendMailToUser(loggedInfo);
				CVSystemException sysException = new CVSystemException(exception);
				sysException
						.appendLogInfo("ImportThread.performParse() Unable to save changes to the dataBase");
				ExceptionHandler exceptionHandler = new ExceptionHandler(
						sysException);
				exceptionHandler.logException();
				try {
					if(connection != null){
						connection.rollback();
					}
				} catch (SQLException e) {
					logger.error(e,e);
				}
			}
					
		} catch(Throwable e){
			throw e;		
		} finally {
			// Runs on every outcome. The progress thread is marked done, the lock is released, and
			// the uploaded import file is deleted.
			done = true;
			EOFactory.unlock(editingContext);
			importFile.delete();
			try {
				TransactionManager.closeStatement(stmt);
				TransactionManager.closeConnection(connection);
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		
	}

	

	/**
	 * Deletes every content record of the channel before the import. Each record is committed
	 * separately, so if a later record fails, the earlier deletions stay. Files are removed before
	 * the rows, and errors removing files are only logged. Any other error is logged and rethrown
	 * as CVDatabaseException, which stops performAction before the file is parsed.
	 */
	public void deleteAction(EOEditingContext ec) throws CVDatabaseException{
		
		Connection connection = null;
		Statement stmt =null;
		try {
			
			//localize the channel and context
			this.channel = (ContentChannel) EOUtilities.localInstanceOfObject(ec,this.channel);
			
			ec.invalidateObjectsWithGlobalIDs(new NSArray(ec.globalIDForObject(channel)));
			
			NSArray contentRecords = channel.allContent();
			super.setTotalProgress("100");
			super.setCurrentProgress("0");
			if(contentRecords!=null && contentRecords.count()>0){
			
				int info = 0;
				int totalRecords = contentRecords.count();
				super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("IMPORTTHREAD_DELETING_RECORD",activeLocale)
													+ " (0 "
													+ CVLocalizedResourceManager.resourceForKeyAndLocale("SITEWIDE_OF",activeLocale)
													+ " "
													+ totalRecords
													+ " )");
				//Start the connection and transaction
				connection = TransactionManager.createConnection();
				connection.setAutoCommit(false);
				stmt = connection.createStatement();
				Content contentToDelete;
				// Walks the list from the last record to the first.
				for (int j = contentRecords.count(); j > 0;) {
					j--;
					contentToDelete = (Content) contentRecords.objectAtIndex(j);
					info++;
					super.setMinorStatus(CVLocalizedResourceManager
							.resourceForKeyAndLocale(
									"IMPORTTHREAD_DELETING_RECORD",
									this.activeLocale)
							+ " ("
							+ info
							+ " "
							+ CVLocalizedResourceManager
									.resourceForKeyAndLocale("SITEWIDE_OF",
											this.activeLocale) + " "
							+ totalRecords + " )");
					// Remove the staging and live files of the content
					try {
						String stagingDirectoryForVersion = stagingConnectionInfo.getRootMountPoint()+ stagingContentResourcePathDocIdDirectory(contentToDelete);
						FileUtils.deleteDirectory(new File(stagingDirectoryForVersion));
						String liveDirectory = liveConnectionInfo.getRootMountPoint()+ liveContentResourcePath(contentToDelete);
						FileUtils.deleteDirectory(new File(liveDirectory));
					} catch (Exception e) {
						logger.error(e,e);
					}
					
					
					String contentid = contentToDelete.guid();
					Vector sql = com.renrevia.model.Content.jdbcDeleteContent(contentToDelete, true);
					TransactionManager.executeBatchStatements(sql,stmt);
					//Save Log information
					super.setMinorStatus(CVLocalizedResourceManager
							.resourceForKeyAndLocale(
									"IMPORTTHREAD_SAVING_DELETE",
									this.activeLocale)
							+ " ("
							+ info
							+ " "
							+ CVLocalizedResourceManager
									.resourceForKeyAndLocale("SITEWIDE_OF",
											this.activeLocale) + " "
							+ totalRecords + " )");
					// Commits after each record, so a failure partway leaves the records already
					// processed deleted.
					TransactionManager.commitConnection(connection);
					ContentLog.createLogForIDAndAction(contentid,
							this.activeLocale, channel, activeRepository,
							1);
			
					try {
						currentProgress = String
								.valueOf(Math.round(info * 100 / totalRecords));
						super.setCurrentProgress(this.currentProgress);
					} catch (Exception e) {

						logger.error(e, e);
					}

				}
		
	}
	
		} catch (CVDatabaseException dbException) {
			logs.append("\t\tA Database Exception has occured while trying to delete the existing content records. Please contact customer support or try again later. \n");
			createLogEntry(ec, null);
			dbException.appendLogInfo("ImportThread.deleteAction()");
			dbException.setErrorNumber(3001);
			ExceptionHandler exceptionHandler = new ExceptionHandler(
					dbException);
			exceptionHandler.logException();
			throw dbException;
		} catch(Exception e){	
			CVDatabaseException dbException = new CVDatabaseException(e);
			logs.append("\t\tA Database Exception has occured while trying to delete the existing content records. Please contact customer support or try again later. \n");
			createLogEntry(ec, null);
			dbException.appendLogInfo("ImportThread.deleteAction()");
			dbException.setErrorNumber(3001);
			ExceptionHandler exceptionHandler = new ExceptionHandler(
					dbException);
			exceptionHandler.logException();
			throw dbException;
		} finally {
		    try {
		        TransactionManager.closeStatement(stmt);
		        TransactionManager.closeConnection(connection);
		    } catch (Exception e) {
		        logger.error(e, e);
		    }
		}

	}
	
	/**
	 * Live paths depend on the run's locale. Staging paths do not take a locale.
	 */
	public String liveContentResourcePath(Content content) {
        return CVResourcePathHelper.liveContentResourcePathInLocale(
                activeRepository.referenceKey(), content, locale);
    }
	
	public String stagingContentResourcePathDocIdDirectory(ContentText contentText) {
        return CVResourcePathHelper.stagingContentResourcePathDocIdDirectory(
            activeRepository.referenceKey(), contentText);
    }
	
	public String stagingContentResourcePathDocIdDirectory(Content content) {
	        return CVResourcePathHelper.stagingContentResourcePathDocIdDirectory(
	            activeRepository.referenceKey(), content);
	    }

}
