// Stand-in for WebObjects appserver: an HTTP cookie, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSTimestamp;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class WOCookie {

	private String _name;
	private String _value;
	private String _path;
	private String _domain;
	private NSTimestamp _expires;
	private int _timeOut = -1;
	private boolean _isSecure;
	private boolean _isHttpOnly;

	public WOCookie(String name, String value) {
		this(name, value, null, null, -1, false, false);
	}

	/** timeout in seconds; -1 keeps the cookie for the browser session only. */
	public WOCookie(String name, String value, String path, String domain, int timeout, boolean isSecure, boolean isHttpOnly) {
		_name = name;
		_value = value;
		_path = path;
		_domain = domain;
		_timeOut = timeout;
		_isSecure = isSecure;
		_isHttpOnly = isHttpOnly;
	}

	public String name() {
		return _name;
	}

	public String value() {
		return _value;
	}

	/** A null date makes it a session cookie. */
	public void setExpires(NSTimestamp expires) {
		_expires = expires;
	}

	/** The value of a Set-Cookie header for this cookie. */
	public String headerString() {
		StringBuilder sb = new StringBuilder();
		sb.append(_name).append('=').append(_value == null ? "" : _value);
		if (_path != null) {
			sb.append("; path=").append(_path);
		}
		if (_domain != null) {
			sb.append("; domain=").append(_domain);
		}
		if (_timeOut >= 0) {
			sb.append("; Max-Age=").append(_timeOut);
		}
		if (_expires != null) {
			SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			sb.append("; expires=").append(f.format(_expires));
		}
		if (_isSecure) {
			sb.append("; secure");
		}
		if (_isHttpOnly) {
			sb.append("; HttpOnly");
		}
		return sb.toString();
	}

	public String toString() {
		return headerString();
	}
}
