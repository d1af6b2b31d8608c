/*
 * Privilege entity with a system value and localized names kept in PrivilegeResource rows, which
 * the resource-owner base reaches through resourcesKey and creates through newResource. The static
 * helpers look a privilege up by one of the system value constants below.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Entity Privilege (table PRIVILEGE).
 */
public class Privilege extends AbstractResourceOwner
{
	public static String eoEntityName()
	{
		return "Privilege";
	}

	public String systemValue()
	{
		return (String) storedValueForKey("systemValue");
	}

	public NSArray<PrivilegeResource> privilegeResources()
	{
		return (NSArray<PrivilegeResource>) storedValueForKey("privilegeResources");
	}

	protected String resourcesKey()
	{
		return "privilegeResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new PrivilegeResource();
	}

	/**
	 * System values of the built-in privileges; only IMPORT and VIEW have lookup helpers in this
	 * class.
	 */
	public static final String IMPORT = "IMPORT";
	public static final String VIEW = "VIEW";
	public static final String DELETE = "DELETE";
	public static final String PUBLISH = "PUBLISH";

	/**
	 * Takes the first privilege whose systemValue equals the given constant, and returns null when
	 * none is stored, so callers of importPrivilege and viewPrivilege must handle null.
	 */
	private static Privilege privilegeWithSystemValue(EOEditingContext ec, String systemValue)
	{
		NSArray found = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("systemValue", systemValue), 1);
		return found.count() > 0 ? (Privilege) found.objectAtIndex(0) : null;
	}

	public static Privilege importPrivilege(EOEditingContext ec)
	{
		return privilegeWithSystemValue(ec, IMPORT);
	}

	public static Privilege viewPrivilege(EOEditingContext ec)
	{
		return privilegeWithSystemValue(ec, VIEW);
	}
}
