/*
 * Lists the queries of one content channel for the active site and locale and offers edit, add and
 * delete. useContentChannel must be called first, because the title, heading and fetch all read
 * the channel; it fills the display group from queryArray, which fetches once and keeps the
 * result. Deleting takes two steps: confirmDeletion saves the current query in queryToDelete and
 * passes this page to DeleteConfirmationPage, and deleteAction then removes that query. canDelete
 * and canModify ask CVSecurityProvider, keyed by this class name.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Query;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.util.Hashtable;

@SuppressWarnings("serial")
public class QueryList extends AdminListPage implements IDeletableContentContainer {
	
	// *** iVars
	private ContentChannel _contentChannel = null;
	/**
	 * Filled by queryArray; it stays null after a failed fetch, so the next call tries again.
	 */
	private NSArray _queryList = null;
	public Query query;
	public Query queryToDelete;
	/**
	 * Holds localized names per Query for the life of this page; Hashtable rejects null keys and
	 * values, so a null query or name throws.
	 */
	private Hashtable _nameTable = new Hashtable();
	private static final String _className = "QueryList";
	

	public QueryList(WOContext aContext) {
		super(aContext);
	}

	
	// *** Security Methods ***
	
	
	
	public boolean canDelete()
	{
		return CVSecurityProvider.authorize( (CVSession)session(), _className, "canDelete" );
	}
	

	public boolean canModify()
	{
		return CVSecurityProvider.authorize( (CVSession)session(), _className, "canModify" );
	}

	// *** Accessor Methods ***

	public void useContentChannel(ContentChannel value)
	{
		_contentChannel = value;
		dataDisplayGroup.setObjectArray(queryArray());
	}
	

	public String pageTitle()
	{
		String result = null;
		// Returns null when the channel is none of the three types, and a null channel throws.
		if (_contentChannel.isSiteType())
    {
      result = ((CVSession)session()).getLocalizedResource("QUERYLIST_INTERNAL_PAGETITLE_LABEL");
    }
    else if (_contentChannel.isSystemType())
    {
      result = ((CVSession)session()).getLocalizedResource("QUERYLIST_SYSTEM_PAGETITLE_LABEL");
    }
    else if (_contentChannel.isExternalType())
    {
      result = ((CVSession)session()).getLocalizedResource("QUERYLIST_EXTERNAL_PAGETITLE_LABEL");
    }
		return result;
	}
	/**
	 * Returns the section heading of the query list page.
	 */
	public String sectionHeadingTitle()
	{
		// Builds "<channel name> <label>(<count>)"; for example, three queries end in "(3)", and
		// "(0)" is used when the fetch failed.
		StringBuffer sb = new StringBuffer();
		sb.append( _contentChannel.name(((CVSession)session()).activeLocale()) );
		sb.append(" ");
		sb.append( ((CVSession)session()).getLocalizedResource("SITE_WIDE_QUERIES_LABEL") );
		sb.append("(");
		if (queryArray() != null)
		{
			sb.append( queryArray().count() );
		}
		else
		{
			sb.append("0");
		}
		sb.append(")");
		return sb.toString();
		
	}

	public ContentChannel contentChannel()
	{
		return _contentChannel;
	}

	public NSArray queryArray()
	{
		if ( _queryList == null )
		{
			try {
				_queryList = Query.valuesForContentChannelAndSiteInLocale(cvSession().defaultEditingContext(), 
					((CVSession)session()).activeSite(),
					((CVSession)session()).activeLocale(), _contentChannel);
			}
			catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, " QueryList.queryArray() unable to fetch Queries for content channel : " + _contentChannel + "in ste: " + ((CVSession)session()).activeSite()) ;
			}
		}
		return _queryList;
	}

	public String queryName()
	{
		// The name is localized once per query, and later rows reuse the stored value.
		String localizedQueryName = (String) _nameTable.get(query);
		if (localizedQueryName == null)
		{
			localizedQueryName = query.name(((CVSession)session()).activeLocale());
			_nameTable.put(query,localizedQueryName);
		}
		return localizedQueryName;
	}	
	
	//*** Actions 
	public WOComponent editAction()
	{
		QueryEdit nextPage = (QueryEdit)pageWithName("QueryEdit");
		nextPage.useQuery(query,_contentChannel);
		
		return nextPage;
	}
	
	
	public WOComponent addAction()
	{
		QueryEdit nextPage = (QueryEdit)pageWithName("QueryEdit");
		// A null query tells QueryEdit to create a new query in this channel.
		nextPage.useQuery(null,_contentChannel);
		
		return nextPage;
	}


	private String hyperlinkText()
	{
		return ((CVSession)session()).getLocalizedResource("QUERYLIST_RETURNPAGE");
	}


	public WOComponent confirmDeletion()
	{
		// The current query is copied so that deleteAction works on the row chosen here, even if
		// query later refers to another row.
		queryToDelete = query;
		DeleteConfirmationPage nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
		nextPage.useDeletableContentPage(this);
		nextPage.useDeleteConfirmationMessage(((CVSession)session()).getLocalizedResource("QUERYLIST_DELETE_MSG"));
		return nextPage;
	}
	
	
	public WOComponent deleteAction()
	{
		WOComponent nextPage = null;
		try {
			// prepareForDeletion runs before deleteObject, and saveChanges commits; on success a
			// fresh QueryList for the same channel fetches the list again.
			queryToDelete.prepareForDeletion();
			cvSession().defaultEditingContext().deleteObject(queryToDelete);
			cvSession().defaultEditingContext().saveChanges();
			nextPage = pageWithName("QueryList");
			((QueryList)nextPage).useContentChannel(_contentChannel);
		}
		catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "QueryList.deleteAction() problem deleting a query", cvSession().defaultEditingContext());
			// The revert drops the failed deletion before the error page, which links back to
			// ContentChannelList.
			cvSession().defaultEditingContext().revert();

			// Global error message
			nextPage = (Message)pageWithName("Message");
			((Message)nextPage).useHyperlinkData(hyperlinkText(), "ContentChannelList");
			((Message)nextPage).useTitle(super.userErrorMessageTitle());
			((Message)nextPage).useMessage(super.userErrorMessage());
		}
		return nextPage;
	}
	


	public WOComponent doneAction()
	{
		ContentChannelList nextPage = (ContentChannelList)pageWithName("ContentChannelList");
		// The channel list page gets this channel's lookup code.
		nextPage.setLookupCode(_contentChannel.lookupCode());
		return nextPage;
	}

}
