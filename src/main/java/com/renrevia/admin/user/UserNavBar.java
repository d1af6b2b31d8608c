/*
 * Backs the user-administration navigation tabs. The boolean can* methods decide which tabs and
 * links appear, and the go* action methods build and return the next page. Most visibility checks
 * combine a CVSecurityProvider.authorize lookup with site-level tests such as
 * systemSitePermission() or isSystemSite(). The lookup is keyed by this component's name and the
 * method name. Each navigation action creates a fresh page with pageWithName and sets its mode
 * flags before returning it, such as admin versus web users or web versus non-web roles. Add
 * actions then hand off to that page's own add method.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * This is the definition for the nav tabs in the WorkbenchUser Tab
 * 
 */
public class UserNavBar extends AdminBasePage
{
	/**
	 * Component key passed with each permission name to CVSecurityProvider.authorize, so every
	 * authorize check in this class looks up its rule under the same name.
	 */
	private static final String _className = "UserNavBar";

	public UserNavBar(WOContext aContext)
	{
		super(aContext);
	}

	/**
	 * Held only as a field: userMenuLabelValue overwrites it on every call, so it reflects the
	 * current systemSitePermission result.
	 */
	private String _userMenuLabelValue = null;

	/**
	 * Returns a localization key, not display text, chosen by systemSitePermission().
	 */
	public String userMenuLabelValue()
	{
		if (this.systemSitePermission())
		{
			_userMenuLabelValue = "USERNAVBAR_USER_MENU";
		}
		else
		{
			_userMenuLabelValue = "USERNAVBAR_SUPERUSERS_MENU";
		}

		return _userMenuLabelValue;
	}
	
	public boolean canModifyUsers()
	{
		return CVSecurityProvider.authorize((CVSession)session(), _className, "canModifyUsers");
	}
	public boolean canViewUsers()
	{
		// Authorization alone is not enough here: the site must also pass systemSitePermission, or
		// the session user must be a superuser or admin.
		return CVSecurityProvider.authorize((CVSession)session(), _className, "canViewUsers") && (this.systemSitePermission() || super.cvSession().isSuperUserOrAdmin());
	}

	public boolean canViewWebUsers()
	{
	// Narrows the inherited web-user view permission to sites that pass systemSitePermission.
	return super.canViewWebUsers()&& this.systemSitePermission();
	}

	public boolean canModifyWebUsers()
	{
	return super.canModifyWebUsers();
	}

	public WOComponent goWebUserAdd()
	{
		// The list is put in web-user mode with no filter before its addNewWebUser action runs;
		// that action's result is the page shown next.
		UserList nextPage = (UserList) pageWithName("UserList");
		nextPage.setIsAdminUser(false);
		nextPage.setFilter(null);
		return nextPage.addNewWebUser();		
	}

	public WOComponent goWebUserList()
	{
		UserList nextPage = (UserList) pageWithName("UserList");
		nextPage.setIsAdminUser(false);
		nextPage.setFilter(null);
		return nextPage;
	}

	public WOComponent goWebUserFind()
	{
		// Find page in web-user mode; unlike the list pages it takes no filter.
		UserFind nextPage = (UserFind) pageWithName("UserFind");
		nextPage.setIsAdminUser(false);
		return nextPage;
	}


	public WOComponent goUserAdd()
	{
		// Same sequence as goWebUserAdd, but with admin mode on and addNewUser as the hand-off.
		UserList nextPage = (UserList) pageWithName("UserList");
		nextPage.setIsAdminUser(true);
		nextPage.setFilter(null);
		return nextPage.addNewUser();		
	}

	public WOComponent goUserFind()
	{
		UserFind nextPage = (UserFind) pageWithName("UserFind");
		nextPage.setIsAdminUser(true);
		return nextPage;
	}

	public WOComponent goUserList()
	{
		UserList nextPage = (UserList) pageWithName("UserList");
		nextPage.setIsAdminUser(true);
		nextPage.setFilter(null);
		return nextPage;
	}

	public WOComponent goUserMain()
	{
		// Returning null from a WebObjects action keeps the current page displayed.
		return null;
	}

	public WOComponent goUserTask()
	{
		return null;
	}

	public boolean canModifyUserGroup()
	{
		return CVSecurityProvider.authorize((CVSession)session(), _className, "canModifyUserGroup");
	}
	public boolean canViewUserGroup()
	{
		return CVSecurityProvider.authorize((CVSession)session(), _className, "canViewUserGroup") && this.systemSitePermission();
	}

	public WOComponent goGroupAdd()
	{
		ListUserGroup nextPage = (ListUserGroup) pageWithName("ListUserGroup");
		// Builds the group list page and returns whatever its addTag action returns.
		return nextPage.addTag();
	}
	
	public WOComponent goGroupList()
	{
		WOComponent nextPage = pageWithName("ListUserGroup");
		return nextPage;
	}
	
	public WOComponent goGroupMain()
	{
		// The main group tab opens the same list page as goGroupList.
		WOComponent nextPage = pageWithName("ListUserGroup");
		return nextPage;
	}

	public WOComponent goGroupTask()
	{
		return null;
	}

	public boolean canModifyRoles()
	{
		return CVSecurityProvider.authorize((CVSession)session(), _className, "canModifyRoles");
	}
	public boolean canViewRoles()
	{
		return CVSecurityProvider.authorize((CVSession)session(), _className, "canViewRoles") && this.systemSitePermission();
	}

	public boolean canModifyWebRoles()
	{
		return super.canModifyWebRoles() && this.systemSitePermission();
	}
	public boolean canViewWebRoles()
	{
		return super.canViewWebRoles() && this.systemSitePermission();
	}
	

	public WOComponent goWebRoleAdd()
	{
		// The role list is switched to web roles before createRole runs, and nextPage is then
		// replaced by the page createRole returns.
		WOComponent nextPage = pageWithName("RoleList");
		((RoleList)nextPage).useWebRoles(true);		
		nextPage = ((RoleList)nextPage).createRole();			
		return nextPage;		
	}
	public WOComponent goRoleAdd()
	{
		WOComponent nextPage = pageWithName("RoleList");
		((RoleList)nextPage).useWebRoles(false);		
		nextPage = ((RoleList)nextPage).createRole();			
		return nextPage;		
	}
	
	public WOComponent goWebRoleList()
	{
		RoleList nextPage = (RoleList) pageWithName("RoleList");
		nextPage.useWebRoles(true);
		return nextPage;
	}
	public WOComponent goRoleFind()
	{
		// There is no separate find page: this opens the role list in non-web mode.
		RoleList nextPage = (RoleList) pageWithName("RoleList");
		nextPage.useWebRoles(false);		
		return nextPage;
	}

	public WOComponent goRoleMain()
	{
		return null;
	}

	public WOComponent goRoleTask()
	{
		return null;
	}

	public boolean canShowUserReputationsList()
	{
		// No permission check: the reputation tab is always offered.
		return true;
	}
	public WOComponent listReputation()
	{
		return pageWithName("UserReputation");
	}
	
	public boolean canViewWorkTeams()
	{
		// Work teams are hidden on the system site, whatever the inherited permission says.
		return (!isSystemSite() && super.canViewWorkTeams());
	}
	public boolean canEditWorkTeams()
	{
		return (!isSystemSite() && super.canModifyWorkTeams());
	}
	
	public WOComponent addWorkTeam()
	{
		WOComponent nextPage = pageWithName("WorkTeamAdd");
		return nextPage;		
	}
	
	public WOComponent goWorkTeam()
	{
		WOComponent nextPage = pageWithName("WorkTeamList");
		((WorkTeamList) nextPage).setWODisplayGroup();
		return nextPage;
	}

	
}
