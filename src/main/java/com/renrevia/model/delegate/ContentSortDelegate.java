package com.renrevia.model.delegate;

import com.renrevia.model.LookupCode;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

/**
 * Orders document versions (ContentText) for the search results, by a sort field and a direction
 * (a SORT_TYPE lookup code, ASCENDING or DESCENDING). The sort field is either a SEARCH_SORT lookup
 * code or one of the numeric ids of the search results page: 1 workflow step, 2 version, 4
 * document id, 5 last modified by, 6 master identifier, 7 start date, 8 end date, 9 date added, 10
 * date modified, 11 event start date, 12 event end date. Other ids give no ordering.
 */
public class ContentSortDelegate {

	private static String[] keysForId(int id) {
		switch (id) {
		case 1:
			return new String[] { "workflowStep.sortOrder" };
		case 2:
			return new String[] { "majorVersion", "minorVersion" };
		case 4:
			return new String[] { "documentID" };
		case 5:
			return new String[] { "userName" };
		case 6:
			return new String[] { "indexMasterIdentifiers" };
		case 7:
			return new String[] { "displayStartDate" };
		case 8:
			return new String[] { "displayEndDate" };
		case 9:
			return new String[] { "createDate" };
		case 10:
			return new String[] { "dateAdded" };
		case 11:
			return new String[] { "eventStartDate" };
		case 12:
			return new String[] { "eventEndDate" };
		default:
			return new String[0];
		}
	}

	/** The numeric id of a SEARCH_SORT code (0 for an unknown one). */
	private static int idForCode(LookupCode sortCode) {
		String value = sortCode == null ? null : sortCode.systemValue();
		if (value == null)
			return 0;
		String[] codes = { "SEARCH_SORT_WORKFLOW", "SEARCH_SORT_VERSION", null, "SEARCH_SORT_DOCUMENTID", "SEARCH_SORT_LAST_MODIFIED_BY",
				"SEARCH_SORT_MASTER_IDENTIFIER", "SEARCH_SORT_START_DATE", "SEARCH_SORT_END_DATE", "SEARCH_SORT_DATE_ADDED", "SEARCH_SORT_DATE_MODIFIED",
				"SEARCH_SORT_EVENT_START_DATE", "SEARCH_SORT_EVENT_END_DATE" };
		for (int i = 0; i < codes.length; i++) {
			if (value.equals(codes[i]))
				return i + 1;
		}
		return 0;
	}

	private static boolean ascending(LookupCode sortTypeCode) {
		return sortTypeCode == null || !"DESCENDING".equals(sortTypeCode.systemValue());
	}

	public static NSArray eoSortOrderingsForNonCodes(int id, LookupCode sortTypeCode) {
		NSSelector direction = ascending(sortTypeCode) ? EOSortOrdering.CompareAscending : EOSortOrdering.CompareDescending;
		String[] keys = keysForId(id);
		NSMutableArray orderings = new NSMutableArray();
		for (int i = 0; i < keys.length; i++)
			orderings.addObject(EOSortOrdering.sortOrderingWithKey(keys[i], direction));
		return orderings;
	}

	public static NSArray eoSortOrderingsForCodes(LookupCode sortCode, LookupCode sortTypeCode) {
		return eoSortOrderingsForNonCodes(idForCode(sortCode), sortTypeCode);
	}

	public static NSArray orderArray(NSArray contentTexts, LookupCode sortCode, LookupCode sortTypeCode) {
		return orderArray(contentTexts, idForCode(sortCode), sortTypeCode);
	}

	public static NSArray orderArray(NSArray contentTexts, int id, LookupCode sortTypeCode) {
		if (contentTexts == null)
			return null;
		NSArray orderings = eoSortOrderingsForNonCodes(id, sortTypeCode);
		return orderings.count() == 0 ? contentTexts : EOSortOrdering.sortedArrayUsingKeyOrderArray(contentTexts, orderings);
	}
}
