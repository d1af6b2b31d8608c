package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

/**
 * Concrete sub-class of AdminBasePage, which represents the home
 * page for the design tab.
 */
public class DesignHome extends AdminBasePage{

    // WebObjects Generated Constructor
    public DesignHome(WOContext context) {
        super(context);
    } 
	
    //Private Vars
	private NSArray _siteArray = null;
	private boolean _userCountProcessed = false;
	private int _userCount = 0;
	
	/**
	 * Get list of parent sites
	 * 
	 * @return NSArray of parent sites
	 */
    public NSArray siteArray()
    {
        // Fetched once. After a failure, which is logged, it stays null, so the next call fetches
        // again.
        if (_siteArray == null)
        {
            try 
            {
                _siteArray = Site.parentSites(cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale());
            } 
            catch (Throwable exception)
			{
				CVDatabaseException dbException = new CVDatabaseException(exception);
				dbException.appendLogInfo("AdminWrapper.siteArray()  Problem generating the list of sites in locale:" + 
						((CVSession) session()).activeLocale());
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			}
        }
        return _siteArray;
    }	
    
    /**
     * Returns the number of users for the active site minus one; only the
     * first call computes it, later calls return the stored value
     * @return - number of users for the active site minus one
     */
    public int userCount() 
	{
    	int count = 0;
    	// With no active site, this returns 0 without setting the flag, so a later call with a
    	// site still counts.
    	if( ((CVSession) session()).activeSite() != null && !_userCountProcessed ) 
		{
    		// The count is reduced by one, e.g. 5 users for the site returns 4.
    		count = UserInformation.numberOfUsersForDomain( session().defaultEditingContext(), ((CVSession) session()).activeSite() , null) - 1;
    		_userCount = count;
    		_userCountProcessed = true;
    	}
    	return _userCount;
    }
	
	
}
