package com.renrevia.model.delegate;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.LookupCode;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * The rules of the query editor's date restriction, on the lookup codes of the categories
 * QUERY_USAGE (NO_RESTRICTION, DATE_RESTRICTION), QUERY_DATE_OPTION (OLDER_THAN_X_DAYS: a number of
 * days back; SOLID_RANGE: a start and an end date; FLOAT_RANGE: a start and an end relative to
 * today, each a value and a unit) and QUERY_DATE_PARAMETER (the units DAYS, WEEKS, MONTHS, YEARS).
 */
public class QueryDelegate {

	public static final String NO_RESTRICTION = "NO_RESTRICTION";
	public static final String OLDER_THAN_X_DAYS = "OLDER_THAN_X_DAYS";
	public static final String SOLID_RANGE = "SOLID_RANGE";
	public static final String FLOAT_RANGE = "FLOAT_RANGE";

	private static boolean is(LookupCode code, String systemValue) {
		return code != null && systemValue.equals(code.systemValue());
	}

	public static LookupCode noRestrictionCode(EOEditingContext ec) throws CVDatabaseException {
		return LookupCode.lookupCodeForSystemValue(ec, "QUERY_USAGE", NO_RESTRICTION);
	}

	public static LookupCode usageValueLookupCodeForSystemValue(EOEditingContext ec, String systemValue) throws CVDatabaseException {
		return LookupCode.lookupCodeForSystemValue(ec, "QUERY_USAGE", systemValue);
	}

	public static LookupCode dateOptionLookupCodeForSystemValue(EOEditingContext ec, String systemValue) throws CVDatabaseException {
		return LookupCode.lookupCodeForSystemValue(ec, "QUERY_DATE_OPTION", systemValue);
	}

	public static LookupCode dateParamLookupCodeForSystemValue(EOEditingContext ec, String systemValue) throws CVDatabaseException {
		return LookupCode.lookupCodeForSystemValue(ec, "QUERY_DATE_PARAMETER", systemValue);
	}

	public static boolean isNoRestriction(LookupCode usage) {
		return is(usage, NO_RESTRICTION);
	}

	public static boolean isOlderThanXDaysDateOption(LookupCode option) {
		return is(option, OLDER_THAN_X_DAYS);
	}

	public static boolean isSolidRangeDateOption(LookupCode option) {
		return is(option, SOLID_RANGE);
	}

	public static boolean isFloatRangeDateOption(LookupCode option) {
		return is(option, FLOAT_RANGE);
	}

	/** The "older than" option asks for one number of days. */
	public static boolean showRangeValue(LookupCode option) {
		return isOlderThanXDaysDateOption(option);
	}

	/** The floating range asks for its start (value and unit). */
	public static boolean showRangeStart(LookupCode option) {
		return isFloatRangeDateOption(option);
	}

	/** The floating range asks for its end (value and unit). */
	public static boolean showRangeEnd(LookupCode option) {
		return isFloatRangeDateOption(option);
	}

	/** The fixed range asks for a start date. */
	public static boolean showStartDate(LookupCode option) {
		return isSolidRangeDateOption(option);
	}

	/** The fixed range asks for an end date. */
	public static boolean showEndDate(LookupCode option) {
		return isSolidRangeDateOption(option);
	}
}
