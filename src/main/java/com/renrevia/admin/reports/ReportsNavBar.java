/*
 * Navigation bar for survey reports, built on SurveyReport, that decides which report actions a
 * user may run and builds the page for each one. The constructor sets the survey type to the
 * user-form lookup code; a failure is logged and construction continues without it. The action
 * methods hand the current survey or survey type to a new page (data form manager, results search,
 * result list add, Excel export). The visible survey list is fetched once per instance and kept in
 * _surveyList.
 */
package com.renrevia.admin.reports;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.LookupCode;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class ReportsNavBar extends SurveyReport
{
	private static final String _className = "ReportsNavBar";

	public ReportsNavBar(WOContext context)
	{
		super(context);
		// Errors of any kind are wrapped in CVDatabaseException so that they can be logged the
		// same way; the survey type then stays unset.
		try
		{
			super.setSurveyType(LookupCode.userFormCode(this.cvSession().defaultEditingContext()));
		}
		catch (CVDatabaseException dbException)
		{
			dbException.appendLogInfo("ReportsNavBar.ReportsNavBar() Problem fetching the userForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
		}
		catch (Throwable thrownCondition)
		{
			CVDatabaseException dbException = new CVDatabaseException(thrownCondition);
			dbException.appendLogInfo("ReportsNavBar.listDataForms() Problem fetching the userForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
		}
	}

	/**
	 * Returns true regardless of user or survey.
	 */
	public boolean canViewDataFormReports()
	{
        return true;
	}

	/**
	 * Super users, admins and site admins may always add results. Other users depend on the
	 * survey's own permission check, and a database error leaves the result false.
	 */
	public boolean canAddResult()
	{
		boolean result = false;
		if(super.cvSession().isSuperUserOrAdminOrSiteAdmin())
		{
			result = true;
		}
		else
		{
			try
			{
				result = this.survey.userCanModify(super.activeUser());
			}
			catch (CVDatabaseException e)
			{
				ExceptionLogWriter.logException(e, "ReportsNavBar.canAddResult()");
			}
		}
		return result;
	}

	private NSArray _surveyList = null;
	@Override
	public NSArray surveyList()
	{
		// Fetched once per component instance from the session's surveys the active user may view.
		if(_surveyList == null)
		{
			_surveyList = super.cvSession().allowedToViewSurveysForActiveUser();
		}
		return _surveyList;
	}

	/**
	 * If the lookup fails after the page is created, the page is returned without a survey type.
	 * If page creation itself fails, null is returned.
	 */
	public WOComponent listDataForms()
	{
		WOComponent nextPage = null;
		try
		{
			nextPage = (DataFormReportManager) pageWithName("DataFormReportManager");
			((DataFormReportManager)nextPage).setSurveyType(LookupCode.userFormCode(this.cvSession().defaultEditingContext()));
		}
		catch (CVDatabaseException dbException)
		{
			dbException.appendLogInfo("ReportsNavBar.listDataForms() Problem fetching the userForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
		}
		catch (Throwable thrownCondition)
		{
			CVDatabaseException dbException = new CVDatabaseException(thrownCondition);
			dbException.appendLogInfo("ReportsNavBar.listDataForms() Problem fetching the userForm type LookupCode.");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
		}
		return nextPage;
	}

	public WOComponent addAction()
	{
		// Delegates to ResultList so the add flow starts from a list page bound to this survey.
		ResultList nextPage = (ResultList) pageWithName("ResultList");
		nextPage.setSurvey(this.survey);
		return nextPage.addAction();
	}

	public WOComponent findDataForms()
	{
		WOComponent nextPage = null;
		nextPage = (DataFormResultsFind) pageWithName("DataFormResultsFind");
		((DataFormResultsFind)nextPage).setSurvey(this.survey);
		return nextPage;
	}

	@Override
	public WOComponent createdMSExcelFile()
	{
		// The export rows are set to the survey's results ordered by date added before the
		// superclass builds the file.
		super.setSurveyResultList(this.survey.orderedResultArrayByDateAdded());
		return super.createdMSExcelFile();
	}
}
