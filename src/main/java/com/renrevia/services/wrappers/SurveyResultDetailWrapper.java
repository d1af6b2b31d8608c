package com.renrevia.services.wrappers;

import com.webobjects.appserver.WOComponent;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyResultsDetails;

/**
 * One answer of a survey question while a response is filled in: whether it is chosen (its
 * number value) and, for text and file questions, the text or file name given.
 */
public class SurveyResultDetailWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	private final SurveyAnswer answer;
	private SurveyResultsDetails detail;
	private Integer numericValue = null;
	private String textValue = null;

	/** The answer, with the values of the stored response detail when there is one. */
	public SurveyResultDetailWrapper(SurveyAnswer answer, SurveyResultsDetails detail) {
		this.answer = answer;
		this.detail = detail;
		if (detail != null) {
			Object value = detail.valueForKey("value");
			numericValue = (value instanceof Number) ? Integer.valueOf(((Number) value).intValue()) : null;
			textValue = (detail.userAnswerTextLong() != null) ? detail.userAnswerTextLong() : detail.userAnswerText();
		}
	}

	public SurveyAnswer answer() {
		return answer;
	}

	/** The stored detail of the response for this answer, or null. */
	public SurveyResultsDetails detail() {
		return detail;
	}

	void setDetail(SurveyResultsDetails value) {
		detail = value;
	}

	/** The number value of the answer when it is chosen, else null. */
	public Integer numericValue() {
		return numericValue;
	}

	public void setNumericValue(Integer value) {
		numericValue = value;
	}

	/** The text given (text questions) or the file name (file questions). */
	public String textValue() {
		return textValue;
	}

	public void setTextValue(String value) {
		textValue = value;
	}

	/** Forgets the file given for a file question; the page that asked stays (null result). */
	public WOComponent removeFile() {
		textValue = null;
		numericValue = null;
		return null;
	}

	/** Whether the response gives this answer. */
	public boolean isAnswered() {
		return numericValue != null || (textValue != null && textValue.trim().length() > 0);
	}
}
