// Stand-in for WebObjects jspservlet: a context whose request came through the servlet adaptor, written from this project's callers.
package com.webobjects.jspservlet;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WOServletContext extends WOContext {

	public static final String HttpServletResponseKey = "HttpServletResponse";

	public WOServletContext(WORequest request) {
		super(request);
	}

	/** The servlet request the WORequest was made from (userInfo "HttpServletRequest"). */
	public HttpServletRequest httpServletRequest() {
		return (HttpServletRequest) request().userInfo().objectForKey(WORequest.HttpServletRequestKey);
	}

	/** The servlet response the answer will be written to (userInfo "HttpServletResponse"). */
	public HttpServletResponse httpServletResponse() {
		return (HttpServletResponse) request().userInfo().objectForKey(HttpServletResponseKey);
	}
}
