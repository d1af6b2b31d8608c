package com.renrevia.admin.application;

import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.Version;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.BasePage;
import com.webobjects.appserver.WOContext;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base class for Administrative pages that use the {@link CVSecurityProvider}
 * to authorize actions relating to security.
 */
public class SecurityBasePage extends BasePage {
	/**
	 * This page's class name for authorization purposes
	 */
	public static final String _className = "SecurityBasePage";
	/**
	 * Returned unchanged by urlForNotices.
	 */
	public static final String LEGAL_NOTICES_URL = "http://www.vendor.example/us/legal/index.html";
    /**
     * Appended to the session's pages path by urlForCopyright.
     */
    public static final String COPYRIGHT_FILE = "copyright.jsp";
    /**
     * First argument given to the SITE_WIDE_FULL_COPYRIGHT format in localizedFullCopyright; the
     * current year is the second.
     */
    private static final String FIRST_COPYRIGHT_YEAR = "2002";
    /**
     * Holds the same value as _className, so the import-user checks look up permissions under the
     * same class name as the private authorize helpers.
     */
    private static final String IMPORTUSERS_CLASS_NAME = "SecurityBasePage";
    /**
     * Class name used by the three category-tag checks instead of _className.
     */
    public static final String CATEGORY_CLASS_NAME = "CategorySecurityBasePage";

	/**
	 * Page constructor
	 * 
	 * @param context
	 *            WOContext.
	 */
	public SecurityBasePage(WOContext context) {
		super(context);
	}

	/**
	 * Get current user session
	 * 
	 * @return CVSession.
	 */
	public CVSession cvSession() {
		// Casts the WebObjects session. Most checks below get their session through this method.
		return (CVSession) session();
	}
	
	/**
	 * Always uses the fixed _className rather than the runtime subclass name, so every subclass
	 * shares this class's permission entries.
	 */
	private boolean authorize (String method) {
		return CVSecurityProvider.authorize(cvSession(), _className, method);
	}
	
	/**
	 * Also passes the user the permission is about. Within this class only
	 * canViewRecommendations(UserInformation) uses it.
	 */
	private boolean authorize (String method, UserInformation selectedUser) {
		return CVSecurityProvider.authorize(cvSession(), _className, method, selectedUser);
	}
	
	//Data Lists
	public boolean canViewDataLists(){
		// Each check passes a string matching its own method name as the permission name, so
		// renaming one without the other changes which permission is looked up.
		return this.authorize("canViewDataLists");
	}
	public boolean canModifyDataLists(){
		return this.authorize("canModifyDataLists");
	}
	public boolean canDeleteDataLists(){
		return this.authorize("canDeleteDataLists");
	}
   
	public boolean canImportUsers() {
       // Because IMPORTUSERS_CLASS_NAME equals _className, this gives the same result as
       // authorize("canImportUsers").
       return CVSecurityProvider.authorize( cvSession(), IMPORTUSERS_CLASS_NAME, "canImportUsers" );
    }

    public boolean canDeleteImportUserLogs() {
       return CVSecurityProvider.authorize( cvSession(), IMPORTUSERS_CLASS_NAME, "canDeleteImportUserLogs" );
    }

    public boolean canEditCategoryTags() {
       // The category-tag checks are looked up under CATEGORY_CLASS_NAME, so they follow that
       // class name's entries rather than this page's.
       return CVSecurityProvider.authorize( cvSession(), CATEGORY_CLASS_NAME, "canEditCategoryTags" );
    }

    public boolean canViewCategoryTags() {
       return CVSecurityProvider.authorize( cvSession(), CATEGORY_CLASS_NAME, "canViewCategoryTags" );
    }

    public boolean canDeleteCategoryTags() {
       return CVSecurityProvider.authorize( cvSession(), CATEGORY_CLASS_NAME, "canDeleteCategoryTags" );
    }
	
	/**
	 * Check if the user is authorized to index repository.
	 * 
	 * @return boolean.
	 */
	public boolean canIndexRepositories() {
		// Based on role, not on a named permission: true when the session reports a super user,
		// admin, support or site admin.
		return cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
	}

	/**
	 * Check if the user is authorized to view the log file.
	 * 
	 * @return boolean.
	 */
	public boolean canViewLogs() {
		// Same role test as canIndexRepositories.
		return cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
	}
	
	public boolean canViewWebUsers() {
		return this.authorize("canViewWebUsers");
	}
	
	public boolean canModifyWebUsers() {
		return this.authorize("canModifyWebUsers");
	}
	
	public boolean canDeleteWebUsers() {
		return this.authorize("canDeleteWebUsers");
	}
	
	public boolean canViewWebRoles() {
		return this.authorize("canViewWebRoles");
		
	}
	
	public boolean canModifyWebRoles() {
		return this.authorize("canModifyWebRoles");
	}
	
	
	public boolean canDeleteWebRoles() {
		return this.authorize("canDeleteWebRoles");
	}
	
	public boolean canViewLdap() {
		return this.authorize("canViewLdap");
	}

	//Registered Views
	public boolean canAddRegisteredViews(){
		return this.authorize("canAddRegisteredViews");
	}
	
	
	//Custom Counters
	public boolean canViewCustomCounter(){
		return this.authorize("canViewCustomCounter");
	}
	
	public boolean canModifyCustomCounter(){
		return this.authorize("canModifyCustomCounter");
	}
	
	public boolean canDeleteCustomCounter(){
		return this.authorize("canDeleteCustomCounter");
	}
	
	//workflow
	public boolean canModifyWorkflow(){
		return this.authorize("canModifyWorkflow");
	}
	
	public boolean canViewWorkflow(){
		return this.authorize("canViewWorkflow");
	}
	
	public boolean canDeleteWorkflow(){
		return this.authorize("canDeleteWorkflow");
	}
	
	public boolean enableTasks(){
		return this.authorize("enableTasks");
	}
	
	public boolean canAssignTasksToOThers(){
		return this.authorize("canAssignTasksToOThers");
	}
	
	public boolean canAssignTasksToCurrent(){
		return this.authorize("canAssignTasksToCurrent");
	}
	
	public boolean canIgonereTaks(){
		return this.authorize("canIgonereTaks");
	}

    // Recommendations [Begin]
	
	public boolean canViewRecommendations(){
		return this.authorize("canViewRecommendations");
	}
	
	public boolean canViewRecommendations(UserInformation selectedUser){
		// Same permission name as the no-argument overload, but the decision can also depend on
		// the selected user.
		return this.authorize("canViewRecommendations", selectedUser);
	}
	
	public boolean canModifyRecommendations(){
		return this.authorize("canModifyRecommendations");
	}
	
	public boolean canDeleteRecommendations(){
		return this.authorize("canDeleteRecommendations");
	}
	
    // Recommendations [End]
    
    public boolean canViewViews(){
		return this.authorize("canViewViews");
	}
	
	public boolean canModifyViews(){
		return this.authorize("canModifyViews");
	}
	
	public boolean canDeleteViews(){
		return this.authorize("canDeleteViews");
	}
	
	public boolean canViewTokens(){
		return this.authorize("canViewTokens");
	}
	
	public boolean canModifyTokens(){
		return this.authorize("canModifyTokens");
	}
	
	public boolean canDeleteTokens(){
		return this.authorize("canDeleteTokens");
	}
	
	public boolean canViewWorkTeams(){
		return this.authorize("canViewWorkTeams");
	}
	
	public boolean canModifyWorkTeams(){
		return this.authorize("canModifyWorkTeams");
	}
	
	public boolean canDeleteWorkTeams(){
		return this.authorize("canDeleteWorkTeams");
	}
	
	public boolean canViewMessageBoard(){
		// The message board checks use other components' class names, so they follow those
		// components' permission entries, not this page's.
		return CVSecurityProvider.authorize(cvSession(), "CollaborationNavBar", "canViewMessageBoard");
	}
	
	public boolean canModifyMessageBoard(){
		return CVSecurityProvider.authorize(cvSession(), "CollaborationNavBar", "canModifyMessageBoard");
	}
	
	public boolean canDeleteMessageBoard(){
		// Here the permission name differs from the method name: deleting a board checks
		// canDeleteMessage under MessageBoardMessageEdit.
		return CVSecurityProvider.authorize(cvSession(), "MessageBoardMessageEdit", "canDeleteMessage");
	}
	
	public boolean canModifyMessageBoardMessages(){
		// Casts session() directly instead of calling cvSession(); both give the same session
		// object.
		return CVSecurityProvider.authorize((CVSession)session(), "MessageBoardEdit", "canModifyMessage");
	}
	
	public boolean canDeleteMessageBoardMessages(){
		return CVSecurityProvider.authorize((CVSession)session(), "MessageBoardMessages", "canDeleteMessage");
	}
    
    public boolean canMoveMessageBoardTopics(){
		return CVSecurityProvider.authorize((CVSession)session(), "MessageBoardList", "canMoveTopic");
	}

	/**
	 * Get and return app version number
	 * 
	 * @return the app version number
	 */
	public String appVersion() {
        return Version.shortVersionNmber();
	}

	/**
	 * get and return url for legal notices
	 * 
	 * @return URL for legal notices.
	 */
	public String urlForNotices() {
		return LEGAL_NOTICES_URL;
	}

	public String urlForCopyright() {

    	return CVResourcePathHelper.pagesPath( cvSession() ) + COPYRIGHT_FILE;

	}
	/**
	 * get and return the current year
	 * 
	 * @return the current year.
	 */
	public String copyrightYears() {
		// Starts empty, so if formatting fails the caller gets an empty string after the error is
		// logged, not an exception.
		String result = "";
		try {
			Date dateToUse = new Date();
			SimpleDateFormat formatter;
			// The pattern yyyy gives the four-digit current year in the JVM's default time zone.
			formatter = new SimpleDateFormat("yyyy");
			result = formatter.format(dateToUse);
		} catch (Exception e) {
            ExceptionLogWriter.logException(e, "AdminWrapper.copyrightYears()  problem formating copyright years");
		}

		return result;
	}

	public String localizedFullCopyright(){
    	return String.format( cvSession().getLocalizedResource("SITE_WIDE_FULL_COPYRIGHT") ,FIRST_COPYRIGHT_YEAR, copyrightYears() );
    }

    public String appVersionLabel(){
    	// The resource pattern gets one argument, the short version string from appVersion.
    	return String.format(cvSession().getLocalizedResource("SITE_WIDE_APP_VERSION_LABEL"), appVersion());
    }
}
