package com.renrevia.services.batchjobs;

import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;

/**
 * Builds and reads the Quartz cron expressions of the schedules the batch job page offers: daily,
 * weekly on one day, first or last day of the month, and first or last given weekday of the
 * month. Days of the week are numbered as in Quartz: 1 is Sunday, 7 is Saturday.
 * A Quartz cron expression has the fields: seconds minutes hours day-of-month month day-of-week.
 */
public class CronExpressionHelper
{
	private final String seconds;
	private final String minutes;
	private final String hours;
	private final String dayOfMonth;
	private final String dayOfWeek;

	/**
	 * @param cronExpression an expression with at least six fields
	 * @throws IllegalArgumentException if the expression does not have the fields of a schedule
	 *             with a fixed time of day
	 */
	public CronExpressionHelper(String cronExpression)
	{
		if (cronExpression == null)
			throw new IllegalArgumentException("Cron expression is null");
		String[] fields = cronExpression.trim().split("\\s+");
		if (fields.length < 6)
			throw new IllegalArgumentException("Not a cron expression: '" + cronExpression + "'");
		seconds = fields[0];
		minutes = fields[1];
		hours = fields[2];
		dayOfMonth = fields[3];
		dayOfWeek = fields[5];
		if (!isNumber(seconds) || !isNumber(minutes) || !isNumber(hours))
			throw new IllegalArgumentException("Cron expression has no fixed time of day: '" + cronExpression + "'");
	}

	private static boolean isNumber(String field)
	{
		return field.matches("\\d+");
	}

	private static String time(int hour, int min, int sec)
	{
		return sec + " " + min + " " + hour + " ";
	}

	/** Every day at the given time. */
	public static String createExpressionForDaily(int hour, int min, int sec)
	{
		return time(hour, min, sec) + "* * ?";
	}

	/** Every week on the given day (1 = Sunday ... 7 = Saturday) at the given time. */
	public static String createExpressionForWeekly(int hour, int min, int sec, int dayOfWeek)
	{
		return time(hour, min, sec) + "? * " + dayOfWeek;
	}

	/** The first day of every month at the given time. */
	public static String createExpressionForFirstDayOfMonth(int hour, int min, int sec)
	{
		return time(hour, min, sec) + "1 * ?";
	}

	/** The last day of every month at the given time. */
	public static String createExpressionForLastDayOfMonth(int hour, int min, int sec)
	{
		return time(hour, min, sec) + "L * ?";
	}

	/**
	 * The first (or last) given weekday of every month at the given time, e.g. the first Monday.
	 */
	public static String createExpressionForMonthly(int hour, int min, int sec, boolean first, int dayOfWeek)
	{
		return time(hour, min, sec) + "? * " + dayOfWeek + (first ? "#1" : "L");
	}

	/**
	 * @return today at the time of day of the expression
	 */
	public NSTimestamp getFireTime()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
		cal.set(Calendar.MINUTE, Integer.parseInt(minutes));
		cal.set(Calendar.SECOND, Integer.parseInt(seconds));
		cal.set(Calendar.MILLISECOND, 0);
		return new NSTimestamp(cal.getTimeInMillis());
	}

	public boolean isCronExpressionDaily()
	{
		return "*".equals(dayOfMonth) && "?".equals(dayOfWeek);
	}

	public boolean isCronExpressionWeekly()
	{
		return "?".equals(dayOfMonth) && dayOfWeek.matches("[1-7]");
	}

	public boolean isCronExpressionFirstOfMonth()
	{
		return "1".equals(dayOfMonth) && "?".equals(dayOfWeek);
	}

	public boolean isCronExpressionLastOfMonth()
	{
		return "L".equals(dayOfMonth) && "?".equals(dayOfWeek);
	}

	public boolean isCronExpressionMonthly()
	{
		return isCronExpressionFirstOfMonth() || isCronExpressionLastOfMonth()
				|| ("?".equals(dayOfMonth) && dayOfWeek.matches("[1-7](#1|L)"));
	}

	/**
	 * @return true for a monthly expression on the first given weekday of the month
	 */
	public boolean isFirstOccurenceInMonthCronExpression()
	{
		return dayOfWeek.endsWith("#1");
	}

	/**
	 * @return the weekday of a monthly "first/last weekday" expression, or null for other kinds
	 */
	public Integer getSpecifiedDayOfMonthlyCronExpression()
	{
		if ("?".equals(dayOfMonth) && dayOfWeek.matches("[1-7](#1|L)"))
			return Integer.valueOf(dayOfWeek.substring(0, 1));
		return null;
	}

	/**
	 * @return the weekday of a weekly expression, or null for other kinds
	 */
	public Integer getSpecifiedDayOfWeeklyCronExpression()
	{
		if (isCronExpressionWeekly())
			return Integer.valueOf(dayOfWeek);
		return null;
	}
}
