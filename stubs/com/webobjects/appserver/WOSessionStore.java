// Stand-in for WebObjects appserver: where sessions are kept between requests, written from this project's callers.
package com.webobjects.appserver;

public abstract class WOSessionStore {

	/** The kept session with that id for the request, or null. */
	public abstract WOSession restoreSessionWithID(String sessionID, WORequest request);

	/** Keeps the context's session for the next request, or drops it when it is terminating. */
	public abstract void saveSessionForContext(WOContext context);

	/** The id a new session of this request gets. */
	public abstract String _sessionIDForNewSession(WORequest request);

	/** Keeps a session that has just been made. */
	public abstract void _registerNewSession(WOSession session, WORequest request);
}
