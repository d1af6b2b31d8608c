package com.renrevia.admin.reports;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyResults;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.download.MSExcelFileDownload;
import com.renrevia.services.wrappers.SurveyResultExcelWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSTimestampFormatter;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Lists surveys of the chosen type for the active user's allowed sites, and exports one survey's
 * results as an Excel workbook.
 */
public class SurveyReport extends AdminHoverListPage 
{
    // the survey we're presenting results for
    public Survey survey = null;

    /** Store the work LookupCodes in these instance variables */
    private LookupCode _surveyType = null;

    private LookupCode _surveyCode = null;

    private LookupCode _ratingCode = null;

    private LookupCode _userFormCode = null;

    private NSArray _surveyList = null;
    
    private Hashtable _nameTable = new Hashtable();
    
    // survey results for currently viewed survey
    private NSArray surveyResultList = null;
    
    public SurveyReport(WOContext context) {
        super(context);
    }


    public boolean tableIsEmpty() {
	return _nameTable.isEmpty();
    }
    
    /**
     * Sets the value of _surveyType.
     */
    public void setSurveyType(LookupCode value) {
        _surveyType = value;
    }

    /**
     * Returns the value of _surveyType.
     */
    public LookupCode surveyType() {
        return _surveyType;
    }

    /**
     * Returns all surveys of type surveyType.
     */
    public NSArray surveyList() {
        // The list is fetched once and cached, and setSurveyType does not clear the cache. A
        // failed fetch is logged and leaves the list null, so the next call tries again.
        if (_surveyList == null) {
            // fetch list of allowed sites and find surveys for these sites
            NSArray sites = allowedSites();
            try {
            	_surveyList = Survey.surveysAssignedToSitesInLocaleAndType(cvSession().defaultEditingContext(), 
            			((CVSession)session()).activeLocale(), sites, surveyType());
            } catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("SurveyReport.surveyList() unable to fetch survey list for sites: "+sites);
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            } catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "SurveyReport.surveyList() unable to fetch survey list for sites: "+sites);
            }
        }
        return _surveyList;
    }

    /** Returns the name of the survey in the active locale.
     * @return the name of the survey in the active locale.
     */
   public String surveyName() {
	    // Hashtable rejects null keys and values, so survey must be set and its localized name
	    // must not be null. Entries are never removed, so a later locale change keeps the names
	    // cached earlier.
	    String localizedSurveyName = (String)_nameTable.get(survey);
		if (localizedSurveyName == null) {
			localizedSurveyName = survey.name(((CVSession)session()).activeLocale());
			_nameTable.put(survey, localizedSurveyName);
		}
		return localizedSurveyName;
    }

    /** Returns the value of the allowed sites (for the logged in user).
     * 
     * @return the value of the allowed sites (for the logged in user).
     */
    public NSArray allowedSites() {
    	return super.cvSession().allowedSitesForActiveUser();
    }
    
    /** Sets the value of the currently viewed surveyResultList.
     * @param value the value of the currently viewed surveyResultList.
     */
    public void setSurveyResultList(NSArray value) {
        surveyResultList = value;
    }
    
    /** Method to build a report generated in MS Excel Format
     * 
     * @return the next page to render (an MSExcelFileDownload page)
     */
	public WOComponent createdMSExcelFile() {

		MSExcelFileDownload nextPage = null;

		// Create a HSSFWorkbook
		try {
			HSSFWorkbook wb = new HSSFWorkbook();
			HSSFSheet sheet = wb.createSheet(surveyName());

			// fetch the list of all answers for the survey of interest		
			NSArray answerList = SurveyAnswer.sortedAnswersForSurvey(cvSession().defaultEditingContext(), survey);

			// build an array of questions (question text only) to be used to build the header row
			NSArray questionList = SurveyResultExcelWrapper.headerRowArray(answerList, ((CVSession)session()).activeLocale());

			// Row 0 is the header. Columns 0 to 2 hold user, view and date, and question columns
			// start at 3. Each result row must write its cells in the same order in which
			// headerRowArray produced the titles, or answers land under the wrong heading.
			int rowIndex = 0;
			int columnIndex = 0;

			// create header row
			HSSFRow row = sheet.createRow(rowIndex++);
			HSSFCell cell = null;
			HSSFCellStyle style = wb.createCellStyle();
			HSSFFont font = wb.createFont();
			font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			style.setFont(font);
			HSSFCellStyle linkstyle = null;
			
			// identify title cells
			// User
			cell = row.createCell(columnIndex++);
			cell.setCellValue(((CVSession)session()).getLocalizedResource("SITE_WIDE_USER_LABEL"));
			cell.setCellStyle(style);
			// View
			cell = row.createCell(columnIndex++);
			cell.setCellValue(((CVSession)session()).getLocalizedResource("SITE_WIDE_VIEW_LABEL"));
			cell.setCellStyle(style);
			// Date
			cell = row.createCell(columnIndex++);
			cell.setCellValue(((CVSession)session()).getLocalizedResource("SITEWIDE_DATE_LABEL"));
			cell.setCellStyle(style);
			
			// Copy question text to tile row
			for (int i=0; i<questionList.count(); i++) {
				// Prepare cell to display question text
				cell = row.createCell(columnIndex++);
				String questionText = (String)questionList.objectAtIndex(i);
				cell.setCellValue(questionText);
				cell.setCellStyle(style);
			}

			// copy list of answers to each row in preparation for export
			if (surveyResultList != null) {
				// With no result list, the workbook holds only the header row.
				for (int i=0; i<surveyResultList.count(); i++) {
					columnIndex = 0;
					SurveyResultExcelWrapper wrapper = new SurveyResultExcelWrapper((SurveyResults)surveyResultList.objectAtIndex(i), answerList);
					row = sheet.createRow(rowIndex++);

					cell = row.createCell(columnIndex++);
					String userName = "";
					UserInformation currentUser = ((SurveyResults)surveyResultList.objectAtIndex(i)).user();
					String viewName = "";
					// Results without a user get the anonymous label, and results without a site
					// get an empty view name.
					if ( currentUser != null) {
						userName = currentUser.fullName();
					} else {
						userName = ((CVSession)session()).getLocalizedResource("SITE_WIDE_ANONYMOUS_USER_LABEL");
					}
					Site defaultView = ((SurveyResults)surveyResultList.objectAtIndex(i)).site();
					if (defaultView != null) {
						viewName = defaultView.displayName(((CVSession)session()).activeLocale());
					}
					cell.setCellValue(userName );	
					cell = row.createCell(columnIndex++); 
					cell.setCellValue(viewName);
					
					cell = row.createCell(columnIndex++); 
					StringBuffer dateString = new StringBuffer();
					// The date is written as text in the active locale's date-time pattern, not as
					// an Excel date value.
					NSTimestampFormatter dateFormatter = new NSTimestampFormatter(((CVSession)session()).activeLocale().dateTimeFormat());
					dateString.append(dateFormatter.format(((SurveyResults)surveyResultList.objectAtIndex(i)).dateAdded()));
					cell.setCellValue(dateString.toString());
					
					// now write answers
					NSMutableDictionary orderedAnswersDictionary = new NSMutableDictionary();
					// A multi-answer question gets one cell per answer. Any other question gets a
					// single cell, taken from its first answer in answerList, and answeredSet
					// skips the rest. For example, a single-answer question with three answers
					// plus a multi-answer question with two answers fills columns 3 to 5.
					NSMutableSet answeredSet = new NSMutableSet();
					for (int x=0; x<answerList.count(); x++) {
			            SurveyAnswer answerToUse = (SurveyAnswer)answerList.objectAtIndex(x);
			            if (SurveyResultExcelWrapper.questionIsMultiAnswer(answerToUse.surveyQuestion())) {
			            	cell = row.createCell(columnIndex++);
			            	cell.setCellValue(wrapper.textForAnswer(answerToUse));
			            }
			            else if (!answeredSet.containsObject(answerToUse.surveyQuestion())) {
			            	cell = row.createCell(columnIndex++);
			            	if (answerToUse.surveyQuestion().isFile()) {
			            		// make clickable link to resource
				            	String fileName = wrapper.textForQuestion(answerToUse.surveyQuestion());
				            	String textToUse = "";
				        		// A null or empty file name leaves the cell blank instead of
				        		// writing a link.
				        		if (fileName != null && !fileName.equals("")) {
									String dataFormURL = CVResourcePathHelper.dataFormResourceURL(super.cvSession(), super.activeSite().referenceKey(), 
								    		(SurveyResults)surveyResultList.objectAtIndex(i));
									// Ensures a separator before the question guid, giving
									// base/guid/fileName.
									if (dataFormURL != null && !dataFormURL.endsWith("/")) {
										dataFormURL += "/";
									}
									
									// link target is the question guid and file name below the data form URL
									textToUse = dataFormURL + answerToUse.surveyQuestion().guid() + "/" + fileName;
									// double quotes inside formula string literals must be doubled
									String formula = "HYPERLINK(\"" + textToUse.replace("\"", "\"\"") + "\",\"" + fileName.replace("\"", "\"\"") + "\")";
	
									// One font and style are created for the first link cell and
									// shared by all link cells, as all header cells share one bold style.
									if (linkstyle == null) {
										HSSFFont linkfont = wb.createFont();
										// blue
										linkfont.setColor((short) 12);
										linkfont.setUnderline(HSSFFont.U_SINGLE);
										linkstyle = wb.createCellStyle();
										linkstyle.setFont(linkfont);
									}
									// POI takes the formula text without the leading "=".
									cell.setCellFormula( formula ); 
									cell.setCellStyle( linkstyle );	
				        		} else {
					            	cell.setCellValue(textToUse);
				        		}
			            	} else {
			            		cell.setCellValue(wrapper.textForQuestion(answerToUse.surveyQuestion()));
			            	}
			            	answeredSet.addObject(answerToUse.surveyQuestion());
			            }
			        }
				}
			}

			// Create Byte Array
			ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
			wb.write(fileOut);
			NSData data = new NSData(fileOut.toByteArray());
			fileOut.close();

			// provide data to the download page and return
			nextPage = (MSExcelFileDownload) pageWithName("MSExcelFileDownload");
			nextPage.setFileData(data);
			// Every survey's export gets this same download name.
			nextPage.setDownloadFilename("dataFormResults"); 

		} catch (Throwable exception) {
			// Any failure is logged, and null is returned in place of the download page.
			ExceptionLogWriter.logException(
					exception,
					"DataFormReportManager.createdMSExcelFile(). Unable to generate MS Excel file for survey:  "
							+ survey);
		}
		return nextPage;
	}	
	
    /**
     * Returns a ResultList page for the current survey in the active locale.
     * @return the next page to render
     */
    public WOComponent resultAction() {
	// survey must already be set. The locale is passed both through the selectedLocale field and
	// to setSurvey.
	ResultList nextPage = (ResultList) pageWithName("ResultList");
	nextPage.selectedLocale = activeLocale();
	nextPage.setSurvey(survey, activeLocale());
	return nextPage;
    }    
}
