package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVSecurityException;
import com.renrevia.foundation.utilities.CVEncryption;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Entity UserInformation (table USERINFORMATION).
 */
public class UserInformation extends DatedEO
{
	public static String eoEntityName()
	{
		return "UserInformation";
	}

	public String login()
	{
		return (String) storedValueForKey("login");
	}

	public void setLogin(String value)
	{
		takeStoredValueForKey(value, "login");
	}

	public String password()
	{
		return (String) storedValueForKey("password");
	}

	public void setPassword(String value)
	{
		takeStoredValueForKey(value, "password");
	}

	public String firstName()
	{
		return (String) storedValueForKey("firstName");
	}

	public static String firstNameKey()
	{
		return "firstName";
	}

	public String lastName()
	{
		return (String) storedValueForKey("lastName");
	}

	public String email()
	{
		return (String) storedValueForKey("email");
	}

	public String active()
	{
		return (String) storedValueForKey("active");
	}

	public void setLastlogin(NSTimestamp value)
	{
		takeStoredValueForKey(value, "lastlogin");
	}

	public String urlToken()
	{
		return (String) storedValueForKey("urlToken");
	}

	public void setUrlToken(String value)
	{
		takeStoredValueForKey(value, "urlToken");
	}

	public void setUrlTokenExpiration(NSTimestamp value)
	{
		takeStoredValueForKey(value, "urlTokenExpiration");
	}

	public NSTimestamp banUntilDate()
	{
		return (NSTimestamp) storedValueForKey("banUntilDate");
	}

	public String documentsReuseCount()
	{
		return (String) storedValueForKey("documentsReuseCount");
	}

	public String documentsValue()
	{
		return (String) storedValueForKey("documentsValue");
	}

	public Integer reputationPoints()
	{
		return (Integer) storedValueForKey("reputationPoints");
	}

	public void setReputationPoints(Integer value)
	{
		takeStoredValueForKey(value, "reputationPoints");
	}

	public boolean isAdminUser()
	{
		return isYes("adminUser");
	}

	public void setAdminUser(boolean value)
	{
		setYes(value, "adminUser");
	}

	public boolean isSuperUser()
	{
		return isYes("superUser");
	}

	public boolean isSuperAdmin()
	{
		return isYes("superAdmin");
	}

	public boolean isSuperSupport()
	{
		return isYes("superSupport");
	}

	public boolean receiveAssignedNotifications()
	{
		return isYes("receiveAssignedNotifications");
	}

	public Site ownerSite()
	{
		return (Site) storedValueForKey("ownerSite");
	}

	public Locale locale()
	{
		return (Locale) storedValueForKey("locale");
	}

	public NSArray<Locale> locales()
	{
		return (NSArray<Locale>) storedValueForKey("locales");
	}

	public NSArray<SecurityRole> securityRoles()
	{
		return (NSArray<SecurityRole>) storedValueForKey("securityRoles");
	}

	public static String workTeamsKey()
	{
		return "workTeams";
	}

	public NSArray<Site> views()
	{
		return (NSArray<Site>) storedValueForKey("views");
	}

	public NSArray<Tag> assignedCategories()
	{
		return (NSArray<Tag>) storedValueForKey("assignedCategories");
	}

	protected String[] ownedRelationshipKeys()
	{
		return new String[] { "userProperties" };
	}

	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "locales", "securityRoles", "workTeams", "views", "assignedCategories", "emailSurveys" };
	}

	/** The privilege (system value) that lets a user change the documents of a channel. */
	public static final String MODIFY_PRIVILEGE = "MODIFY";

	/** The stored form of a password: CVEncryption.hashPassword of its text (salted, so each call differs). */
	public static String encryptedPassword(String clearPassword)
	{
		if (clearPassword == null)
			return null;
		try
		{
			return CVEncryption.hashPassword(clearPassword);
		}
		catch (CVSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The first super user, or null. */
	public static UserInformation getSuperUser(EOEditingContext ec) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSArray users = fetchCheckedWithQualifier(ec, eoEntityName(), equalsQualifier("superUser", yes()), 1);
		return users.count() > 0 ? (UserInformation) users.objectAtIndex(0) : null;
	}

	private static EOQualifier inDomain(Site site)
	{
		return equalsQualifier("ownerSite", site.rootParent());
	}

	private static NSArray usersInDomain(EOEditingContext ec, Site site, EOQualifier qualifier)
	{
		return fetchWithQualifier(ec, eoEntityName(), new com.webobjects.eocontrol.EOAndQualifier(new NSArray(new Object[] { inDomain(site), qualifier })));
	}

	/** The user of the site's repository with the login (ignoring case), or null. */
	public static UserInformation userWithLoginInDomain(EOEditingContext ec, Site site, String login)
	{
		NSArray users = userWithIDInSite(ec, site, login);
		return users.count() > 0 ? (UserInformation) users.objectAtIndex(0) : null;
	}

	/** The users of the site's repository with the login (ignoring case). */
	public static NSArray userWithIDInSite(EOEditingContext ec, Site site, String login)
	{
		NSArray users = usersInDomain(ec, site, EOQualifier.qualifierWithQualifierFormat("login caseInsensitiveLike %@", new NSArray(login)));
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < users.count(); i++)
		{
			UserInformation user = (UserInformation) users.objectAtIndex(i);
			if (user.login() != null && user.login().equalsIgnoreCase(login))
				result.addObject(user);
		}
		return result;
	}

	public static NSArray usersWithEmailInSite(EOEditingContext ec, Site site, String email) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return usersInDomain(ec, site, EOQualifier.qualifierWithQualifierFormat("email caseInsensitiveLike %@", new NSArray(email)));
	}

	/** The user with the login and password in the site's repository, or null when they do not match. */
	public static UserInformation userWithIDAndPasswordInSite(EOEditingContext ec, Site site, String login, String password, boolean passwordAlreadyEncrypted)
	{
		UserInformation user = userWithLoginInDomain(ec, site, login);
		if (user == null || user.password() == null || password == null)
			return null;
		try
		{
			return (passwordAlreadyEncrypted ? user.password().equalsIgnoreCase(password) : CVEncryption.validatePassword(password, user.password())) ? user : null;
		}
		catch (CVSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The active console users of the site's repository. */
	public static NSArray activeAdminUsersForDomain(EOEditingContext ec, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return sortUserArray(usersInDomain(ec, site, EOQualifier.qualifierWithQualifierFormat("adminUser = 'Y' and active = 'Y'", null)));
	}

	private static int numberOfUsersForDomain(EOEditingContext ec, Site site, String adminUser, NSArray status)
	{
		EOQualifier q = adminUser == null ? EOQualifier.qualifierWithQualifierFormat("recordID <> nil", null) : equalsQualifier("adminUser", adminUser);
		if (status != null && status.count() > 0)
		{
			NSMutableArray any = new NSMutableArray();
			for (int i = 0; i < status.count(); i++)
				any.addObject(equalsQualifier("active", status.objectAtIndex(i)));
			q = new com.webobjects.eocontrol.EOAndQualifier(new NSArray(new Object[] { q, new com.webobjects.eocontrol.EOOrQualifier(any) }));
		}
		return usersInDomain(ec, site, q).count();
	}

	/** The number of all users of the site's repository, limited to the given statuses (Y, M, N, L) when there are any. */
	public static int numberOfUsersForDomain(EOEditingContext ec, Site site, NSArray status)
	{
		return numberOfUsersForDomain(ec, site, null, status);
	}

	/** The number of console users of the site's repository, limited to the given statuses (Y, M, N, L) when there are any. */
	public static int numberOfAdminUsersForDomain(EOEditingContext ec, Site site, NSArray status)
	{
		return numberOfUsersForDomain(ec, site, yes(), status);
	}

	/** The number of web users of the site's repository, limited to the given statuses (Y, M, N, L) when there are any. */
	public static int numberOfWebUsersForDomain(EOEditingContext ec, Site site, NSArray status)
	{
		return numberOfUsersForDomain(ec, site, no(), status);
	}

	public static NSArray usersWithQualifier(EOEditingContext ec, EOQualifier qualifier, NSArray sortOrderings, int fetchLimit) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return fetchCheckedWithQualifierAndSortOrdering(ec, eoEntityName(), qualifier, sortOrderings, true, fetchLimit);
	}

	/** The active console users of the site's repository (for the model's own use). */
	static NSArray activeAdminUsers(EOEditingContext ec, Site site)
	{
		return sortUserArray(usersInDomain(ec, site, EOQualifier.qualifierWithQualifierFormat("adminUser = 'Y' and active = 'Y'", null)));
	}

	/** As usersForPrivilegeAndContentChannel, for the model's own use. */
	static NSArray usersWithPrivilege(EOEditingContext ec, ContentChannel channel, String privilege)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray users = usersInDomain(ec, channel.site(), equalsQualifier("active", yes()));
		for (int i = 0; i < users.count(); i++)
		{
			UserInformation user = (UserInformation) users.objectAtIndex(i);
			if (user.hasPrivilegeForContentChannel(channel, privilege))
				result.addObject(user);
		}
		return sortUserArray(result);
	}

	/** As canPublishInContentChannelAndLocale, for the model's own use. */
	boolean mayPublishInContentChannelAndLocale(ContentChannel channel, Locale locale)
	{
		if (isSuperUserOrAdminOrSupportOrSiteAdmin())
			return true;
		return hasPrivilegeForContentChannel(channel, Privilege.PUBLISH) && hasLocale(locale);
	}

	/** The objects under the to-many key of all the user's roles, each once. */
	private NSArray unionOverRoles(String key)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray roles = securityRoles();
		for (int i = 0; roles != null && i < roles.count(); i++)
		{
			NSArray objects = (NSArray) ((SecurityRole) roles.objectAtIndex(i)).valueForKey(key);
			for (int j = 0; objects != null && j < objects.count(); j++)
			{
				if (!result.containsObject(objects.objectAtIndex(j)))
					result.addObject(objects.objectAtIndex(j));
			}
		}
		return result;
	}

	/** As contentSecurityTagsForUser, for the model's own use. */
	NSArray roleTags()
	{
		return unionOverRoles("tags");
	}

	/** The active users whose roles give the privilege (system value) on the channel. */
	public static NSArray usersForPrivilegeAndContentChannel(EOEditingContext ec, ContentChannel channel, String privilege) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSMutableArray result = new NSMutableArray();
		NSArray users = usersInDomain(ec, channel.site(), equalsQualifier("active", yes()));
		for (int i = 0; i < users.count(); i++)
		{
			UserInformation user = (UserInformation) users.objectAtIndex(i);
			if (user.hasPrivilegeForContentChannel(channel, privilege))
				result.addObject(user);
		}
		return sortUserArray(result);
	}

	/** The users sorted by last and first name. */
	public static NSArray sortUserArray(NSArray users)
	{
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(users == null ? NSArray.EmptyArray : users, new NSArray(new Object[] {
				EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareCaseInsensitiveAscending),
				EOSortOrdering.sortOrderingWithKey("firstName", EOSortOrdering.CompareCaseInsensitiveAscending) }));
	}

	public String fullName()
	{
		String first = firstName() == null ? "" : firstName();
		String last = lastName() == null ? "" : lastName();
		return (first + " " + last).trim();
	}

	/** The ACTIVE column holds the account status: Y active, M imported, N inactive, L locked. */
	public static final String STATUS_ACTIVE = "Y";
	public static final String STATUS_IMPORTED = "M";
	public static final String STATUS_INACTIVE = "N";
	public static final String STATUS_LOCKED = "L";

	public static String ownerSiteIDNonClassKey()
	{
		return "ownerSiteID";
	}

	public boolean isActive()
	{
		return STATUS_ACTIVE.equals(active());
	}

	public boolean isAccountImported()
	{
		return STATUS_IMPORTED.equals(active());
	}

	public boolean isAccountLocked()
	{
		return STATUS_LOCKED.equals(active());
	}

	/** True when the account was made inactive (not locked, not waiting as imported). */
	public boolean isAccountInactive()
	{
		return STATUS_INACTIVE.equals(active());
	}

	/** Makes the account usable again. */
	public void setActive()
	{
		takeStoredValueForKey(STATUS_ACTIVE, "active");
	}

	public void inActivate()
	{
		takeStoredValueForKey(STATUS_INACTIVE, "active");
	}

	public void toggleActive()
	{
		if (isActive())
			inActivate();
		else
			setActive();
	}

	public void lockAccount()
	{
		takeStoredValueForKey(STATUS_LOCKED, "active");
	}

	public boolean isBanned()
	{
		NSTimestamp until = banUntilDate();
		return isYes("banned") && (until == null || until.after(new NSTimestamp()));
	}

	public void removeBan()
	{
		setYes(false, "banned");
		takeStoredValueForKey(null, "banUntilDate");
	}

	public boolean isUrlTokenExpired()
	{
		NSTimestamp expiration = (NSTimestamp) storedValueForKey("urlTokenExpiration");
		return expiration == null || expiration.before(new NSTimestamp());
	}

	public boolean isUrlTokenValid(String token)
	{
		String urlToken = (String) storedValueForKey("urlToken");
		return token != null && urlToken != null && urlToken.equals(token);
	}

	public boolean hasSuperRole()
	{
		return isSuperUser() || isSuperAdmin() || isSuperSupport();
	}

	/** True when one of the user's roles is the repository's administrator role. */
	public boolean isSiteAdministrator()
	{
		NSArray roles = securityRoles();
		for (int i = 0; roles != null && i < roles.count(); i++)
		{
			if (((SecurityRole) roles.objectAtIndex(i)).isDefaultAdministratorRole())
				return true;
		}
		return false;
	}

	public boolean isSuperUserOrAdminOrSupportOrSiteAdmin()
	{
		return hasSuperRole() || isSiteAdministrator();
	}

	public boolean hasLocale(Locale locale)
	{
		return locales() != null && locales().containsObject(locale);
	}

	/** The channel privileges of all the user's roles. */
	public NSArray contentChannelPrivilegesForUser()
	{
		return unionOverRoles("contentChannelPrivileges");
	}

	/** True when a role of the user gives the privilege (system value) on the channel. */
	public boolean hasPrivilegeForContentChannel(ContentChannel channel, String privilege)
	{
		NSArray privileges = contentChannelPrivilegesForUser();
		for (int i = 0; i < privileges.count(); i++)
		{
			ContentChannelPrivilege p = (ContentChannelPrivilege) privileges.objectAtIndex(i);
			if (p.contentChannel() != null && p.contentChannel().equals(channel) && p.privilege() != null && privilege.equals(p.privilege().systemValue()))
				return true;
		}
		return false;
	}

	public boolean hasModifyPrivilegeForContentChannel(ContentChannel channel)
	{
		return isSuperUserOrAdminOrSupportOrSiteAdmin() || hasPrivilegeForContentChannel(channel, MODIFY_PRIVILEGE);
	}

	/** Modify privilege on the channel for a user who may work in the site (one of the user's views). */
	public boolean hasModifyPrivilegeForContentChannelAndSite(ContentChannel channel, Site site)
	{
		if (isSuperUserOrAdminOrSupportOrSiteAdmin())
			return true;
		return hasPrivilegeForContentChannel(channel, MODIFY_PRIVILEGE) && views() != null && views().containsObject(site);
	}

	/** Content batches are imports: the user needs the import privilege on some channel. */
	public boolean hasPrivilegeForManagingContentBatch()
	{
		if (isSuperUserOrAdminOrSupportOrSiteAdmin())
			return true;
		NSArray privileges = contentChannelPrivilegesForUser();
		for (int i = 0; i < privileges.count(); i++)
		{
			Privilege p = ((ContentChannelPrivilege) privileges.objectAtIndex(i)).privilege();
			if (p != null && Privilege.IMPORT.equals(p.systemValue()))
				return true;
		}
		return false;
	}

	/** True when a role of the user allows the secured activity (system value). */
	public boolean hasSecuredActivity(String systemValue)
	{
		NSArray roles = securityRoles();
		for (int i = 0; roles != null && i < roles.count(); i++)
		{
			NSArray activities = ((SecurityRole) roles.objectAtIndex(i)).securedActivities();
			for (int j = 0; activities != null && j < activities.count(); j++)
			{
				if (systemValue != null && systemValue.equals(((SecuredActivity) activities.objectAtIndex(j)).systemValue()))
					return true;
			}
		}
		return false;
	}

	/**
	 * The views the user may see; with all set, an administrator or super user gets every site
	 * of the repository.
	 */
	public NSArray views(boolean all)
	{
		if (all && isSuperUserOrAdminOrSupportOrSiteAdmin() && ownerSite() != null)
			return ownerSite().allSitesInFamily();
		return views();
	}

	/** The views of the site's repository that both users may see. */
	public NSArray intersectionOfViews(UserInformation other, Site site)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray mine = views(true);
		NSArray theirs = other.views(true);
		NSArray family = site.allSitesInFamily();
		for (int i = 0; i < mine.count(); i++)
		{
			Object view = mine.objectAtIndex(i);
			if (theirs.containsObject(view) && family.containsObject(view) && !result.containsObject(view))
				result.addObject(view);
		}
		return result;
	}

	/** The channel privileges, on channels of the site's repository, that both users have. */
	public NSArray intersectionOfChannelPrivileges(UserInformation other, Site site)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray mine = contentChannelPrivilegesForUser();
		NSArray theirs = other.contentChannelPrivilegesForUser();
		Site root = site.rootParent();
		for (int i = 0; i < mine.count(); i++)
		{
			ContentChannelPrivilege p = (ContentChannelPrivilege) mine.objectAtIndex(i);
			if (theirs.containsObject(p) && p.contentChannel() != null && root.equals(p.contentChannel().site()))
				result.addObject(p);
		}
		return result;
	}

	/** The members of the user's work teams, without the user. */
	public NSArray allTeammates()
	{
		NSMutableArray result = new NSMutableArray();
		NSArray teams = (NSArray) storedValueForKey("workTeams");
		for (int i = 0; teams != null && i < teams.count(); i++)
		{
			NSArray members = fetchWithQualifier(editingContext(), eoEntityName(), equalsQualifier(workTeamsRecordIDKeypath(), ((WorkTeam) teams.objectAtIndex(i)).guid()));
			for (int j = 0; j < members.count(); j++)
			{
				Object member = members.objectAtIndex(j);
				if (member != this && !result.containsObject(member))
					result.addObject(member);
			}
		}
		return result;
	}

	public static String workTeamsRecordIDKeypath()
	{
		return "workTeams.recordID";
	}

	/** The user groups given by the user's roles. */
	public NSArray contentSecurityTagsForUser() throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return unionOverRoles("tags");
	}

	/** The workflow steps the user's roles may act on. */
	public NSArray workflowStepsForUser()
	{
		return unionOverRoles("workflowSteps");
	}

	private static EOQualifier anyOrAll(String keyPath, NSArray values, boolean any)
	{
		NSMutableArray parts = new NSMutableArray();
		for (int i = 0; i < values.count(); i++)
		{
			Object value = values.objectAtIndex(i);
			parts.addObject(equalsQualifier(keyPath, value instanceof AbstractEO ? ((AbstractEO) value).guid() : value));
		}
		return any ? (EOQualifier) new com.webobjects.eocontrol.EOOrQualifier(parts) : (EOQualifier) new com.webobjects.eocontrol.EOAndQualifier(parts);
	}

	private static boolean hasText(String value)
	{
		return value != null && value.trim().length() > 0;
	}

	/**
	 * The qualifier of a user search: console or web users (of the site's repository when
	 * inDomain), whose login, names and email contain the given texts (ignoring case), with the
	 * given roles and categories (any or all of them), in one of the views, with the active
	 * value or one of the statuses (Y, M, N, L), the locale and the content locales. Empty
	 * criteria do not restrict.
	 */
	public static EOQualifier qualifierForUsers(Site site, boolean adminUsers, String login, String firstName, String lastName, String email, NSArray roles,
			NSArray categories, NSArray views, String active, NSArray statuses, Locale locale, NSArray contentLocales, boolean matchAnyCategory, boolean matchAnyRole,
			boolean inDomain)
	{
		NSMutableArray and = new NSMutableArray();
		if (inDomain)
			and.addObject(inDomain(site));
		and.addObject(equalsQualifier("adminUser", adminUsers ? yes() : no()));
		String[][] texts = { { "login", login }, { "firstName", firstName }, { "lastName", lastName }, { "email", email } };
		for (int i = 0; i < texts.length; i++)
		{
			if (hasText(texts[i][1]))
				and.addObject(EOQualifier.qualifierWithQualifierFormat(texts[i][0] + " caseInsensitiveLike %@", new NSArray("*" + texts[i][1].trim() + "*")));
		}
		if (roles != null && roles.count() > 0)
			and.addObject(anyOrAll("securityRoles.recordID", roles, matchAnyRole));
		if (categories != null && categories.count() > 0)
			and.addObject(anyOrAll("assignedCategories.recordID", categories, matchAnyCategory));
		if (views != null && views.count() > 0)
			and.addObject(anyOrAll("views.recordID", views, true));
		if (hasText(active))
			and.addObject(equalsQualifier("active", active));
		if (statuses != null && statuses.count() > 0)
			and.addObject(anyOrAll("active", statuses, true));
		if (locale != null)
			and.addObject(equalsQualifier("locale", locale));
		if (contentLocales != null && contentLocales.count() > 0)
			and.addObject(anyOrAll("locales.recordID", contentLocales, true));
		return new com.webobjects.eocontrol.EOAndQualifier(and);
	}

	/** The users of the site's repository (console or web users) with the roles, categories, views and active value given, sorted by name. */
	public static NSArray usersForValues(Site site, boolean adminUsers, NSArray roles, NSArray categories, NSArray views, String active, boolean matchAll)
	{
		EOQualifier q = qualifierForUsers(site, adminUsers, null, null, null, null, roles, categories, views, active, null, null, null, !matchAll, !matchAll, true);
		return sortUserArray(fetchWithQualifier(site.editingContext(), eoEntityName(), q));
	}

	public static String ownerSiteKey()
	{
		return "ownerSite";
	}

	/** The user's id as the logs show it: the login. */
	public String userID()
	{
		return login();
	}

	public UserInformation localInstanceIn(EOEditingContext ec)
	{
		return (UserInformation) com.webobjects.eoaccess.EOUtilities.localInstanceOfObject(ec, this);
	}

	/** The user with the GUID, or null. */
	public static UserInformation userWithRecordIDInSite(EOEditingContext ec, String guid) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return (UserInformation) objectForID(ec, eoEntityName(), guid);
	}

	/** The console users of the site's repository. */
	public static NSArray adminUsersForDomain(EOEditingContext ec, Site site)
	{
		return sortUserArray(usersInDomain(ec, site, equalsQualifier("adminUser", yes())));
	}

	/** The users of the site's repository whose login or names contain the text (all users for an empty text), sorted by name. */
	public static NSArray userListWithFilter(EOEditingContext ec, Site site, String text)
	{
		if (text == null || text.trim().length() == 0)
			return sortUserArray(usersInDomain(ec, site, EOQualifier.qualifierWithQualifierFormat("recordID <> nil", null)));
		String pattern = "*" + text.trim() + "*";
		return sortUserArray(usersInDomain(ec, site, EOQualifier.qualifierWithQualifierFormat("login caseInsensitiveLike %@ or firstName caseInsensitiveLike %@ or lastName caseInsensitiveLike %@",
				new NSArray(new Object[] { pattern, pattern, pattern }))));
	}

	/** The active console users of the site's repository with one (any) or all of the roles. */
	public static NSArray adminUsersWithRoles(EOEditingContext ec, Site site, NSArray roles, boolean any)
	{
		return usersForValues(site, true, roles, null, null, yes(), !any);
	}

	/** The users whose default view (owner site) is the site. */
	public static NSArray usersWithDefaultSubSite(EOEditingContext ec, Site site)
	{
		return fetchWithQualifier(ec, eoEntityName(), equalsQualifier("ownerSite", site));
	}

	/** The active console users with one of the privileges (system values) on the channel who work in the locale. */
	public static NSArray adminUsersForPrivilegesContentChannelAndLocale(EOEditingContext ec, NSArray privileges, ContentChannel channel, Locale locale)
	{
		NSMutableArray result = new NSMutableArray();
		if (channel == null) // no channel chosen yet (a new translation batch): no one
			return result;
		NSArray users = usersInDomain(ec, channel.site(), EOQualifier.qualifierWithQualifierFormat("adminUser = 'Y' and active = 'Y'", null));
		for (int i = 0; i < users.count(); i++)
		{
			UserInformation user = (UserInformation) users.objectAtIndex(i);
			if (locale != null && !user.hasLocale(locale))
				continue;
			for (int j = 0; privileges != null && j < privileges.count(); j++)
			{
				if (user.hasPrivilegeForContentChannel(channel, (String) privileges.objectAtIndex(j)))
				{
					result.addObject(user);
					break;
				}
			}
		}
		return sortUserArray(result);
	}

	/** True when another user (not the given one, or any user for a new one) of the site's repository has the login. */
	public static boolean isUserIDTaken(EOEditingContext ec, String login, Site site, UserInformation user, boolean isNew)
	{
		return othersIn(userWithIDInSite(ec, site, login), user, isNew);
	}

	/** True when another user (not the given one, or any user for a new one) of the site's repository has the email. */
	public static boolean isEmailDuplicate(EOEditingContext ec, String email, Site site, UserInformation user, boolean isNew)
	{
		return othersIn(usersInDomain(ec, site, EOQualifier.qualifierWithQualifierFormat("email caseInsensitiveLike %@", new NSArray(email))), user, isNew);
	}

	private static boolean othersIn(NSArray users, UserInformation user, boolean isNew)
	{
		for (int i = 0; i < users.count(); i++)
		{
			if (isNew || user == null || !users.objectAtIndex(i).equals(user))
				return true;
		}
		return false;
	}

	/** The views of the site's repository the user may give to others: all of them when privileged, else the user's own. */
	public NSArray permittedSubsitesForSite(Site site, boolean privileged)
	{
		if (privileged)
			return site.rootParent().allSitesInFamily();
		NSMutableArray result = new NSMutableArray();
		NSArray family = site.rootParent().allSitesInFamily();
		NSArray mine = views();
		for (int i = 0; mine != null && i < mine.count(); i++)
		{
			if (family.containsObject(mine.objectAtIndex(i)))
				result.addObject(mine.objectAtIndex(i));
		}
		return result;
	}

	/** The secured activities all the user's roles allow. */
	public NSArray securedActivitiesForUser()
	{
		return unionOverRoles("securedActivities");
	}

	/** The survey privileges of all the user's roles. */
	public NSArray surveyPrivilegesForUser()
	{
		return unionOverRoles("surveyPrivileges");
	}

	public boolean hasViewPrivilegeForContentChannel(ContentChannel channel)
	{
		return isSuperUserOrAdminOrSupportOrSiteAdmin() || hasPrivilegeForContentChannel(channel, Privilege.VIEW) || hasPrivilegeForContentChannel(channel, MODIFY_PRIVILEGE);
	}

	public boolean hasViewPrivilegeForContentChannelAndSite(ContentChannel channel, Site site)
	{
		if (isSuperUserOrAdminOrSupportOrSiteAdmin())
			return true;
		return hasViewPrivilegeForContentChannel(channel) && views() != null && views().containsObject(site);
	}

	public boolean hasDeletePrivilegeForContentChannelAndSite(ContentChannel channel, Site site)
	{
		if (isSuperUserOrAdminOrSupportOrSiteAdmin())
			return true;
		return hasPrivilegeForContentChannel(channel, Privilege.DELETE) && views() != null && views().containsObject(site);
	}

	/** Publishing needs the publish privilege on the channel and the locale among the user's locales. */
	public boolean canPublishInContentChannelAndLocale(ContentChannel channel, Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		if (isSuperUserOrAdminOrSupportOrSiteAdmin())
			return true;
		return hasPrivilegeForContentChannel(channel, Privilege.PUBLISH) && hasLocale(locale);
	}

	private int countOf(String entity, String format)
	{
		return fetchWithQualifier(editingContext(), entity, EOQualifier.qualifierWithQualifierFormat(format, new NSArray(guid()))).count();
	}

	/** The number of documents the user owns, as text. */
	public String documentsOwned(EOEditingContext ec)
	{
		return String.valueOf(countOf(Content.eoEntityName(), "ownerID = %@"));
	}

	/** The number of document versions the user wrote, as text. */
	public String documentsAuthored(EOEditingContext ec)
	{
		return String.valueOf(countOf(ContentText.eoEntityName(), "userInformation.recordID = %@"));
	}

	/** The number of times the documents the user owns were viewed, as text. */
	public String documentsAccessCount(EOEditingContext ec)
	{
		NSArray metrics = fetchWithQualifier(ec, ContentMetrics.eoEntityName(), EOQualifier.qualifierWithQualifierFormat("content.ownerID = %@", new NSArray(guid())));
		int total = 0;
		for (int i = 0; i < metrics.count(); i++)
			total += ((ContentMetrics) metrics.objectAtIndex(i)).countAsInt();
		return String.valueOf(total);
	}

	/** The active users (console users and web users) whose roles give the privilege on the channel, who work in the locale and may see one of the views. */
	public static NSArray usersForPrivilegeAndContentChannelAndLocale(EOEditingContext ec, ContentChannel channel, String privilege, NSArray views, Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSArray users = usersWithPrivilege(ec, channel, privilege);
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < users.count(); i++)
		{
			UserInformation user = (UserInformation) users.objectAtIndex(i);
			if (locale != null && !user.hasLocale(locale))
				continue;
			boolean seesView = views == null || views.count() == 0;
			NSArray mine = user.views();
			for (int j = 0; !seesView && mine != null && j < views.count(); j++)
				seesView = mine.containsObject(views.objectAtIndex(j));
			if (seesView)
				result.addObject(user);
		}
		return result;
	}
}
