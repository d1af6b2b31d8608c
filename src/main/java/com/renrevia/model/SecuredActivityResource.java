/*
 * Localized name row of a SecuredActivity; securedActivityKey names the relationship back to the
 * owning activity.
 */
package com.renrevia.model;

/**
 * Entity SecuredActivityResource (table SECUREDACTIVITYRESOURCE).
 */
public class SecuredActivityResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "SecuredActivityResource";
	}

	public static String securedActivityKey()
	{
		return "securedActivity";
	}
}
