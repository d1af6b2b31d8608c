package com.renrevia.services.content.bulkchangeparameters;

import com.renrevia.foundation.exceptions.CVXMLException;

/**
 * Parameters of a bulk publish: the repository, the content channel and the locales to publish in.
 */
public class BulkPublishParameters extends AbstractBulkChangeParameters implements IMultipleSelectedLocalesParameters
{
	/**
	 * Reads parameters stored by {@link #toXML()}.
	 */
	public static BulkPublishParameters fromXML(String xml) throws CVXMLException
	{
		return parse(new BulkPublishParameters(), xml);
	}
}
