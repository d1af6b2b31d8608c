/*
 * Search form for the stored results of one data form (survey). While the form renders, it loops
 * over the questions and their answers, and each input writes a criterion into searchParams under
 * a key made from the question and answer GUIDs. Text questions store the typed text. Checkbox and
 * list answers store the answer's number value as a string. findAction hands these criteria,
 * together with the survey, site and locale, to a data form search engine. It then fetches the
 * matching SurveyResults, filtered by locale, date range and the user's allowed sites, and shows
 * them on a ResultList page. On a database or system error it logs the error, reverts the editing
 * context and shows a message page that links back to a fresh search page for the same survey.
 */
package com.renrevia.admin.reports;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.collaboration.CollaborationNavBar;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.SurveyResults;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.search.SearchEngine;
import com.renrevia.services.search.SearchEngineFactory;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

public class DataFormResultsFind extends AdminBasePage implements INavigationForm {
	public Survey selectedSurvey = null;
	public NSTimestamp greaterThanDate = null;
	public NSTimestamp lessThanDate = null;
	private String _surveyName = null;
	private String _pageHeading = null;
	private NSArray _questions = null;
	private NSArray _answers = null;
	public SurveyQuestion question = null;
	public SurveyAnswer answer = null;
	/**
	 * Maps itemSearchKey strings to criterion strings; each setter below either stores a value or
	 * removes the key, so only filled-in inputs reach the search.
	 */
	private NSMutableDictionary searchParams = new NSMutableDictionary();
	/**
	 * Taken from the active locale when the page is built; the locale chooser can change it
	 * afterwards.
	 */
	public Locale selectedLocale = activeLocale();
	public Locale localeItem = null;
	public NSArray _locales;

	public DataFormResultsFind(WOContext context) { super(context);}

	public NSArray orderedQuestions() {
		// Cached after the first call, so setSurvey must have been called first, and later changes
		// to selectedSurvey do not refresh the list.
		if (_questions == null) {_questions = selectedSurvey.sortedQuestions();}
		return _questions;
	}

	public NSArray orderedAnswers() {
		// Returns null when no question is being iterated.
		return (question == null ? null : question.sortedAnswers());
	}

	public String questionName() { 
		return question.name(super.activeLocale());
	}

	public String answerName() { 
		return answer.name(super.activeLocale());
	}

	public void setSurvey(Survey value) {selectedSurvey = value;}

	public String surveyName() {
		if(_surveyName == null) {_surveyName = selectedSurvey.name(((CVSession)session()).activeLocale());}
		return _surveyName;
	}

	public String itemSearchKey(SurveyQuestion question, SurveyAnswer answer) {
		String result = null;
		// Dashes are stripped from both GUIDs, which are then joined with an underscore; for
		// example, question "ab-cd" and answer "12-34" give "abcd_1234".
		result = question.guid().replace("-", "") + "_" + answer.guid().replace("-", "");
		return result;
	}

	/**
	 * Uses the current question and answer iteration fields, so it is only meaningful inside the
	 * answer repetition.
	 */
	public String itemSearchKey() {
		return itemSearchKey(question, answer);
	}

	public void setSearchText(String value) {
		// Null or empty text removes the key, so blank fields never become criteria.
		if (value != null && ! value.equals("")) {
			searchParams.setObjectForKey(value, itemSearchKey());
		} else {
			searchParams.removeObjectForKey(itemSearchKey());
		}
	}

	public String searchText() {
		String result = (String)searchParams.objectForKey(itemSearchKey());
		return result == null ? "" : result;
	}

	public void setSearchValue(boolean isCheck) {
		if (isCheck){
			// A checked answer with no number value stores nothing; unchecking always removes the
			// key.
			if (answer.numberValue() != null) {
				String valueToUse = String.valueOf(answer.numberValue());
				searchParams.setObjectForKey(valueToUse, itemSearchKey());
			}
		} else {searchParams.removeObjectForKey(itemSearchKey());}
	}

	public boolean searchValue() {
		String userChoice = (String)searchParams.objectForKey(itemSearchKey());
		boolean result = false;

		// Answers without a number value always read as unchecked; otherwise the stored string is
		// trimmed and compared with the number's string form, so a stored " 3" matches an answer
		// whose value is 3.
		if (answer.numberValue() != null) {
			if (userChoice != null && userChoice.trim().equalsIgnoreCase(String.valueOf(answer.numberValue()))) {
				result = true;
			} else {result = false ;}
		}
      	return result;
	}

	public NSArray selectedValues = null;

	/**
	 * Walks every answer of the current question: answers found in values that have a number value
	 * get their key set, and all others have their key removed, so deselected answers drop out; a
	 * null values array clears every key for the question.
	 */
	public void setSearchValuesArray(NSArray values) {
		selectedValues = values;
		if (question != null) {
			NSArray<SurveyAnswer> answers = question.answers();
			if (answers != null) {
				int answersCount = answers.count();

				for (int i=0; i<answersCount; i++) {
					SurveyAnswer answerToUse = answers.objectAtIndex(i);
					if (values != null && answerToUse.numberValue() != null && values.containsObject(answerToUse)) {
						String valueToUse = String.valueOf(answerToUse.numberValue());
						searchParams.setObjectForKey(valueToUse, itemSearchKey(question, answerToUse));
					} else {searchParams.removeObjectForKey(itemSearchKey(question, answerToUse));}
				}
			}
		}
	}

	public NSArray searchValuesArray() {return selectedValues;}

	/**
	 * Text, file and long text-area questions are searched by a typed string rather than by answer
	 * selection.
	 */
	public boolean isTextBased() {return question.isTextBased() || question.isFile() || question.isTextAreaLong();}

	public boolean isMultiSelect() {return question.isDropDownList() || question.isMultiSelectList();}

	public String pageHeadingText() {
		if (_pageHeading == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(((CVSession)session()).getLocalizedResource("SITE_WIDE_FIND_LABEL"));
			sb.append(" ");
			sb.append(surveyName());
			sb.append(" ");
			sb.append(((CVSession)session()).getLocalizedResource("SITE_WIDE_RESULTS_LABEL"));
			_pageHeading = sb.toString();
		}
		return _pageHeading;
	}

	/**
	 * When both flags are set, matchAll wins in findAction; when neither is set, setMatchType is
	 * not called.
	 */
	public boolean matchAll = false;
	public boolean matchAny = true;

	public boolean hasLocales() {
		_locales = activeSite().availableLocales();
		// Also refreshes _locales on each call; true only when the site offers more than one
		// locale, so a chooser is shown only when there is a choice.
		return _locales != null && _locales.count() > 1;
	}

	public WOComponent findAction() {
		WOComponent nextPage = null;

		try {
			NSArray primaryKeys = null;
			SearchEngine search = SearchEngineFactory.newInstance().newDataFormSearchEngine();
			search.setSearchType(1);

			if (matchAll) {search.setMatchType(2);}
			else if (matchAny) {search.setMatchType(3);}

			search.setRepositoryReferenceKey(activeSite().referenceKey());
			search.addCriteria("surveyRefKey", selectedSurvey.referenceKey());
			search.addCriteria("domain", ((CVSession)session()).activeSite().referenceKey());
			search.addCriteria("locale", selectedLocale.localeCode());
			search.addCriteria("surveyParams", searchParams);
			search.addCriteria("domainObject", super.activeSite());
			// primaryKeys stays null when performSearch returns false, and it is passed as null to
			// the fetch below.
			if (search.performSearch()) {primaryKeys = search.getPrimaryKeys();}            

			nextPage = (ResultList)pageWithName("ResultList");
			NSArray results = SurveyResults.surveyResultsForSurveyAndLocaleAndDateAdded(
																cvSession().defaultEditingContext(), selectedSurvey,
																selectedLocale, greaterThanDate, lessThanDate, allowedSites(), primaryKeys);
			// A null fetch result becomes an empty array, so ResultList always gets an array.
			if (results == null) {results = new NSArray();}
			((ResultList)nextPage).setSurveyResults(selectedSurvey, results);
			((ResultList)nextPage).selectedLocale = selectedLocale;
		} catch (CVDatabaseException dbException) {
			dbException.appendLogInfo("DataFormResultsFind.findAction(). Problem fetching surveyResult list");
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException (cvSession().defaultEditingContext());
			// Discards any uncommitted changes in the session's editing context before the error
			// page is shown.
			cvSession().defaultEditingContext().revert();
			nextPage = pageWithName("Message");
			((Message)nextPage).useTitle(exceptionHandler.resourceForKey("DATAFORMRESULTSFIND_FIND_TITLE",
													((CVSession)session()).activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));
			// The back link targets a new instance, so the survey is restored but the criteria
			// entered are not.
			WOComponent backPage = pageWithName("DataFormResultsFind");
			((DataFormResultsFind)backPage).setSurvey(selectedSurvey);
			((Message)nextPage).useHyperlinkData(
						exceptionHandler.resourceForKey("DATAFORMRESULTSFIND_FIND_BACKTEXT", ((CVSession)session()).activeLocale()),
						backPage);
		} catch (CVSystemException e) {
			e.appendLogInfo("DataFormResultsFind.findAction(). Problem fetching surveyResult list");
			ExceptionHandler exceptionHandler = new ExceptionHandler(e);
			exceptionHandler.logException (cvSession().defaultEditingContext());
			cvSession().defaultEditingContext().revert();
			nextPage = pageWithName("Message");
			((Message)nextPage).useTitle(
						exceptionHandler.resourceForKey("DATAFORMRESULTSFIND_FIND_TITLE",
														((CVSession)session()).activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));
			WOComponent backPage = pageWithName("DataFormResultsFind");
			((DataFormResultsFind)backPage).setSurvey(selectedSurvey);
			((Message)nextPage).useHyperlinkData(
						exceptionHandler.resourceForKey("DATAFORMRESULTSFIND_FIND_BACKTEXT",
														((CVSession)session()).activeLocale()), backPage);
		}
		return nextPage;
	}

	public NSArray allowedSites () {
		return ((CVSession)session()).allowedSitesForActiveUser();
	}

	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;

		// Only "FINDACTION" (trimmed, any case) runs the search; any other choice returns null,
		// which in WebObjects redisplays the current page.
		if (actionChoice != null && actionChoice.trim().toUpperCase().equals("FINDACTION")) {
			nextPage = findAction();
		}
		return nextPage;
	}

	public WOComponent doneAction() {
		// Goes back to the user form list through a nav bar component created only for this
		// purpose.
		CollaborationNavBar navBar = (CollaborationNavBar)pageWithName("CollaborationNavBar");
		return navBar.goToUserFormList();
	}
}
