package com.renrevia.services.wrappers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.model.Content;
import com.renrevia.model.Locale;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.SurveyResults;
import com.renrevia.model.SurveyResultsDetails;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVSession;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Wraps one response (SurveyResults) to a survey, form or rating while it is filled in or edited:
 * a SurveyResultDetailWrapper per answer, and the validation state per question.
 */
public class SurveyResultWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	/** Texts longer than this are stored in the long text column. */
	private static final int SHORT_TEXT_LIMIT = 4000;

	private final Survey survey;
	private SurveyResults surveyResult;
	private final File tempDir;
	/** The document a rating is given for. */
	public Content content = null;
	/** Question to Boolean: whether the question is answered as it must be. */
	public NSMutableDictionary validationDict = new NSMutableDictionary();
	/** Question to Boolean: whether the newly given file has an allowed type. */
	public NSMutableDictionary validationFileTypeDict = new NSMutableDictionary();
	/** Question to Boolean: whether the file given earlier has an allowed type. */
	public NSMutableDictionary existingFileTypeDict = new NSMutableDictionary();
	private NSMutableDictionary detailWrappers = new NSMutableDictionary();

	/** A new response to the survey. */
	public SurveyResultWrapper(Survey survey) {
		this(survey, (File) null);
	}

	/** A new response to the survey; given files wait in the folder until saved. */
	public SurveyResultWrapper(Survey survey, File tempDir) {
		this.survey = survey;
		this.surveyResult = null;
		this.tempDir = tempDir;
	}

	/** A stored response. */
	public SurveyResultWrapper(SurveyResults result) {
		this(result, null);
	}

	/** A stored response; newly given files wait in the folder until saved. */
	public SurveyResultWrapper(SurveyResults result, File tempDir) {
		this.survey = result.survey();
		this.surveyResult = result;
		this.tempDir = tempDir;
		this.content = (Content) result.valueForKey("content");
	}

	public Survey survey() {
		return survey;
	}

	public SurveyResults surveyResult() {
		return surveyResult;
	}

	/** The folder given files wait in, or null. */
	public File tempDir() {
		return tempDir;
	}

	/** The wrapper of an answer of the response (one per answer). */
	public SurveyResultDetailWrapper detailWrapper(SurveyAnswer answer) {
		SurveyResultDetailWrapper wrapper = (SurveyResultDetailWrapper) detailWrappers.objectForKey(answer);
		if (wrapper == null) {
			wrapper = new SurveyResultDetailWrapper(answer, storedDetail(answer));
			detailWrappers.setObjectForKey(wrapper, answer);
		}
		return wrapper;
	}

	private SurveyResultsDetails storedDetail(SurveyAnswer answer) {
		NSArray details = (surveyResult != null) ? surveyResult.surveyResultsDetails() : null;
		for (int i = 0; details != null && i < details.count(); i++) {
			SurveyResultsDetails detail = (SurveyResultsDetails) details.objectAtIndex(i);
			if (answer.equals(detail.answer())) {
				return detail;
			}
		}
		return null;
	}

	/** The question's answers in their order. */
	public NSArray orderedAnswerListForQuestion(SurveyQuestion question) {
		return question.sortedAnswers();
	}

	/** The stored details of the response for the question. */
	public NSArray answersForQuestion(SurveyQuestion question) {
		NSMutableArray result = new NSMutableArray();
		NSArray details = (surveyResult != null) ? surveyResult.surveyResultsDetails() : null;
		for (int i = 0; details != null && i < details.count(); i++) {
			SurveyResultsDetails detail = (SurveyResultsDetails) details.objectAtIndex(i);
			if (question.equals(detail.question())) {
				result.addObject(detail);
			}
		}
		return result;
	}

	/** What a stored detail shows: the text given, or else the name of the chosen answer. */
	public String detailTextToShow(SurveyResultsDetails detail, Locale locale) {
		if (detail.userAnswerTextLong() != null) {
			return detail.userAnswerTextLong();
		}
		if (detail.userAnswerText() != null) {
			return detail.userAnswerText();
		}
		return detail.answer() == null ? "" : detail.answer().name(locale);
	}

	/** Every required question must have an answer; the result per question goes into validationDict. */
	public boolean isValid() {
		boolean valid = true;
		NSArray questions = survey.sortedQuestions();
		for (int i = 0; questions != null && i < questions.count(); i++) {
			SurveyQuestion question = (SurveyQuestion) questions.objectAtIndex(i);
			boolean answered = false;
			NSArray answers = question.answers();
			for (int j = 0; answers != null && j < answers.count() && !answered; j++) {
				answered = detailWrapper((SurveyAnswer) answers.objectAtIndex(j)).isAnswered();
			}
			boolean ok = answered || !question.isRequired();
			validationDict.setObjectForKey(Boolean.valueOf(ok), question);
			valid = valid && ok;
		}
		return valid;
	}

	/**
	 * Every file given for a file question must have one of the configured upload types; the
	 * result per question goes into validationFileTypeDict.
	 */
	public boolean isFileValid(CVConfigurationManager configManager, CVSession session) {
		String formats = (configManager != null)
				? configManager.valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT")) : null;
		boolean valid = true;
		NSArray questions = survey.sortedQuestions();
		for (int i = 0; questions != null && i < questions.count(); i++) {
			SurveyQuestion question = (SurveyQuestion) questions.objectAtIndex(i);
			if (!question.isFile()) {
				continue;
			}
			boolean ok = true;
			NSArray answers = question.answers();
			for (int j = 0; answers != null && j < answers.count(); j++) {
				String fileName = detailWrapper((SurveyAnswer) answers.objectAtIndex(j)).textValue();
				if (fileName != null && fileName.trim().length() > 0 && !hasAllowedType(fileName, formats)) {
					ok = false;
				}
			}
			validationFileTypeDict.setObjectForKey(Boolean.valueOf(ok), question);
			valid = valid && ok;
		}
		return valid;
	}

	private static boolean hasAllowedType(String fileName, String formats) {
		if (formats == null || formats.trim().length() == 0) {
			return true;
		}
		int dot = fileName.lastIndexOf('.');
		String extension = (dot < 0) ? "" : fileName.substring(dot + 1).toLowerCase();
		String[] allowed = formats.toLowerCase().split("[,;\\s]+");
		for (int i = 0; i < allowed.length; i++) {
			String format = allowed[i].startsWith(".") ? allowed[i].substring(1) : allowed[i];
			if (format.equals(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the response and commits: a new response is inserted for the survey as the session's
	 * user in the session's view; each given answer gets a detail, answers no longer given lose
	 * theirs. Then the files given for file questions that wait in the folder are stored with the
	 * response (CVFTPException) and removed from the folder (IOException).
	 */
	public void doSave(CVSession session, Locale locale) throws CVDatabaseException, CVFTPException, IOException {
		EOEditingContext ec = session.defaultEditingContext();
		try {
			if (surveyResult == null) {
				surveyResult = new SurveyResults();
				ec.insertObject(surveyResult);
				surveyResult.addObjectToBothSidesOfRelationshipWithKey(survey, "survey");
				surveyResult.takeValueForKey(session.activeSite(), "site");
				surveyResult.takeValueForKey(session.activeUser(), "user");
			}
			surveyResult.setLocale(locale);
			surveyResult.takeValueForKey(content, "content");
			NSArray answers = detailWrappers.allKeys();
			for (int i = 0; i < answers.count(); i++) {
				SurveyAnswer answer = (SurveyAnswer) answers.objectAtIndex(i);
				SurveyResultDetailWrapper wrapper = (SurveyResultDetailWrapper) detailWrappers.objectForKey(answer);
				SurveyResultsDetails detail = wrapper.detail();
				if (wrapper.isAnswered()) {
					if (detail == null) {
						detail = new SurveyResultsDetails();
						ec.insertObject(detail);
						detail.addObjectToBothSidesOfRelationshipWithKey(surveyResult, "surveyResults");
						detail.takeValueForKey(answer, "answer");
						detail.takeValueForKey(answer.surveyQuestion(), "question");
						wrapper.setDetail(detail);
					}
					detail.setValue(wrapper.numericValue());
					String text = wrapper.textValue();
					boolean longText = text != null && text.length() > SHORT_TEXT_LIMIT;
					detail.setUserAnswerText(longText ? null : text);
					detail.setUserAnswerTextLong(longText ? text : null);
				} else if (detail != null) {
					surveyResult.removeObjectFromBothSidesOfRelationshipWithKey(detail, "surveyResultsDetails");
					ec.deleteObject(detail);
					wrapper.setDetail(null);
				}
			}
			ec.saveChanges();
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("SurveyResultWrapper.doSave() unable to save a response to " + survey);
			throw exception;
		}
		storeGivenFiles(session);
	}

	/**
	 * Moves the files given for file questions that wait in the folder to the files of the stored
	 * response on the published resource server.
	 */
	private void storeGivenFiles(CVSession session) throws CVFTPException, IOException {
		if (tempDir == null) {
			return;
		}
		List<File> files = new ArrayList<File>();
		NSArray answers = detailWrappers.allKeys();
		for (int i = 0; i < answers.count(); i++) {
			SurveyAnswer answer = (SurveyAnswer) answers.objectAtIndex(i);
			SurveyResultDetailWrapper wrapper = (SurveyResultDetailWrapper) detailWrappers.objectForKey(answer);
			String fileName = wrapper.textValue();
			if (answer.surveyQuestion() != null && answer.surveyQuestion().isFile() && fileName != null && fileName.trim().length() > 0) {
				File file = new File(tempDir, new File(fileName.trim()).getName());
				if (file.isFile()) {
					files.add(file);
				}
			}
		}
		if (files.isEmpty()) {
			return;
		}
		CVFTPHelper.saveSurveyResultsResources(session, surveyResult, files);
		for (File file : files) {
			Files.delete(file.toPath());
		}
	}
}
