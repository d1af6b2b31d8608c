/*
 * Security role entity of a repository, with its reference key, role type, flags and links to
 * channel privileges, activities, tags, workflow steps and survey privileges. Its localized names
 * sit in SecurityRoleResource rows. The site-bound finders qualify on site.rootParent(), so any
 * site of a repository finds that repository's roles. List results are sorted by name in the given
 * locale. joinedRelationshipKeys hands the base class the five relationships it lists.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity SecurityRole (table SECURITYROLE).
 */
public class SecurityRole extends AbstractResourceOwner
{
	public static String eoEntityName()
	{
		return "SecurityRole";
	}

	public String referenceKey()
	{
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value)
	{
		takeStoredValueForKey(value, "referenceKey");
	}

	public LookupCode roleType()
	{
		return (LookupCode) storedValueForKey("roleType");
	}

	public boolean isDefaultAdministratorRole()
	{
		return isYes("defaultAdministratorRole");
	}

	public boolean isWebBased()
	{
		return isYes("webBased");
	}

	public NSArray<ContentChannelPrivilege> contentChannelPrivileges()
	{
		return (NSArray<ContentChannelPrivilege>) storedValueForKey("contentChannelPrivileges");
	}

	public NSArray<SecurityRolePrivilege> securityRolePrivileges()
	{
		return (NSArray<SecurityRolePrivilege>) storedValueForKey("securityRolePrivileges");
	}

	public NSArray<SecuredActivity> securedActivities()
	{
		return (NSArray<SecuredActivity>) storedValueForKey("securedActivities");
	}

	public NSArray<Tag> tags()
	{
		return (NSArray<Tag>) storedValueForKey("tags");
	}

	public NSArray<WorkflowStep> workflowSteps()
	{
		return (NSArray<WorkflowStep>) storedValueForKey("workflowSteps");
	}

	public NSArray<SurveyPrivilege> surveyPrivileges()
	{
		return (NSArray<SurveyPrivilege>) storedValueForKey("surveyPrivileges");
	}

	public NSArray<SecurityRoleResource> securityRoleResources()
	{
		return (NSArray<SecurityRoleResource>) storedValueForKey("securityRoleResources");
	}

	protected String resourcesKey()
	{
		return "securityRoleResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new SecurityRoleResource();
	}

	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "contentChannelPrivileges", "securedActivities", "tags", "workflowSteps", "surveyPrivileges" };
	}

	/**
	 * Puts the root parent first and the optional value second, matching the order of the %@
	 * markers in each format. A null value adds nothing, so the format must then hold a single %@;
	 * site must not be null.
	 */
	private static NSArray rolesOfSite(EOEditingContext ec, Locale locale, Site site, String format, Object value)
	{
		NSMutableArray args = new NSMutableArray(site.rootParent());
		if (value != null)
			args.addObject(value);
		return sortByName(fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat(format, args)), locale);
	}

	/** The roles of the site's repository, sorted by name. */
	public static NSArray rolesOwnedBySite(EOEditingContext ec, Locale locale, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// Only the site condition applies, so web-based and other roles are both returned.
		return rolesOfSite(ec, locale, site, "site = %@", null);
	}

	public static NSArray webBasedRolesInSite(EOEditingContext ec, Locale locale, Site site)
	{
		// This and notWebRolesOwnedBySite split the repository's roles on webBased being equal or
		// not equal to the yes() value.
		return rolesOfSite(ec, locale, site, "site = %@ and webBased = %@", yes());
	}

	public static NSArray notWebRolesOwnedBySite(EOEditingContext ec, Locale locale, Site site)
	{
		return rolesOfSite(ec, locale, site, "site = %@ and webBased <> %@", yes());
	}

	/** The roles that are not limited to a repository, sorted by name. */
	public static NSArray unrestrictedRoles(EOEditingContext ec, Locale locale)
	{
		// There is no site condition, so flagged roles from every repository are returned.
		return sortByName(fetchWithQualifier(ec, eoEntityName(), equalsQualifier("unrestricted", yes())), locale);
	}

	/** The administrator role of the site's repository, or null. */
	public static SecurityRole siteAdminRole(EOEditingContext ec, Site site)
	{
		// Takes the first match when several roles are flagged default administrator, and returns
		// null when the repository has none.
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("site = %@ and defaultAdministratorRole = %@", new NSArray(new Object[] { site.rootParent(), yes() }));
		NSArray roles = fetchWithQualifier(ec, eoEntityName(), q, 1);
		return roles.count() > 0 ? (SecurityRole) roles.objectAtIndex(0) : null;
	}

	/** The role of the site's repository with the reference key, or null. */
	public static SecurityRole forReferenceKey(EOEditingContext ec, String referenceKey, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("site = %@ and referenceKey = %@", new NSArray(new Object[] { site.rootParent(), referenceKey }));
		// Returns null when the repository has no role with this exact reference key.
		NSArray roles = fetchCheckedWithQualifier(ec, eoEntityName(), q, 1);
		return roles.count() > 0 ? (SecurityRole) roles.objectAtIndex(0) : null;
	}

	/** The role type (lookup code) of roles defined by their functions: content administrator roles. */
	public static LookupCode functionBasedCode(EOEditingContext ec)
	{
		// Queries the LookupCode entity directly, matching CONTENT_ADMINISTRATOR as a whole value
		// ignoring case, and returns null when that code is not stored.
		NSArray codes = fetchWithQualifier(ec, "LookupCode", EOQualifier.qualifierWithQualifierFormat("systemValue caseInsensitiveLike %@", new NSArray("CONTENT_ADMINISTRATOR")), 1);
		return codes.count() > 0 ? (LookupCode) codes.objectAtIndex(0) : null;
	}
}
