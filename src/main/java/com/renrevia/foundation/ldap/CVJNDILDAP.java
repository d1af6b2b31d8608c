/*
 * Checks a user's password against an LDAP directory through JNDI and reads the user's group
 * names. connect must run first: it opens the shared context with the master user. authenticate
 * uses that context to find the user's entry by name, then binds as that entry with the given
 * password in a separate context that it closes at once. With loadGroups, authenticate then fills
 * four name lists through groupNames, which takes group DNs from the user's member-of values or
 * from searches by collectGroups, and the getters return those lists.
 */
package com.renrevia.foundation.ldap;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVLDAPException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The LDAP connection through JNDI. Group memberships are found either in the user's own entry
 * (its member-of attribute lists the group DNs) or by searching the groups below a base DN whose
 * member attribute names the user's DN; the product's name of a group is its "CV key" attribute (without
 * one, the value of the group's RDN).
 */
class CVJNDILDAP implements ICVLDAP {

	private static final Logger logger = Logger.getLogger(CVJNDILDAP.class);

	private final CVLDAPInfo info;
	/**
	 * Opened by connect with the master user's bind and closed and cleared by disconnect;
	 * authenticate and every group lookup search through it.
	 */
	private DirContext context = null;
	/**
	 * Set by authenticate from the entry its search finds; values and getUserAttribute read that
	 * entry's attributes from userAttributes.
	 */
	private String userDN = null;
	private Attributes userAttributes = null;
	/**
	 * The four lists start empty and keep what the last authenticate with loadGroups stored, so a
	 * call without loadGroups leaves them unchanged.
	 */
	private NSArray<String> roles = NSArray.EmptyArray;
	private NSArray<String> views = NSArray.EmptyArray;
	private NSArray<String> workTeams = NSArray.EmptyArray;
	private NSArray<String> reportingUserGroups = NSArray.EmptyArray;

	CVJNDILDAP(CVLDAPInfo info) {
		this.info = info;
	}

	private Hashtable<String, String> environment(String principal, String password) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (info.getUseSSL() ? "ldaps://" : "ldap://") + info.getHost() + ":" + info.getPort());
		env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(info.getConnectionTimeout()));
		if (info.getUseSSL()) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			if (info.getKeyStorePath() != null) {
				// A JVM system property, so this trust store applies to every SSL connection the
				// process opens, not only this one.
				System.setProperty("javax.net.ssl.trustStore", info.getKeyStorePath());
			}
		}
		if (principal != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, principal);
			env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		}
		else {
			// No principal means an anonymous bind.
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		return env;
	}

	public boolean connect() throws CVLDAPException {
		if (info.getHost() == null) {
			throw new CVLDAPException(new NamingException("No LDAP host configured"));
		}
		try {
			context = new InitialDirContext(environment(info.getLdapUserID(), info.getLdapPassword()));
			return true;
		}
		catch (AuthenticationException e) {
			logger.warn("LDAP bind of the master user refused: " + e.getMessage());
			return false;
		}
		catch (NamingException e) {
			throw new CVLDAPException(e);
		}
	}

	public boolean authenticate(String userName, String password, boolean loadGroups) throws CVLDAPException {
		// Without connect the context is null, so this returns false; an empty password is
		// rejected before any bind is tried.
		if (context == null || userName == null || password == null || password.length() == 0) {
			return false;
		}
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// The user name goes in as the {0} filter argument, which JNDI escapes, so characters
			// such as * or ( match literally; a null base DN searches from the empty name.
			NamingEnumeration<SearchResult> found = context.search(info.getUserBaseDN() == null ? "" : info.getUserBaseDN(),
					"(" + info.getUserNameKey() + "={0})", new Object[] { userName }, controls);
			if (!found.hasMore()) {
				return false;
			}
			// Only the first match is used when several entries carry the same user name.
			SearchResult entry = found.next();
			found.close();
			userDN = entry.getNameInNamespace();
			userAttributes = entry.getAttributes();
			try {
				// The password check is a bind as the found DN in its own context, closed right
				// away, so the master context stays bound as the master user; a wrong password
				// raises AuthenticationException and gives false.
				new InitialDirContext(environment(userDN, password)).close();
			}
			catch (AuthenticationException e) {
				return false;
			}
			if (loadGroups) {
				roles = groupNames(info.getObtainRolesFromUser(), info.getRoleBaseDN(), info.getRoleDNKey(), info.getCvRoleKey(),
						info.getRecursiveRoles(), info.getDefaultRoleForNull());
				views = groupNames(info.getObtainViewsFromUser(), info.getViewBaseDN(), info.getViewDNKey(), info.getCvViewKey(),
						info.getRecursiveViews(), info.getDefaultViewForNull() != null ? info.getDefaultViewForNull() : info.getDefaultViewKey());
				// Work teams take their base DN from getWorkTeamDNKey and their member attribute
				// from getWorkTeamKey; work teams and reporting groups are never searched
				// recursively.
				workTeams = groupNames(info.getObtainWorkTeamsFromUser(), info.getWorkTeamDNKey(), info.getWorkTeamKey(),
						info.getCvWorkTeamKey(), false, info.getDefaultWorkTeamKey());
				reportingUserGroups = groupNames(info.getObtainReportingUserGroupFromUser(), info.getReportingUserGroupBaseDN(),
						info.getReportingUserGroupDNKey(), info.getCvReportingUserGroupKey(), false, info.getDefaultReportingUserGroupKey());
			}
			return true;
		}
		catch (NamingException e) {
			throw new CVLDAPException(e);
		}
	}

	/** The product names of the user's groups of one kind; the default when there are none. */
	private NSArray<String> groupNames(boolean fromUser, String baseDN, String memberKey, String nameKey, boolean recursive,
			String defaultName) throws NamingException {
		Set<String> names = new LinkedHashSet<String>();
		Set<String> groupDNs = new LinkedHashSet<String>();
		// From the user's entry every member-of DN counts, filtered to those under baseDN when one
		// is set.
		if (fromUser) {
			for (String dn : values(userAttributes, info.getMemberOfKey())) {
				if (baseDN == null || isBelow(dn, baseDN)) {
					groupDNs.add(dn);
				}
			}
		}
		else if (baseDN != null && memberKey != null) {
			// With recursion the search follows up to getDepthLevel levels of nesting (3 unless
			// set); otherwise it finds only groups naming the user directly.
			collectGroups(baseDN, memberKey, userDN, groupDNs, recursive ? info.getDepthLevel() : 1);
		}
		for (String groupDN : groupDNs) {
			LdapName name = new LdapName(groupDN);
			// LdapName counts RDNs from the right, so getRdn(size - 1) is the leftmost one: for
			// cn=Admins,ou=Groups,dc=ex the group is named Admins.
			if (nameKey == null) {
				// Without a CV key attribute (groups taken from the user's entry), a group is named by its RDN value.
				names.add(String.valueOf(name.getRdn(name.size() - 1).getValue()));
			}
			else {
				// Every value of the group's nameKey attribute becomes a name, and a group without
				// that attribute adds none; the set drops duplicates while keeping first-seen
				// order.
				names.addAll(values(context.getAttributes(name, new String[] { nameKey }), nameKey));
			}
		}
		// The default is used only when no group yielded a name.
		if (names.isEmpty() && defaultName != null) {
			names.add(defaultName);
		}
		return new NSArray<String>(names.toArray(new String[names.size()]));
	}

	/** Adds the groups below baseDN whose member attribute names memberDN, and (levels > 1) their parent groups. */
	private void collectGroups(String baseDN, String memberKey, String memberDN, Set<String> groupDNs, int levels)
			throws NamingException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// No attributes are returned, since only each match's DN is needed.
		controls.setReturningAttributes(new String[0]);
		NamingEnumeration<SearchResult> found = context.search(baseDN, "(" + memberKey + "={0})", new Object[] { memberDN }, controls);
		while (found.hasMore()) {
			String groupDN = found.next().getNameInNamespace();
			// add returns false for a DN already collected, so a group met twice or a membership
			// cycle is not searched again; with levels 3 the chain user, group A, A's parent B,
			// B's parent C is collected and stops there.
			if (groupDNs.add(groupDN) && levels > 1) {
				collectGroups(baseDN, memberKey, groupDN, groupDNs, levels - 1);
			}
		}
		found.close();
	}

	private static boolean isBelow(String dn, String baseDN) {
		try {
			// LdapName.startsWith compares from the rightmost RDN, so cn=A,ou=Groups,dc=ex is
			// below ou=Groups,dc=ex; a DN that does not parse counts as not below and is skipped.
			return new LdapName(dn).startsWith(new LdapName(baseDN));
		}
		catch (NamingException e) {
			return false;
		}
	}

	private static Set<String> values(Attributes attributes, String key) throws NamingException {
		Set<String> result = new LinkedHashSet<String>();
		// Before authenticate finds an entry, userAttributes is null and every lookup yields an
		// empty set.
		if (attributes == null || key == null) {
			return result;
		}
		Attribute attribute = attributes.get(key);
		if (attribute != null) {
			NamingEnumeration<?> all = attribute.getAll();
			while (all.hasMore()) {
				result.add(String.valueOf(all.next()));
			}
		}
		return result;
	}

	public NSArray<String> getRoles() {
		return roles;
	}

	public NSArray<String> getViews() {
		return views;
	}

	public NSArray<String> getWorkTeams() {
		return workTeams;
	}

	public NSArray<String> getReportingUserGroups() {
		return reportingUserGroups;
	}

	public String getUserAttribute(String attributeName) {
		try {
			Set<String> found = values(userAttributes, attributeName);
			// A multi-valued attribute gives its first value in the order the directory returned
			// the values.
			return found.isEmpty() ? null : found.iterator().next();
		}
		catch (NamingException e) {
			logger.error("Unable to read attribute " + attributeName + " of " + userDN, e);
			return null;
		}
	}

	public void disconnect() {
		if (context != null) {
			try {
				context.close();
			}
			catch (NamingException e) {
				logger.warn("Unable to close the LDAP connection", e);
			}
			// Cleared even when close failed, so a later connect starts a new context.
			context = null;
		}
	}
}
