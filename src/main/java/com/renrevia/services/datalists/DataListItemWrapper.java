package com.renrevia.services.datalists;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.DataListItem;
import com.renrevia.model.Locale;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Collections;
import java.util.Comparator;

/**
 * One row of a static data list as the item edit page shows it: the item's name (display string)
 * and value in one locale, its place in the list and whether it is the list's default. A row
 * added on the page has no DataListItem until it is saved.
 */
public class DataListItemWrapper
{
	private final DataListItem dataListItem;
	private String displayString = null;
	private String value = null;
	private boolean isDefault = false;
	private int intSortOrder = 0;

	/**
	 * @param item the item, or null for a new row
	 * @param locale the locale whose name and value are shown
	 */
	public DataListItemWrapper(DataListItem item, Locale locale)
	{
		this.dataListItem = item;
		if (item != null)
		{
			displayString = item.name(locale);
			value = item.value(locale);
			Object flag = item.storedValueForKey("isDefaultValue");
			isDefault = flag != null && AbstractEO.yes().equalsIgnoreCase(flag.toString().trim());
			Integer order = (Integer) item.storedValueForKey("sortOrder");
			intSortOrder = (order == null) ? 0 : order.intValue();
		}
	}

	/** The item, or null for a row not saved yet. */
	public DataListItem dataListItem()
	{
		return dataListItem;
	}

	public String displayString()
	{
		return displayString;
	}

	public void setDisplayString(String value)
	{
		displayString = value;
	}

	public String value()
	{
		return value;
	}

	public void setValue(String newValue)
	{
		value = newValue;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setIsDefault(boolean value)
	{
		isDefault = value;
	}

	public int intSortOrder()
	{
		return intSortOrder;
	}

	public void setIntSortOrder(int value)
	{
		intSortOrder = value;
	}

	/**
	 * The wrappers sorted by their sort order, as a new mutable array.
	 * 
	 * @param ascending smallest sort order first
	 */
	public static NSMutableArray orderArray(NSMutableArray wrappers, final boolean ascending)
	{
		NSMutableArray result = new NSMutableArray();
		if (wrappers != null)
		{
			result.addObjectsFromArray(wrappers);
			Collections.sort(result, new Comparator<Object>()
			{
				public int compare(Object a, Object b)
				{
					int difference = ((DataListItemWrapper) a).intSortOrder() - ((DataListItemWrapper) b).intSortOrder();
					return ascending ? difference : -difference;
				}
			});
		}
		return result;
	}

	public String toString()
	{
		return "DataListItemWrapper[" + (dataListItem == null ? "new" : dataListItem.guid()) + ", " + displayString + "=" + value + ", order "
				+ intSortOrder + "]";
	}
}
