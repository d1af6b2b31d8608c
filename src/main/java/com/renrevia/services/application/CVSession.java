package com.renrevia.services.application;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.SortFieldHolder;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.search.UserInfo;
import com.renrevia.search.impl.UserInfoImpl;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import er.extensions.appserver.ERXSession;

/**
 * The session of a user of the admin application: who is logged in, in which repository (site)
 * and locale, with the configuration of that site, the user's role checks and what the session
 * keeps between pages.
 */
public class CVSession extends ERXSession {

	private static final long serialVersionUID = 1L;

	protected static Logger logger = Logger.getLogger(CVSession.class);

	public static final String SYSTEM_REPOSITORY = "SYSTEM";
	public static final String ADMIN_CSS_FILENAME = "admin.css";

	/** The logged-in user, or null before login. */
	public UserInformation _activeUser = null;
	/** The repository (site) the session works in, or null before one is chosen. */
	public Site _activeSite = null;
	private Locale _activeLocale = null;

	private CVConfigurationManager _configurationManager = null;
	private final CVSessionCache _cache = new CVSessionCache();
	/** Results of CVSecurityProvider for the active user, by "class.method". */
	private final Map<String, Boolean> _securityTable = new HashMap<String, Boolean>();

	private boolean _isSiteAdmin = false;
	private boolean _singleSignOn = false;
	private int _contentReviewTabSelection = 0;
	private File _tempDirectory = null;

	private NSArray _allowedSites = null;
	private NSArray _allowedSitesFull = null;
	private NSArray _contentChannels = null;
	private NSArray _surveys = null;
	private NSArray _parentSites = null;
	private NSArray _parentCategories = null;

	/* Choices kept between visits of the content search and tag pages. */
	public LookupCode contentSortTypeCode = null;
	public LookupCode contentSortbyCode = null;
	public int sortCodeValue = 0;
	public LookupCode tagSortDirection = null;
	public SortFieldHolder tagSortType = null;
	public NSArray cachedSortFields = null;

	public CVSession() {
		super();
	}

	/**
	 * Prepares a new session once the database is known to be usable: it works in the system
	 * repository and its default locale until a user logs in.
	 */
	public void initSession() throws CVDatabaseException {
		try {
			if (_activeSite == null) {
				Site systemSite = systemSite();
				if (systemSite == null) {
					throw new CVDatabaseException("The SYSTEM repository is missing from the database");
				}
				setActiveSite(systemSite);
			}
			if (_activeLocale == null && _activeSite != null) {
				_activeLocale = _activeSite.defaultLocale();
			}
		}
		catch (CVDatabaseException e) {
			throw e;
		}
		catch (Exception e) {
			CVDatabaseException dbException = new CVDatabaseException(e);
			dbException.appendLogInfo("CVSession.initSession() unable to read the system repository");
			throw dbException;
		}
	}

	/*
	 * User, site and locale
	 */

	public UserInformation activeUser() {
		return _activeUser;
	}

	public void setActiveUser(UserInformation aUser) {
		_activeUser = aUser;
		_isSiteAdmin = false;
		resetSecurityTable();
		clearUserData();
	}

	public Site activeSite() {
		return _activeSite;
	}

	/**
	 * Makes aSite the active site; the active locale stays when the site offers it, otherwise it
	 * becomes the site's default locale. CVDatabaseException when the site's locales cannot be
	 * fetched (the session then keeps its site and locale).
	 */
	public void setActiveSite(Site aSite) throws CVDatabaseException {
		Locale locale = _activeLocale;
		if (aSite != null) {
			try {
				NSArray available = aSite.availableLocales();
				if (locale == null || available == null || !available.containsObject(locale)) {
					locale = aSite.defaultLocale();
				}
			}
			catch (RuntimeException e) {
				CVDatabaseException exception = new CVDatabaseException(e);
				exception.appendLogInfo("CVSession.setActiveSite() unable to fetch the locales of site " + aSite.guid());
				throw exception;
			}
		}
		_activeSite = aSite;
		_activeLocale = locale;
		_configurationManager = null;
		resetSecurityTable();
		clearUserData();
	}

	/** Makes aSite the active site, with manager as its already loaded configuration. */
	public void setActiveSite(Site aSite, CVConfigurationManager manager) throws CVDatabaseException {
		setActiveSite(aSite);
		_configurationManager = manager;
	}

	/** The locale of the UI; the active site's default locale until one is chosen. */
	public Locale activeLocale() {
		if (_activeLocale == null && _activeSite != null) {
			_activeLocale = _activeSite.defaultLocale();
		}
		return _activeLocale;
	}

	public void setActiveLocale(Locale aLocale) {
		_activeLocale = aLocale;
		_surveys = null;
		_parentCategories = null;
		_parentSites = null;
	}

	public boolean isLanguageRTL() {
		Locale locale = activeLocale();
		return locale != null && locale.isRight2Left();
	}

	/** The system repository, which owns the application-wide data. */
	public Site systemSite() {
		try {
			return Site.systemSite(defaultEditingContext());
		}
		catch (Exception e) {
			logger.error("Unable to fetch the system site", e);
			return null;
		}
	}

	/** The active locales a repository may be given. */
	public NSArray localeList() {
		return Locale.activeLocales(defaultEditingContext());
	}

	/*
	 * Role checks
	 */

	public boolean isSuperUser() {
		return _activeUser != null && _activeUser.isSuperUser();
	}

	public boolean isSuperAdmin() {
		return _activeUser != null && _activeUser.isSuperAdmin();
	}

	public boolean isSuperSupport() {
		return _activeUser != null && _activeUser.isSuperSupport();
	}

	/** Whether the user administers the active repository. */
	public boolean isSiteAdmin() {
		return _isSiteAdmin || (_activeUser != null && _activeUser.isSiteAdministrator());
	}

	public void setIsSiteAdmin(boolean value) {
		_isSiteAdmin = value;
		resetSecurityTable();
	}

	public boolean isSuperUserOrAdmin() {
		return isSuperUser() || isSuperAdmin();
	}

	public boolean isSuperUserOrAdminOrSupport() {
		return isSuperUserOrAdmin() || isSuperSupport();
	}

	public boolean isSuperUserOrAdminOrSiteAdmin() {
		return isSuperUserOrAdmin() || isSiteAdmin();
	}

	public boolean isSuperUserOrAdminOrSupportOrSiteAdmin() {
		return isSuperUserOrAdminOrSupport() || isSiteAdmin();
	}

	/** The administrator role of the active repository. */
	public SecurityRole siteAdminRole() {
		return SecurityRole.siteAdminRole(defaultEditingContext(), activeSite());
	}

	/** Forgets the authorizations found so far, so that they are checked again. */
	public void resetSecurityTable() {
		synchronized (_securityTable) {
			_securityTable.clear();
		}
	}

	/** The authorization found before for "class.method", or null. */
	Boolean authorizationForKey(String key) {
		synchronized (_securityTable) {
			return _securityTable.get(key);
		}
	}

	void setAuthorizationForKey(boolean value, String key) {
		synchronized (_securityTable) {
			_securityTable.put(key, Boolean.valueOf(value));
		}
	}

	public boolean isSingleSignOn() {
		return _singleSignOn;
	}

	public void setSingleSignOn(boolean value) {
		_singleSignOn = value;
	}

	public boolean isLdapEnabled() {
		return configurationManager().isValueTrue("LDAP_ENABLED");
	}

	/** Passwords are kept here unless the users log in through LDAP or single sign-on. */
	public boolean isPasswordEditingAllowed() {
		return !isLdapEnabled() && !isSingleSignOn();
	}

	/** The user as the analytics of the search engine know it: id, login and repository. */
	public UserInfo getActiveUserForAnalytics() {
		UserInformation user = activeUser();
		if (user == null) {
			return null;
		}
		UserInfo info = new UserInfoImpl();
		info.setId(user.guid());
		info.setLogin(user.login());
		Site site = activeSite();
		info.setReportingGroup(site != null ? site.referenceKey() : null);
		return info;
	}

	/*
	 * What the user may see
	 */

	private void clearUserData() {
		_allowedSites = null;
		_allowedSitesFull = null;
		_contentChannels = null;
		_surveys = null;
		_parentCategories = null;
	}

	/**
	 * The views (sites) of the active repository the user works in: all of them for super users,
	 * administrators, support and site administrators, otherwise the views assigned to the user;
	 * none before a user logs in.
	 */
	public NSArray allowedSitesForActiveUser() {
		if (_activeUser == null) {
			return NSArray.EmptyArray;
		}
		if (_allowedSites == null && _activeSite != null) {
			if (isSuperUserOrAdminOrSupportOrSiteAdmin()) {
				_allowedSites = _activeSite.allSitesInFamily();
			}
			else {
				_allowedSites = _activeUser.views();
			}
		}
		return _allowedSites;
	}

	/**
	 * The allowed views with all the views below them.
	 */
	public NSArray allowedSitesForActiveUserFull() {
		if (_activeUser == null) {
			return NSArray.EmptyArray;
		}
		if (_allowedSitesFull == null && _activeSite != null) {
			if (isSuperUserOrAdminOrSupportOrSiteAdmin()) {
				_allowedSitesFull = _activeSite.allSitesInFamily();
			}
			else {
				NSMutableArray sites = new NSMutableArray();
				NSArray views = _activeUser.views();
				for (int i = 0; views != null && i < views.count(); i++) {
					Site view = (Site) views.objectAtIndex(i);
					if (!sites.containsObject(view)) {
						sites.addObject(view);
					}
					NSArray children = view.allChildren();
					for (int j = 0; children != null && j < children.count(); j++) {
						if (!sites.containsObject(children.objectAtIndex(j))) {
							sites.addObject(children.objectAtIndex(j));
						}
					}
				}
				_allowedSitesFull = sites;
			}
		}
		return _allowedSitesFull;
	}

	public void clearAllowedSitesFullCache() {
		_allowedSites = null;
		_allowedSitesFull = null;
	}

	/** The content channels of the active repository the active user may view. */
	public NSArray allowedToViewContentChannelsForActiveUser() {
		if (_contentChannels == null) {
			_contentChannels = allowedToViewContentChannelsForUser(_activeUser);
		}
		return _contentChannels;
	}

	/** The content channels of the active repository the given user may view. */
	public NSArray allowedToViewContentChannelsForUser(UserInformation user) {
		NSMutableArray result = new NSMutableArray();
		if (_activeSite == null || user == null) {
			return result;
		}
		NSArray channels = _activeSite.contentChannelList();
		boolean privileged = user.isSuperUser() || user.isSuperAdmin() || user.isSuperSupport()
				|| (user == _activeUser && isSiteAdmin());
		for (int i = 0; channels != null && i < channels.count(); i++) {
			ContentChannel channel = (ContentChannel) channels.objectAtIndex(i);
			if (privileged || user.hasViewPrivilegeForContentChannel(channel)) {
				result.addObject(channel);
			}
		}
		return result;
	}

	public void clearContentChannelListInSession() {
		_contentChannels = null;
	}

	/** The surveys (forms) of the active repository the active user may view. */
	public NSArray allowedToViewSurveysForActiveUser() {
		if (_activeUser == null) {
			return NSArray.EmptyArray;
		}
		if (_surveys == null && _activeSite != null) {
			NSMutableArray result = new NSMutableArray();
			try {
				NSArray surveys = Survey.surveysForSiteInLocale(defaultEditingContext(), activeLocale(), _activeSite);
				for (int i = 0; surveys != null && i < surveys.count(); i++) {
					Survey survey = (Survey) surveys.objectAtIndex(i);
					if (isSuperUserOrAdminOrSupportOrSiteAdmin() || survey.userCanView(_activeUser)) {
						result.addObject(survey);
					}
				}
			}
			catch (CVDatabaseException e) {
				throw new IllegalStateException("Unable to fetch the forms of " + _activeSite.referenceKey(), e);
			}
			_surveys = result;
		}
		return _surveys;
	}

	public void clearAllowedToViewSurveyListInSession() {
		_surveys = null;
	}

	/** The top-level repositories, which the site menu offers. */
	public NSArray parentSitesInSession() {
		if (_parentSites == null) {
			_parentSites = Site.parentSites(defaultEditingContext(), activeLocale());
		}
		return _parentSites;
	}

	public void clearParentSitesInSession() {
		_parentSites = null;
	}

	/** Fetches the repositories and views again on next use. */
	public void refreshSitesInSession() {
		_parentSites = null;
		clearAllowedSitesFullCache();
		if (_activeSite != null) {
			defaultEditingContext().refaultObject(_activeSite);
		}
	}

	/** The top-level categories (subject tags) of the active repository. */
	public NSArray parentCategories() {
		if (_parentCategories == null && _activeSite != null) {
			try {
				_parentCategories = Tag.parentSubjectTagsForSite(defaultEditingContext(), activeLocale(), _activeSite);
			}
			catch (CVDatabaseException e) {
				throw new IllegalStateException("Unable to fetch the categories of " + _activeSite.referenceKey(), e);
			}
		}
		return _parentCategories;
	}

	/** The lookup code that marks an object as belonging to the application site. */
	public LookupCode applicationSiteCode() {
		return LookupCode.applicationSiteCode(defaultEditingContext());
	}

	/*
	 * Configuration
	 */

	/** The configuration of the active repository (the system one before a repository is chosen). */
	public CVConfigurationManager configurationManager() {
		if (_configurationManager == null) {
			_configurationManager = CVConfigurationManager.cachedInstanceForRepository(
					_activeSite != null ? _activeSite.referenceKey() : SYSTEM_REPOSITORY);
		}
		return _configurationManager;
	}

	public String getConfigParameter(String key) {
		return configurationManager().valueForKey(key);
	}

	/** The parameter as a number; CVException when it has no value or is not a number. */
	public int getConfigParameterAsInt(String key) throws CVException {
		String value = getConfigParameter(key);
		if (value == null || value.trim().length() == 0) {
			throw new CVException("The configuration parameter " + key + " has no value");
		}
		try {
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e) {
			throw new CVException("The configuration parameter " + key + " is not a number: " + value, e);
		}
	}

	/** Reads the configuration of the active repository again. */
	public void loadConfigParameters() {
		configurationManager().reloadConfigurationForSite();
	}

	public boolean useEnhancedTreeComponent() {
		return configurationManager().isValueTrue("USE_ENHANCED_TREE_COMPONENT");
	}

	public String smtpServer() {
		return getConfigParameter("SMTP_HOST");
	}

	public String smtpUserName() {
		return getConfigParameter("SMTP_USER_NAME");
	}

	public String smtpPassword() {
		return getConfigParameter("SMTP_PASSWORD");
	}

	public boolean useSmtpAuthentication() {
		return configurationManager().isValueTrue("SMTP_USE_AUTHENTICATION");
	}

	public String adminEmail() {
		return getConfigParameter("ADMIN_EMAIL");
	}

	/** Mail settings of the active repository, sent from its administrator's address. */
	public CVMailInfo mailInfo() {
		CVMailInfo info = new CVMailInfo();
		info.host = smtpServer();
		info.useAuth = useSmtpAuthentication();
		info.userName = smtpUserName();
		info.authPass = smtpPassword();
		info.from = adminEmail();
		return info;
	}

	/** "FTP" or "FILE": how content resources reach the resource servers. */
	public String fileTransferType() {
		String type = getConfigParameter("FILE_TRANSFER_TYPE");
		return type == null ? "FILE" : type.trim();
	}

	/** The directory under which the resource servers keep the content resources. */
	public String rootMountPoint() {
		String value = getConfigParameter("CONTENT_RESOURCE_MOUNT_POINT");
		return value == null ? "" : value.trim();
	}

	private CVServerConnectionInfo connectionInfo(String hostKey, String userKey, String passwordKey) {
		CVServerConnectionInfo info = new CVServerConnectionInfo(getConfigParameter(hostKey), getConfigParameter(userKey),
				getConfigParameter(passwordKey), rootMountPoint());
		info.setFileTransferType(fileTransferType());
		return info;
	}

	/** The server that holds the staging copies of the content resources. */
	public CVServerConnectionInfo stagingConnectionInfo() {
		return connectionInfo("FTP_STAGING_SERVER_HOSTNAME", "FTP_STAGING_SERVER_USERNAME", "FTP_STAGING_SERVER_PASSWORD");
	}

	/** The server that holds the published (live) content resources. */
	public CVServerConnectionInfo liveConnectionInfo() {
		return connectionInfo("FTP_SERVER_HOSTNAME", "FTP_SERVER_USERNAME", "FTP_SERVER_PASSWORD");
	}

	/* Where example templates are read from and written to */

	public String templateSourceFTPHost() {
		return getConfigParameter("TEMPLATE_SOURCE_FTP_HOSTNAME");
	}

	public String templateSourceFTPUserName() {
		return getConfigParameter("TEMPLATE_SOURCE_FTP_USERNAME");
	}

	public String templateSourceFTPPassword() {
		return getConfigParameter("TEMPLATE_SOURCE_FTP_PASSWORD");
	}

	public String templateDirectoryPath() {
		return getConfigParameter("TEMPLATE_DIRECTORY_PATH");
	}

	public String templateSourceCASTemplatesDirectory() {
		return getConfigParameter("TEMPLATE_SOURCE_CAS_TEMPLATES_DIRECTORY");
	}

	public String templateDestinationFTPHostname() {
		return getConfigParameter("TEMPLATE_DESTINATION_FTP_HOSTNAME");
	}

	public String templateDestinationFTPUserName() {
		return getConfigParameter("TEMPLATE_DESTINATION_FTP_USERNAME");
	}

	public String templateDestinationFTPPassword() {
		return getConfigParameter("TEMPLATE_DESTINATION_FTP_PASSWORD");
	}

	public String templateDestinationDirectoryPath() {
		return getConfigParameter("TEMPLATE_DESTINATION_DIRECTORY_PATH");
	}

	/*
	 * UI texts and resources
	 */

	private CVLocalizedProperties localizedResources() {
		if (application() instanceof CVApplication) {
			return ((CVApplication) application()).localizedResources();
		}
		return CVLocalizedResourceManager.getInstance();
	}

	/** The UI text for key in the active locale. */
	public String getLocalizedResource(String key) {
		return getLocalizedResource(activeLocale(), key);
	}

	/** The UI text for key in the given locale. */
	public String getLocalizedResource(Locale locale, String key) {
		return localizedResources().resourceForKeyAndLocaleCode(key, locale == null ? null : locale.localeCode());
	}

	public String applicationResourcePath_ImageURL() {
		return CVResourcePathHelper.applicationResourcePath(context()) + "images/";
	}

	public String applicationResourcePath_CSSURL() {
		return CVResourcePathHelper.applicationResourcePath_CSSURL(this);
	}

	public String applicationResourcePath_JSURL() {
		return CVResourcePathHelper.applicationResourcePath(context()) + "js/";
	}

	public String adminCSSFilename() {
		return ADMIN_CSS_FILENAME;
	}

	/*
	 * Request and session data
	 */

	/** The address of the user's browser, from the current request. */
	public String clientIpAddress() {
		WOContext context = context();
		WORequest request = context != null ? context.request() : null;
		return request == null ? null : request._remoteAddress();
	}

	public CVSessionCache cache() {
		return _cache;
	}

	/** Drops what the session keeps between pages, so that it is fetched again. */
	public void clearSessionCacheData() {
		_cache.resetAll();
		clearUserData();
		cachedSortFields = null;
	}

	/** Discards the changes that a finished page left unsaved in the session's editing context. */
	public void disposeOfWrapper() {
		if (defaultEditingContext().hasChanges()) {
			defaultEditingContext().revert();
		}
	}

	public int getContentReviewTabSelection() {
		return _contentReviewTabSelection;
	}

	public void setContentReviewTabSelection(int value) {
		_contentReviewTabSelection = value;
	}

	/** A directory of this session for files on their way to or from the user; removed with the session. */
	public File sessionTempDirectory() throws IOException {
		if (_tempDirectory == null) {
			String tempDir = com.renrevia.foundation.utilities.Application.getProperty("temp.dir");
			_tempDirectory = new File(new File(tempDir != null ? tempDir : System.getProperty("java.io.tmpdir"), "sessions"), sessionID());
		}
		if (!_tempDirectory.isDirectory() && !_tempDirectory.mkdirs()) {
			throw new IOException("Unable to create the session directory " + _tempDirectory);
		}
		return _tempDirectory;
	}

	@Override
	public void terminate() {
		if (_tempDirectory != null && _tempDirectory.exists()) {
			try {
				FileUtils.deleteDirectory(_tempDirectory);
			}
			catch (Exception e) {
				logger.warn("Unable to remove " + _tempDirectory, e);
			}
		}
		super.terminate();
	}
}
