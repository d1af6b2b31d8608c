package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SurveyAnswer;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Wraps an answer of a survey question while SurveyAnswerEdit creates or edits it: its text,
 * reference key, number value (the score of a rating answer) and place.
 */
public class SurveyAnswerWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	private SurveyAnswer answer;
	private final SurveyQuestionWrapper ownerQuestionWrapper;
	private String answerText = null;
	private String referenceKey = null;
	private Integer numberValue = null;
	private int sortOrder = 0;

	/** Wraps the answer (null for a new one) of the question's wrapper. */
	public SurveyAnswerWrapper(SurveyAnswer answer, SurveyQuestionWrapper ownerQuestionWrapper, Locale locale) {
		this.answer = answer;
		this.ownerQuestionWrapper = ownerQuestionWrapper;
		if (answer != null) {
			answerText = answer.name(locale);
			referenceKey = answer.referenceKey();
			numberValue = answer.numberValue();
			sortOrder = (answer.sortOrder() != null) ? answer.sortOrder().intValue() : 0;
		} else if (ownerQuestionWrapper != null && ownerQuestionWrapper.questionType() != null
				&& String.valueOf(ownerQuestionWrapper.questionType().systemValue()).matches("SURVEY_(TEXTFIELD|TEXTAREA|LONGTEXTAREA|FILE)")) {
			// The one answer of a free-text or file question is not typed in (SurveyAnswerEdit only shows it): it takes the question's text.
			answerText = ownerQuestionWrapper.questionText();
		}
	}

	public SurveyAnswer answer() {
		return answer;
	}

	public boolean isNew() {
		return answer == null;
	}

	public SurveyQuestionWrapper ownerQuestionWrapper() {
		return ownerQuestionWrapper;
	}

	/** The type of the question the answer belongs to. */
	public LookupCode questionType() {
		return ownerQuestionWrapper.questionType();
	}

	/** How many answers the question has now. */
	public int answerCount() {
		NSArray answers = (ownerQuestionWrapper.question() != null) ? ownerQuestionWrapper.question().answers() : null;
		return answers == null ? 0 : answers.count();
	}

	public String answerText() {
		return answerText;
	}

	public void setAnswerText(String value) {
		answerText = value;
	}

	public String referenceKey() {
		return referenceKey;
	}

	public void setReferenceKey(String value) {
		referenceKey = value;
	}

	public Integer numberValue() {
		return numberValue;
	}

	public void setNumberValue(Integer value) {
		numberValue = value;
	}

	public void setNumberValue(int value) {
		numberValue = Integer.valueOf(value);
	}

	public int sortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int value) {
		sortOrder = value;
	}

	/** Writes the answer into the editing context; a new one is added last to the question. The caller commits. */
	public void doSave(EOEditingContext ec, Locale locale) throws CVDatabaseException {
		try {
			if (answer == null) {
				answer = new SurveyAnswer();
				ec.insertObject(answer);
				sortOrder = answerCount() + 1;
				answer.addObjectToBothSidesOfRelationshipWithKey(ownerQuestionWrapper.question(), "surveyQuestion");
				answer.setSortOrder(Integer.valueOf(sortOrder));
			}
			answer.setDisplayName(locale, trimmed(answerText));
			answer.setReferenceKey(trimmed(referenceKey));
			answer.setNumberValue(numberValue);
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("SurveyAnswerWrapper.doSave() unable to save answer " + answerText);
			throw exception;
		}
	}
}
