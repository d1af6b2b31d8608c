package com.renrevia.model;

/**
 * Entity XMLProperty (table XMLPROPERTY).
 */
public class XMLProperty extends DatedEO
{
	public static String eoEntityName()
	{
		return "XMLProperty";
	}

	public String xmlContent()
	{
		return (String) storedValueForKey("xmlContent");
	}

	public void setXmlContent(String value)
	{
		takeStoredValueForKey(value, "xmlContent");
	}

	/** True while the property is not yet stored: not in an editing context or only inserted there. */
	public boolean isNew()
	{
		return editingContext() == null || editingContext().insertedObjects().containsObject(this);
	}
}
