/*
 * Summary component for a content item's ratings that shows the total number of responses and, for
 * each choice question, how many responses picked each answer. setContentWrapper must be called
 * before any other member, because it sets the content and rating survey that every query uses.
 * Queries are filtered by the wrapper's text locale. While rendering, surveyQuestion,
 * surveyAnswer, index and indexA are set for each row. The total count and the per-answer counts
 * are cached on the instance, and ratingDetails opens the per-response page for the same wrapper.
 */
package com.renrevia.admin.reports;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.model.Content;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.SurveyResults;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

import java.util.HashMap;

public class RatingsDisplay extends AdminHoverListPage
{
	private static final long serialVersionUID = 1L;

	private ContentWrapper contentWrapper;

	public Survey survey = null;

	public SurveyResults surveyResult = null;

	public SurveyQuestion surveyQuestion = null;

	public SurveyAnswer surveyAnswer = null;

	public int indexA = 0;

	public Content content = null;

	public String DisplayString = "";

	private Integer ratingsCount = null;

	/**
	 * Per-answer counts, keyed by question guid followed by answer guid; this cache lasts as long
	 * as the component instance.
	 */
	private HashMap <String, Integer> answerMap = new HashMap <String, Integer> ();

	/**
	 * Only stored and returned by the accessors below.
	 */
	private boolean isGSRPreview;

	public RatingsDisplay(
			WOContext context)
	{
		super(context);
	}

	public void setContentWrapper(ContentWrapper contentWrapper)
	{
		this.contentWrapper = contentWrapper;
		// The content is taken from the wrapper's content text.
		this.content = contentWrapper.contentText().content();
		this.survey = this.contentWrapper.schemaOwner().rating();
	}

	public ContentWrapper getContentWrapper()
	{
		return contentWrapper;
	}

	private int ratingsCount()
	{
		// Null means not yet queried; a count of zero is cached too, so hasRatings and
		// numberOfResponse share a single query.
		if(this.ratingsCount == null)
		{
			this.ratingsCount = SurveyResults.numberOfRatingsForContentAndSurvey(
					defaultEditingContext(), content, getContentWrapper().contentText().locale(), survey);
		}
		return this.ratingsCount.intValue();
	}

	public boolean hasRatings()
	{
		return ratingsCount() > 0;
	}

	public String countForQuestionAndAnswer()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append(retrieveCountForQuestionAndAnswerFromCache());
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Uses a cache to store the number of ratings for each answer of each question.
	 * If the cache has no entry for the specific answer, it queries the db to get this count.
	 * 
	 * @return int - number of ratings for the current answer
	 */
	private int retrieveCountForQuestionAndAnswerFromCache() 
	{
		// For example, question guid "Q1" and answer guid "A2" give the key "Q1A2".
		String key = surveyQuestion.guid() + surveyAnswer.guid();
		// Only a missing entry triggers the query, so a stored zero is not fetched again. The
		// query is filtered by answer and content locale, not by question.
		if(answerMap.get(key) == null )
		{
			answerMap.put(key, 
					SurveyResults.numberOfResultsForContentAndAnswer(
							defaultEditingContext(), content, getContentWrapper().contentText().locale(), surveyAnswer));
		}

		return answerMap.get(key).intValue();
	}

	public NSArray <SurveyQuestion> surveyQuestions()
	{
		return survey.surveyQuestionList();
	}

	public String questionName()
	{
		return surveyQuestion.name(getContentWrapper().contentText().locale());
	}

	public NSArray <SurveyAnswer> surveyAnswers()
	{
		// Answers are sorted on their sortOrder key, descending when the survey has the
		// reverse-order flag set and ascending otherwise.
		boolean isRatingReverseOrder = this.survey.isRatingReverseOrder();
		EOSortOrdering ordering = null;
		if (isRatingReverseOrder)
		{
			ordering = EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareDescending);
		}
		else
		{
			ordering = EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareAscending);
		}

		return EOSortOrdering.sortedArrayUsingKeyOrderArray(surveyQuestion.answers(), new NSArray <EOSortOrdering> (ordering));
	}

	public String answerName()
	{
		return surveyAnswer.name(getContentWrapper().contentText().locale());
	}

	/**
	 * Only choice questions have per-answer counts; short-text and long-text questions are
	 * excluded.
	 */
	public boolean isRatableQuestion()
	{
		return !surveyQuestion.isTextBased() && !surveyQuestion.isTextAreaLong();
	}

	/**
	 * Builds a two-level label from the zero-based question and answer indexes, so index 1 with
	 * indexA 2 gives "2.3".
	 */
	public String indexAString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(indexString());
		sb.append(".");
		sb.append(indexA+1);
		return sb.toString();
	}

	public String indexString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(index+1);
		return sb.toString();
	}

	public String numberOfResponse()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append(ratingsCount());
		sb.append(")");
		return sb.toString();
	}

	/**
	 * useWrapper on the new page fetches its result list at once, before the page is returned.
	 */
	public WOComponent ratingDetails()
	{
		WOComponent nextPage = pageWithName("RatingDetails");
		((RatingDetails) nextPage).useWrapper(getContentWrapper());
		return nextPage;
	}

	public boolean isGSRPreview() 
	{
		return isGSRPreview;
	}

	public void setIsGSRPreview(boolean isGSRPreview) 
	{
		this.isGSRPreview = isGSRPreview;
	}
}
