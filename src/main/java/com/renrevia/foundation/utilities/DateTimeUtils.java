package com.renrevia.foundation.utilities;

import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

/**
 * Date and time helpers. A format is either a WebObjects pattern ("%m/%d/%Y %H:%M", recognised by
 * its '%') or a java.text.SimpleDateFormat pattern ("MM/dd/yyyy").
 */
public class DateTimeUtils {

	private static final Logger logger = Logger.getLogger(DateTimeUtils.class);

	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	private DateTimeUtils() {
	}

	private static Format formatterFor(String pattern) {
		if (pattern.indexOf('%') >= 0) {
			return new NSTimestampFormatter(pattern);
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return format;
	}

	/** The date written with the pattern; "" for no date; CVDataFormatException for an unusable pattern. */
	public static String formatDate(NSTimestamp date, String pattern) throws CVDataFormatException {
		if (date == null) {
			return "";
		}
		try {
			return formatterFor(pattern).format(date);
		}
		catch (RuntimeException e) {
			throw new CVDataFormatException("Cannot format " + date + " with the format " + pattern, e);
		}
	}

	/** The date written with the pattern, or null for no date or an unusable pattern (logged). */
	public static String formatNullableTimeStamp(NSTimestamp date, String pattern) {
		if (date == null) {
			return null;
		}
		try {
			return formatDate(date, pattern);
		}
		catch (CVDataFormatException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/** The text read with the first of the patterns that reads all of it. */
	public static NSTimestamp formatDate(String text, NSArray patterns) throws CVDataFormatException {
		if (text != null && patterns != null) {
			for (Enumeration e = patterns.objectEnumerator(); e.hasMoreElements();) {
				NSTimestamp date = parse(text.trim(), (String) e.nextElement());
				if (date != null) {
					return date;
				}
			}
		}
		throw new CVDataFormatException("Date '" + text + "' does not match the formats " + patterns);
	}

	/** The text read with the pattern; CVDataFormatException when it does not match. */
	public static NSTimestamp formatDateThrowException(String text, String pattern) throws CVDataFormatException {
		NSTimestamp date = text == null || pattern == null ? null : parse(text.trim(), pattern.trim());
		if (date == null) {
			throw new CVDataFormatException("Date '" + text + "' does not match the format " + pattern);
		}
		return date;
	}

	private static NSTimestamp parse(String text, String pattern) {
		Format format = formatterFor(pattern);
		ParsePosition position = new ParsePosition(0);
		Object value;
		try {
			value = format.parseObject(text, position);
		}
		catch (RuntimeException e) {
			return null;
		}
		if (value == null || position.getIndex() != text.length()) {
			return null;
		}
		if (value instanceof NSTimestamp) {
			return (NSTimestamp) value;
		}
		return new NSTimestamp(((Date) value).getTime());
	}

	public static boolean isSameDay(Date first, Date second) {
		if (first == null || second == null) {
			return false;
		}
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isToday(NSTimestamp date) {
		return isSameDay(date, new Date());
	}

	public static boolean isYesterday(NSTimestamp date) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return isSameDay(date, yesterday.getTime());
	}

	/** A span of milliseconds as days, hours, minutes and seconds (years and months stay 0). */
	public static Duration toDuration(long millis) {
		boolean positive = millis >= 0;
		long rest = Math.abs(millis);
		int days = (int) (rest / MILLIS_PER_DAY);
		rest = rest % MILLIS_PER_DAY;
		int hours = (int) (rest / (60L * 60 * 1000));
		rest = rest % (60L * 60 * 1000);
		int minutes = (int) (rest / (60L * 1000));
		int seconds = (int) ((rest % (60L * 1000)) / 1000);
		try {
			return DatatypeFactory.newInstance().newDuration(positive, 0, 0, days, hours, minutes, seconds);
		}
		catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
