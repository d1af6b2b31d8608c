package com.renrevia.services.content.bulkchangeparameters;

import com.renrevia.foundation.exceptions.CVXMLException;

/**
 * Parameters of a bulk delete: the repository and the content channel.
 */
public class BulkDeleteParameters extends AbstractBulkChangeParameters
{
	/**
	 * Reads parameters stored by {@link #toXML()}.
	 */
	public static BulkDeleteParameters fromXML(String xml) throws CVXMLException
	{
		return parse(new BulkDeleteParameters(), xml);
	}
}
