// Stand-in for Project Wonder (er.extensions): the session base class, written from this project's callers.
package er.extensions.appserver;

import com.webobjects.appserver.WOSession;

public class ERXSession extends WOSession {

	private static final ThreadLocal<ERXSession> _current = new ThreadLocal<ERXSession>();

	public ERXSession() {
		super();
	}

	/** The session of the request being handled on this thread, or null. */
	public static ERXSession session() {
		return _current.get();
	}

	public void _awakeInContext(com.webobjects.appserver.WOContext context) {
		_current.set(this);
		super._awakeInContext(context);
	}

	public void _sleepInContext(com.webobjects.appserver.WOContext context) {
		try {
			super._sleepInContext(context);
		} finally {
			_current.remove();
		}
	}

	/** True when the request came from a page that is not the last one this session drew (the browser went back). */
	public boolean didBacktrack() {
		return _didBacktrack();
	}
}
