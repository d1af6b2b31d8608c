/*
 * A landing page for user administration that shows a count of admin users for the active site and
 * the site's parent security tags. The count is queried again on each call, while the tag list is
 * fetched once and then kept.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class UserHome extends AdminBasePage {
	public UserHome(WOContext context) {
		super(context);
	}


	public int numberOfUsers(){
		int ret = 0;
		// The count passes null as the third argument.
		ret = UserInformation.numberOfAdminUsersForDomain(defaultEditingContext(), activeSite(), null);
		return ret;
	}


	private NSArray		_tagArray		= null;

	public NSArray tagArray()
	{
		// A failed fetch is logged along with the site and leaves the field null, so the next call
		// retries.
		if( this._tagArray == null ) {
			try {
				this._tagArray = Tag.parentSecurityTagsForSite( super.cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale(), ((CVSession) session()).activeSite() );

			} catch( Throwable exception ) {
				ExceptionLogWriter.logException( exception, "ListUserGroup.tagArray() Problem Fetching security tags for site: "
						+ ((CVSession) session()).activeSite(), super.cvSession().defaultEditingContext() );
			}
		}

		return this._tagArray;
	}

}
