/*
 * Runs the progress page for a background CVProgressThread and chooses where to go when the work
 * is done. useThread stores the thread and copies its id into threadId. iFrameToUse hands that
 * same thread to a new ProgressIFrame. returnPage builds the next page and copies the thread's
 * results into it, so useThread must be called with a thread before returnPage reaches a BatchList
 * or ExportSummary.
 */
package com.renrevia.admin.application;

import com.renrevia.admin.data.ExportSummary;
import com.renrevia.admin.management.BatchList;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ProgressComponent extends AdminBasePage {
	private String valueToUse = null;
	/**
	 * Public so it can be read directly. Only useThread keeps it in step with the stored thread.
	 */
	public String threadId = null;
	public String scriptServerPath = null;
	private String wrapperPage = null;
	private CVProgressThread thread = null;
	private String returnPage = null;
	private WOComponent returnComponent = null;
	private String pageTitle = null;
		
	public ProgressComponent(WOContext aContext) {
		super(aContext);
	}
	
	
	public String valueToUse(){
		return this.valueToUse;
	}
	

	public void setValueToUse (String val){
		this.valueToUse = val;
	}
	
	/**
	 * A null argument is ignored, so any earlier thread and id stay in place; this call never
	 * clears them.
	 */
	public void useThread (CVProgressThread thread){
		if (null != thread){		
			this.thread = thread;
			this.threadId = thread.getid();
		}
	}
	
	
	/**
	 * Each call creates a new ProgressIFrame and passes it this page's thread, so the frame reads
	 * the same thread's state.
	 */
	public WOComponent iFrameToUse(){
		ProgressIFrame nextPage = (ProgressIFrame)pageWithName("ProgressIFrame");
		nextPage.useThread(this.thread);
		return nextPage;
	}
	
	
	/**
	 * A component given to setReturnComponent wins. Only when it is null is a page built from the
	 * name passed to useReturnPage.
	 */
	public WOComponent returnPage(){
		WOComponent nextPage = getReturnComponent();
		
		if (nextPage == null)
			nextPage =  pageWithName(returnPage);
			
		// BatchList gets both the thread's total progress and its summary dictionary, while
		// ExportSummary below gets only the dictionary.
		if (nextPage instanceof BatchList){
			((BatchList)nextPage).setStatus(this.thread.getTotalProgress());				
			((BatchList)nextPage).setSummaryDict(this.thread.getSumaryDict());			
		}
		
		if (nextPage instanceof ExportSummary){
			((ExportSummary)nextPage).setSummaryDict(this.thread.getSumaryDict());
		}
			
		return nextPage;
	}
	
	
	public void useReturnPage(String val){
		this.returnPage = val;
	}

	/**
	 * @param wrapperPage the wrapperPage to set
	 */
	public void setWrapperPage(String wrapperPage) {
		this.wrapperPage = wrapperPage;
	}


	/**
	 * @return the wrapperPage
	 */
	public String getWrapperPage() {
		return this.wrapperPage;
	}


	/**
	 * @param returnComponent the returnComponent to set
	 */
	public void setReturnComponent(WOComponent returnComponent) {
		this.returnComponent = returnComponent;
	}


	/**
	 * @return the returnComponent
	 */
	public WOComponent getReturnComponent() {
		return this.returnComponent;
	}


	/**
	 * @param pageTitle the pageTitle to set
	 */
	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}


	/**
	 * @return the pageTitle
	 */
	public String getPageTitle() {
		return this.pageTitle;
	}
	
}
