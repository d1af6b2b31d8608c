/*
 * Admin page that lists the rating submissions for one content item and shows each submission's
 * answer and comment for every survey question. The content's text locale limits which submissions
 * are counted and fetched. useWrapper must run first: it sets the content and rating survey, then
 * fills the data display group with the fetched results. While rendering, surveyResult and
 * question are set for each row, and answerLabel and commentValue read both through
 * detailForQuestion. goToParent returns to ContentReview with the same wrapper.
 */
package com.renrevia.admin.reports;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.content.ContentReview;
import com.renrevia.model.Content;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.SurveyResults;
import com.renrevia.model.SurveyResultsDetails;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

public class RatingDetails extends AdminListPage
{
	private static final long serialVersionUID = 1L;

	public ContentWrapper contentWrapper;

	public Content content = null;

	public Survey survey = null;

	public NSArray<SurveyResults> surveyResults = null;

	public SurveyResults surveyResult = null;

	public SurveyQuestion question = null;

	public int questionIndex = 0;
	/**
	 * Converts the zero-based questionIndex into a one-based label with a separator, so an index
	 * of 0 gives "1: ".
	 */
	public String questionIndexString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(questionIndex+1);
		sb.append(": ");
		return sb.toString();
	}

	/**
	 * Passed as the limit argument to resultsForContentAndRating, so the list can hold fewer rows
	 * than the count shown in the heading.
	 */
	public static final int fetchLimit = 500;

	public RatingDetails(WOContext context)
	{
		super(context);
	}

	public String getSectionHeading()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(super.getLocalizedResource("RatingDetails_Responses"));
		sb.append(" ");
		sb.append(numberOfResponse());
		return sb.toString();
	}

	/**
	 * Runs a fresh count query on every call, unlike the cached result list; contentWrapper must
	 * already be set. A count of 12 gives "(12)".
	 */
	public String numberOfResponse()
	{
		StringBuffer sb = new StringBuffer();
		int count = SurveyResults.
		numberOfRatingsForContentAndSurvey(this.defaultEditingContext(), content,
				contentWrapper.contentText().locale(), survey);
		sb.append("(");
		sb.append(count);
		sb.append(")");
		return sb.toString();
	}

	public NSArray<SurveyResults> surveyResultList()
	{
		// A null field means not fetched yet; after a successful fetch the same array is reused
		// for the life of the page, while a null fetch result is queried again on the next call.
		if(surveyResults == null)
		{
			surveyResults = SurveyResults.resultsForContentAndRating(super.defaultEditingContext(),
					content, contentWrapper.contentText().locale(), survey, fetchLimit);
		}
		return surveyResults;
	}

	public void useWrapper(ContentWrapper wrapper)
	{
		this.contentWrapper = wrapper;
		this.content = contentWrapper.content();
		// The survey must be assigned before surveyResultList below, because the fetch filters on
		// it.
		this.survey = this.contentWrapper.schemaOwner().rating();

		// UI stuff
		super.initializeDisplayGroups(SurveyResults.eoEntityName());
		// The list is handed to the display group only when the fetch returned an array.
		if(this.surveyResultList() != null)
			this.dataDisplayGroup.setObjectArray(this.surveyResultList());
	}
	public boolean showQuestionAndAnswer()
	{
		// The row is shown only when answerLabel finds a detail for the current question; it also
		// hides the row if answerLabel caught an exception.
		return answerLabel() != null;
	}

	public String questionLabel()
	{
		return this.question.name(super.activeLocale());
	}

	public WOComponent goToParent()
	{
		WOComponent nextPage = pageWithName("ContentReview");
		((ContentReview) nextPage).useWrapper(this.contentWrapper);
		return nextPage;
	}
	/**
	 * Picks the answer by question type: the short text answer, the long text answer, or else the
	 * localized name of the chosen answer. Blank or missing text becomes the localized no-answer
	 * message. It returns null when the current result has no detail for the question, and any
	 * exception is logged instead of being thrown.
	 */
	public String answerLabel()
	{
		String answerName = null;
		try
		{
			SurveyResultsDetails srd = detailForQuestion();
			if(srd != null)
			{
				if(question.isTextBased())
				{
					answerName = srd.userAnswerText();
				}
				else if(question.isTextAreaLong())
				{
					answerName = srd.userAnswerTextLong();
				}
				else
				{
					// The question is either radio or DropDown
					answerName = srd.answer().name(activeLocale());
				}

				// if no answer available
				if(answerName == null || answerName.trim().equalsIgnoreCase(""))
					answerName = getLocalizedResource("RATINGDETAILS_NO_ANSWER");
			}
		}
		catch (Exception e)
		{
			logger.error(e,e);
		}
		return answerName;
	}

	private SurveyResultsDetails detailForQuestion()
	{
		SurveyResultsDetails srd = null;
		// Scans the current result's details and keeps the first one whose question equals the
		// current question; it returns null if none match.
		Enumeration<SurveyResultsDetails> e = surveyResult.surveyResultsDetails().objectEnumerator();
		while(e.hasMoreElements())
		{
			SurveyResultsDetails nextElement = e.nextElement();
			if(nextElement.question().equals(this.question))
			{
				srd = nextElement;
				break;
			}
		}
		return srd;
	}

	/**
	 * Only radio-button questions carry a comment, taken from the text answer. For every other
	 * type the localized no-comments message is returned when a detail exists. The result is null
	 * when no detail exists.
	 */
	public String commentValue()
	{
		String comment = null;
		SurveyResultsDetails srd = detailForQuestion();
		if(srd != null)
		{
			if(question.isRadioButton())
				comment = srd.userAnswerText();
			// if no comments available
			if(comment == null || comment.trim().equalsIgnoreCase(""))
				comment = getLocalizedResource("RATINGDETAILS_NO_COMMENTS");
		}
		return comment;
	}
}
