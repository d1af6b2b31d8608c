package com.renrevia.model.utilities.logs.security;

import org.apache.log4j.Logger;

import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.logs.LogTableWriter;

/**
 * The security audit log: each call writes one row of SECURITYAUDITLOG (action, locale, repository,
 * user, comments, client IP address) and the same line to the log4j category of this class.
 * Locale, site and user may be null (for example a password reset requested before log-in).
 */
public class SecurityAuditLog {

	private static final Logger logger = Logger.getLogger(SecurityAuditLog.class);

	/** The kinds of security-relevant events the application records. */
	public enum SecurityAction {
		ADMIN_DENIED,
		CONFIG_CHANGED,
		FILE_UPLOADED_SUCCESSFULLY,
		FILE_UPLOAD_FAIL_INVALID_CHARACTERS,
		FILE_UPLOAD_FAIL_MIME_TYPE_MISMATCH,
		FILE_UPLOAD_FAIL_REGEX_PATTERN,
		PASSWORD_CONTAINS_NULLBYTE,
		PASSWORD_RESET_DENIED,
		PASSWORD_RESET_REQUESTED,
		PASSWORD_RESET_REQUEST_FULFILLED,
		PASSWORD_RESET_REQUEST_NOT_FULFILLED,
		REPOSITORY_CREATED,
		REPOSITORY_DELETED,
		REPOSITORY_MODIFIED,
		REPOSITORY_SWITCHED,
		SECURITY_ESAPI_LOG,
		USER_ACTIVATED,
		USER_BANNED,
		USER_CREATED,
		USER_IMPORTED,
		USER_INACTIVATED,
		USER_LOCKED,
		USER_MODIFIED,
		USER_UNBANNED,
		USER_UNLOCKED,
		WORKFLOW_ASSIGNMENT_CHANGE
	}

	public static void info(SecurityAction action, Locale locale, Site site, UserInformation user, String comments, String ipAddress) {
		String localeID = locale != null ? locale.guid() : null;
		String siteID = site != null ? site.guid() : null;
		String userID = user != null ? user.guid() : null;
		logger.info(action + " site=" + siteID + " user=" + userID + " ip=" + ipAddress + " : " + comments);
		LogTableWriter.insertRow("SECURITYAUDITLOG",
				new String[] { "ACTION", "LOCALEID", "SITEID", "USERID", "COMMENTS", "IPADDRESS" },
				new Object[] { action.name(), localeID, siteID, userID, comments, ipAddress });
	}
}
