// Stand-in for WebObjects appserver: a user's session with its values and page cache, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * One user's session. It is kept by the session store (in the servlet session); it caches the last
 * pages it drew by context id, so that links and forms on them can be answered.
 */
public class WOSession {

	private static final Logger logger = Logger.getLogger(WOSession.class);

	public static final String SessionDidCreateNotification = "SessionDidCreateNotification";
	public static final String SessionDidRestoreNotification = "SessionDidRestoreNotification";

	/** The id and context a new session takes while its constructor runs (set by WOApplication). */
	static final ThreadLocal<Object[]> _pendingSession = new ThreadLocal<Object[]>();

	private String _sessionID;
	private WOContext _context;
	private final NSMutableDictionary<String, Object> _objects = new NSMutableDictionary<String, Object>();
	private final LinkedHashMap<String, WOComponent> _pageCache = new LinkedHashMap<String, WOComponent>() {
		protected boolean removeEldestEntry(Map.Entry<String, WOComponent> eldest) {
			return size() > WOApplication.application().pageCacheSize();
		}
	};
	private final NSMutableArray<String> _statistics = new NSMutableArray<String>();
	private int _contextCounter;
	private String _lastSavedContextID;
	private boolean _backtracked;
	private boolean _terminating;
	private double _timeOut;
	private EOEditingContext _defaultEditingContext;
	private final transient ReentrantLock _lock = new ReentrantLock();

	public WOSession() {
		Object[] pending = _pendingSession.get();
		if (pending != null) {
			_sessionID = (String) pending[0];
			_context = (WOContext) pending[1];
		}
		_timeOut = WOApplication.application().sessionTimeOut().doubleValue();
	}

	public String sessionID() {
		return _sessionID;
	}

	public void _setSessionID(String sessionID) {
		_sessionID = sessionID;
	}

	public WOApplication application() {
		return WOApplication.application();
	}

	/** The context of the transaction the session is handling now. */
	public WOContext context() {
		return _context;
	}

	/** Called by the application when a request of this session starts. */
	public void _awakeInContext(WOContext context) {
		_context = context;
		String requestContextID = context._requestContextID();
		_backtracked = requestContextID != null && !requestContextID.equals(_lastSavedContextID);
		awake();
	}

	/** Called by the application when the request of this session has been answered. */
	public void _sleepInContext(WOContext context) {
		sleep();
	}

	/** Hook: the session starts handling a request. */
	public void awake() {
		if (logger.isDebugEnabled()) {
			logger.debug("awake " + this + " in " + _context);
		}
	}

	/** Hook: the session has handled its request. */
	public void sleep() {
		if (logger.isDebugEnabled()) {
			logger.debug("sleep " + this);
		}
	}

	/** True when the request came from a page that is not the last one this session drew (the browser went back). */
	protected boolean _didBacktrack() {
		return _backtracked;
	}

	/** Lets one request of this session at a time run. */
	void _lock() {
		_lock.lock();
		_lockedByThread.get().add(this);
	}

	void _unlock() {
		while (_lock.isHeldByCurrentThread()) {
			_lock.unlock();
		}
		_lockedByThread.get().remove(this);
	}

	/** The sessions the current thread holds. */
	private static final ThreadLocal<java.util.Set<WOSession>> _lockedByThread = ThreadLocal.withInitial(java.util.HashSet::new);

	/** Gives back the sessions a request still holds, e.g. one whose page was drawn outside the request handlers. */
	public static void _unlockSessionsOfThread() {
		for (WOSession session : new java.util.ArrayList<WOSession>(_lockedByThread.get())) {
			session._unlock();
		}
	}

	String _nextContextID() {
		return Integer.toString(++_contextCounter);
	}

	// ---- values ----

	public Object objectForKey(String key) {
		return _objects.objectForKey(key);
	}

	public void setObjectForKey(Object value, String key) {
		if (value == null) {
			_objects.removeObjectForKey(key);
		} else {
			_objects.setObjectForKey(value, key);
		}
	}

	public void removeObjectForKey(String key) {
		_objects.removeObjectForKey(key);
	}

	/** The editing context of this session's enterprise objects, made on first use. */
	public EOEditingContext defaultEditingContext() {
		if (_defaultEditingContext == null) {
			_defaultEditingContext = new EOEditingContext();
		}
		return _defaultEditingContext;
	}

	// ---- lifetime ----

	/** Seconds without a request after which the session ends. */
	public double timeOut() {
		return _timeOut;
	}

	public void setTimeOut(double seconds) {
		_timeOut = seconds;
	}

	/** Ends the session once the current request is answered. */
	public void terminate() {
		_terminating = true;
	}

	public boolean isTerminating() {
		return _terminating;
	}

	// ---- page cache ----

	/** Keeps the page drawn in the current context, so that its links and forms can be answered. */
	public void savePage(WOComponent page) {
		String contextID = _context.contextID();
		synchronized (_pageCache) {
			_pageCache.put(contextID, page);
		}
		_lastSavedContextID = contextID;
		_statistics.addObject(page.name());
		if (_statistics.count() > 100) {
			_statistics.removeObjectAtIndex(0);
		}
	}

	/** The page drawn in the given context, or null when it has left the cache. */
	public WOComponent restorePageForContextID(String contextID) {
		synchronized (_pageCache) {
			return _pageCache.get(contextID);
		}
	}

	/** The names of the (last 100) pages this session has drawn, in order. */
	public NSArray<String> statistics() {
		return _statistics.immutableClone();
	}

	public String toString() {
		return "<" + getClass().getName() + " " + _sessionID + ">";
	}
}
