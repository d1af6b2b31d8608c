package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVAbstractFileManager;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.im.util.OKPasswordSecurity;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Privilege;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.UserProperty;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.XMLProperty;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.utilities.StackPageFlow;
import com.renrevia.model.utilities.logs.audit.UserActivityLog;
import com.renrevia.model.utilities.logs.audit.UserReputationActivityLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.FileResourceUploader;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSValidation;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 *  This is a form for editing user information. Note that this form is ambiguous in terms of what access the user has to the user he/she is
 *  editing. If the user is editing his/her own settings, it is being distinguished in the code using a simple boolean flag. However, this does
 *  not warrant the creation of a whole new set of modules that provide identical functionality.
 */
public class UserInfo
		extends AdminBasePage
		implements IWrappedBasePage, INavigationForm {

	/**
     * Logger for this class
     */
	public static Logger logger = Logger.getLogger( UserInfo.class );

	private final static String _className = "UserInfo";

	private Hashtable _docTable = null;
	private NSArray _emailTypeArray = null;
	private Hashtable _rootTable = null;
	private LookupCode _schemaCode = null;
	private NSArray _schemasArray = null;
	public Locale aLocale = null;
	public boolean isMyAccount = false;
	public boolean canEdit = false;
	public EOQualifier filter = null;
	public String firstName = null;
	public boolean firstNameError;
	public SecurityRole role = null;
	public NSArray roleArray = null;
	public boolean pageError;
	public boolean fileError;
	public String password = null;
	public boolean passwordError;
	public String email = null;
	public LookupCode emailCode = null;
	public boolean emailError;
	public boolean isNew = false;
	public UserProperty property = null;
	public String lastName = null;
	public boolean lastNameError;
	public boolean localeError;
	public String login = null;
	public boolean loginError;
	/**
	 * This is a shared cache of localized names for email codes, roles, sites and surveys, keyed
	 * by the object itself.
	 */
	private Hashtable nameTable = null;

	public boolean retypeError;
	public String retypePassword = null;
	public UserInformation user = null;
	private boolean userIDTaken;
	public boolean editMode = false;
	public UserXMLWrapper userXMLWrapper = null;
	private boolean emailTaken;
	public WOComponent forwardPage = null;
	public XMLSchema schema = null;
	private Hashtable schemaNameTable = null;
	public NSArray schemasArray = null;
	public LookupCode selectedEmailType = null;
	public Locale selectedLocale = null;
	public NSArray selectedRoles = null;
	public Site selectedSite = null;
	public Site site = null;
	public String siteName = null;
	public NSArray sites = null;
	public String status = null;
    public boolean defaultSiteError = false;
    public Survey survey = null;

	public NSArray selectedCategories = null;
	public NSArray selectedTeams = null;

	public boolean showMainNav = true;
	public boolean isAdminUser = true;
	public NSArray selectedSites = null;
	public boolean sitesError = false;
	private NSArray locales = null;

	public Locale locale = null;
	public NSArray selectedLocales = null;
	public boolean workingLocaleError = false;
	private NSArray<Tag> _categories = null;
	public NSArray _workTeams = null;
	public WorkTeam parentTeam = null;

	private boolean dontsend = false;

	private boolean immediately = true;

	private boolean daily = false;

	private boolean bidaily = false;

	private boolean weekly = false;

	public String alias = null;

	public boolean showEmail = false;

	public boolean showName = false;

	private String fileName;
    private String filePath;
    private String mimeType;
    
    private FileResourceUploader avatarUploader = null;

	private boolean subscribeOnCreate = false;

	private boolean subscribeOnReply = true;

	public boolean aliasAndNameError = false;

	public boolean reputationPointsError = false;

	public boolean eoRetypePasswordFieldFailed = false;

	public boolean eoEmailFieldFailed = false;

	public boolean eoAliasFieldFailed = false;

	public boolean eoPasswordFieldFailed = false;

	public boolean eoLoginFieldFailed = false;

	public boolean eoLastNameFieldFailed = false;

	public boolean eoFirstNameFieldFailed = false;

	private ParentChildSelector catPage = null;

	private ParentChildSelector teamPage = null;

	private int MAX_COUNT = 100;

	private StackPageFlow<String> pageFlow;

	public NSArray<Tag> userGroupList = null;
	public Tag selectedUserGroup = null;
	
	private Tag userGroup = null;
	private String errorMessageForAvatarFileAttachment;
	
	private OKPasswordSecurity passwordChecker;

	/**
	 * @param context
	 */
	public UserInfo(WOContext context) {
		super(context);
		this.nameTable = new Hashtable();
		this.schemaNameTable = new Hashtable();
		this._docTable = new Hashtable();
		this._rootTable = new Hashtable();
		this.passwordChecker = new OKPasswordSecurity(cvSession().configurationManager(), cvSession().activeLocale());
		try {
			// MAX_COUNT keeps 100 when the parameter cannot be read. It caps the list fetched in
			// categories().
			this.MAX_COUNT = cvSession().getConfigParameterAsInt("SELECT_LIST_MAX_COUNT");
		} catch (CVException cve) {
			logger.error("Config parameter SELECT_LIST_MAX_COUNT not set properly");
		}
	}

	@Override
	public void awake() {
		// This runs at the start of each request. Per-request upload fields are cleared so a file
		// name or path from an earlier request is not reused, and a stale upload failure is
		// dropped. avatarUploader stays null until useWrapper() runs.
		super.awake();
		if ( this.avatarUploader != null )
			this.avatarUploader.setUploadFailureException( null );
		this.fileName = null;
		this.filePath = null;
		this.mimeType = null;
	}
	
	public void setDontsend(boolean value) {
		dontsend = value;
	}

	public boolean getDontsend() {
		return dontsend;
	}

	public void setImmediately(boolean value) {
		this.immediately = value;
	}

	public boolean getImmediately() {
		return this.immediately;
	}

	public void setDaily(boolean value) {
		this.daily = value;
	}

	public boolean getDaily() {
		return this.daily;
	}

	public void setBidaily(boolean value) {
		this.bidaily = value;
	}

	public boolean getBidaily() {
		return this.bidaily;
	}

	public void setWeekly(boolean value) {
		this.weekly = value;
	}

	public boolean getWeekly() {
		return this.weekly;
	}

	/**
	 * @param value
	 */
	public void setSubscribeOnCreate(boolean value) {
		this.subscribeOnCreate = value;
	}

	/**
	 * @return subscription on user's created topic
	 */
	public boolean getSubscribeOnCreate() {
		return this.subscribeOnCreate;
	}

	/**
	 * @param value
	 */
	public void setSubscribeOnReply(boolean value) {
		this.subscribeOnReply = value;
	}

	/**
	 * @return subscription on user's created topic reply
	 */
	public boolean getSubscribeOnReply() {
		return this.subscribeOnReply;
	}

	/**
	 * @param team
	 * @description set parent team
	 */
	public void setParentTeam(WorkTeam team) {
		this.parentTeam = team;
	}

	/**
	 * @description get parent team to return to
	 */
	public WorkTeam getParentTeam() {
		return this.parentTeam;
	}
	
	/**
	 * Shows/hides the Ldap note on the page.
	 * 
	 * @return boolean
	 */
	public boolean showLdapNote() {
		boolean result = false;
		// show for non my accounts only
		result = super.cvSession().isLdapEnabled() && !this.isMyAccount;
		return result;
	}

	public void hideMainNav() {
		this.showMainNav = false;
	}

	public boolean isMyAccountOrWebuser() {
		return this.isMyAccount || !this.isAdminUser;
	}

	public NSArray availableRoles() {
		// Roles are cached after the first successful fetch. On failure, the editing context is
		// reverted and null is returned, so the next call tries again.
		if ( this.roleArray == null ) {
			try {
                /**
                  * First of all, Do we allow security roles
                  * to be modified ?
                  */
                if ( !systemSitePermission() )
                {
				    this.roleArray = SecurityRole.unrestrictedRoles(super.defaultEditingContext(),super.activeLocale());
                }
                else
                {
                    /**
                     * Check to see if we are going to edit
                     * an administrative user versus
                     * a web user.  We will limited the
                     * roles list if we are editing
                     * a web user.
                     */
                     if ( this.isAdminUser ) {
                         // Admins of any kind see every role owned by the active site. Other
                         // editors can only assign roles they hold themselves.
                         if ( super.cvSession().isSuperUserOrAdminOrSupport() || super.cvSession().isSiteAdmin() )
                         	this.roleArray = SecurityRole.rolesOwnedBySite(super.defaultEditingContext(),super.activeLocale(),super.activeSite());
                         else
                         	this.roleArray = super.activeUser().securityRoles();
                     }
                     else
                     {
                         this.roleArray = SecurityRole.webBasedRolesInSite(super.defaultEditingContext(), super.activeLocale(), super.activeSite());
                     }
                 }
			}
			catch (Throwable exception) {
				ExceptionLogWriter.logException(
					exception,
					"UserInfo.availableRoles() Problem fetching security roles.",
					super.defaultEditingContext());
				super.defaultEditingContext().revert();
			}
		}
		return this.roleArray;
	}

	public NSArray locales() {
		if (locales == null)
		{
			// Locales are cached. Admins choose from all locales of the active site, and others
			// only from their own locales.
			if(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
				locales = super.activeSite().availableLocales();
			else
				locales = super.activeUser().locales();
		}
		return locales;
	}


	/**
	 *  Toggle the flag on the current page that distinguishes whether or not the user is using the
	 *  "MyAccount" feature.
	 *
	 *@param  value  A flag that determines whether or not the user is using the "MyAccount" feature.
	 */
	public void useMyAccount(boolean value) {
		this.isMyAccount = value;
	}

	/**
	 *  This method returns a flag that determines if the default views section should appear or not. In most
	 *  cases, it should not appear unless the user is an administrator or global user and is not using the
	 *  "MyAccount" feature. The method used to validate administrative access used to call the
	 *  <code>activeSite().isSystemSite()</code> method.  Now we call the
	 * <code>systemSitePermission()</code> method to do the same logic in one location!
	 *
	 *@return    A flag that determines whether or not the user is using the "MyAccount" feature.
	 */
	public boolean showDefaultViews() {
		return (!this.isMyAccount && systemSitePermission());
	} //showDefaultViews


	/**
	 *  This method returns a flag that determines whether or not the data on the page is editable.
	 * @return    A flag that determines whether or not the data on the page is editable.
	 */
	public boolean canEdit() {
		return userXMLWrapper.canEditProperty();
	} //canEdit


	/**
	 *  Is the user permitted to edit user accounts.
	 *
	 *@return    Is the user permitted to edit user accounts.
	 */
	public boolean canEditUsers() {
		// MyAccount always allows editing one's own record. Otherwise admin users need the
		// UserInfo/canEditUsers authorization and web users need canModifyWebUsers().
		return this.isMyAccount ? true: (this.isAdminUser ? CVSecurityProvider.authorize((CVSession)session(),"UserInfo", "canEditUsers"): super.canModifyWebUsers());
	}

	/**
	 *  This method is called when the user cancels any changes. It determines which page we are coming from and
	 *  returns to that page. Since the UserInfo.wo page is used for several other modules, it uses the page flow
	 *  to determine the page the request originally came from. This page has several modules that each have to be
	 *  returned to based on the request path that led to this page in the first place.
	 *
	 *@return    The appropriate page that we came from.
	 */
	public WOComponent cancelChanges() {
		WOComponent nextPage = null;
		if ( !this.isMyAccount ) {
			try
			{
				boolean isNewUser = (this.userXMLWrapper == null || this.userXMLWrapper.isNew()) ;
				String returnPageName =
									(this.getPageFlow() != null)
									? this.getPageFlow().getCurrentPage()
									: null;
				
				// Nothing is saved for a new user, and only a return to UserList is supported,
				// keeping its filter, team and status. Any other flow leaves nextPage null and
				// redisplays this page.
				if (isNewUser)
				{	//If new user, go back to the userlist; Retain the current search criterias when CANCEL;
					if ("UserList".equals(returnPageName))
					{	nextPage = this.getPageFlow().transitionBackToCurrentPageInFlow("UserList",this);
						((UserList)nextPage).setIsAdminUser(this.isAdminUser);
						((UserList)nextPage).setFilter(this.filter);
						((UserList)nextPage).setParentTeam(this.getParentTeam());
						if (this.userXMLWrapper.getSelectedFilterStatus() != null)
							((UserList)nextPage).setSelectedStatus(this.userXMLWrapper.getSelectedFilterStatus());
					}
				}
				else
				{	// Check if it is to UserPreview; If so render it as validated information submitted in UserInfo will not be saved;
					// Otherwise, this mean that it is the UserList and we can able to discard the validated information.
					if ("UserPreview".equals(returnPageName))
					{	nextPage = this.getPageFlow().transitionBackToCurrentPageInFlow("UserPreview",this);
						((UserPreview)nextPage).setParentTeam(this.getParentTeam());
						((UserPreview)nextPage).isAdminUser = this.isAdminUser;
						((UserPreview)nextPage).filter = this.filter;	
					}
					else
					{	if (this.userXMLWrapper instanceof UserXMLWrapper)
						{
							// Outside a preview flow, a fresh UserList is shown with its filter
							// cleared.
							nextPage = (UserList)pageWithName("UserList");
							((UserList)nextPage).setIsAdminUser(this.isAdminUser);
							((UserList)nextPage).setFilter(null);
						}	
					}	
				}
				// The returning page receives this same wrapper.
				if ( nextPage != null &&
					 nextPage instanceof IWrappedBasePage )
				{
                    ((IWrappedBasePage)nextPage).useWrapper(this.userXMLWrapper);
				}
	 		}
			catch(Exception e)
			{
				ExceptionLogWriter.logException(e,"UserInfo.cancelChanges()");
			}
		}
		else {
			// In MyAccount mode, cancel always goes to the home page.
			nextPage = pageWithName("ApplicationHome");
		}
		return nextPage;
	}

	/**
	 *  Get the default sites for the user.
	 *
	 *@return    The default sites for the user.
	 */
	public NSArray defaultSites() {
		try {
			if ((this.sites == null)) {
				this.sites =
					Site.sortListByName( (
				    	( (CVSession) session() ).activeUser()
							.permittedSubsitesForSite( super.activeSite(),
			                                           ( (CVSession) session() ).isSuperUserOrAdminOrSupportOrSiteAdmin())),
					    super.activeLocale());
			}
		}
		catch (Exception e) {
			ExceptionLogWriter.logException(e,"UserInfo.defaultSites()");
		}
		return this.sites;
	}

	/**
	 *@return    A document with the schema root.
	 *@throws CVXMLException if there is a problem generating the document.
	 */
	public Document document() throws CVXMLException {
		// Documents are cached per schema for the life of the page, so the edited DOM survives
		// between requests until saveAction() writes it back.
		Document doc = (Document) this._docTable.get(this.schema);
		if (doc == null) {
			try {
				XMLSchemaAttribute rootSA = this.root();
				if (rootSA != null) {
					// property() fetches or creates the schema's property and hands it to the
					// wrapper as a side effect.
					if ( this.property() == null ) {
						CVSystemException exception = new CVSystemException();
						exception.appendLogInfo(_className+".document() - problem setting up document. The property attribute is null");
						ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
						exceptionHandler.logException(super.defaultEditingContext());
						throw exception;
					}
					// A property with no XML yet starts from a new document with the root
					// attribute's value as its root. Otherwise the stored XML is parsed.
					if (this.property().xmlContent() == null) {
						doc = DOMHelper.createDocumentWithRoot(rootSA.systemValue(), true);
					}
					else {
						doc = DOMHelper.stringToDocument(this.property().xmlContent(), true);
					}
				}
				this._docTable.put(this.schema, doc);
			}
			catch (Throwable thrownCondition) {
				ExceptionLogWriter.logException(thrownCondition, _className+".document()");
				CVXMLException exception = new CVXMLException(thrownCondition);
				exception.appendLogInfo(_className+
                                      ".document() Failed create a DocumentImpl document for "+
                                       " schema: " + this.schema);
				ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
				exceptionHandler.logException(super.defaultEditingContext());
				throw exception;
			} //catch(Throwable)
		} //if(doc==null)
		return doc;
	} //document


	/**
	 *  Generate an error message if the e-mail address is invalid.
	 *
	 *@return    An error message if the e-mail address is invalid.
	 */
	public String emailErrorMessage() {
		// The message depends on emailTaken from the last isValid() run.
		if (this.emailTaken) {
			return super.cvSession().getLocalizedResource("USERINFO_DUPLICATEEMAIL_MSG");
		}
		else {
			return super.cvSession().getLocalizedResource("USERINFO_INVALIDEMAIL_MSG");
		}
	}

	/**
	 *  This method returns the list of all the email types.
	 *
	 *@return    The list of metadata values.
	 */
	public NSArray emailTypeList() {
		if (this._emailTypeArray == null) {
			try {
				this._emailTypeArray = LookupCode.allEmailTypesCodes(super.defaultEditingContext(),super.activeLocale());
			}
			catch (CVDatabaseException e) {
				ExceptionLogWriter.logException(
					e,
					this._className
							+ ".emailTypeList(). Failed to fetch all the emailType lookupCodes"
							+ "id locale: "
							+ super.activeLocale());
			}
		}
		return this._emailTypeArray;
	}

	/**
	 *  This method returns a string with metadata name.
	 *
	 *@return    A string with the name of the metadata.
	 */
	public String emailTypeName() {
		String localizedEmailTypeName = (String) this.nameTable.get(this.emailCode);
		try {
			if (localizedEmailTypeName == null) {
				localizedEmailTypeName = this.emailCode.name(super.activeLocale());
				this.nameTable.put(this.emailCode, localizedEmailTypeName);
			}
		}
		catch (Exception DBException) {
			ExceptionLogWriter.logException(DBException,this._className+".emailTypeName()");
		}
		return localizedEmailTypeName;
	}
	
    /**
     *  Is a flag that determines whether or not there are any schemas 
     *  with in the current site to use.
     * @return    Is a flag that determines whether or not there are any schemas 
     *            with in the current site to use.   
     */ 
    public boolean haveSchemasToUse () {
    	boolean haveSome = false;
        if ( this.xmlSchemas () != null &&
             this.xmlSchemas ().count () > 0) 
        {
        	haveSome = true;
        }
        return haveSome;
    }

	/**
	 *  This method returns the possible link text for an error message.
	 *
	 *@return    The possible link text for an error message.
	 */
	public String hyperlinkText() {
		return super.cvSession().getLocalizedResource("USERINFO_HYPERLINKTEXTFORERRORPAGE");
	}
	
 	/**
     *  This method returns the setup max limit of reputation points on UserInfo page for edit/create user.
     *
     * @return max value for reputation points set on UserInfo page.
     */
    public String maxReputationPointsErrorMessage(){
        // This must match the 9999999 limit checked in isValid().
        return String.format(super.getLocalizedResource("USERINFO_MAXPOINTS_ERROR_MESSAGE"),String.valueOf(9999999));
    }

	/**
	 *  Is the data that the user entered valid?
	 *
	 *@return    Is the data that the user entered valid?
	 *@throws CVDatabaseException If the method is unable to check for a repeating <code>userID</code>
	 */
	public boolean isValid() throws CVDatabaseException {
		// Validate the fields.
		this.firstNameError = false;
		// Every flag is cleared first so that an error from an earlier submit of this page
		// instance does not survive a corrected one.
		this.lastNameError = false;
		this.passwordError = false;
		this.retypeError = false;
		this.loginError = false;
		this.emailError = false;
		this.pageError = false;
		this.userIDTaken = false;
		this.emailTaken = false;
        this.defaultSiteError = false;
		this.sitesError = false;
		this.workingLocaleError = false;
		this.localeError = false;
		this.aliasAndNameError = false;
		this.reputationPointsError = false;
		try {
			/* First check for a valid userID.
			 * If this is any different than what is in the bean (ie: if it is new or has been edited),
			 * then we need to check for duplicates against current <code>userID</code>'s in the database.
			 */
			if (this.login == null || this.login.trim().equals("") || this.eoLoginFieldFailed) {
				this.loginError = true;
			}
			else {
				NSArray howManyUserWithThisID = UserInformation.userWithIDInSite(super.defaultEditingContext(),super.activeSite(), this.login);
				if (howManyUserWithThisID != null) {
					// There already is a user with this ID. Is it this user or does it conflict with another?
					if (this.userXMLWrapper.isNew()) {
						//This is new, so if the array is not empty, we have a conflict.
						if (howManyUserWithThisID.count() > 0) {
							this.loginError = true;
							this.userIDTaken = true;
						}
					}
					else if (this.user != null && !this.login.equals(this.user.login())) { //editingUser

						if (howManyUserWithThisID.count() > 0) {
							this.loginError = true;
							this.userIDTaken = true;
						}
					} else {
						// When editing with an unchanged login, the user's own record is one of
						// the matches, so only a second match means the login is taken. Example:
						// one row found is this user, and two rows mean another user shares the
						// login.
						if (howManyUserWithThisID.count() > 1) {
							this.loginError = true;
							this.userIDTaken = true;
						}
					}
				}
			}
			// Now validate the e-mail.  This must be done BEFORE checking for duplicate values!!!
			this.email = (this.email == null ? this.email : this.email.trim());
			// This only checks that an "@" and a "." appear somewhere. Beyond that, only
			// eoEmailFieldFailed can reject the value here.
			if (this.email == null || this.email.trim().equals("") || this.email.indexOf("@") == -1 || this.email.indexOf(".") == -1 || this.eoEmailFieldFailed) {
				this.emailError = true;
			}
			else {
				NSArray howManyUserWithThisEmail = UserInformation.usersWithEmailInSite(super.defaultEditingContext(),super.activeSite(), this.email);
				if (howManyUserWithThisEmail != null) {
					// There already is a user with this email address. Is it this user or does it conflict with another?
					if (this.userXMLWrapper.isNew()) {
						//This is new, so if the array is not empty, we have a conflict.
						if (howManyUserWithThisEmail.count() > 0) {
							this.emailError = true;
							this.emailTaken = true;
						}
					}
					else if (this.user != null && !this.email.equals(this.user.email())) {
						if (howManyUserWithThisEmail.count() > 0) {
							this.emailError = true;
							this.emailTaken = true;
						}
					}
					else
					{
						// This follows the login rule: with the e-mail unchanged, the user's own
						// record counts once, so a conflict needs more than one match.
						if (howManyUserWithThisEmail.count() > 1) {
							this.emailError = true;
							this.emailTaken = true;
						}
					}
				}
			}
			this.firstNameError = (StringUtils.hasNoValue(this.firstName) || this.eoFirstNameFieldFailed);
			this.lastNameError = (StringUtils.hasNoValue(this.lastName) || this.eoLastNameFieldFailed);
			if (this.avatarUploader.hasFileNames() && this.fileError) {
				this.setErrorMessageForAvatarFileAttachment(super.getLocalizedResource("SITEWIDE_UNACCEPTABLE_FILE_ERROR_LABEL"));
			}
			if (this.showPasswordFields()) {
				this.passwordError = !passwordChecker.isValidPassword(this.password) || this.eoPasswordFieldFailed;
				// A null password never produces a retype mismatch here. The strength rules are
				// left to passwordChecker.
				this.retypeError = ((this.password != null) && !this.password.equals(this.retypePassword)) || this.eoRetypePasswordFieldFailed;
			}
			this.localeError = (this.selectedLocale == null);
			if ( this.isAdminUser && !super.isSystemSite() && showDefaultViews()) {
			  /*For admin users:
			   * Each admin user should be assigned to one default site
			   */
				this.sitesError = (this.selectedSites == null || this.selectedSites.count() == 0);
			}                 
			// A registered-view site requires a default site.
			if ( ((CVSession)this.session()).activeSite().isRegisteredView() && 
			     this.selectedSite == null) 
			{
				this.defaultSiteError = true;
			}
			/*For admin users not associated with system site:
			* Each admin user should be assigned to one/more locales*/
			if ( this.isAdminUser && !super.isSystemSite() && ( this.selectedLocales == null || this.selectedLocales.count() == 0 ) )
			{
				//if there is only one locale, then pick it automatically and the check should always return true
				 if (this.locales() != null && this.locales().count() == 1 )
				 {
					 this.selectedLocales = new NSArray(this.locales().objectAtIndex(0));
				 }
				 else
				 {
					 this.workingLocaleError = true;
				 }
			}
			// A blank alias defaults to the login. This runs before saveAction(), which writes the
			// alias to the wrapper.
			if (this.alias == null || this.alias.trim().length() == 0) {
				this.alias = this.login;
			}
			else if (this.eoAliasFieldFailed) {
				this.aliasAndNameError = true;
			}
			// This cap must match maxReputationPointsErrorMessage(). A null value means nothing
			// was entered and passes.
			if (this.reputationPoints != null && this.reputationPoints.intValue() > 9999999) {
			    this.reputationPointsError = true;
			}
			// trackerHasFaults() adds the faults recorded on the wrapper to the field checks
			// above.
			this.pageError = (this.sitesError ||
							  this.loginError ||
							  this.passwordError ||
							  this.emailError ||
							  this.retypeError ||
							  this.firstNameError ||
							  this.lastNameError ||
							  this.aliasAndNameError ||
							  this.localeError ||
							  this.userIDTaken ||
							  this.emailTaken ||
							  this.defaultSiteError ||
							  this.fileError ||
							  this.workingLocaleError ||
							  this.reputationPointsError  ||
							  this.userXMLWrapper.trackerHasFaults() );
		}
		catch (CVDatabaseException t) {
			ExceptionLogWriter.logException(t,this._className+".isValid() problem validating user");
			throw t;
		}
		return !this.pageError;
	}

	/**
	 *  The error message in case of an invalid user ID.
	 *
	 *@return    The error message in case of an invalid user ID.
	 */
	public String loginErrorMessage() {
		if (this.userIDTaken) {
			return super.cvSession().getLocalizedResource("USERINFO_DUPLICATELOGIN_MSG");
		}
		else {
			return super.cvSession().getLocalizedResource("USERINFO_INVALIDLOGIN_MSG");
		}
	}

	/**
	 *  Process the form.
	 *
	 *@param  actionChoice  Action to use in the processing.
	 *@return               Next page to display.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		// Action names match ignoring case and surrounding spaces. Anything else returns null.
		if (actionChoice != null) {
			if (actionChoice.trim().toUpperCase().equals("SAVECHANGES")) {
				nextPage = this.saveChanges();
			}
			else if (actionChoice.trim().toUpperCase().equals("CANCELCHANGES")) {
				nextPage = this.cancelChanges();
			}
		}
		return nextPage;
	}

	/**
	 * This creates the user property object.
	 * @return    The user property object.
	 */
	private XMLProperty property() {
		// The lookup order is the wrapper's own property for the schema, then a stored property
		// when the wrapper wraps an EO, then a newly created one. Database errors are logged and
		// fall through to creation.
		this.userXMLWrapper.setSchema(this.schema);
		XMLProperty extendedProperty = this.userXMLWrapper.getPropertyForKey(this.schema);
		if ( this.userXMLWrapper != null) {
			if( extendedProperty == null && this.userXMLWrapper.isWrappingAnEO() ) {
				try {
					extendedProperty = this.userXMLWrapper.propertyForSchema(super.defaultEditingContext(), this.schema);
				}
				catch (CVDatabaseException dbException) {
					dbException.appendLogInfo(this._className+".property() Problem getting a property for schema: " + this.schema);
					ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
					exceptionHandler.logException(super.defaultEditingContext());
				}
				catch (Throwable thrownCondition) {
					CVDatabaseException dbException = new CVDatabaseException(thrownCondition);
					dbException.appendLogInfo(this._className+".property() Problem getting a property for schema: " + this.schema);
					ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
					exceptionHandler.logException(super.defaultEditingContext());
				}
			}
		}
		if (extendedProperty == null && this.userXMLWrapper != null) {
			extendedProperty = this.userXMLWrapper.createProperty(this.schema);
		}
		// saveAction() later reads the wrapper's property for each schema.
		this.userXMLWrapper.setProperty(extendedProperty);
		return extendedProperty;
	}

	/**
	 *  The error message for the rekeyed password if the passwords do not match or one of them is blank.
	 *
	 *@return    The error message
	 */
	public String retypedPasswordErrorMessage() {
		String errorMessage = null;
		if (StringUtils.hasNoValue(this.retypePassword)) {
			errorMessage = super.cvSession().getLocalizedResource("USERINFO_NO_REENTEREDPASSWORD_MSG");
		}
		else {
			errorMessage = super.cvSession().getLocalizedResource("SITE_WIDE_PASSWORDMISMATCH_ERROR");
		}
		return errorMessage;
	}
	
	public String getLocalizedDynamicPasswordConfigurationMessage() {
		return this.passwordChecker.getLocalizedPasswordConfigurationMessageForDisplayHTML();
	}

	/**
	 *  This method computes the full name of the user's role.
	 *
	 *@return    The full name of the user's role.
	 */
	public String roleName()
	{
		String localizedRoleName = (String)this.nameTable.get(this.role);
		if ( localizedRoleName == null ) {
			try
			{
				localizedRoleName = this.role.displayName(super.activeLocale());
				this.nameTable.put(this.role,localizedRoleName);
			}
			catch(Throwable exception) {
				ExceptionLogWriter.logException(
					exception,
					" "+this._className+".roleName() problem fetchin localized name for role: " + this.role);
			}
		}
		return localizedRoleName;
	}

	/**
	 *  This method returns the schema's root attribute.
	 *
	 * @return    root schema attribute
	 */
	public XMLSchemaAttribute root() {
		XMLSchemaAttribute rootSchemaAttribute = (XMLSchemaAttribute)this._rootTable.get(this.schema);
		if ( rootSchemaAttribute == null ) {
			try {
				rootSchemaAttribute = XMLSchemaAttribute.rootAttributeForSchema(super.defaultEditingContext(), this.schema);
				this._rootTable.put(this.schema,rootSchemaAttribute);
			}
			catch (Throwable thrownCondition) {
				CVXMLException exception = new CVXMLException(thrownCondition);
				exception.appendLogInfo(_className+".root() ");
				ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
				exceptionHandler.logException(super.defaultEditingContext());
			}
		}
		return rootSchemaAttribute;
	}

	/**
	 *  Save the user.
	 *
	 *@exception  CVDatabaseException, IOException, CVFTPException, CVXMLException If something goes wrong.
	 */
	private void saveAction()
	throws CVDatabaseException, IOException, CVFTPException, CVXMLException {
		EOEditingContext ec = this.defaultEditingContext();
		// The points are read before any wrapper setter runs, so logUserReputation() can log the
		// difference. Example: 100 stored and 150 entered logs 50.
		int previousReputationPoints = 0;
		try {
			if (this.editMode) {
				Number points = this.userXMLWrapper.user().reputationPoints();
				if (points != null) {
					previousReputationPoints = points.intValue();
				}
			}
			this.userXMLWrapper.setFirstName(this.firstName);
			this.userXMLWrapper.setLastName(this.lastName);
			this.userXMLWrapper.setEmail(this.email);
			if (this.showPasswordFields()) {
				this.userXMLWrapper.setPassword(this.password.trim());
				this.userXMLWrapper.setRetypePassword(this.retypePassword.trim());
			}
			this.userXMLWrapper.setLogin((this.login.trim()));
			this.userXMLWrapper.setSelectedLocale(this.selectedLocale);
			this.userXMLWrapper.setSelectedSite(this.selectedSite);
			this.userXMLWrapper.setRoleArray(availableRoles());
			this.userXMLWrapper.setSelectedRoles(this.selectedRoles);
			this.userXMLWrapper.setAvailableSurveysForEmail(this.surveyList());
			this.userXMLWrapper.setSelectedEmailSurveys(this.selectedSurveysForEmail);
			this.userXMLWrapper.setStatus(this.status);
			this.userXMLWrapper.setEmailType(this.selectedEmailType);
			this.userXMLWrapper.setCanEditProperty(this.canEditUsers());
			this.userXMLWrapper.setSelectedCategories( this.selectedCategories );
			this.userXMLWrapper.setSelectedTeams(this.selectedTeams);
			this.userXMLWrapper.useSelectedSites(this.selectedSites);
			this.userXMLWrapper.setAvailableLocales(this.locales());
			this.userXMLWrapper.setSelectedLocales(this.selectedLocales);
			this.userXMLWrapper.setReputationPoints(this.reputationPoints);
			this.userXMLWrapper.setAlias(this.alias);
			this.userXMLWrapper.setShowName(this.showName);
			this.userXMLWrapper.setShowEmail(this.showEmail);
			this.userXMLWrapper.setSelectedReportingUserGroup(selectedUserGroup);
			
			// The last file name is stored as the user image, matching what avatarFilename()
			// shows.
			if (this.avatarUploader.hasFileNames()) {
				Iterator iterator = this.avatarUploader.fileNameArray().iterator();
				while (iterator.hasNext()) {
					String filename = (String)iterator.next();
					this.userXMLWrapper.setUserImage(filename);
				}
			}
			// Schedule codes are 0 dontsend, 1 immediately, 2 daily, 3 bidaily and 4 weekly. The
			// first flag set in this order wins, and with none set no schedule is written.
			// useWrapper() maps the same codes back to the flags.
			if (this.dontsend) {
				this.userXMLWrapper.setSubscriptionSchedule(new Integer(0));
		    }
			else if (this.immediately) {
				this.userXMLWrapper.setSubscriptionSchedule(new Integer(1));
		    }
			else if (this.daily) {
				this.userXMLWrapper.setSubscriptionSchedule(new Integer(2));
		    }
			else if (this.bidaily) {
				this.userXMLWrapper.setSubscriptionSchedule(new Integer(3));
		    }
			else if (this.weekly) {
				this.userXMLWrapper.setSubscriptionSchedule(new Integer(4));
		    }
			this.userXMLWrapper.setSubscribeOnCreate(this.getSubscribeOnCreate());
			this.userXMLWrapper.setSubscribeOnReply(this.getSubscribeOnReply());
			// Now that we've set up the wrapper, let's do the deed.
			NSArray schemas = this.xmlSchemas();
			int count = schemas.count();
			for (int i = 0; i < count; i++) {
				XMLSchema xmlSchema = (XMLSchema) schemas.objectAtIndex(i);
				// Update document
				Document doc = (Document)this._docTable.get(xmlSchema);
				XMLProperty property = this.userXMLWrapper.getPropertyForKey(xmlSchema);
				if ( property.isNew() ) {
					this.userXMLWrapper.addProperty(super.defaultEditingContext(),property);
				}
				// Counter attributes are created only when a document exists. The XML content is
				// set either way.
				if(doc!=null && xmlSchema!=null) {
					XMLSchemaAttribute.createCounterAttributesForDocument(xmlSchema, doc);
				}
				property.setXmlContent(DOMHelper.printOmitXMLDeclaration((doc)));
			} // end for
			// The wrapper pushes its values into the editing context and ec.saveChanges() commits
			// them. Activity, reputation and audit logs are written only after the commit
			// succeeds.
			this.userXMLWrapper.doSave(this.defaultEditingContext(), super.activeSite() );
			ec.saveChanges();
			if (!this.editMode) {
				UserActivityLog.logAddUser(this.userXMLWrapper.user());
			}
			else {
				UserActivityLog.logUpdateUser(this.userXMLWrapper.user());
			}
			logUserReputation(previousReputationPoints, this.userXMLWrapper);
			
			SecurityAuditLog.SecurityAction securityAction = editMode ? SecurityAuditLog.SecurityAction.USER_MODIFIED : SecurityAuditLog.SecurityAction.USER_CREATED;
			String strAction = editMode ? "MODIFIED" : "CREATED" ;
			String userType = userXMLWrapper.user().isAdminUser() ? "CONSOLE" : "WEB";
			String comments = "USER " + strAction + " " + userType + " USER USERGUID=" + userXMLWrapper.user().guid();
			SecurityAuditLog.info(securityAction, super.activeLocale(), super.activeSite(), super.activeUser(),
					comments,super.clientIpAddress());
			
			//If I'm modifying my own user info, then reset my content channel navigation stack and content channel
            //listing filter settings in the session so the changes take effect as soon as possible.
            if( null != userXMLWrapper.user() && null != super.activeUser() && super.activeUser().equals(userXMLWrapper.user()) )
            {
                if (logger.isDebugEnabled() ) {
                    logger.debug("clear content channel list in session");
                }
                super.cvSession().clearContentChannelListInSession();
                if ( logger.isDebugEnabled() ) {
                   logger.debug(" clear allowed sites );");
                }
                super.cvSession().clearAllowedSitesFullCache();
                if ( logger.isDebugEnabled() ) {
                    logger.debug("clearallowedsitesfullcache");
                }
                super.cvSession().setActiveLocale(super.activeUser().locale());
            }
			if (logger.isDebugEnabled() ) {
                logger.debug("After all the cvSession() calls");
            }
            // File resources are saved after the database commit, so a failure here leaves the
            // user record already saved.
            CVFTPHelper.saveUserResources(super.cvSession(), this.userXMLWrapper);
            if (logger.isDebugEnabled() ) {
                logger.debug("-- updateFilesInServer");
            }
            CVFTPHelper.saveAvatarResources(super.cvSession(),this.avatarUploader,this.userXMLWrapper.user());
            if (logger.isDebugEnabled() ) {
                logger.debug(" --  added avatars");
            }
		}
		catch (CVDatabaseException t) {
			// Only database failures are reverted here. The exception is rethrown so saveChanges()
			// can report it.
			ec.revert();
			ExceptionLogWriter.logException(t,this._className+".saveAction()");
			throw(t);
		}
	}

	/**
	 * @param previousReputationPoints
	 * @param userXMLWrapper
	 * @description This method is used to log user repuation points (which he can be awarded by article creation, commenting etc.)
	 */
	private void logUserReputation(int previousReputationPoints, UserXMLWrapper userXMLWrapper) {
		int reputationPoints = 0;
		// For a new user the whole entered value is logged as the change. For an edit, only the
		// difference from the value read before saving is logged. A change of zero is not logged.
		if (!this.editMode) {
			if(userXMLWrapper.getReputationPoints() !=null ){
				reputationPoints = userXMLWrapper.getReputationPoints();
			}
		} else {
			int currentReputationPoints = 0;
			if ( userXMLWrapper.user().reputationPoints() != null ) {
				currentReputationPoints = userXMLWrapper.user().reputationPoints().intValue();
			}
			reputationPoints = currentReputationPoints - previousReputationPoints;
		}
		if ( reputationPoints != 0 ) {
			UserReputationActivityLog.logUserReputationUpdate(reputationPoints, 0, userXMLWrapper.user());
		}
	}

	/**
	 * This decides whether the "Cancel" button should be shown. If the forward page is null, it does,
	 * otherwise it does not. This is for when this user creation/modification module is included as part of
	 * another module.
	 * @return Flag that determines whether the Cancel button should be shown on this page.
	 */
	public boolean showCancelButton() {
		return (this.forwardPage == null);
	}

	/**
	 * Allows the forward page to be initialized for how this module should be included as part of another
	 * module.
	 * @param val The page to forward to once this form saves it's data.
	 */
	public void setForwardPage(WOComponent val) {
		this.forwardPage = val;
	}

	/**
	 *  Save the changes to the user.
	 *
	 *@return    Next page to display.
	 */
	public WOComponent saveChanges() {
		WOComponent nextPage = null;
		try {
			if ( this.avatarUploader.didUploadFail() ) {
				CVIOException cvioe = this.avatarUploader.getUploadFailureException();
				// The stored failure is cleared before it is thrown, so the same upload error is
				// not raised again on the next submit.
				this.avatarUploader.setUploadFailureException( null );
				throw cvioe;
			}
			// Saving happens only when every check passes. Otherwise nextPage stays null and
			// WebObjects redisplays this page with its error flags.
			if(this.isValid()) {
				this.saveAction();
				if ( !this.isMyAccount ) {
					String returnPageName = (this.getPageFlow() != null)
											? this.getPageFlow().getCurrentPage()
											: null;
					// The page returns to UserPreview when the page flow came from there. In any
					// other case, a fresh UserPreview is built that shares this wrapper and page
					// flow.
					if("UserPreview".equals(returnPageName))
					{
						nextPage = this.getPageFlow().transitionBackToCurrentPageInFlow("UserPreview",this);
						((UserPreview)nextPage).setParentTeam(this.getParentTeam());
					}
					
					if ( nextPage != null &&
						 nextPage instanceof IWrappedBasePage )
					{
						((IWrappedBasePage)nextPage).useWrapper(this.userXMLWrapper);
					} else { 
						nextPage = (UserPreview)pageWithName("UserPreview");
						((UserPreview)nextPage).useWrapper(this.userXMLWrapper);
						((UserPreview)nextPage).setParentTeam(this.getParentTeam());
						((UserPreview)nextPage).setPageFlow(this.getPageFlow());
					}
				}
				else if ( this.forwardPage != null )
				{
					nextPage = this.forwardPage;
				}
				else {
					nextPage = pageWithName("ApplicationHome");
				}
            }
		}
		catch (CVFTPException cvftpe) {
			UserInfo.logger.error(cvftpe,cvftpe);
			nextPage = detailedErrorPage(
			                                   this.isMyAccount
			                                       ? pageWithName("UserHome")
			                                       : pageWithName("ApplicationHome"),
			                                   super.getLocalizedResource("USERINFO_BACK_LINK"),
			                                   super.getLocalizedResource("USERINFO_SAVE_IO_ERROR_TITLE"),
			                                   super.getLocalizedResource("USERINFO_SAVE_IO_ERROR"));
		}
		catch (IOException ioe) {
			UserInfo.logger.error(ioe,ioe);
			nextPage = detailedErrorPage(
			                                   this.isMyAccount
			                                       ? pageWithName("UserHome")
			                                       : pageWithName("ApplicationHome"),
			                                   super.getLocalizedResource("USERINFO_BACK_LINK"),
			                                   super.getLocalizedResource("USERINFO_SAVE_IO_ERROR_TITLE"),
			                                   super.getLocalizedResource("USERINFO_SAVE_IO_ERROR"));
		}
		catch (NSValidation.ValidationException nsv) {
			// Validation errors are logged, uncommitted edits are discarded and the page error
			// flag is set. nextPage stays null, so the form is shown again; a new user, discarded
			// with the edits, is made again by the next save.
			NSArray s = nsv.additionalExceptions();
			for (int i = 0; i < s.count(); i++) {
				UserInfo.logger.error("Exception "+i+" = " + s.objectAtIndex(i));
			}
			super.defaultEditingContext().revert();
			if (!this.userXMLWrapper.isWrappingAnEO()) {
				this.userXMLWrapper.setUser(null);
			}
			this.pageError = true;
		}catch (Throwable t) {
			ExceptionLogWriter.logException(t,this._className+".saveChanges() Problem saving changes to a user.",super.defaultEditingContext());
			// Any other failure discards uncommitted edits before the message page is shown.
			super.defaultEditingContext().revert();
			t.printStackTrace();
			nextPage = (Message)pageWithName("Message");
			if ( !this.isMyAccount ) {
				((Message)nextPage).useHyperlinkData(this.hyperlinkText(),"UserHome");
			} else {
				((Message)nextPage).useHyperlinkData(this.hyperlinkText(),"ApplicationHome");
			}
			((Message)nextPage).useTitle(super.userErrorMessageTitle());
			((Message)nextPage).useMessage(super.userErrorMessage());
			return nextPage;
		}
		return nextPage;
	}

	/**
	 *  The full name of the chosen schema.
	 *
	 *@return    The full name of the chosen schema.
	 */
	public String schemaName() {
            String schemaLocalizedName = (String)this.schemaNameTable.get(this.schema);
            if ( schemaLocalizedName == null ) {
                schemaLocalizedName = this.schema.name(super.defaultEditingContext(), super.activeLocale());
                this.schemaNameTable.put(this.schema,schemaLocalizedName);
            }
            return schemaLocalizedName;
	}

	/**
     *  Set the user XML document for the schema. Does nothing.
     *
     * @param  value  The user XML document to set.
     */
    public void setDocument(Document value) {} //setDocument

	/**
	 * Does nothing.
	 * @param errorMsg Does nothing.
	 */
	public void setRetypedPasswordErrorMessage(String errorMsg)
	{
	    // does nothing
	}

	/**
	 *  The full name of a site.
	 *
	 * @return    The full name of a site.
	 */
	public String siteName() {
            String siteName = (String)this.nameTable.get(this.site);
            if ( siteName == null ) {
                siteName = (this.site).displayName(super.activeLocale());
                this.nameTable.put(this.site,siteName);
            }
            return siteName;
	}

	/**
	 * A null value means no points were entered, and isValid() skips the range check.
	 */
	public Integer reputationPoints = null;

	/**
	 *  Sets the userInformation attribute of the UserInfo object
	 *
	 * @param  wrapperToUse the user wrapper
	 */
	@Override
	public void useWrapper(EOBaseWrapper wrapperToUse) {
		try {
			// This must run before the page is rendered or submitted. It creates avatarUploader
			// and sets _schemaCode, which isValid(), saveChanges(), showAvatar() and xmlSchemas()
			// depend on. A null or non-UserXMLWrapper argument leaves the page unchanged.
			if (wrapperToUse != null && wrapperToUse instanceof UserXMLWrapper) {
				this.userXMLWrapper = (UserXMLWrapper) wrapperToUse;
				this._schemaCode = LookupCode.userSchemaCode(super.defaultEditingContext());
				this.user = this.userXMLWrapper.user();
				this.filter = this.userXMLWrapper.filter();
				this.firstName = this.userXMLWrapper.firstName();
				this.lastName = this.userXMLWrapper.lastName();
				this.email = this.userXMLWrapper.email();
				this.login = this.userXMLWrapper.login();
				this.selectedLocale = this.userXMLWrapper.selectedLocale();
				this.selectedSite = this.userXMLWrapper.selectedSite();
				this.status = this.userXMLWrapper.status();
				this.selectedEmailType = this.userXMLWrapper.emailType();
				this.selectedRoles = this.userXMLWrapper.selectedRoles();
				this.selectedSurveysForEmail = this.userXMLWrapper.selectedEmailSurveys();
				this.reputationPoints = this.userXMLWrapper.getReputationPoints();
				this.alias = this.userXMLWrapper.getAlias();
				this.showName = this.userXMLWrapper.isShowName();
				this.showEmail = this.userXMLWrapper.isShowEmail();
				this.subscribeOnCreate = this.userXMLWrapper.getSubscribeOnCreate();
				this.subscribeOnReply = this.userXMLWrapper.getSubscribeOnReply();
				this.selectedUserGroup = this.userXMLWrapper.selectedReportingUserGroup();
				this.avatarUploader = new FileResourceUploader();
				this.avatarUploader.addToFileNameArray(this.userXMLWrapper.getUserImage());
				if (this.userXMLWrapper.getSubscriptionSchedule() != null) {
		          // This maps the stored code back to one flag. Codes 0, 2, 3 and 4 must also clear
		          // immediately, which defaults to true. Unknown codes leave the flags unchanged.
		          switch (this.userXMLWrapper.getSubscriptionSchedule()) {
		          case 0:  this.dontsend = true;
			               this.immediately = false;
			               break;
		          case 1:  this.immediately = true;
		        	       break;
		          case 2:  this.daily = true;
		                   this.immediately = false;
		        	       break;
		          case 3:  this.bidaily = true;
		                   this.immediately = false;
		        	       break;
		          case 4:  this.weekly = true;
		                   this.immediately = false;
		        	       break;
		          default: break;
		          }
				}
				if ( this.userXMLWrapper.sites() != null ) {
					this.selectedSites = this.userXMLWrapper.sites();
				} else {
					this.selectedSites = new NSArray();
				}
				// Without stored sites, the single default site becomes the selection.
				if ( (this.selectedSites == null || this.selectedSites.count() == 0 ) && this.selectedSite != null )
				{
					NSMutableArray temp = new NSMutableArray();
					temp.addObject(this.selectedSite);
					this.selectedSites = temp;
				}
				if ( this.userXMLWrapper.selectedCategories() != null ) {
					// These are copied into mutable arrays because the selector components cast
					// these fields to NSMutableArray.
					this.selectedCategories = new NSMutableArray(this.userXMLWrapper.selectedCategories());
				} else {
					this.selectedCategories = new NSMutableArray();
				}
				if ( this.userXMLWrapper.selectedTeams() != null ) {
					this.selectedTeams = new NSMutableArray( this.userXMLWrapper.selectedTeams() );
				} else {
					this.selectedTeams = new NSMutableArray();
				}
				
				this.selectedLocales = this.userXMLWrapper.selectedLocales();
				
				// Without stored working locales, the default locale becomes the only one.
				if ( this.selectedLocales == null || this.selectedLocales.count() == 0 ) {
					if ( this.selectedLocale != null ) {
						NSMutableArray temp = new NSMutableArray();
						temp.addObject(this.selectedLocale);
						this.selectedLocales = temp;
					}
				}
				// This is set last, and many show and validation checks branch on it.
				this.isAdminUser = this.userXMLWrapper.isAdminUser();
			}
		}
		catch(Exception e)
		{
			ExceptionLogWriter.logException(e,"UserInfo.useWrapper() " + "wrapper=" + wrapperToUse);
		}
	}

    /**
     *  This method returns all the schemas from the current site and of type
     * user.
     *
     * @return    All the schemas.
     */
    public NSArray xmlSchemas () {
        // The query uses _schemaCode, which useWrapper() sets, and the result is cached. A failed
        // fetch leaves the cache null, so the next call tries again.
        if ( this._schemasArray == null ) {
            try {
                this._schemasArray = XMLSchema.schemasWithTypeAndOwner(super.defaultEditingContext(),
				                                                 this._schemaCode, super.activeSite());
			} catch(Throwable exception) {
				ExceptionLogWriter.logException(
					exception,
					_className+".xmlSchemas(). "+
       			        	 "problem fetching an array of XMLSchemas with lookupCode type: " +
					     this._schemaCode);
			}
        }
        return this._schemasArray;
    }

	private NSArray _surveyList = null;

	public NSArray selectedSurveysForEmail = null;

	/**
	 * This method lists the surveys that is supposed to be fetched for this Product
	 * @return the surveys.
	 */
	public NSArray surveyList() {
		if ( this._surveyList == null ) {
			NSArray sites = allowedSites();
			try
			{
				// Admins get the user, newsletter and channel alert form surveys of the active
				// site only. Others get the surveys they may view. sites is used only in the log
				// messages.
				if ( super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() )
              	{

              	NSMutableArray types=new NSMutableArray();
              	types.addObject(LookupCode.userFormCode(super.defaultEditingContext()));
              	types.addObject(LookupCode.newsLetterFormCode(super.defaultEditingContext()));
              	types.addObject(LookupCode.channelAlertFormCode(super.defaultEditingContext()));
              this._surveyList= Survey.surveysAssignedToSitesInLocaleAndTypes(super.defaultEditingContext(),super.activeLocale(),new NSArray(super.activeSite()),types,false);
              	}
              		else
              	{
                     this._surveyList = Survey.sortedSurveysForSiteAndTypesAndUserAndPrivilegeByLocale(super.defaultEditingContext(),
                                                                          super.activeSite(),
                                                                          super.activeLocale(),
                                                                          super.activeUser(),
                                                                          Privilege.viewPrivilege(super.defaultEditingContext()));
                }
			}
			catch (CVDatabaseException dbException) {
				dbException.appendLogInfo(_className+".surveyList() unable to fetch survey list for sites: "+sites);
				ExceptionLogWriter.logException(dbException,dbException.loggedInfo());
			}
			catch (Throwable exception) {
				ExceptionLogWriter.logException(
					exception,
					_className+".surveyList() unable to fetch survey list for sites: "+sites);
			}
		}
		return this._surveyList;
	}

	/**
	 * This method lists all the sites that are active.
	 * @return active sites.
	 */
	public NSArray allowedSites() {
		return super.cvSession().allowedSitesForActiveUserFull();
	}

	/**
	 *  The localized name of a survey with the schema.
	 *
	 *@return    The localized name of a survey associated with the schema.
	 */
	public String surveyName() {
		// An empty string is returned when no survey is bound.
		String localizedSurveyName = "";
		if (this.survey != null && this.nameTable != null) {
			localizedSurveyName = (String) this.nameTable.get(this.survey);
			if (localizedSurveyName == null) {
				localizedSurveyName = this.survey.name(((CVSession)this.session()).activeLocale());
				this.nameTable.put(this.survey, localizedSurveyName);
			}
		}
		return localizedSurveyName;
	}

	/**
	 * This iterates through this page's schema list and checks whether any of the schemas currently being
	 * assigned has a WYSIWYG component. If so, it sets a flag that allows this page to include the WYSIWYG
	 * script.
	 *
	 * @return    If any if this page's schema list has a WYSIWYG component.
	 */
	public boolean showWYSIWYGScript() {
		boolean result = false;
		if (this.xmlSchemas() != null) {
			for ( int i = 0; i < this.xmlSchemas().count(); i++ ) {
				XMLSchema xmlSchema = (XMLSchema)this.xmlSchemas().objectAtIndex(i);
				if (xmlSchema.hasWYSIWYGComponent()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * Get the list of available categories for this user.
	 *
	 * @access  public
	 * @return  The list of available categories.
	 */
	public NSArray<Tag> categories() {
		if ( this._categories == null ) {
			try {
				this._categories = Tag.parentSubjectTagsForSite(this.defaultEditingContext(), this.activeLocale(), this.activeSite(), this.MAX_COUNT);
			} catch (CVDatabaseException e) {
				UserInfo.logger.error(e,e);
			}
		}
		return _categories;
	}


	/**
	 * Does this site allow the user to modify personal categories?
	 *
	 * @access  public
	 * @return  Does this site allow the user to modify personal categories?
	 */
	public boolean canSelfAdministerCategories() {
		String isAuthorized = this.activeSite().selfAdminCats();
		// A null setting counts as not allowed, and the yes value is matched ignoring case.
		return (isAuthorized != null && isAuthorized.equalsIgnoreCase(AbstractEO.yes()));
	}


	/**
	 * Does this site allow the user to modify personal locales?
	 *
	 * @access  public
	 * @return  Does this site allow the user to modify personal locales?
	 */
	public boolean canSelfAdministerLocales() {
		String isAuthorized = this.activeSite().selfAdminLocales();
		return (isAuthorized != null && isAuthorized.equalsIgnoreCase(AbstractEO.yes()));
	}


	/**
	 * Does this site allow the user to modify personal work teams?
	 *
	 * @access  public
	 * @return  Does this site allow the user to modify personal work teams
	 */
	public boolean canSelfAdministerTeams() {
		String isAuthorized = this.activeSite().selfAdminTeams();
		return (isAuthorized != null && isAuthorized.equalsIgnoreCase(AbstractEO.yes()));
	}


	/**
	 * Return the category selector component.
	 *
	 * @access  public
	 * @return  The category selector component.
	 */
	public WOComponent categorySelectorComponent() {

		// The selector is built once and reused on later requests.
		if (this.catPage == null) {
			this.catPage = (ParentChildSelector)pageWithName("ParentChildSelector");
			this.catPage.setTagtype(0);

			this.catPage.setAllowedObjects(this.categories());
			this.catPage.setClassNameToUse("Tag");
			this.catPage.setParents(this.categories());
			// The cast requires selectedCategories to be an NSMutableArray, as useWrapper() sets
			// it.
			this.catPage.setSelectedObjects((NSMutableArray)this.selectedCategories);
			this.catPage.setAvailableObjectsLabel("USERINFO_CATSSELECTOBJECTS_LABEL");
			this.catPage.setSelectedObjectsLabel("USERINFO_CATSSELECTEDOBJECTS_LABEL");
		}

		return this.catPage;
	}


	/**
	 * Return the team selector component.
	 *
	 * @access  public
	 * @return  The team selector component.
	 */
	public WOComponent teamSelectorComponent() {

		if (this.teamPage == null) {
			this.teamPage = (ParentChildSelector)pageWithName("ParentChildSelector");
			this.teamPage.setTagtype(3);
			this.teamPage.setAllowedObjects(this.workTeams());
			this.teamPage.setClassNameToUse("WorkTeam");
			this.teamPage.setParents(WorkTeam.fetchTeamsForRepository(this.defaultEditingContext(),this.activeSite()));
			// The cast requires selectedTeams to be an NSMutableArray, as useWrapper() sets it.
			this.teamPage.setSelectedObjects((NSMutableArray)this.selectedTeams);
			this.teamPage.setAvailableObjectsLabel("USERINFO_TEAMSSELECTOBJECTS_LABEL");
			this.teamPage.setSelectedObjectsLabel("USERINFO_TEAMSSELECTEDOBJECTS_LABEL");
		}

		return this.teamPage;
	}

	/**
	 * Get the list of work teams the user belongs to.
	 *
	 * @access  public
	 * @return  The list of work teams the user belongs to.
	 */
	public NSArray workTeams() {
		if (this._workTeams == null) {
            this._workTeams = WorkTeam.fetchTeamsForRepository(this.defaultEditingContext(),this.activeSite());
		}
		return _workTeams;
	}

	/**
	 * Should the categories block be displayed?
	 *
	 * @access  public
	 * @return  Should the categories block be displayed?
	 */
	public boolean showCategories() {
		// Categories show only for admin users with at least one category. In MyAccount, the site
		// must also allow self-administration.
		boolean show = this.isAdminUser && this.categories()!=null && this.categories().count()>0;
		if (this.isMyAccount) {
			show &= this.canSelfAdministerCategories();
		}
		return show;
	}


	/**
	 * Should the locale block be displayed?
	 *
	 * @access  public
	 * @return  Should the locale block be displayed?
	 */
	public boolean showLocales() {
		// Locales are always shown, except in MyAccount when the site forbids self-administration.
		boolean show =true;
		if (this.isMyAccount) {
			show &= this.canSelfAdministerLocales();
		}
		return show;
	}


	/**
	 * Should the work teams block be displayed?
	 *
	 * @access  public
	 * @return  Should the work teams block be displayed?
	 */
	public boolean showTeams() {
		boolean show = this.isAdminUser && this.workTeams()!=null && this.workTeams().count()>0;
		if (this.isMyAccount) {
			show &= this.canSelfAdministerTeams();
		}
		return show;
	}


	/**
	 * Do we need to show the list of working languages?
	 *
	 *@return    Do we need to show the list of working languages?
	 */
	public boolean showWorkingLocales() {
		// The list is hidden with one locale, matching the automatic pick in isValid().
		return (this.isAdminUser && (this.locales() != null && this.locales().count() > 1));
	}

	/**
	 * This determines if the site tree should be displayed
	 *
	 * @return    If the site tree should be displayed.
	 */
	public boolean showSiteTree() {
		NSArray sites = this.allowedSites();
		boolean result = true;
		try {
			if (this.selectedSites == null) {
				this.selectedSites = new NSArray();
			}
			//If there is only one site to choose from, we won't show the site block.
			// But we set the selected site to this site
			if (sites != null && sites.count() == 1) {
				if (this.selectedSites.count() == 0) {
					NSMutableArray temp = new NSMutableArray();
					temp.addObject(sites.objectAtIndex(0));
					this.selectedSites = temp;
				}
				result = false;
			}
		} catch (Exception e) {
			logger.error(e,e);
		}
		return result;
	}
	
	public boolean showAvatar() {
		return this.avatarUploader.hasFileNames();
	}
	
	public String avatarFilename() {
		// An empty string is returned when there is no file. With several names, the last one
		// wins.
		String avatarFilename = "";
		Iterator iterator = this.avatarUploader.fileNameArray().iterator();
		while ( iterator.hasNext() ) {
			avatarFilename = (String)iterator.next();
		}
		return avatarFilename;
	}
	
	public WOComponent deleteAvatar() {
		EOEditingContext ec = defaultEditingContext();
		// This removes the image and saves the user at once, independent of the Save button.
		// Returning null redisplays this page.
		this.avatarUploader.clearUploadedFiles();
		this.avatarUploader.resetFileNameArray();
		try {
			this.userXMLWrapper.setUserImage( null );
			this.userXMLWrapper.doSave( this.defaultEditingContext(), super.activeSite() );
			ec.saveChanges();
			this.fileError = false;
		} catch (CVDatabaseException e) {
			ExceptionLogWriter.logException(e,this._className+".deleteAvatar()." +
					"Failed to set USERIMAGE as null after deletion");
		}
		return null;
	}
	
	public String deleteAvatarLabel() {
		return super.getLocalizedResource("USERINFO_DELETE_AVATAR");
	}
	
	public String fileName() {
	    return this.fileName;
	}
	
	public void setFileName( String fileName ) {
	    // Only the file name part of the client-supplied path is kept.
	    this.fileName = CVAbstractFileManager.fileNameFromPathAndFileName( fileName );
	}
		
	public String preferredFilePath() {
	    String preferredFilePath;
	    try
        {
            // Uploads go into the session's temporary directory under the bare file name. If that
            // directory cannot be obtained, the failure is stored on the uploader and raised by
            // saveChanges().
            final File preferredFile = new File( (super.cvSession()).sessionTempDirectory(), this.fileName );
            preferredFilePath = preferredFile.getAbsolutePath();
        }
	    catch ( IOException ioe )
        {
	        UserInfo.logger.error(ioe,ioe);
	        this.avatarUploader.setUploadFailureException( new CVIOException( ioe ) );
	        preferredFilePath = "";
        }
	    return preferredFilePath;
	}
	
	/**
     * Returns the file pathname of the last uploaded attachment. 
     * 
     *@return Pathname of the last uploaded attachment.
     */
    public String filePath() {
        return this.filePath;
    } //filePath

	/**
     * Sets the pathname of the last uploaded attachment. 
     */
    public void setFilePath( String actualFilePath ) {
        // This relies on setFileName() having set fileName in the same request; otherwise
        // validateAvatarFile() skips validation. The file is recorded only when no earlier upload
        // step failed.
        if ( actualFilePath != null ) {
            this.filePath = actualFilePath;
            if ( !this.avatarUploader.didUploadFail() ) {
                this.validateAvatarFile( actualFilePath );
                this.avatarUploader.addUploadedFile( new File( this.filePath ) );
                this.avatarUploader.addToFileNameArray( this.fileName );
            }
        }
    }
	
	private void validateAvatarFile( String filePath ) {
	    if ( this.fileName != null ) {
	        CVConfigurationManager confManager =
	            	CVConfigurationManager.cachedInstanceForRepository( this.cvSession()._activeSite.referenceKey() );
			CVFTPHelper.ContentFileValidationBean validationBean = CVFTPHelper.validateFile(confManager, new File(filePath),
																							  "USER_AVATAR_UPLOAD_FORMAT",
																							  "USER_AVATAR_MIME_TYPE_VALIDATE");
			// fileError feeds isValid() and blocks the save.
			this.fileError = !validationBean.isValid();
	    }
	}

	/**
     * Returns the mime type of the last uploaded attachment. 
     * 
     *@return Mime type of the last uploaded attachment.
     */
	public String mimeType() {
	    return this.mimeType;
	}
	
	/**
     * Sets the mime type of the last uploaded attachment. 
     */
    public void setMimeType( String mimeType ) {
        this.mimeType = mimeType;
    }

	/**
	 * Should the user name and  password for editing be displayed?
	 *
	 * @access  public
	 * @return  Should the user name and  password for editing be displayed?
	 */
	public boolean showPasswordFields() {
		// Password fields appear only for new users, so isValid() and saveAction() touch the
		// password only when creating.
		return this.cvSession().isPasswordEditingAllowed() && this.userXMLWrapper.isNew();
	}
	
	public StackPageFlow<String> getPageFlow() {
		return this.pageFlow;
	}
	
	public void setPageFlow(StackPageFlow<String> pFlow) {
		this.pageFlow = pFlow;
	}

	/**
	 * @return the userGroupList
	 */
	public NSArray<Tag> getUserGroupList() {
		if (this.userGroupList == null) {
			this.userGroupList = super.activeSite().securityTagList(super.defaultEditingContext(),
					super.activeLocale());
		}
		return this.userGroupList;
	}

	/**
	 * @param selectedUserGroup the selectedUserGroup to set
	 */
	public void setSelectedUserGroup(Tag selectedUserGroup) {
		this.selectedUserGroup = selectedUserGroup;
	}

	/**
	 * @return the selectedUserGroup
	 */
	public Tag getSelectedUserGroup() {
		return this.selectedUserGroup;
	}
	
	/**
	 * @param userGroup the userGroup to set
	 */
	public void setUserGroup(Tag userGroup) {
		this.userGroup = userGroup;
	}

	/**
	 * @return the userGroup
	 */
	public Tag getUserGroup() {
		return this.userGroup;
	}
	
	public String userGroupName() {
		return this.userGroup.name(super.activeLocale());
	}
	
	public boolean showReportingUserGroup() {
		return !isMyAccount && this.systemSitePermission();
	}

	/**
	 * @return the errorMessageForAvatarFileAttachment
	 */
	public String getErrorMessageForAvatarFileAttachment() {
		return errorMessageForAvatarFileAttachment;
	}

	/**
	 * @param errorMessageForAvatarFileAttachment the errorMessageForAvatarFileAttachment to set
	 */
	public void setErrorMessageForAvatarFileAttachment(	String errorMessageForAvatarFileAttachment) {
		this.errorMessageForAvatarFileAttachment = errorMessageForAvatarFileAttachment;
	}
	
	public String getLocalizedMessageForInvalidPassword() {
		return this.passwordChecker.getLocalizedPasswordInvalidErrorMessage();
	}
}
