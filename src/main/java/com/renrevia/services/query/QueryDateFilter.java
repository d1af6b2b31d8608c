package com.renrevia.services.query;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.delegate.QueryDelegate;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * The date restriction of a document query, as the query editor sets it and the query XML keeps
 * it (element dateFilter, one attribute per value). The usage (QUERY_USAGE) says whether dates are
 * restricted; the range key (QUERY_DATE_OPTION) says how: OLDER_THAN_X_DAYS (rangeValue days back
 * from today), SOLID_RANGE (startDate to endDate, written in dateFormat) or FLOAT_RANGE (from
 * today plus or minus rangeStart rangeStartUnits to today plus or minus rangeEnd rangeEndUnits,
 * units DAYS, WEEKS, MONTHS or YEARS). An event query ("Y") restricts the event start date of the
 * documents, any other query their publish date. The filter type ("fixed" for a solid range,
 * "variable" otherwise) is kept for the XML.
 */
public class QueryDateFilter
{
	private String usageValue = null;
	private String filterType = null;
	private String eventQuery = null;
	private String dateFormat = null;
	private String rangeKey = null;
	private String rangeValue = null;
	private String startDate = null;
	private String endDate = null;
	private String rangeStart = null;
	private String rangeStartQual = null;
	private String rangeStartUnits = null;
	private String rangeEnd = null;
	private String rangeEndQual = null;
	private String rangeEndUnits = null;

	/** Clears every value: no restriction. */
	public void resetFilter()
	{
		usageValue = null;
		filterType = null;
		eventQuery = null;
		dateFormat = null;
		rangeKey = null;
		rangeValue = null;
		startDate = null;
		endDate = null;
		rangeStart = null;
		rangeStartQual = null;
		rangeStartUnits = null;
		rangeEnd = null;
		rangeEndQual = null;
		rangeEndUnits = null;
	}

	public String usageValue()
	{
		return usageValue;
	}

	public void setUsageValue(String value)
	{
		usageValue = value;
	}

	public String filterType()
	{
		return filterType;
	}

	public void setFilterType(String value)
	{
		filterType = value;
	}

	public String eventQuery()
	{
		return eventQuery;
	}

	public void setEventQuery(String value)
	{
		eventQuery = value;
	}

	public String dateFormat()
	{
		return dateFormat;
	}

	public void setDateFormat(String value)
	{
		dateFormat = value;
	}

	public String rangeKey()
	{
		return rangeKey;
	}

	public void setRangeKey(String value)
	{
		rangeKey = value;
	}

	public String rangeValue()
	{
		return rangeValue;
	}

	public void setRangeValue(String value)
	{
		rangeValue = value;
	}

	public String startDate()
	{
		return startDate;
	}

	public void setStartDate(String value)
	{
		startDate = value;
	}

	public String endDate()
	{
		return endDate;
	}

	public void setEndDate(String value)
	{
		endDate = value;
	}

	public String rangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(String value)
	{
		rangeStart = value;
	}

	public String rangeStartQual()
	{
		return rangeStartQual;
	}

	public void setRangeStartQual(String value)
	{
		rangeStartQual = value;
	}

	public String rangeStartUnits()
	{
		return rangeStartUnits;
	}

	public String rangeEnd()
	{
		return rangeEnd;
	}

	public void setRangeEnd(String value)
	{
		rangeEnd = value;
	}

	public String rangeEndQual()
	{
		return rangeEndQual;
	}

	public void setRangeEndQual(String value)
	{
		rangeEndQual = value;
	}

	public String rangeEndUnits()
	{
		return rangeEndUnits;
	}

	public void setRangeStartUnits(String value)
	{
		rangeStartUnits = value;
	}

	public void setRangeEndUnits(String value)
	{
		rangeEndUnits = value;
	}

	/** True when the filter restricts dates at all. */
	public boolean isRestricted()
	{
		return usageValue != null && !QueryDelegate.NO_RESTRICTION.equals(usageValue) && rangeKey != null;
	}

	/** The attribute of the published documents the restriction applies to. */
	public String dateKey()
	{
		return AbstractEO.yes().equalsIgnoreCase(eventQuery) ? "eventStartDate" : "publishDate";
	}

	/**
	 * True when the date lies in the restricted range (always when the filter does not restrict);
	 * a document without the date is outside any range.
	 */
	public boolean includesDate(Date date) throws ParseException
	{
		if (!isRestricted())
		{
			return true;
		}
		if (date == null)
		{
			return false;
		}
		Date today = startOfToday();
		if (QueryDelegate.OLDER_THAN_X_DAYS.equals(rangeKey))
		{
			return date.before(shift(today, QueryDateRestrictions.qualifierMinusKey(), rangeValue, "DAYS"));
		}
		Date from = null;
		Date to = null;
		if (QueryDelegate.SOLID_RANGE.equals(rangeKey))
		{
			NSTimestampFormatter formatter = (dateFormat != null) ? new NSTimestampFormatter(dateFormat) : new NSTimestampFormatter();
			from = isBlank(startDate) ? null : (Date) formatter.parseObject(startDate.trim());
			// the end date counts as a whole day
			to = isBlank(endDate) ? null : shift((Date) formatter.parseObject(endDate.trim()), QueryDateRestrictions.qualifierPlusKey(), "1", "DAYS");
		}
		else if (QueryDelegate.FLOAT_RANGE.equals(rangeKey))
		{
			from = isBlank(rangeStart) ? null : shift(today, rangeStartQual, rangeStart, rangeStartUnits);
			to = isBlank(rangeEnd) ? null : shift(shift(today, rangeEndQual, rangeEnd, rangeEndUnits), QueryDateRestrictions.qualifierPlusKey(), "1", "DAYS");
		}
		return (from == null || !date.before(from)) && (to == null || date.before(to));
	}

	private static boolean isBlank(String value)
	{
		return value == null || value.trim().length() == 0;
	}

	private static Date startOfToday()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/** The date moved by amount units forwards (plus) or backwards (minus). */
	private static Date shift(Date date, String direction, String amount, String units)
	{
		int count = Integer.parseInt(amount.trim());
		if (QueryDateRestrictions.qualifierMinusKey().equals(direction))
		{
			count = -count;
		}
		int field = Calendar.DAY_OF_MONTH;
		if ("WEEKS".equalsIgnoreCase(units))
		{
			field = Calendar.WEEK_OF_YEAR;
		}
		else if ("MONTHS".equalsIgnoreCase(units))
		{
			field = Calendar.MONTH;
		}
		else if ("YEARS".equalsIgnoreCase(units))
		{
			field = Calendar.YEAR;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, count);
		return new NSTimestamp(calendar.getTime());
	}
}
