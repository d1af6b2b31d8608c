// Stand-in for WebObjects appserver: the object that runs a direct action (/wa/<name>), written from this project's callers.
package com.webobjects.appserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A direct action "name" is the public method nameAction() of a subclass, returning the next page or response. */
public class WODirectAction {

	private final WORequest _request;
	private final WOContext _context;

	public WODirectAction(WORequest request) {
		_request = request;
		WOContext current = WOContext._currentContext();
		_context = current != null && current.request() == request ? current : WOApplication.application().createContextForRequest(request);
	}

	public WORequest request() {
		return _request;
	}

	public WOContext context() {
		return _context;
	}

	/** The request's session, made when there is none. */
	public WOSession session() {
		return _context.session();
	}

	/** The request's session if it still exists, else null (no session is made). */
	public WOSession existingSession() {
		if (_context.hasSession()) {
			return _context.session();
		}
		String id = _request.sessionID();
		return id == null ? null : WOApplication.application().restoreSessionWithID(id, _context);
	}

	public WOComponent pageWithName(String name) {
		return WOApplication.application().pageWithName(name, _context);
	}

	public <T extends WOComponent> T pageWithName(Class<T> componentClass) {
		return (T) WOApplication.application().pageWithName(componentClass.getName(), _context);
	}

	/** The application's first page, Main. */
	public WOActionResults defaultAction() {
		return pageWithName("Main");
	}

	/** Runs the method &lt;actionName&gt;Action(). */
	public WOActionResults performActionNamed(String actionName) {
		Method method;
		try {
			method = getClass().getMethod(actionName + "Action");
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(getClass().getName() + " has no direct action " + actionName + "Action()");
		}
		try {
			return (WOActionResults) method.invoke(this);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
