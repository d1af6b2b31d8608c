/*
 * A WebObjects page that shows search results in batches, lets the user filter them by selection
 * state, and routes each submitted form action to the next page. processForm first tries to read
 * the action string as a WebAction name, then as a batch-navigation command, and otherwise hands
 * it to the superclass. Continue needs a request bean and at least one selection record stored
 * under this application instance and session, while cancel deletes those records. The
 * selectFilter value bound from the page is applied to the inherited contentTextList by
 * changeSelectFilterAction.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.Application;
import com.renrevia.admin.management.ManagementHome;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.GSRSearchResult;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSMutableArray;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class GSRList extends ContentTextListPage implements INavigationForm {
	public static Logger logger = Logger.getLogger(GSRList.class);
	private GSRRequestBean gsrRequestBean = null;
	private boolean noSelectionError = false;
	public GSRSearchResult.SelectFilters selectFilterItem = null;
	/**
	 * Static, so it is built once on first use and then shared by every instance of this page in
	 * every session.
	 */
	private static NSMutableArray<GSRSearchResult.SelectFilters> selectFilters = null;
	private GSRSearchResult.SelectFilters selectFilter = GSRSearchResult.SelectFilters.ALL;
	
	/**
	 * Matched with valueOf against the trimmed action string, which is case-sensitive; the *Script
	 * methods emit exactly these names.
	 */
	private enum WebAction
	{
		CANCEL,
		CONTINUE,
		NEW_SEARCH,
		CHANGE_SELECTION_STATE
	}
	
	public GSRList(WOContext context) {
        super(context);
        setBatchMode(true);
    }

	public String pageTitle()
	{
		return "GSR_RESULTS_PAGE_TITLE";
	}
	
	public String sectionTitle()
	{
		return getContentTextCountDisplay();
	}
	
	public String filterLabel()
	{
		return getLocalizedResource("GSR_FILTER_LABEL");
	}
	
	public String selectFilterItemName()
	{
		// selectFilterItem is the current item while the page iterates selectFilters(); a null
		// item falls through to the ALL label.
		if (selectFilterItem == GSRSearchResult.SelectFilters.SELECTED)
			return getLocalizedResource("GSR_SELECT_FILTER_SELECTED_LABEL");
		else if (selectFilterItem == GSRSearchResult.SelectFilters.DESELECTED)
			return getLocalizedResource("GSR_SELECT_FILTER_DESELECTED_LABEL");
		else // default or SelectFilters.ALL
			return getLocalizedResource("GSR_SELECT_FILTER_ALL_LABEL");
	}
	
	public NSMutableArray<GSRSearchResult.SelectFilters> selectFilters()
	{
		if (selectFilters == null)
		{
			selectFilters = new NSMutableArray();
			selectFilters.addObject(GSRSearchResult.SelectFilters.ALL);
			selectFilters.addObject(GSRSearchResult.SelectFilters.SELECTED);
			selectFilters.addObject(GSRSearchResult.SelectFilters.DESELECTED);
		}
		return selectFilters;
	}
	
	//Handles navigation link submission.
    @Override
    public WOComponent processForm(String actionChoice)	
    {
        WOComponent nextPage = null;

		// A null action returns null without touching the list.
		if (actionChoice != null)
		{
			actionChoice = actionChoice.trim();
			
			WebAction action = null;
			try {
				// An unknown name throws IllegalArgumentException, which is swallowed so the
				// string can still be checked against the batch commands below.
				action = WebAction.valueOf(actionChoice);
				
				switch (action)
				{
					case CANCEL:
						nextPage = cancelAction();
						break;
					case CONTINUE:
						nextPage = continueAction();
						break;
					case NEW_SEARCH:
						nextPage = newSearch();
						break;
					case CHANGE_SELECTION_STATE:
						nextPage = changeSelectFilterAction();
						break;
				}			
			}
			catch ( IllegalArgumentException e ) 
			{
				// fall through
			}
			
			// nextPage is also null when an enum action returned null, as continueAction does when
			// no request bean is set; that string then matches none of the batch commands and
			// reaches super.processForm.
			if (nextPage == null)
			{
				// The batch commands only move the list and leave nextPage null, so the method
				// returns null for them.
				if (actionChoice.equalsIgnoreCase("cvdisplaybatchsubmitnext")) 
					contentTextList.nextPageAction();
				else if (actionChoice.equalsIgnoreCase("cvdisplaybatchsubmitprev"))
					contentTextList.previousPageAction();
				else if (actionChoice.startsWith("cvdisplaybatchindex"))
				{
					// Example: "cvdisplaybatchindex+3" splits on "+" into "cvdisplaybatchindex"
					// and "3", so page index 3 is set. This check uses case-sensitive startsWith,
					// unlike the two equalsIgnoreCase checks above.
					StringTokenizer st = new StringTokenizer(actionChoice, "+"); // cvdisplaybatchindex+
					try
					{
						st.nextToken(); // skip the first token with the text: cvdisplaybatchindex
						String index = st.nextToken(); // read in the second that should have the index
						int indexToUse = Integer.parseInt(index);
						contentTextList.setCurrentPageIndex(indexToUse);
					}
					catch( NoSuchElementException nsee )
					{
						// Reached when nothing follows the command, as in "cvdisplaybatchindex" or
						// "cvdisplaybatchindex+"; the current page stays as it is.
						logger.error("Missing index of page to navigate to \"" + actionChoice + "\" : " + nsee, nsee);
					}
					catch( NumberFormatException nfe)
					{
						logger.error("Unable to parse index of page to navigate to \"" + actionChoice + "\" : " + nfe, nfe);
					}
				}
				else
				{
					nextPage = super.processForm(actionChoice);
					// A review page opened from this list is marked as a preview and given the
					// edit wrapper.
					if (nextPage instanceof ContentReview)
					{
						((ContentReview)nextPage).setIsGSRPreview(true);
						((ContentReview)nextPage).setDisplayWrapper("EditPageWrapper");
					}			
				}
			}
		}
        return nextPage;
    }

    /**
     * Produces script that submits the form with "CONTINUE", which processForm maps back to
     * continueAction.
     */
    public String contineuActionScript()
    {
    	return "javascript:SubmitForm('" + WebAction.CONTINUE.toString() + "');";
    }
    
    public WOComponent continueAction()
    {
    	WOComponent nextPage = null;
    	
    	try
    	{
    		if (getGSRRequestBean()!= null)
    		{
				String applicationInstance = ((Application)this.application()).getInstanceNumber();
				// Counts the selection records keyed by this application's instance number and the
				// current session ID.
				int numberOfDocsSelected = GSRSearchResult.selectionCount(applicationInstance, this.session().sessionID());
				if (numberOfDocsSelected > 0)
				{
					nextPage = pageWithName(GSRReplaceOptions.class);
					((GSRReplaceOptions)nextPage).setGsrRequestBean(getGSRRequestBean());
					((GSRReplaceOptions)nextPage).setContentTextList(contentTextList());
				}
				else
				{
					// Redisplay this page with the "no documents selected" error
					setNoSelectionError(true);
					// Returning this redisplays the same list with the error flag on.
					nextPage = this;
				}
    		}
    	}
		catch(CVDatabaseException e)
		{
			logger.error(e, e);
			// On a database failure the error page links back to gsrFindPage().
			nextPage = detailedErrorPage(gsrFindPage(), getLocalizedResource("GSRLIST_CREATEREQANDDOCDETAILS_ERROR_RETURN_LINK"),
					getLocalizedResource("GSRLIST_CREATEREQANDDOCDETAILS_ERROR_TITLE"), getLocalizedResource("GSRLIST_CREATEREQANDDOCDETAILS_ERROR"));
		}
    	return nextPage;
    }
    
	public String cancelButtonScript()
    {
    	return "javascript:SubmitForm('" + WebAction.CANCEL.toString() + "');";
    }
    
    public WOComponent cancelAction()
    {
		WOComponent nextPage;
		try
		{
			// Delete search result selection records for this session
			GSRSearchResult.deleteForIntanceAndSession(((Application)this.application()).getInstanceNumber(), this.session().sessionID());
			nextPage = pageWithName(ManagementHome.class);
		}
		catch(CVDatabaseException e)
		{
			logger.debug(e, e);
			nextPage = detailedErrorPage(pageWithName(GSRFind.class), getLocalizedResource("GSR_DELETEGSRSEARCHRESULT_ERROR_RETURN_LINK"),
					getLocalizedResource("GSR_DELETEGSRSEARCHRESULT_ERROR_TITLE"), getLocalizedResource("GSR_DELETEGSRSEARCHRESULT_ERROR"));
		}
		return nextPage;
    }
    
	public String newSearchScript()
	{
		return "javascript:SubmitForm('" + WebAction.NEW_SEARCH.toString() + "')";
	}
    
    public WOComponent newSearch()
    {
		WOComponent nextPage = pageWithName(GSRFind.class);
		return nextPage;
    }

    public String changeSelectFilterScript()
    {
    	return "javascript:SubmitForm('" + WebAction.CHANGE_SELECTION_STATE.toString() + "');";
    }
    
    public WOComponent changeSelectFilterAction()
    {
		// Depending on Selected Filter, update the content list.
		try {
			// A null filter makes this switch throw NullPointerException, which is not caught
			// here. A database failure is logged and an error page is shown instead.
			switch (selectFilter)
			{
				case ALL:
					contentTextList.filterByAll();
					break;
				case SELECTED:
					contentTextList.filterBySelected();
					break;
				case DESELECTED:
					contentTextList.filterByDeselected();
					break;	
			}
		} catch (CVDatabaseException e) {
			logger.error(e, e);
			return detailedErrorPage(gsrFindPage(), getLocalizedResource("GSRLIST_FILTER_ERROR_RETURN_LINK"),
					getLocalizedResource("GSRLIST_FILTER_ERROR_TITLE"), getLocalizedResource("GSRLIST_FILTER_ERROR"));
		}
		// After filtering, the same page is shown again with the filtered list.
		return this;
    }
    
    /**
     * Exposes the inherited list to page bindings and passes it on to GSRReplaceOptions in
     * continueAction.
     */
    public ContentTextList contentTextList()
    {
    	return contentTextList;
    }

	public GSRRequestBean getGSRRequestBean() {
		return gsrRequestBean;
	}

	public void setGSRRequestBean(GSRRequestBean gsrRequestBean) {
		this.gsrRequestBean = gsrRequestBean;
	}

	public boolean noSelectionError() {
		return noSelectionError;
	}

	public void setNoSelectionError(boolean noSelectionError) {
		this.noSelectionError = noSelectionError;
	}

	public GSRSearchResult.SelectFilters getSelectFilter() {
		return selectFilter;
	}

	public void setSelectFilter(GSRSearchResult.SelectFilters selectFilter) {
		this.selectFilter = selectFilter;
	}
}
