package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Lists the topics of a Discussion or FAQ content channel for the given
 * sites and lets them be added, edited or deleted.
 */
public class CollaborationList extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm {

	/**
	 * The type of list we're looking at (Discussion or FAQQuestions).
	 */
	public ContentChannel contentChannel;

	private ContentChannel _faqTopicChannel = null;

	private ContentChannel _discussionChannel = null;

	/**
	 * A component in the list of components. Used for repetitions.
	 */
	public ContentText currentTopic;

	/**
	 * Indicates if the currentTopic can be edited by the current user or not.
	 */
	public boolean canEditTopic;

	/**
	 * Indicates if the currentTopic can be deleted by the current user or not.
	 */
	public boolean canDeleteTopic;

	/**
	 * The full list of topics to be displayed.
	 */
	private NSArray _topicList = null;

	/**
	 * Must be set before the list is first read.
	 */
	public NSArray sites;

	/**
	 * The topic to be deleted.
	 */
	public Content topicToDelete = null;

	private String _sectionTitle = null;

	private NSMutableArray _selectedObjects = new NSMutableArray();

	/**
	 * Reset on every confirmation attempt, and set only when nothing was selected.
	 */
	public boolean deleteError = false;

	/**
	 * Class constructor
	 * 
	 * @param aContext
	 *            The context parameter.
	 */
	public CollaborationList(WOContext aContext) {
		super(aContext);
	}

	/**
	 * For retrieving the {@link ContentChannel} corresponding to Discussion
	 * messages.
	 * 
	 * @return {@link ContentChannel} corresponding to Discussion messages
	 */
	public ContentChannel discussionChannel() {
		// Looked up once and cached. A failed lookup leaves it null, so the next call tries again.
		if (_discussionChannel == null) {
			try {
				_discussionChannel = ContentChannel.discussion(cvSession().defaultEditingContext());
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "CollaborationList.discussionContentChannel(). unable to fetch the discussion contentChannel");
			}
		}
		return _discussionChannel;
	}

	/**
	 * For retrieving the {@link ContentChannel} corresponding to FAQ questions.
	 * 
	 * @return {@link ContentChannel} corresponding to FAQ questions
	 */
	public ContentChannel faqTopicChannel() {
		if (_faqTopicChannel == null) {
			try {
				_faqTopicChannel = ContentChannel.faqTopic(cvSession().defaultEditingContext());
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "CollaborationList.faqTopicChannel(). unable to fetch the discussion contentChannel");
			}
		}
		return _faqTopicChannel;
	}

	/**
	 * Check whether the contentChannel is for Discussion Messages
	 * 
	 * @return {@code true} if the current contentChannel is for Discussion
	 *         Messages
	 */
	public boolean isDiscussion() {
		boolean result = false;
		// contentChannel must be set before any channel check, or this throws. If the lookup
		// failed, the comparison is against null and yields false.
		if (contentChannel.equals(discussionChannel())) {
			result = true;
		}
		return result;
	}

	/**
	 * Check whether the contentChannel is for FAQ questions.
	 * 
	 * @return {@code true} if the current contentChannel is for FAQ Questions
	 */
	public boolean isFaq() {
		boolean result = false;
		if (contentChannel.equals(faqTopicChannel())) {
			result = true;
		}
		return result;
	}

	/**
	 * The localized key to be displayed on the action link depending on the
	 * current contentChannel's category (Discussion or FAQ).
	 * 
	 * @return the localized key to be displayed on the action link
	 *         corresponding to Discussion or FAQ
	 */
	public String actionLabel() {
		String result = null;
		// FAQ is tested first. A channel that is neither yields a null label.
		if (isFaq()) {
			result = "SITE_WIDE_QUESTIONS_LABEL";
		} else if (isDiscussion()) {
			result = "SITE_WIDE_MESSAGES_LABEL";
		}
		return result;
	}

	/**
	 * Gets the list of Topics.
	 */
	public NSArray topicList() {
		if (_topicList == null) {
			try {
				// Without at least one site, no query runs and the list is empty.
				if ( sites != null && sites.count() > 0) {
					_topicList = ContentText.contentTextsForContentChannelAndSitesAndLocale(contentChannel, sites, ((CVSession) session()).activeLocale(),cvSession().defaultEditingContext(), false,false,null,false);
				}

				if (_topicList == null) {
					_topicList = new NSArray();
				} else {
					// Sorted ascending ignoring case, so "apple", "Banana" and "cherry" keep that
					// order.
					Object[] orderings = { 
							EOSortOrdering.sortOrderingWithKey( ContentText.indexMasterIdentifiersKey(), EOSortOrdering.CompareCaseInsensitiveAscending) 
					};
					_topicList = EOSortOrdering.sortedArrayUsingKeyOrderArray(_topicList, new NSArray(orderings));
				}
				dataDisplayGroup.setObjectArray(_topicList);
			} catch (Throwable t) {
				ExceptionLogWriter.logException(t, "CollaborationList.getList()");
			}
		}
		// If the fetch throws, null is returned and the next call fetches again.
		return _topicList;
	}

	/**
	 * Creates a MessageBoardTopicEdit page for a new topic in the current
	 * contentChannel.
	 * 
	 * @return the new MessageBoardTopicEdit page.
	 */
	public WOComponent addNewTopic() {
		WOComponent nextPage = pageWithName("MessageBoardTopicEdit");
		((MessageBoardTopicEdit) nextPage).newTopic(contentChannel);
		return nextPage;
	}

	/**
	 * Creates a MessageBoardTopicEdit page for the current topic.
	 * 
	 * @return the new MessageBoardTopicEdit component.
	 */
	public WOComponent editTopic() {
		WOComponent nextPage = pageWithName("MessageBoardTopicEdit");
		((MessageBoardTopicEdit) nextPage).setTopic(currentTopic, contentChannel);
		return nextPage;
	}

	/**
	 * Gets the Section Title - title displayed above the list.
	 */
	public String sectionTitle() {
		if (_sectionTitle == null) {
			// Calling topicList() here triggers the fetch if it has not run yet. The title is then
			// cached for this page instance.
			_sectionTitle = super.sectionHeadingTitleWithCount("SITE_WIDE_BATCH_RECORDS_FOUND", topicList());
		}
		return _sectionTitle;
	}

	/**
	 * Creates either a MessageBoardMessages or a CollaborationContentList
	 * instance, depending on contentChannel. MessageBoardMessages is generated
	 * when the list contains discussions and CollaborationContentList is
	 * generated when the list contains FAQs. The current topic is passed to
	 * the returned component.
	 * 
	 * @return either a MessageBoardMessages or a CollaborationContentList
	 *         instance.
	 */
	public WOComponent action() {
		WOComponent nextPage = null;
		if (isDiscussion()) {	
			nextPage = pageWithName("MessageBoardMessages");
			((MessageBoardMessages) nextPage).useContentChannelAndContentText(null, currentTopic);
		} else if (isFaq()) {
			try {
				nextPage = pageWithName("CollaborationContentList");
				((CollaborationContentList) nextPage).useContentChannelAndContentText(ContentChannel.faq(cvSession().defaultEditingContext()),currentTopic);
			} catch (Throwable e) {
				ExceptionLogWriter.logException(e, "CollaborationList.action(). unable to open the FAQ content list");
			}
		}
		return nextPage;
	}

	public boolean itemChecked() {
		return _selectedObjects.containsObject(currentTopic);
	}

	/**
	 * Change the checked state in response to a request from the server.
	 * 
	 * @param newItemChecked
	 *            A boolean that contains the new value for itemChecked.
	 */
	public void setItemChecked(boolean newItemChecked) {
		if (newItemChecked) {
			if (!_selectedObjects.containsObject(currentTopic)) {
				_selectedObjects.addObject(currentTopic);
			}
		} else {
			if (_selectedObjects.containsObject(currentTopic)) {
				_selectedObjects.removeObject(currentTopic);
			}
		}
	}
	
	/**
	 * Check to if any row has been selected or not.
	 * 
	 * Generate the page DeleteConfirmationPage to confirm the deletion, with
	 * the MessageBoardManagement or FAQManagement page as the page to return
	 * to when the deletion is aborted.
	 */
	public WOComponent confirmDeletion() {
		WOComponent nextPage = null;
		deleteError = false;
		// With nothing selected, null is returned and deleteError is raised for the template to
		// show.
		if ( _selectedObjects != null && _selectedObjects.count() > 0 ) {
			nextPage =  (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage"); 
			WOComponent redirectPage = null;
			// A channel that is neither discussion nor FAQ leaves no page to return to on abort.
			if (isDiscussion()) {
				redirectPage = pageWithName("MessageBoardManagement");
			} else if (isFaq()) {
				redirectPage = pageWithName("FAQManagement");
			}
			((DeleteConfirmationPage) nextPage).useDeletableContentPage(this);
			((DeleteConfirmationPage) nextPage).useAbortDeleteRedirect(redirectPage);
			((DeleteConfirmationPage) nextPage).useDeleteConfirmationMessage(((CVSession)session()).getLocalizedResource("DELETECONFIRMATIONPAGE_TOPIC_DELETE_MSG"));
		} else {
			deleteError = true;
		}
		return nextPage;
	}

	/**
	 * Deletes the selected topics together with their children. If the
	 * current list is a discussion list, generate the page
	 * MessageBoardManagement to display as the next page. If the current list
	 * is a faq list, generate the page FAQManagement to display as next page.
	 * 
	 * @return either the MessageBoardManagement or the FAQManagement page, or a
	 *         Message page when the deletion fails.
	 */
	public WOComponent deleteAction() {
		WOComponent nextPage = null; 
		try {
			// The target page is chosen before deleting. If the deletion throws, it is replaced by
			// a Message page.
			if (isDiscussion()) {
				nextPage = pageWithName("MessageBoardManagement");
			} else if (isFaq()) {
				nextPage = pageWithName("FAQManagement");
			}
			if ( _selectedObjects != null ) {
				for (int i = 0; i < _selectedObjects.count(); i++) {
					Content contentToDelete = ((ContentText)_selectedObjects.objectAtIndex(i)).content();
					// Topics are deleted together with their children. traverseChildrenForDeletion
					// is applied before prepareForDeletion on each topic.
					contentToDelete.traverseChildrenForDeletion(true);
					contentToDelete.prepareForDeletion();
					cvSession().defaultEditingContext().deleteObject(contentToDelete);
				}
				// One save covers every selected topic. On failure, revert() discards all
				// uncommitted changes in the session's default editing context.
				cvSession().defaultEditingContext().saveChanges();
			}
		} catch (Throwable thrownCondition) {
			CVDatabaseException exception = new CVDatabaseException(thrownCondition);
			// Appending the editing context adds its string form to the log entry.
			exception.appendLogInfo("CollaborationList.deleteAction() problem deleting a Message Board topic." + cvSession().defaultEditingContext());
			ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			cvSession().defaultEditingContext().revert();
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("MESSAGEBOARDLIST_SAVE_TITLE", ((CVSession) session()).activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(((CVSession) session()).activeLocale()));
			// The return link matches the channel. A channel that is neither gets no link.
			if (isDiscussion()) {
				((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("RETURN_TO_DISCUSSION_HOME", ((CVSession) session()).activeLocale()), "MessageBoardManagement");
			} else if (isFaq()) {
				((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("RETURN_TO_FAQ_HOME", ((CVSession) session()).activeLocale()), "FAQManagement");
			}
		}
		return nextPage;
	}
	
	/** ***************************************************************/
	/** INavigationForm */
	/** ***************************************************************/

	/**
	 * Process the navigation request. This method implements the INavigationForm
	 * method.
	 * 
	 * @param actionChoice
	 *            Parameter indicating the navigation request.
	 * @return A component to be displayed next.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		// Only "confirmDeletion" is handled, in any case and with surrounding spaces ignored. Any
		// other value, including null, returns null.
		if (actionChoice != null && actionChoice.trim().equalsIgnoreCase("confirmDeletion")) {
			nextPage = confirmDeletion();
		}	
		return nextPage;
	}	
}
