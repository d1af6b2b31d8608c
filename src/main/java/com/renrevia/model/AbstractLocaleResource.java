package com.renrevia.model;

/**
 * The name of a record in one locale (a row of an ...RESOURCE table: NAME, LOCALEID and the
 * owner's id).
 */
public abstract class AbstractLocaleResource extends AbstractEO
{
	/** The longest name the NAME column holds. */
	public static final int MAX_NAME_LENGTH = 255;

	public static String localeKey()
	{
		return "locale";
	}

	public String name()
	{
		return (String) storedValueForKey("name");
	}

	public void setName(String value)
	{
		takeStoredValueForKey(value, "name");
	}

	public Locale locale()
	{
		return (Locale) storedValueForKey("locale");
	}

	public void setLocale(Locale value)
	{
		takeStoredValueForKey(value, "locale");
	}

	/** A name is valid when it has text and fits the NAME column. */
	public boolean isValidName(String value)
	{
		return value != null && value.trim().length() > 0 && value.length() <= MAX_NAME_LENGTH;
	}
}
