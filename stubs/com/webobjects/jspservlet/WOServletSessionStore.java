// Stand-in for WebObjects jspservlet: keeps each WOSession in its servlet HttpSession, written from this project's callers.
package com.webobjects.jspservlet;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOSession;
import com.webobjects.appserver.WOSessionStore;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;

/**
 * The WOSession lives in the HttpSession under SessionKey and has its id. When the servlet session
 * times out (or is invalidated), the WOSession is terminated; a WOSession that terminates during a
 * request invalidates its servlet session at the end of that request.
 */
public class WOServletSessionStore extends WOSessionStore {

	private static final Logger logger = Logger.getLogger(WOServletSessionStore.class);

	public static final String SessionKey = "com.webobjects.appserver.WOSession";

	/** Holds the session in the HttpSession and hears when the HttpSession lets it go. */
	private static final class Holder implements HttpSessionBindingListener {
		final WOSession session;

		Holder(WOSession session) {
			this.session = session;
		}

		public void valueBound(HttpSessionBindingEvent event) {
			if (logger.isDebugEnabled()) {
				logger.debug("Session " + session.sessionID() + " stored");
			}
		}

		public void valueUnbound(HttpSessionBindingEvent event) {
			try {
				if (!session.isTerminating()) {
					session.terminate();
				}
			} catch (Throwable t) {
				logger.error("Terminating session " + session.sessionID(), t);
			} finally {
				WOApplication.application().statisticsStore()._sessionTerminated(session);
			}
		}
	}

	/** The WOSession kept in that servlet session, or null. */
	public static WOSession woSessionFromHttpSession(HttpSession httpSession) {
		if (httpSession == null) {
			return null;
		}
		try {
			Object holder = httpSession.getAttribute(SessionKey);
			return holder instanceof Holder ? ((Holder) holder).session : null;
		} catch (IllegalStateException invalidated) {
			return null;
		}
	}

	private static HttpServletRequest _servletRequest(WORequest request) {
		HttpServletRequest r = request._servletRequest();
		if (r == null) {
			throw new IllegalStateException("WOServletSessionStore needs a request that came through WOServletAdaptor");
		}
		return r;
	}

	public WOSession restoreSessionWithID(String sessionID, WORequest request) {
		HttpSession httpSession = _servletRequest(request).getSession(false);
		if (httpSession == null || !httpSession.getId().equals(sessionID)) {
			return null;
		}
		return woSessionFromHttpSession(httpSession);
	}

	public String _sessionIDForNewSession(WORequest request) {
		return _servletRequest(request).getSession(true).getId();
	}

	public void _registerNewSession(WOSession session, WORequest request) {
		HttpSession httpSession = _servletRequest(request).getSession(true);
		httpSession.setAttribute(SessionKey, new Holder(session));
		httpSession.setMaxInactiveInterval((int) session.timeOut());
	}

	public void saveSessionForContext(WOContext context) {
		WOSession session = context.hasSession() ? context.session() : null;
		if (session == null) {
			return;
		}
		HttpSession httpSession = _servletRequest(context.request()).getSession(false);
		if (httpSession == null) {
			return;
		}
		try {
			if (session.isTerminating()) {
				httpSession.invalidate();
			} else {
				httpSession.setMaxInactiveInterval((int) session.timeOut());
			}
		} catch (IllegalStateException alreadyInvalidated) {
			logger.debug("Session " + session.sessionID() + " was already invalidated");
		}
	}
}
