/*
 * Lists the abuse records filed against one discussion message or topic, lets an administrator
 * tick some of them, and deletes the ticked ones after confirmation. A caller first hands in a
 * message (with its task and inbox flag) or a topic, which loads the records through abuses() into
 * the display group. Checkbox bindings add and remove the current row's abuse in _selectedObjects.
 * processForm sends "confirmDeletion" to a confirmation page that is given this page as its
 * deletable content container. deleteAction then removes the selection in one save and shows a
 * freshly built list, while donePage leaves for the matching preview page.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.DBAbuse;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Task;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * This page is a hover list page, which will display the abuses for a message
 * or topic and allows the selected abuses to be deleted.
 */
public class IMDiscussionAbuseList extends AdminHoverListPage implements INavigationForm, IDeletableContentContainer {

	/**
	 * Filled on the first call of abuses() that finds a message or topic, and reused on every
	 * later call.
	 */
	private NSArray _abuses = null;

	/**
	 * Row variable for the list; statusString, setItemChecked and itemChecked all read it, so it
	 * must be set before they run.
	 */
	public DBAbuse abuse = null;
	public boolean pageError = false;
	/**
	 * Each abuse appears here at most once, because setItemChecked checks for it before adding.
	 */
	public NSMutableArray _selectedObjects = new NSMutableArray();
	public DBMessage message = null;
	public DBTopic topic = null;
	public boolean selectionError = false;
	public NSMutableDictionary cacheDict = new NSMutableDictionary();
	/**
	 * Carried along only so returnPage and donePage can rebuild the same context.
	 */
	public boolean returnToInbox = false;
	public Task attachedTask = null;

	public IMDiscussionAbuseList(WOContext context) {
		super(context);
		super.initializeDisplayGroups(DiscussionBoard.eoEntityName());
	}

	/**
	 * The fields must be set before abuses() runs, since abuses() chooses its query from whichever
	 * of message or topic is non-null.
	 */
	public void useMessage(DBMessage messageParam, Task attachedTask, boolean returnToInbox) {
		message = messageParam;
		this.returnToInbox = returnToInbox;
		this.attachedTask = attachedTask;
		dataDisplayGroup.setObjectArray(abuses());
	}

	public void useTopic(DBTopic topicParam) {
		topic = topicParam;
		dataDisplayGroup.setObjectArray(abuses());
	}

	/**
	 * Message takes precedence when both are set; with neither set it returns null and caches
	 * nothing, so a later call tries again.
	 */
	public NSArray abuses() {
		if (_abuses == null) {
			if (message != null) {
				_abuses = DBAbuse.allAbusesForMessage(super.defaultEditingContext(), message, null);
			} else if (topic != null) {
				_abuses = DBAbuse.allAbusesForTopic(super.defaultEditingContext(), topic, null);
			}
		}
		return _abuses;
	}

	public String sectionTitle() {
		// The count shown in the heading is the number of all objects in the display group, not
		// only those on the current batch.
		return super.sectionHeadingTitleWithCount("IMDISCUSSIONABUSELIST_SECTION_TITLE", dataDisplayGroup.allObjects());
	}

	public boolean canDeleteAbuses() {
		return super.canModifyMessageBoardMessages();
	}

	public String statusString() {
		if (abuse.isActive()) {
			return super.getLocalizedResource("IMDISCUSSIONABUSE_ACTIVE_LABEL");
		} else {
			return super.getLocalizedResource("IMDISCUSSIONABUSE_MODERATED_LABEL");
		}
	}

	/**
	 * Used to show error message
	 */
	public boolean isValid() {
		// Both flags are cleared first so an error from an earlier submit does not stay on the
		// page.
		pageError = false;
		selectionError = false;

		// check that at least one checkbox is checked
		selectionError = _selectedObjects == null || _selectedObjects.count() == 0;
		pageError = selectionError;
		return !pageError;
	}

	public WOComponent confirmDeletion() {
		DeleteConfirmationPage nextPage = null;
		// When nothing is selected this returns null, so the same page redraws with selectionError
		// set.
		if (isValid()) {
			try {
				nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
				nextPage.useDeletableContentPage(this);
				nextPage.useDeleteConfirmationMessage(confirmDeletionMessage(_selectedObjects.count()));
			} catch (Throwable e) {
				ExceptionLogWriter.logException(e, "IMDiscussionAbuseList.confirmDeletion()");
			}
		}

		return nextPage;
	}

	private String confirmDeletionMessage(int count) {
		StringBuffer sb = new StringBuffer();
		String recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL");
		// The singular label is used only for exactly one; for 3 the message reads the delete
		// text, " 3 ", the plural label, ". ", then the confirmation text.
		if (count == 1) {
			recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
		}
		sb.append(super.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE")).append(" ").append(count).append(" ").append(recordsLabel).append(". ")
		        .append(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));

		return sb.toString();
	}

	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		try {
			int i = _selectedObjects.count();
			// Walks the indexes from count-1 down to 0; each abuse is prepared and marked deleted,
			// but nothing reaches the database until all are marked.
			while (i > 0) {
				// remove each abuse separately
				DBAbuse abuseToDelete = (DBAbuse) _selectedObjects.objectAtIndex(--i);
				abuseToDelete.prepareForDeletion();
				super.defaultEditingContext().deleteObject(abuseToDelete);
			}

			// One save commits every deletion together; if it or any step before it throws, revert
			// drops all pending deletions.
			super.defaultEditingContext().saveChanges();
			nextPage = returnPage();
		} catch (Exception e) {
			super.defaultEditingContext().revert();
			super.logException(e, "");
			nextPage = super.genericErrorPage(returnPage(), "IMDISCUSSIONABUSELIST_RETURN_LINK");
		}

		return nextPage;
	}

	public WOComponent returnPage() {
		// A new instance is built, so its selection and cache start empty and the deleted abuses
		// no longer appear.
		IMDiscussionAbuseList returnPage = (IMDiscussionAbuseList) pageWithName("IMDiscussionAbuseList");
		if (message != null) {
			returnPage.useMessage(message, attachedTask, returnToInbox);
		}
		if (topic != null) {
			returnPage.useTopic(topic);
		}
		return returnPage;
	}

	public WOComponent donePage() {
		WOComponent nextPage = null;
		if (message != null) {
			IMDiscussionMessagePreview returnPage = (IMDiscussionMessagePreview) pageWithName("IMDiscussionMessagePreview");
			// Requires the message to have a topic, since the forum is read from it.
			returnPage.useMessage(message, message.parent(), message.topic(), message.topic().forum(), attachedTask, returnToInbox);
			nextPage = returnPage;
		} else if (topic != null) {
			IMDiscussionTopicPreview returnPage = (IMDiscussionTopicPreview) pageWithName("IMDiscussionTopicPreview");
			returnPage.useTopic(topic, attachedTask, returnToInbox);
			nextPage = returnPage;
		}
		return nextPage;
	}

	public void setItemChecked(boolean newItemChecked) {
		if (newItemChecked) {
			if (!_selectedObjects.containsObject(abuse)) {
				_selectedObjects.addObject(abuse);
			}
		} else {
			if (_selectedObjects.containsObject(abuse)) {
				_selectedObjects.removeObject(abuse);
			}
		}
	}

	public boolean itemChecked() {
		return _selectedObjects.containsObject(abuse);
	}

	public WOComponent processForm(String actionChoice) {
		// Any other choice returns null, leaving the user on this page.
		if (actionChoice != null && actionChoice.equals("confirmDeletion")) {
			return confirmDeletion();
		}

		return null;
	}

}
