/*
 * Drives the admin page that queues search-index rebuilds. The constructor fills one of two lists:
 * every repository, sorted by name, for the system site, or else the active site's channels plus a
 * batched list of its data forms. The repository, channel and data form lists are fetched once and
 * cached in fields. Each index action builds a LuceneIndexerWebServiceRequest for the site,
 * channel or data form currently held in the public fields, passes it to ThreadPool.execute and
 * opens the IndexerStatus page. If any step fails, the action logs it and returns the generic
 * error page.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;

public class SearchIndex extends AdminHoverListPage
{
	
	protected String sectionTitle;
	private static final String _className = "SearchIndex";
	public Site site;
	private NSArray _repositoryArray;
	private NSArray channels=null;
	public ContentChannel channel=null;
	private NSArray dataForms=null;
	public com.renrevia.model.Survey dataForm=null;
	public WODisplayGroup dataFormDisplayGroup = null;
	public int dataFormIndex=0;
	
	public SearchIndex(WOContext context)
	{
		super(context);

		// On the system site only dataDisplayGroup is set up, so site and dataFormDisplayGroup
		// stay null; dataFormHeader() then has no group to read.
		if (isSystemSite()) {
			super.initializeDisplayGroups("Site");
			dataDisplayGroup.setObjectArray(repositoryArray());
		} else {
			site = super.activeSite();
			super.initializeDisplayGroups("ContentChannel");
			dataDisplayGroup.setObjectArray(channelList());
			// Data forms get their own display group over the Survey entity so they can be shown
			// in batches of 20, apart from the channel list.
			EODatabaseDataSource ds = new EODatabaseDataSource(super.cvSession().defaultEditingContext(), "Survey");
			dataFormDisplayGroup = new WODisplayGroup();
			dataFormDisplayGroup.setDataSource(ds);
			dataFormDisplayGroup.setNumberOfObjectsPerBatch(20);
			dataFormDisplayGroup.setObjectArray(dataFormList());
		}
	}
	
	public String sectionTitle()
	{
		return super.sectionHeadingTitleWithCount("SEARCHINDEX_SECTION_TITLE", dataDisplayGroup.allObjects());
	}

	public String channelHeader()
	{
		return super.sectionHeadingTitleWithCount("CONTENTCHANNELLIST_REPOSITORY_CHANNELS", dataDisplayGroup.allObjects());
	}
	
	public String dataFormHeader()
	{
		return super.sectionHeadingTitleWithCount("SITE_WIDE_DATA_FORMS_SECTION_LABEL", dataFormDisplayGroup.allObjects());
	}
	
	public String repositoryName()
	{
		return site.displayName(super.activeLocale());
	}
	
	/**
	 * Fetches and sorts only while the cache is null; if either call throws, the failure is logged
	 * and the field may stay null or unsorted, so the next call tries again.
	 */
	public NSArray repositoryArray()
	{
		if(_repositoryArray==null)
		{
			try
			{
				_repositoryArray = Site.allRepositories(super.defaultEditingContext());
				// Sorting uses the active locale, so the order follows the localized display
				// names.
				_repositoryArray = Site.sortListByName(_repositoryArray,super.activeLocale());
			}
			catch (CVDatabaseException exception)
			{
				exception.appendLogInfo("SearchIndex.repositoryArray() -- Unable to retrieve list of repositories");
				ExceptionLogWriter.logException(exception.loggedInfo());
			}
			catch (NSComparator.ComparisonException exception)
			{
				ExceptionLogWriter.logException(exception,"SearchIndex.repositoryArray() -- Unable to sort list of repositories");
				
			}
		}
		return _repositoryArray;
	}
	
	/**
	 * Loads lazily in the same way; a CVDatabaseException is logged and null is returned, which
	 * leaves the cache empty so the next call retries.
	 */
	public NSArray channelList()
	{
		if(channels==null)
		{
			try
			{
				channels=ContentChannel.allForSiteInLocale(super.defaultEditingContext(), super.activeLocale(), super.activeSite());
			}
			catch (CVDatabaseException exception)
			{
				super.logException(exception);
			}
		}
		return channels;
	}
	
	/**
	 * Same lazy load for the active site's data forms; the constructor uses the result as the
	 * contents of dataFormDisplayGroup.
	 */
	public NSArray dataFormList()
	{
		if(dataForms==null)
		{
			try
			{
				dataForms=Survey.surveysForSiteInLocale(super.defaultEditingContext(), super.activeLocale(), super.activeSite());
			}
			catch (CVDatabaseException exception)
			{
				super.logException(exception);
			}
		}
		return dataForms;
	}
	
	public String channelName()
	{
		return channel.name(super.activeLocale());
	}
	
	public String surveyName()
	{
		return dataForm.name(super.activeLocale());
	}
	
	public void setRepositoryArray(NSArray val){}
	
	public boolean canIndexAll()
	{
		return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
	}
	
	public boolean canIndexRepository()
	{
		return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
	}
	
	public String returnlinkText()
	{
		return super.getLocalizedResource("SEARCHINDEX_ERROR_RETURN_PAGE");
	}
	
	public WOComponent errorPage()
	{
		return super.genericErrorPage(_className,this.returnlinkText());
	}
	
	/**
	 * Gives the class "odd" to rows at even zero-based index (0, 2, 4…) and an empty class to the
	 * others, so the first row is shaded.
	 */
	public String dataFormRowColor()
	{
		if (dataFormIndex % 2 == 0)
			return "odd";
		else
			return "";
	}
	
	/**
	 * Builds the onmouseout script that puts back the row's stripe class, e.g.
	 * "javascript:this.className='odd';" for index 0.
	 */
	public String getDataFormMouseOut() {
		String color = dataFormRowColor();
		return "javascript:this.className='" + color + "';";
	}
	
	/**
	 * Turns the row index within the batch into a 1-based number across all batches;
	 * currentBatchIndex starts at 1.
	 */
	public String dataFormNumberText() {
		StringBuffer sb = new StringBuffer();
		
		int indexForBatch = 0;
		if (dataFormDisplayGroup != null) {
			// With 20 per batch, batch 2 and index 3, this gives 3 + 20 * (2 - 1) = 23, shown as
			// "24. ".
			indexForBatch = dataFormIndex + (dataFormDisplayGroup.numberOfObjectsPerBatch() * (dataFormDisplayGroup.currentBatchIndex() - 1));
		} else {
			// Without a display group there are no batches, so the row index is used as it is.
			indexForBatch = dataFormIndex;
		}
		
		sb.append(indexForBatch + 1);
		sb.append(". ");
		return sb.toString();
	}
	
	public WOComponent indexAll()
	{
		return null;
	}
	
	/**
	 * Uses the site field, which the constructor sets only for a non-system site.
	 */
	public WOComponent indexRepository()
	{
		WOComponent nextPage=null;
		try
		{
			LuceneIndexerWebServiceRequest request = new LuceneIndexerWebServiceRequest();
			request.setSiteID(site.guid());
			request.setIndexType(LuceneIndexerWebServiceRequest.INDEX_REPOSITORY);
			// Once the request is queued, the user is sent to the status page; a failure anywhere
			// in the block, not only an IOException, leads to the error page.
			ThreadPool.execute(request);
			nextPage = pageWithName("IndexerStatus");
		}
		catch (Throwable e) {
			ExceptionLogWriter.logException("SearchIndex.indexRepository() -- Unable to index list of all repositories due to an IOException");
			nextPage=this.errorPage();
		}
		return nextPage;
	}
	
	/**
	 * The channel, staging and live actions differ only in the index type they set; each needs the
	 * channel field to hold the chosen channel.
	 */
	public WOComponent indexChannel()
	{
		WOComponent nextPage=null;
		try
		{
			LuceneIndexerWebServiceRequest request = new LuceneIndexerWebServiceRequest();
			request.setChannelID(channel.guid());
			request.setIndexType(LuceneIndexerWebServiceRequest.INDEX_CHANNEL);
			ThreadPool.execute(request);
			nextPage = pageWithName("IndexerStatus");
		}
		catch (Throwable e) {
			ExceptionLogWriter.logException("SearchIndex.indexChannel() -- Unable to index channel due to an IOException");
			nextPage=this.errorPage();
		}
		return nextPage;
	}
	
	public WOComponent indexChannelStaging()
	{
		WOComponent nextPage=null;
		try
		{
			LuceneIndexerWebServiceRequest request = new LuceneIndexerWebServiceRequest();
			request.setChannelID(channel.guid());
			request.setIndexType(LuceneIndexerWebServiceRequest.INDEX_CHANNEL_STAGING);
			ThreadPool.execute(request);
			nextPage = pageWithName("IndexerStatus");
		}
		catch (Throwable e) {
			ExceptionLogWriter.logException("SearchIndex.indexChannelStaging() -- Unable to index channel due to an IOException");
			nextPage=this.errorPage();
		}
		return nextPage;
	}
	
	public WOComponent indexChannelLive()
	{
		WOComponent nextPage=null;
		try
		{
			LuceneIndexerWebServiceRequest request = new LuceneIndexerWebServiceRequest();
			request.setChannelID(channel.guid());
			request.setIndexType(LuceneIndexerWebServiceRequest.INDEX_CHANNEL_LIVE);
			ThreadPool.execute(request);
			nextPage = pageWithName("IndexerStatus");
		}
		catch (Throwable e) {
			ExceptionLogWriter.logException("SearchIndex.indexChannelLive() -- Unable to index channel due to an IOException");
			nextPage=this.errorPage();
		}
		return nextPage;
	}
	
	/**
	 * Needs dataForm to hold the selected survey; its guid goes into the request as the survey ID.
	 */
	public WOComponent indexDataForm()
	{
		WOComponent nextPage=null;
		try
		{
			LuceneIndexerWebServiceRequest request = new LuceneIndexerWebServiceRequest();
			request.setSurveyID(dataForm.guid());
			request.setIndexType(LuceneIndexerWebServiceRequest.INDEX_DATA_FORM);
			ThreadPool.execute(request);
			nextPage = pageWithName("IndexerStatus");
		}
		catch (Throwable e) {
			ExceptionLogWriter.logException("SearchIndex.indexChannelLive() -- Unable to index channel due to an IOException");
			nextPage=this.errorPage();
		}
		return nextPage;
	}
	
	public WOComponent viewIndexerStatus()
	{
		return pageWithName("IndexerStatus");
	}
}
