package com.renrevia.services.content.bulkchangeparameters;

/**
 * Parameters that carry the single locale the bulk update was started in.
 */
public interface IActiveLocaleParameter extends IBulkChangeParameters
{
	/**
	 * @return the GUID of the locale the update was started in
	 */
	public String activeLocaleID();
}
