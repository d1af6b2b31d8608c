package com.renrevia.admin.data;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.utilities.ArrayUtility;
import com.renrevia.foundation.utilities.DatabaseContextDelegate;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.EOFactory;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.ImportLogBean;
import com.renrevia.model.utilities.ImportLogger;
import com.renrevia.model.utilities.logs.audit.UserActivityLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVMail;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.notification.EmailNotificationUtils;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Thread responsible to import users from a delimited text file.
 * Sets up the site, user, locale, user group of Importer as well as delimiter to be used and file.
 * It validates the schema and creates a UserXMLWrapper for valid users in file.
 * Saves the list of valid users wrappers.
 * The editing context is reverted if there is a database or IO error.
 * Saves log and sends email to importer.
 */
public class UserImportThread extends CVProgressThread
{
	public static Logger logger = Logger.getLogger(UserImportThread.class);

	private char delimiter;
	private char textQualifier;
	
	private File importFile;
	
	//Attributes to keep track of errors, count and log information
	private int dataBaseRecords	= 0;

	private Locale locale		= null;
	private StringBuffer logs 	= new StringBuffer();
	
	private EOEditingContext editingContext = null;
	
	//import attributes for user
	private String ipAddress 		= null;
	private String emailAddress 	= null;
	private UserInformation user	= null;
	
	//Arrays to validate the schema
	private NSMutableArray<String> keyArray = null;
	private NSMutableArray<String> requiredKeyArray = null;
	
	//import attributes for wrapper (other than description)
	private Site activeSite					 = null;
	private Site selectedView				 = null;
	private NSArray selectedSecurityRoles	 = null;
	private NSArray availableSecurityRoles	 = null;
	private boolean overwriteUserValue		 = false;
	private boolean isAdminUser				 = false;
	
	//Keys to sort out correspondent information/records
	private static final String FIRST_NAME 			= "$FIRSTNAME$";
	private static final String LAST_NAME  			= "$LASTNAME$";
	private static final String LOGIN 		  		= "$LOGIN$";
	private static final String EMAIL  				= "$EMAIL$";
	private static final String DEFAULT_VIEW		= "$DEFAULTVIEW$";
	private static final String VIEW    			= "$VIEW$";
	private static final String DEFAULT_LOCALE		= "$DEFAULTLOCALE$";
	private static final String LOCALE				= "$LOCALE$";
	private static final String CATEGORY 			= "$CATEGORY$";
	private static final String ROLE 				= "$ROLE$";
	private static final String REPORTING_GROUP		= "$REPORTINGGROUP$";
	
	private NSArray selectedViews				= null;
	private NSArray selectedCategories			= null;
	private NSArray selectedLocales				= null;
	private NSArray availableLocales			= null;
	private Tag		selectedReportingUserGroup	= null;
	private CVMailInfo mailInfo					= null;
	private String adminEmail					= null;
	private String landingPageLink				= null;
	/**
	 * Hours until the URL token of an imported user expires. The same value is passed to the
	 * notification mail.
	 */
	private int sessionTimeOutHours				= 0;

	/** Create and initialize the thread by setting all default variables that are necessary 
		to perform the thread run. Define the importFile, locale, delimiter, textQualifier and user.*/
	public UserImportThread( String activeLocaleId, String activeSiteId, String userValId, String selectedViewId, String selectedUserGroupId, NSArray selectedViewsIDs, NSArray selectedCategoriesIDs,NSArray selectedLocalesIDs, NSArray availableLocalesIDs, File importFile, char delimiter,char textQualifier, String ipAddress, String emailAddress, NSArray selectedSecurityRolesIDS, NSArray availableSecurityRolesIDS, boolean overwriteUserValue, boolean isAdminUser, CVMailInfo mailInfo, String adminEmail, String landingPageLink, int sessionTimeOutHours)
	{
		super("ImportThread");
		editingContext = EOFactory.actionEditingContext();
		// The lookups below fault objects into editingContext, which this thread reuses during the
		// import, so they run under its lock.
		EOFactory.lock(editingContext);
		
		try{
			this.mailInfo = mailInfo;
			this.adminEmail = adminEmail;
			
			this.ipAddress = ipAddress;
			this.emailAddress = emailAddress;
			this.isAdminUser = isAdminUser;
			this.overwriteUserValue = overwriteUserValue;
			// The importer's locale, used for localized messages and by the parser.
			this.locale = (Locale) AbstractEO.objectForID(editingContext, com.renrevia.model.Locale.eoEntityName(), activeLocaleId);
			this.activeSite = (Site) AbstractEO.objectForID(editingContext, com.renrevia.model.Site.eoEntityName(), activeSiteId);
			this.user = (UserInformation) AbstractEO.objectForID(editingContext, com.renrevia.model.UserInformation.eoEntityName(), userValId);
			if (selectedViewId != null)
			{
				this.selectedView =(Site) AbstractEO.objectForID(editingContext, com.renrevia.model.Site.eoEntityName(), selectedViewId);
			}
			if (selectedUserGroupId != null)
			{
				this.selectedReportingUserGroup =(Tag) AbstractEO.objectForID(editingContext, com.renrevia.model.Tag.eoEntityName(), selectedUserGroupId);
			}
			
			this.selectedViews = objectsForID(editingContext, selectedViewsIDs, com.renrevia.model.Site.eoEntityName());
			this.selectedCategories = objectsForID(editingContext, selectedCategoriesIDs, com.renrevia.model.Tag.eoEntityName());
			this.selectedLocales = objectsForID(editingContext, selectedLocalesIDs, com.renrevia.model.Locale.eoEntityName());
			this.availableLocales = objectsForID(editingContext, availableLocalesIDs, com.renrevia.model.Locale.eoEntityName());
			this.selectedSecurityRoles = objectsForID(editingContext, selectedSecurityRolesIDS, com.renrevia.model.SecurityRole.eoEntityName());
			this.availableSecurityRoles = objectsForID(editingContext, availableSecurityRolesIDS, com.renrevia.model.SecurityRole.eoEntityName());
			
			
			this.delimiter = delimiter;
			this.textQualifier = textQualifier;
			this.importFile = importFile;
			this.landingPageLink = landingPageLink;
			this.sessionTimeOutHours = sessionTimeOutHours;

			createKeysArray();
			createRequiredKeysArray();
		}catch(CVDatabaseException cvdbe) {
			logger.error("UserImportThread", cvdbe);
			// Any CVDatabaseException during a lookup aborts construction, so no thread is created
			// with partly loaded settings.
			throw new IllegalArgumentException("Unable to create instance of UserImportThread: " + cvdbe);
		}finally {
			EOFactory.unlock(editingContext);
		}
	}
	

	@Override
	public void performAction()
	{
		try {
			performParse();
		}
		catch (Throwable exception)
		{
			logger.error("UserImportThread.run() Unable to perform import", exception);
		}
		//Once the process of import is done, delete import file from server so we don't leave unnecessary files.
		finally
		{
			// done is set before the directory is removed, so an observer can see completion while
			// cleanup is still running.
			done = true;
			File tempDir = importFile.getParentFile();
			try {
				// deleteDirectory removes the whole parent directory of importFile, not just the
				// file, so the import file must sit in a directory of its own. This runs whether
				// the parse succeeded or not.
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException ioe) {
				logger.error("Unable to delete temp dir: " + tempDir  + ": " + ioe, ioe);
			}
		}
	}
	
	
	public NSArray objectsForID(EOEditingContext ec ,NSArray ids, String entityName) throws CVDatabaseException
	{
		NSMutableArray arr = null;
		// Returns null, not an empty array, when ids is null or empty. Callers test for null or
		// count before use.
		if(ids != null && ids.count() > 0 )
		{
			for(int i = 0; i < ids.count(); i++)
			{
				if( arr == null )
				{
					arr = new NSMutableArray();
				}
				arr.addObject(AbstractEO.objectForID( ec, entityName, (String)ids.objectAtIndex(i) ));
			}
		}
		return arr;
	}
	/**
	 * Adds the valid keys to an array 
	 */
	public void createKeysArray()
	{
		// Every header the file may use. Any other header fails validateUserSchema.
		keyArray = new NSMutableArray();
		keyArray.addObject(FIRST_NAME);
		keyArray.addObject(LAST_NAME);
		keyArray.addObject(LOGIN);
		keyArray.addObject(EMAIL);
		keyArray.addObject(DEFAULT_VIEW);
		keyArray.addObject(VIEW);
		keyArray.addObject(DEFAULT_LOCALE);
		keyArray.addObject(LOCALE);
		keyArray.addObject(CATEGORY);
		keyArray.addObject(ROLE);
		keyArray.addObject(REPORTING_GROUP);
	}
	
	/**
	 * Adds the required keys to an array 
	 */	
	public void createRequiredKeysArray()
	{
		// Headers that must be present. attributeForKey also treats these keys as mandatory in
		// each record.
		requiredKeyArray = new NSMutableArray();
		requiredKeyArray.addObject(FIRST_NAME);
		requiredKeyArray.addObject(LAST_NAME);
		requiredKeyArray.addObject(LOGIN);
		requiredKeyArray.addObject(EMAIL);
	}
	
	/**
	 *  Will match the headers set with the headers file. If a header does not exist in the 
	 *  headers file an error is added to the import log. If a required key is not 
	 *  present an error is added as well and the schema is not valid.
	 * 
	 */
	public boolean validateUserSchema(ParseImportedData value)
	{
		// Every unknown key and every missing required key is reported. The check does not stop at
		// the first problem.
		boolean isValid = true;
		NSArray<String> keys = value.getKeys();
		for(String key:keys)
		{
			// Header matching is exact, including the $ delimiters and letter case.
			if(!keyArray.contains(key))
			{
				isValid = false;
				value.addMessageToErrorLog("\n " + CVLocalizedResourceManager.resourceForKeyAndLocale ("USERIMPORT_INVALID_KEY", locale )  + " " + key);					
				logs.append("\n This key is not part of the user import schema: KEY: " + key );
			}
		}
		
		for(String requiredKey : requiredKeyArray)
		{
			if(!keys.contains(requiredKey))
			{
				isValid = false;
				value.addMessageToErrorLog("\n " + CVLocalizedResourceManager.resourceForKeyAndLocale ("USERIMPORT_MISSING_REQUIRED_KEY", locale )  + " " + requiredKey);					
				logs.append("\n This key is a required field: KEY: " + requiredKey );
			}
		}
		return isValid;
	}
	
	/**
	 * If key does not exist an exception is thrown when the key is required, otherwise null is returned.
	 */
	private String attributeForKey(NSMutableDictionary record, String key) throws CVSystemException
	{
		String result = null;
		
		// A key present with an empty value is returned as it is. Only an absent key triggers the
		// required check.
		if(record.objectForKey(key) != null)
		{
			result = (String) record.objectForKey(key);
		}
		else if(requiredKeyArray.containsObject(key))
		{
			logs.append("\n This key is a required field: KEY: " + key );
			// An absent required key aborts the whole record. createUserWrapper catches this and
			// discards the wrapper.
			throw new CVSystemException();
		}
		return result;
	}

	
	/**
	 * Creates the user wrapper object for the record. If user exists in system and overwriteValue flag is false 
	 * user will not be imported to the system. Imported users get the status "M".
	 * @param record - NSMutableDictionary for a row of values in the imported file.
	 * @return UserXMLWrapper which contains the attributes for the User record.
	 */
	public UserXMLWrapper createUserWrapper(NSMutableDictionary record)
	{
		// Marks where this record's log output starts. Summary messages for the record are
		// inserted here, so they come before any detail that attributeForKey appended while
		// reading the same record.
		int errorIndex = logs.length();
		UserXMLWrapper userXMLWrapper = null;
		try
		{
			String login = attributeForKey(record, LOGIN);
			UserInformation existingUser = UserInformation.userWithLoginInDomain(activeSite.editingContext(), activeSite, login);
			
			if(existingUser != null)
			{
				if(overwriteUserValue)
				{
					userXMLWrapper = new UserXMLWrapper(false);
					userXMLWrapper.setUser(existingUser);
				}
				else
				{
					// Existing users are skipped rather than updated unless overwriteUserValue is
					// set. In that case the method returns null.
					logs.insert(errorIndex, "\n\n Unable to create User Record because user is already in system.See log below:\n Record: " + record);
				}
			}
			else
			{
				userXMLWrapper = new UserXMLWrapper(true);
				userXMLWrapper.setAdminUser(isAdminUser);
			}

			if(userXMLWrapper != null)
			{
				userXMLWrapper.setLogin(login);
				userXMLWrapper.setFirstName(attributeForKey(record, FIRST_NAME));
				userXMLWrapper.setLastName(attributeForKey(record, LAST_NAME));
				userXMLWrapper.setEmail(attributeForKey(record, EMAIL));
				// A freshly generated primary key becomes the initial password, so no password
				// value is taken from the file.
				userXMLWrapper.setPassword(DatabaseContextDelegate.newPrimaryKey());
				
				userXMLWrapper.setRoleArray(availableSecurityRoles);
				userXMLWrapper.setStatus("M");
				
				/*
				 * Handle the Reporting group. Based on the field existing or not in the file, set the reportingUserGroup of the user wrapper accordingly.
				 * Tag is being stored as reporting user group.
				 */
				String reportingUserGroupId = attributeForKey(record, REPORTING_GROUP);
				// A blank or whitespace-only group value falls back to the group chosen by the
				// importer, as does a value that matches no security tag.
				if(reportingUserGroupId != null && reportingUserGroupId.trim().length() > 0)
				{
					Tag userGroupTag = Tag.securityTagForReferenceKeyInDomain(editingContext,reportingUserGroupId.trim(),activeSite);
					if(userGroupTag != null)
					{
						userXMLWrapper.setSelectedReportingUserGroup(userGroupTag);
					}
					else
					{
						//reporting user group not found, use selectedReportingUserGroup
						logger.error("default user group not found with name = " + reportingUserGroupId);
						userXMLWrapper.setSelectedReportingUserGroup(selectedReportingUserGroup);
					}
				}
				else	//No reporting user group was found in the file, then use the default one
				{
					userXMLWrapper.setSelectedReportingUserGroup(selectedReportingUserGroup);
				}	
				
				String defaultView = attributeForKey(record, DEFAULT_VIEW);
				if(defaultView != null)
				{
					Site defaultViewObject = Site.siteFromRefKey(editingContext, activeSite, defaultView);
					if(defaultViewObject != null)
					{
						userXMLWrapper.setSelectedSite(defaultViewObject);
					}
					else
					{
						logger.error("default view not found with reference key = " + defaultView);
						userXMLWrapper.setSelectedSite(this.selectedView);
					}
				}
				else
				{
					userXMLWrapper.setSelectedSite(this.selectedView);
				}
				String defaultLocale = attributeForKey(record, DEFAULT_LOCALE);
				if (defaultLocale != null){
					com.renrevia.model.Locale defaultLocaleObject = com.renrevia.model.Locale.localeForLocaleCode(editingContext, defaultLocale);
					// The locale must exist and also be one of the active site's available
					// locales. Otherwise no default locale is set here, and validateUserWrapper
					// rejects the wrapper if it has none.
					if (defaultLocaleObject != null && activeSite.availableLocales().containsObject(defaultLocaleObject))
					{
						userXMLWrapper.setSelectedLocale(defaultLocaleObject);
					}
					else
					{
						logger.error("default Locale not found or not part of repository's available locale. Requested Locale = " + defaultLocale);
					}
				}
				else if (selectedLocales != null && selectedLocales.count() > 0)
				{
					// No default locale in the file: the first locale chosen on the import page
					userXMLWrapper.setSelectedLocale((com.renrevia.model.Locale) selectedLocales.objectAtIndex(0));
				}
				NSMutableArray roles = handleRoles(record);
				
				if(roles != null)
				{
					NSMutableSet set = new NSMutableSet(roles);
					if (selectedSecurityRoles != null && selectedSecurityRoles.count() >0)
					{
						set.addObjectsFromArray(selectedSecurityRoles);
					}
					userXMLWrapper.setSelectedRoles(set.allObjects());
				}
				else
				{
					// When the file names no role that resolves, only the importer's roles are
					// applied, which may be null.
					userXMLWrapper.setSelectedRoles(selectedSecurityRoles);
				}
				
				NSMutableArray categories = handleCategories(record);
				if(categories != null)
				{
					NSMutableSet set = new NSMutableSet(categories);
					if(selectedCategories != null && selectedCategories.count() > 0)
					{
						set.addObjectsFromArray(selectedCategories);
					}
					userXMLWrapper.setSelectedCategories(set.allObjects());
				}
				else
				{
					userXMLWrapper.setSelectedCategories(selectedCategories);
				}
				
				NSMutableArray views = handleViews(record);
				if(views != null)
				{
					NSMutableSet set = new NSMutableSet(views);
					if(selectedViews != null && selectedViews.count() > 0)
					{
						set.addObjectsFromArray(selectedViews);
					}
					userXMLWrapper.useSelectedSites(set.allObjects());
				}
				else
				{
					userXMLWrapper.useSelectedSites(selectedViews);
				}
				// Locales are assigned only to console users. Web users get neither available nor
				// selected locales here.
				if(isAdminUser)
				{
					NSMutableArray locales = handleLocales(record);
					if(locales != null)
					{
						NSMutableSet set = new NSMutableSet(locales);
						if(selectedLocales !=null && selectedLocales.count()>0)
						{
							set.addObjectsFromArray(selectedLocales);
						}
						userXMLWrapper.setAvailableLocales(availableLocales);
						userXMLWrapper.setSelectedLocales(set.allObjects());
					}
					else
					{
						userXMLWrapper.setAvailableLocales(availableLocales);
						userXMLWrapper.setSelectedLocales(selectedLocales);
					}
				}
			}
		}
		catch (CVSystemException e)
		{
			// Raised by attributeForKey for a missing required key. The partly filled wrapper is
			// discarded.
			userXMLWrapper = null;
			logs.insert(errorIndex, "\n\n Unable to create User Record because required attributes are missing.See log below:\n Record: " + record);
		}
		catch (CVException exception)
		{
			userXMLWrapper = null;
			logs.insert(errorIndex, "\n\n Unable to create User Record.A general exception occurred. See log below:\n Record: " + record + "\nException: " + exception);
		}
		return userXMLWrapper;
	}
	
	/**
	 * Checks if attributes of object are valid. 
	 * @param UserXMLWrapper to validate.
	 * @return boolean true if valid, false otherwise. If invalid, log status will be appended.
	 */
	public boolean validateUserWrapper(UserXMLWrapper wrapper) 
	{
		boolean result = true;
		
		if (wrapper != null ) 
		{
			if (isAdminUser) 
			{
				//console users must be assigned to at least one view
				if (wrapper.sites() == null || wrapper.sites().isEmpty()) 
				{
					result = false;
					logs.append("\nCan't create console user, "+ wrapper.login() +", because no views were assigned.");
				}
				//console users must be assigned to at least one locale 
				if (wrapper.selectedLocales() == null || wrapper.selectedLocales().isEmpty()) 
				{
					result = false;
					logs.append("\nCan't create console user, "+ wrapper.login() +", because no content locales were assigned.");
				}
			}
			
			//Validate if has default locale
			if(wrapper.selectedLocale() == null)
			{
				result = false;
				logs.append("\nCan't create user, "+ wrapper.login() +", because no default locale was assigned.");
			}
			
			//Only check uniqueness of the email (within the view) if not blank
			if (StringUtils.hasNoValue(wrapper.email())) 
			{
				// Every imported user needs an email, console or web.
				result = false;
				logs.append("\nCan't create user, "+ wrapper.login() +", because no email address was assigned.");
			}
			else
			{
				try 
				{
					NSArray usersWithSameEmail = UserInformation.usersWithEmailInSite(editingContext, activeSite, wrapper.email());
					
					if (!ArrayUtility.isEmpty(usersWithSameEmail)) 
					{
						// A match is allowed only when the one user holding this email is the
						// wrapper's own user, as when an existing user is overwritten. For user A,
						// [A] passes, while [A, B] or [B] fails.
						if(!usersWithSameEmail.contains(wrapper.user()) || usersWithSameEmail.size() > 1)
						{
							result = false;
							logs.append("\nCan't create user, "+ wrapper.login() +", because email address already exists for another user.");
						}
					}
				} 
				catch (CVDatabaseException e) 
				{
					result = false;
					logs.append("\nCan't create user, "+ wrapper.login() +", because email address could not be validated.");
					logger.error(e, e);
				}
			}
		}
		else
		{
			result = false;
			// A null wrapper means createUserWrapper rejected the record. This note is placed at
			// the very start of the log.
			logs.insert(0, "The file entered is not valid. See logs below: \n");
		}
		
		return result;
	}
	
	


	/**
	 * The performParse() method initializes the file parser, validates the schema and saves a user
	 * for every valid record. If an IO or database exception is thrown the editing context is reverted,
	 * the log is created and the exception is logged.
	 */
	public void performParse()
	{
		ParseImportedData parse = null;
		// The editing context stays locked for the whole import, including saves, audit logging
		// and mails. It is released only in the finally block.
		EOFactory.lock(editingContext);
		try
		{
			//Set the progress status of the process and initialize variables.
			super.setTotalProgress("100");
			super.setCurrentProgress("0");
			super.reset=true;
			
			// The importer's locale code is passed to the parser, so locale must be resolved by
			// this point.
			parse = new ParseImportedData(importFile, delimiter, textQualifier, locale.localeCode());
			
			NSArray records = parse.getRecords();
			//Set minor status based on the progress made on parsing the file.
			super.setMajorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale ("IMPORTTHREAD_IMPORTING_RECORDS",locale));
			super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale ("IMPORTTHREAD_PREPARING_RECORD", locale) + " (" + 0 + " " + CVLocalizedResourceManager.resourceForKeyAndLocale("SITEWIDE_OF", locale) + " " + records.count()  + " )");
			ArrayList<UserXMLWrapper> wrapperList = new ArrayList<UserXMLWrapper>();
			
			// An invalid header row means no record is processed, but the log entry and mail below
			// are still produced.
			if(validateUserSchema(parse))
			{
				if(records != null)
				{
					UserXMLWrapper userWrapper = null;
					for( int i = 0; i < records.count(); i++ )
					{
						//progress of parsing the file.
						super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("IMPORTTHREAD_PREPARING_RECORD", locale) + " (" + i + " " + CVLocalizedResourceManager.resourceForKeyAndLocale("SITEWIDE_OF", locale) + " " + records.count()  + " )");
						userWrapper = createUserWrapper((NSMutableDictionary) records.objectAtIndex(i));
						if(validateUserWrapper(userWrapper))
						{
							userWrapper.doSave(editingContext, activeSite);
							// Each valid record is committed on its own. A later database
							// exception, and the revert in its catch, only discard changes made
							// since the last save; users saved before it stay in the database.
							editingContext.saveChanges();
							wrapperList.add(userWrapper);
							dataBaseRecords++;
						}
						// Integer division happens before rounding, so record 3 of 8 gives 300/8 =
						// 37. The last record reports (n-1)*100/n, for example 90 for 10 records.
						super.setCurrentProgress(String.valueOf(Math.round(i*100/records.count())));
					}
				}
			}
			else
			{
				logs.insert(0, "The file entered is not valid. See logs below: \n");
			}
			super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("USERIMPORTTHREAD_COMMITING_CHANGES",locale));
			// Commits anything still pending, including when no record was processed.
			editingContext.saveChanges();
			//Iterate over wrappers to log and send email for user
			for(UserXMLWrapper wrapper : wrapperList)
			{
				UserInformation user = wrapper.user();
				try
				{
					UserActivityLog.logAddUser(user);
					// user here is the imported user and shadows the field. this.user, passed to
					// the audit log, is the importer.
					String userType = (user.isAdminUser()) ? "CONSOLE" : "WEB";
					String comments = "USER IMPORTED " + userType + " USER USERGUID=" + user.guid();
					SecurityAuditLog.info(SecurityAuditLog.SecurityAction.USER_IMPORTED,locale, activeSite, this.user, comments, ipAddress);
				}
				catch (Exception e)
				{
					logger.error(e, e);
				}
				
				try
					{
						//Generate new urlToken for new saved users
			 			String urlToken = DatabaseContextDelegate.newPrimaryKey();
			 			
			 			//Token expires after sessionTimeOutHours
			 			NSTimestamp urlTokenExpiration = new NSTimestamp(new Date()).timestampByAddingGregorianUnits(0, 0, 0, sessionTimeOutHours, 0, 0);
			 			
			 			//Set the token and token expiration for each user
			 			//Save the changes
						user.setUrlToken(urlToken);
						// The expiry is the current time plus sessionTimeOutHours; with 24, the
						// token is valid until the same time the next day.
						user.setUrlTokenExpiration(urlTokenExpiration);
						// The token is saved before the notification is sent, so a failed save
						// means no mail for this user.
						editingContext.saveChanges();
						
	        			EmailNotificationUtils.sendUserImportedNotification(user, this.landingPageLink,sessionTimeOutHours);
					}
					catch (Exception e)
					{
						// This revert drops only this user's unsaved token change. The user itself
						// was committed in the loop above, and the remaining users are still
						// processed.
						editingContext.revert();
						logger.error(e, e);
					}
			}
			String loggedInfo = createLogEntry( parse );
			sendMailToUser( loggedInfo );
			if( logger.isDebugEnabled() )
			{
				logger.debug("\n Logs: \n" + loggedInfo);
			}
			
			//Redirect to next page once process has finished saving records.
			((DataImportMessage) super.getNextPageComponent()).useParser(parse, dataBaseRecords, isAdminUser);
			
			
		}
		catch (CVIOException ioException)
		{
			//revert editingContext to return to previous database state.
			editingContext.revert();
			logs.append("An IO Exception has occured. Please check the file your trying to import. \n");
			String loggedInfo = createLogEntry(null);
			sendMailToUser( loggedInfo );
			ioException.appendLogInfo( "ImportThread.performParse() An IO Exception has occurred" );
			ioException.setErrorNumber( 3001 );
			ExceptionHandler exceptionHandler = new ExceptionHandler( ioException );
			exceptionHandler.logException( editingContext );
		}
		catch (CVDatabaseException exception)
		{
			//revert editingContext to return to previous database state.
			editingContext.revert();
			logger.error(exception , exception);
			logs.append("A Database Exception has occured. Please contact customer support or try again later. \n");
			String loggedInfo = createLogEntry(null);
			sendMailToUser(loggedInfo);
			CVSystemException sysException = new CVSystemException( exception );
			sysException.appendLogInfo( "ImportThread.performParse() Unable to save changes to the dataBase" );
			ExceptionHandler exceptionHandler = new ExceptionHandler( sysException );
			exceptionHandler.logException( editingContext );
		}
		finally
		{
			EOFactory.unlock(editingContext);
		}
	}
	
	/**
	 * Sends a mail to the user to notify if the import was successful or not.
	 * @param logs - information to log in the email
	 */
	private void sendMailToUser( String logs )
	{
		// No mail is attempted when the importer has no email address. Send failures are logged
		// and not rethrown.
		if( emailAddress!=null && !emailAddress.equals("") )
		{
			try
			{
				CVMail.sendPlainTextMail( mailInfo.host,mailInfo.useAuth,mailInfo.userName,mailInfo.authPass, 
											adminEmail, new NSArray(emailAddress), null, null, 
											CVLocalizedResourceManager.resourceForKeyAndLocale( "SITE_WIDE_IMPORT_EMAIL_SUBJECT", locale),
											logs);
			}
			catch( Exception e )
			{
				ExceptionLogWriter.logException( e, "UserImportThread.sendMailToUser() unable to sendMail to user " );
			}
		}
	}


	/**
	 * Maps a category reference key to its Tag for the life of this thread. The Tags live in
	 * editingContext.
	 */
	private NSMutableDictionary categoryCache = new NSMutableDictionary();
	
	/**
	 * The handleCategories() method finds in a record for the specific categories that exist in the 
	 * file and create a NSMutableArray with the ones that match the categories in repository. We need 
	 * to verify that the reference keys that exist in the record are valid ones too.
	 * @param record has to match the category keywords.
	 * @return categoriesFound - NSArray with the categories that match the ones in repository.
	 */
	public NSMutableArray handleCategories(NSMutableDictionary record)
	{
		if( logger.isDebugEnabled() )
		{
			logger.debug("\n\n RECORD: \n");
		}
		
		NSMutableArray categoriesFound = null;
		
		if( record.objectForKey( CATEGORY ) != null )
		{
			Object cats = record.objectForKey(CATEGORY );
			if( logger.isDebugEnabled() )
			{
				logger.debug( "\ncats: " + cats );
			}
			
			NSMutableArray vals = null;
			// A single value arrives as a String and several values as an NSMutableArray. Both are
			// turned into one array here.
			if( cats instanceof String )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug("CATS IS STRING ");
				}
				
				vals = new NSMutableArray();
				vals.addObject( cats );
			}
			else if( cats instanceof NSMutableArray )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug("CATS IS ARRAY ");
				}
				
				vals = (NSMutableArray) cats;
			}
			
			for (Enumeration e = vals.objectEnumerator(); e.hasMoreElements();)
			{
				String refKey  = (String) e.nextElement();	//Gets categories for refKeys
				// Category and view keys are normalised with formatReferenceKey before lookup and
				// caching. Role and locale codes are used as given.
				refKey = StringUtils.formatReferenceKey(refKey);
				if( logger.isDebugEnabled() )
				{
					logger.debug( "CAT REF KEY " + refKey );
				}
				
				// The cache holds only successful lookups, so an unknown key is queried again on
				// every record that names it.
				Tag tag = (Tag) categoryCache.objectForKey( refKey );
				
				if( tag == null )
				{
					try
					{
						tag = Tag.subjectTagForReferenceKeyInDomain( editingContext, refKey, activeSite  );
						
						if( tag != null )
						{
							categoryCache.setObjectForKey( tag, refKey );
						}
					}
					catch (CVDatabaseException exception)
					{
						ExceptionLogWriter.logException(exception,"UserImportThread.handleCategories() unable to fetch category for refkey " + refKey);
					}
				}
				if (tag != null)
				{
					if( categoriesFound == null )
					{
						categoriesFound = new NSMutableArray();
					}
					
					categoriesFound.addObject( tag );
				}
			}
			
			// The record no longer holds CATEGORY after this returns, so a record printed in later
			// log messages omits it.
			record.removeObjectForKey( CATEGORY );	//Removes category record once used already.
		}
		return categoriesFound;
	}
	
	private NSMutableDictionary viewsCache = new NSMutableDictionary();
	
	/**
	 * The handleViews() method finds in a record for the specific Views that exist in the 
	 * file and create a NSMutableArray with the ones that match the Views keyword in repository. We need 
	 * to verify that the reference keys that exist in the record are valid ones too.
	 * @param record has to match the Views keyword.
	 * @return viewsFound - NSArray with the views that match the ones in repository.
	 */
	public NSMutableArray handleViews(NSMutableDictionary record)
	{
		if( logger.isDebugEnabled() )
		{
			logger.debug("\n\n RECORD: \n");
		}
		NSMutableArray viewsFound = null;
		
		if( record.objectForKey( VIEW ) != null )
		{
			Object views = record.objectForKey(VIEW );
			if( logger.isDebugEnabled() )
			{
				logger.debug( "\nviews: " + views );
			}
			NSMutableArray vals = null;
			if( views instanceof String )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug("VIEWS IS STRING ");
				}
				
				vals = new NSMutableArray();
				vals.addObject( views );
			}
			else if( views instanceof NSMutableArray )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug("VIEWS IS ARRAY ");
				}
				
				vals = (NSMutableArray) views;
			}
			
			for (Enumeration e = vals.objectEnumerator(); e.hasMoreElements();)
			{
				String refKey  = (String) e.nextElement();
				refKey = StringUtils.formatReferenceKey(refKey);
				if( logger.isDebugEnabled() )
				{
					logger.debug( "VIEW REF KEY " + refKey );
				}
				Site view = (Site) viewsCache.objectForKey( refKey );
				if( view == null )
				{
					try
					{
						view = Site.siteFromRefKey( editingContext, activeSite, refKey );
						if( view != null )
						{
							viewsCache.setObjectForKey( view, refKey );
						}
					}
					catch (CVDatabaseException exception)
					{
						ExceptionLogWriter.logException( exception, "UserImportThread.handleViews() unable to fetch view for refkey " + refKey );
					}
				}
				if (view != null)
				{
					if( viewsFound == null )
					{
						viewsFound = new NSMutableArray();
					}
					if( logger.isDebugEnabled() )
					{
						logger.debug( "Adding view = "+ view.referenceKey() );
					}
					viewsFound.addObject( view );
				}
			}
			record.removeObjectForKey( VIEW );
		}
		return viewsFound;
	}
	
	private NSMutableDictionary localeCache = new NSMutableDictionary();
	/**
	 * The handleLocales() method finds in a record for the specific Locales that exist in the
	 * file and create a NSMutableArray with the ones that match the Locales in repository.
	 */
	public NSMutableArray handleLocales(NSMutableDictionary record)
	{
		if( logger.isDebugEnabled() )
		{
			logger.debug("\n\n RECORD FOR LOCALES: \n");
		}
		NSMutableArray localesFound = null;
		if( record.objectForKey( LOCALE ) != null )
		{
			Object locales = record.objectForKey(LOCALE );
			if( logger.isDebugEnabled() )
			{
				logger.debug( "\nlocales: " + locales );
			}
			NSMutableArray vals = null;
			if( locales instanceof String )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug("LOCALES IS STRING ");
				}
				vals = new NSMutableArray();
				vals.addObject( locales );
			}
			else if( locales instanceof NSMutableArray )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug("LOCALES IS ARRAY ");
				}
				vals = (NSMutableArray) locales;
			}
			for (Enumeration e = vals.objectEnumerator(); e.hasMoreElements();)
			{
				String localeCode = (String) e.nextElement();
				if( logger.isDebugEnabled() )
				{
					logger.debug( "LOCALE REF KEY " + localeCode );
				}
				// This local variable shadows the importer's locale field inside the loop.
				com.renrevia.model.Locale locale = (com.renrevia.model.Locale) localeCache.objectForKey( localeCode );
				if( locale == null )
				{
					try
					{
						locale = com.renrevia.model.Locale.localeForLocaleCode( editingContext, localeCode );
						if( locale != null )
						{
							localeCache.setObjectForKey( locale, localeCode );
						}
					}
					catch (CVDatabaseException exception)
					{
						ExceptionLogWriter.logException( exception, "UserImportThread.handleLocales() unable to fetch locale for code " + localeCode );
					}
				}
				// A locale must also be one of the active site's available locales. Codes that
				// fail either test are logged and skipped.
				if (locale != null && activeSite.availableLocales().containsObject(locale))
				{
					if( localesFound == null )
					{
						localesFound = new NSMutableArray();
					}
					if( logger.isDebugEnabled() )
					{
						logger.debug( "Adding locale = "+ locale.localeCode() );
					}
					localesFound.addObject( locale );
				}
				else
				{
					logger.error("Attemp to assign locale to user failed because locale does not exist in database or is not part of the repository's available locales. Locale = " + localeCode);
				}
			}
			record.removeObjectForKey( LOCALE );
		}
		return localesFound;
	}
	
	private NSMutableDictionary roleCache = new NSMutableDictionary();
	/**
	 * The handleRoles() method finds in a record for the specific Roles that exist in the
	 * file and create a NSMutableArray with the ones that match the Roles in repository.
	 */
	public NSMutableArray handleRoles(NSMutableDictionary record)
	{
		if( logger.isDebugEnabled() )
		{
			logger.debug("\n\n RECORD FOR ROLES: \n");
		}
		NSMutableArray rolesFound = null;
		if( record.objectForKey( ROLE ) != null )
		{
			Object roles = record.objectForKey(ROLE);
			
			if( logger.isDebugEnabled() )
			{
				logger.debug( "\nROles: " + roles );
			}
			
			NSMutableArray vals = null;
			if( roles instanceof String )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug("ROLES IS STRING ");
				}
				
				vals = new NSMutableArray();
				vals.addObject( roles );
			}
			else if( roles instanceof NSMutableArray )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug("ROLES IS ARRAY ");
				}
				
				vals = (NSMutableArray) roles;
			}
			
			for (Enumeration e = vals.objectEnumerator(); e.hasMoreElements();)
			{
				String refKey = (String) e.nextElement();
				if( logger.isDebugEnabled() )
				{
					logger.debug( "ROLE REF KEY " + refKey );
				}
				SecurityRole role = (SecurityRole) roleCache.objectForKey( refKey );
				if( role == null )
				{
					try
					{
						role = SecurityRole.forReferenceKey( editingContext, refKey,activeSite );
						if( role != null )
						{
							roleCache.setObjectForKey( role, refKey );
						}
					}
					catch (CVDatabaseException exception)
					{
						ExceptionLogWriter.logException( exception, "UserImportThread.handleRoles() unable to fetch Roles for refKey " + refKey );
					}
				}
				if(role != null )
				{
					if( rolesFound == null )
					{
						rolesFound = new NSMutableArray();
					}
					if( logger.isDebugEnabled() )
					{
						logger.debug( "Adding role = "+ role.referenceKey() );
					}
					rolesFound.addObject( role );
				}
				else
				{
					logger.error("ROle not found. Role = " + refKey);
					
				}
			}
			record.removeObjectForKey( ROLE );
		}
		return rolesFound;
	}
	
	
	/**
	 * To return the status of the import, create and initialize the logs StringBuffer. StringBuffer will wrapped in a 
	 * ImportLogBean and will be later saved on ImportLog. If an exception is thrown in performParse, log elements
	 * will be set in the catch block and the entry will be saved on ImportLog.
	 */
	private String createLogEntry( ParseImportedData parser )
	{
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append( "\n\n==========================================\n\n " );
		logBuffer.append( "\n\nDate: " );
		logBuffer.append( new NSTimestamp() );
		logBuffer.append( "\nUser: " );
		logBuffer.append( user.fullName() );
		int totalRecords = 0;
		// On the exception paths there is no parser. Only the user and the saving errors are
		// written, and totalRecords stays 0.
		if( parser != null )
		{
			logBuffer.append( "\nRows in file: " );
			logBuffer.append( parser.totalRecords() );
			logBuffer.append( "\nSuccessfully parsed records: " );
			totalRecords = parser.successRecords();
			logBuffer.append( totalRecords );
			logBuffer.append( "\nSuccessfully saved records: " );
			logBuffer.append( dataBaseRecords );
			if( parser.getErrors() != null && parser.getErrors().length() > 0 )
			{
				logBuffer.append( "\n\n*** Reading file errors: " );
				logBuffer.append( parser.getErrors() );
			}
		}
		if( logs != null && logs.length() > 0 )
		{
			logBuffer.append( "\n\n*** Saving errors: " );
			logBuffer.append( logs );
		}
		
		try
		{
			ImportLogBean importLogBean = new ImportLogBean();
			importLogBean.setSiteGuid( activeSite.guid() );
			importLogBean.setUserID( user.fullName() );
			importLogBean.setSuccessfulRows( new Integer(dataBaseRecords) );
			// Failed rows are parsed rows that were not saved; 10 parsed and 7 saved gives 3.
			importLogBean.setFailedRows( new Integer( totalRecords - dataBaseRecords ) );
			importLogBean.setIpAddress( ipAddress );
			importLogBean.setSiteRefKey( activeSite.referenceKey() );
			importLogBean.setType( LookupCode.importLogUserImportCode(editingContext).systemValue() );
			importLogBean.setErrorMsg( logBuffer.toString() );
			// A failure writing the import log is only logged, so the caller still receives the
			// text for the mail.
			ImportLogger.writeLogEntry( importLogBean, "USER", activeSite.referenceKey() );
		}
		catch (Exception exception)
		{
			logger.error("Unable to create ImportLog for users for site" + activeSite, exception);
		}
		return logBuffer.toString();
	}
}
