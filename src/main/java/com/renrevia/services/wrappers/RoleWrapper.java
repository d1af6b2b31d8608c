package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Wraps a security role while RoleProperty creates or edits it: name, reference key, type, owning
 * site, secured activities, channel privileges and security tags. The do... methods write the
 * values into the editing context; the page commits.
 */
public class RoleWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	private SecurityRole securityRole = null;
	private boolean isNewRole = false;
	private String name = null;
	private String referenceKey = null;
	private LookupCode roleType = null;
	private Site ownerSite = null;
	private UserInformation userRelationship = null;
	private NSArray selectedActivities = null;
	private NSArray selectedPrivileges = null;
	private NSArray roleTags = null;

	/** Starts a new role. */
	public void newRole() {
		securityRole = null;
		isNewRole = true;
	}

	/** Wraps an existing role. */
	public void useRole(SecurityRole role) {
		securityRole = role;
		isNewRole = (role == null);
	}

	public boolean isNewRole() {
		return isNewRole;
	}

	public SecurityRole securityRole() {
		return securityRole;
	}

	public String name() {
		return name;
	}

	public void useRoleName(String value) {
		name = value;
	}

	public String referenceKey() {
		return referenceKey;
	}

	public void setReferenceKey(String value) {
		referenceKey = value;
	}

	public LookupCode roleType() {
		return roleType;
	}

	public void setRoleType(LookupCode value) {
		roleType = value;
	}

	/** The site a new role belongs to. */
	public void setOwnerSite(Site value) {
		ownerSite = value;
	}

	/** The user a new role is given to (the non-administrator who creates it). */
	public void setUserRelationship(UserInformation value) {
		userRelationship = value;
	}

	public void useSelectedActivities(NSArray value) {
		selectedActivities = value;
	}

	public void useSelectedPrivileges(NSArray value) {
		selectedPrivileges = value;
	}

	public NSArray selectedPrivileges() {
		return selectedPrivileges;
	}

	public NSArray roleTags() {
		return roleTags;
	}

	public void useRoleTags(NSArray value) {
		roleTags = value;
	}

	/**
	 * Writes name (in the given locale), reference key and type into the role; a new role is
	 * inserted into its site first, and given to the user set with setUserRelationship.
	 */
	public void doRoleInfo(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		try {
			if (securityRole == null) {
				securityRole = new SecurityRole();
				ec.insertObject(securityRole);
				if (ownerSite != null) {
					securityRole.takeValueForKey(ownerSite, "site");
				}
				securityRole.takeValueForKey(yesNo(false), "defaultAdministratorRole");
				if (userRelationship != null) {
					userRelationship.addObjectToBothSidesOfRelationshipWithKey(securityRole, "securityRoles");
				}
			}
			securityRole.setDisplayName(locale, name);
			securityRole.setReferenceKey(trimmed(referenceKey));
			securityRole.takeValueForKey(roleType, "roleType");
			securityRole.takeValueForKey(yesNo(roleType != null && roleType == LookupCode.webBasedRoleCode(ec)), "webBased");
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("RoleWrapper.doRoleInfo() unable to save role " + name);
			throw exception;
		}
	}

	/** Gives the role exactly the selected secured activities. */
	public void doSecuredActivities() {
		if (securityRole != null) {
			syncToMany(securityRole, "securedActivities", selectedActivities);
		}
	}

	/** Gives the role exactly the selected security tags. */
	public void doSecurityTags() {
		if (securityRole != null) {
			syncToMany(securityRole, "tags", roleTags);
			roleTags = new NSMutableArray(securityRole.tags() != null ? securityRole.tags() : NSArray.EmptyArray);
		}
	}

	/**
	 * A new role of the site named in the given locale, with a reference key made from the name.
	 * An administrator role is the site's default administrator role; other roles are web roles.
	 */
	static SecurityRole createRole(EOEditingContext ec, Site site, Locale locale, String roleName, boolean administrator) throws CVDatabaseException {
		SecurityRole role = new SecurityRole();
		ec.insertObject(role);
		role.takeValueForKey(site, "site");
		role.setDisplayName(locale, com.renrevia.services.application.CVLocalizedResourceManager.resourceForKeyAndLocale(roleName, locale));
		role.setReferenceKey(roleName.trim().toUpperCase().replace(' ', '_'));
		role.takeValueForKey(yesNo(administrator), "defaultAdministratorRole");
		role.takeValueForKey(yesNo(!administrator), "webBased");
		if (administrator) {
			// the repository's administrator role may do every secured activity (and grant it to other roles)
			NSArray activities = com.renrevia.model.SecuredActivity.allActivities(ec);
			for (int i = 0; i < activities.count(); i++) {
				role.addObjectToBothSidesOfRelationshipWithKey((com.renrevia.model.SecuredActivity) activities.objectAtIndex(i), "securedActivities");
			}
		}
		return role;
	}
}
