/*
 * Admin report page that lists the data forms available for the chosen survey type and offers two
 * actions: open one form's result list, or export its results to a spreadsheet. Setting the survey
 * type reloads the display group from the inherited survey list, and the section heading with its
 * count is built once and then cached.
 */
package com.renrevia.admin.reports;

import com.renrevia.model.LookupCode;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class DataFormReportManager extends SurveyReport {

	private String _sectionTitle = null;	

	public DataFormReportManager(WOContext context) {
		super(context);        
	}

	/**
	 * Setting the type through this method also refreshes the list shown, so the display group
	 * never shows forms from a previous type.
	 */
	public void setSurveyType(LookupCode value){
		super.setSurveyType(value);
		initValues();
	}

	public void initValues(){
		dataDisplayGroup.setObjectArray(super.surveyList());
	}

	public String pageTitle() {
		String result = "DATAFORM_REPORTMANAGER_TITLE";
		return result;
	}

	private String sectionTitleMessage(){
		return ((CVSession)session()).getLocalizedResource("DATFORMREPORTMANAGER_DATAFORMSAVAILABLE_LABEL");
	}

	public String sectionTitle() {
		// Built on first use only and kept for the life of this page instance.
		if(_sectionTitle == null) {
			_sectionTitle = super.sectionHeadingTitleWithCount("DATFORMREPORTMANAGER_DATAFORMSAVAILABLE_LABEL",
																super.surveyList());
		}
		return _sectionTitle;
	}

      public WOComponent resultAction() {
        ResultList nextPage = (ResultList) pageWithName("ResultList");
        nextPage.setSurvey(survey);
        return (WOComponent) nextPage;
    }

    public WOComponent createdMSExcelFile() {

    	// The results are ordered by date added before the inherited export runs, so the
    	// spreadsheet rows come out in that order.
    	super.setSurveyResultList(survey.orderedResultArrayByDateAdded());
    	return super.createdMSExcelFile();
    	
    }

}
