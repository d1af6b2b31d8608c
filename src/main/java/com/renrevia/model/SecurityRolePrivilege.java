/*
 * Maps the SecurityRolePrivilege entity, a dated record whose only relationship shown here is a
 * content channel privilege, read from its stored values.
 */
package com.renrevia.model;

/**
 * Entity SecurityRolePrivilege (table SECURITYROLEPRIVILEGE).
 */
public class SecurityRolePrivilege extends DatedEO
{
	public static String eoEntityName()
	{
		return "SecurityRolePrivilege";
	}

	public ContentChannelPrivilege contentChannelPrivilege()
	{
		return (ContentChannelPrivilege) storedValueForKey("contentChannelPrivilege");
	}
}
