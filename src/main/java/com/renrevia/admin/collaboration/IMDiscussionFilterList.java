/*
 * Lists a discussion board's message filters in ascending sortOrder and handles their management.
 * Admins can open the edit page for a new custom, new default or existing filter, switch a filter
 * on or off, swap its order with a neighbour, and delete checked rows. useDiscussion must be
 * called first, because filters() reads the board and feeds the display group. The sorted array is
 * cached and cleared after each order change or deletion so the next call re-sorts. Deletion goes
 * through a confirmation page that calls back deleteAction, which renumbers the remaining filters
 * from 0.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.DBMessageFilter;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

public class IMDiscussionFilterList extends AdminHoverListPage implements INavigationForm, IDeletableContentContainer {
	/** the discussion board whose filters are listed **/
	public DiscussionBoard board = null;
	/** next filter for iteration **/
    public DBMessageFilter nextFilter = null;
    /** holds page level error **/
	public boolean pageError = false;
	/** holds selection error **/
	public boolean selectionError = false;
	/**property that holds an array version of this discussion boards filters **/
	private NSArray filters = null;
	/** holds all the objects returned from the data display group that are selected **/
	public NSMutableArray _selectedObjects = new NSMutableArray();
	
    /**public constructor **/
    public IMDiscussionFilterList(WOContext context) {
        super(context);
        super.initializeDisplayGroups(DBMessageFilter.eoEntityName());
    }
    
    /**
     * Sets the board and loads its sorted filters into the display group; other methods read
     * board, so this call comes first.
     */
    public void useDiscussion( DiscussionBoard board ) {
    	this.board = board;
		this.dataDisplayGroup.setObjectArray( filters() );
	}
    
    /** returns an array of sorted message filters for the given discussion board **/
    public NSArray filters () {
    	if ( filters == null  && board.messageFilters() != null) {
    		//Provide ordering
    		Object[] orderings = { EOSortOrdering.sortOrderingWithKey( "sortOrder", EOSortOrdering.CompareAscending) }; 
    		filters = EOSortOrdering.sortedArrayUsingKeyOrderArray( board.messageFilters(), new NSArray( orderings ) );
    	}
    	return this.filters;
    }
    
    /**this method goes out and pulls any localized strings if needs be**/
    public String filterName() {
    	if (nextFilter.isCustomFilter()) return nextFilter.filterName();
    	return super.getLocalizedResource(nextFilter.filterName());
    }
    
    /** returns the section title for the page **/
    public String sectionTitle() {
    	return super.sectionHeadingTitleWithCount("IMDISCUSSIONFILTERLIST_SECTION_LABEL",this.dataDisplayGroup.allObjects());
    }

    /**
     * Setting addCustom to true makes the edit page take a typed name and class; addDefaultFilter
     * sets it to false so a default is picked instead.
     */
    public WOComponent addFilter() {
		IMDiscussionFilterEdit nextPage = (IMDiscussionFilterEdit)pageWithName("IMDiscussionFilterEdit");
		nextPage.addCustom = true;
		nextPage.useFilter(null, this.board);
		return nextPage;
	}
	public WOComponent addDefaultFilter() {
		IMDiscussionFilterEdit nextPage = (IMDiscussionFilterEdit)pageWithName("IMDiscussionFilterEdit");
		nextPage.addCustom = false;
		nextPage.useFilter(null, this.board);
		return nextPage;
	}
	public WOComponent editFilter() {
		IMDiscussionFilterEdit nextPage = (IMDiscussionFilterEdit)pageWithName("IMDiscussionFilterEdit");
		nextPage.useFilter(this.nextFilter, this.board);
		return nextPage;
	}
	/**
	 * Checkbox setter for the current row: it adds or removes nextFilter, so a filter appears at
	 * most once.
	 */
	public void setItemChecked(boolean newItemChecked) {
		if (newItemChecked) {
			if (!_selectedObjects.containsObject(nextFilter))
				_selectedObjects.addObject(nextFilter);				
		} else {
			if (_selectedObjects.containsObject(nextFilter))
				_selectedObjects.removeObject(nextFilter);
		}
	}
	
	public boolean itemChecked() {
		return (_selectedObjects.containsObject(nextFilter));
	}
	/**
	 * Valid only when at least one row is checked; also sets selectionError for the page.
	 */
	public boolean isValid() {
		pageError = false;
		selectionError = false;
		selectionError = (_selectedObjects == null || _selectedObjects.count() == 0);
		pageError = selectionError;
		return !pageError;
	}
	/**
	 * Returns null when nothing is checked, which leaves this page up showing the error. The
	 * confirmation page receives this page so it can call back deleteAction.
	 */
	public WOComponent confirmDeletion() {
		DeleteConfirmationPage nextPage = null;
		if (isValid()) {
			try {
				nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
				nextPage.useDeletableContentPage(this);
				nextPage.useDeleteConfirmationMessage(confirmDeletionMessage(_selectedObjects.count()));
			}
			catch (Throwable e) {
				ExceptionLogWriter.logException(e,"IMDiscussionList.confirmDeletion()");
			}
		}
		return nextPage;
	}
	
	/**
	 * Saves the flag at once, and the null return keeps this page. On failure the change is
	 * reverted and an error page is shown.
	 */
	public WOComponent activateFilter() {
		WOComponent nextPage = null;
		try {
			this.nextFilter.setActive(true);
			super.defaultEditingContext().saveChanges();
		}
		catch (Exception e) {
			logger.error(e,e);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage("IMDiscussionList");
		}
		return nextPage;
	}
	
	public WOComponent deActivateFilter() {
		WOComponent nextPage = null;
		try {
			this.nextFilter.setActive(false);
			super.defaultEditingContext().saveChanges();
		}
		catch (Exception e) {
			logger.error(e,e);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage("IMDiscussionList");
		}
		return nextPage;
	}
	/**
	 * True unless the row is the last by sort order; with three filters, the row at index 2 hides
	 * the up control. showDown is the mirror, false only at index 0.
	 */
	public boolean showUp() {
		boolean result = false;
		if (this.filters() != null && this.filters().count() > 0 ) {
			int indexToUse = filters().indexOfObject(nextFilter);
			int lastIndex = filters().count() - 1;
			result = ( indexToUse < lastIndex );
		}
		return result;
	}
	public boolean showDown() {
		boolean result = false;
		if (this.filters() != null && this.filters().count() > 0 ) {
			int indexToUse = filters().indexOfObject(nextFilter);
			int firstIndex = 0;
			result = ( indexToUse > firstIndex );
		}
		return result;
	}
	/**
	 * Swaps sort values with the next filter, using positions as sort values: at index 1 of 3,
	 * this filter gets 2 and the one at index 2 gets 1. This holds only while each sortOrder
	 * equals its position, which deleteAction restores. After saving, the cache is cleared so the
	 * display group reloads in the new order.
	 */
	public WOComponent moveUp() {
		WOComponent nextPage = null;
		try {
			if (this.filters() != null && this.filters().count() > 0 ) {
				int indexToUse = filters().indexOfObject(nextFilter);
				if ( indexToUse >=0 && indexToUse < (filters().count() - 1 ) ) {
					nextFilter.setSortOrder( new Integer (indexToUse + 1 ));
					DBMessageFilter theOTherFilter = (DBMessageFilter) filters.objectAtIndex(indexToUse + 1 );
					theOTherFilter.setSortOrder( new Integer (indexToUse  ));
				}
				super.defaultEditingContext().saveChanges();
				filters = null;
				this.dataDisplayGroup.setObjectArray( filters() );
			}
		}
		catch (Exception e) {
			logger.error(e,e);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage("IMDiscussionList");
		}
		return nextPage;
	}
	/**
	 * Mirror of moveUp: at index i this filter takes i-1 and the filter before it takes i.
	 */
	public WOComponent moveDown() {
		WOComponent nextPage = null;
		try {
			if (this.filters() != null && this.filters().count() > 0 ) {
				int indexToUse = filters().indexOfObject(nextFilter);
				if ( indexToUse > 0 && indexToUse <= (filters().count() - 1 ) ) {
					nextFilter.setSortOrder( new Integer (indexToUse - 1 )  );
					DBMessageFilter theOTherFilter = (DBMessageFilter) filters.objectAtIndex(indexToUse - 1 );
					theOTherFilter.setSortOrder( new Integer (indexToUse  ));
				}
				super.defaultEditingContext().saveChanges();
				filters = null;
				this.dataDisplayGroup.setObjectArray( filters() );
			}			
		}
		catch (Exception e) {
			logger.error(e,e);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage("IMDiscussionList");
		}
		return nextPage;
	}
	/**
	 * Builds the prompt from localized parts and uses the singular label only when count is 1. For
	 * example, three rows give the about-to-delete text, then 3, the plural label, a period and
	 * the content text.
	 */
	private String confirmDeletionMessage (int count) {
		StringBuffer sb = new StringBuffer();
		String recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL");
		if (count == 1) {
			recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
		}
		sb.append( super.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE") )
		.append(" ")
		.append(count)
		.append(" ")
		.append(recordsLabel)
		.append(". ")
		.append( super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT") );
		return sb.toString();
	}
	
	/**
	 * Deletes the checked filters walking backwards, preparing each one before deleting it, then
	 * saves. It then re-sorts the survivors and renumbers them from 0, so orders 0,1,2,3 minus the
	 * one at 1 become 0,1,2, and a second save stores that. Errors revert unsaved changes and show
	 * an error page linking to a fresh list.
	 */
	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		try {
			for (int i = _selectedObjects.count(); i > 0; i--) {
				DBMessageFilter filter = (DBMessageFilter)_selectedObjects.objectAtIndex(i-1);
				filter.prepareForDeletion();
				super.defaultEditingContext().deleteObject(filter);
			}
			super.defaultEditingContext().saveChanges();
			//Recompute sort order
			this.filters = null;
			if ( this.filters() != null ) {
				Enumeration e = this.filters().objectEnumerator();
				int sortOrder = 0;
				while (e.hasMoreElements()) {
					DBMessageFilter theFilter = (DBMessageFilter)e.nextElement();
					theFilter.setSortOrder( new Integer (sortOrder) );
					sortOrder++;
				}
			}
			super.defaultEditingContext().saveChanges();
			nextPage = returnSamePage();
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			super.logException(e, "");
			nextPage = super.genericErrorPage(returnSamePage(),"IMDISCUSSIONFILTERLIST_RETURN_LINK");
		}
		return nextPage;
	}
	
	public boolean canDeleteDiscussion () {
		return true;
	}
	
	public boolean canEditDiscussions () {
		return true;
	}
	
	/**
	 * Builds a fresh list page rather than returning this one, so the cache and checked rows start
	 * empty.
	 */
	public WOComponent returnSamePage() {
		IMDiscussionFilterList nextPage = (IMDiscussionFilterList)pageWithName("IMDiscussionFilterList");
    	nextPage.useDiscussion(board);
    	return nextPage;
	}
	
    /**
     * Leaves for the discussion board list.
     */
    public WOComponent returnPage() {
    	IMDiscussionList returnPage = (IMDiscussionList)pageWithName("IMDiscussionList");
        return returnPage;
    }
    
    public boolean isCustomFilter() {
    	return this.nextFilter.isCustomFilter();
    }
    
    /**INavigationForm implementation**/
    public WOComponent processForm(String actionChoice) {
		// Only confirmDeletion is dispatched from the form; other choices return null.
		if ( actionChoice != null && actionChoice.equals("confirmDeletion") ) {
			return this.confirmDeletion();
		}
		return null;
	}
}
