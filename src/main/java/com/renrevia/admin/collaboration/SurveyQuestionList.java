/*
 * Admin list page for the questions of a survey, user form, newsletter form, channel alert form or
 * rating, shown in sortOrder. Users can swap adjacent questions, tick questions to delete, add or
 * edit a question, open its answers, or go back. useWrapper must run first: it stores the
 * SurveyWrapper, fills dataDisplayGroup and picks the localization keys, and most other methods
 * dereference that wrapper without a null check. The question list, section title and localized
 * names are cached per page instance. Deletion runs from the checkbox binding into
 * _selectedObjects, then confirmDeletion, then deleteAction, which saves the session's default
 * editing context and returns a freshly built list page.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.utilities.logs.audit.SurveyQuestionActivityLog;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SurveyQuestionWrapper;
import com.renrevia.services.wrappers.SurveyWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Hashtable;

public class SurveyQuestionList extends AdminHoverListPage implements
		IDeletableContentContainer, INavigationForm {

	/**
	 * Only useWrapper sets this, and only with a SurveyWrapper. Until then it stays null.
	 */
	private SurveyWrapper surveyWrapper = null;
	/**
	 * The row currently being rendered or acted on. questionName, the row actions and the delete
	 * checkbox all read it.
	 */
	public SurveyQuestion question;
	/**
	 * Questions ticked for deletion. setDeleteQuestion keeps it free of duplicates, and
	 * deleteAction reads it.
	 */
	private NSMutableArray _selectedObjects = new NSMutableArray();
	/**
	 * Set by validateDeletion to true when a delete is requested with nothing selected.
	 */
	public boolean pageError = false;
	/**
	 * Caches localized names keyed by question. It is never cleared while this page instance
	 * lives.
	 */
	private Hashtable _nameTable = new Hashtable();
	/**
	 * Null until the first successful questionList call. If the fetch throws, it stays null and
	 * the next call tries again.
	 */
	private NSArray _questionList = null;
	/**
	 * Built lazily by sectionTitle. deleteAction resets it.
	 */
	private String _sectionTitle = null;
	private String _pageTitle = null;
	private String _addMessage = null;
	private String _deleteMessage = null;
	private String _sectionTitleMessage = null;

	public SurveyQuestionList(WOContext context) {
		super(context);
	}

	/**
	 * Any other wrapper type, or null, is ignored and leaves the page unchanged. Callers therefore
	 * need a SurveyWrapper.
	 */
	public void useWrapper(EOBaseWrapper wrapper) {
		if (wrapper != null && wrapper instanceof SurveyWrapper) {
			surveyWrapper = (SurveyWrapper) wrapper;
			if (surveyWrapper != null && surveyWrapper.survey() != null
					&& surveyWrapper.survey().surveyQuestionList() != null) {
				// questionList caches the sorted array here, so later calls within this instance
				// reuse it.
				dataDisplayGroup.setObjectArray(questionList());
			} else {
				dataDisplayGroup.setObjectArray(new NSArray());
			}
			// Runs after the display group is filled. It reads surveyWrapper, which is set just
			// above.
			initValues();
		}
	}

	/**
	 * Chooses localization keys by wrapper type. If no type check matches, all four keys stay
	 * null. The delete and add keys are the same in every branch, and only the title keys differ.
	 */
	public void initValues() {
		if (surveyWrapper.isSurvey()) {
			_pageTitle = "SURVEYQUESTIONLIST_PAGE_TITLE_LABEL";
			_sectionTitleMessage = "SURVEYQUESTIONLIST_SECTION_TITLE";
			_deleteMessage = "SURVEYQUESIONLIST_DELETE_QUESTIONS_LABEL";
			_addMessage = "SURVEYQUESTIONLIST_ADD_QUESTION_LABEL";
		} else if (surveyWrapper.isUserForm()
				|| surveyWrapper.isNewsLetterForm()
				|| surveyWrapper.isChannelAlertForm()) {
			_pageTitle = "SURVEYQUESTIONLIST_USERFORM_PAGE_TITLE_LABEL";
			_sectionTitleMessage = "SURVEYQUESTIONLIST_USERFORM_SECTION_TITLE";
			_deleteMessage = "SURVEYQUESIONLIST_DELETE_QUESTIONS_LABEL";
			_addMessage = "SURVEYQUESTIONLIST_ADD_QUESTION_LABEL";
		} else if (surveyWrapper.isRating()) {
			_pageTitle = "SURVEYQUESTIONLIST_RATINGS_PAGE_TITLE_LABEL";
			_sectionTitleMessage = "SURVEYQUESTIONLIST_RATING_SECTION_TITLE";
			_deleteMessage = "SURVEYQUESIONLIST_DELETE_QUESTIONS_LABEL";
			_addMessage = "SURVEYQUESTIONLIST_ADD_QUESTION_LABEL";
		}
	}

	public String pageTitle() {
		return _pageTitle;
	}

	private String sectionTitleMessage() {
		return _sectionTitleMessage;
	}

	public String deleteLinkMessage() {
		return _deleteMessage;
	}

	public String addMessage() {
		return _addMessage;
	}

	/**
	 * The count in the heading comes from questionList, so it reflects the cached list at first
	 * render, not later reorders.
	 */
	public String sectionTitle() {
		if (_sectionTitle == null) {
			_sectionTitle = super.sectionHeadingTitleWithCount(
					sectionTitleMessage(), questionList());
		}
		return _sectionTitle;

	}

	/**
	 * Returns a new array sorted ascending on the sortOrder key and leaves the input as it was.
	 * For example, sortOrder values 3, 1, 2 come back as 1, 2, 3.
	 */
	public NSArray orderedArray(NSArray arrayToOrder) {

		Object[] orderings = { EOSortOrdering.sortOrderingWithKey("sortOrder",
				EOSortOrdering.CompareAscending) };
		NSArray newOrderedArray = EOSortOrdering
				.sortedArrayUsingKeyOrderArray(arrayToOrder,
						new NSArray(orderings));
		return newOrderedArray;
	}

	/**
	 * Returns null when the survey or its relationship cannot be read, because the exception is
	 * only logged.
	 */
	public NSArray questionList() {
		if (_questionList == null) {
			try {
				_questionList = orderedArray(surveyWrapper.survey()
						.surveyQuestionList());
			} catch (Throwable exception) {
				ExceptionLogWriter
						.logException(
								exception,
								"SurveyQuestionList.questionList() unable to fetch list of question assigned to surveyWrapper: "
										+ surveyWrapper);
			}
		}
		return _questionList;
	}

	public String questionName() {
		// A hit in the cache skips the session locale lookup on every render of the row.
		String localizedQuestionName = (String) _nameTable.get(question);
		if (localizedQuestionName == null) {
			try {
				localizedQuestionName = question
						.name(((CVSession) session()).activeLocale());
				// Only successful lookups are cached. A failed one returns null and is retried on
				// the next render.
				_nameTable.put(question, localizedQuestionName);
			} catch (Throwable exception) {
				ExceptionLogWriter
						.logException(
								exception,
								"SurveyQuestionList.questionName() problem fetching questionName for question:  "
										+ question);
			}
		}

		return localizedQuestionName;
	}

	public boolean showUpAndDownButtons() {
		// Reordering needs at least two displayed questions.
		return dataDisplayGroup.displayedObjects().count() > 1;
	}

	public boolean questionHasSpecialIndicator() {
		return question.specialTypeIndicator() != null;
	}

	/**
	 * Swaps the two sortOrder values on both the entities and their wrappers, so the wrapper state
	 * matches what gets saved. For example, first=2 and second=3 become first=3 and second=2. Both
	 * sortOrder values must be non-null, because intValue is called on them after the entities
	 * have already changed.
	 */
	public void swapOrdersValues(SurveyQuestion first, SurveyQuestion second) {
		Number firstInt = first.sortOrder();
		Number secondInt = second.sortOrder();
		first.setSortOrder(secondInt);
		second.setSortOrder(firstInt);
		SurveyQuestionWrapper firstQuestionWrapper = surveyWrapper
				.wrapperForQuestion(first);
		SurveyQuestionWrapper secondQuestionWrapper = surveyWrapper
				.wrapperForQuestion(second);
		firstQuestionWrapper.setSortOrder(secondInt.intValue());
		secondQuestionWrapper.setSortOrder(firstInt.intValue());
	}

	public void moveUp() {
		try {
			// Selecting the row's question first makes selectPrevious step from that row and not
			// from some earlier selection.
			dataDisplayGroup.selectObject(question);
			SurveyQuestion current = (SurveyQuestion) dataDisplayGroup
					.selectedObject();
			dataDisplayGroup.selectPrevious();
			SurveyQuestion previous = (SurveyQuestion) dataDisplayGroup
					.selectedObject();
			swapOrdersValues(current, previous);
			// The save happens before re-sorting, so the new order is persisted even if the
			// display refresh fails.
			cvSession().defaultEditingContext().saveChanges();
			// questionList returns the cached array. Sorting it again by the just-swapped
			// sortOrder values gives the new display order.
			dataDisplayGroup.setObjectArray(orderedArray(questionList()));
		} catch (Throwable exception) {
			// revert discards every unsaved change in the session's default editing context, not
			// only this swap.
			cvSession().defaultEditingContext().revert();
			ExceptionLogWriter
					.logException(exception,
							"SurveyQuestionList.moveUp() problem swaping values for SurveyQuestion Objects");
		}

	}

	public void moveDown() {
		try {
			// Mirrors moveUp, except that selectNext picks the following displayed question to
			// swap with.
			dataDisplayGroup.selectObject(question);
			SurveyQuestion current = (SurveyQuestion) dataDisplayGroup
					.selectedObject();
			dataDisplayGroup.selectNext();
			SurveyQuestion next = (SurveyQuestion) dataDisplayGroup
					.selectedObject();
			swapOrdersValues(current, next);
			cvSession().defaultEditingContext().saveChanges();
			dataDisplayGroup.setObjectArray(orderedArray(questionList()));
		} catch (Throwable exception) {
			cvSession().defaultEditingContext().revert();
			ExceptionLogWriter
					.logException(exception,
							"SurveyQuestionList.moveUp() problem swaping values for SurveyQuestion Objects");
		}
	}

	/**
	 * Deleting requires delete permission and an unpublished survey. If the wrapper's security
	 * lookup throws, this returns false.
	 */
	public boolean canDeleteQuestion() {
		boolean result = false;
		try {
			result = surveyWrapper.canDelete() && !surveyWrapper.isPublished();
		} catch (Throwable exception) {
			ExceptionLogWriter
					.logException(
							exception,
							"SurveyQuestionList.canDeleteQuestion(). Survey Wrapper does not have security settings set. surveyWrapper: "
									+ surveyWrapper);
		}

		return result;
	}

	/**
	 * Same rule as canDeleteQuestion, but it checks edit permission.
	 */
	public boolean canAddQuestions() {
		boolean result = false;
		try {
			result = surveyWrapper.canEdit() && !surveyWrapper.isPublished();
		} catch (Throwable exception) {
			ExceptionLogWriter
					.logException(
							exception,
							"SurveyQuestionList.canAddQuestions(). Survey Wrapper does not have security settings set. surveyWrapper: "
									+ surveyWrapper);
		}

		return result;
	}

	public WOComponent addSurveyQuestion() {

		WOComponent nextPage = null;
		// A null question tells SurveyQuestionEdit it is creating a question under this survey in
		// the active locale.
		SurveyQuestionWrapper newQuestionWrapper = new SurveyQuestionWrapper(
				null, surveyWrapper, ((CVSession) session()).activeLocale());
		nextPage = pageWithName("SurveyQuestionEdit");
		((SurveyQuestionEdit) nextPage).useWrapper(newQuestionWrapper);
		return nextPage;
	}

	public WOComponent editAction() {
		WOComponent nextPage = null;
		SurveyQuestionWrapper questionWrapperToBeEdited = surveyWrapper
				.wrapperForQuestion(question);
		nextPage = pageWithName("SurveyQuestionEdit");
		((SurveyQuestionEdit) nextPage).useWrapper(questionWrapperToBeEdited);
		return nextPage;
	}

	public WOComponent answersAction() {
		SurveyQuestionWrapper questionWrapper = surveyWrapper
				.wrapperForQuestion(question);
		SurveyAnswerList nextPage = (SurveyAnswerList) pageWithName("SurveyAnswerList");
		nextPage.useWrapper(questionWrapper);
		return nextPage;

	}

	/**
	 * Getter for the per-row delete checkbox. It reports whether the current row is selected.
	 */
	public boolean deleteQuestion() {
		return _selectedObjects.containsObject(question);
	}

	/**
	 * Setter for the checkbox. It adds or removes the current row only when needed, so the
	 * selection never holds duplicates.
	 */
	public void setDeleteQuestion(boolean val) {
		if (val) {
			if (!_selectedObjects.containsObject(question)) {
				_selectedObjects.addObject(question);
			}
		} else {
			if (_selectedObjects.containsObject(question)) {
				_selectedObjects.removeObject(question);
			}
		}
	}

	private boolean validateDeletion() {
		pageError = false;
		// An empty or missing selection marks the page in error, and confirmDeletion then returns
		// null.
		if (_selectedObjects == null || _selectedObjects.count() == 0) {
			pageError = true;
		}
		return (!pageError);
	}

	public WOComponent confirmDeletion() {
		WOComponent nextPage = null;
		if (validateDeletion()) {
			try {
				// This page is handed over as the IDeletableContentContainer together with the
				// localized confirmation text.
				nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
				((DeleteConfirmationPage) nextPage)
						.useDeletableContentPage(this);
				((DeleteConfirmationPage) nextPage)
						.useDeleteConfirmationMessage(((CVSession) session())
								.getLocalizedResource("SURVEYQUESTIONLIST_DELETE_MESSAGE"));
			}

			catch (Throwable e) {
				ExceptionLogWriter.logException(e,
						"SurveyQuestionList.confirmDeletion()");
			}

		}
		// Stays null when validation fails or the confirmation page cannot be built. In
		// WebObjects, a null action result redisplays the current page.
		return nextPage;
	}

	/**
	 * Replaces the cache with the survey's relationship array as it is. Throws CVSystemException
	 * if the wrapper, the survey or its list is missing.
	 */
	public void repopulateArray() throws CVSystemException {
		if (surveyWrapper != null && surveyWrapper.survey() != null
				&& surveyWrapper.survey().surveyQuestionList() != null) {
			_questionList = surveyWrapper.survey().surveyQuestionList();
		} else {
			CVSystemException exception = new CVSystemException();
			exception
					.appendLogInfo("SurveyQuestionList.repopulateArray() Problem repopulating array after deleting values");
			throw exception;
		}
	}

	/**
	 * Sorts by sortOrder, then renumbers from 1 with no gaps. For example, 2, 5, 9 become 1, 2, 3.
	 * Only the entities change: wrappers are not touched and nothing is saved.
	 */
	public void reorderArray(NSArray corruptedArrayValues) {
		if (corruptedArrayValues != null && corruptedArrayValues.count() != 0) {
			corruptedArrayValues = orderedArray(corruptedArrayValues);
			int count = corruptedArrayValues.count();
			for (int i = 0; i < count; i++) {
				SurveyQuestion questionObject = (SurveyQuestion) corruptedArrayValues
						.objectAtIndex(i);
				questionObject.setSortOrder(new Integer(i + 1));
			}
		}
	}

	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		EOEditingContext ec = cvSession().defaultEditingContext();
		try {

			// An empty selection skips this loop but still reorders and saves below.
			if (_selectedObjects.count() > 0) {
				int i = _selectedObjects.count();
				while (i > 0) {
					SurveyQuestion surveyQuestionObject = (SurveyQuestion) _selectedObjects
							.objectAtIndex(--i);
					SurveyQuestionWrapper surveyQuestionWrapperObject = surveyWrapper
							.wrapperForQuestion(surveyQuestionObject);
					// The question is detached from the wrapper's list and lookup table before its
					// entity is deleted, so the wrapper no longer refers to a deleted object.
					surveyWrapper.removeFromQuestions(surveyQuestionWrapperObject);
					surveyWrapper.removeQuestionFromTable(surveyQuestionObject);
					SurveyQuestionActivityLog.logDeleteSurveyQuestion(surveyQuestionObject);
					surveyQuestionObject.prepareForDeletion();
					ec.deleteObject(surveyQuestionObject);
				}

			}
			// Reorders the remaining questions before the save, so the new order is persisted in
			// the same save as the deletions.
			surveyWrapper.reorderQuestions();
			ec.saveChanges();
			_sectionTitle = null;
			// A new page instance rebuilds the list and its caches from the updated wrapper.
			nextPage = pageWithName("SurveyQuestionList");
			((SurveyQuestionList) nextPage).useWrapper(surveyWrapper);

		} catch (CVDatabaseException dbException) {
			dbException
					.appendLogInfo("SurveyQuestionList.deleteAction(). Problem deleting Survey Question records for survey wrapper"
							+ surveyWrapper);
			ExceptionHandler exceptionHandler = new ExceptionHandler(
					dbException);
			exceptionHandler.logException(cvSession()
					.defaultEditingContext());
			// The revert happens after the error is logged against the editing context, then
			// undoes the whole partial delete.
			cvSession().defaultEditingContext().revert();
			nextPage = pageWithName("Message");
			((Message) nextPage)
					.useTitle(exceptionHandler.resourceForKey(
							"SURVEYQUESTIONLIST_DELETEACTION_TITLE",
							((CVSession) session()).activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler
					.userMessage(((CVSession) session()).activeLocale()));
			// The back link goes to a freshly built list page, not to this instance, whose caches
			// may be stale.
			WOComponent backPage = pageWithName("SurveyQuestionList");
			((SurveyQuestionList) backPage).useWrapper(surveyWrapper);
			((Message) nextPage)
					.useHyperlinkData(
							exceptionHandler.resourceForKey(
									"SURVEYQUESTIONLIST_DELETEACTION_BACKTEXT",
									((CVSession) session()).activeLocale()),
							backPage);
		}

		catch (Throwable exception) {
			// Any other failure is wrapped in a CVDatabaseException, so both error paths log and
			// report to the user the same way.
			CVDatabaseException dbException = new CVDatabaseException(exception);
			dbException
					.appendLogInfo("SurveyQuestionList.deleteAction(). Problem deleting Survey Question records for survey wrapper"
							+ surveyWrapper);
			ExceptionHandler exceptionHandler = new ExceptionHandler(
					dbException);
			exceptionHandler.logException(cvSession()
					.defaultEditingContext());
			cvSession().defaultEditingContext().revert();
			nextPage = pageWithName("Message");
			((Message) nextPage)
					.useTitle(exceptionHandler.resourceForKey(
							"SURVEYQUESTIONLIST_DELETEACTION_TITLE",
							((CVSession) session()).activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler
					.userMessage(((CVSession) session()).activeLocale()));
			WOComponent backPage = pageWithName("SurveyQuestionList");
			((SurveyQuestionList) backPage).useWrapper(surveyWrapper);
			((Message) nextPage)
					.useHyperlinkData(
							exceptionHandler.resourceForKey(
									"SURVEYQUESTIONLIST_DELETEACTION_BACKTEXT",
									((CVSession) session()).activeLocale()),
							backPage);
		}
		return nextPage;
	}

	public WOComponent cancelAction() {
		WOComponent nextPage = null;
		try {
			// The return target comes from the wrapper. Only pages implementing IWrappedBasePage
			// receive the wrapper. If the lookup fails, the error is logged and null is returned.
			nextPage = pageWithName(surveyWrapper.previousPageName());
			if (nextPage instanceof IWrappedBasePage) {
				((IWrappedBasePage) nextPage).useWrapper(surveyWrapper);
			}

		} catch (Throwable exception) {
			ExceptionLogWriter
					.logException(
							exception,
							"SurveyQuestionList.cancelAction() Unable to Return to Previous page with name: "
									+ surveyWrapper.previousPageName());

		}
		return nextPage;
	}

	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if (actionChoice != null) {
			// Matching trims and upper-cases the choice, so " addSurveyQuestion " also works. A
			// null or unrecognized choice returns null.
			if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION")) {
				nextPage = confirmDeletion();
			} else if (actionChoice.trim().toUpperCase().equals(
					"ADDSURVEYQUESTION")) {
				nextPage = addSurveyQuestion();
			} else if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
				nextPage = cancelAction();
			}
		}
		return nextPage;
	}
}
