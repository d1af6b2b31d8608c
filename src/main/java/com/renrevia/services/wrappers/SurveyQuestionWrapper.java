/*
 * Holds editable copies of a survey question's fields, so edits stay off the stored question until
 * doSave writes them. The constructor copies the fields from a stored question, or keeps the
 * defaults for a new one. The setters change only the copies, and doSave creates the question and
 * puts it last in the template when it is new. Answer wrappers are cached per answer so that each
 * answer keeps one wrapper, and reorderAnswers renumbers the stored answers and keeps the cached
 * wrappers in step.
 */
package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyQuestion;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Wraps a question of a survey template while SurveyQuestionEdit creates or edits it: its text,
 * reference key, type and place, and the wrappers of its answers.
 */
public class SurveyQuestionWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	private SurveyQuestion question;
	private final SurveyWrapper surveyOwnerWrapper;
	private final Locale locale;
	private String questionText = null;
	private String referenceKey = null;
	private LookupCode questionType = null;
	private boolean isRequired = false;
	private int sortOrder = 0;
	/**
	 * Keyed by SurveyAnswer: wrapperForAnswer fills it, removeFromAnswers drops entries and
	 * reorderAnswers reads it to update wrapper sort orders.
	 */
	private NSMutableDictionary answerWrappers = new NSMutableDictionary();

	/** Wraps the question (null for a new one) of the template's wrapper. */
	public SurveyQuestionWrapper(SurveyQuestion question, SurveyWrapper surveyOwnerWrapper, Locale locale) {
		this.question = question;
		this.surveyOwnerWrapper = surveyOwnerWrapper;
		this.locale = locale;
		if (question != null) {
			questionText = question.name(locale);
			referenceKey = question.referenceKey();
			// The type is read by key-value coding and cast; doSave writes it back the same way.
			questionType = (LookupCode) question.valueForKey("questionType");
			isRequired = question.isRequired();
			// A stored question without a sort order gets 0 here.
			sortOrder = (question.sortOrder() != null) ? question.sortOrder().intValue() : 0;
		}
	}

	public SurveyQuestion question() {
		return question;
	}

	public boolean isNew() {
		return question == null;
	}

	public SurveyWrapper surveyOwnerWrapper() {
		return surveyOwnerWrapper;
	}

	public Locale locale() {
		return locale;
	}

	public String questionText() {
		return questionText;
	}

	public void setQuestionText(String value) {
		questionText = value;
	}

	public String referenceKey() {
		return referenceKey;
	}

	public void setReferenceKey(String value) {
		referenceKey = value;
	}

	public LookupCode questionType() {
		return questionType;
	}

	public void setQuestionType(LookupCode value) {
		questionType = value;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public void setIsRequired(boolean value) {
		isRequired = value;
	}

	public int sortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int value) {
		sortOrder = value;
	}

	/** The wrapper of an answer of the question (one per answer). */
	public SurveyAnswerWrapper wrapperForAnswer(SurveyAnswer answer) {
		// Returning the cached wrapper means repeated lookups for the same answer share one
		// object, so unsaved edits in it are kept.
		SurveyAnswerWrapper wrapper = (SurveyAnswerWrapper) answerWrappers.objectForKey(answer);
		if (wrapper == null) {
			wrapper = new SurveyAnswerWrapper(answer, this, locale);
			answerWrappers.setObjectForKey(wrapper, answer);
		}
		return wrapper;
	}

	public void removeFromAnswers(SurveyAnswerWrapper wrapper) {
		// A wrapper whose answer is not yet saved has no key to remove, so the call does nothing
		// for it.
		if (wrapper != null && wrapper.answer() != null) {
			answerWrappers.removeObjectForKey(wrapper.answer());
		}
	}

	/** Takes the answer out of the question's answers. */
	public void removeAnswerFromTable(SurveyAnswer answer) {
		if (question != null && answer != null) {
			// Unlinks both sides of the relationship; it neither deletes the answer nor drops its
			// cached wrapper.
			question.removeObjectFromBothSidesOfRelationshipWithKey(answer, "answers");
		}
	}

	/** Numbers the question's answers 1..n in their current order. */
	public void reorderAnswers() {
		if (question == null) {
			return;
		}
		// Example: answers with sort orders 1, 3 and 7 become 1, 2 and 3, and their cached
		// wrappers show the same numbers.
		NSArray answers = question.sortedAnswers();
		for (int i = 0; answers != null && i < answers.count(); i++) {
			SurveyAnswer answer = (SurveyAnswer) answers.objectAtIndex(i);
			answer.setSortOrder(Integer.valueOf(i + 1));
			SurveyAnswerWrapper wrapper = (SurveyAnswerWrapper) answerWrappers.objectForKey(answer);
			if (wrapper != null) {
				wrapper.setSortOrder(i + 1);
			}
		}
	}

	/** Writes the question into the editing context; a new one is added last to the template. The caller commits. */
	public void doSave(EOEditingContext ec, Locale aLocale) throws CVDatabaseException {
		try {
			if (question == null) {
				question = new SurveyQuestion();
				ec.insertObject(question);
				// Example: a template with 4 questions gives the new one sort order 5; the count
				// is taken before the question is linked on the next lines.
				NSArray existing = surveyOwnerWrapper.survey().surveyQuestionList();
				sortOrder = (existing == null ? 0 : existing.count()) + 1;
				question.addObjectToBothSidesOfRelationshipWithKey(surveyOwnerWrapper.survey(), "survey");
				question.setSortOrder(Integer.valueOf(sortOrder));
			}
			// The text is stored under the locale passed in, aLocale, not under the locale given
			// at construction.
			question.setDisplayName(aLocale, trimmed(questionText));
			question.setReferenceKey(trimmed(referenceKey));
			question.takeValueForKey(questionType, "questionType");
			question.setIsRequired(isRequired);
		} catch (Throwable e) {
			// Any Throwable, runtime errors included, is wrapped so callers handle one exception
			// type, with the question text added to the log info.
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("SurveyQuestionWrapper.doSave() unable to save question " + questionText);
			throw exception;
		}
	}
}
