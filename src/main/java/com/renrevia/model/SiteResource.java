/*
 * Maps the SiteResource entity, the per-locale resource that Site.newResource creates, owned
 * through key site.
 */
package com.renrevia.model;

/**
 * Entity SiteResource (table SITERESOURCE).
 */
public class SiteResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "SiteResource";
	}

	public static String siteKey()
	{
		return "site";
	}
}
