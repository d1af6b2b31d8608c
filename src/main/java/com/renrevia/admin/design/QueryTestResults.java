package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentTextPub;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.QueryWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class QueryTestResults extends AdminListPage implements INavigationForm {

	/**
	 * Constructor for QueryTestResults.
	 * 
	 * @param aContext
	 *            the component's context.
	 */
	public QueryTestResults(WOContext aContext) {
		super(aContext);
	}

	public ContentTextPub currentContent = null;
	public QueryWrapper wrapperForQuery = null;
	public NSArray contentList = null;

	/**
	 * Set up Documents content list and Wrapper Query.
	 */
	public void useQueryTestResults(NSArray contentList, QueryWrapper wrapper) {
		this.contentList = contentList;
		this.wrapperForQuery = wrapper;

		dataDisplayGroup.setObjectArray(contentList);
	}

	/**
	 * Obtain the user name of this piece of ContentTextPub.
	 */
	public String userName() {
		// Returns null on any failure, such as missing content; the error is logged.
		String result = null;
		try {
			result = currentContent.content().userName();
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception,
					"QueryDocSelection.userName() Unable to get user name!");
		}
		return result;
	}

	/**
	 * Handles the done action choice.
	 * 
	 * @return WOComponent for page back. null if unknown action choice
	 *         selected.
	 */
	public WOComponent processForm(String actionChoice) {
		// Matching ignores case and surrounding spaces; any other choice returns null.
		WOComponent nextPage = null;
		if (actionChoice != null) {
			if (actionChoice.trim().toUpperCase().equals("DONEACTION")) {
				nextPage = doneAction();
			}
		}
		return nextPage;
	}

	/**
	 * Returns the # of records found message with the # of records displayed.
	 */
	public String recordsFound() {
		StringBuffer sb = new StringBuffer();
		sb.append(((CVSession)session()).getLocalizedResource("SITE_WIDE_RECORDS_FOUND"));
		sb.append("(");
		if (contentList != null) {
			sb.append(contentList.count());
		} else {
			sb.append("0");
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Done action event. Goes back to the query edit page.
	 */
	public WOComponent doneAction() {
		// The wrapper is handed back so the edit page restores the query under test.
		QueryEdit nextPage = (QueryEdit) pageWithName("QueryEdit");
		nextPage.useQueryWrapper(wrapperForQuery);

		return nextPage;
	}

}
