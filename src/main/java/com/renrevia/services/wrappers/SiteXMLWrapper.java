package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.model.Locale;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.SiteProperty;
import com.renrevia.model.UserInformation;
import com.renrevia.model.XMLSchema;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Wraps a view (a site below a repository) while SiteEdit creates or edits it: name, reference
 * key, parent, categories, user groups, self registration with its registered channels and, for a
 * new self-registered view, its administrator, and the view's extended properties. doSave writes
 * them into the editing context; the page commits.
 */
public class SiteXMLWrapper extends PropertyWrapper implements IUserRegistration {

	private static final long serialVersionUID = 1L;

	private final boolean isNew;
	private Site site = null;
	private Site parentSite = null;
	private SiteWrapper siteWrapper = null;
	private String siteName = null;
	private String siteReferenceKey = null;
	private boolean selfRegistration = false;
	private NSMutableArray contentChannelsRegistered = new NSMutableArray();
	private NSArray selectedTags = new NSMutableArray();
	/** The user groups of the view; a mutable array the selector edits. */
	public NSMutableArray selectedUserGroups = new NSMutableArray();
	private WOComponent treePage = null;
	private SiteProperty property = null;
	private String xml = null;
	private String viewAdministratorRoleName = null;
	private String userName = null;
	private String userEmail = null;
	private String userFirstName = null;
	private String userLastName = null;
	private String userPassword = null;
	private String userRetypedPassword = null;
	private UserInformation viewAdministrator = null;

	/** A wrapper for an existing view, set with setSite. */
	public SiteXMLWrapper() {
		this(false);
	}

	/** A wrapper for a new view when isNew is true. */
	public SiteXMLWrapper(boolean isNew) {
		super();
		this.isNew = isNew;
	}

	/** True when the wrapper creates the view (also after doSave, for the activity log). */
	public boolean isNew() {
		return isNew;
	}

	public Site site() {
		return site;
	}

	/** Wraps the view and reads its reference key, self registration and registered channels. */
	public void setSite(Site value) {
		site = value;
		if (site != null) {
			siteReferenceKey = site.referenceKey();
			selfRegistration = site.isRegisteredView();
			NSArray registered = (NSArray) site.valueForKey("registeredChannels");
			contentChannelsRegistered = (registered != null) ? new NSMutableArray(registered) : new NSMutableArray();
			if (parentSite == null) {
				parentSite = site.parent();
			}
		}
	}

	/** The site the view is (or will be) placed under. */
	public Site parentSite() {
		return parentSite;
	}

	public void setParentSite(Site value) {
		parentSite = value;
	}

	/** The wrapper of the repository the view belongs to. */
	public SiteWrapper siteWrapper() {
		return siteWrapper;
	}

	public void setSiteWrapper(SiteWrapper value) {
		siteWrapper = value;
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

	public boolean selfRegistration() {
		return selfRegistration;
	}

	public void setSelfRegistration(boolean value) {
		selfRegistration = value;
	}

	/** The channels users of a self-registered view may register for. */
	public NSMutableArray contentChannelsRegistered() {
		return contentChannelsRegistered;
	}

	public void setContentChannelsRegistered(NSMutableArray value) {
		contentChannelsRegistered = (value != null) ? value : new NSMutableArray();
	}

	public NSArray selectedTags() {
		return selectedTags;
	}

	public void setSelectedTags(NSArray value) {
		selectedTags = (value == null) ? new NSMutableArray() : (value instanceof NSMutableArray ? value : new NSMutableArray(value));
	}

	/** The site tree page to return to. */
	public WOComponent treePage() {
		return treePage;
	}

	public void setTreePage(WOComponent value) {
		treePage = value;
	}

	public SiteProperty property() {
		return property;
	}

	public void setProperty(SiteProperty value) {
		property = value;
	}

	/** The extended properties as XML, stored into the property by doSave. */
	public void setXML(String value) {
		xml = value;
	}

	public String xml() {
		return xml;
	}

	/** Name of the role the administrator of a new self-registered view gets. */
	public void setViewAdministratorRoleName(String value) {
		viewAdministratorRoleName = value;
	}

	public SiteProperty createProperty(XMLSchema aSchema) {
		SiteProperty newProperty = new SiteProperty();
		newProperty.takeValueForKey(aSchema, "schema");
		return newProperty;
	}

	public SiteProperty propertyForSchema(EOEditingContext ec, XMLSchema aSchema) throws CVDatabaseException {
		if (site == null) {
			return null;
		}
		return SiteProperty.propertyForSiteWithSchema(ec, site, aSchema);
	}

	// The administrator of a new self-registered view.

	public String userName() {
		return userName;
	}

	public void setUserName(String value) {
		userName = value;
	}

	public String userEmail() {
		return userEmail;
	}

	public void setUserEmail(String value) {
		userEmail = value;
	}

	public String userFirstName() {
		return userFirstName;
	}

	public void setUserFirstName(String value) {
		userFirstName = value;
	}

	public String userLastName() {
		return userLastName;
	}

	public void setUserLastName(String value) {
		userLastName = value;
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
	 * Writes the view into the editing context: inserts it under its parent when new, then sets its
	 * name in the given locale, reference key, self registration, registered channels, categories,
	 * user groups and extended properties. A new self-registered view with an administrator login
	 * also gets its administrator and the administrator's role. The caller commits.
	 */
	public void doSave(EOEditingContext ec, Locale aLocale, CVSession session) throws CVDatabaseException, CVFTPException {
		try {
			if (site == null) {
				site = new Site();
				ec.insertObject(site);
				site.takeStoredValueForKey(Integer.valueOf(0), "objectCount");
				if (parentSite != null) {
					site.addObjectToBothSidesOfRelationshipWithKey(parentSite, "parent");
					// the parent counts its views (the view editor checks the count against the limit)
					int next = (parentSite.objectCount() == null ? 0 : parentSite.objectCount().intValue()) + 1;
					parentSite.takeStoredValueForKey(Integer.valueOf(next), "objectCount");
					site.takeStoredValueForKey(parentSite.objectID() + "." + next, "objectID");
				}
			}
			if (trimmed(siteName) != null) {
				site.setDisplayName(aLocale, trimmed(siteName));
			}
			String key = trimmed(siteReferenceKey);
			if (key != null) {
				site.setReferenceKey(key.toUpperCase());
			}
			site.takeValueForKey(yesNo(selfRegistration), "registeredView");
			syncToMany(site, "registeredChannels", selfRegistration ? contentChannelsRegistered : NSArray.EmptyArray);
			syncToMany(site, "tagsAssignedToView", selectedTags);
			syncToMany(site, "userGroups", selectedUserGroups);
			if (property != null) {
				if (property.editingContext() == null) {
					ec.insertObject(property);
				}
				property.takeValueForKey(site, "site");
				if (schema() != null) {
					property.takeValueForKey(schema(), "schema");
				}
				if (xml != null) {
					property.setXmlContent(xml);
				}
			}
			if (isNew && selfRegistration && trimmed(userName) != null && viewAdministrator == null) {
				Locale userLocale = (parentSite != null && parentSite.rootParent() != null) ? parentSite.rootParent().defaultLocale() : aLocale;
				SecurityRole role = RoleWrapper.createRole(ec, site, aLocale,
						(viewAdministratorRoleName != null ? viewAdministratorRoleName : "VIEW_ADMINISTRATOR"), true);
				viewAdministrator = new UserInformation();
				UserXMLWrapper.prepareNewUser(ec, viewAdministrator, (parentSite != null ? parentSite.rootParent() : site), userLocale, true);
				viewAdministrator.setLogin(trimmed(userName));
				viewAdministrator.takeValueForKey(trimmed(userEmail), "email");
				viewAdministrator.takeValueForKey(userFirstName, "firstName");
				viewAdministrator.takeValueForKey(userLastName, "lastName");
				if (userPassword != null) {
					viewAdministrator.setPassword(UserInformation.encryptedPassword(userPassword.trim()));
				}
				viewAdministrator.takeValueForKey(site, "defaultSite");
				viewAdministrator.addObjectToBothSidesOfRelationshipWithKey(site, "views");
				viewAdministrator.addObjectToBothSidesOfRelationshipWithKey(role, "securityRoles");
			}
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("SiteXMLWrapper.doSave() unable to save the view " + siteName);
			throw exception;
		}
	}
}
