/*
 * Admin page that shows one discussion topic and runs moderator actions on it: opening or closing,
 * publishing, banning the author, clearing moderation and abuse reports, and starting edit, move
 * or abuse-list pages. useTopic must be called before display; it copies the topic's fields and
 * decides which moderation task, if any, is attached. Most actions act through the page's default
 * editing context, save, and return null to stay here, or revert and return a generic error page
 * pointing back to returnPage. returnPage goes to the task inbox or to the forum's topic list
 * depending on how the page was opened.
 */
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
import com.renrevia.model.DBTopic;
import com.renrevia.model.DBTopicFile;
import com.renrevia.model.DBTopicLog;
import com.renrevia.model.Locale;
import com.renrevia.model.Task;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.discussion.DiscussionServices;
import com.renrevia.services.discussion.TopicServices;
import com.renrevia.services.discussion.UserBanServices;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

public class IMDiscussionTopicPreview extends AdminBasePage implements INavigationForm {

	public DBTopic topic = null;
	public DBForum forum = null;
    public Locale selectedLocale = null;
    public String topicTitle = null;
    public String topicBody = null;
    public boolean pageError = false;
    public boolean titleError = false;
    public boolean bodyError = false;
    public boolean localeError = false;
    public Integer selectedType = null;
    public Integer nextType = null;
    public boolean isNew = true;
    public boolean returnToInbox = false;
    public Task attachedTask = null;
    /**
     * Set when the topic needs moderation but no open moderation task is assigned, giving the
     * moderator a way to clear the flag.
     */
    public boolean showClearModerationButton = false;
    
	public IMDiscussionTopicPreview(WOContext aContext) {
		super(aContext);
		
		// A locale stored in the session under this key overrides the active locale; useTopic
		// later replaces it with the topic's own locale.
		if (super.cvSession().objectForKey("IMDISCUSSION_TOPIC_LOCALE") == null) {
            this.selectedLocale = super.activeLocale();
        } else {
            this.selectedLocale = (Locale) super.cvSession().objectForKey("IMDISCUSSION_TOPIC_LOCALE");
        }

	}
	
	public boolean canEdit(){
		return super.canModifyMessageBoardMessages(); 
	}

	/**
	 * Copies title, body, locale and type from the topic and picks the moderation task: outside
	 * the inbox the task assigned to the topic is fetched, while from the inbox the caller's task
	 * is kept; a topic that needs no moderation keeps attachedTask unchanged.
	 */
	public void useTopic(DBTopic topic, Task attachedTask, boolean returnToInbox) {

		this.topic = topic;
		this.forum = topic.forum();
		this.returnToInbox = returnToInbox;
		if (this.topic != null) {
			this.topicTitle = this.topic.title();
			this.topicBody = this.topic.body() ;
			this.selectedLocale = this.topic.locale();
			this.selectedType = this.topic.type();
			this.isNew = false;
			
			if (!returnToInbox && this.topic.needsModeration()) {
				if (logger.isDebugEnabled()) logger.debug("Topic requieres moderation. Preview page fetching task for topic");
				this.attachedTask = DBForumModerationTask.taskAssignedToTopic(topic);
				if (this.attachedTask == null) {
					if (logger.isDebugEnabled()) logger.debug("Topic is mark for moderation but it does not has an open task associated with it");
					this.showClearModerationButton = true;
				}
			} else if (topic.needsModeration()){
				this.attachedTask = attachedTask;
			}
		}
	}
	
	public boolean isNew() {
		return this.topic == null;
	}
	
	public String forumName()
	{
		return this.forum.name(super.activeLocale());
	}
	
	public String categoryName(){
		if(this.forum.category() != null){
			return this.forum.category().name(super.activeLocale());
		}else{
			return super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
		}
		
	}
	
	public String typeName() {
		return super.getLocalizedResource((String) DBTopic.typeDictionary().objectForKey(this.selectedType));
	}
	
	/**
	 * Whitespace-only title or body counts as missing; localeError is computed but does not affect
	 * the result.
	 */
	public boolean isValid(){
		boolean returnValue = true;
		this.pageError = false;
		this.titleError = false;
		this.bodyError = false;
		this.localeError = false;
		
		this.titleError = (this.topicTitle == null || this.topicTitle.trim().length() == 0 );
		this.bodyError = (this.topicBody == null || this.topicBody.trim().length() == 0);		
		this.localeError = this.selectedLocale == null;
		
		this.pageError = this.titleError || this.bodyError;	
		
		returnValue = !pageError;
		
		return returnValue;
	}
	
	/**
	 * From the inbox, the task list stored in the session is reused when present, otherwise a new
	 * one is created; otherwise the topic list of this topic's forum is shown.
	 */
	public WOComponent returnPage() {
		
		WOComponent nextPage = null;
				
		if (this.returnToInbox) {
			nextPage = TaskList.getTaskListFromSession(this.session());
			if (nextPage == null) {
				nextPage = this.pageWithName(TaskList.class);
			}
		} else {
			IMDiscussionTopicList discussionTopicListPage = (IMDiscussionTopicList)this.pageWithName("IMDiscussionTopicList");
			discussionTopicListPage.useForum(this.forum);
			nextPage = discussionTopicListPage;
		}
		
		return nextPage;
	}

	/**
	 * Only the exact, case-sensitive name "cancelAction" is handled; anything else returns null.
	 */
	public WOComponent processForm(String action) {
		if (action != null && action.equals("cancelAction")) {
			return this.cancelAction();
		}
		return null;
	}
	
	public WOComponent cancelAction() {
		return this.returnPage();
	}

	/**
	 * Returns null on success so the same page is shown with the new status; a database failure
	 * reverts the editing context and shows an error page that leads back to returnPage.
	 */
	public WOComponent closeTopicAction() {
		WOComponent nextPage = null;
		
		try {
			TopicServices.closeTopic(this.topic, true);			
		} catch (CVDatabaseException e) {
			logger.error(e, e);
			super.defaultEditingContext().revert();			
			nextPage = super.genericErrorPage(this.returnPage());
		}
		
		return nextPage;
	}
	
	public WOComponent openTopicAction() {
		WOComponent nextPage = null;
		
		try {
			TopicServices.openTopic(this.topic, true);
		} catch (CVDatabaseException e) {
			logger.error(e, e);
			super.defaultEditingContext().revert();			
			nextPage = super.genericErrorPage(this.returnPage());
		}
		
		return nextPage;
	}
	
	public WOComponent editTopicAction() {
		
		IMDiscussionTopicEdit nextPage = (IMDiscussionTopicEdit) this.pageWithName("IMDiscussionTopicEdit");
		
		nextPage.useTopic(this.topic, this.forum, this.attachedTask, this.returnToInbox);
		
		return nextPage;
	}
	
	private UserInformation author = null;
	/**
	 * Caches the author after the first lookup by the topic's user ID; a failed lookup leaves it
	 * null, so the next call tries again.
	 */
	private UserInformation fetchAuthor(){
		if (this.author == null) {		
			try {
				this.author = (UserInformation) AbstractEO.objectForID(super.defaultEditingContext(), UserInformation.eoEntityName(), topic.userID());
			} catch (CVDatabaseException e) {
				logger.error(e, e);
			}
		}
		
		return this.author;
	}
	
    /**
     * Bans the author on the topic's discussion board, saves, then writes a security audit entry
     * naming console or web user and the ban end, e.g. " UNTIL " plus the date or " INDEFINITELY"
     * when no end date is set.
     */
    public WOComponent banUserAction() {
        WOComponent nextPage = null;
    
        try {
            
            UserInformation userToBeBanned = this.fetchAuthor();
            
            if (userToBeBanned != null) {
                UserBanServices.banUser(this.topic.discussionBoard(), userToBeBanned);
                
                super.defaultEditingContext().saveChanges();
                
                String userType = userToBeBanned.isAdminUser() ? "CONSOLE" : "WEB";
                
                String banTime = userToBeBanned.banUntilDate() == null ? " INDEFINITELY" : " UNTIL " + userToBeBanned.banUntilDate();
                
                SecurityAuditLog.info( SecurityAuditLog.SecurityAction.USER_BANNED, 
                                        super.activeLocale(), 
                                        super.activeSite(), 
                                        super.activeUser(), 
                                        "USER BANNED " + userType + " USER USERGUID="+ userToBeBanned.guid() + banTime, 
                                        super.clientIpAddress());
            }
        } catch (Exception e) {
            logger.error(e, e);
            super.defaultEditingContext().revert();         
            nextPage = super.genericErrorPage(this.returnPage());
        }
        
        return nextPage;
    }
    
    
    /**
     * A ban with a date still in the future, or with no date at all, counts as active; a ban whose
     * date has passed is removed and saved here as a side effect, so displaying the page can
     * change data.
     */
    public boolean isAuthorBanned() {
        boolean result = false;
        
        UserInformation user = fetchAuthor();
        
        if (user != null && user.isBanned()) {
            
            if ( user.banUntilDate()!= null) {
                //Date was provided. Lets check if still ban or if we can remove it
                if ( user.banUntilDate().after(new NSTimestamp()) ) {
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
    
    
    /**
     * Formats the ban end date with the session locale's date-time format into the localized
     * "until" message; returns null when the author cannot be found or formatting fails.
     */
    public String userBanInfo(){
        String result = null;
        
        try {
            UserInformation author = fetchAuthor();
            
            if (author != null) {
                
                if (author.banUntilDate() != null ) {
                    String format = super.cvSession().activeLocale().dateTimeFormat();                
                    result = String.format(super.getLocalizedResource("IMDISCUSSIONS_USER_BANNED_UNTIL"),DateTimeUtils.formatDate(author.banUntilDate(),format));            
                } else {
                    result = super.getLocalizedResource("IMDISCUSSIONS_USER_BANNED_FOREVER");
                }
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
        return result;
    }
	
	/**
	 * Falls back to the none label when there is no topic or the topic is neither open nor closed.
	 */
	public String topicStatusLabel() {
		
		if (this.topic != null && this.topic.isOpen()) {
			return super.getLocalizedResource("SITE_WIDE_OPEN_LABEL");
		} else if (this.topic != null && this.topic.isClosed()) {
			return super.getLocalizedResource("SITE_WIDE_CLOSED_LABEL");
		} 
		
		return super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
	}
	
	public boolean showCloseOptions() {
		return !this.topic.isAnnouncementType();
	}
	
	
	public String abuseComments = null;

	public boolean showAbuseSection() {
		return this.topic.forum().discussionBoard().allowAbuse();
	}

	/**
	 * Returns 0 when there is no topic or the lookup yields null or an empty array.
	 */
	public int activeAbuseCount() {
		int result = 0;

		if (this.topic != null) {
			NSArray activeAbuses = DBAbuse.activeAbusesForTopic(super.defaultEditingContext(), this.topic, null);
			if (activeAbuses != null && activeAbuses.count() > 0) {
				result = activeAbuses.count();
			}
		}

		return result;
	}
	
	/**
	 * Publishes the topic and recomputes the metrics of its board and forum.
	 */
	public WOComponent publishAction() {
		WOComponent nextPage = null;

		// The publish state is saved and logged before metrics run, so a metrics failure is only
		// logged and does not undo the publish.
		this.topic.publishTopic();		
		defaultEditingContext().saveChanges();
		DBTopicLog.createLogForTopicPublished(this.topic, this.topic.locale(), super.activeUser());

		try {
			// selectedLocale was set to the topic's locale by useTopic, so metrics are recomputed
			// for that locale's board and forum.
			String localeID = this.selectedLocale.guid();

			DiscussionServices.computeMetrics(defaultEditingContext(), this.topic
					.discussionBoard().guid(), this.topic.forum().guid(),
					localeID, "IMDiscussionTopicPreview.publishAction");
		} catch (Exception e) {
			logger.error(e, e);
		}

		return nextPage;
	}

	/**
	 * Un-publishes the topic and recomputes the metrics of its board and forum.
	 */
	public WOComponent unPublishAction() {
		WOComponent nextPage = null;

		// Same order as publishAction: save, log, then metrics, with metrics errors only logged.
		this.topic.unPublishTopic();
		defaultEditingContext().saveChanges();
		DBTopicLog.createLogForTopicUnpublished(this.topic, this.topic.locale(), super.activeUser());

		try {
			String localeID = this.selectedLocale.guid();

			DiscussionServices.computeMetrics(defaultEditingContext(), this.topic
					.discussionBoard().guid(), this.topic.forum().guid(),
					localeID, "IMDiscussionTopicPreview.unPublishAction");
		} catch (Exception e) {
			logger.error(e, e);
		}

		return nextPage;
	}

	public WOComponent abuseListAction() {
		IMDiscussionAbuseList returnPage = (IMDiscussionAbuseList) this
				.pageWithName("IMDiscussionAbuseList");
		
		// Copied before useTopic so the abuse list knows where to return.
		returnPage.returnToInbox = this.returnToInbox; 
		returnPage.useTopic(this.topic);
		
		return returnPage;
	}

	/**
	 * Requires a topic flagged for moderation and a user who is super user, admin, support or site
	 * admin, or who holds the MODERATE_MESSAGES activity.
	 */
	public boolean showTaskOptions() {
		return (this.topic != null && this.topic.needsModeration() && (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || super.activeUser().hasSecuredActivity("MODERATE_MESSAGES")));
	}

	/**
	 * Clears the moderation tasks of the topic, marks it as not moderated and
	 * changes the type of its active abuses.
	 */
	public WOComponent clearModerationTask() {
		WOComponent nextPage = null;

		

		try {
			// Clearing tasks, unflagging the topic and marking each active abuse as cleared all
			// share one saveChanges, so a failure in any step reverts all of them.
			DBForumModerationTask.clearTasksForIMessage(this.topic, super.activeUser());

			this.topic.setModerate(false);
			
			NSArray activeAbuses = DBAbuse.activeAbusesForTopic(super.defaultEditingContext(), this.topic, null);
			if (activeAbuses != null && activeAbuses.count() > 0) {
				Enumeration e = activeAbuses.objectEnumerator();
				while (e.hasMoreElements()) {
					DBAbuse abuse = (DBAbuse) e.nextElement();
					abuse.setType(new Integer(DBAbuse.TYPE_CLEARED));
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
	
	public WOComponent moveTopicAction() {
		
		// setTopic makes the move page work on this single topic, and the topic's locale limits
		// which boards offer target forums.
		IMDiscussionTopicMove nextPage = this.pageWithName(IMDiscussionTopicMove.class);
		nextPage.setSourceForum(this.forum);
		nextPage.setTopic(this.topic);
		nextPage.setLocaleToUse(this.topic.locale());
		nextPage.setAttachedTask(this.attachedTask);
		nextPage.setReturnToInbox(this.returnToInbox);
		
		return nextPage;
	}

	public boolean hasFileAttachment(){
		return this.topic.hasAttachments();
	}
	
	/**
	 * Shows only the first attachment's file name.
	 */
	public String attachedFileName() {
		return ((DBTopicFile)(this.topic.attachments().get(0))).filename();
	}
	
	/**
	 * Task details appear only when a task is attached and the user may act on moderation tasks.
	 */
	public boolean showTaskInfo() {
		return (this.attachedTask != null && this.showTaskOptions());
	}
	
	
	/**
	 * Returns this page so the attached task portlet can come back to it.
	 */
	public WOComponent getAttachedTaskPortletReturnPage(){
		return this;
	}


}
