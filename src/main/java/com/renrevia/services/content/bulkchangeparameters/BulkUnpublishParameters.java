package com.renrevia.services.content.bulkchangeparameters;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.webobjects.foundation.NSArray;

import java.util.Map;

/**
 * Parameters of a bulk unpublish: the repository, the content channel, the locales to unpublish
 * in, the locale the user was working in and the other locales available to the user.
 */
public class BulkUnpublishParameters extends AbstractBulkChangeParameters implements IMultipleSelectedLocalesParameters, IActiveLocaleParameter
{
	private String selectedLocaleID = null;
	private NSArray<String> availableLocaleIDs = NSArray.EmptyArray;

	public String getSelectedLocaleID()
	{
		return selectedLocaleID;
	}

	public void setSelectedLocaleID(String selectedLocaleID)
	{
		this.selectedLocaleID = selectedLocaleID;
	}

	/**
	 * The locale the user was working in when the update was requested.
	 */
	public String activeLocaleID()
	{
		return selectedLocaleID;
	}

	public NSArray<String> getAvailableLocaleIDs()
	{
		return availableLocaleIDs;
	}

	public void setAvailableLocaleIDs(NSArray<String> availableLocaleIDs)
	{
		this.availableLocaleIDs = (availableLocaleIDs == null ? NSArray.EmptyArray : availableLocaleIDs);
	}

	@Override
	protected void appendValues(StringBuilder xml)
	{
		super.appendValues(xml);
		appendValue(xml, "selectedLocaleID", selectedLocaleID);
		appendList(xml, "availableLocaleIDs", availableLocaleIDs);
	}

	@Override
	protected void readValues(Map<String, String> values, Map<String, NSArray<String>> lists)
	{
		super.readValues(values, lists);
		selectedLocaleID = values.get("selectedLocaleID");
		setAvailableLocaleIDs(lists.get("availableLocaleIDs"));
	}

	/**
	 * Reads parameters stored by {@link #toXML()}.
	 */
	public static BulkUnpublishParameters fromXML(String xml) throws CVXMLException
	{
		return parse(new BulkUnpublishParameters(), xml);
	}
}
