// Stand-in for WebObjects appserver: headers and content shared by requests and responses, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class WOMessage {

	/** Header names in lower case, each with its values. */
	protected NSMutableDictionary<String, NSMutableArray<String>> _headers = new NSMutableDictionary<String, NSMutableArray<String>>();
	protected StringBuilder _content = new StringBuilder();
	protected NSMutableArray<WOCookie> _cookies = new NSMutableArray<WOCookie>();
	protected NSDictionary _userInfo = NSDictionary.EmptyDictionary;
	protected Charset _contentEncoding = StandardCharsets.UTF_8;

	/** Escapes &lt; &gt; &amp; and &quot; so that the text shows as written inside HTML. */
	public static String stringByEscapingHTMLString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Escapes a value for use inside a double-quoted HTML attribute. */
	public static String stringByEscapingHTMLAttributeValue(String s) {
		String escaped = stringByEscapingHTMLString(s);
		return escaped == null ? null : escaped.replace("'", "&#39;").replace("\n", "&#10;").replace("\r", "&#13;");
	}

	/** Sets the header (replacing its values); note the WebObjects order: value first, then key. */
	public void setHeader(String value, String key) {
		NSMutableArray<String> values = new NSMutableArray<String>();
		if (value != null) {
			values.addObject(value);
		}
		_headers.setObjectForKey(values, key.toLowerCase());
	}

	public void setHeaders(NSArray<String> values, String key) {
		_headers.setObjectForKey(new NSMutableArray<String>(values), key.toLowerCase());
	}

	public String headerForKey(String key) {
		NSArray<String> values = _headers.objectForKey(key.toLowerCase());
		return values == null || values.count() == 0 ? null : values.objectAtIndex(0);
	}

	public NSArray<String> headersForKey(String key) {
		NSArray<String> values = _headers.objectForKey(key.toLowerCase());
		return values == null ? null : values.immutableClone();
	}

	public NSArray<String> headerKeys() {
		return _headers.allKeys();
	}

	protected void _setHeaders(Map<String, ? extends java.util.List<String>> headers) {
		if (headers != null) {
			for (Map.Entry<String, ? extends java.util.List<String>> e : headers.entrySet()) {
				setHeaders(new NSArray<String>(e.getValue()), e.getKey());
			}
		}
	}

	public String contentString() {
		return _content.toString();
	}

	/** The content as bytes in the content encoding. */
	public NSData content() {
		return new NSData(_content.toString().getBytes(_contentEncoding));
	}

	public void setContent(String content) {
		_content = new StringBuilder(content == null ? "" : content);
	}

	public void setContent(NSData content) {
		setContent(content == null ? "" : new String(content.bytes(), _contentEncoding));
	}

	public void appendContentString(String s) {
		if (s != null) {
			_content.append(s);
		}
	}

	public void appendContentHTMLString(String s) {
		appendContentString(stringByEscapingHTMLString(s));
	}

	public void appendContentHTMLAttributeValue(String s) {
		appendContentString(stringByEscapingHTMLAttributeValue(s));
	}

	public String contentEncoding() {
		return _contentEncoding.name();
	}

	/** Sets the character encoding of the content (a charset name, e.g. "ISO-8859-1"). */
	public void setContentEncoding(String encoding) {
		_contentEncoding = Charset.forName(encoding);
	}

	public NSDictionary userInfo() {
		return _userInfo;
	}

	public void setUserInfo(NSDictionary userInfo) {
		_userInfo = userInfo == null ? NSDictionary.EmptyDictionary : userInfo;
	}

	public NSArray<WOCookie> cookies() {
		return _cookies.immutableClone();
	}

	public void addCookie(WOCookie cookie) {
		_cookies.addObject(cookie);
	}

}
