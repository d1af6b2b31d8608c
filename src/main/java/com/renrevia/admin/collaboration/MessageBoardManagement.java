package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

/**
 * 
 * Admin page for managing the message board.
 *
 */

public class MessageBoardManagement extends AdminBasePage
{	
	// Private Instance Variables
	private NSArray _siteList								= null;
	private ContentChannel _discussionContentChannel		= null;
	
	// Public Instance Variables
	public Site site;
	public NSArray _sitesAllowed							= null;
		
	//Class Constants
	private static final String _className = "MessageBoardManagement";							
		
	/**
	 * Constructor 
	 * @param aContext
	 */
	public MessageBoardManagement(WOContext aContext)	{
		super(aContext);
	}
	
	//-----------
	// Getters
	//-----------
	
	/*
	 * whether the user's roles allow editing topics
	 */
	public boolean canEditTopic() {
		// The permission is keyed by this class name plus the action name, and is checked on every
		// call.
		return CVSecurityProvider.authorize((CVSession) session(), _className, "canEditTopic");
	}
	
	public boolean canDeleteTopic() {
		return CVSecurityProvider.authorize((CVSession) session(), _className, "canDeleteTopic");
	}
	
	/**
	 * @return the sites the user can use with the forum.
	 */
	public NSArray sitesAllowed() {
		// Computed once per page instance. If the lookup throws, the error is only logged, null is
		// returned, and the next call tries again.
		if (_sitesAllowed == null) {
    		try {
    			// Privileged roles get every site in the active site's family; other users get
    			// only their own views.
    			if (((CVSession) session()).isSuperUserOrAdminOrSupportOrSiteAdmin()) {
    				// you are either a super user, an admin, support or a site admin
    				_sitesAllowed = ((CVSession) session()).activeSite().allSitesInFamily();
    			}
    			else
    			{
    				// you are a normal user
    				_sitesAllowed = activeUser().views();
    			}
    		}
    		catch (Throwable e) {
    			ExceptionLogWriter.logException(e, "MessageBoardTopicEdit.sitesAllowed() problem creating the allowed sites.");
    		}
    	}
    	return _sitesAllowed;
	}

    /**
     * @return the discussion content channel
     */
    public ContentChannel discussionContentChannel() {
    	// A failed fetch leaves the field null, so callers must handle null, and each later call
    	// fetches again.
    	if (_discussionContentChannel == null) {
    		try {
    			_discussionContentChannel = ContentChannel.discussion(cvSession().defaultEditingContext());
    		}
    		catch (Throwable e) {
    			ExceptionLogWriter.logException(e, "MessageBoardManagement.discussionContentChannel(). unable to fetch the discussion contentChannel");
    		}
    	}
    	return _discussionContentChannel;
    }
	
	/**
	 * @return the child sites of the active site
	 */	 	
	public NSArray siteList()	{  
	 	if (_siteList == null) {
	 		// With no active site the list stays null and is looked up again on the next call.
	 		if (((CVSession) session()).activeSite() != null) {
	 			_siteList = ((CVSession) session()).activeSite().children();
	 		}
	 		else {
	 			_siteList = null;
	 		}
	 	}
		return _siteList; 
	}   
	  
}
