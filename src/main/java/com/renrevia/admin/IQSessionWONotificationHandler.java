package com.renrevia.admin;

import com.renrevia.foundation.utilities.IQSession;
import com.renrevia.infra.ArchExecution;
import com.renrevia.search.UserInfo;
import com.renrevia.search.impl.UserInfoImpl;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver.WOSession;
import com.webobjects.foundation.NSNotification;

import org.apache.log4j.Logger;

/**
 * Keeps the IQ session ID of the current thread in line with the IQ session ID stored in the
 * corresponding WebObjects session when that session is created or restored, and passes it
 * back in the response once the request has been dispatched.
 */
public class IQSessionWONotificationHandler {

	/**
	 * The cast throws ClassCastException for a session that is not a CVSession, and the caller
	 * catches it. Returns null when there is no analytics user. Otherwise it returns a new
	 * UserInfoImpl holding only the id, login and reporting group.
	 */
	private static UserInfo extractUserInfo(WOSession session) {
		CVSession cvSession = (CVSession) session;
		UserInfo userInfo = cvSession.getActiveUserForAnalytics();
		UserInfo newUserInfo = null;
		if(userInfo != null) {
		    newUserInfo = new UserInfoImpl();
		    newUserInfo.setId(userInfo.getId());
		    newUserInfo.setLogin(userInfo.getLogin());
		    newUserInfo.setReportingGroup(userInfo.getReportingGroup());
		}
		return newUserInfo;
	}

	private final static Logger logger = Logger.getLogger(IQSessionWONotificationHandler.class.getName());
	
	/**
	 * Callback for the notifications sent when a WebObjects session is created or restored.
	 * The notification object is the WebObjects session.
	 * @param notification
	 */
	public static void woSessionCreatedOrRestoredHandler(NSNotification notification) {
		try {
			WOSession session = (WOSession) notification.object();
			if (session != null) {
				String iqSessionID;
				WOContext theContext = session.context();
				WORequest theRequest = theContext.request();
				/*
				 * inspect the request for the IQ session ID
				 */
				iqSessionID = theRequest.stringFormValueForKey("IQ_SESSION_ID");
				// The form value is checked first, then the header, then the WO session. A value
				// in the request always replaces the one stored in the session.
				if (iqSessionID == null) {
					iqSessionID = theRequest.headerForKey("IQ_SESSION_ID");
				}
				if (iqSessionID == null) {
					/*
					 * .. or pull it from the WO session, generating it if necessary..
					 */
					iqSessionID = (String) session.objectForKey("IQ_SESSION_ID");
					if (iqSessionID == null) {
						// No ID was found in the request or the session, so the thread's current
						// ID is stored for later requests of this session to reuse.
						iqSessionID = IQSession.getIQSessionID();
						session.setObjectForKey(iqSessionID,"IQ_SESSION_ID");
					} else {
						/*
						 * .. and make it the current IQ session ID.
						 */
						IQSession.setIQSessionID(iqSessionID);
					}
				} else {
					/*
					 * override the value in the WO session!
					 */
					String existingIQSessionID = (String) session.objectForKey("IQ_SESSION_ID");
					// A different stored ID only causes a warning; the request value still
					// replaces it.
					if (existingIQSessionID != null && !existingIQSessionID.equals(iqSessionID)) {
						logger.warn("WO SessionID " + session.sessionID() + " had IQSessionID:" + existingIQSessionID + ", which is being overwritten with:" + iqSessionID + " from request!");
					}
					session.setObjectForKey(iqSessionID,"IQ_SESSION_ID");
					IQSession.setIQSessionID(iqSessionID);
				}
                //Set the user information to the execution context
                ArchExecution.assureContext().getRequestInfo().setUserInfo(extractUserInfo(session));
			}
		} catch (ClassCastException e) {
			// if the object sent with the notification isn't a WOSession, then it's not us.
		}
	}

	/**
	 * Callback for the notification sent after a request has been dispatched.
	 * The notification object is the response being dispatched, which may be null.
	 * @param notification
	 */
	public static void didDispatchRequestHandler(NSNotification notification) {
		// The ID is cleared before anything else. The thread then carries no ID into its next
		// request, even when the response is null or not a WOResponse.
		String lastIQSessionID = IQSession.clearIQSessionID();
		if (lastIQSessionID != null) {
			/*
			 * only try to add the header if we previously had a value set
			 */
			try {
				WOResponse response = (WOResponse) notification.object();
				if (response != null) {
					/*
					 * put the iqSessionID in a header of the response
					 */
					response.setHeader(lastIQSessionID,"IQ_SESSION_ID");
				}
			} catch (ClassCastException e) {
				// if the object sent with the notification isn't a WOResponse, then it's not us.
			}
		}
	}

}
