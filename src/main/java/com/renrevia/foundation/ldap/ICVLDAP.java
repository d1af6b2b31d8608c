package com.renrevia.foundation.ldap;

import com.renrevia.foundation.exceptions.CVLDAPException;
import com.webobjects.foundation.NSArray;

/**
 * A connection to the LDAP directory of a repository.
 */
public interface ICVLDAP {

	/** Binds with the master user; false when the directory refuses the bind. */
	boolean connect() throws CVLDAPException;

	/**
	 * Checks the user's password by binding as the user's entry. With loadGroups the user's
	 * roles, views, work teams and reporting groups are read for the getters.
	 */
	boolean authenticate(String userName, String password, boolean loadGroups) throws CVLDAPException;

	/** The names of the roles of the authenticated user. */
	NSArray<String> getRoles();

	/** The names of the views of the authenticated user. */
	NSArray<String> getViews();

	/** The names of the work teams of the authenticated user. */
	NSArray<String> getWorkTeams();

	/** The names of the reporting user groups of the authenticated user. */
	NSArray<String> getReportingUserGroups();

	/** The value of an attribute of the authenticated user's entry (first name, e-mail ...), or null. */
	String getUserAttribute(String attributeName);

	void disconnect();
}
