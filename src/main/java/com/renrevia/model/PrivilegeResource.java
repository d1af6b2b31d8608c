/*
 * Localized name row of a Privilege; privilegeKey names the relationship back to its owner.
 */
package com.renrevia.model;

/**
 * Entity PrivilegeResource (table PRIVILEGERESOURCE).
 */
public class PrivilegeResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "PrivilegeResource";
	}

	public static String privilegeKey()
	{
		return "privilege";
	}
}
