package com.renrevia.services.ldapservices;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVLDAPException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * The remote authentication of a repository (REMOTE_AUTHENTICATION_ENABLED): a login is
 * accepted when
 * <ul>
 * <li>remote single sign-on is on (REMOTE_SSO_ENABLED) and the request carries the login in the
 * single sign-on header (LDAP_SINGLE_SIGN_ON_KEY),</li>
 * <li>or the password is the user's stored one, already encrypted (a link back from the site;
 * the password then ages as usual),</li>
 * <li>or the repository's LDAP directory (LDAP_SETTINGS) accepts login and password.</li>
 * </ul>
 * The user must exist in the repository under the login.
 */
public class RenreviaAuthenticator
{
	private static Logger logger = Logger.getLogger(RenreviaAuthenticator.class);

	private String userGuid = null;
	private boolean enforcePasswordLifecycle = false;

	public RenreviaAuthenticator(WORequest request, String siteID, String login, String password, boolean passwordAlreadyEncrypted,
			CVConfigurationManager configuration) throws CVLDAPException, CVDatabaseException
	{
		EOEditingContext ec = EOFactory.editingContext();
		ec.lock();
		try
		{
			Site site = (Site) AbstractEO.objectForID(ec, Site.eoEntityName(), siteID);
			if (site == null)
			{
				return;
			}
			UserInformation user = UserInformation.userWithLoginInDomain(ec, site, login);
			if (user == null)
			{
				return;
			}
			String headerKey = configuration.valueForKey("LDAP_SINGLE_SIGN_ON_KEY");
			String headerLogin = (headerKey == null || headerKey.trim().length() == 0) ? null : request.headerForKey(headerKey.trim());
			if (configuration.isValueTrue("REMOTE_SSO_ENABLED") && headerLogin != null && headerLogin.trim().equalsIgnoreCase(login))
			{
				userGuid = user.guid();
			}
			else if (passwordAlreadyEncrypted)
			{
				if (UserInformation.userWithIDAndPasswordInSite(ec, site, login, password, true) != null)
				{
					userGuid = user.guid();
					enforcePasswordLifecycle = true;
				}
			}
			else if (password != null && password.length() > 0 && CVLDAPAuthentication.directoryAccepts(configuration, login, password))
			{
				userGuid = user.guid();
			}
			if (userGuid == null && logger.isDebugEnabled())
			{
				logger.debug("Remote authentication refused " + login + " in " + site.referenceKey());
			}
		}
		finally
		{
			ec.unlock();
		}
	}

	/** GUID of the authenticated user, or null when the login was refused. */
	public String getUserID()
	{
		return userGuid;
	}

	/** True when the user's password is one the repository keeps, so its expiry applies. */
	public boolean isEnforcePasswordLifecycle()
	{
		return enforcePasswordLifecycle;
	}
}
