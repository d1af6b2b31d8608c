package com.renrevia.services.ldapservices;

import com.renrevia.foundation.exceptions.CVLDAPException;
import com.renrevia.foundation.ldap.CVLDAPFactory;
import com.renrevia.foundation.ldap.CVLDAPInfo;
import com.renrevia.foundation.ldap.ICVLDAP;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Logs a user of a repository in against the repository's LDAP directory (parameters LDAP_ENABLED,
 * LDAP_SETTINGS, LDAP_RECURSION_DEPTH_LEVEL). The user must exist in the repository under the same
 * login; the directory checks the password by binding as the user's entry.
 */
public class CVLDAPAuthentication
{
	private static Logger logger = Logger.getLogger(CVLDAPAuthentication.class);

	private final EOEditingContext ec;
	private final Site site;
	private final String userID;
	private final String password;
	private final boolean passwordRequired;
	private final CVConfigurationManager configuration;

	/**
	 * @param passwordRequired false when the login was already vouched for (single sign-on or a
	 *            link back from the site): then a blank password lets the user in, and a password
	 *            the directory refuses may still be the user's stored (encrypted) one
	 */
	public CVLDAPAuthentication(EOEditingContext ec, Site site, String userID, String password, boolean passwordRequired,
			CVConfigurationManager configuration)
	{
		this.ec = ec;
		this.site = site;
		this.userID = userID;
		this.password = password;
		this.passwordRequired = passwordRequired;
		this.configuration = configuration;
	}

	/** The authenticated user, or null when the login fails. */
	public UserInformation getUser() throws CVLDAPException
	{
		NSArray users = UserInformation.userWithIDInSite(ec, site, userID);
		if (users.count() != 1)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("LDAP login of " + userID + ": " + users.count() + " users with this login in " + site.referenceKey());
			}
			return null;
		}
		UserInformation user = (UserInformation) users.objectAtIndex(0);
		if (password == null || password.trim().length() == 0)
		{
			return passwordRequired ? null : user;
		}
		if (directoryAccepts(configuration, userID, password))
		{
			return user;
		}
		if (!passwordRequired)
		{
			return UserInformation.userWithIDAndPasswordInSite(ec, site, userID, password, true);
		}
		return null;
	}

	/** True when the repository's directory knows the login with this password. */
	static boolean directoryAccepts(CVConfigurationManager configuration, String login, String password) throws CVLDAPException
	{
		CVLDAPInfo info = new CVLDAPInfo(configuration.valueForKey("LDAP_SETTINGS"));
		String depth = configuration.valueForKey("LDAP_RECURSION_DEPTH_LEVEL");
		if (depth != null && depth.trim().length() > 0)
		{
			try
			{
				info.setDepthLevel(Integer.parseInt(depth.trim()));
			}
			catch (NumberFormatException e)
			{
				logger.warn("LDAP_RECURSION_DEPTH_LEVEL is not a number: " + depth);
			}
		}
		ICVLDAP ldap = CVLDAPFactory.getInstance(info);
		try
		{
			if (!ldap.connect())
			{
				logger.error("The LDAP directory " + info.getHost() + ":" + info.getPort() + " refused the master user");
				return false;
			}
			return ldap.authenticate(login, password, false);
		}
		finally
		{
			ldap.disconnect();
		}
	}
}
