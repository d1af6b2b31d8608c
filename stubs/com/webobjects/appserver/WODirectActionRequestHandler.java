// Stand-in for WebObjects appserver: answers direct actions (<prefix>/wa/<name> and the application's root URL), written from this project's callers.
package com.webobjects.appserver;

/**
 * /wa/name runs nameAction() of the application's DirectAction class; /wa/Class/name runs it on the
 * WODirectAction subclass Class; any other URL (the root) runs defaultAction(). An existing session
 * is restored, none is made unless the action asks for it.
 */
public class WODirectActionRequestHandler extends WORequestHandler {

	public WOResponse handleRequest(WORequest request) {
		WOApplication app = WOApplication.application();
		WOContext context = app.createContextForRequest(request);
		try {
			String sessionID = request.sessionID();
			if (sessionID != null) {
				app.restoreSessionWithID(sessionID, context);
			}
			String className = null;
			String actionName = "default";
			if (app.directActionRequestHandlerKey().equals(request.requestHandlerKey())) {
				String path = request.requestHandlerPath();
				int slash = path.indexOf('/');
				if (slash > 0) {
					className = path.substring(0, slash);
					path = path.substring(slash + 1);
				}
				if (path.length() > 0) {
					actionName = path;
				}
			}
			WOContext._setCurrentContext(context);
			WODirectAction action = app._directActionNamed(className, request);
			long start = System.currentTimeMillis();
			WOActionResults result = action.performActionNamed(actionName);
			app.statisticsStore()._recordDirectAction(actionName, System.currentTimeMillis() - start);
			return app._responseForResults(result, context);
		} catch (Exception e) {
			return app.handleException(e, context);
		} finally {
			WOContext._setCurrentContext(null);
			app._endTransaction(context);
		}
	}
}
