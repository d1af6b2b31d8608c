package com.renrevia.admin.reports;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyResults;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.SurveyResultWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.File;
import java.io.IOException;

/**
 * Page that shows one or more SurveyResults of a single survey in view, edit or new mode; as an
 * INavigationForm it also dispatches the named form actions in processForm.
 */
public class ResultDetailPage extends SurveyResultListParentPage implements INavigationForm {

    /**
	 * Table mapping Surveys to localized names
	 */
	private NSMutableDictionary _nameTable = new NSMutableDictionary();
	private boolean editMode = false;
	private SurveyResultWrapper currentResultWrapper = null;
	public int repetitionIndex = 0;
	/**
	 * -1 means no single record was chosen, as when all results are listed; indexToBeUsed then
	 * falls back to repetitionIndex.
	 */
	public int singleRecordIndex = -1;
	private boolean isNew = false;
	public Locale selectedLocale = activeLocale();
	public Locale localeItem = null;
	public NSArray _locales;
	/**
	 * Set only when the survey has a file-type question; otherwise it stays null.
	 */
	private File tempDir = null;

	/** 
	 * Create instances of this page with {@link #pageWithName(String)}, then call initializeForEditing(),
	 * initializedAsNew() or initializeForViewing() before displaying it.
	 */
	public ResultDetailPage(WOContext context) {
		super(context);
	}

	/**
	 * Completely initializes a new instance of ResultDetailPage. It will populate the display with a single
	 * {@link SurveyResults} object to be viewed. It will also allow the user to modify the underlying data.
	 */
	public void initializeForEditing(NSArray<SurveyResults> theSurveyResults, NSArray<SurveyResults> allSurveyResults,
			Locale locale, int resultIndex) throws IllegalArgumentException, IOException {

		// Rejects null or empty input before get(0) is reached.
		if (theSurveyResults == null || theSurveyResults.size() == 0)
			throw new IllegalArgumentException(
					"Unable to initialize ResultDetailPage: need at least one SurveyResult to display");

		// The survey is read from the first result only, so every result passed in is taken to
		// belong to that survey.
		Survey theSurvey = theSurveyResults.get(0).survey();

		if (theSurvey == null)
			throw new IllegalArgumentException(
					"Unable to initialize ResultDetailPage: unable to get Survey from currentSurveyResults");

		// Create a temp directory for any FTP's that we may do later.
		if (theSurvey.hasFileTypeQuestion()) {
			tempDir = cvSession().sessionTempDirectory();
		}

		// Set the flag denoting that we are in edit mode.
		this.editMode = true;
		// Must be set before initialize, because the page reads it as soon as it renders.
		this.singleRecordIndex = resultIndex;
		this.initialize(theSurvey, theSurveyResults, allSurveyResults, locale);
	}

	/**
	 * Initializes a completely new instance of ResultDetailPage, used when a completely new SurveyResults object is
	 * to be added. It will display a wrapper around a completely empty and unsaved {@link SurveyResults} object that
	 * will allow the user to begin inputting data.
	 * 
	 * @throws IOException
	 *             - may throw this if unable to ensure that an internal temporary directory exists for holding
	 *             downloaded files; only possible if there is a file-type question in the survey.
	 */
	public void initializedAsNew(Survey theSurvey, NSArray<SurveyResults> allSurveyResults, Locale locale, int resultIndex)
			throws IllegalArgumentException, IOException {
		if (theSurvey == null) {
			throw new IllegalArgumentException(
					"Unable to initialize ResultDetailPage: theSurvey must not be null");
		}

		// Create a temp directory for any FTP's that we may do later.
		if (theSurvey.hasFileTypeQuestion()) {
			tempDir = cvSession().sessionTempDirectory();
		}

		// Set the flag denoting that we are in edit mode.
		this.editMode = true;
		// isNew is what makes saveAction add the saved result to the list and what shows the
		// locale chooser.
		this.isNew = true;
		this.singleRecordIndex = resultIndex;
		// A new result has no stored results yet, so an empty array is shown alongside the full
		// list.
		this.initialize(theSurvey, new NSArray(), allSurveyResults, locale);
	}

	/**
	 * Completely initializes a new instance of ResultDetailPage. It will populate the display fields with the
	 * {@link SurveyResults} object to be viewed.
	 */
	public void initializeForViewing(NSArray<SurveyResults> currentSurveyResults, NSArray<SurveyResults> allSurveyResults,
			Locale locale, int resultIndex) throws IllegalArgumentException {
		if (currentSurveyResults == null || currentSurveyResults.size() == 0) {
			throw new IllegalArgumentException(
					"Unable to initialize ResultDetailPage: need at least one SurveyResult to display");
		}

		Survey theSurvey = currentSurveyResults.get(0).survey();

		if (theSurvey == null) {
			throw new IllegalArgumentException(
					"Unable to initialize ResultDetailPage: unable to get Survey from currentSurveyResults");
		}

		// Set the flag denoting that we are not in edit mode.
		this.editMode = false;
		// Reset explicitly so a view never inherits the new-result behaviour of saveAction or
		// hasLocales.
		this.isNew = false;
		this.singleRecordIndex = resultIndex;

		this.initialize(theSurvey, currentSurveyResults, allSurveyResults, locale);
	}

	/**
	 * The guts of initializing a ResultDetailPage object.
	 * 
	 * @param theSurvey
	 *            - the Survey associated with the SurveyResults displayed on this page
	 * @param currentSurveyResults
	 *            - the array of SurveyResults to display.
	 * @param allSurveyResults
	 *            - the entire NSArray of SurveyResullts
	 * @param selectedLocale
	 *            - the locale to initialize the page with
	 */
	private void initialize(Survey theSurvey, NSArray<SurveyResults> currentSurveyResults,
			NSArray<SurveyResults> allSurveyResults, Locale selectedLocale) {
		super.setSurveyResults(theSurvey, currentSurveyResults);
		// Only when exactly one result is shown is it passed to deleteSingleResult; with several,
		// none is.
		if (resultArray != null && resultArray.count() == 1) {
			super.deleteSingleResult((SurveyResults) resultArray.objectAtIndex(0));
		}
		this.setListArray(allSurveyResults);

		// A null locale falls back to the session's active locale.
		if (selectedLocale != null) {
			this.selectedLocale = selectedLocale;
		} else {
			this.selectedLocale = activeLocale();
		}
	}

	/**
	 * Returns a 1-based position for display: singleRecordIndex 4 gives 5; with singleRecordIndex
	 * -1 and repetitionIndex 0 it gives 1.
	 */
	public int indexToBeUsed() {
		int resultIndex = -1;
		if (singleRecordIndex != -1) {
			resultIndex = singleRecordIndex;
		} else {
			resultIndex = repetitionIndex;
		}
		return resultIndex + 1;
	}

	// //////////////////////////////////////////////////////////////
	// / Standard Page Methods ///
	// //////////////////////////////////////////////////////////////
	public String pageTitle() {
		// Returns a resource key, not localized text.
		return "RESULTDETAIL_PAGE_TITLE";
	}

	public boolean notSingleResult() {
		return super.resultArray != null && super.resultArray.count() > 1;
	}

	@Override
	public String surveyName() {
		// Names are cached per survey; a failed lookup caches nothing, so it is retried on the
		// next call and returns null this time.
		String localizedSurveyName = (String) _nameTable.objectForKey(super.survey());
		if (localizedSurveyName == null) {
			try {
				localizedSurveyName = super.survey().name(((CVSession) session()).activeLocale());
				_nameTable.setObjectForKey(localizedSurveyName, super.survey());
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception,
						"ResultDetailPage.surveyName() problem fetching surveyName for survey:  " + super.survey());
			}
		}

		return localizedSurveyName;
	}

	/** Takes one back to the ResultList page for the current survey. */
	public WOComponent doneAction() {
		// The list page is rebuilt from the current listArray, not reloaded, so it shows what this
		// page holds.
		ResultList nextPage = (ResultList) (pageWithName("ResultList"));
		nextPage.setSurveyResults(super.survey(), super.listArray());
		nextPage.selectedLocale = this.selectedLocale;
		return nextPage;
	}

	/** Takes one to the ResultDetailPage in edit mode for the current results. */
	public WOComponent editThisResultAction() {
		WOComponent nextPage = null;
		try {
			ResultDetailPage resultDetailPage = (ResultDetailPage) pageWithName("ResultDetailPage");
			// Passes the same records and index so the edit page shows exactly what is viewed
			// here.
			resultDetailPage.initializeForEditing(this.resultArray, this.listArray(), this.selectedLocale, this.singleRecordIndex);
			nextPage = resultDetailPage;
		} catch (IOException ioe) {
			logger.error(ioe, ioe);
			nextPage = detailedErrorPage(this, super.getLocalizedResource("RESULTDETAIL_EDIT_ERROR_RETURN_LINK"),
					super.getLocalizedResource("RESULTDETAIL_EDIT_ERROR_TITLE"), super
							.getLocalizedResource("RESULTDETAIL_EDIT_ERROR"));
		}
		return nextPage;
	}

	/**
	 * Refreshes _locales on every call; the chooser appears only for a new result in edit mode
	 * with more than one locale.
	 */
	public boolean hasLocales() {
		this._locales = this.activeSite().availableLocales();
		return (this.isNew() && this.editMode() && this._locales != null && this._locales.count() > 1);
	}

	/**
	 * Attempts to save changes from the {@link SurveyResultWrapper} object associated with currentResultWrapper. If the
	 * save succeeds and the result is new, the underlying SurveyResults object is added to the list, and the user
	 * returns to the ResultList page. If validation fails, no next page is returned; if the save fails, an error page
	 * leading back to the ResultList page is shown.
	 */
	public WOComponent saveAction() {
		WOComponent nextPage = null;
		// Cleared on each attempt so an earlier failure does not persist after a valid save.
		this.pageError = false;

		if (currentResultWrapper != null) {
			CVConfigurationManager confManager = CVConfigurationManager.cachedInstanceForRepository(this.activeSite()
					.referenceKey());

			// The non-short-circuit | means the file check runs even when isValid() is false, so
			// both checks are always evaluated.
			this.pageError = !currentResultWrapper.isValid() | !currentResultWrapper.isFileValid(confManager, cvSession());

			// On validation failure nextPage stays null and the action returns null.
			if (pageError == false) {
				try {
					// First, let's save the wrapper and, if it is new, add the underlying SurveyResults object to
					// the list.
					currentResultWrapper.doSave(super.cvSession(), selectedLocale);
					// Edited results are already in the list; only new ones are appended.
					if (isNew())
						super.addResultToList(currentResultWrapper.surveyResult());
					// The list page reloads results for the survey and locale, so the saved record
					// is picked up.
					nextPage = (ResultList) (pageWithName("ResultList"));
					((ResultList) nextPage).selectedLocale = this.selectedLocale;
					((ResultList) nextPage).setSurvey(super.survey(), this.selectedLocale);
				} catch (CVFTPException cvftpe) {
					// Let's send the user back to the ResultList page with a clean slate.
					logger.error(cvftpe, cvftpe);
					// The error page links to a list built from listArray, without reloading from
					// the database.
					ResultList returnPage = (ResultList) (pageWithName("ResultList"));
					returnPage.setSurveyResults(super.survey(), super.listArray());
					nextPage = detailedErrorPage(returnPage, super
							.getLocalizedResource("RESULTDETAIL_SAVE_ERROR_RETURN_LINK"), super
							.getLocalizedResource("RESULTDETAIL_SAVE_IO_ERROR_TITLE"), super
							.getLocalizedResource("RESULTDETAIL_SAVE_IO_ERROR"));
				} catch (IOException ioe) {
					// Let's send the user back to the ResultList page with a clean slate.
					logger.error(ioe, ioe);
					ResultList returnPage = (ResultList) (pageWithName("ResultList"));
					returnPage.setSurveyResults(super.survey(), super.listArray());
					nextPage = detailedErrorPage(returnPage, super
							.getLocalizedResource("RESULTDETAIL_SAVE_ERROR_RETURN_LINK"), super
							.getLocalizedResource("RESULTDETAIL_SAVE_IO_ERROR_TITLE"), super
							.getLocalizedResource("RESULTDETAIL_SAVE_IO_ERROR"));
				} catch (CVDatabaseException exception) {
					// Database failures are logged to the file log and through ExceptionHandler,
					// then the editing context is reverted to drop the unsaved changes.
					exception.appendLogInfo("ResultDetailPage.saveChanges() a CVDatabaseException has occurred.");
					// Make sure the exception is logged somewhere
					ExceptionLogWriter.logException(exception, exception.loggedInfo());
					ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
					// Log the support data to the database
					exceptionHandler.logException(cvSession().defaultEditingContext());
					// undo changes to the DB.
					cvSession().defaultEditingContext().revert();
					// Let's create a Message page to display our message, then return the user to the listPage.
					nextPage = pageWithName("Message");
					// Get the locale-specific title.
					((Message) nextPage).useTitle(exceptionHandler.resourceForKey("RESULTDETAILPAGE_SAVE_TITLE",
							((CVSession) session()).activeLocale()));
					((Message) nextPage).useMessage(exceptionHandler.userMessage(((CVSession) session()).activeLocale()));
					ResultList returnPage = (ResultList) (pageWithName("ResultList"));
					returnPage.setSurveyResults(super.survey(), super.listArray());
					((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("RESULTDETAILPAGE_TO_LIST_HOME",
							((CVSession) session()).activeLocale()), returnPage);
				} catch (Throwable thrownCondition) {
					// Wrap the exception and keep things moving
					CVDatabaseException exception = new CVDatabaseException(thrownCondition);
					exception.appendLogInfo("ResultDetailPage.saveChanges() unable to save changes to surveyResults.");
					// Make sure the exception is logged somewhere
					ExceptionLogWriter.logException(exception, exception.loggedInfo());
					ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
					// Log the support data to the database
					exceptionHandler.logException(cvSession().defaultEditingContext());
					// undo changes to the DB.
					cvSession().defaultEditingContext().revert();
					// Let's create a Message page to display our message, then return the user to the listPage.
					nextPage = pageWithName("Message");
					// Get the locale-specific title.
					((Message) nextPage).useTitle(exceptionHandler.resourceForKey("RESULTDETAILPAGE_SAVE_TITLE",
							((CVSession) session()).activeLocale()));
					((Message) nextPage).useMessage(exceptionHandler.userMessage(((CVSession) session()).activeLocale()));
					ResultList returnPage = (ResultList) (pageWithName("ResultList"));
					returnPage.setSurveyResults(super.survey(), super.listArray());
					((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("RESULTDETAILPAGE_TO_LIST_HOME",
							((CVSession) session()).activeLocale()), returnPage);
				}
			}
		}

		return nextPage;
	}

	public boolean editMode() {
		return editMode;
	}

	// //////////////////////////////////////////////////////////////
	// / INavigationForm Methods ///
	// //////////////////////////////////////////////////////////////
	@Override
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;

		if (actionChoice != null) {
			// Matching is trimmed and case-insensitive; a null or unrecognised choice returns
			// null.
			if (actionChoice.trim().toUpperCase().equals("SAVEACTION")) {
				nextPage = this.saveAction();
			} else if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION")) {
				// Set before confirmDeletion so the deletion flow can come back to this page.
				super.deleteReturnPage = this;
				nextPage = super.confirmDeletion();
			}
		}

		return nextPage;
	}

	// //////////////////////////////////////////////////////////////
	// / Bindable Getters and Setters ///
	// //////////////////////////////////////////////////////////////
	public SurveyResultWrapper getCurrentResultWrapper() {
		return currentResultWrapper;
	}

	public void setCurrentResultWrapper(SurveyResultWrapper value) {
		this.currentResultWrapper = value;
	}

	public boolean isNew() {
		return isNew;
	}

	public File getTempDir() {
		return tempDir;
	}
}
