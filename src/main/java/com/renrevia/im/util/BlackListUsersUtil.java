package com.renrevia.im.util;

import com.renrevia.services.application.CVConfigurationManager;

/**
 * The users a repository keeps out of the management console: the logins listed (comma
 * separated, any case) in its configuration parameter BLACKLISTED_USERS.
 */
public class BlackListUsersUtil {

	public static final String BLACKLISTED_USERS = "BLACKLISTED_USERS";

	private BlackListUsersUtil() {
	}

	/** False when the login is on the blacklist of the repository. */
	public static boolean canUserLoginIn(String login, String repositoryReferenceKey) {
		if (login == null) {
			return false;
		}
		String list = CVConfigurationManager.cachedInstanceForRepository(repositoryReferenceKey).valueForKey(BLACKLISTED_USERS);
		if (list == null) {
			return true;
		}
		for (String blacklisted : list.split(",")) {
			if (blacklisted.trim().equalsIgnoreCase(login.trim())) {
				return false;
			}
		}
		return true;
	}
}
