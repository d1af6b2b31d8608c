package com.renrevia.services.batchjobs;

/**
 * The actions a bulk update can perform on the selected content records. The number of an action
 * (its ordinal) is what a BulkUpdateRequest stores as its request type.
 */
public enum BulkUpdateAction
{
	DELETE,
	PUBLISH,
	UNPUBLISH,
	TRANSLATE,
	CHANGEOWNER,
	CHANGESTARTDATE,
	CHANGEENDDATE,
	CHANGECATEGORIES,
	CHANGEVIEWS;

	/**
	 * @return the number stored for this action in a BulkUpdateRequest
	 */
	public Integer ord()
	{
		return Integer.valueOf(ordinal());
	}

	/**
	 * @return the action stored under the given number
	 */
	public static BulkUpdateAction getEnum(int ord)
	{
		BulkUpdateAction[] actions = values();
		if (ord < 0 || ord >= actions.length)
			throw new IllegalArgumentException("No bulk update action with number " + ord);
		return actions[ord];
	}

	/**
	 * @return the key of the UI text naming this action, e.g. BULKUPDATE_ACTION_PUBLISH
	 */
	public String getLocalizedResourceKey()
	{
		return "BULKUPDATE_ACTION_" + name();
	}
}
