// Stand-in for WebObjects appserver: the state of one request-response transaction, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSDictionary;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Holds the request, the response, the session and the page of one transaction, and the element id of
 * the dynamic element being handled ("0.3.1": its position in the page's template tree). Component
 * action URLs are &lt;prefix&gt;/wo/&lt;contextID&gt;.&lt;elementID&gt;; the context id names the page in the
 * session's page cache.
 */
public class WOContext {

	private final WORequest _request;
	private final WOResponse _response = new WOResponse();
	private WOSession _session;
	private WOComponent _page;
	private WOComponent _currentComponent;
	private String _contextID;
	private final ArrayList<String> _elementID = new ArrayList<String>();
	private boolean _inForm;
	private boolean _formSubmitted;
	private boolean _actionInvoked;
	private boolean _pageRendered;
	private final ArrayList<WOComponent> _awakeComponents = new ArrayList<WOComponent>();

	/** The context of the direct action being run on this thread (WODirectAction's constructor takes it). */
	private static final ThreadLocal<WOContext> _currentContext = new ThreadLocal<WOContext>();

	public WOContext(WORequest request) {
		_request = request;
	}

	static WOContext _currentContext() {
		return _currentContext.get();
	}

	static void _setCurrentContext(WOContext context) {
		if (context == null) {
			_currentContext.remove();
		} else {
			_currentContext.set(context);
		}
	}

	public WORequest request() {
		return _request;
	}

	/** The response of this transaction; cookies and headers set on it during an action reach the browser. */
	public WOResponse response() {
		return _response;
	}

	/** The session, restored or created on first use. */
	public WOSession session() {
		if (_session == null) {
			WOApplication.application()._initializeSessionInContext(this);
		}
		return _session;
	}

	public boolean hasSession() {
		return _session != null;
	}

	public WOSession _session() {
		return _session;
	}

	public void _setSession(WOSession session) {
		_session = session;
		_contextID = null;
	}

	/** The top-level component being handled or drawn. */
	public WOComponent page() {
		return _page;
	}

	public void _setPage(WOComponent page) {
		_page = page;
	}

	/** The component whose template is being handled. */
	public WOComponent component() {
		return _currentComponent;
	}

	public void _setCurrentComponent(WOComponent component) {
		_currentComponent = component;
	}

	/** This transaction's id in its session; the page drawn now is cached under it. */
	public String contextID() {
		if (_contextID == null) {
			_contextID = session()._nextContextID();
		}
		return _contextID;
	}

	/** The id of the page the request came from (a component action's URL names it), or null. */
	public String _requestContextID() {
		String path = _componentActionPath();
		if (path == null) {
			return null;
		}
		int dot = path.indexOf('.');
		return dot < 0 ? path : path.substring(0, dot);
	}

	/** The element id that the request's URL names: the link or form that was used. */
	public String senderID() {
		String path = _componentActionPath();
		if (path == null) {
			return null;
		}
		int dot = path.indexOf('.');
		return dot < 0 ? "" : path.substring(dot + 1);
	}

	private String _componentActionPath() {
		if (_request == null || !WOApplication.application().componentRequestHandlerKey().equals(_request.requestHandlerKey())) {
			return null;
		}
		String path = _request.requestHandlerPath();
		return path.length() == 0 ? null : path;
	}

	/** Wakes the component for this transaction once: it takes this context and its awake() runs. */
	void _awakeComponent(WOComponent component) {
		for (WOComponent c : _awakeComponents) {
			if (c == component) {
				return;
			}
		}
		_awakeComponents.add(component);
		component._awakeInContext(this);
	}

	/** Puts every component woken in this transaction, and the session, to sleep. */
	void _sleepAll() {
		try {
			for (WOComponent c : _awakeComponents) {
				c.sleep();
			}
		} finally {
			_awakeComponents.clear();
			if (_session != null) {
				_session._sleepInContext(this);
			}
		}
	}

	// ---- element ids ----

	public String elementID() {
		return String.join(".", _elementID);
	}

	public void appendZeroElementIDComponent() {
		_elementID.add("0");
	}

	public void incrementLastElementIDComponent() {
		int last = _elementID.size() - 1;
		_elementID.set(last, Integer.toString(Integer.parseInt(_elementID.get(last)) + 1));
	}

	public void deleteLastElementIDComponent() {
		_elementID.remove(_elementID.size() - 1);
	}

	/** Saves the element id and starts from the root, for handling a page; give the result to _restoreElementID. */
	ArrayList<String> _resetElementID() {
		ArrayList<String> saved = new ArrayList<String>(_elementID);
		_elementID.clear();
		return saved;
	}

	void _restoreElementID(ArrayList<String> saved) {
		_elementID.clear();
		_elementID.addAll(saved);
	}

	// ---- forms ----

	public boolean isInForm() {
		return _inForm;
	}

	public void setInForm(boolean inForm) {
		_inForm = inForm;
	}

	/** True while the form that the request submitted is being handled. */
	public boolean _wasFormSubmitted() {
		return _formSubmitted;
	}

	public void _setFormSubmitted(boolean submitted) {
		_formSubmitted = submitted;
	}

	/** True once the element that the request named has run its action (even if it returned null). */
	public boolean _wasActionInvoked() {
		return _actionInvoked;
	}

	public void _setActionInvoked(boolean invoked) {
		_actionInvoked = invoked;
	}

	/** True once a page has been drawn in this transaction; the session then caches page(). */
	public boolean _wasPageRendered() {
		return _pageRendered;
	}

	void _setPageRendered(boolean rendered) {
		_pageRendered = rendered;
	}

	// ---- URLs ----

	/** The URL that brings the browser back to the element being drawn. */
	public String componentActionURL() {
		return _request.applicationURLPrefix() + "/" + WOApplication.application().componentRequestHandlerKey() + "/" + contextID() + "."
				+ elementID();
	}

	public String directActionURLForActionNamed(String actionName, NSDictionary queryDictionary) {
		return urlWithRequestHandlerKey(WOApplication.application().directActionRequestHandlerKey(), actionName,
				queryString(queryDictionary));
	}

	public String urlWithRequestHandlerKey(String key, String path, String queryString) {
		StringBuilder sb = new StringBuilder(_request.applicationURLPrefix());
		sb.append('/').append(key);
		if (path != null && path.length() > 0) {
			sb.append('/').append(path);
		}
		if (queryString != null && queryString.length() > 0) {
			sb.append('?').append(queryString);
		}
		return sb.toString();
	}

	static String queryString(Map<?, ?> values) {
		if (values == null || values.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<?, ?> e : values.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=');
				sb.append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public String toString() {
		return "<" + getClass().getSimpleName() + " " + _contextID + " " + _request + ">";
	}
}
