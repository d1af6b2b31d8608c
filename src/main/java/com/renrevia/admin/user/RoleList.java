package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.SecurityRole;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.RoleWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Hashtable;

/**
 * Admin list of security roles. One instance shows either web roles or non-web roles, and
 * useWebRoles() chooses which and loads the rows, so it must be called before the page renders.
 */
@SuppressWarnings("serial")
public class RoleList extends AdminHoverListPage implements INavigationForm,IDeletableContentContainer
{
	private static final String _className = "RoleList";
	
	public SecurityRole currentRole = null;
	/**
	 * Cache of localized role names keyed by role. It is replaced with an empty table on every
	 * useWebRoles() call, and roleName() fails until that call has happened.
	 */
	private Hashtable					nameTable 									= null;
	private NSArray roleArray = null;
	
	private SecurityRole roleToDelete = null;
	public boolean isWebRole = false;
	
	
	/** 
	 * Constructor for the RoleList.wo page. Content is dynamically loaded using
	 * the useWebRoles() method below.
	 */
	public RoleList(WOContext context) {
        super(context);
    }
	
	/**
	 * Web roles come from the active site. Super users, admins, support and site admins get the
	 * non-web roles the site owns. Anyone else sees only their own non-web roles. If loading
	 * fails, the error is logged and the display group keeps its previous rows.
	 */
	public void useWebRoles(boolean value)
	{
		isWebRole = value;
		try{
			nameTable = new Hashtable();
			if (isWebRole)
				roleArray = SecurityRole.webBasedRolesInSite(super.defaultEditingContext(), super.activeLocale(), super.activeSite());
			else if (((CVSession)(session())).isSuperUserOrAdminOrSupportOrSiteAdmin())
			{
				roleArray = SecurityRole.notWebRolesOwnedBySite(super.defaultEditingContext(),super.activeLocale(),super.activeSite());
				if (((CVSession)session()).isSiteAdmin())
				{
					//remove the default administrator role if present in ownedByHomeSite list
					SecurityRole defaultAdmin = SecurityRole.siteAdminRole(super.defaultEditingContext(), super.activeSite());
					if (defaultAdmin != null && roleArray != null && roleArray.containsObject(defaultAdmin))
					{
						((NSMutableArray)roleArray).removeObject(defaultAdmin);
					}
				}
			}
			else
			{
				// The user's own roles are copied into a new array, so filtering out web-based
				// roles never touches the user's role collection.
				roleArray = super.activeUser().securityRoles();
				NSMutableArray temp = new NSMutableArray();
				for(int i=0;i<roleArray.count();i++)
				{
					SecurityRole tmpRole = (SecurityRole)roleArray.objectAtIndex(i);
					if (!tmpRole.isWebBased())
					{
						temp.addObject(tmpRole); 
					}
				}
				roleArray =temp;
			}
			dataDisplayGroup.setObjectArray(roleArray);
		}catch(Exception e)
		{
			ExceptionLogWriter.logException(e, "RoleList useWebRoles()");
		}
	}
	

	////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	//
	
	
	//////////////////////////////
	//
	// Displayed Elements
	//
	
	
	/**
	 * Part of the READ ACCESS security methodology.  Sets which actions can be taken on the page.  These
	 * methods should be used in the appropriate HTML file to disable/enable buttons, links, etc...
	 */
	public boolean canCreateRole()
	{
		if (isWebRole)
			return super.canModifyWebRoles();
		else
			return CVSecurityProvider.authorize((CVSession)session(),_className,"canCreateRole");
	}
	
	/**
	 * This method will check for permissions on the delete role action.
	 */
	public boolean canDeleteRole()
	{
		// currentRole must be set here. The equals call fails on null.
		if (isWebRole)
			//site security roles cannot be deleted if they are the default role
			return !currentRole.equals(super.activeSite().defaultUserRole()) && super.canDeleteWebRoles();
		else
		{
			//check that the current role is not the site admin role
			if (isSiteAdminRole()) return false;
			return CVSecurityProvider.authorize((CVSession)session(),_className,"canDeleteRole");
		}
	}
	
	/**
	 * Logic for cancelling changes, returning to the user home screen.
	 */
	public WOComponent cancelChanges()
	{
		WOComponent nextPage = pageWithName("UserHome");
		return nextPage;
	}
		
	//////////////////////////////
	//
	// Actions 
	//
	
	
	/**
	 * Remembers the current role for deletion and shows the delete confirmation page.
	 */
	public WOComponent confirmDeletion()
	{	
		// The role is kept in its own field because currentRole is repointed as the list iterates.
		// deleteAction() works on roleToDelete, not currentRole.
		roleToDelete = currentRole;
		DeleteConfirmationPage nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
		nextPage.useDeletableContentPage(this);
		nextPage.useDeleteConfirmationMessage(((CVSession)session()).getLocalizedResource("DELETECONFIRMATIONPAGE_ROLE_DELETE_MSG"));
		return nextPage;
	}	
	
	/**
	 * This action will generate the create role page.
	 * @return role page
	 */
	public WOComponent createRole()
	{
		RoleWrapper wrapper = new RoleWrapper();
		wrapper.newRole();
		RoleProperty nextPage = (RoleProperty)pageWithName("RoleProperty");
		nextPage.useWrapper(wrapper);
		nextPage.useWebRoles(isWebRole);
		return nextPage;
	}
	
	public WOComponent deleteAction()
	{
		WOComponent nextPage = null;
		
		try
		{
			// prepareForDeletion() runs before the object is deleted and saved. Any failure
			// reverts the session editing context, so no half-deleted state stays pending for
			// later saves.
			roleToDelete.prepareForDeletion();
			cvSession().defaultEditingContext().deleteObject(roleToDelete);
			cvSession().defaultEditingContext().saveChanges();
			// A fresh list is built so the deleted role disappears, and it keeps the same
			// web/non-web mode.
			nextPage = pageWithName("RoleList");
			((RoleList)nextPage).useWebRoles(isWebRole);
		}
		catch(Throwable exception)
		{
			ExceptionLogWriter.logException(exception,"RoleList.deleteRole() problem deleting a securityRole!",cvSession().defaultEditingContext());
			cvSession().defaultEditingContext().revert();
			nextPage = (Message)pageWithName("Message");
			((Message)nextPage).useHyperlinkData(hyperlinkText(),
											"RoleList");
			((Message)nextPage).useTitle(super.userErrorMessageTitle());
			((Message)nextPage).useMessage(super.userErrorMessage());
		}
		return nextPage;
	}
	
	/**
	 * Opens the role property page for editing the current role.
	 */
	public WOComponent editRole()
	{
		RoleProperty nextPage = (RoleProperty)pageWithName("RoleProperty");
		RoleWrapper wrapper = new RoleWrapper();
		wrapper.useRole(currentRole);
		wrapper.setOwnerSite(((CVSession)session()).activeSite());
		wrapper.useSelectedActivities(currentRole.securedActivities());
		wrapper.useSelectedPrivileges(currentRole.contentChannelPrivileges());
		wrapper.useRoleName(roleName());
		wrapper.setReferenceKey(currentRole.referenceKey());
		wrapper.useRoleTags(currentRole.tags());
		wrapper.setRoleType(currentRole.roleType());
		nextPage.useWrapper(wrapper);
		nextPage.useWebRoles(isWebRole);
		return nextPage;
	}

	/*
	 * hyperlinkText()
	 * Get appropriate text for the hyperlink.
	 */
	public String hyperlinkText()
	{
		return ((CVSession)session()).getLocalizedResource("SITEWIDE_RETURN_TO_ROLE_MAINTENANCE");
	}
	

	/**
	 * Returns whether the current security role is the administrator role or not.
	 * @return true if the role is the site admin role.
	 */
	public boolean isSiteAdminRole()
	{
		return currentRole.isDefaultAdministratorRole();
	}	
	
	/**
	 * Business logic for processing the RoleList.  Performs the action
	 * matching the given choice.
	 */
	public WOComponent processForm(String actionChoice)
	{
		WOComponent nextPage = null;
		if(actionChoice != null)
		{
			// Choices are trimmed and compared case-insensitively. A null or unknown choice
			// returns null. DELETEROLE deletes right away and relies on confirmDeletion() having
			// set roleToDelete.
			if(actionChoice.trim().toUpperCase().equals("CREATEROLE"))
			{	
				nextPage = createRole();
			}
			else if(actionChoice.trim().toUpperCase().equals("CANCELCHANGES"))
			{
				nextPage = cancelChanges();
			}
			else if (actionChoice.trim().toUpperCase().equals("DELETEROLE"))
			{	
				nextPage = deleteAction();
			}
		}
		return nextPage;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////
	// Public Accessors/Mutators
	//
	
	/**
	 * Will return a localized (user specified language) role name for the current security role
	 * in the iteration.
	 * @return localized role name
	 */
	public String roleName()
	{
		// Hashtable rejects null keys, so currentRole must be set. A null name is never cached, so
		// the lookup repeats on each call for that role. On failure the error is logged and null
		// is returned.
		String 	localizedRoleName = (String)nameTable.get(currentRole);
		if (localizedRoleName == null)
		{
			try
			{
				//unfound, so go to the database
				localizedRoleName = currentRole.displayName(((CVSession)session()).activeLocale());
				//add the new name to the cache table
				if(localizedRoleName != null)
					nameTable.put(currentRole,localizedRoleName);
			}
			catch(Throwable exception)
			{
				ExceptionLogWriter.logException(exception,"RoleList.roleName() problem fetching role name for role object:"+currentRole);
			}
		}

		return localizedRoleName;
	}

	
	/** 
	 * Will return the number of objects for display.
	 * @return formated string with number of objects.
	 */
	public String sectionTitles()
	{
		return super.sectionHeadingTitleWithCount("ROLELIST_SECTION_TITLE", dataDisplayGroup.allObjects());
	}

	/**
	 * Will return the localized resource key for the add role button. 
	 * @return webrole or enterprise role text toggle
	 */
	public String addRoleSelector()
	{
		// This returns a resource key, not display text.
		if (isWebRole)
			return "ROLELIST_ADD_WEB_ROLE";
		else
			return "ROLELIST_ADD_ROLE";
	}
	
}//RoleList
