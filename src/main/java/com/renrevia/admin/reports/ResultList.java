package com.renrevia.admin.reports;

import com.renrevia.admin.collaboration.CollaborationNavBar;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Locale;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyResultsDetails;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestampFormatter;

import java.io.IOException;

/**
 * Lists every result of one survey and leads to pages that view, edit, add or export them.
 */
public class ResultList extends SurveyResultListParentPage {

    /**
	 * This is a NSMutableDictionary lookup for labels used for each of the displayed records Each time a result label is
	 * determined, it is put into the dictionary.
	 */
	private NSMutableDictionary nameDict = new NSMutableDictionary();
	/** private String to hold the title of the section. */
	private String _sectionHeading = null;
	/**
	 * Built once per page instance; later changes to the survey name are not reflected.
	 */
	private String _pageHeading = null;
	public Locale localeItem = null;
	public NSArray _locales;

	/**
	 * Instantiates a ResultList page object. <i>Note:</i> we assume that you should be using
	 * pageWithName(String) to create instances of this page object.
	 */
	public ResultList(WOContext context) {
		super(context);
	}

	public boolean hasLocales() {
		this._locales = this.activeSite().availableLocales();
		// A locale chooser is only worth showing when more than one locale is available.
		return (this._locales != null && this._locales.count() > 1);
	}

	/**
	 * @return a string that is a combination of the surveyName and the Localized name of "Results"
	 */
	public String pageHeadingText() {
		// Joins the survey name and the localized results label with a space, e.g. a survey named
		// "Intake" gives "Intake" + " " + label.
		if (_pageHeading == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(super.surveyName());
			sb.append(" ");
			sb.append(((CVSession) session()).getLocalizedResource("SITE_WIDE_RESULTS_LABEL"));
			_pageHeading = sb.toString();
		}

		return _pageHeading;
	}

	// //////////////////////////////////////////////////////////////
	// / SurveyResultListParentPage Method Overrides ///
	// //////////////////////////////////////////////////////////////
	/**
	 * Initializes this ResultListParentPage object. Although SurveyResultListParentPage defines this method, this
	 * override re-initializes a few dependent variables used by ResultList.
	 */
	@Override
	public void setSurveyResults(Survey surveyValue, NSArray results) {
		super.setSurveyResults(surveyValue, results);
		// Keeps the display group in step with resultArray; without it the table would show the
		// earlier array.
		dataDisplayGroup.setObjectArray(resultArray);
	}

	/**
	 * Initializes this ResultListParentPage object. We also override this method from SurveyResultListParentPage.
	 */
	@Override
	public void setSurvey(Survey value) {

		// Prefers the selected locale so the list matches the locale chosen on the detail page.
		if (selectedLocale != null) {
			super.setSurvey(value, this.selectedLocale);
		} else {
			super.setSurvey(value);
		}
		// The display group is only refreshed when results were loaded.
		if (resultArray != null) {
			dataDisplayGroup.setObjectArray(resultArray);
		}
	}

	/**
	 * Returns the heading title of the ResultList section.
	 * 
	 * @return String The heading.
	 */
	public String sectionHeadingLabel() {
		if (_sectionHeading == null) {
			// The count is taken from resultArray on the first call and then cached.
			_sectionHeading = super.sectionHeadingTitleWithCount("SITE_WIDE_RESPONSES_LABEL", resultArray);
		}

		return _sectionHeading;
	}

	// //////////////////////////////////////////////////////////////
	// / Dynamic Getters ///
	// //////////////////////////////////////////////////////////////
	NSMutableDictionary masterDict = new NSMutableDictionary();

	/**
	 * Returns the label to use for the master identifier contructed as all question answers marked as master sorted in
	 * the question.sortOrder ASC and answer.sortOrder ASC
	 * 
	 * @return A String holding the label
	 */
	public String masterIdentifier() {
		// Cached per result. On an exception nothing is cached and null is returned, so the next
		// render tries again.
		String identifier = (String) masterDict.objectForKey(result);
		if (identifier == null) {
			try {
				StringBuffer sb = new StringBuffer();
				// Sorts by question order, then answer order, so the parts always join in the same
				// sequence.
				Object[] orderings = { EOSortOrdering.sortOrderingWithKey("question.sortOrder", EOSortOrdering.CompareAscending),
						EOSortOrdering.sortOrderingWithKey("answer.sortOrder", EOSortOrdering.CompareAscending) };
				NSArray details = EOSortOrdering.sortedArrayUsingKeyOrderArray(result.surveyResultsDetails(), new NSArray(
						orderings));

				for (int i = 0; i < details.count(); i++) {
					SurveyResultsDetails detail = (SurveyResultsDetails) details.objectAtIndex(i);
					// skip details without a question.
					if (detail == null || (detail != null && detail.question() == null)) {
						continue;
					}
					if (detail.question().isMaster()) {
						// Text answers use the typed text and are skipped when null; other answers
						// use the answer name in the active locale.
						if (detail.question().isTextBased()) {
							if (detail.userAnswerText() != null) {
								sb.append(detail.userAnswerText());
								sb.append(" ");
							}
						} else {
							sb.append(detail.answer().name(super.activeLocale()));
							sb.append(" ");
						}
					}
				}

				identifier = sb.toString();

				// Every part ends with a space, so a blank check covers both no master answers and
				// only empty ones.
				if (identifier == null || (identifier != null && identifier.trim().length() == 0)) {
					identifier = super.getLocalizedResource("RESULTLIST_NO_MASTERIDENTIFIER_LABEL");
				}
				masterDict.setObjectForKey(identifier, result);
			} catch (Exception e) {
				ExceptionLogWriter.logException(e,
						"ResultList.masterIdentifier() Unable to generate an identifier for surbeyResult object: " + result);
			}
		}
		return identifier;
	}

	/**
	 * Returns the label to use for the repeater collection.
	 * 
	 * @return A String holding the label
	 */
	public String resultIdentifier() {
		// Cached per result; uses the user's first and last name, or the localized anonymous label
		// when no user is set.
		String identifier = (String) nameDict.objectForKey(result);
		if (identifier == null) {
			try {
				StringBuffer sb = new StringBuffer();
				// If the SurveyResult has a user associated to it then we will use the user as a reference.
				if (result.user() != null) {
					sb.append(result.user().firstName());
					sb.append(" ");
					sb.append(result.user().lastName());
				} else {
					// Lets get our anonymous user label.
					sb.append(((CVSession) session()).getLocalizedResource("SITE_WIDE_ANONYMOUS_USER_LABEL"));
				}
				identifier = sb.toString();
				nameDict.setObjectForKey(identifier, result);
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception,
						"ResultList.resultIdentifier() Unable to generate an identifier for surbeyResult object: " + result);
			}
		}
		return identifier;
	}

	/**
	 * Formats dateAdded with the session locale's date and time formats, joined by a space.
	 */
	public String getDateAndTimeModified() {
		StringBuffer sb = new StringBuffer();
		NSTimestampFormatter dateFormatter = new NSTimestampFormatter(((CVSession) session()).activeLocale().dateFormat());
		String dateDescription = dateFormatter.format(result.dateAdded());
		NSTimestampFormatter timeFormatter = new NSTimestampFormatter(((CVSession) session()).activeLocale().timeFormat());
		String timeDescription = timeFormatter.format(result.dateAdded());

		sb.append(dateDescription);
		sb.append(" ");
		sb.append(timeDescription);

		return sb.toString();
	}

	// //////////////////////////////////////////////////////////////
	// / Application Navigation ///
	// //////////////////////////////////////////////////////////////

	/** Takes the user to the ResultDetailPage object to view the SurveyResult. */
	public WOComponent detailsAction() {
		ResultDetailPage nextPage = (ResultDetailPage) (pageWithName("ResultDetailPage"));
		// Passes the selected locale, as the edit and list-all actions do; index is the row
		// position.
		nextPage.initializeForViewing(new NSArray(result), resultArray, this.selectedLocale, index);
		return nextPage;
	}

	/** Takes the user to the ResultDetailPage object to edit the SurveyResult. */
	public WOComponent editAction() {
		WOComponent nextPage = null;
		try {
			ResultDetailPage resultDetailPage = (ResultDetailPage) pageWithName("ResultDetailPage");
			// Only the clicked result is shown, while the full resultArray is passed as the list
			// to return to.
			resultDetailPage.initializeForEditing(new NSArray(result), resultArray, selectedLocale, this.index);
			nextPage = resultDetailPage;
		} catch (IOException ioe) {
			logger.error(ioe, ioe);
			ResultList resultListPage = (ResultList) pageWithName("ResultList");
			resultListPage.setSurvey(super.survey());
			nextPage = detailedErrorPage(resultListPage, super.getLocalizedResource("RESULTDETAIL_EDIT_ERROR_RETURN_LINK"), super
					.getLocalizedResource("RESULTDETAIL_EDIT_ERROR_TITLE"), super.getLocalizedResource("RESULTDETAIL_EDIT_ERROR"));
		}
		return nextPage;
	}

	/** Takes the user to the ResultDetailPage object to create a SurveyResult. */
	public WOComponent addAction() {
		WOComponent nextPage = null;
		try {
			ResultDetailPage resultDetailPage = (ResultDetailPage) pageWithName("ResultDetailPage");
			// A new result starts with no current results, only the survey and the full list.
			resultDetailPage.initializedAsNew(super.survey, resultArray, selectedLocale, this.index);
			nextPage = resultDetailPage;
		} catch (IOException ioe) {
			logger.error(ioe, ioe);
			ResultList resultListPage = (ResultList) pageWithName("ResultList");
			resultListPage.setSurvey(super.survey());
			nextPage = detailedErrorPage(resultListPage, super.getLocalizedResource("RESULTDETAIL_ADD_ERROR_RETURN_LINK"),
					super.getLocalizedResource("RESULTDETAIL_ADD_ERROR_TITLE"), super.getLocalizedResource("RESULTDETAIL_ADD_ERROR"));
		}
		return nextPage;
	}

	public WOComponent listAllDetailsAction() {
		ResultDetailPage nextPage = (ResultDetailPage) pageWithName("ResultDetailPage");
		// All results are shown together; -1 makes indexToBeUsed number rows by repetitionIndex.
		nextPage.initializeForViewing(resultArray, resultArray, this.selectedLocale, -1);
		return nextPage;
	}

	/**
	 * Creates an Excel file of all Survey Results for the survey selected and asks the user if they want to save the
	 * file.
	 * 
	 * @return WOComponent
	 */
	@Override
	public WOComponent createdMSExcelFile() {
		// Hands resultArray to the parent first so the export covers exactly the listed results.
		super.setSurveyResultList(resultArray);
		return super.createdMSExcelFile();

	}

	/**
	 * Takes the user back to the user form list.
	 */
	public WOComponent doneAction() {
		CollaborationNavBar navBar = ((CollaborationNavBar) pageWithName("CollaborationNavBar"));
		return navBar.goToUserFormList();
	}
}
