/*
 * Carries the new owner's user ID and display name for a bulk owner change, adding them as two
 * value elements to the shared XML form. A field left null is not written and reads back as null.
 * fromXML fills a new instance through the shared parse.
 */
package com.renrevia.services.content.bulkchangeparameters;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.webobjects.foundation.NSArray;

import java.util.Map;

/**
 * Parameters of a bulk owner change: the new owner (GUID and name for display), the content
 * channel and the locales.
 */
public class BulkChangeOwnerParameters extends AbstractBulkChangeParameters implements IMultipleSelectedLocalesParameters
{
	private String userInformationID = null;
	private String userName = null;

	public String getUserInformationID()
	{
		return userInformationID;
	}

	public void setUserInformationID(String userInformationID)
	{
		this.userInformationID = userInformationID;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	@Override
	protected void appendValues(StringBuilder xml)
	{
		// The element order only shapes the XML text; parse keys every element by its name.
		super.appendValues(xml);
		appendValue(xml, "userInformationID", userInformationID);
		appendValue(xml, "userName", userName);
	}

	@Override
	protected void readValues(Map<String, String> values, Map<String, NSArray<String>> lists)
	{
		super.readValues(values, lists);
		userInformationID = values.get("userInformationID");
		userName = values.get("userName");
	}

	/**
	 * Reads parameters stored by {@link #toXML()}.
	 */
	public static BulkChangeOwnerParameters fromXML(String xml) throws CVXMLException
	{
		return parse(new BulkChangeOwnerParameters(), xml);
	}
}
