package com.renrevia.services.components;

import java.util.List;

/**
 * A list that is shown one page of elements at a time.
 */
public interface IPagedData {

	public void setSource(List source);

	public List getSource();

	public void setPageSize(int pageSize);

	public int getPageSize();

	public void setCurrentPageIndex(int page);

	public int getCurrentPageIndex();

	public int getPageCount();

	public boolean isFirstPage();

	public boolean isLastPage();

	public void previousPageAction();

	public void nextPageAction();

	/** The number of elements in the whole list. */
	public int count();

	public int getFirstElementOnPage();

	public int getLastElementOnPage();

	/** The elements of the current page. */
	public List getPageList();

	public boolean isNextPageAvailable();

	public boolean isPreviousPageAvailable();
}
