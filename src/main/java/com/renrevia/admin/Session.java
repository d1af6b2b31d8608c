package com.renrevia.admin;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.IQSession;
import com.renrevia.model.GSRSearchResult;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.logs.audit.UserAuthenticationActivityLog;
import com.renrevia.services.application.CVSession;

/**
 * Audit Logging is done in the 'terminate()' function, which is the finalizer
 * for a Session.
 */
@SuppressWarnings("serial")
public class Session extends CVSession {

    protected String _hyperlinkCSSClass = "";
    
    public void setHyperlinkCSSClass(String classname) {
        _hyperlinkCSSClass = classname;
    }
    public String hyperlinkCSSClass() {
        return _hyperlinkCSSClass;
    }

    @Override
    public void setActiveUser(UserInformation aUser) {
        super.setActiveUser(aUser);
    }
    
    /**
     * Used when the session is completed via the regular Java/WebObjects api.
     * Usually this happens when the Java Session itself times out.
     */
    @Override
    public void terminate() {
        // A timeout is logged as an application timeout, while terminateExplicitly logs a logout.
        terminateByJavaEEExpiration();
    }

    /**
     * Cleanup that happens whether or not the session was terminated
     * by normal or explicit user action.
     */
    protected void commonTerminate() {
        // super.terminate runs first. Then this instance's search results for the session are
        // deleted, and a database failure there is only logged.
        super.terminate();

        try {
            GSRSearchResult.deleteForIntanceAndSession(
                    ((com.renrevia.foundation.utilities.Application)application()).getInstanceNumber(), sessionID() );
        } catch (CVDatabaseException e) {
         logger.error(e,e);   
        }
    }
    
    /**
     * Logs the timeout of the active user and cleans up the session.
     */
    private void terminateByJavaEEExpiration() {
        try {
            /*
             * try to get the IQ session id from the WebObjects session object first...
             */
            String iqSessionID = (String)objectForKey("IQ_SESSION_ID");
            // The thread takes this session's stored IQ session ID while the timeout is logged and
            // the cleanup runs.
            if (iqSessionID != null) {
                IQSession.setIQSessionID(iqSessionID);
            }

            String activeUserId = activeUser()!= null?activeUser().guid():null;
            
            UserAuthenticationActivityLog.logApplicationTimeout(activeUserId); 
            
            commonTerminate();
        } finally {
            // The ID is cleared in finally, so the thread does not keep it even when logging or
            // cleanup throws.
            IQSession.clearIQSessionID();
        }
    }

    /**
     * @param doAnalyticsLogging whether the logout of the active user is logged
     */
    public void terminateExplicitly(boolean doAnalyticsLogging) {
        
        // With false, only cleanup runs. With no active user, a null id is logged.
        if (doAnalyticsLogging) {
            String activeUserId = activeUser()!=null?activeUser().guid():null;
            UserAuthenticationActivityLog.logUserLogout(activeUserId); 
        }
        
        commonTerminate();
    }
}
