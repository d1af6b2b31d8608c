/*
 * Maps the StylesheetResource entity: per-locale stylesheet XML owned through ownerStylesheet,
 * which Stylesheet.xml reads, falling back to the default locale's resource.
 */
package com.renrevia.model;

/**
 * Entity StylesheetResource (table STYLESHEETRESOURCE).
 */
public class StylesheetResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "StylesheetResource";
	}

	public static String ownerStylesheetKey()
	{
		return "ownerStylesheet";
	}

	public String xml()
	{
		return (String) storedValueForKey("xml");
	}

	/**
	 * Returned as the raw stored string, with no yes/no conversion.
	 */
	public String needsTranslation()
	{
		return (String) storedValueForKey("needsTranslation");
	}

	public void setNeedsTranslation(String value)
	{
		takeStoredValueForKey(value, "needsTranslation");
	}
}
