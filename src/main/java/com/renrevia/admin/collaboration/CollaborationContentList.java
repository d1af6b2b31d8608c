package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Lists the FAQ questions below a parent topic, or the unassigned FAQ
 * questions, and lets them be edited or deleted.
 */
public class CollaborationContentList extends AdminListPage implements IDeletableContentContainer, INavigationForm {

	/**
	 * Bound to the row being rendered or clicked. itemChecked, isPublished, isAnswered and
	 * editAction all read it.
	 */
	public ContentText currentContent;

	public ContentText recordToDelete = null;

	private NSArray _contentList = null;

	private ContentChannel _contentChannel = null;

	public ContentText parentContentText = null;

	private NSArray _unassignedList = null;

	public boolean isUnassignedFaqPage = false;

	/**
	 * The selection lives as long as this page instance, across requests. deleteAction deletes
	 * every entry in it.
	 */
	private NSMutableArray _selectedObjects = new NSMutableArray();

	private String _sectionTitle = null;

	private static final String _className = "CollaborationContentList";

	/**
	 * Class constructor
	 * 
	 * @param aContext
	 *            The context.
	 */
	public CollaborationContentList(WOContext aContext) {
		super(aContext);
	}

	public boolean canEdit() {
		boolean result = false;
		result = result = CVSecurityProvider.authorize((CVSession) session(), _className, "canModifyQuestion");
		return result;
	}

	public boolean canDelete() {
		boolean result = false;
		result = CVSecurityProvider.authorize((CVSession) session(), _className, "canDeleteQuestion");
		return result;
	}

	public String sectionTitle() {
		if (_sectionTitle == null) {
			// Computed once per page instance. The count comes from a separate count query on
			// parentContentText, not from the length of the displayed list.
			_sectionTitle = super.getLocalizedResourceWithReplacementText("SITE_WIDE_BATCH_RECORDS_FOUND", contentListCount());
		}
		return _sectionTitle;
	}

	/**
	 * Current ContentText record isPublished
	 * 
	 * @return value that represents the current state of the contentText
	 *         record's isPublished.
	 */
	public boolean isPublished() {
		return currentContent.isPublished();
	}

	/**
	 * Current ContentText record isAnswered
	 * 
	 * @return value that represents the current state of the contentText
	 *         record's isAnswered.
	 */
	public boolean isAnswered() {
		// Surrounding spaces and case are ignored, so " y" counts as answered. Any other value,
		// including an empty one, is false. answered() must not be null.
		return currentContent.answered().trim().toUpperCase().equals("Y");
	}

	public String pageTitle() {
		String result = null;
		if (isUnassignedFaqPage) {
			// These are resource keys, not display text.
			result = "COLLABORATIONCONTENTLIST_UNASSSIGNEDFAQQUESTIONS_TITLE";
		} else {
			result = "COLLABORATIONCONTENTLIST_FAQQUESTIONS_TITLE";
		}
		return result;
	}

	public String addLabel() {
		String result = null;
		result = "COLLABORATIONCONTENTLIST_FAQ_ADDQUESTION";
		return result;
	}

	/**
	 * Set the current ContentChannel and ContentText for this class
	 * 
	 * @param channelValue
	 *            The ContentChannel for this page.
	 * @param contentValue
	 *            The parent ContentText for this page.
	 */
	public void useContentChannelAndContentText(ContentChannel channelValue, ContentText contentValue) {
		// Must be called before the page renders or runs an action. The count, the child list and
		// both edit actions read these values.
		_contentChannel = channelValue;
		parentContentText = contentValue;
	}

	/**
	 * Create the MessageBoardMessageEdit page and pass the current contentText
	 * record to it.
	 * 
	 * @return The newly created MessageBoardMessageEdit page.
	 */
	public WOComponent editAction() {
		WOComponent nextPage = (MessageBoardMessageEdit) pageWithName("MessageBoardMessageEdit");
		((MessageBoardMessageEdit) nextPage).setContentChannelAndParent(_contentChannel, parentContentText);
		((MessageBoardMessageEdit) nextPage).setMessage(currentContent);
		return nextPage;
	}

	/**
	 * Create a new MessageBoardMessageEdit page
	 * 
	 * @return The newly created MessageBoardMessageEdit page.
	 */
	public WOComponent newAction() {
		WOComponent nextPage = pageWithName("MessageBoardMessageEdit");
		((MessageBoardMessageEdit) nextPage).setContentChannelAndParent(_contentChannel, parentContentText);
		((MessageBoardMessageEdit) nextPage).newContentText(parentContentText);
		// For new records, page opens with edit mode
		((MessageBoardMessageEdit) nextPage).useEditMode(true);
		return nextPage;
	}

	/**
	 * Return the checked state of the current component
	 * 
	 * @return A value indicating whether on not the current component is
	 *         checked.
	 */
	public boolean itemChecked() {
		return _selectedObjects.containsObject(currentContent);
	}

	/**
	 * Change the checked state in response to a request from the server.
	 * 
	 * @param newItemChecked
	 *            A boolean that contains the new value for itemChecked.
	 */
	public void setItemChecked(boolean newItemChecked) {
		// The containment checks keep each record in the selection at most once, so deleteAction
		// never deletes the same content twice.
		if (newItemChecked) {
			if (!_selectedObjects.containsObject(currentContent)) {
				_selectedObjects.addObject(currentContent);
			}
		} else {
			if (_selectedObjects.containsObject(currentContent)) {
				_selectedObjects.removeObject(currentContent);
			}
		}

	}

	/**
	 * Create the DeleteConfirmationPage.
	 * 
	 * @return The newly created DeleteConfirmationPage class instance.
	 */
	public WOComponent confirmDeletion() {
		DeleteConfirmationPage nextPage = null;

		try {
			nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
			// The confirmation page receives this page as the container whose selection it
			// deletes.
			nextPage.useDeletableContentPage(this);
			nextPage.useDeleteConfirmationMessage(((CVSession) session()).getLocalizedResource("DELETECONFIRMATIONPAGE_FAQ_DELETE_MSG"));
		} catch (Throwable e) {
			// On any failure, null is returned. There is no selection check here, so confirming
			// with nothing selected saves no deletions.
			ExceptionLogWriter.logException(e, "CollaborationContentList.confirmDeletion()");
		}
		return nextPage;
	}

	/**
	 * Support for DeleteConfirmationPage
	 * 
	 * @return String value containing the hyperlink text to be displayed when
	 *         deleting an object fails.
	 */
	public String hyperlinkText() {
		return ((CVSession) session()).getLocalizedResource("COLLABORATIONCONTENTLIST_BACK_MESSAGE");
	}

	/**
	 * Deletes the selected content records and returns a new
	 * CollaborationContentList instance.
	 * 
	 * @return The newly created CollaborationContentList, or a Message page
	 *         when the deletion fails.
	 */
	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		try {
			for (int i = 0; i < _selectedObjects.count(); i++) {
				// The Content that owns each ContentText is deleted, not the ContentText itself.
				// prepareForDeletion runs on it before it is handed to the editing context.
				Content contentToDelete = ((ContentText) _selectedObjects.objectAtIndex(i)).content();
				contentToDelete.prepareForDeletion();
				cvSession().defaultEditingContext().deleteObject(contentToDelete);
			}
			// One save covers the whole selection. On failure, revert() discards every uncommitted
			// change in the session's default editing context, not only these deletions.
			cvSession().defaultEditingContext().saveChanges();
			// A fresh page is built so the list and its cached title are fetched again. The
			// channel, the parent and the unassigned mode are carried over.
			nextPage = pageWithName("CollaborationContentList");
			((CollaborationContentList) nextPage).useContentChannelAndContentText(_contentChannel, parentContentText);
			if (isUnassignedFaqPage) {
				((CollaborationContentList) nextPage).unassignedFaqPage();
			}
		} catch (CVDatabaseException dbException) {
			// Database exceptions are caught first so their appended log info is kept. Both
			// branches revert and show the same Message page.
			dbException.appendLogInfo("CollaborationContentList.deleteAction() problem deleting a content record");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo(), cvSession().defaultEditingContext());
			cvSession().defaultEditingContext().revert();
			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "FAQManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "CollaborationContentList.deleteSite() problem deleting a message", cvSession().defaultEditingContext());
			cvSession().defaultEditingContext().revert();
			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "FAQManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());
		}	
		return nextPage;
	}

	public WOComponent doneAction() {
		WOComponent nextPage = pageWithName("FAQManagement");
		return nextPage;
	}

	public void useContentArray(NSArray value) {
		_contentList = value;
	}

	/**
	 * Switches this page to list the unassigned FAQ questions.
	 */
	public void unassignedFaqPage() {
		// Replaces any list set earlier, so contentList() returns the unassigned questions and
		// skips the child query.
		isUnassignedFaqPage = true;
		// Set the list to unassigned questions
		_contentList = unassignedFaqArray();
	}

	/**
	 * Get the list of unassigned questions
	 */
	public NSArray unassignedFaqArray() {
		// Cached per page instance. A null result becomes an empty array so the list can always be
		// counted. If the fetch throws, the cache stays null and the next call fetches again.
		if (_unassignedList == null) {
			try {
				_unassignedList = ContentText.unassignedFaqList(cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale(), ((CVSession) session()).activeSite());
				if (_unassignedList == null) {
					_unassignedList = new NSArray();
				}
				// The display group receives the array only when a fetch completes.
				dataDisplayGroup.setObjectArray(_unassignedList);
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("FAQManagement.unassignedCount()  problemn getting unassigned faqs( contentText) from the database for sites ");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			} catch (Throwable thrownCondition) {
				CVDatabaseException exception = new CVDatabaseException(thrownCondition);
				exception.appendLogInfo("FAQManagement.unassignedCount() problemn getting unassigned faqs( contentText) from the database for sites ");
				ExceptionLogWriter.logException(exception, exception.loggedInfo());
			}
		}
		return _unassignedList;
	}

	private int contentListCount() {
		int count = 0;
		EOEditingContext ec = cvSession().defaultEditingContext();
		NSArray unassigned = isUnassignedFaqPage ? unassignedFaqArray() : null;
		count = isUnassignedFaqPage ? (unassigned == null ? 0 : unassigned.count()) : ContentText.localizedChildCountForParent(ec, parentContentText, ((CVSession) session()).activeLocale());
		return count;
	}

	/**
	 * Get the localized questions below the parent topic, newest first
	 */
	public NSArray contentList() {
		// Cached per page instance. useContentArray or unassignedFaqPage can set the list first,
		// and then no child query runs. If the fetch throws, null is returned and the next call
		// queries again.
		if (_contentList == null) {
			EOEditingContext ec = cvSession().defaultEditingContext();
			NSArray childArray = null;
			try {
				childArray = ContentText.localizedChildrenForParent(ec, parentContentText, ((CVSession) session()).activeLocale());
				if (childArray != null) {
					//** Sort by the FAQ create date 
					Object[] orderings = { EOSortOrdering.sortOrderingWithKey(ContentText.createDateKey(), EOSortOrdering.CompareDescending) };
					// Newest first: a question created Tuesday is listed above one created Monday.
					childArray = EOSortOrdering.sortedArrayUsingKeyOrderArray(childArray, new NSArray(orderings));
					_contentList = childArray;
				} else {
					_contentList = new NSArray();
				}
				dataDisplayGroup.setObjectArray(_contentList);
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("CollaborationContentList.contentList() failed to fetch children contentText records");
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			} catch (Throwable t) {
				ExceptionLogWriter.logException(t, "CollaborationContentList.contentList : Error retrieving children FAQs");
			}
		}
		return _contentList;
	}

	/** ***************************************************************/
	/** INavigationForm */
	/** ***************************************************************/
	/**
	 * Process the navigation request. This method implements the
	 * INavigationForm method.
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
