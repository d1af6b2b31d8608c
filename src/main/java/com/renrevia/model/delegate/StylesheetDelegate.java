package com.renrevia.model.delegate;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The kinds of stylesheets: the STYLESHEET_TYPE lookup codes (those whose system value starts with
 * SYSTEM are for super users only) and the STYLESHEET_SUPERTYPE codes.
 */
public class StylesheetDelegate {

	public static NSArray allStylesheetCodes(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		return LookupCode.codesForCategory(ec, "STYLESHEET_TYPE", true);
	}

	public static NSArray nonSystemStylesheetCodes(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		NSArray all = allStylesheetCodes(ec, locale);
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < all.count(); i++) {
			LookupCode code = (LookupCode) all.objectAtIndex(i);
			if (code.systemValue() == null || !code.systemValue().startsWith("SYSTEM"))
				result.addObject(code);
		}
		return result;
	}

	/** The super type of stylesheets that render documents of any schema. */
	public static LookupCode heterogeneousStylesheetSuperTypeCode(EOEditingContext ec) throws CVDatabaseException {
		return LookupCode.lookupCodeForSystemValue(ec, "STYLESHEET_SUPERTYPE", "HETEROGENEOUS");
	}
}
