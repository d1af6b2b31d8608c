package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyResults;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.SurveyResultWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * <b>DisplayRateContent</b> <br>
 * Page that lets the user rate a piece of content.
 */
public class DisplayRateContent extends AdminHoverListPage implements INavigationForm
{
	/*
	 * **************************************** Instance Variables
	 *****************************************/
	private SurveyResultWrapper currentResultWrapper = null;

	public boolean pageError = false;
	public ContentWrapper contentWrapper = null;
	public SurveyResults result = null;

	/*
	 * **************************************** Public Methods
	 *****************************************/

	public DisplayRateContent(WOContext aContext)
	{
		super(aContext);
	}

	/*******************************************************************************
	 * Closes the window without navigating to another page.
	 *
	 * @return always null
	 ******************************************************************************/
	public WOComponent closeWindow()
	{
		return null;
	}

	/*******************************************************************************
	 * This sends the user's response back
	 *
	 * @return the next page, or null if the rating was invalid or could not be saved
	 ******************************************************************************/
	public WOComponent submitRating()
	{
		WOComponent nextPage = null;
		// The flag is cleared on every submission so an error from an earlier invalid attempt is
		// not still shown when the wrapper is now missing or valid.
		pageError = false;

		// With no result wrapper set, nothing is validated or saved: pageError stays false and
		// null is returned.
		if(currentResultWrapper != null)
		{
			pageError = !currentResultWrapper.isValid();
			if(!pageError)
			{
				try
				{
					// prepare the data for SAVE
					currentResultWrapper.content = contentWrapper.contentText().content();
					currentResultWrapper.doSave(super.cvSession(), contentWrapper.contentText().locale());
					nextPage = pageWithName("RatingSubmitted");
				}
				catch(Exception e)
				{
					logger.error(e, e);
					pageError = true;
				}
			}
		}
		return nextPage;
	}

	/***********************************************
	 * get the associated survey used to generated this result.
	 ***********************************************/
	public Survey survey()
	{
		Survey survey = null;
		try
		{
			// Any exception in this chain, including a null contentWrapper, is logged and null is
			// returned.
			survey = contentWrapper.contentText().contentChannel().rating();
		}
		catch(Exception e)
		{
			logger.error(e, e);
		}
		return survey;
	}

	public void setCurrentResultWrapper(SurveyResultWrapper value)
	{
		this.currentResultWrapper = value;
	}

	/*******************************************************************************
	 * Handles the action chosen by the user.
	 *
	 * @param whichButton
	 *            the action specified by the user.
	 * @return the next page, or null
	 ******************************************************************************/
	public WOComponent processForm(String whichButton)
	{
		WOComponent nextPage = null;

		if(whichButton != null)
		{
			// The match ignores surrounding whitespace and case; a null or any other button value
			// returns null.
			if(whichButton.trim().equalsIgnoreCase("submitRating"))
			{
				nextPage = submitRating();
			}
		}
		return nextPage;
	}
}
