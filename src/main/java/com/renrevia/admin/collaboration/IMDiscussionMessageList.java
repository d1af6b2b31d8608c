package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.RenreviaSearchResults;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBMessageFile;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DBTopicFile;
import com.renrevia.model.DBTopicLog;
import com.renrevia.model.DBTopicMetrics;
import com.renrevia.model.utilities.logs.audit.DiscussionMessageActivityLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.discussion.DiscussionServices;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableSet;

import java.io.Serializable;
import java.util.Enumeration;

public class IMDiscussionMessageList extends AdminHoverListPage implements INavigationForm, IDeletableContentContainer {

	public DBForum forum = null;
	public DBTopic topic = null;
	public DBMessage message = null;
	
	private NSArray _messages = null;
	// Selected items
	public NSMutableArray _selectedObjects = new NSMutableArray();
	public boolean pageError = false;
	public boolean selectionError = false;
	
	public static final String DISPLAY_CACHE_KEY = "MESSAGELIST_DISPLAY_CACHE_KEY";
	public static final String COMMENTS_CACHE_KEY = "MESSAGELIST_COMMENTS_CACHE_KEY";
	
	public static final String IMAGE_CORRRECT_ANSWER = "message_ok_16x16.gif";
	public static final String IMAGE_HELPFUL_ANSWER = "message_question_yellow_16x16.gif";
	public static final String IMAGE_NONE_ANSWER = "message_question_red_16x16.gif";
	
	// Display types
	private NSMutableArray _displayOptionsArray = null;
	
	public static final int DISPLAY_THREADED = 0;
	public static final int DISPLAY_FLAT = 1;
	public static final int DISPLAY_SOLVED_HELPFUL = 2;
	public static final int DISPLAY_MODERATION = 3;
	
	public DisplayOption nextDisplayOption = null;
	public DisplayOption selectedDisplayOption = null;
	
	
	// Comments slider
	public static final int COMMENTS_FULL = 0;
	public static final int COMMENTS_NONE = 1;
	public DisplayOption nextCommentOption = null;
	public DisplayOption selectedCommentOption = null;
	
	private NSMutableArray _commentsOptionsArray = null;
	public boolean showComments = true;
	
	private RenreviaSearchResults inqSearch = null;
	

	public IMDiscussionMessageList(WOContext context) {
        super(context);
		
        initializeDisplayGroups( DBMessage.eoEntityName());
	}



	public String solvedImageName() {
		return IMAGE_CORRRECT_ANSWER;
	}
	public String helpfulImageName() {
		return IMAGE_HELPFUL_ANSWER;
	}
	
	
	/**
	 * Restores the display and comment choices saved in the session, so they carry over to every
	 * message list page in the same session. With nothing saved, the view is flat with full
	 * comments.
	 */
	private void initCaches() {
		
		
		// Start with the display	
		if (super.cvSession().objectForKey(DISPLAY_CACHE_KEY) != null) {
			Integer cachedDisplay = (Integer)super.cvSession().objectForKey(DISPLAY_CACHE_KEY);
			// If the saved value matches no option built for this topic, selectedDisplayOption
			// stays null and messages() falls back to the regular fetch.
			selectedDisplayOption = this.getCachedObject(cachedDisplay.intValue(),this.displayOptionsArray());
			if (selectedDisplayOption != null ) {
				// The solved/helpful view only applies to question topics; for any other topic it
				// is replaced by the flat view.
				if (selectedDisplayOption.value == DISPLAY_SOLVED_HELPFUL && !topic.isQuestionType()) {
					selectedDisplayOption = getCachedObject(DISPLAY_FLAT,this.displayOptionsArray());
				}
			}
		}
		else 
			selectedDisplayOption = getCachedObject(DISPLAY_FLAT,this.displayOptionsArray());
		
		
		// Next the comments
		if (super.cvSession().objectForKey(COMMENTS_CACHE_KEY) != null) {
			Integer cachedDisplay = (Integer)super.cvSession().objectForKey(COMMENTS_CACHE_KEY);
			selectedCommentOption = this.getCachedObject(cachedDisplay.intValue(),this.commentsOptionsArray());
			
			if (selectedCommentOption != null && selectedCommentOption.value == COMMENTS_NONE) {
				showComments = false;
			}
		}
		else 
			selectedCommentOption = getCachedObject(COMMENTS_FULL,this.commentsOptionsArray());
		
		
	
		
	}
	
	/**
	 * Returns the first DisplayOption in the array whose "value" property matches the given value,
	 * or null if there is none.
	 */
	private DisplayOption getCachedObject(int selectedVal, NSArray array) {
		// Returns the first match, or null when the array is null or no option has the value.
		DisplayOption cachedObject = null;
		if ( array != null ) {		
			Enumeration e = array.objectEnumerator();
			while ( e.hasMoreElements() ) {
				DisplayOption next = (DisplayOption)e.nextElement();
				if ( next.value == selectedVal ) {
					cachedObject = next;
					break;
				}
			}
		}
		return cachedObject;
	}
	
	
	/**
	 * Returns the correct section title with the record counts included.
	 */
	public String sectionTitle() {
		// Counts every object in the display group, not only the current batch.
		return super.sectionHeadingTitleWithCount("IMDISCUSSIONMESSAGELIST_SECTION_LABEL", dataDisplayGroup.allObjects());		
	}
	
	/**
	 * The topic that contains the messages to display.
	 */
	public void useTopic(DBTopic topic) {
		this.topic = topic;
		this.forum = this.topic.forum();
		// initCaches reads topic.isQuestionType() and builds the option lists from this topic, so
		// the topic must be set first. It also has to run before messages(), because messages()
		// chooses its fetch from selectedDisplayOption and keeps the result.
		this.initCaches();
		// The display group is set up again before it is filled, so the message array goes into
		// the new group.
		initializeDisplayGroups(DBTopic.eoEntityName());
		this.dataDisplayGroup.setObjectArray(this.messages());
	}
	
	/**
	 * Returns the name of the set forum.
	 */
	public String forumName() {
		return forum.name(super.activeLocale());
	}
	
	/**
	 * Returns the name of the category if we have one, or none if not.
	 */
	public String categoryName() {
        // A forum without a category shows the localized "none" label.
        if (forum.category() != null)
            return forum.category().name(super.activeLocale());
		else
			return super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
	}
	
	
	/**
	 * Returns the current iteration's message body.
	 */
	public String messageBody() {
		return message.body();
	}
	
	// Message listing attributes
	private NSArray _correctAnswerArray = null;
	private NSArray _helpfulAnswerArray = null;

	public NSArray correctAnswerArray() {
		// Fetched once per page and kept. It is not refreshed when the display mode changes.
		if (_correctAnswerArray == null)
			_correctAnswerArray = DBMessage.solvedMessagesForTopic(super.defaultEditingContext(), topic, null);
		return _correctAnswerArray;
	}
	
	public NSArray helpfulAnswerArray() {
		if (_helpfulAnswerArray == null)
			_helpfulAnswerArray = DBMessage.helpfulMessagesForTopic(super.defaultEditingContext(), topic, null);
		return _helpfulAnswerArray;
	}
	
	// These will return the count of answers for the topic, if none, just return 0
	/**
	 * Returns the number of messages that have a solve status.
	 */
	public String correctAnswerString() {
		DBTopicMetrics metric = topic.metricsForTopic();
		// A topic with no metrics row reports "0" rather than failing.
		if (metric != null)
			return String.valueOf(metric.solvedCountInt());
		else
			return "0";
	}
	
	/**
	 * Returns the number of messages that have a helpful status.
	 */
	public String helpfulAnswerString() {
		DBTopicMetrics metric = topic.metricsForTopic();
		if (metric != null)
			return String.valueOf(metric.helpfulCountInt());
		else
			return "0";
	}
	
	
	/**
	 * Returns the number of solved answers available.
	 */
	public String availableCorrectString() {
		// A board with no solved quantity set reports "0".
		if (topic.forum().discussionBoard().solvedQuantity() != null)
			return String.valueOf(topic.forum().discussionBoard().solvedQuantity());
		else
			return "0";
	}
	
	/**
	 * Returns the number of helpful answers available.
	 */
	public String availableHelpfulString() {
		if (topic.forum().discussionBoard().helpfulQuantity() != null)
			return String.valueOf(topic.forum().discussionBoard().helpfulQuantity());
		else
			return "0";
	}
	
	
	/**
	 * Returns the localization key for the question status.
	 */
	public String questionStatus() {
		String result = "IMDISCUSSIONTOPIC_NOT_ANSWERED_LABEL";
		// Solved takes precedence over helpful when both are true.
		if (topic.isSolved())
			result = "IMDISCUSSIONTOPIC_SOLVED_LABEL";
		else if (topic.isHelpful())
			result = "IMDISCUSSIONTOPIC_HELPFUL_LABEL";
		else
			result = "IMDISCUSSIONTOPIC_NOT_ANSWERED_LABEL"; 
		return result;
	}
	
	/**
	 * Returns the question status image for use in the topic information section.
	 */
	public String questionStatusImage() {
		String result = "message_question_red_24x24.gif";
		if (topic.isSolved())
			result = "message_ok_24x24.gif";
		else if (topic.isHelpful())
			result = "message_question_yellow_24x24.gif";
		else
			result = "message_question_red_24x24.gif"; 
		return result;
	}
	
	
	
	
	/**
	 * Returns can delete.
	 */
	public boolean canDeleteMessage() {
		return super.canDeleteMessageBoardMessages();
	}
	/**
	 * Returns can edit.
	 */
	public boolean canEditMessage() {
		return super.canModifyMessageBoardMessages();
	}
	
	/**
	 * Returns can reply.
	 */
	public boolean canReplyMessage() {
		// A closed topic blocks replies even for users who may modify messages.
		return (super.canModifyMessageBoardMessages() && !topic.isClosed());
	}
	
	/**
	 * Returns can add message.
	 */
	public boolean canAddMessage() {
		return (super.canModifyMessageBoardMessages() && !topic.isClosed());		
	}
	
	
	
	/**
	 * What value should be shown for the number of replies?
	 */
	public String repliesValue() {
		return "0";
	}
	
	/**
	 * Last person to post.
	 */
	public String lastPostValue() {
		return "0";
	}
	
	
	
	/**
	 * Fetch the messages that should be shown (based on the context) in this list.
	 */
	public NSArray messages() {
		// The fetch runs once per page and is then reused. Anything that changes the display mode
		// must set _messages to null first, as displayModeAction() does.
		if (_messages == null) {
			if (logger.isDebugEnabled())
			logger.debug("LOADING MESSAGES");
			if (selectedDisplayOption != null && selectedDisplayOption.value == DISPLAY_SOLVED_HELPFUL) {
				if (logger.isDebugEnabled())
				logger.debug("SOLVE/HELPFUL FETCH");
				_messages = DBMessage.solvedAndHelpfulMessagesForTopic(super.defaultEditingContext(), topic, null);
			}
			else if (selectedDisplayOption != null && selectedDisplayOption.value == DISPLAY_MODERATION) {
				if (logger.isDebugEnabled())
				logger.debug("MODERATE");
				_messages = DBMessage.messagesForTopicAndModeration(super.defaultEditingContext(), topic, null);
			}
			else {
				if (logger.isDebugEnabled())
				logger.debug("REGULAR FETCH");				
				_messages = DBMessage.messagesForTopic(super.defaultEditingContext(), topic, null);
			}
		}
		return _messages;
	}
	
	
	
	/**
	 * Returns the status image for the message being iterated over.  A message could be a solved, helpful or not
	 * answered.  The default value is not answered.
	 */
	public String answerStatusImage() {
		String result = null;
		// Solved is checked before helpful, so a message flagged as both shows the correct-answer
		// image.
		if (message.isSolvedAnswer())
			result = IMAGE_CORRRECT_ANSWER;
		else if (message.isHelpfulAnswer())
			result = IMAGE_HELPFUL_ANSWER;
		else
			result = IMAGE_NONE_ANSWER;
		return result;		
	}
	
	
	/**
	 * Handles creating a message for this topic.
	 */
	public WOComponent addMessagecAction() {
		IMDiscussionMessageEdit nextPage = (IMDiscussionMessageEdit)pageWithName("IMDiscussionMessageEdit");
		nextPage.useMessage(null,null,topic, forum, null, false);
		return nextPage;
	}
	
	
	/**
	 * Handles replying to a message.
	 */
	public WOComponent replyMessagecAction() {
		IMDiscussionMessageEdit nextPage = (IMDiscussionMessageEdit)pageWithName("IMDiscussionMessageEdit");
		nextPage.useMessage(null,message,topic, forum, null, false);
		return nextPage;
	}
	
	
	/**
	 * Handles editing a message.
	 */
	public WOComponent editMessageAction() {
		IMDiscussionMessagePreview nextPage = (IMDiscussionMessagePreview)pageWithName("IMDiscussionMessagePreview");
		nextPage.useMessage(message,message.parent(),topic, forum, null, false);
		return nextPage;
	}
	
	/**
	 * Creates a new IMDiscussionMessageList page for the same topic, keeping the current batch index.
	 */
	public WOComponent messageListPage() {
		// Builds a new page for the same topic and copies the batch index, so the user stays on
		// the same page of results.
		IMDiscussionMessageList pageToUse = (IMDiscussionMessageList)pageWithName("IMDiscussionMessageList");
		pageToUse.useTopic(this.topic);
		pageToUse.dataDisplayGroup.setCurrentBatchIndex(dataDisplayGroup.currentBatchIndex());
		return pageToUse;
	}
	
	
	
	/**
	 * Returns the user to the topic listing page.
	 */
	public WOComponent returnPage() {
		IMDiscussionTopicList nextPage = (IMDiscussionTopicList)pageWithName("IMDiscussionTopicList");
		nextPage.useForum(forum);
		return nextPage;
	}
	
	
	
	
	
	
	
	/**
	 * Returns true if there are selected messages to delete, false if not.
	 */
	public boolean isValid() {
		// Besides returning the result, this sets pageError and selectionError, which the page
		// reads to show the error.
		pageError = false;
		selectionError = false;
		selectionError = (_selectedObjects == null || _selectedObjects.count() == 0);
		pageError = selectionError;
		return !pageError;
	}	
	
	
	/**
	 * Action occurs when the user attempts to delete message(s).  Check to ensure they have selected appropriately
	 * and then display the confirmation page.
	 */
	public WOComponent confirmDeletion() {
		DeleteConfirmationPage nextPage = null;
		// With no selection, null is returned, so WebObjects shows the current page again with
		// selectionError set for the template.
		if (isValid()) {
			try {
				nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
				nextPage.useDeletableContentPage(this);
				nextPage.useDeleteConfirmationMessage(confirmDeletionMessage(_selectedObjects.count()));
			}
			catch ( Throwable e ) {
				ExceptionLogWriter.logException(e,"IMDiscussionMessageList.confirmDeletion()");
			}			
		}
		
		return nextPage;
	}
	
	
	
	/**
	 * Returns the message displayed on the delete confirmation page.
	 *
	 */
	private String confirmDeletionMessage(int count) {
		StringBuffer sb = new StringBuffer();
		String recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL");

		// A count of exactly 1 uses the singular label. For a count of 3, the text is the "about
		// to delete" resource, " 3 ", the plural label, ". ", then the confirmation resource.
		if ( count == 1 )
			recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
		
		sb.append(super.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE"));
		sb.append(" ").append(count).append(" ");
		sb.append(recordsLabel).append(". ");
		sb.append(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT")); 
		return sb.toString();
	}

	
	/**
	 * Action occurs when the user selects to delete the selected DBMessage items.
	 */	
	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		try {
			DBMessage dbMessage = null;
			int i = _selectedObjects.count();
			// Walks the selection from the last index down to 0. For a count of 3, it visits
			// indices 2, 1 and 0.
			while (i > 0) {
				dbMessage = (DBMessage)_selectedObjects.objectAtIndex(--i);
								
				// remove any attachments this message did have
				if (dbMessage.hasAttachments())
					CVFTPHelper.removeDBMessageAttachments(cvSession(), dbMessage);

				// Both log entries are written while the message still has its guid and topic
				// links, before prepareForDeletion() and deleteObject().
				DiscussionMessageActivityLog.logDeleteMessage(dbMessage);
				
				DBTopicLog.createLogForMessageDeleted(dbMessage.guid(), topic.forum().guid(),  topic.guid(), topic.locale(), super.activeUser());
				
				dbMessage.prepareForDeletion();
				super.defaultEditingContext().deleteObject(dbMessage);
			}
			
			// Save changes
			super.defaultEditingContext().saveChanges();
			
			// Reset the metrics
			String localeID = topic.locale().guid();
			// Metrics are recomputed only after the save, so the solved and helpful counts reflect
			// the removed messages.
			DiscussionServices.computeMetrics(defaultEditingContext(), forum.discussionBoard().guid(), forum.guid(), topic.guid() , true, localeID, "IMDiscussionMessageList.deleteAction");
			// A new page is built so that its message list is fetched again without the deleted
			// rows.
			nextPage =  this.messageListPage();
		}
		catch ( Exception e ) {
			// Clear changes from the context
			super.defaultEditingContext().revert();
			super.logException(e,"");
			nextPage = super.genericErrorPage(messageListPage(),"IMDISCUSSIONMESSAGELIST_RETURN_LINK");
		}
		return nextPage;
	}
	

	
	
	/**
	 * A deleted message's children are also going to be deleted.  Log the message id's
	 * of those child records here.
	 */
	public void addChildIdsForDeletedRecords(DBMessage dbMessage, NSMutableSet set) {
        if ( dbMessage != null ) {
            // A null message adds nothing. Guids go into a set, so a child reached through more
            // than one deleted parent is only recorded once.
            NSArray childrenToDelete = DBMessage.allMessagesForTopicAndParent(super.defaultEditingContext(), topic, dbMessage, false, null);
            if ( childrenToDelete != null ) {
                Enumeration e = childrenToDelete.objectEnumerator();
                while (e.hasMoreElements()){
                	DBMessage theMessage = (DBMessage)e.nextElement();
                	set.addObject(theMessage.guid());
                }
            }
        }
	}
	
	
	
	
	

	

	
	
	
	
	// Checkbox bindings
	/**
	 * Adds the current message to the selection or removes it.
	 */
	public void setItemChecked(boolean newItemChecked) {
		if (newItemChecked == true) {
			// The containsObject checks keep the selection free of duplicates, so the count shown
			// on the confirmation page matches the rows that were checked.
			if (!_selectedObjects.containsObject(message))
				_selectedObjects.addObject(message);
		}
		else {
			if (_selectedObjects.containsObject(message))
				_selectedObjects.removeObject(message);
		}
	}
	
	/**
	 * Return true if the item should be checked or false if not.
	 */
	public boolean itemChecked() {
		return _selectedObjects.containsObject(message);
	}
	
	
	
	
	/**
	 * Show the selected display mode result set.
	 */
	public WOComponent displayModeAction() {
		if (selectedDisplayOption != null) {
			// cache the change
			super.cvSession().setObjectForKey(new Integer(selectedDisplayOption.value), DISPLAY_CACHE_KEY);
			// Clearing the cached array forces messages() to fetch again with the new mode before
			// the display group is refilled.
			_messages = null;	
			// update so we can see it
			dataDisplayGroup.setObjectArray(messages());
		}
		return null;
	}
	
	
	
	
	/**
	 * Returns true or false if the user should be able to interact with the message and not only read it.  This allows for
	 * messages to be shown to warn and inform the user right in the list but they can't interact with this type of message.
	 */
	public boolean showMessageOptions() {
		// Announcements are shown in the list but offer no message actions.
		return (!message.isAnnouncementType());
	}
	
	/**
	 * Returns the style class name for a tr based on this objects type.  An announement is different, forced to a line differently.
	 */
	public String classNameToUse() {
		if (message.isAnnouncementType())
			return "announcement";
		else
			return "odd";
	}
	
	
	

	
	
	
	/**
	 * Handles setting the comments display setting based on the selected option.
	 */
	public WOComponent commentStyleAction() {
		// Only a non-null choice is saved to the session. A null choice still resets showComments
		// to true.
		if (selectedCommentOption != null) {
			// cache the change
			super.cvSession().setObjectForKey(new Integer(selectedCommentOption.value), COMMENTS_CACHE_KEY);					
		}
		
		if (selectedCommentOption != null && selectedCommentOption.value == COMMENTS_NONE)
			showComments = false;
		else 
			showComments = true;
		
		return null;
	}
	
	
	// Attachment support for the topic and the messages of the topic
	/**
	 * Topic supports attachments.  This will return true if it can if not then false.
	 */
	public boolean hasTopicFileAttachment() {
		return topic.hasAttachments();
	}
	
	
	/**
	 * Returns the file name of the attached topic file
	 */
	public String attachedTopicFileName() {
		// Only the first attachment is used. Call this only when hasTopicFileAttachment() is true,
		// since get(0) on an empty list throws.
		return ((DBTopicFile)topic.attachments().get(0)).filename();
	}
	
	
	/**
	 * Obtain the file url
	 */
	public String attachedTopicFileURL() {
		return CVResourcePathHelper.dbTopicResourceURL(cvSession(),cvSession().activeSite().referenceKey(),topic) + attachedTopicFileName();
	}
	
	/**
	 * Messages support attachments.  This will return true if we have at least one attachment.
	 */
	public boolean hasMessageFileAttachment() {
		return message.hasAttachments();
	}
	
	
	/**
	 * Returns the file name of the attached messages file
	 */
	public String attachedMessageFileName() {
		// Only the first attachment is used. Call this only when hasMessageFileAttachment() is
		// true, since get(0) on an empty list throws.
		return ((DBMessageFile)message.attachments().get(0)).filename();
	}
	
	
	/**
	 * Obtain the file url
	 */
	public String attachedMessageFileURL() {
		return CVResourcePathHelper.dbMessageResourceURL(cvSession(),cvSession().activeSite().referenceKey(),message) + attachedMessageFileName();
	}



	
	
	public String pixelsForSpacing() {
		// just go in 10 pixel increments
		final int basePixels = 10;
		
		// Indentation grows by 10 pixels per reply level. For example, level 3 gives "30".
		int computedPixels = message.level() * basePixels;
		
		return String.valueOf(computedPixels);
	}
	
	
	public WOComponent processForm(String actionChoice) {
		// Only "confirmDeletion" is handled. A null or other choice returns null, so the current
		// page stays.
		if (actionChoice != null) {
			if ( actionChoice.equals("confirmDeletion") )
				return confirmDeletion();
		}
		return null;
	}
	
	
	
	/**
	 * Setup our options, the display type.
	 */
	public NSMutableArray displayOptionsArray() {
		// Built once per page from the current topic. The list order is the order the options are
		// shown. The solved/helpful option is offered only for question topics.
		if (_displayOptionsArray == null) {
			_displayOptionsArray = new NSMutableArray();
			_displayOptionsArray.addObject(new DisplayOption("IMDISCUSSIONMESSAGELIST_SHOW_FLAT_LABEL",DISPLAY_FLAT));
			_displayOptionsArray.addObject(new DisplayOption("IMDISCUSSIONMESSAGELIST_SHOW_THREADED_LABEL",DISPLAY_THREADED));
			if ( topic.isQuestionType() )
				_displayOptionsArray.addObject(new DisplayOption("IMDISCUSSIONMESSAGELIST_SHOW_SOLVED_HELPFUL_LABEL",DISPLAY_SOLVED_HELPFUL));
			_displayOptionsArray.addObject(new DisplayOption("IMDISCUSSIONTOPIC_FILTER_MODERATE", DISPLAY_MODERATION));
		}
		return _displayOptionsArray;
	}	
	
	
	/**
	 * Setup our options for the comments display.
	 */
	public NSMutableArray commentsOptionsArray() {
		// "None" is listed before "full"; the default in initCaches is still COMMENTS_FULL.
		if (_commentsOptionsArray == null) {
			_commentsOptionsArray = new NSMutableArray();
			_commentsOptionsArray.addObject(new DisplayOption("IMDISCUSSIONMESSAGELIST_COMMENTS_NONE_LABEL",COMMENTS_NONE));
			_commentsOptionsArray.addObject(new DisplayOption("IMDISCUSSIONMESSAGELIST_COMMENTS_FULL_LABEL",COMMENTS_FULL));
		}
		return _commentsOptionsArray;
	}
	
	
	
	
	
	public boolean showThreaded() {
		return (selectedDisplayOption != null && selectedDisplayOption.value == DISPLAY_THREADED);
	}
	
	
	public String moderationImage() {
		return "warning_yellow.gif";
	}
	
	
	
	public String publishImage() {
		if (message.isPublished())
			return "green.gif";
		else
			return "red.gif";
	}

	
	
	
	/**
	 * Class to contain display options.
	 */
	public class DisplayOption implements Serializable {
		public int value = -1;
		public String display = null;
		
		/**
		 * This is an inner class because it needs the page's getLocalizedResource(). The label is
		 * localized once, at construction, in the page's locale.
		 */
		public DisplayOption(String display, int value) {
			this.value = value;
			this.display = getLocalizedResource(display);
		}
		
		public boolean equals(DisplayOption val) {
			return (val != null && this.value == val.value);			
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("DisplayOption[");
			sb.append("value=" + value);
			sb.append("display=" + display);
			sb.append("]");
			return sb.toString();
		}
	}




	/**
	 * @return the inqSearch
	 */
	public RenreviaSearchResults getInqSearch() {
		return inqSearch;
	}




	/**
	 * @param inqSearch the inqSearch to set
	 */
	public void setInqSearch(RenreviaSearchResults inqSearch) {
		this.inqSearch = inqSearch;
	}
	
	public boolean showBackToSearchResults(){
		return (inqSearch != null);
	}
	
	public WOComponent searchResults() {
		// The search tab is selected in the session before the saved results page is returned.
		// When no search was set this returns null; showBackToSearchResults() reports whether one
		// is set.
		session().removeObjectForKey("CURRENTTABVALUE");
		session().setObjectForKey("goSearchHome","CURRENTTABVALUE");	
		return inqSearch;
	}	
	
}
