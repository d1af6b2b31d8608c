package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.SiteProperty;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaResource;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Wraps a repository (a top-level site) while DomainEdit creates or edits it: its name, reference
 * key, default and supported locales, categories, default role, task and self-administration
 * settings, extended properties and, for a new repository, its administrator. doSave writes all
 * of it into the editing context; the page commits.
 */
public class SiteWrapper extends SchemaOwnerWrapper<Site> implements IUserRegistration {

	private static final long serialVersionUID = 1L;

	/** Login of the guest user every repository gets. */
	public static final String GUEST_LOGIN = "guest";

	private String siteName = null;
	private String siteReferenceKey = null;
	private boolean canModify = false;
	private Locale defaultLocale = null;
	private NSArray selectedLocales = null;
	private NSArray availableLocales = null;
	private NSArray selectedTags = new NSMutableArray();
	private SecurityRole defaultRole = null;
	private String roleName = null;
	private String defaultRoleName = null;
	private boolean autoAssignOnInit = false;
	private boolean autoAssignOnApprove = false;
	private boolean autoAssignOnReject = false;
	private boolean autoAssignTranslation = false;
	private boolean selfAdministerCategories = false;
	private boolean selfAdministerLocales = false;
	private boolean selfAdministerTeams = false;
	private boolean restrictTaskCategories = false;
	private UserInformation siteAdministrator = null;
	private UserInformation guestUser = null;
	private String userPassword = null;
	private String userRetypedPassword = null;
	private SiteProperty property = null;
	private String propertyXml = null;
	private Tag selectedReportingUserGroup = null;
	private boolean reportingUserGroupSet = false;
	private XMLSchemaResource selectedUserSchemaResource = null;

	/** Wraps the site (null for a new repository) and reads its name and flags. */
	@Override
	public void wrapSchemaOwner(EOEditingContext ec, Locale aLocale, Site site) {
		super.wrapSchemaOwner(ec, aLocale, site);
		if (site != null) {
			siteName = site.displayName(aLocale);
			siteReferenceKey = site.referenceKey();
			restrictTaskCategories = isYes(site.valueForKey("restrictTaskCategories"));
		}
	}

	public boolean isNew() {
		return wrapsNewOwner();
	}

	public String siteName() {
		return siteName;
	}

	public void setSiteName(String value) {
		siteName = value;
	}

	public String siteReferenceKey() {
		return siteReferenceKey;
	}

	public void setSiteReferenceKey(String value) {
		siteReferenceKey = value;
	}

	/** The reference key the repository has (once saved) or gets. */
	public String referenceKey() {
		if (schemaOwner != null && schemaOwner.referenceKey() != null) {
			return schemaOwner.referenceKey();
		}
		return trimmed(siteReferenceKey);
	}

	public boolean canModify() {
		return canModify;
	}

	public void setCanModify(boolean value) {
		canModify = value;
	}

	public Locale defaultLocale() {
		return defaultLocale;
	}

	public void setDefaultLocale(Locale value) {
		defaultLocale = value;
	}

	/** The supported locales; kept mutable, as the page appends the default locale in place. */
	public NSArray selectedLocales() {
		return selectedLocales;
	}

	public void setSelectedLocales(NSArray value) {
		selectedLocales = (value == null || value instanceof NSMutableArray) ? value : new NSMutableArray(value);
	}

	/** The locales the page offers. */
	public NSArray availableLocales() {
		return availableLocales;
	}

	public void setAvailableLocales(NSArray value) {
		availableLocales = value;
	}

	/** The categories assigned to the repository; a mutable array the selector edits. */
	public NSArray selectedTags() {
		return selectedTags;
	}

	public void setSelectedTags(NSArray value) {
		selectedTags = (value == null) ? new NSMutableArray() : (value instanceof NSMutableArray ? value : new NSMutableArray(value));
	}

	public SecurityRole defaultRole() {
		return defaultRole;
	}

	public void setDefaultRole(SecurityRole value) {
		defaultRole = value;
	}

	/** Name of the administration role a new repository gets. */
	public void setRoleName(String value) {
		roleName = value;
	}

	/** Name of the default user role a new repository gets. */
	public void setDefaultRoleName(String value) {
		defaultRoleName = value;
	}

	public boolean autoAssignOnInit() {
		return autoAssignOnInit;
	}

	public void setAutoAssignOnInit(boolean value) {
		autoAssignOnInit = value;
	}

	public boolean autoAssignOnApprove() {
		return autoAssignOnApprove;
	}

	public void setAutoAssignOnApprove(boolean value) {
		autoAssignOnApprove = value;
	}

	public boolean autoAssignOnReject() {
		return autoAssignOnReject;
	}

	public void setAutoAssignOnReject(boolean value) {
		autoAssignOnReject = value;
	}

	public boolean autoAssignTranslation() {
		return autoAssignTranslation;
	}

	public void setAutoAssignTranslation(boolean value) {
		autoAssignTranslation = value;
	}

	public boolean selfAdministerCategories() {
		return selfAdministerCategories;
	}

	public void setSelfAdministerCategories(boolean value) {
		selfAdministerCategories = value;
	}

	public boolean selfAdministerLocales() {
		return selfAdministerLocales;
	}

	public void setSelfAdministerLocales(boolean value) {
		selfAdministerLocales = value;
	}

	public boolean selfAdministerTeams() {
		return selfAdministerTeams;
	}

	public void setSelfAdministerTeams(boolean value) {
		selfAdministerTeams = value;
	}

	/** Whether tasks are offered only to users of the task's categories. */
	public boolean getRestrictTaskCategories() {
		return restrictTaskCategories;
	}

	public void setRestrictTaskCategories(boolean value) {
		restrictTaskCategories = value;
	}

	/** The administrator a new repository is created with (an unsaved user the page fills in). */
	public UserInformation siteAdministrator() {
		return siteAdministrator;
	}

	public void setSiteAdministrator(UserInformation value) {
		siteAdministrator = value;
	}

	/** The guest user of the repository: created by doSave for a new one, looked up otherwise. */
	public UserInformation guestUser() {
		if (guestUser == null && schemaOwner != null && editingContext != null) {
			try {
				guestUser = UserInformation.userWithLoginInDomain(editingContext, schemaOwner, GUEST_LOGIN);
			} catch (Throwable e) {
				logger.debug("SiteWrapper.guestUser() no guest user for " + schemaOwner, e);
			}
		}
		return guestUser;
	}

	public void setProperty(SiteProperty value) {
		property = value;
	}

	/** The extended properties of the repository as XML, stored into its property by doSave. */
	public void setPropertyXml(String value) {
		propertyXml = value;
	}

	/** The user group reports of the repository are restricted to, as stored or as chosen. */
	public Tag selectedReportingUserGroup(EOEditingContext ec) {
		if (!reportingUserGroupSet && schemaOwner != null) {
			Object stored = schemaOwner.valueForKey("reportingUserGroup");
			if (stored instanceof Tag) {
				selectedReportingUserGroup = (Tag) stored;
			}
		}
		return selectedReportingUserGroup;
	}

	public void setSelectedReportingUserGroup(Tag value) {
		selectedReportingUserGroup = value;
		reportingUserGroupSet = true;
	}

	public XMLSchemaResource selectedUserSchemaResource() {
		return selectedUserSchemaResource;
	}

	public void setSelectedUserSchemaResource(XMLSchemaResource value) {
		selectedUserSchemaResource = value;
	}

	// The new administrator, as the registration checks read it.

	public String userEmail() {
		return siteAdministrator == null ? null : siteAdministrator.email();
	}

	public void setUserEmail(String value) {
		if (siteAdministrator != null) {
			siteAdministrator.takeValueForKey(trimmed(value), "email");
		}
	}

	public String userName() {
		return siteAdministrator == null ? null : siteAdministrator.login();
	}

	public void setUserName(String value) {
		if (siteAdministrator != null) {
			siteAdministrator.setLogin(trimmed(value));
		}
	}

	public String userFirstName() {
		return siteAdministrator == null ? null : siteAdministrator.firstName();
	}

	public void setUserFirstName(String value) {
		if (siteAdministrator != null) {
			siteAdministrator.takeValueForKey(value, "firstName");
		}
	}

	public String userLastName() {
		return siteAdministrator == null ? null : siteAdministrator.lastName();
	}

	public void setUserLastName(String value) {
		if (siteAdministrator != null) {
			siteAdministrator.takeValueForKey(value, "lastName");
		}
	}

	public String userPassword() {
		return userPassword;
	}

	public void setUserPassword(String value) {
		userPassword = value;
	}

	public String userRetypedPassword() {
		return userRetypedPassword;
	}

	public void setUserRetypedPassword(String value) {
		userRetypedPassword = value;
	}

	/**
	 * Writes the repository into the editing context: inserts it when new (with its roles, its
	 * administrator and its guest user), then sets its name in the given locale, reference key,
	 * locales, categories, default role and flags, and its extended properties. The caller
	 * commits.
	 */
	public void doSave(EOEditingContext ec, Locale nameLocale) throws CVDatabaseException {
		try {
			Locale localeForName = (nameLocale != null) ? nameLocale : locale;
			boolean creating = (schemaOwner == null);
			Site site = schemaOwner;
			if (creating) {
				site = new Site();
				ec.insertObject(site);
				// its number among the repositories, and the count of its views (none yet)
				site.takeStoredValueForKey(Site.parentNumber(ec), "objectID");
				site.takeStoredValueForKey(Integer.valueOf(0), "objectCount");
				schemaOwner = site;
			}
			if (trimmed(siteName) != null) {
				site.setDisplayName(localeForName, trimmed(siteName));
			}
			String key = trimmed(siteReferenceKey);
			if (key != null) {
				site.setReferenceKey(key.toUpperCase());
			}
			site.takeValueForKey(defaultLocale, "defaultLocale");
			if (selectedLocales != null) {
				syncToMany(site, "availableLocales", selectedLocales);
			}
			syncToMany(site, "tagsAssignedToView", selectedTags);
			site.takeValueForKey(yesNo(autoAssignOnInit), "autoAssignOnInit");
			site.takeValueForKey(yesNo(autoAssignOnApprove), "autoAssignOnApprove");
			site.takeValueForKey(yesNo(autoAssignOnReject), "autoAssignOnReject");
			site.takeValueForKey(yesNo(autoAssignTranslation), "autoAssignTranslation");
			site.takeValueForKey(yesNo(selfAdministerCategories), "selfAdminCats");
			site.takeValueForKey(yesNo(selfAdministerLocales), "selfAdminLocales");
			site.takeValueForKey(yesNo(selfAdministerTeams), "selfAdminTeams");
			site.takeValueForKey(yesNo(restrictTaskCategories), "restrictTaskCategories");
			if (reportingUserGroupSet && (selectedReportingUserGroup != null || !creating)) {
				site.takeValueForKey(selectedReportingUserGroup, "reportingUserGroup");
			}
			if (selectedUserSchemaResource != null) {
				site.takeValueForKey(selectedUserSchemaResource.valueForKey("xmlSchema"), "designatedUserRegSchema");
			}

			if (creating) {
				SecurityRole adminRole = RoleWrapper.createRole(ec, site, localeForName,
						(roleName != null ? roleName : "DEFAULT_ADMINISTRATION_ROLE"), true);
				SecurityRole userRole = RoleWrapper.createRole(ec, site, localeForName,
						(defaultRoleName != null ? defaultRoleName : "DEFAULT_USER_ROLE"), false);
				defaultRole = userRole;
				if (siteAdministrator != null) {
					UserXMLWrapper.prepareNewUser(ec, siteAdministrator, site, defaultLocale, true);
					if (userPassword != null) {
						siteAdministrator.setPassword(UserInformation.encryptedPassword(userPassword.trim()));
					}
					siteAdministrator.addObjectToBothSidesOfRelationshipWithKey(adminRole, "securityRoles");
				}
				guestUser = new UserInformation();
				guestUser.setLogin(GUEST_LOGIN);
				guestUser.takeValueForKey(GUEST_LOGIN, "firstName");
				guestUser.takeValueForKey((key != null ? key : GUEST_LOGIN), "lastName");
				UserXMLWrapper.prepareNewUser(ec, guestUser, site, defaultLocale, false);
				guestUser.addObjectToBothSidesOfRelationshipWithKey(userRole, "securityRoles");
				// Every repository has its extended-properties schema and its user schema, each with its root attribute.
				LookupCode siteCode = LookupCode.siteSchemaCode(ec);
				XMLSchema siteSchema = createSchema(ec, siteCode, localeForName);
				createSchema(ec, LookupCode.userSchemaCode(ec), localeForName);
				if (property == null) {
					// its extended properties: a document with the schema's root element only
					property = new SiteProperty();
					ec.insertObject(property);
					property.takeValueForKey(site, "site");
					property.takeValueForKey(siteSchema, "schema");
					property.takeValueForKey(DOMHelper.printOmitXMLDeclaration(DOMHelper.createDocumentWithRoot(siteCode.systemValue(), true)), "xmlContent");
				}
			}
			site.takeValueForKey(defaultRole, "defaultUserRole");

			if (property != null && propertyXml != null) {
				if (property.editingContext() == null) {
					ec.insertObject(property);
				}
				property.takeValueForKey(propertyXml, "xmlContent");
			}
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("SiteWrapper.doSave() unable to save the repository " + siteName);
			throw exception;
		}
	}

	/** Adds to the new repository its schema of the type (a SCHEMA_TYPE lookup code) with the root attribute, named after the type. */
	private XMLSchema createSchema(EOEditingContext ec, LookupCode type, Locale aLocale) throws CVDatabaseException {
		XMLSchemaWrapper schemaWrapper = new XMLSchemaWrapper();
		schemaWrapper.setSchemaOwnerWrapper(this);
		schemaWrapper.setSchemaType(type);
		schemaWrapper.useSchemaForAttributes(ec, aLocale, null);
		schemaWrapper.setSchemaName(type.displayName(aLocale));
		schemaWrapper.doSave(ec, aLocale);
		return schemaWrapper.wrappedSchema();
	}
}
