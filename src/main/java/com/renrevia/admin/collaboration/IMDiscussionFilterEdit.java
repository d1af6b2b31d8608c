/*
 * Edits one message filter of a discussion board: either a custom filter with a typed name and
 * class, or one picked from the built-in defaults. The list page calls useFilter to load the form
 * state, where a null filter means a new one, and the form then binds to the public fields. On
 * save, handleDefault copies the chosen default's name and class into the fields and validation
 * sets the error flags. A new filter is then inserted, linked to the board and given a sort order
 * before the shared editing context is saved.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.DBMessageFilter;
import com.renrevia.model.DiscussionBoard;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;

import java.util.Enumeration;

public class IMDiscussionFilterEdit extends AdminBasePage implements INavigationForm {

	/**
	 * Null while creating a new filter; saveAction then creates and inserts it.
	 */
	public DBMessageFilter filter = null;
	public boolean filterNameError = false;
	public boolean filterClassError = false;
	public String filterClass = null;
	public String filterName = null;
	public DiscussionBoard board = null;
	public boolean pageError = false;
	public boolean addCustom = false;
	public boolean active = true;
	/**
	 * Filter classes already attached to the board, filled by defaultFilters() so that defaults
	 * whose class is in use are not offered again.
	 */
	public NSMutableSet existingFilters = new NSMutableSet();
	public boolean eoFilterNameFieldFailed = false;
    public boolean eoFilterClassFieldFailed = false;
    
	/**Public Constructor**/
	public IMDiscussionFilterEdit(WOContext context) {
        super(context);
    }
    /**Public Methods**/
    public void useFilter(DBMessageFilter val, DiscussionBoard board) {
    		this.filter = val;
    		this.board = board;
    		if( filter != null ) {
    			this.filterName = filter.filterName();
    			this.filterClass = filter.filterClass();
    			this.addCustom = filter.isCustomFilter();
    			this.active = filter.isActive();
    			if ( !this.addCustom )
    				this.selectedFilter = filter.filterName();
    		}
    }
	/**
	 * Cache of the default filter names still available for the board; stays null when none
	 * remain.
	 */
	private NSMutableArray defaultFilters = null;
	//Returns the dictionary of default filters, mapping filter name to filter class
	public NSMutableDictionary defaultFiltersDict() {
		return DBMessageFilter.defaultFiltersDict();
	}
	public String nextFilter = null;
	public String selectedFilter = null;
    /**
     * Default filter names are resource keys, so nextFilter is shown through the localized
     * resource lookup.
     */
    public String localizedFilterName() {
    	return super.getLocalizedResource(nextFilter);
    }
	/**
	 * Built once: it gathers the classes of the board's filters, then keeps each default name
	 * whose mapped class is not among them. For example, if the board already holds the class
	 * mapped to one of two defaults, only the other name is returned. The board must be set first.
	 */
	public NSArray defaultFilters() {
		if (defaultFilters == null) {
			NSArray tempFilters = board.messageFilters();
			if ( tempFilters != null ) {
				Enumeration e = tempFilters.objectEnumerator();
				while (e.hasMoreElements()) {
					DBMessageFilter tempFilter = (DBMessageFilter)e.nextElement();
					existingFilters.addObject( tempFilter.filterClass() );
				}
			}
			NSArray defFilters = defaultFiltersDict().allKeys();
			Enumeration e = defFilters.objectEnumerator();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				String defclass = (String)defaultFiltersDict().objectForKey(key);
				if ( !existingFilters.containsObject(defclass)) {
					if (defaultFilters == null)
						defaultFilters = new NSMutableArray();
					defaultFilters.addObject(key);
				}
			}
		}
    	return defaultFilters;
	}
	/**
	 * Save is offered for a custom filter, or when at least one default is still free to add.
	 */
	public boolean showSaveButton() {
		boolean result = false;
		if ( addCustom ) {
			result = true;
		}
		else if ( defaultFilters() != null && defaultFilters().count() > 0 ) {
			result = true;
		}
		else result = false;
		return result;
	}
	/**
	 * For a default filter the dictionary decides both name and class, overriding whatever the
	 * fields hold.
	 */
	public void handleDefault() {
		if ( !addCustom && selectedFilter != null) {
			filterName = selectedFilter;
			filterClass = (String)defaultFiltersDict().objectForKey(selectedFilter);
		}
	}
	/**
	 * Returns null on validation errors, so the same page redisplays with the error flags set; the
	 * EO field-failure flags also count as errors.
	 */
	public WOComponent saveAction() {
		WOComponent nextPage = null;
		handleDefault();
		this.pageError = false;
		this.filterNameError = false;
		this.filterClassError = false;
		filterNameError = ( filterName == null || filterName.trim().equals("") || this.eoFilterNameFieldFailed ) ;
		filterClassError = ( filterClass == null || filterClass.trim().equals("") || this.eoFilterClassFieldFailed ) ;
		pageError = ( filterNameError || filterClassError );
		if ( !pageError ) {
			try {
				// A new filter joins the board relationship from both sides and gets its active,
				// custom and sort-order values only at creation; an edit changes only the name and
				// class.
				if (filter == null) {
					filter = new DBMessageFilter();
					super.defaultEditingContext().insertObject( filter );
					filter.addObjectToBothSidesOfRelationshipWithKey( board, "discussionBoard");
					filter.setActive(active);
					filter.setCustomFilter(addCustom);
					if ( board.messageFilters() != null && board.messageFilters().count() > 0 ) 
						filter.setSortOrder( new Integer (board.messageFilters().count() - 1));
					else 
						filter.setSortOrder( new Integer (0));
				}
				filter.setFilterClass( filterClass );
				filter.setFilterName( filterName );
				super.defaultEditingContext().saveChanges();
				nextPage = returnPage();
			} catch (Exception e) {
				logger.error(e, e);
				super.defaultEditingContext().revert();
				nextPage = super.genericErrorPage(returnPage());
			}
		}
		return nextPage;
	}
	
    public WOComponent returnPage() {
    	IMDiscussionFilterList nextPage = (IMDiscussionFilterList)pageWithName("IMDiscussionFilterList");
    	nextPage.useDiscussion(board);
        return nextPage;
    }
    public WOComponent cancelAction() {
        return this.returnPage();
    }
    /**INavigationForm implementation**/
    public WOComponent processForm(String actionChoice) {
		if ( actionChoice != null ) {
		    if ( actionChoice.equals("saveAction") ) {
				return this.saveAction();
			} else if ( actionChoice.equals("cancelAction") ) {
				return this.cancelAction();
			}
		}
		return null;
	}

}
