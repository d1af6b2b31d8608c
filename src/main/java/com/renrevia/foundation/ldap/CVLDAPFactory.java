package com.renrevia.foundation.ldap;

/**
 * Makes the LDAP connection for a repository's settings.
 */
public class CVLDAPFactory {

	private CVLDAPFactory() {
	}

	public static ICVLDAP getInstance(CVLDAPInfo info) {
		return new CVJNDILDAP(info);
	}
}
