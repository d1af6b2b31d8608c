/*
 * Runs as a progress thread that records content-find hits for one instance and session, then
 * prepares the results list page. performAction inserts the passed record IDs only when the list
 * is non-empty, builds a database-backed ContentTextList for the same instance and session, and
 * hands it with the request bean to the next page. Any exception is logged and swaps in the error
 * page. In every case the finally block sets the progress component's return page and then marks
 * the thread done.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.model.GSRSearchResult;
import com.webobjects.appserver.WOComponent;

import java.util.List;

import org.apache.log4j.Logger;

public class ContentTextFindResultProcessor extends CVProgressThread {
	public static Logger logger = Logger.getLogger(ContentTextFindResultProcessor.class);
	private GSRRequestBean gsrRequestBean = null;
	private List<String> unfilteredContentTextRecordIDList = null;
	private String sessionID = null;
	private String instance = null;

	public ContentTextFindResultProcessor(String sessionID, String instance, GSRRequestBean gsrRequestBean, List<String> unfilteredContentTextRecordIDList) {
		super("ContentTextFindResultProcessor");
		super.setCurrentProgress("0");
		super.setTotalProgress("100");

		setSessionID(sessionID);
		setInstance(instance);
		setGSRRequestBean(gsrRequestBean);
		setContentTextRecordIDList(unfilteredContentTextRecordIDList);
	}

	public void performAction() {
		WOComponent nextPage = null;
		try {//fetch the GSR result info from the db
			//if the raw results were not passed in, nothing to fetch
            if (unfilteredContentTextRecordIDList != null && unfilteredContentTextRecordIDList.size() > 0) {
            	insertContentFindHits();
            }
            // The cast requires the next page component to be a GSRList; any other type throws
            // here, and the catch below returns the error page instead.
            nextPage = (GSRList) getNextPageComponent();

            //Setup the page for drawing
            ContentTextList ctl = new ContentTextList();
            // Loads the ID list from the database sorted by document ID, ascending, with the ALL
            // filter, because initFromDatabase passes null sort and filter values that fall back
            // to those defaults.
            ctl.initFromDatabase(getInstance(), getSessionID());
            ((GSRList) nextPage).init(ctl);
            ((GSRList) nextPage).setGSRRequestBean(getGSRRequestBean());
		} catch (Exception e) {
			logger.error(e,e);
			nextPage = getErrorPage();
		} finally {
			//if something happened, at least tell them that something is straight up wrong
            ((ProgressComponent) getProgressComponent()).setReturnComponent(nextPage);
            //flag the thread as finished in the progress component
            super.setDone(true);
		}
	}

	private void insertContentFindHits() throws CVException {
		GSRSearchResult.insertContentFindHits(this,
				getInstance(), getSessionID(), getContentTextRecordIDList());		
		// A null request bean fails here; that exception reaches the catch in performAction, so
		// the error page is shown.
		GSRSearchResult.updateTableWithSortFields(getInstance(), getSessionID(), gsrRequestBean.getRequestor().locale().guid());
	}


	public List<String> getContentTextRecordIDList() {
		return unfilteredContentTextRecordIDList;
	}

	public void setContentTextRecordIDList(List<String> contentTextRecordIDList) {
		unfilteredContentTextRecordIDList = contentTextRecordIDList;
	}
	
	public String getSessionID() {
		return sessionID;

	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public String getInstance() {
		return instance;
	}
	public void setInstance(String instance) {
		this.instance = instance;
	}
	public GSRRequestBean getGSRRequestBean() {
		return gsrRequestBean;
	}

	public void setGSRRequestBean(GSRRequestBean gsrRequestBean) {
		this.gsrRequestBean = gsrRequestBean;
	}
}
