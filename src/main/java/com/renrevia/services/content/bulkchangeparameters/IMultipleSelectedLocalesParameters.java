package com.renrevia.services.content.bulkchangeparameters;

import com.webobjects.foundation.NSArray;

/**
 * Parameters that carry the locales the user selected for a bulk update.
 */
public interface IMultipleSelectedLocalesParameters extends IBulkChangeParameters
{
	/**
	 * @return the GUIDs of the selected locales
	 */
	public NSArray<String> getLocaleIDs();
}
