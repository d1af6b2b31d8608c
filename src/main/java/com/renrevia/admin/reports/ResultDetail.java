/*
 * Displays and edits one survey result as a WebObjects admin subcomponent. On the first setResult
 * call it builds a SurveyResultWrapper from the parent ResultDetailPage's new/edit state and temp
 * directory, and in edit mode registers that wrapper with the parent. The per-row methods read the
 * public `question`, `currentAnswer` and `detail` fields, so those must be set before each call.
 * Answer selections are stored as numeric values on detail wrappers, and localized names, user
 * names and answer lists are cached in dictionaries for the component's lifetime. Validation
 * dictionaries on the wrapper drive the error flags, and deleteFile clears an uploaded file
 * answer.
 */
package com.renrevia.admin.reports;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.ImageUtils;
import com.renrevia.model.NewsLetter;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.SurveyResults;
import com.renrevia.model.SurveyResultsDetails;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.SurveyResultDetailWrapper;
import com.renrevia.services.wrappers.SurveyResultWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Iterator;
import java.util.Map;

public class ResultDetail extends AdminBasePage
{
	public SurveyResults				result			= null;
	public SurveyResultsDetails			detail			= null;
	public SurveyResultWrapper			wrapper			= null;
	public SurveyQuestion				question		= null;
	/**
	 * Keyed by question or answer object, holding localized names; answerText caches a name only
	 * when it is non-null.
	 */
	private NSMutableDictionary			_nameTable		= new NSMutableDictionary();
	private NSMutableDictionary			_userNameTable	= new NSMutableDictionary();

	/**
	 * Makes the wrapper be built once per component instance; later setResult calls only replace
	 * `result`.
	 */
	private boolean						hasBeenSet		= false;
	public int							resultIndex		= 0;
	private boolean						isNew			= false;
	public boolean						editMode		= false;

	//Question helpers - one drop / multi at a time
	public SurveyAnswer					currentAnswer	= null;
	/**
	 * Maps each question to its answer list, while answerWrapperDict maps it to the detail
	 * wrappers in the same order; both are filled by answerListForDropAndMulti, which must run for
	 * a question before the selection getters and setters find anything.
	 */
	private NSMutableDictionary			listDict		= new NSMutableDictionary();
	private NSMutableDictionary			answerWrapperDict	= new NSMutableDictionary();

	//News Letters
	public NewsLetter					currentNewsLetter	= null;
	private NSArray						_availableNewsLetters;


	public ResultDetail(WOContext c)
	{
		super(c);
	}

	public void setResult(SurveyResults value)
	{
		result = value;
		if (!hasBeenSet)
		{
		   // The parent must be a ResultDetailPage, or this cast throws.
		   ResultDetailPage parent = (ResultDetailPage) parent();
		   setIsNew(parent.isNew());
         // A new result gets a wrapper built from the parent's survey alone; an existing one is
         // built from `result`, and either way the temp directory is passed only when the parent
         // has one.
         if(isNew())   {
            /*create new wrapper with no results object*/
            if(parent.getTempDir() != null) {
               wrapper = new SurveyResultWrapper(parent.survey(),parent.getTempDir());
            } else {
               wrapper = new SurveyResultWrapper(parent.survey());
            }
         } else {
            if(parent.getTempDir() != null) {
               wrapper = new SurveyResultWrapper(result,parent.getTempDir());
            } else {
               wrapper = new SurveyResultWrapper(result);
            }
         }
         
		   // In edit mode the parent holds this wrapper so it can act on the edited values.
		   if(parent.editMode()) {
		      parent.setCurrentResultWrapper(wrapper);
		   }
			hasBeenSet = true;
		}
	}

	public SurveyResults result()
	{
		return result;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setIsNew(boolean value)
	{
		isNew = value;
	}

	public String questionText()
	{
		// On a failed lookup the exception is logged and null is returned.
		String localizedQuestionName = (String) _nameTable.objectForKey(question);
		if (localizedQuestionName == null)
		{
			try
			{
				localizedQuestionName = question.name(((CVSession) session()).activeLocale());
				_nameTable.setObjectForKey(localizedQuestionName, question);
			}
			catch (Throwable exception)
			{
				ExceptionLogWriter.logException(exception, "ResultDetail.questionText() problem fetching questionName for question:  " + question);
			}
		}
		return localizedQuestionName;
	}

	public String answerText(SurveyAnswer answer)
	{
		String localizedAnswerName = (String) _nameTable.objectForKey(answer);
		if (localizedAnswerName == null)
		{
			try
			{
				localizedAnswerName = answer.name(((CVSession) session()).activeLocale());
				if (localizedAnswerName != null)
				{
					_nameTable.setObjectForKey(localizedAnswerName, answer);
				}
			}
			catch (Throwable exception)
			{
				ExceptionLogWriter.logException(exception, "ResultDetail.answerText() problem fetching answerName for answer:  " + answer);
			}
		}
		return localizedAnswerName;
	}

	public String textForCurrentAnswer()
	{
		return answerText(currentAnswer);
	}

	public NSArray answerListForQuestion()
	{
		return wrapper.orderedAnswerListForQuestion(question);
	}

	public SurveyResultDetailWrapper detailWrapperForAnswer()
	{
		SurveyResultDetailWrapper dw = wrapper.detailWrapper(currentAnswer);
		return dw;
	}

	/**
	 * True only when the answer's number and the stored numeric value are both non-null and equal
	 * as ints; for example answer number 3 with stored 3 is checked, while stored null is not.
	 */
	public boolean checked()
	{
		boolean val = false;
		if ((currentAnswer.numberValue() != null) && (detailWrapperForAnswer().numericValue() != null) && (currentAnswer.numberValue().intValue() == detailWrapperForAnswer().numericValue().intValue()))
		{
			val = true;
		}
		return val;
	}

	/**
	 * Checking stores the answer's number on its detail wrapper; unchecking clears it to null.
	 */
	public void setChecked(boolean checked)
	{
		if (checked)
		{
			detailWrapperForAnswer().setNumericValue(currentAnswer.numberValue());
		}
		else
		{
			detailWrapperForAnswer().setNumericValue(null);
		}
	}

	/**
	 * True for every question type except multi-select and drop-down lists, whose answers are
	 * shown together in one control.
	 */
	public boolean needsAnswerRepetition()
	{
		return ((!question.isMultiSelectList()) && (!question.isDropDownList()));
	}

	/**
	 * The first call per question builds the detail-wrapper list alongside the answers; if the
	 * wrapper returns null, nothing is cached and the lookup repeats on the next call.
	 */
	public NSArray answerListForDropAndMulti()
	{
		NSArray result = (NSArray) listDict.objectForKey(question);
		if (result == null)
		{
			result = answerListForQuestion();
			if (result != null)
			{
				NSMutableArray answerList = new NSMutableArray();
				for (int i = 0; i < result.count(); i++)
				{
					answerList.addObject(wrapper.detailWrapper((SurveyAnswer) result.objectAtIndex(i)));
				}
				listDict.setObjectForKey(result, question);
				answerWrapperDict.setObjectForKey(answerList, question);
			}
		}
		return result;
	}

	/**
	 * Single selection: every wrapper for the question is cleared first, then only the chosen
	 * answer's wrapper gets its number, so a null value leaves all of them cleared.
	 */
	public void setDropDownSelection(SurveyAnswer value)
	{
		NSArray wrapperList = (NSArray) answerWrapperDict.objectForKey(question);
		SurveyResultDetailWrapper wrapperToDeselect;
		//Deselect all currently-selected in list of detail wrappers this question
		if (wrapperList != null)
		{
			for (int i = 0; i < wrapperList.count(); i++)
			{
				wrapperToDeselect = (SurveyResultDetailWrapper) wrapperList.objectAtIndex(i);
				wrapperToDeselect.setNumericValue(null);
			}
		}
		//Apply the selection
		if (value != null)
		{
			SurveyResultDetailWrapper wrapperSelected = wrapper.detailWrapper(value);
			wrapperSelected.setNumericValue(value.numberValue());
		}
	}

	/**
	 * Any wrapper with a non-null value counts as selected; if several do, the last one in list
	 * order is returned.
	 */
	public SurveyAnswer dropDownSelection()
	{
		NSArray wrapperList = (NSArray) answerWrapperDict.objectForKey(question);
		SurveyAnswer result = null;
		SurveyResultDetailWrapper wrapperToSelect;
		if (wrapperList != null)
		{
			for (int i = 0; i < wrapperList.count(); i++)
			{
				wrapperToSelect = (SurveyResultDetailWrapper) wrapperList.objectAtIndex(i);
				if (wrapperToSelect.numericValue() != null)
				{
					result = wrapperToSelect.answer();
				}
			}
		}
		return result;
	}

	/**
	 * Clears all wrappers for the question, then sets each selected answer's number through
	 * wrapper.detailWrapper; selectedValues must not be null.
	 */
	public void setMultiSelection(NSArray selectedValues)
	{
		//-Deselect all existing  
		NSArray wrapperList = (NSArray) answerWrapperDict.objectForKey(question);
		SurveyResultDetailWrapper wrapperToDeselect;
		SurveyAnswer answerToAdd;
		if (wrapperList != null)
		{
			for (int i = 0; i < wrapperList.count(); i++)
			{
				wrapperToDeselect = (SurveyResultDetailWrapper) wrapperList.objectAtIndex(i);
				wrapperToDeselect.setNumericValue(null);
			}
		}
		//Now apply the selections 
		for (int i = 0; i < selectedValues.count(); i++)
		{
			answerToAdd = (SurveyAnswer) selectedValues.objectAtIndex(i);
			SurveyResultDetailWrapper wrapperSelected = wrapper.detailWrapper(answerToAdd);
			wrapperSelected.setNumericValue(answerToAdd.numberValue());
		}
	}

	/**
	 * Builds a new array on each call, listing the selected answers in list order.
	 */
	public NSArray multiSelection()
	{
		NSArray wrapperList = (NSArray) answerWrapperDict.objectForKey(question);
		NSMutableArray result = new NSMutableArray();
		SurveyResultDetailWrapper wrapperToSelect;
		if (wrapperList != null)
		{
			for (int i = 0; i < wrapperList.count(); i++)
			{
				wrapperToSelect = (SurveyResultDetailWrapper) wrapperList.objectAtIndex(i);
				if (wrapperToSelect.numericValue() != null && wrapperToSelect.answer() != null)
				{
					result.addObject(wrapperToSelect.answer());
				}
			}
		}
		return result;
	}

	public boolean disableInput()
	{
		return !editMode;
	}

	/**
	 * The dictionary maps a question to a Boolean where false means it failed validation; a
	 * missing entry counts as no error.
	 */
	public boolean questionError()
	{
		boolean result = false;
		NSMutableDictionary md = wrapper.validationDict;
		Object o = md.objectForKey(question);
		if (o != null)
		{
			result = !((Boolean) o).booleanValue();
		}
		return result;
	}
	public boolean fileTypeError()
	{
		boolean result = false;
		NSMutableDictionary md = wrapper.validationFileTypeDict;
		Object o = md.objectForKey(question);
		if (o != null)
		{
			result = !((Boolean) o).booleanValue();
		}
		return result;
	}
	/**
	 * A false entry in existingFileTypeDict picks the unacceptable-file label; a missing or true
	 * entry picks the existing-file label.
	 */
	public String fileTypeErrorMsg()
	{
		String result = "";
		NSMutableDictionary md = wrapper.existingFileTypeDict;
		Object o = md.objectForKey(question);
		if (o != null && !((Boolean) o).booleanValue())
		{
			result = super.getLocalizedResource("SITEWIDE_UNACCEPTABLE_FILE_ERROR_LABEL");
		}
		else
		{
			result = super.getLocalizedResource("SITEWIDE_UNACCEPTABLE_EXISTING_FILE_ERROR_LABEL");
		}
		return result;
	}
	/**
	 * Cached per result as "first last" name, or the anonymous label when the result has no user;
	 * on failure it logs and returns null.
	 */
	public String userName()
	{
		String resutlUserName = (String) _userNameTable.objectForKey(result);
		if (resutlUserName == null)
		{
			try
			{
				StringBuffer sb = new StringBuffer();
				if (result.user() != null)
				{
					sb.append(result.user().firstName());
					sb.append(" ");
					sb.append(result.user().lastName());
				}
				else
				{
					sb.append(((CVSession) session()).getLocalizedResource("SITE_WIDE_ANONYMOUS_USER_LABEL"));
				}
				resutlUserName = sb.toString();
				_userNameTable.setObjectForKey(resutlUserName, result);
			}
			catch (Throwable exception)
			{
				ExceptionLogWriter.logException(exception, "ResultDetail.userName() problem fetching userName for result:  " + result);
			}
		}
		return resutlUserName;
	}

	public NSArray answerList()
	{
		return wrapper.answersForQuestion(question);
	}

	/**
	 * Not cached, so it is recomputed on each call; on failure it logs and returns null.
	 */
	public String detailsText()
	{
		String result = null;
		try
		{
			result = wrapper.detailTextToShow(detail, ((CVSession) session()).activeLocale());
		}
		catch (Throwable exception)
		{
			ExceptionLogWriter.logException(exception, "ResultDetail.detailsText() Unable to generate detail for surveyRsultsDetails object: " + detail);
		}
		return result;
	}

	public boolean showNewsLetterSection()
	{
		return (wrapper.survey().isNewsLetterForm() || wrapper.survey().isChannelAlertForm());
	}

	public String newsLetterName()
	{
		return currentNewsLetter.displayName(((CVSession) session()).activeLocale());
	}

	/**
	 * Cached after the first call; newsletter and channel-alert forms differ only in the last flag
	 * passed, and a survey that is neither leaves the list null, so the lookup repeats on each
	 * call.
	 */
	public NSArray availableNewsLetters()
	{
		if (_availableNewsLetters == null)
		{
			try
			{
				if (wrapper.survey().isNewsLetterForm())
				{
					_availableNewsLetters = NewsLetter.newsLettersAssignedToSurveyAndSitesInLocale(cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale(), allowedSites(), wrapper.survey(), true, false);
				}
				else if (wrapper.survey().isChannelAlertForm())
				{
					_availableNewsLetters = NewsLetter.newsLettersAssignedToSurveyAndSitesInLocale(cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale(), allowedSites(), wrapper.survey(), true, true);
				}
			}
			catch (CVDatabaseException exception)
			{
				ExceptionLogWriter.logException(exception, "ResultDetail.availableNewsLetters() Unable to generate news letter list for survey:" + wrapper.survey());
			}
		}
		return _availableNewsLetters;
	}

	public NSArray allowedSites()
	{
		return super.cvSession().allowedSitesForActiveUser();
	}

	public String removeText()
	{
		return super.getLocalizedResource("SITE_WIDE_REMOVE_LABEL");
	}

	/**
	 * Appends the question guid, a slash and the stored file name to the data-form resource base
	 * for the active site and this result, e.g. base + guid + "/photo.jpg".
	 */
	public String pathToFile()
	{
		return CVResourcePathHelper.dataFormResourceURL(super.cvSession(), super.cvSession().activeSite().referenceKey(), detail.surveyResults()) + detail.question().guid() + "/" + detail.userAnswerText();
	}
	public boolean displayFile()
	{
		return (detail != null && detail.question() != null && detail.question().isFile());
	}
	
	public boolean isFileImage()
	{
		return ImageUtils.isFileImage(detail.userAnswerText());
	}
	
	/**
	 * Stops at the first false entry; every value must be a Boolean for the cast to work.
	 */
	public boolean isFilesHaveError()
	{
		boolean result = false;
		NSMutableDictionary md = wrapper.validationFileTypeDict;
		for (Iterator iterator = md.entrySet().iterator(); iterator.hasNext();)
		{ 
			Map.Entry entry = (Map.Entry) iterator.next();
			Object value = entry.getValue();
			
			if (!((Boolean) value).booleanValue())
			{
				result = true;
				break;
			}
			
		}
		return result;
	}

	/**
	 * Marking this question's file type as valid first keeps its old error out of
	 * isFilesHaveError, so the page error is cleared only when no other file fails and the wrapper
	 * is valid.
	 */
	public WOComponent deleteFile() {
	   wrapper.validationFileTypeDict.setObjectForKey(new Boolean(true), question);
	   if(!isFilesHaveError() & wrapper.isValid()) {
	      ((ResultDetailPage)parent()).pageError = false;
	   }
	   // A failure deleting the temp file is only logged, so the file answer is still removed and
	   // removeFile's result is returned.
	   try {
   	   if(detailWrapperForAnswer().textValue() != null && !detailWrapperForAnswer().textValue().isEmpty()) {
            CVFTPHelper.deleteFile(cvSession().sessionTempDirectory(), detailWrapperForAnswer().textValue());
   	   }
	   } catch (Exception e) {
	      logger.error("Error deleting file while Form Edit", e);
	   }
      return detailWrapperForAnswer().removeFile();
	}
}
