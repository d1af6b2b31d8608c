package com.renrevia.foundation.utilities;

import javax.servlet.http.HttpServletRequest;

import com.webobjects.appserver.WORequest;

/**
 * Facts about a request that depend on how it reached the application.
 */
public class IQRequestUtil {

	private IQRequestUtil() {
	}

	/**
	 * True when the browser used HTTPS: the servlet request is secure, or a proxy in front says so
	 * (X-Forwarded-Proto: https).
	 */
	public static boolean isRequestSecure(WORequest request) {
		String forwarded = request.headerForKey("x-forwarded-proto");
		if (forwarded != null) {
			return forwarded.trim().equalsIgnoreCase("https");
		}
		Object servletRequest = request.userInfo() == null ? null : request.userInfo().get("HttpServletRequest");
		return servletRequest instanceof HttpServletRequest && ((HttpServletRequest) servletRequest).isSecure();
	}
}
