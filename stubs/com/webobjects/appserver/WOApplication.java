// Stand-in for WebObjects appserver: the application, which dispatches requests and makes pages and sessions, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.jspservlet.WOServletContext;
import com.webobjects.jspservlet.WOServletSessionStore;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The one application object. The servlet adaptor (com.webobjects.jspservlet.WOServletAdaptor)
 * creates it and hands it each request through dispatchRequest. Its Session and DirectAction classes
 * are the classes of those names in the application class's package; components are found by their
 * simple class names (see WOComponentIndex); templates are the resources templates/&lt;Name&gt;.html.
 */
public class WOApplication {

	private static final Logger logger = Logger.getLogger(WOApplication.class);

	public static final String ApplicationDidDispatchRequestNotification = "ApplicationDidDispatchRequestNotification";

	private static WOApplication _application;
	private static boolean _wasMainInvoked;

	private final NSMutableDictionary<String, WORequestHandler> _requestHandlers = new NSMutableDictionary<String, WORequestHandler>();
	private WORequestHandler _defaultRequestHandler;
	private WOSessionStore _sessionStore = new WOServletSessionStore();
	private final WOResourceManager _resourceManager = new WOResourceManager();
	private final WOStatisticsStore _statisticsStore = new WOStatisticsStore();
	private final WOComponentIndex _componentIndex;
	private final Map<Class, WOElement> _templates = new ConcurrentHashMap<Class, WOElement>();
	private boolean _allowsConcurrentRequestHandling;
	private boolean _cachingEnabled = !"false".equalsIgnoreCase(System.getProperty("WOCachingEnabled"));
	private Number _sessionTimeOut = Integer.getInteger("WOSessionTimeOut", 3600);
	private int _pageCacheSize = Integer.getInteger("WOPageCacheSize", 30);
	private String _adaptor;
	private boolean _terminating;

	public WOApplication() {
		_application = this;
		_componentIndex = new WOComponentIndex(getClass());
		WODirectActionRequestHandler directActions = new WODirectActionRequestHandler();
		registerRequestHandler(new WOComponentRequestHandler(), componentRequestHandlerKey());
		registerRequestHandler(directActions, directActionRequestHandlerKey());
		_defaultRequestHandler = directActions;
	}

	public static WOApplication application() {
		return _application;
	}

	/**
	 * The built-in HTTP server of WebObjects is not part of this stand-in: the application runs in a
	 * servlet container through WOServletAdaptor (mvn jetty:run), so this reports that and exits.
	 */
	public static void main(String[] argv, Class applicationClass) {
		_wasMainInvoked = true;
		logger.error(applicationClass.getName() + " runs in a servlet container through " + "com.webobjects.jspservlet.WOServletAdaptor"
				+ " (see WEB-INF/web.xml; start it with mvn jetty:run); it has no HTTP server of its own.");
		System.exit(1);
	}

	/** False when the application runs in a servlet container. */
	public boolean wasMainInvoked() {
		return _wasMainInvoked;
	}

	public String name() {
		return getClass().getSimpleName();
	}

	private String _directConnectURL;

	/** The URL at which this instance is reached directly: scheme, host, port and context path of the servlet. */
	public String directConnectURL() {
		return _directConnectURL;
	}

	public void _setDirectConnectURL(String url) {
		_directConnectURL = url;
	}

	// ---- request dispatch ----

	/** Answers a request with the handler for its URL, and posts ApplicationDidDispatchRequestNotification with the response. */
	public WOResponse dispatchRequest(WORequest request) {
		WOResponse response = handlerForRequest(request).handleRequest(request);
		NSNotificationCenter.defaultCenter().postNotification(ApplicationDidDispatchRequestNotification, response);
		return response;
	}

	public WORequestHandler handlerForRequest(WORequest request) {
		String key = request.requestHandlerKey();
		WORequestHandler handler = key == null ? null : requestHandlerForKey(key);
		return handler != null ? handler : defaultRequestHandler();
	}

	public WORequestHandler requestHandlerForKey(String key) {
		return _requestHandlers.objectForKey(key);
	}

	public void registerRequestHandler(WORequestHandler handler, String key) {
		_requestHandlers.setObjectForKey(handler, key);
	}

	public WORequestHandler defaultRequestHandler() {
		return _defaultRequestHandler;
	}

	public String componentRequestHandlerKey() {
		return "wo";
	}

	public String directActionRequestHandlerKey() {
		return "wa";
	}

	/** A WOServletContext when the request came through the servlet adaptor, else a WOContext. */
	public WOContext createContextForRequest(WORequest request) {
		return request._servletRequest() != null ? new WOServletContext(request) : new WOContext(request);
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		if (request.hasFormValues()) {
			context.page().takeValuesFromRequest(request, context);
		}
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		return context.page().invokeAction(request, context);
	}

	/** The response for what an action returned: a component is drawn as the new page. */
	WOResponse _responseForResults(WOActionResults result, WOContext context) {
		if (result == null) {
			return context.response();
		}
		if (result instanceof WOComponent) {
			// a page made in an earlier request takes this request's context before it is drawn
			context._awakeComponent((WOComponent) result);
		}
		long start = System.currentTimeMillis();
		WOResponse response = result.generateResponse();
		if (result instanceof WOComponent) {
			_statisticsStore._recordPage(((WOComponent) result).name(), System.currentTimeMillis() - start);
		}
		if (response != context.response()) {
			for (WOCookie cookie : context.response().cookies()) {
				response.addCookie(cookie);
			}
		}
		return response;
	}

	/** Caches the page drawn, puts the components and the session to sleep and stores the session. */
	void _endTransaction(WOContext context) {
		WOSession session = context._session();
		try {
			if (session != null && context._wasPageRendered() && context.page() != null) {
				session.savePage(context.page());
			}
			context._sleepAll();
			if (session != null) {
				saveSessionForContext(context);
			}
		} finally {
			if (session != null) {
				session._unlock();
			}
		}
	}

	// ---- errors ----

	/** The page shown for an exception an action or page raised: status 500 with the exception's text. */
	public WOResponse handleException(Exception exception, WOContext context) {
		logger.error("Exception while handling " + (context == null ? "a request" : context.request()), exception);
		WOResponse response = new WOResponse();
		response.setStatus(500);
		response.setHeader("text/html; charset=UTF-8", "content-type");
		response.appendContentString("<html><head><title>Error</title></head><body><h1>Error</h1><pre>");
		response.appendContentHTMLString(String.valueOf(exception));
		response.appendContentString("</pre></body></html>");
		return response;
	}

	/** The page shown when a component action's session has ended: a link back to the start. */
	public WOResponse handleSessionRestorationErrorInContext(WOContext context) {
		return _restartResponse(context, "Your session has ended.");
	}

	/** The page shown when a component action's page has left the page cache: a link back to the start. */
	public WOResponse handlePageRestorationErrorInContext(WOContext context) {
		return _restartResponse(context, "This page is no longer available.");
	}

	private WOResponse _restartResponse(WOContext context, String message) {
		WOResponse response = new WOResponse();
		response.setHeader("text/html; charset=UTF-8", "content-type");
		response.appendContentString("<html><body><p>" + WOMessage.stringByEscapingHTMLString(message) + "</p><p><a href=\"");
		response.appendContentHTMLAttributeValue(context.request().applicationURLPrefix() + "/");
		response.appendContentString("\">Start again</a></p></body></html>");
		return response;
	}

	// ---- pages ----

	/** A new page: the component class of that simple (or full) name (no name: "Main"), made in the context and awake in it. */
	public WOComponent pageWithName(String name, WOContext context) {
		WOComponent page = _instantiateComponent(name == null ? "Main" : name, context);
		context._awakeComponent(page);
		return page;
	}

	WOComponent _instantiateComponent(String name, WOContext context) {
		Class c = _componentIndex.componentClassNamed(name);
		if (c == null) {
			throw new WOPageNotFoundException("No component named " + name);
		}
		try {
			Constructor constructor = c.getConstructor(WOContext.class);
			return (WOComponent) constructor.newInstance(context);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException("Cannot make " + name, t);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make component " + c.getName() + ": it needs a public constructor (WOContext)", e);
		}
	}

	/** The parsed template of a component class: templates/&lt;SimpleName&gt;.html, or that of its nearest superclass having one. */
	WOElement _templateForComponentClass(Class componentClass) {
		WOElement template = _cachingEnabled ? _templates.get(componentClass) : null;
		if (template == null) {
			for (Class c = componentClass; c != null && c != WOComponent.class; c = c.getSuperclass()) {
				String resource = "templates/" + c.getSimpleName() + ".html";
				try (InputStream in = c.getClassLoader().getResourceAsStream(resource)) {
					if (in != null) {
						template = WOTemplateParser.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), resource);
						break;
					}
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read " + resource, e);
				}
			}
			if (template == null) {
				throw new IllegalStateException("No template templates/" + componentClass.getSimpleName() + ".html for component "
						+ componentClass.getName());
			}
			_templates.put(componentClass, template);
		}
		return template;
	}

	public boolean isCachingEnabled() {
		return _cachingEnabled;
	}

	public int pageCacheSize() {
		return _pageCacheSize;
	}

	// ---- sessions ----

	public WOSessionStore sessionStore() {
		return _sessionStore;
	}

	public Number sessionTimeOut() {
		return _sessionTimeOut;
	}

	/** The application's Session class (Session in its package), else WOSession. */
	protected Class _sessionClass() {
		String name = getClass().getPackage() == null ? "Session" : getClass().getPackage().getName() + ".Session";
		try {
			return Class.forName(name, true, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			return WOSession.class;
		}
	}

	/** A new session for the request, stored in the session store. */
	public WOSession createSessionForRequest(WORequest request) {
		String id = _sessionStore._sessionIDForNewSession(request);
		Object[] pending = WOSession._pendingSession.get();
		WOSession._pendingSession.set(new Object[] { id, pending == null ? null : pending[1] });
		try {
			WOSession session = (WOSession) _sessionClass().getConstructor().newInstance();
			session._setSessionID(id);
			_sessionStore._registerNewSession(session, request);
			_statisticsStore._sessionCreated();
			return session;
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException("Cannot make the session", t);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make the session", e);
		} finally {
			WOSession._pendingSession.remove();
		}
	}

	/** The stored session with that id, woken in the context (posts SessionDidRestoreNotification), or null. */
	public WOSession restoreSessionWithID(String sessionID, WOContext context) {
		WOSession session = _sessionStore.restoreSessionWithID(sessionID, context.request());
		if (session != null && context._session() != session) {
			session._lock();
			context._setSession(session);
			session._awakeInContext(context);
			NSNotificationCenter.defaultCenter().postNotification(WOSession.SessionDidRestoreNotification, session);
		}
		return session;
	}

	/** Gives the context its session: the request's one when it still exists, else a new one (posts SessionDidCreateNotification). */
	void _initializeSessionInContext(WOContext context) {
		String id = context.request().sessionID();
		if (id != null && restoreSessionWithID(id, context) != null) {
			return;
		}
		WOSession._pendingSession.set(new Object[] { null, context });
		WOSession session;
		try {
			session = createSessionForRequest(context.request());
		} finally {
			WOSession._pendingSession.remove();
		}
		session._lock();
		context._setSession(session);
		session._awakeInContext(context);
		NSNotificationCenter.defaultCenter().postNotification(WOSession.SessionDidCreateNotification, session);
	}

	public void saveSessionForContext(WOContext context) {
		_sessionStore.saveSessionForContext(context);
	}

	// ---- direct actions ----

	/** The application's DirectAction class (DirectAction in its package), else WODirectAction. */
	WODirectAction _directActionNamed(String className, WORequest request) throws ReflectiveOperationException {
		Class c = null;
		if (className != null) {
			c = _componentIndex.classNamed(className);
		}
		if (c == null) {
			String name = getClass().getPackage() == null ? "DirectAction" : getClass().getPackage().getName() + ".DirectAction";
			try {
				c = Class.forName(name, true, getClass().getClassLoader());
			} catch (ClassNotFoundException e) {
				c = WODirectAction.class;
			}
		}
		return (WODirectAction) c.getConstructor(WORequest.class).newInstance(request);
	}

	// ---- settings and facts ----

	public boolean allowsConcurrentRequestHandling() {
		return _allowsConcurrentRequestHandling;
	}

	public void setAllowsConcurrentRequestHandling(boolean allows) {
		_allowsConcurrentRequestHandling = allows;
	}

	/** When false the adaptor lets one request at a time in. */
	public boolean isConcurrentRequestHandlingEnabled() {
		return _allowsConcurrentRequestHandling;
	}

	/** No licence limits the instances of this stand-in. */
	public boolean licensingAllowsMultipleInstances() {
		return true;
	}

	/** No licence limits the threads of this stand-in. */
	public boolean licensingAllowsMultipleThreads() {
		return true;
	}

	/** The worker threads are the servlet container's; these are the WOWorkerThreadCountMin/Max settings. */
	public int workerThreadCountMin() {
		return Integer.getInteger("WOWorkerThreadCountMin", 16);
	}

	public int workerThreadCountMax() {
		return Integer.getInteger("WOWorkerThreadCountMax", 256);
	}

	/** The class name of the adaptor the requests come through. */
	public String adaptor() {
		return _adaptor;
	}

	public NSArray<String> adaptors() {
		return _adaptor == null ? NSArray.EmptyArray : new NSArray<String>(_adaptor);
	}

	public void _setAdaptor(String adaptorClassName) {
		_adaptor = adaptorClassName;
	}

	public WOResourceManager resourceManager() {
		return _resourceManager;
	}

	public WOStatisticsStore statisticsStore() {
		return _statisticsStore;
	}

	/** Ends the application: the adaptor stops passing requests to it. */
	public void terminate() {
		_terminating = true;
		logger.info("Application " + name() + " terminates");
	}

	public boolean isTerminating() {
		return _terminating;
	}
}
