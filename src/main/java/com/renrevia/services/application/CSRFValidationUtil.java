package com.renrevia.services.application;

import java.net.URI;

import org.apache.log4j.Logger;

import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOSession;

/**
 * Checks posted requests for cross-site request forgery: a post of a session must come from a
 * page of this application, i.e. its Origin (or, without it, its Referer) must name the host the
 * request was sent to.
 */
public class CSRFValidationUtil {

	private static final Logger logger = Logger.getLogger(CSRFValidationUtil.class);

	public static final String CSRF_VALIDATION_ENABLED = "CSRF_VALIDATION_ENABLED";

	/** Whether the repository of the session wants its posts checked. */
	public static boolean isCSRFValidationEnabled(CVSession session) {
		String value = session.getConfigParameter(CSRF_VALIDATION_ENABLED);
		return value == null || !value.trim().equalsIgnoreCase("false");
	}

	/**
	 * True when the request names a page of another host as its origin.
	 */
	public static boolean isCSRFThreatDetected(WOSession session, WORequest request) {
		String origin = request.headerForKey("Origin");
		String source = origin;
		if (source == null || source.trim().length() == 0 || source.trim().equals("null")) {
			source = request.headerForKey("Referer");
		}
		if (source == null || source.trim().length() == 0) {
			return origin != null && origin.trim().equals("null");
		}
		String host = request.headerForKey("Host");
		if (host == null || host.trim().length() == 0) {
			return false;
		}
		try {
			URI uri = new URI(source.trim());
			String sourceHost = uri.getHost();
			if (sourceHost == null) {
				return true;
			}
			String sourceAuthority = uri.getPort() > 0 ? sourceHost + ":" + uri.getPort() : sourceHost;
			String expected = host.trim();
			boolean sameHost = sourceAuthority.equalsIgnoreCase(expected)
					|| (expected.indexOf(':') < 0 && sourceHost.equalsIgnoreCase(expected));
			if (!sameHost) {
				logger.warn("Session " + (session != null ? session.sessionID() : null) + ": post from " + source + " to host " + host);
			}
			return !sameHost;
		}
		catch (Exception e) {
			logger.warn("Unreadable origin of a post: " + source, e);
			return true;
		}
	}
}
