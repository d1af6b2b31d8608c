/*
 * Direct actions for the admin app. The statistics and super-user restore actions require a login
 * check that combines a marker cookie with an existing session that has an active user; if the
 * check fails they return the Main page. The repository, model and token actions build their pages
 * from form values without that check.
 */
package com.renrevia.admin;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.EOFactory;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVDirectAction;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.RepositoryInfo;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOEditingContext;

public class DirectAction extends CVDirectAction {

	/**
	 * isUserLoggedIn requires this cookie to carry DIRECT_ACTION_ALLOWED, compared after trimming.
	 */
	public static final String ALLOW_COOKIE = "scadmincookie";
	public static final String DIRECT_ACTION_ALLOWED = "DAA";

	public DirectAction(WORequest aRequest) {
		super(aRequest);
	}



	@Override
	public WOActionResults defaultAction() {
		return (WOActionResults) pageWithName("Main");
	}
	
	public WOActionResults casAdminStatsAction() {
		WOComponent nextPage = checkForLoggedInUser();
		if (nextPage == null)
			nextPage = pageWithName("CASAdminStats");
		return (WOActionResults) nextPage;
	}
	
	private boolean isUserLoggedIn() {
		boolean result = false;
		String cookieValue = context().request().cookieValueForKey(ALLOW_COOKIE);
		// existingSession does not create a session, so a request without one fails the check.
		CVSession session = (CVSession) existingSession();
		if (cookieValue != null && cookieValue.trim().equals(DIRECT_ACTION_ALLOWED) && session != null && session.activeUser() != null)
			result = true;
		
		return result;
	}
	
	/**
	 * Returns null when the user may proceed, or the Main page to show instead.
	 */
	private WOComponent checkForLoggedInUser() {
		if (this.isUserLoggedIn() == true)
			return null;
		return this.pageWithName("Main");
	}
	
	public WOActionResults restoreSuperUserAction() {
		WOComponent nextPage = checkForLoggedInUser();
		if (nextPage == null) {
			EOEditingContext ec = EOFactory.actionEditingContext();
			// The editing context is locked for the fetch and save and unlocked in finally, even
			// if the save throws.
			EOFactory.lock(ec);
			try {
				UserInformation superUser = UserInformation.getSuperUser(ec);
				if (superUser != null) {
					superUser.setActive();
					ec.saveChanges();
				}
			}
			catch (CVDatabaseException exception) {
				// A database failure is only printed; the user is still sent to AdminLogin.
				exception.printStackTrace();
			}
			finally {
				EOFactory.unlock(ec);				
			}
			nextPage = this.pageWithName("AdminLogin");
		}
		return (WOActionResults) nextPage;
	}

	public WOActionResults generateSQLAction() {
		// Returns null without building any page.
		return null;
	}
	
	
	/** 
	 * 
	 * Used to create a repository view for administrator
	 *
	 */
	public WOActionResults repositoryInfoAction() {
		WOComponent nextPage = pageWithName("RepositoryInfo");
		 // The "site" form value becomes the site reference key and must be set before getInfo
		 // runs.
		 String site = request().stringFormValueForKey("site");
		((RepositoryInfo)nextPage).setSiterefkey(site);
		((RepositoryInfo)nextPage).getInfo();
		
		return (WOActionResults) nextPage;
	}
	
	
	/** 
	 *  
	 *  Used to retrive the model info
	 *
	 */
	public WOActionResults modelInfoAction() {
		WOComponent nextPage = pageWithName("ModelInfo");
		 
		return (WOActionResults) nextPage;
	}
	
	/** 
	 * 
	 *  Used to retrive the localization tokens info
	 *
	 */
	public WOActionResults getTokensAction() {
		WOComponent nextPage = pageWithName("RepositoryInfo");
		 String site = request().stringFormValueForKey("site");
		 // Site and locale are both set before getTokens fills the same RepositoryInfo page.
		 String locale = request().stringFormValueForKey("locale");
		((RepositoryInfo)nextPage).setSiterefkey(site);
		((RepositoryInfo)nextPage).setLocale(locale);
		((RepositoryInfo)nextPage).getTokens();
		
		return (WOActionResults) nextPage;
	}

}
