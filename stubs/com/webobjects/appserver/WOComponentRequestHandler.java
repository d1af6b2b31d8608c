// Stand-in for WebObjects appserver: answers component actions (<prefix>/wo/<contextID>.<elementID>), written from this project's callers.
package com.webobjects.appserver;

/**
 * Restores the session and the page that drew the link or form, lets the page take the form values,
 * runs the action of the element the URL names and draws the page the action returns (or the same
 * page when it returns null).
 */
public class WOComponentRequestHandler extends WORequestHandler {

	public WOResponse handleRequest(WORequest request) {
		WOApplication app = WOApplication.application();
		WOContext context = app.createContextForRequest(request);
		WOSession session = null;
		try {
			String sessionID = request.sessionID();
			session = sessionID == null ? null : app.restoreSessionWithID(sessionID, context);
			if (session == null) {
				return app.handleSessionRestorationErrorInContext(context);
			}
			WOComponent page = session.restorePageForContextID(context._requestContextID());
			if (page == null) {
				return app.handlePageRestorationErrorInContext(context);
			}
			context._setPage(page);
			context._awakeComponent(page);
			app.takeValuesFromRequest(request, context);
			WOActionResults result = app.invokeAction(request, context);
			return app._responseForResults(result == null ? context.page() : result, context);
		} catch (Exception e) {
			return app.handleException(e, context);
		} finally {
			app._endTransaction(context);
		}
	}
}
