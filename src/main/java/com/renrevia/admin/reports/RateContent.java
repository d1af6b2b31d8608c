/*
 * Component that shows, and edits as a new entry, one survey result inside a DisplayRateContent
 * parent. The first setResult call creates a SurveyResultWrapper for the parent's survey,
 * registers it with the parent and switches the page into new, editable mode. Answer inputs read
 * and write the numeric value of the matching detail wrappers: a selected answer holds its number
 * value and an unselected one holds null. Drop-down and multi-select questions use per-question
 * caches that answerListForDropAndMulti fills. Localized names, user names and the newsletter list
 * are cached once found.
 */
package com.renrevia.admin.reports;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.content.DisplayRateContent;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.ImageUtils;
import com.renrevia.model.NewsLetter;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.SurveyResults;
import com.renrevia.model.SurveyResultsDetails;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.SurveyResultDetailWrapper;
import com.renrevia.services.wrappers.SurveyResultWrapper;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
* This just displays the actual content.
**/

public class RateContent extends AdminBasePage {
	public SurveyResults result = null;
	public SurveyResultsDetails detail = null;
	public SurveyResultWrapper wrapper = null;
	public SurveyQuestion question = null;
	/**
	 * Caches localized names for both questions and answers, keyed by the model object.
	 */
	private NSMutableDictionary _nameTable = new NSMutableDictionary();
	private NSMutableDictionary _userNameTable = new NSMutableDictionary();
	/**
	 * Ensures the wrapper is created and handed to the parent only once, however often the result
	 * binding is set.
	 */
	private boolean hasBeenSet = false;
	public int resultIndex = 0;
	private boolean isNew = false;
	public boolean editMode = false;
	public SurveyAnswer currentAnswer = null;
	/**
	 * listDict maps a question to its ordered answers, and answerWrapperDict maps it to the
	 * matching detail wrappers in the same order; both are filled together by
	 * answerListForDropAndMulti.
	 */
	private NSMutableDictionary listDict = new NSMutableDictionary();
	private NSMutableDictionary answerWrapperDict = new NSMutableDictionary();
	public NewsLetter currentNewsLetter = null;
	private NSArray _availableNewsLetters = null;

	public RateContent(WOContext context) {super(context);}

	public void setResult(SurveyResults value) {
		result = value;
		if (! hasBeenSet) {
			// Requires the parent component to be a DisplayRateContent; any other parent fails the
			// cast.
			DisplayRateContent parent = (DisplayRateContent)parent();

			setIsNew(true);
			editMode = true;                        
			wrapper = new SurveyResultWrapper(parent.survey());
			parent.setCurrentResultWrapper(wrapper);
			hasBeenSet = true;
		}
	}

	public SurveyResults result() { return result; }
	public boolean isNew() { return isNew; }
	public void setIsNew(boolean value) { isNew = value; }

	/**
	 * @return the localized name of the current question
	 */
	public String questionText() {
		String localizedQuestionName = (String) _nameTable. objectForKey(question);
		// On a failed lookup the error is logged, null is returned and nothing is cached, so the
		// next call tries again.
		if ( localizedQuestionName == null) {
			try {
				localizedQuestionName = question.name(((CVSession)session()).activeLocale());
				_nameTable.setObjectForKey(localizedQuestionName, question);
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "ResultDetail.questionText() problem fetching questionName for question:  " + question);
			}
		}
		return localizedQuestionName;
	}

	public String answerText(SurveyAnswer answer) {
		String localizedAnswerName = (String) _nameTable.objectForKey(answer);
		if ( localizedAnswerName == null) {
			try {
				localizedAnswerName = answer.name(((CVSession)session()).activeLocale());
				// Null names are not cached, so they are looked up again on every call.
				if (localizedAnswerName != null) {_nameTable.setObjectForKey(localizedAnswerName, answer);}
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "ResultDetail.answerText() problem fetching answerName for answer:  " + answer);
			}
		}
		return localizedAnswerName;
	}

	public String textForCurrentAnswer() {
		return answerText(currentAnswer);
	}

	public NSArray answerListForQuestion() {
		return wrapper.orderedAnswerListForQuestion(question);
	}

	public SurveyResultDetailWrapper detailWrapperForAnswer() {
		SurveyResultDetailWrapper dw = wrapper.detailWrapper(currentAnswer);
		return dw;
	}

	public boolean checked() {
		boolean val = false;
		// Both values must be non-null; they are compared as ints, so an answer value of 2 matches
		// a stored 2.0.
		if (currentAnswer.numberValue() != null && detailWrapperForAnswer().numericValue() != null) {
			if (currentAnswer.numberValue().intValue() == detailWrapperForAnswer().numericValue().intValue()) {val = true;}
		}
		return val;
	}

	public void setChecked(boolean checked) {
		// Unchecking sets the value to null, which is what every selection reader here treats as
		// "not chosen".
		if (checked) {detailWrapperForAnswer().setNumericValue(currentAnswer.numberValue());}
		else {detailWrapperForAnswer().setNumericValue(null);}
	}

	public boolean needsAnswerRepetition() {
		// Multi-select and drop-down questions use one control for all answers, so only other
		// question types repeat per answer.
		return ! question.isMultiSelectList() && ! question.isDropDownList();
	}

	public NSArray answerListForDropAndMulti() {
		NSArray result = (NSArray)listDict.objectForKey(question);

		// The first call for a question builds both caches; the drop-down and multi-select
		// accessors see no wrappers until this has run for that question.
		if (result == null) {
			result = answerListForQuestion();

			if (result != null) {
				NSMutableArray answerList = new NSMutableArray();
				for(int i=0; i<result.count(); i++) {answerList.addObject(wrapper.detailWrapper((SurveyAnswer)result.objectAtIndex(i)));}
				listDict.setObjectForKey(result, question);
				answerWrapperDict.setObjectForKey(answerList, question);
			}
		}
		return result;
	}

	public void setDropDownSelection(SurveyAnswer value) {
		NSArray wrapperList = (NSArray)answerWrapperDict.objectForKey(question);

		// Every wrapper of the question is cleared first, so at most one answer stays selected; a
		// null value leaves all of them cleared.
		if (wrapperList != null) {
			for (int i=0; i<wrapperList.count(); i++) {
				SurveyResultDetailWrapper wrapperToDeselect = (SurveyResultDetailWrapper)wrapperList.objectAtIndex(i);
				wrapperToDeselect.setNumericValue(null);
			}
		}

		if (value != null) {
			SurveyResultDetailWrapper wrapperSelected = wrapper.detailWrapper(value);
			wrapperSelected.setNumericValue(value.numberValue());
		}
	}

	public SurveyAnswer dropDownSelection() {
		NSArray wrapperList = (NSArray)answerWrapperDict.objectForKey(question);
		SurveyAnswer result = null;

		if (wrapperList != null) {
			for (int i=0; i<wrapperList.count(); i++) {
				SurveyResultDetailWrapper wrapperToSelect = (SurveyResultDetailWrapper)wrapperList.objectAtIndex(i);

				// If more than one wrapper holds a value, the last one in answer order is
				// returned.
				if (wrapperToSelect.numericValue() != null) {result = wrapperToSelect.answer();}
			}
		}
		return result;
	}

	public void setMultiSelection(NSArray selectedValues) {
		NSArray wrapperList = (NSArray)answerWrapperDict.objectForKey(question);

		// Clears every wrapper first, so answers left out of selectedValues end up deselected.
		if (wrapperList != null) {
			for (int i=0; i<wrapperList.count(); i++) {
				SurveyResultDetailWrapper wrapperToDeselect = (SurveyResultDetailWrapper)wrapperList.objectAtIndex(i);
				wrapperToDeselect.setNumericValue(null);
			}
		}

		if (selectedValues != null) {
			for (int i=0; i<selectedValues.count(); i++) {
				SurveyAnswer answerToAdd = (SurveyAnswer)selectedValues.objectAtIndex(i);
				SurveyResultDetailWrapper wrapperSelected = wrapper.detailWrapper(answerToAdd);
				wrapperSelected.setNumericValue(answerToAdd.numberValue());
			}
		}
	}

	public NSArray multiSelection() {
		NSArray wrapperList = (NSArray)answerWrapperDict.objectForKey(question);
		NSMutableArray result = new NSMutableArray();
		
		if(wrapperList != null) {
			for(int i=0; i<wrapperList.count(); i++) {
				SurveyResultDetailWrapper wrapperToSelect = (SurveyResultDetailWrapper)wrapperList.objectAtIndex(i);
				if (wrapperToSelect.numericValue() != null) {result.addObject(wrapperToSelect.answer());}
			}
		}
		// Returns an empty array, never null, when nothing is selected or the caches are not
		// built.
		return result;
	}

	public boolean disableInput() {
		return ! editMode;
	}

	public boolean questionError() {
		boolean result = false;
		NSMutableDictionary md = wrapper.validationDict;
		// validationDict holds a Boolean per question; only a stored false counts as an error, and
		// a missing entry means no error.
		Object o = md.objectForKey(question);

		if (o != null) {result = ! ((Boolean)o).booleanValue();}
		return result;       
	}

	public String userName() {
		// Cached per result: the result's user's first name, a space and the last name, or the
		// localized anonymous label when there is no user; failures are logged and give null.
		String resutlUserName = (String) _userNameTable.objectForKey(result);
		if ( resutlUserName == null) {
			try {
				StringBuffer sb = new StringBuffer();

				if (result.user() != null) {
					sb.append(result.user().firstName());
					sb.append(" ");
					sb.append(result.user().lastName());
				} else {sb.append(((CVSession)session()).getLocalizedResource("SITE_WIDE_ANONYMOUS_USER_LABEL"));}
				resutlUserName = sb.toString();
				_userNameTable.setObjectForKey(resutlUserName, result);
			} catch (Throwable exception) {
			    ExceptionLogWriter.logException(exception, "ResultDetail.userName() problem fetching userName for result:  " + result);
			}
		}
		return resutlUserName;
	}

	public NSArray answerList() {return wrapper.answersForQuestion(question);}

	public String detailsText() {
		String result = null;

		try {
			// Errors are logged and null is returned, so the page still renders.
			result = wrapper.detailTextToShow(detail, ((CVSession)session()).activeLocale());
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "ResultDetail.detailsText() Unable to generate detail for surveyRsultsDetails object: " + detail);
		}
		return result;
	}

	public boolean showNewsLetterSection() {
		return wrapper.survey().isNewsLetterForm()  || wrapper.survey().isChannelAlertForm();
	}

	public String newsLetterName() {
		return currentNewsLetter.displayName(((CVSession)session()).activeLocale());
	}

	public NSArray availableNewsLetters() {

		// The list is only kept once found; for a survey that is neither form type, or after a
		// database error, it stays null and the query runs again on the next call. The two queries
		// differ only in their final boolean argument.
		if (_availableNewsLetters == null) {
			try {
				if (wrapper.survey().isNewsLetterForm()) {
					_availableNewsLetters =
									NewsLetter.newsLettersAssignedToSurveyAndSitesInLocale(cvSession().defaultEditingContext(),
																										((CVSession)session()).activeLocale(),
																										allowedSites(), wrapper.survey(), true, false);
				} 
				else if (wrapper.survey().isChannelAlertForm()) {
					_availableNewsLetters =
							NewsLetter.newsLettersAssignedToSurveyAndSitesInLocale(cvSession().defaultEditingContext(),
																										((CVSession)session()).activeLocale(),
																										allowedSites(), wrapper.survey(), true, true);
				}
			} catch (CVDatabaseException exception) {
			  ExceptionLogWriter.logException(exception, "ResultDetail.availableNewsLetters() Unable to generate news letter list for survey:" + wrapper.survey());
			}
		}
		return _availableNewsLetters;
	}

   public NSArray allowedSites() {return super.cvSession().allowedSitesForActiveUser();}

   public String removeText() { return super.getLocalizedResource("SITE_WIDE_REMOVE_LABEL");}

	/**
	 * @return path to the DataForm file resource 
	 */
	public String pathToFile() {
		// Builds the URL from the data form resource URL for the active site and this result,
		// followed by the question GUID, a slash and the answer text, which serves as the file
		// name.
		return CVResourcePathHelper.dataFormResourceURL(super.cvSession(), super.cvSession().activeSite().referenceKey(), detail.surveyResults()) + detail.question().guid() + "/" + detail.userAnswerText(); 
	}
	
	/**
	 * @return boolean value specifying whether or not the current question 
	 * is a file type
	 */
	public boolean displayFile() {
		// Null-safe, so it can be called for any detail row.
		return (detail != null && detail.question() != null && detail.question().isFile()); 
	}
	
	public boolean isFileImage() {
		// Decided by ImageUtils from the answer text alone.
		return ImageUtils.isFileImage(detail.userAnswerText());
	}
}
