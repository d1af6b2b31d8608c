package com.renrevia.foundation.ldap;

import java.util.HashMap;
import java.util.Map;

/**
 * The LDAP settings of a repository, read from the text the LDAP configuration page writes into
 * the parameter LDAP_SETTINGS: "KEY=value;" entries (HOST, PORT, MASTER_USER_ID, USER_BASEDN,
 * ...). Flags are Y or N.
 */
public class CVLDAPInfo {

	private final Map<String, String> settings = new HashMap<String, String>();
	private int depthLevel = 3;

	public CVLDAPInfo(String settingsText) {
		if (settingsText != null) {
			for (String entry : settingsText.split(";")) {
				int equals = entry.indexOf('=');
				if (equals > 0) {
					settings.put(entry.substring(0, equals).trim(), entry.substring(equals + 1).trim());
				}
			}
		}
	}

	private String text(String key) {
		String value = settings.get(key);
		return value == null || value.length() == 0 ? null : value;
	}

	private boolean flag(String key) {
		String value = settings.get(key);
		return value != null && (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("true"));
	}

	private int number(String key, int defaultValue) {
		String value = text(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String getHost() {
		return text("HOST");
	}

	/** The port; 636 with SSL and 389 without when none is set. */
	public int getPort() {
		return number("PORT", getUseSSL() ? 636 : 389);
	}

	/** Milliseconds to wait for the connection; 5000 when none is set. */
	public int getConnectionTimeout() {
		return number("CONNECTION_TIMEOUT", 5000);
	}

	public String getLdapUserID() {
		return text("MASTER_USER_ID");
	}

	public String getLdapPassword() {
		return text("MASTER_PASSWORD");
	}

	public String getUserBaseDN() {
		return text("USER_BASEDN");
	}

	public String getUserNameKey() {
		return text("USERNAME_KEY");
	}

	public String getMemberOfKey() {
		return text("MEMBER_OF_KEY");
	}

	public String getRoleBaseDN() {
		return text("ROLE_BASEDN");
	}

	public String getRoleDNKey() {
		return text("ROLE_DN_KEY");
	}

	public String getCvRoleKey() {
		return text("CV_ROLE_KEY");
	}

	public boolean getCreateUsers() {
		return flag("CREATE_USERS");
	}

	public String getFirstNameKey() {
		return text("FIRSTNAME_KEY");
	}

	public String getLastNameKey() {
		return text("LASTNAME_KEY");
	}

	public String getEmailKey() {
		return text("EMAIL_KEY");
	}

	public boolean getRecursiveRoles() {
		return flag("RECURSIVE_ROLES");
	}

	public boolean getRecursiveViews() {
		return flag("RECURSIVE_VIEWS");
	}

	public boolean getObtainRolesFromUser() {
		return flag("OBTAINROLESFROMUSER");
	}

	public boolean getObtainViewsFromUser() {
		return flag("OBTAINVIEWSFROMUSER");
	}

	public boolean getObtainWorkTeamsFromUser() {
		return flag("OBTAINWORKTEAMSFROMUSER");
	}

	public boolean getObtainReportingUserGroupFromUser() {
		return flag("OBTAINREPORTINGUSERGROUPFROMUSER");
	}

	public String getDefaultViewKey() {
		return text("VIEW_KEY");
	}

	public String getViewBaseDN() {
		return text("VIEW_BASEDN");
	}

	public String getViewDNKey() {
		return text("VIEW_DN_KEY");
	}

	public String getCvViewKey() {
		return text("CV_VIEW_KEY");
	}

	public boolean getUseSSL() {
		return flag("USE_SSL");
	}

	public String getKeyStorePath() {
		return text("SSL_KEYSTORE");
	}

	/** The base DN of the work team groups (stored under WORK_TEAMS_DN_KEY). */
	public String getWorkTeamDNKey() {
		return text("WORK_TEAMS_DN_KEY");
	}

	/** The attribute of a work team group that lists its members (stored under WORK_TEAMS_KEY). */
	public String getWorkTeamKey() {
		return text("WORK_TEAMS_KEY");
	}

	public String getDefaultWorkTeamKey() {
		return text("WORK_TEAMS_DEFAULT");
	}

	public String getCvWorkTeamKey() {
		return text("CV_WT_KEY");
	}

	public String getReportingUserGroupBaseDN() {
		return text("REPORTING_USERGROUP_BASEDN_KEY");
	}

	public String getReportingUserGroupDNKey() {
		return text("REPORTING_USERGROUP_DN_KEY");
	}

	public String getDefaultReportingUserGroupKey() {
		return text("REPORTING_USERGROUP_DEFAULT");
	}

	public String getCvReportingUserGroupKey() {
		return text("CV_REPORTING_USERGROUP_KEY");
	}

	/** The role given to a user whose directory entry yields none. */
	public String getDefaultRoleForNull() {
		return text("DEFAULT_ROLE_FOR_NULL");
	}

	/** The view given to a user whose directory entry yields none. */
	public String getDefaultViewForNull() {
		return text("DEFAULT_VIEW_FOR_NULL");
	}

	/** How many levels of nested groups a recursive lookup follows. */
	public int getDepthLevel() {
		return depthLevel;
	}

	public void setDepthLevel(int depthLevel) {
		this.depthLevel = depthLevel;
	}
}
