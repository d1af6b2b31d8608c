// Stand-in for WebObjects appserver: an HTTP request with its form values and cookies, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.log4j.Logger;

/**
 * The request's form values come from the query string and a url-encoded body; when the body was
 * not handed over (already read by the container), from the parameters and parts of the servlet
 * request kept in userInfo() under "HttpServletRequest".
 */
public class WORequest extends WOMessage {

	private static final Logger logger = Logger.getLogger(WORequest.class);

	public static final String HttpServletRequestKey = "HttpServletRequest";

	private final String _method;
	private final String _uri;
	private final String _httpVersion;
	private final NSData _body;
	private NSMutableDictionary<String, NSMutableArray<Object>> _formValues;
	private String _applicationURLPrefix;

	public WORequest(String method, String uri, String httpVersion, Map<String, ? extends List<String>> headers, NSData content,
			Map userInfo) {
		_method = method;
		_uri = uri;
		_httpVersion = httpVersion;
		_body = content;
		_setHeaders(headers);
		setUserInfo(userInfo == null ? null : new NSDictionary(userInfo));
		if (content != null) {
			setContent(content);
		}
		String cookieHeader = headerForKey("cookie");
		if (cookieHeader != null) {
			for (String pair : cookieHeader.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					addCookie(new WOCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
				}
			}
		}
	}

	/** The body as the browser sent it. */
	public NSData content() {
		return _body != null ? _body : super.content();
	}

	public String method() {
		return _method;
	}

	/** The request URI with its query string, as the browser sent it. */
	public String uri() {
		return _uri;
	}

	/** The servlet request this request was made from, or null outside a servlet container. */
	public HttpServletRequest _servletRequest() {
		Object o = userInfo().objectForKey(HttpServletRequestKey);
		return o instanceof HttpServletRequest ? (HttpServletRequest) o : null;
	}

	/** The path part of the URI below which the application's URLs lie (the servlet context path). */
	public String applicationURLPrefix() {
		if (_applicationURLPrefix == null) {
			// read while the servlet request is live: a page may keep this request after the container recycled it
			HttpServletRequest r = _servletRequest();
			String contextPath = r == null ? null : r.getContextPath();
			_applicationURLPrefix = contextPath == null ? "" : contextPath;
		}
		return _applicationURLPrefix;
	}

	/** The path below the application prefix, without query string and leading slash. */
	private String _applicationPath() {
		String path = _uri;
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		String prefix = applicationURLPrefix();
		if (prefix.length() > 0 && path.startsWith(prefix)) {
			path = path.substring(prefix.length());
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	/** The first path element below the prefix: "wo" for component actions, "wa" for direct actions, or null. */
	public String requestHandlerKey() {
		String path = _applicationPath();
		if (path.length() == 0) {
			return null;
		}
		int slash = path.indexOf('/');
		return slash < 0 ? path : path.substring(0, slash);
	}

	/** The rest of the path after the request handler key ("2.0.1.3" for a component action). */
	public String requestHandlerPath() {
		String path = _applicationPath();
		int slash = path.indexOf('/');
		return slash < 0 ? "" : path.substring(slash + 1);
	}

	public String queryString() {
		int q = _uri.indexOf('?');
		return q < 0 ? null : _uri.substring(q + 1);
	}

	/** The id of the session the request belongs to: the servlet session's id, or a "wosid" form value or cookie. */
	public String sessionID() {
		HttpServletRequest r = _servletRequest();
		if (r != null) {
			HttpSession s = r.getSession(false);
			return s == null ? null : s.getId();
		}
		String id = stringFormValueForKey("wosid");
		return id != null ? id : cookieValueForKey("wosid");
	}

	public String _remoteAddress() {
		HttpServletRequest r = _servletRequest();
		return r == null ? null : r.getRemoteAddr();
	}

	public InetAddress _originatingAddress() {
		String address = _remoteAddress();
		try {
			return address == null ? null : InetAddress.getByName(address);
		} catch (java.net.UnknownHostException e) {
			return null;
		}
	}

	public long _contentLengthHeader() {
		String length = headerForKey("content-length");
		return length == null ? (_body == null ? 0 : _body.length()) : Long.parseLong(length.trim());
	}

	public boolean isMultipartFormData() {
		String type = headerForKey("content-type");
		return type != null && type.toLowerCase().startsWith("multipart/form-data");
	}

	// ---- form values ----

	private synchronized NSMutableDictionary<String, NSMutableArray<Object>> _formValues() {
		if (_formValues == null) {
			_formValues = new NSMutableDictionary<String, NSMutableArray<Object>>();
			HttpServletRequest r = _servletRequest();
			String type = headerForKey("content-type");
			boolean urlEncodedBody = _body != null && _body.length() > 0 && type != null
					&& type.toLowerCase().startsWith("application/x-www-form-urlencoded");
			if (r == null || urlEncodedBody) {
				_parseURLEncoded(queryString());
				if (urlEncodedBody) {
					_parseURLEncoded(contentString());
				}
			} else {
				for (Map.Entry<String, String[]> e : r.getParameterMap().entrySet()) {
					for (String v : e.getValue()) {
						_addFormValue(e.getKey(), v);
					}
				}
				if (isMultipartFormData()) {
					_addParts(r);
				}
			}
		}
		return _formValues;
	}

	private void _addFormValue(String key, Object value) {
		NSMutableArray<Object> values = _formValues.objectForKey(key);
		if (values == null) {
			values = new NSMutableArray<Object>();
			_formValues.setObjectForKey(values, key);
		}
		values.addObject(value);
	}

	/** Uploaded files become NSData under the field name, with "name.filename" and "name.mimetype" beside them. */
	private void _addParts(HttpServletRequest r) {
		try {
			for (Part part : r.getParts()) {
				String fileName = part.getSubmittedFileName();
				if (fileName == null) {
					if (!_formValues.containsKey(part.getName())) {
						_addFormValue(part.getName(), new String(_read(part.getInputStream()), _contentEncoding));
					}
					continue;
				}
				_addFormValue(part.getName(), new NSData(_read(part.getInputStream())));
				_addFormValue(part.getName() + ".filename", fileName);
				if (part.getContentType() != null) {
					_addFormValue(part.getName() + ".mimetype", part.getContentType());
				}
			}
		} catch (Exception e) {
			logger.error("Could not read the multipart request " + _uri, e);
		}
	}

	private static byte[] _read(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void _parseURLEncoded(String s) {
		if (s == null || s.length() == 0) {
			return;
		}
		try {
			for (String pair : s.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), contentEncoding());
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), contentEncoding());
				_addFormValue(key, value);
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public NSDictionary<String, NSArray<Object>> formValues() {
		NSMutableDictionary<String, NSArray<Object>> copy = new NSMutableDictionary<String, NSArray<Object>>();
		for (Map.Entry<String, NSMutableArray<Object>> e : _formValues().entrySet()) {
			copy.setObjectForKey(e.getValue().immutableClone(), e.getKey());
		}
		return copy;
	}

	public NSArray<Object> formValuesForKey(String key) {
		NSMutableArray<Object> values = _formValues().objectForKey(key);
		return values == null ? null : values.immutableClone();
	}

	public Object formValueForKey(String key) {
		NSMutableArray<Object> values = _formValues().objectForKey(key);
		return values == null || values.count() == 0 ? null : values.objectAtIndex(0);
	}

	public String stringFormValueForKey(String key) {
		Object value = formValueForKey(key);
		return value == null ? null : value.toString();
	}

	public boolean hasFormValues() {
		return _formValues().count() > 0;
	}

	// ---- cookies ----

	public NSArray<String> cookieValuesForKey(String key) {
		NSMutableArray<String> values = new NSMutableArray<String>();
		for (WOCookie c : _cookies) {
			if (c.name().equals(key)) {
				values.addObject(c.value());
			}
		}
		return values;
	}

	public String cookieValueForKey(String key) {
		NSArray<String> values = cookieValuesForKey(key);
		return values.count() == 0 ? null : values.objectAtIndex(0);
	}

	public String toString() {
		return "<WORequest " + _method + " " + _uri + " " + _httpVersion + ">";
	}
}
