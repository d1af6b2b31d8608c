// Stand-in for WebObjects jspservlet: the servlet that passes HTTP requests to the application, written from this project's callers.
package com.webobjects.jspservlet;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOCookie;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Mapped to "/" in web.xml. At start it creates the application class named by the init parameter
 * (or context parameter) WOApplicationClass. Each request for the root URL or a request handler key
 * of the application (wo, wa, ...) becomes a WORequest (with the servlet request and response in
 * its userInfo under "HttpServletRequest" and "HttpServletResponse"), goes through
 * WOApplication.dispatchRequest, and the WOResponse is written back. Other URLs (style sheets,
 * images, scripts) go to the container's "default" servlet.
 */
public class WOServletAdaptor extends HttpServlet {

	private static final Logger logger = Logger.getLogger(WOServletAdaptor.class);

	public static final String ApplicationClassKey = "WOApplicationClass";

	private WOApplication _application;

	public void init() throws ServletException {
		String className = getInitParameter(ApplicationClassKey);
		if (className == null) {
			className = getServletContext().getInitParameter(ApplicationClassKey);
		}
		if (className == null) {
			throw new ServletException("The init parameter " + ApplicationClassKey + " names no application class");
		}
		try {
			Class appClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			_application = (WOApplication) appClass.getConstructor().newInstance();
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new ServletException("The application " + className + " failed to start", e.getTargetException());
		} catch (ReflectiveOperationException e) {
			throw new ServletException("Cannot create the application " + className, e);
		}
		_application._setAdaptor(getClass().getName());
		logger.info("Application " + _application.name() + " started");
	}

	public void destroy() {
		if (_application != null && !_application.isTerminating()) {
			_application.terminate();
		}
	}

	WOApplication application() {
		return _application;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getRequestURI().substring(request.getContextPath().length());
		if (_application.directConnectURL() == null) {
			_application._setDirectConnectURL(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath());
		}
		String key = path.startsWith("/") ? path.substring(1) : path;
		int slash = key.indexOf('/');
		key = slash < 0 ? key : key.substring(0, slash);
		if (key.length() > 0 && _application.requestHandlerForKey(key) == null) {
			RequestDispatcher files = getServletContext().getNamedDispatcher("default");
			if (files == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				files.forward(request, response);
			}
			return;
		}
		if (_application.isTerminating()) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The application has terminated");
			return;
		}
		WORequest woRequest = _woRequest(request, response);
		WOResponse woResponse;
		try {
			if (_application.isConcurrentRequestHandlingEnabled()) {
				woResponse = _application.dispatchRequest(woRequest);
			} else {
				synchronized (_application) {
					woResponse = _application.dispatchRequest(woRequest);
				}
			}
		} finally {
			com.webobjects.appserver.WOSession._unlockSessionsOfThread();
		}
		_write(woResponse, response);
	}

	/** The WORequest for a servlet request; its body (unless multipart, which the container parses) is its content. */
	static WORequest _woRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		for (String name : Collections.list(request.getHeaderNames())) {
			headers.put(name, Collections.list(request.getHeaders(name)));
		}
		String uri = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
		String type = request.getContentType() == null ? "" : request.getContentType().toLowerCase();
		NSData content = null;
		if (!type.startsWith("multipart/form-data")) {
			content = new NSData(_read(request.getInputStream()));
		}
		Map<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put(WORequest.HttpServletRequestKey, request);
		userInfo.put(WOServletContext.HttpServletResponseKey, response);
		return new WORequest(request.getMethod(), uri, request.getProtocol(), headers, content, userInfo);
	}

	private static byte[] _read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}

	/** Writes status, headers, cookies and content; the content length is the content's. */
	static void _write(WOResponse woResponse, HttpServletResponse response) throws IOException {
		if (response.isCommitted()) {
			return;
		}
		response.setStatus(woResponse.status());
		for (String key : woResponse.headerKeys()) {
			if (key.equals("content-length")) {
				continue;
			}
			NSArray<String> values = woResponse.headersForKey(key);
			for (int i = 0; i < values.count(); i++) {
				if (i == 0) {
					response.setHeader(key, values.objectAtIndex(i));
				} else {
					response.addHeader(key, values.objectAtIndex(i));
				}
			}
		}
		if (woResponse.headerForKey("content-type") == null) {
			response.setContentType("text/html; charset=" + woResponse.contentEncoding());
		}
		for (WOCookie cookie : woResponse.cookies()) {
			response.addHeader("Set-Cookie", cookie.headerString());
		}
		byte[] bytes = woResponse.content().bytes();
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
	}
}
