package com.renrevia.services.application;

import org.apache.log4j.Logger;

import com.renrevia.model.SecurityRole;
import com.renrevia.model.UserInformation;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Decides whether a user may do what a page offers. Each securable action is a "class.method"
 * item (a SecuredAppItem) that lists the secured activities which allow it; a user may do it when
 * one of the user's security roles has one of those activities. Super users, administrators,
 * support users and site administrators may do everything; an action that no item secures is
 * allowed to them only.
 */
public class CVSecurityProvider {

	private static final Logger logger = Logger.getLogger(CVSecurityProvider.class);

	/**
	 * Whether the active user of the session may perform className.method. The answer is kept in
	 * the session until its security table is reset (login, change of site or user).
	 */
	public static boolean authorize(CVSession session, String className, String method) {
		if (session == null || session.activeUser() == null) {
			return false;
		}
		if (session.isSuperUserOrAdminOrSupportOrSiteAdmin()) {
			return true;
		}
		String key = className + "." + method;
		Boolean known = session.authorizationForKey(key);
		if (known != null) {
			return known.booleanValue();
		}
		boolean result = rolesAllow(session.defaultEditingContext(), session.activeUser(), className, method);
		session.setAuthorizationForKey(result, key);
		return result;
	}

	/**
	 * Whether the given user (not necessarily the active one) may perform className.method.
	 */
	public static boolean authorize(CVSession session, String className, String method, UserInformation user) {
		if (user == null) {
			return false;
		}
		if (session != null && user.equals(session.activeUser())) {
			return authorize(session, className, method);
		}
		if (user.isSuperUser() || user.isSuperAdmin() || user.isSuperSupport() || user.isSiteAdministrator()) {
			return true;
		}
		EOEditingContext ec = session != null ? session.defaultEditingContext() : user.editingContext();
		return rolesAllow(ec, user, className, method);
	}

	private static boolean rolesAllow(EOEditingContext ec, UserInformation user, String className, String method) {
		try {
			NSMutableDictionary values = new NSMutableDictionary();
			values.setObjectForKey(className, "className");
			values.setObjectForKey(method, "classMethod");
			NSArray items = EOUtilities.objectsMatchingValues(ec, "SecuredAppItem", values);
			if (items == null || items.count() == 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("No secured item for " + className + "." + method + ": denied to " + user.login());
				}
				return false;
			}
			NSArray roles = user.securityRoles();
			for (int i = 0; i < items.count(); i++) {
				NSArray activities = (NSArray) ((EOEnterpriseObject) items.objectAtIndex(i)).valueForKey("securedActivities");
				for (int r = 0; activities != null && roles != null && r < roles.count(); r++) {
					NSArray roleActivities = ((SecurityRole) roles.objectAtIndex(r)).securedActivities();
					for (int a = 0; roleActivities != null && a < activities.count(); a++) {
						if (roleActivities.containsObject(activities.objectAtIndex(a))) {
							return true;
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("Unable to check " + className + "." + method + " for " + user.login(), e);
		}
		return false;
	}
}
