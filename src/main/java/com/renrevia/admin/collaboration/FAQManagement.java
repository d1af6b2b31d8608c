/*
 * Backs an FAQ administration page: it checks edit and delete permissions for topics, lists the
 * sites a user may work with, and opens the list of FAQ entries not yet assigned. The lists and
 * the FAQ topic channel are loaded on first use and cached in fields for the life of the
 * component. A null field means not yet loaded, so a failed load is retried on the next call.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

/*
***************************************************************************
* Class Name		: FAQManagement.java							      *
* ------------------------------------------------------------------------*
* Purpose 	: 	View assignedDocuments in a FAQ						      *
***************************************************************************
*/

public class FAQManagement extends AdminBasePage {
    
    public FAQManagement(WOContext context) 
	{
        super(context);
    }

// bindings
	
	private NSArray _siteList=null;
	private NSArray _unassignedList=null;
	public Site site;
	
	private ContentChannel _faqTopicContentChannel = null;
	public NSArray _sitesAllowed = null;

	
	private static final String _className="FAQManagement";

// Access functions
	
	public boolean canEditTopic()
    {
        return CVSecurityProvider.authorize((CVSession)session(),_className,"canEditTopic");
    }

	public boolean canDeleteTopic() 
	 {
        return CVSecurityProvider.authorize((CVSession)session(),_className,"canDeleteTopic");
    }


	/**
	 * Super users, admins, support and site admins get every site in the active site's family, and
	 * any other user gets the active user's views. Errors are logged and leave the cache null.
	 */
	public NSArray sitesAllowed()
	{	
		if (_sitesAllowed == null) 
		{	
			try	{
				if (((CVSession)session()).isSuperUserOrAdminOrSupportOrSiteAdmin())
					_sitesAllowed = ((CVSession)session()).activeSite().allSitesInFamily();
				else
					_sitesAllowed = super.cvSession().activeUser().views();
			}
			catch (Throwable exception) {
				ExceptionLogWriter.logException(exception,
				"MessageBoardTopicEdit.sitesAllowed() problem creating the allowed sites.");
				}
		}
		return _sitesAllowed;
	}
	
	public ContentChannel faqTopicContentChannel()
	{
		if (_faqTopicContentChannel == null)
		{	try {
				_faqTopicContentChannel =ContentChannel.faqTopic(cvSession(). defaultEditingContext());
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception,
				"FAQManagement.faqTopicContentChannel(). unable to fetch the faq topic contentChannel");
			}
		}
		return _faqTopicContentChannel;
	}	
	
// Array functions	
	public NSArray siteList()
	{
		// Holds the children of the active site, or null when the session has no active site; a
		// null result is not cached, so it is recomputed on each call.
		if ( _siteList== null)
		{
			if (((CVSession)session()).activeSite()!=null)
				_siteList= ((CVSession)session()).activeSite().children();
			else
				_siteList= null;
		}
		return _siteList;
	}
	
	public WOComponent unassignedAction()
	{
		WOComponent nextPage=null;
		// Opens CollaborationContentList on the FAQ channel with a null ContentText, then switches
		// it to the unassigned FAQ view. Any failure is logged, and the page may be returned
		// partly set up, or null if pageWithName failed.
		try {
			nextPage = pageWithName("CollaborationContentList");
			((CollaborationContentList)(nextPage)).
			useContentChannelAndContentText(ContentChannel.faq(cvSession().defaultEditingContext()), null);
			((CollaborationContentList)(nextPage)).unassignedFaqPage();
			
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception,
			"FAQManagement.unassignedAction(). unable to fetch the faq contentChannel");
		}
		return nextPage;
	}
	
	public NSArray unassignedFaqArray()
	{
		if (_unassignedList== null)
		{
			try {
				
				// The query is scoped to the session's default editing context, active locale and
				// active site; after a failure the field stays null and the query runs again on
				// the next call.
				_unassignedList= ContentText.unassignedFaqList(cvSession().defaultEditingContext(),
						((CVSession)session()).activeLocale(),
						((CVSession)session()).activeSite());
			} catch (CVDatabaseException dbException)  {
				dbException.appendLogInfo("FAQManagement.unassignedCount()  problemn getting unassigned "+
				"faqs( contentText) from the database for sites ");
			}
			catch (Throwable thrownCondition)  {
				CVDatabaseException exception = new CVDatabaseException(thrownCondition);
				exception.appendLogInfo("FAQManagement.unassignedCount() problemn getting unassigned "+
				"faqs( contentText) from the database for sites ");
			}
		}
		return _unassignedList;
	}

}
