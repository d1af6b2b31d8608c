// Stand-in for WebObjects Foundation: formats and parses timestamps with %-patterns ("%m/%d/%Y"), written from this project's callers.
package com.webobjects.foundation;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Pattern: %Y year, %y two-digit year, %m month, %d day, %e day without padding, %b/%B month name,
 * %a/%A weekday name, %H hour 0-23, %I hour 1-12, %M minute, %S second, %F milliseconds, %p AM/PM,
 * %Z time zone name, %z zone offset, %j day of year, %% percent. Text in single quotes is literal.
 */
public class NSTimestampFormatter extends Format {

	public static final String DefaultPattern = "%Y-%m-%d %H:%M:%S %Z";

	private final String pattern;

	public NSTimestampFormatter() {
		this(DefaultPattern);
	}

	public NSTimestampFormatter(String pattern) {
		this.pattern = pattern == null ? DefaultPattern : pattern;
	}

	public StringBuffer format(Object object, StringBuffer toAppendTo, FieldPosition pos) {
		if (object == null) {
			return toAppendTo;
		}
		if (!(object instanceof Date)) {
			throw new IllegalArgumentException("NSTimestampFormatter cannot format " + object.getClass().getName());
		}
		return toAppendTo.append(javaFormat().format((Date) object));
	}

	/** Parses text in this pattern into an NSTimestamp. */
	public Object parseObject(String text, ParsePosition pos) {
		SimpleDateFormat f = javaFormat();
		f.setLenient(false);
		Date d = f.parse(text, pos);
		return d == null ? null : new NSTimestamp(d);
	}

	private SimpleDateFormat javaFormat() {
		SimpleDateFormat f = new SimpleDateFormat(javaPattern(pattern));
		f.setTimeZone(TimeZone.getDefault());
		return f;
	}

	static String javaPattern(String p) {
		StringBuilder out = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
				continue;
			}
			if (c == '%' && !quoted && i + 1 < p.length()) {
				char k = p.charAt(++i);
				String j;
				switch (k) {
				case 'Y': j = "yyyy"; break;
				case 'y': j = "yy"; break;
				case 'm': j = "MM"; break;
				case 'd': j = "dd"; break;
				case 'e': j = "d"; break;
				case 'b': j = "MMM"; break;
				case 'B': j = "MMMM"; break;
				case 'a': j = "EEE"; break;
				case 'A': j = "EEEE"; break;
				case 'H': j = "HH"; break;
				case 'I': j = "hh"; break;
				case 'M': j = "mm"; break;
				case 'S': j = "ss"; break;
				case 'F': j = "SSS"; break;
				case 'p': j = "a"; break;
				case 'Z': j = "z"; break;
				case 'z': j = "Z"; break;
				case 'j': j = "DDD"; break;
				default: j = null; literal.append(k == '%' ? "%" : "%" + k); break;
				}
				if (j != null) {
					flush(out, literal);
					out.append(j);
				}
				continue;
			}
			literal.append(c);
		}
		flush(out, literal);
		return out.toString();
	}

	private static void flush(StringBuilder out, StringBuilder literal) {
		if (literal.length() > 0) {
			out.append('\'').append(literal.toString().replace("'", "''")).append('\'');
			literal.setLength(0);
		}
	}
}
