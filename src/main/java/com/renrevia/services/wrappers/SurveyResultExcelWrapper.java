package com.renrevia.services.wrappers;

import com.renrevia.model.Locale;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.SurveyResults;
import com.renrevia.model.SurveyResultsDetails;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableSet;

/**
 * One response laid out for the spreadsheet export of a survey's responses: one column per answer
 * of a multi-answer question (check boxes, multi-select lists), one column per other question.
 */
public class SurveyResultExcelWrapper {

	private final SurveyResults result;

	/** The response; answerList is the survey's answers in column order (the caller walks it). */
	public SurveyResultExcelWrapper(SurveyResults result, NSArray answerList) {
		this.result = result;
	}

	/** Whether the question's answers each get a column of their own. */
	public static boolean questionIsMultiAnswer(SurveyQuestion question) {
		return question != null && (question.isCheckBox() || question.isMultiSelectList());
	}

	/**
	 * The column titles, in the order of the answers: "question: answer" for each answer of a
	 * multi-answer question, the question text once for any other question.
	 */
	public static NSArray headerRowArray(NSArray answers, Locale locale) {
		NSMutableArray titles = new NSMutableArray();
		NSMutableSet done = new NSMutableSet();
		for (int i = 0; answers != null && i < answers.count(); i++) {
			SurveyAnswer answer = (SurveyAnswer) answers.objectAtIndex(i);
			SurveyQuestion question = answer.surveyQuestion();
			String questionText = question.name(locale);
			if (questionIsMultiAnswer(question)) {
				titles.addObject(questionText + ": " + answer.name(locale));
			} else if (!done.containsObject(question)) {
				done.addObject(question);
				titles.addObject(questionText);
			}
		}
		return titles;
	}

	/** The cell of an answer of a multi-answer question: the answer's name when the response gives it. */
	public String textForAnswer(SurveyAnswer answer) {
		NSArray details = result.surveyResultsDetails();
		for (int i = 0; details != null && i < details.count(); i++) {
			SurveyResultsDetails detail = (SurveyResultsDetails) details.objectAtIndex(i);
			if (answer.equals(detail.answer())) {
				return answer.name(result.valueForKey("locale") instanceof Locale ? (Locale) result.valueForKey("locale") : null);
			}
		}
		return "";
	}

	/** The cell of any other question: the text given, or the names of the chosen answers. */
	public String textForQuestion(SurveyQuestion question) {
		StringBuilder text = new StringBuilder();
		Locale locale = (result.valueForKey("locale") instanceof Locale) ? (Locale) result.valueForKey("locale") : null;
		NSArray details = result.surveyResultsDetails();
		for (int i = 0; details != null && i < details.count(); i++) {
			SurveyResultsDetails detail = (SurveyResultsDetails) details.objectAtIndex(i);
			if (!question.equals(detail.question())) {
				continue;
			}
			String value = (detail.userAnswerTextLong() != null) ? detail.userAnswerTextLong()
					: (detail.userAnswerText() != null ? detail.userAnswerText() : (detail.answer() != null ? detail.answer().name(locale) : null));
			if (value != null) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(value);
			}
		}
		return text.toString();
	}
}
