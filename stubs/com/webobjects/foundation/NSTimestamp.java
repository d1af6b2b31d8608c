// Stand-in for WebObjects Foundation: a point in time (a java.sql.Timestamp), written from this project's callers.
package com.webobjects.foundation;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NSTimestamp extends Timestamp {

	/** Now. */
	public NSTimestamp() {
		super(System.currentTimeMillis());
	}

	public NSTimestamp(long millis) {
		super(millis);
	}

	/** The instant millis; a timestamp is an instant, the zone does not change it. */
	public NSTimestamp(long millis, TimeZone zone) {
		super(millis);
	}

	public NSTimestamp(Date date) {
		super(date.getTime());
		if (date instanceof Timestamp) {
			setNanos(((Timestamp) date).getNanos());
		}
	}

	/** The given calendar date and time (month 1-12) in the given zone (the default zone when null). */
	public NSTimestamp(int year, int month, int day, int hour, int minute, int second, TimeZone zone) {
		super(millisFor(year, month, day, hour, minute, second, zone));
	}

	private static long millisFor(int year, int month, int day, int hour, int minute, int second, TimeZone zone) {
		GregorianCalendar c = new GregorianCalendar(zone == null ? TimeZone.getDefault() : zone);
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTimeInMillis();
	}

	/** This time moved by the given calendar units (in the default time zone); any of them may be negative. */
	public NSTimestamp timestampByAddingGregorianUnits(int years, int months, int days, int hours, int minutes, int seconds) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(getTime());
		c.add(Calendar.YEAR, years);
		c.add(Calendar.MONTH, months);
		c.add(Calendar.DAY_OF_MONTH, days);
		c.add(Calendar.HOUR_OF_DAY, hours);
		c.add(Calendar.MINUTE, minutes);
		c.add(Calendar.SECOND, seconds);
		return new NSTimestamp(c.getTimeInMillis());
	}

	/** NSComparator.OrderedAscending (-1) when this is earlier than the other, OrderedSame, or OrderedDescending. */
	public int compare(NSTimestamp other) {
		long a = getTime();
		long b = other.getTime();
		return a < b ? NSComparator.OrderedAscending : (a > b ? NSComparator.OrderedDescending : NSComparator.OrderedSame);
	}
}
