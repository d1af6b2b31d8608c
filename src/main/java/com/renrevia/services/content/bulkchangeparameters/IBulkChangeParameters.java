package com.renrevia.services.content.bulkchangeparameters;

/**
 * The parameters of one bulk update request. They are stored with the request as XML, so that a
 * queued request can be run later by the bulk update job.
 */
public interface IBulkChangeParameters
{
	/**
	 * @return the parameters as an XML document
	 */
	public String toXML();
}
