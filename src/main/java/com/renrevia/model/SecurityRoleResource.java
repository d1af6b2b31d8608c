/*
 * Maps the SecurityRoleResource entity, a per-locale resource whose owning role is reached through
 * the relationship key securityRole.
 */
package com.renrevia.model;

/**
 * Entity SecurityRoleResource (table SECURITYROLERESOURCE).
 */
public class SecurityRoleResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "SecurityRoleResource";
	}

	public static String securityRoleKey()
	{
		return "securityRole";
	}
}
