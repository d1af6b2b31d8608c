package com.renrevia.services.content.bulkchangeparameters;

import com.renrevia.foundation.exceptions.CVXMLException;

/**
 * Parameters of a bulk translation request: the repository and the locales to translate into.
 */
public class BulkTranslateParameters extends AbstractBulkChangeParameters implements IMultipleSelectedLocalesParameters
{
	/**
	 * Reads parameters stored by {@link #toXML()}.
	 */
	public static BulkTranslateParameters fromXML(String xml) throws CVXMLException
	{
		return parse(new BulkTranslateParameters(), xml);
	}
}
