package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.tasks.TaskList;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.DBAbuse;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBForumModerationTask;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBMessageFile;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DBTopicLog;
import com.renrevia.model.Locale;
import com.renrevia.model.Task;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.discussion.DiscussionServices;
import com.renrevia.services.discussion.MessageServices;
import com.renrevia.services.discussion.UserBanServices;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

/**
 * 
 * The message preview page displays the full message with title and
 * body.
 *
 */
public class IMDiscussionMessagePreview extends AdminBasePage implements INavigationForm {
	
	public DBTopic topic = null;
	public DBForum forum = null;
	public DBMessage message = null;
	public DBMessage parentMessage = null;
	public Locale selectedLocale = null;
	public String messageTitle = null;
	public String messageBody = null;

	public boolean pageError 	= false;
	public boolean titleError 	= false;
	public boolean bodyError 	= false;
	public boolean localeError 	= false;

	public boolean publish = true;
		
	public boolean returnToInbox = false;
	public Task attachedTask = null;
	public boolean showClearModerationButton = false;

	/**
	 * Default constructor for IMDiscussionMessagePreview
	 * @param aContext the component context
	 */
	public IMDiscussionMessagePreview(WOContext aContext) {
		super(aContext);
	}

	public boolean canEdit(){
		return super.canModifyMessageBoardMessages();
	}

	/**
	 * Sets the given message, parent message, and topic.
	 * Also, sets the forum and the message locale.
	 * 
	 * @param message
	 * @param parentMessage
	 * @param topic
	 * @param forum
	 * @param attachedTask
	 * @param returnToInbox
	 */
	public void useMessage(DBMessage message, DBMessage parentMessage,
			DBTopic topic, DBForum forum, Task attachedTask, boolean returnToInbox) {
		this.topic = topic;
		this.forum = forum;
		this.message = message;
		this.parentMessage = parentMessage;
		this.returnToInbox = returnToInbox;
		
		if (this.message != null) {
			messageTitle = this.message.title();
			messageBody = this.message.body();
			if (!returnToInbox && this.message.needsModeration()) {
				// Only when the page is not opened from the inbox is the moderation task looked up
				// here. From the inbox, the caller's task is used instead.
				if (logger.isDebugEnabled()) {
					logger.debug("Message requieres moderation. Preview page fetching task for message");
				}
				
				this.attachedTask = DBForumModerationTask.taskAssignedToMessage(message);
				if (this.attachedTask == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Message is mark for moderation but it does not has an open task associated with it");
					}
					// The message is flagged for moderation but has no open task. The clear button
					// gives a way to drop the flag anyway.
					this.showClearModerationButton = true;
				}
			} else if (message.needsModeration()) {
				this.attachedTask = attachedTask;
			}
		} else if (this.parentMessage != null) {
			messageTitle = this.parentMessage.title();
		} else if (this.topic != null) {
			// With neither a message nor a parent, the title is the localized reply prefix, a
			// space, and the topic title.
			messageTitle = super.getLocalizedResource("SITE_WIDE_REPLY_PREFIX") + " " + this.topic.title();
		}
		// The locale always comes from the topic, whichever branch ran. With no topic,
		// selectedLocale stays null.
		if (this.topic != null) {
			selectedLocale = this.topic.locale();
		}
	}

	/**
	 * @return the name of the forum
	 */
	public String forumName() {
		// Requires the forum set by useMessage.
		return this.forum.name(super.activeLocale());
	}
	
	/**
	 * @return the name of the forum category, or none if does not exists
	 */
	public String categoryName() {
		if (this.forum.category() != null) {
			return this.forum.category().name(super.activeLocale());
		} else {
			return super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
		}
	}
	
	/**
	 * Creates the return page, IMDiscussionMessageList by default.
	 * If returning to the inbox the TaskList is created instead.
	 * 
	 * @return the web component for processing to return page
	 */
	public WOComponent returnPage() {
		WOComponent nextPage = null;
		
		if (this.returnToInbox) {
			// Reuses the task list held in the session, and builds a new one only when the session
			// has none.
			nextPage = TaskList.getTaskListFromSession(session());
			if (nextPage == null) {
				nextPage = pageWithName(TaskList.class);
			}
		} else {
	    	IMDiscussionMessageList discussionMessageListPage = 
	    		(IMDiscussionMessageList) pageWithName("IMDiscussionMessageList");
	        discussionMessageListPage.useTopic(this.topic);
	        nextPage = discussionMessageListPage;
		}
		return nextPage;
	}
	
	/**
	 * 
	 * @return the web component for processing the cancel action
	 */
	public WOComponent cancelAction() {
		return this.returnPage();
	}	
	
	/**
	 * @return <code>true</code> if the topic is the question type, <code>false</code> otherwise
	 */
	public boolean isTopicQuestionType(){
		return this.topic != null && this.topic.isQuestionType(); 
	}
	
	/**
	 * @return <code>true</code> if the button that permits to mark a message as a correct answer
	 * to a question should be shown, <code>false</code> otherwise
	 */
	public boolean showCorrectAnswerButton(){
		// Hidden once the message carries either mark, or once the solved-answer quota is reached.
		return 		 
				  !(this.message.isSolvedAnswer()) && 
				  !(this.message.isHelpfulAnswer()) && 
				  !MessageServices.solvedAnswersQuantityReached(this.message);
	}
	
	/**
	 * @return <code>true</code> if the button that permits to mark a message as helpful answer
	 * should be shown, <code>false</code> otherwise
	 */
	public boolean showHelpufAnswerButton(){
		return 	!(this.message.isHelpfulAnswer()) &&
				!(this.message.isSolvedAnswer()) && 
				!MessageServices.helpfulAnswersQuantityReached(this.message);
	}
	
	/**
	 * @return <code>true</code> if the button that permits to unmark and answered message should be shown,
	 * <code>false</code> otherwise
	 */
	public boolean showNoneAnswerButton(){
		// Shown exactly when the message carries at least one of the two marks.
		return (this.message.isSolvedAnswer() || this.message.isHelpfulAnswer());
	}
	
	/**
	 * Action for marking a message as the correct answer to a question
	 * @return null to stay on this page, or an error page on failure
	 */
	public WOComponent correctAnswerAction() {
		WOComponent nextPage = null;
		
		try {
			MessageServices.markAsCorrectAnswer(this.message, super.activeUser(), true);
		} catch (CVDatabaseException cvde) {
			logger.error(cvde, cvde);
			// Discards every unsaved change in the shared editing context before the error page is
			// shown. Its back link leads to returnPage.
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage(this.returnPage());
		}
		
		return nextPage;
	}
	
	/**
	 * Action for marking a message as an useful answer for a question
	 * @return null to stay on this page, or an error page on failure
	 */
	public WOComponent helpfulAnswerAction() {
		WOComponent nextPage = null;
		
		try {
			MessageServices.markAsHelpfulAnswer(this.message, super.activeUser(), true);
		} catch (CVDatabaseException cvde) {
			logger.error(cvde, cvde);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage(this.returnPage());
		}
		
		return nextPage;
	}
	
	/**
	 * @return <code>true</code> if the discussion board of the message allows abuse reports,
	 * <code>false</code> otherwise
	 */
	public boolean showAbuseSection(){				
		// Requires a message whose topic, forum and board are all set.
		return this.message.topic().forum().discussionBoard().allowAbuse();
	}
	
	/**
	 * @return the number of active abuse reports for the current message
	 */
	public int activeAbuseCount(){
		// Returns 0 for a null message or when there are no active abuses.
		int result = 0;
		if(this.message != null){
			NSArray activeAbuses = DBAbuse.activeAbusesForMessage(super.defaultEditingContext(), this.message, null);
			if(activeAbuses != null && activeAbuses.count() > 0){
				result = activeAbuses.count();
			}
		}
		return result;
	}
	
	/**
	 * Action for removing the marking as answer to a question
	 * @return null to stay on this page, or an error page on failure
	 */
	public WOComponent noneAnswerAction() {
		WOComponent nextPage = null;
		
		try {
			MessageServices.markAsNone(this.message, super.activeUser(), true);
		} catch (CVDatabaseException cvde) {
			logger.error(cvde, cvde);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage(this.returnPage());
		}
		
		return nextPage;
	}
	
	/**
	 * @return the text that indicates the current answer to a question
	 */
	public String answerStatusText(){
		String result = super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
		
		// When both marks are present, the solved mark takes precedence over the helpful one.
		if(this.message.isSolvedAnswer()){
			result = super.getLocalizedResource("SITE_WIDE_CORRECT_LABEL");
		} else if(this.message.isHelpfulAnswer()){
			result = super.getLocalizedResource("SITE_WIDE_HELPFUL_LABEL");
		}
		
		return result;
	}

	public WOComponent publishAction() {
		WOComponent nextPage = null;        
		try {
			this.message.publishMessage();
			// The publish is saved before the topic log and the metrics run. A metrics failure is only
			// logged and does not undo the publish.
			this.defaultEditingContext().saveChanges();
		} catch (Exception e) {
			logger.error(e, e);
			super.defaultEditingContext().revert();
			return super.genericErrorPage(this.returnPage());
		}
		DBTopicLog.createLogForMessagePublished(this.message, this.topic, this.topic.locale(), super.activeUser());
		try{
			// A null selectedLocale throws here, inside the try, so it is logged like any other
			// metrics failure.
			String localeID = this.selectedLocale.guid();
			DiscussionServices.computeMetrics(this.defaultEditingContext(), 
	                 this.message.discussionBoard().guid(), 
	                 this.message.topic().forum().guid(), 
	                 this.message.topic().guid(), 
	                 false,
	                 localeID,
	                 "IMDiscussionMessagePreview.publishAction");
		}
		catch(Exception e){
			logger.error(e,e);
		}
		return nextPage;
	}

	public WOComponent unPublishAction() {
		WOComponent nextPage = null;
		
		try {      
			MessageServices.unpublishMessage(this.message, super.activeUser());
			// The inner try keeps a metrics failure from reaching the outer catch, so a successful
			// unpublish is not reverted.
			try{
				String localeID = this.selectedLocale.guid();
				DiscussionServices.computeMetrics(this.defaultEditingContext(), 
						this.message.discussionBoard().guid(), 
						this.message.topic().forum().guid(), 
						this.message.topic().guid(), 
						false,
						localeID,
						"IMDiscussionMessagePreview.unPublishAction");
			} catch(Exception e){
				logger.error(e,e);
			}
		} catch (Exception e) {
			logger.error(e, e);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage(this.returnPage());
		}
		
		return nextPage;
	}
	
	public WOComponent editMessageAction() {
		IMDiscussionMessageEdit nextPage = (IMDiscussionMessageEdit) pageWithName("IMDiscussionMessageEdit");
		// The edit page gets the message's own parent rather than the parentMessage field.
		nextPage.useMessage(this.message, this.message.parent(), this.topic, this.forum, this.attachedTask, this.returnToInbox);
		return nextPage;
	}

	/**
	 * @return the published/unpublished label based on the message state
	 */
	public String messageStatusValue() {
		if (this.message != null && this.message.isPublished()) {
			return super.getLocalizedResource("SITE_WIDE_PUBLISHED_LABEL");
		}
		return super.getLocalizedResource("SITE_WIDE_UNPUBLISHED_LABEL");
	}
	
	public WOComponent abuseListAction() {
		IMDiscussionAbuseList returnPage = 
			(IMDiscussionAbuseList) pageWithName("IMDiscussionAbuseList");
		returnPage.useMessage(this.message, this.attachedTask, this.returnToInbox);
		return returnPage;
	}
	
	public boolean showMessageOptions() {
		return !this.message.isAnnouncementType();
	}
	
	private UserInformation author = null;
	
	/**
	 * The author is looked up once per page instance and cached. A failed lookup leaves it null,
	 * so the next call tries again.
	 */
	private UserInformation fetchAuthor() {
		if (author == null) {
			try {
				author = (UserInformation) AbstractEO.objectForID(super.defaultEditingContext(), 
						UserInformation.eoEntityName(), message.userID());
			} catch (CVDatabaseException e) {
				logger.error(e, e);
			}
		}
		return author;
	}
	
	public WOComponent banUserAction() {
		WOComponent nextPage = null;
		
		try {
			UserInformation userToBeBanned = fetchAuthor();
			if (userToBeBanned != null) {
				UserBanServices.banUser(topic.discussionBoard(), userToBeBanned);
				// The ban is saved before the audit entry is written. If the save throws, the
				// catch reverts and no audit entry is logged.
				super.defaultEditingContext().saveChanges();
				
				String userType = userToBeBanned.isAdminUser() ? "CONSOLE" : "WEB";
				
				// The leading space joins this text to the GUID, giving for example "USER BANNED
				// WEB USER USERGUID=<guid> INDEFINITELY".
				String banTime =  userToBeBanned.banUntilDate() == null ?
							" INDEFINITELY" :
								" UNTIL " + userToBeBanned.banUntilDate();
						
				SecurityAuditLog.info(SecurityAuditLog.SecurityAction.USER_BANNED, 
						   				super.activeLocale(), 
						   				super.activeSite(), 
						   				super.activeUser(),
						   			   "USER BANNED " + userType + " USER USERGUID=" + userToBeBanned.guid() + banTime, 
						   			    super.clientIpAddress());
			}
						
		} catch (Exception e) {
			logger.error(e, e);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage(returnPage());
		}
		return nextPage;
	}
	
	/**
	 * This check can write. An expired timed ban is removed and saved as soon as it is checked. A
	 * null end date means the ban never ends.
	 */
	public boolean isAuthorBanned() {
		boolean result = false;
		UserInformation user = fetchAuthor();
		
		if (user != null && user.isBanned()) {
			if (user.banUntilDate() != null) {
				// The comparison is strict, so an end date equal to now counts as expired.
				if (user.banUntilDate().after(new NSTimestamp())) {
					result = true;
				} else {
					user.removeBan();
					super.defaultEditingContext().saveChanges();
				}
			} else {
				result = true;
			}
		}
		
		return result;
	}
	
	public String userBanInfo() {
		// Returns null when the author cannot be fetched or formatting throws.
		String result = null;
		try {
			UserInformation author = fetchAuthor();
			if (author != null) {
				if (author.banUntilDate() != null) {
					// The date is formatted with the session locale's date-time pattern.
					String format = super.cvSession().activeLocale().dateTimeFormat();
					result = String.format(super.getLocalizedResource("IMDISCUSSIONS_USER_BANNED_UNTIL"),
										   DateTimeUtils.formatDate(author.banUntilDate(), format));
				} else {
					result = super.getLocalizedResource("IMDISCUSSIONS_USER_BANNED_FOREVER");
				}
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		
		return result;
	}
	
	public boolean showTaskOptions() {
		// Requires the moderation flag plus either an admin-class role or the MODERATE_MESSAGES
		// activity.
		return this.message != null && 
				this.message.needsModeration() && 
				(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() ||
				 super.activeUser().hasSecuredActivity("MODERATE_MESSAGES"));
	}
	
	/**
	 * Clears the moderation tasks of the message and updates the type of its active abuses.
	 * @return null to stay on this page, or an error page on failure
	 */
	public WOComponent clearModerationTask() {
		WOComponent nextPage = null;
		
		// Clearing the tasks, dropping the flag and retyping every active abuse all go through one
		// save. Any failure reverts all of them.
		try {
			DBForumModerationTask.clearTasksForIMessage(this.message, super.activeUser());
			this.message.setModerate(false);
			NSArray activeAbuses = DBAbuse.activeAbusesForMessage(super.defaultEditingContext(), this.message, null);
			if (activeAbuses != null && activeAbuses.count() > 0) {
				Enumeration e = activeAbuses.objectEnumerator();
				while (e.hasMoreElements()) {
					DBAbuse abuse = (DBAbuse) e.nextElement();
					abuse.setType( new Integer(DBAbuse.TYPE_CLEARED) );
				}
			}
			super.defaultEditingContext().saveChanges();
		} catch (Exception e) {
			logger.error(e, e);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage(this.returnPage());
		}
		return nextPage;
	}
	
	public boolean hasFileAttachment() {
		return message.hasAttachments();
	}
	
	public String attachedFileName() {
		// Only the first attachment is named. Callers must check hasFileAttachment first, because
		// get(0) throws on an empty list.
		return ((DBMessageFile)message.attachments().get(0)).filename();
	}
	
	public boolean showTaskInfo() {
		// Requires both an attached task and the rights checked by showTaskOptions.
		return this.attachedTask != null && showTaskOptions();
	}
	
	public WOComponent getAttachedTaskPortletReturnPage() {
		return this;
	}

	/**
	 * Only "cancelAction" is handled. Any other choice, or null, returns null and the page is
	 * shown again.
	 */
	public WOComponent processForm(String actionChoice) {
		if (actionChoice != null) {
			if (actionChoice.equals("cancelAction")) {
				return this.cancelAction();
			}	
		}
		
		return null;
	}
}
