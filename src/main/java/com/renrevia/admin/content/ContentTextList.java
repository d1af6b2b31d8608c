package com.renrevia.admin.content;

import com.renrevia.foundation.database.Order;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.ContentText;
import com.renrevia.model.GSRSearchResult;
import com.renrevia.model.GSRSearchResult.SelectFilters;
import com.renrevia.model.IContentText;
import com.renrevia.model.IContentText.SortBy;
import com.renrevia.services.components.IPagedData;
import com.webobjects.eocontrol.EOEditingContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * This class provides paging behavior for a list of contentText objects.
 *
 *
 */
public class ContentTextList implements IPagedData {
    public static Logger logger = Logger.getLogger(ContentTextList.class);

    /**
     * The ID list, either ids or guids depending on {@code dataSource}
     */
    private List<String> source = null;

    /**
     * Holds the content text objects of the current page.
     */
    private List<IContentText> pageData = null;

    /**
     * The source of the data for paging.  MEMORY will page over the source while DATABASE will
     * fetch data out of the database.
     */
    private DataSource dataSource = null;

    private List<String> selectedIDList = new ArrayList<String>();

    private String instance;

    private String sessionID;

    /**
     * private enum used to specify source of data.
     */
    private enum DataSource {
        MEMORY, DATABASE
    };

    /**
     * Default page size.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Page size for this page.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;

    /**
     * Default DB sort field.
     */
    private static SortBy DEFAULT_SORT = SortBy.DOCUMENTID;

    /**
     * Holds the current DB sort field.
     */
    private SortBy lastSort = null;

    /**
     * The default sort order is Ascending.
     */
    private Order sortOrder = Order.ASCENDING;

    /**
     * With no filter chosen yet, fetch and the filter methods work on all hits.
     */
    private SelectFilters lastSelectFilter = SelectFilters.ALL;

    /**
     * Current page index is zero based.
     */
    private int page = 0;

    /**
     * Flag indicating that a page has been set using setCurrentPage, if false,
     * then setPageSize was called.
     */
    private boolean newPageSet;

    /** Editing context used to make our ContentTexts */
    private EOEditingContext ec;

    /**
     * default constructor. Setup paging from the database.
     */
    public ContentTextList() {
    	 //we will be paging off the database
    }

    /**
     * Constructor which allows a {@code source} to be specified up front.
     * <em>NOTE:</em> This constructor sets the source data of this instance and
     * will page out of memory.
     *
     * @param idList :
     *            The List of contentTextIDList guids to use for paging.
     * @throws IllegalArgumentException :
     *             if {@code idList} is {@code null}.
     */
    public ContentTextList(List<String> idList) {
        // A list built here pages from memory. Its fetch throws NotImplementedException, so it
        // cannot be sorted or filtered.
        if (idList == null) {
            throw new IllegalArgumentException("The idList cannot be null");
        }
        dataSource = DataSource.MEMORY;
        setSource(idList);
    }

    /**
     * Sets up paging off the database for the given instance and session and
     * fetches the initial list of IDs.
     *
     * @param instance :
     *            The instance the search results belong to.
     * @param sessionID :
     *            The session the search results belong to.
     * @throws CVDatabaseException
     */
    public void initFromDatabase(String instance, String sessionID) throws CVDatabaseException {
    	// Instance and session must be set before processContentTextRecords, which reads them to
    	// query the database.
    	dataSource = DataSource.DATABASE;
    	setInstance(instance);
    	setSessionID(sessionID);
    	//process the initial request for data to be on the screen
    	processContentTextRecords(null, null);
    }

    /**
     * Sort by numeric ID (default sort order)
     *
     * @throws CVDatabaseException
     *
     */
	public void sortByDocumentId() throws CVDatabaseException {
        fetch(SortBy.DOCUMENTID, getLastSelectFilter());
	}

	/**
     * Sort by locale
     *
     * @throws CVDatabaseException
     *
     */
    public void sortByLocale() throws CVDatabaseException {
        fetch(SortBy.LOCALE, getLastSelectFilter());
    }

    /**
     * Sort by workflow-step
     *
     * @throws CVDatabaseException
     *
     */
    public void sortByWorkflow() throws CVDatabaseException {
        fetch(SortBy.WORKFLOW, getLastSelectFilter());
    }

    /**
     * Sort by channel
     *
     * @throws CVDatabaseException
     *
     */
    public void sortByChannel() throws CVDatabaseException {
        fetch(SortBy.CHANNEL, getLastSelectFilter());
    }

    /**
     * Filter by selected items
     *
     * @throws CVDatabaseException
     *
     */
    public void filterBySelected() throws CVDatabaseException {
        fetch(getLastSort(), SelectFilters.SELECTED);
    }

    /**
     * Filter by all items
     *
     * @throws CVDatabaseException
     *
     */
    public void filterByAll() throws CVDatabaseException {
        fetch(getLastSort(), SelectFilters.ALL);
    }

    /**
     * Filter by deselected items
     *
     * @throws CVDatabaseException
     *
     */
    public void filterByDeselected() throws CVDatabaseException {
        fetch(getLastSort(), SelectFilters.DESELECTED);
    }

    /**
     * Sort contentTextList
     * @param sortBy
     * @throws CVDatabaseException
     */
	public void fetch(SortBy sortBy, SelectFilters selectFilter) throws CVDatabaseException {
		//Now specific to this implementation, togle if appropriate
        SortBy lastSort = getLastSort();
		// Asking for the same sort field again flips the direction. A new field starts ascending
		// again. The filter methods pass the last sort, so a filter change keeps the current
		// sort field and direction.
		if (lastSort != null && lastSort.equals(sortBy)) {
			if (selectFilter == getLastSelectFilter()) {
            Order sortOrder = getSortOrder();
			setSortOrder(sortOrder.equals(Order.ASCENDING) ? Order.DESCENDING : Order.ASCENDING);
			}
        } else {
        	//if sorting on a new field always return to ascending order
			setSortOrder(Order.ASCENDING);
        }

        // This may be null when a filter is applied before any sort. processContentTextRecords
        // then falls back to the document ID sort, but null is what gets stored here.
        setLastSort(sortBy);
        setLastSelectFilter(selectFilter);

        //now fetch the data
        setCurrentPageIndex(0);
		// If neither the ID-list constructor nor initFromDatabase has run, dataSource is null and
		// this switch throws a NullPointerException.
		switch (dataSource) {
		case MEMORY:
            //Should apply the new sort to the object list, but not done for this implementation
            throw new NotImplementedException("In memory sorting in not currently implemented");
		case DATABASE:
			processContentTextRecords(sortBy, selectFilter);
			break;
		}
	}

    /**
    * Sets the source data to be work over.
    * <em>NOTE:</em> changing the source data will change the page returned by
    * {@link #getPageList}.
    *
    * @param source :
    *            The List to use for paging.
    * @throws IllegalArgumentException :
    *             if {@code source} is {@code null}.
    */
   public void setSource(List source) {
       if (source == null) {
           throw new IllegalArgumentException("Source List must not be null");
       }
       this.source = source;
   }

   /**
    * Fetches the results.
    *
    * @return contentTextIDs found in the last search
    */
   public List getSource() {
       return source;
   }

   /**
    * Sets the PageSize and resets the current page index to {@code 0} if the
    * size changes and there haven't been any changes made to the current page.
    * <em>NOTE:</em> The current page is dictated by the {@code newPageSet} flag.
    *
    * @param pageSize :
    *            The size of the resulting pages.
    * @see #newPageSet
    */
   public void setPageSize(int pageSize) {
       // set the new size
       if (pageSize != this.pageSize) {
           // The page is reset only when the size really changes and setCurrentPageIndex has not
           // been called since the index was last read.
           this.pageSize = pageSize;
           //clear the cached page data so it is fetched again
           pageData = null;
           // if setCurrentPage was not called, we set the current page to 0
           if (!newPageSet) {
               page = 0;
           }
       }
   }

   /**
    * Fetches the paging size.
    *
    * @return paging size
    */
   public int getPageSize() {
       return pageSize;
   }

   /**
    * Sets the current page {@code index} and sets the newPageSet flag.
    *
    * @param page :
    *            The 0 based index of the current page.
    * @see #newPageSet
    */
   public void setCurrentPageIndex(int page) {
       // newPageSet stays true until the next getCurrentPageIndex call, which stops setPageSize
       // from discarding this index in the meantime.
       this.page = page;
       newPageSet = true;
       //clear the cached page data so it is fetched again
       pageData = null;
   }

   /**
    * Fetches the current page {@code index}. Also sets the {@code newPageSet}
    * flag to {@code false}.<br>
    * <br>
    * If more elements have been removed from this List than fit on the current
    * page, the current page in reset to the last.
    *
    * @return 0 based page index
    * @see #newPageSet
    */
   public int getCurrentPageIndex() {
       // Reading the index clears newPageSet and pulls the page back to the last valid one. For
       // example, page 3 with 2 pages becomes page 1. An empty list always has one page, so the
       // index becomes 0.
       newPageSet = false;
       if (page >= getPageCount()) {
           page = getPageCount() - 1;
       }
       return page;
   }

   /**
    * Fetches the number of pages based {@code source} size and the page size.
    *
    * @return Number of paging pages
    */
   public int getPageCount() {
       float nrOfPages = (float) count() / (float) getPageSize();
       // Ceiling division that never returns 0. With a page size of 20: 45 items gives 2.25, so 3
       // pages. 40 items gives exactly 2. 0 items gives 1 page, so an empty list still has page 0.
       return (int) ((nrOfPages > (int) nrOfPages || nrOfPages == 0) ? nrOfPages + 1 : nrOfPages);
   }

   /**
    * Checks to see if the current page is the first in the paging sequence.
    *
    * @return {@code true} if it is the first page; otherwise {@code false}
    */
   public boolean isFirstPage() {
       // This has side effects, because getCurrentPageIndex clamps the page and clears newPageSet.
       // isLastPage and the page-available checks do the same.
       return getCurrentPageIndex() == 0;
   }

   /**
    * Checks to see if the current page is the last in the paging sequence.
    *
    * @return {@code true} if it is the last page; otherwise {@code false}
    */
   public boolean isLastPage() {
       return getCurrentPageIndex() == (getPageCount() - 1);
   }

   /**
    * Sets the current page to the page before the current.
    */
   public void previousPageAction() {
       if (!isFirstPage()) {
           // Moving the page directly leaves newPageSet alone. The cached objects are dropped so
           // getPageData reloads.
           page -= 1;
           pageData = null;
       }
   }

   /**
    * Sets the current page to the page following the current.
    */
   public void nextPageAction() {
       if (!isLastPage()) {
           page += 1;
           pageData = null;
       }
   }

   /**
    * Fetches the total number of elements in all the pages.
    *
    * @return The total number of paging elements
    */
   public int count() {
       return getSource().size();
   }

   /**
    * Fetches the first list in the current page.
    *
    * @return index of the first element
    */
   public int getFirstElementOnPage() {
       // Zero-based offset into source. Page 2 with a size of 20 starts at element 40.
       return (getPageSize() * getCurrentPageIndex());
   }

   /**
    * Fetches the last active element of the current page.
    *
    * @return index of the last element
    */
   public int getLastElementOnPage() {
       int endIndex = getPageSize() * (getCurrentPageIndex() + 1);
       int size = count();
       // Inclusive end, capped at the list size. With 45 items, page 2 gives min(60, 45) - 1 = 44.
       // An empty list gives -1, so getPageList returns an empty sublist.
       return (endIndex > size ? size : endIndex) - 1;
   }

   /**
    * Builds and returns a sublist of list elements based on the page size and
    * selected page {@code index}.
    *
    * @return The list for the current page
    */
   public List getPageList() {
       // Returns a subList view of the current source. The source is replaced on each database
       // fetch, not changed in place.
       return getSource().subList(getFirstElementOnPage(), getLastElementOnPage() + 1);
   }

   /**
    * Gets the data for the page.  The content text objects are looked up
    * from the guids of the current page.
    *
    * @param ec
    *            : The editing context
    * @return the content text objects of the current page
    * @throws CVDatabaseException
    */
   public List<IContentText> getPageData(EOEditingContext ec) throws CVDatabaseException {
	    // The page objects are cached until setCurrentPageIndex or a previous or next page action
	    // clears them. Any other change to the page or source must also clear pageData, or the old
	    // objects are returned.
	    if (pageData == null) {
	    	List<String> contentTextIDList = getPageList();
	    	//The source object is a list of contentText GUIDs
	    	List pageContentTextList = ContentText.contentTextListForGuidList(ec, contentTextIDList);
	    	pageData = pageContentTextList;
	    }
	    return pageData;
	}

   /**
    * Checks to see if there is another page after the current one.
    *
    * @return {@code true} if another page exists; otherwise {@code false}
    */
   public boolean isNextPageAvailable() {
       return !isLastPage();
   }

   /**
    * Checks to see if there is a page before the current one.
    *
    * @return {@code true} if another page exists; otherwise {@code false}
    */
   public boolean isPreviousPageAvailable() {
       return !isFirstPage();
   }

  public void processContentTextRecords(SortBy sortBy, SelectFilters selectFilter) throws CVDatabaseException {
	// Nulls fall back to the document ID sort and the ALL filter. The direction always comes from
	// the stored sortOrder.
	if (sortBy == null) {
		sortBy = DEFAULT_SORT;
	}
	if (selectFilter == null) {
		selectFilter = SelectFilters.ALL;
	}
	List<String> resultList =  GSRSearchResult.fetchContentTextIDList(getInstance(), getSessionID(), sortBy, getSortOrder(), selectFilter);
    setSource(resultList);
  }

    /**
     * Sets the editing context for the contained objects.
     *
     * <em>NOTE:</em> This should only be set once; setting a different
     * editing context afterwards fails an assertion, as it would indicate
     * significant application errors.
     *
     * @param ec
     */
    void setEditingContext(EOEditingContext ec) {
        // The assert only runs when assertions are enabled. Without them, a second, different
        // context silently replaces the first.
        if (ec == null) {
            throw new IllegalArgumentException("ERROR: Cannot handle null EditingContext!");
        }
        assert this.ec == null || this.ec == ec;
        this.ec = ec;
    }

    /**
     * Convenience method around {@link #getPageData(EOEditingContext)}.
     *
     * @see #getPageData(EOEditingContext)
     * @return The list of content texts for the current page
     * @throws CVDatabaseException in case of a database error.
     */
    public List<IContentText> pageData() throws CVDatabaseException {
        return getPageData(ec);
    }

    /**
     * Convenience method around {@link #pageData()}.
     *
     * @see #pageData()
     * @return content text at the specified {@code index} in the paged data.
     * @throws CVDatabaseException
     */
    public IContentText pageItem(int index) throws CVDatabaseException {
        IContentText item = null;
        // The index counts within the current page, from 0 to the page size minus 1, not within
        // the whole result list.
        item = pageData().get(index);
        return item;
    }

	public List<String> getSelectedIDList() {
		return selectedIDList;
	}

	public void setSelectedIDList(List<String> selectedIDList) {
		this.selectedIDList = selectedIDList;
	}

	public SortBy getLastSort() {
		return lastSort;
	}

	public void setLastSort(SortBy lastSort) {
		this.lastSort = lastSort;
	}

	public Order getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Order sortOrder) {
		this.sortOrder = sortOrder;
	}
	public void setLastSelectFilter(SelectFilters lastSelectFilter) {
		this.lastSelectFilter = lastSelectFilter;
	}

	public SelectFilters getLastSelectFilter() {
		return lastSelectFilter;
	}

	public String getInstance() {
		return instance;
	}
	public void setInstance(String instance) {
		this.instance = instance;
	}
	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Uses the context from setEditingContext, which must be set first. Each lock needs a matching
	 * unlockEC.
	 */
	public void lockEC() {
		ec.lock();
	}
	public void unlockEC() {
		ec.unlock();
	}
}
