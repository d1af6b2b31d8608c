/*
 * Moves one or more discussion topics into another forum chosen on this page, optionally leaving a
 * redirect that can expire. The caller supplies the source forum, topic list, locale and return
 * options through setters before showing the page. processForm sends a save through isValid and
 * saveAction. saveAction moves attachments, moves the topics in one editing context, saves, then
 * writes add-topic logs and recomputes topic, forum and board metrics collected during the moves.
 * cancelAction also ends a successful save, returning to the topic preview when a single topic was
 * set, or otherwise to the source forum's topic list.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Task;
import com.renrevia.model.utilities.logs.audit.DiscussionTopicActivityLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.discussion.DiscussionServices;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSTimestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IMDiscussionTopicMove extends AdminBasePage implements INavigationForm {

	public static Logger logger = Logger.getLogger(IMDiscussionTopicMove.class);

	private static final long serialVersionUID = 1L;
	
    private DBForum sourceForum        = null;
    private DBForum selectedForum      = null;
    private DBForum iterationForum     = null;
    private DBTopic topic              = null;
    private Task attachedTask          = null;
    private List<DBTopic> selectedTopics = null;
    private Locale localeToUse;
    private NSTimestamp redirectExpirationDate=null;
    private String redirectExpirationDateErrorMessage=null;
    private boolean returnToInbox = false;
	

    /**
     * Redirect mode flags; saveAction only reads noRedirect, creating a redirect whenever it is
     * false, while expiringRedirect additionally makes isValid demand a future expiration date.
     */
    private boolean noRedirect             = true;
    private boolean permanentRedirect      = false;
    private boolean expiringRedirect       = false;
    
    private boolean forumSelectionError         = false;
                           
	
	public IMDiscussionTopicMove(WOContext aContext) {
		super(aContext);
	}
	
    /**
     * Action names are matched ignoring case, so "saveaction" also saves; a null or unrecognised
     * action returns null.
     */
    public WOComponent processForm(String actionChoice) {
        WOComponent ret = null;
        
        if (actionChoice != null) {
            if (actionChoice.equalsIgnoreCase(SAVE_ACTION)) {
                ret = this.saveAction();
            } else if (actionChoice.equalsIgnoreCase(CANCEL_ACTION)) {
                ret = this.cancelAction();
            }
        }
        
        return ret;
    }
    
    
	/**
	 * Moves the selected topics to the selected forum and recomputes the affected metrics.
	 */
	public WOComponent saveAction() {
		// nextPage stays null when validation or the move fails.
		WOComponent nextPage = null;
				
		if (this.isValid()) {
			// Topics whose attachments were already moved, so they can be moved back to the source
			// forum if the database save does not happen.
			List<DBTopic> attachmentsMoved = new ArrayList<DBTopic>();
			boolean saved = false;
			try {
		
				EOEditingContext ec = super.defaultEditingContext();
				// The maps and set are filled by moveTopic and keyed by ID, so two topics touching
				// the same forum or board in the same locale cause only one recomputation after
				// the save.
				Map<String,DBTopic.EntityInLocale> forumMetricsToUpdate = new HashMap<String,DBTopic.EntityInLocale>();
				Map<String,DBTopic.EntityInLocale> boardMetricsToUpdate = new HashMap<String,DBTopic.EntityInLocale>();
				NSMutableSet<String> topicMetricsToUpdate = new NSMutableSet<String>();
				List<DBTopic> movedTopics = getSelectedTopics();
				for (DBTopic topic : movedTopics) {
					String localizedResource = this.cvSession().getLocalizedResource(topic.locale(), "IMDISCUSSION_TOPIC_MOVED");
					// Each topic is logged as deleted before its move; the matching add log is
					// written only after the save succeeds.
					DiscussionTopicActivityLog.logDeleteTopic(topic);
					if (topic.hasAttachments()) {
						CVFTPHelper.moveDBTopicAttachment(this.cvSession(), topic, this.selectedForum);
						attachmentsMoved.add(topic);
					}
					topic.moveTopic(ec, this.selectedForum, super.activeUser(), !this.noRedirect, this.redirectExpirationDate, forumMetricsToUpdate, boardMetricsToUpdate, topicMetricsToUpdate, localizedResource);
				} 
				ec.saveChanges();
				// Marks the point after which attachments are left in the target forum even if a
				// later metrics step fails.
				saved = true;

				for (DBTopic topic: movedTopics) {
					DiscussionTopicActivityLog.logAddTopic(topic, this.activeUser());
				}
				// Metrics are recomputed only after saveChanges, so they read the moved topics
				// from the database.
				for (String topicID : topicMetricsToUpdate) {
					DiscussionServices.computeMetricsForTopic(ec, topicID, true);
				}
				for (DBTopic.EntityInLocale e: forumMetricsToUpdate.values()) {				
					DiscussionServices.computeMetricsForForum(ec, e.getEntityID(), e.getLocaleID());
				}
				for (DBTopic.EntityInLocale e : boardMetricsToUpdate.values()) {			
					DiscussionServices.computeMetricsForBoard(ec, e.getEntityID(), e.getLocaleID());
				}
     		    nextPage = this.cancelAction();
			} catch (Exception e) {
				// Attachments are moved back only when the failure came before the save; a failure
				// in this rollback is logged and does not stop the revert below.
				if (!saved) {
					try {
						for (DBTopic moved : attachmentsMoved) {
							CVFTPHelper.moveDBTopicAttachment(this.cvSession(), moved, this.sourceForum);
						}
					} catch (Exception ex) {
						logger.error(ex, ex);
					}
				}
				// Discards all unsaved topic changes in the page's editing context.
				super.defaultEditingContext().revert();
				logger.error(e,e);
			}
		}
		
		return nextPage;
	}
	

	
	/**
	 * Clears both error flags first so a corrected resubmit does not keep showing the previous
	 * errors.
	 */
	public boolean isValid() {
		
		redirectExpirationDateError = false;
		forumSelectionError = false;

		if (selectedForum == null) {			
			this.forumSelectionError = true;
		}
		
		// With an expiring redirect, a missing date or one earlier than now fails; any date is
		// accepted when expiringRedirect is false.
		if (expiringRedirect &&  (redirectExpirationDate == null || redirectExpirationDate.before(new NSTimestamp())) ) {
			redirectExpirationDateError = true;
		}
 			
		return !(forumSelectionError || redirectExpirationDateError );
	}
	
	private static final String SAVE_ACTION = "SAVEACTION";
	private static final String CANCEL_ACTION = "CANCELACTION";
	
	public WOComponent cancelAction() {
		WOComponent nextPage = null;
		
		// A single topic set through setTopic returns to its preview; a list set only through
		// setSelectedTopics leaves topic null and returns to the forum's list.
		if (this.getTopic() != null) {
			nextPage = this.pageWithName(IMDiscussionTopicPreview.class);
            ((IMDiscussionTopicPreview) nextPage).useTopic(this.topic, this.getAttachedTask(), this.returnToInbox());
		} else {
		    nextPage = this.topicList();
	    }
		
		return nextPage;
	}
	
	
    private WOComponent topicList() {
        WOComponent nextPage = this.pageWithName(IMDiscussionTopicList.class);
        ((IMDiscussionTopicList) nextPage).useForum(this.sourceForum);
        return nextPage;
    }
	
	public boolean isForumSelectionError() {
		return forumSelectionError;
	}

	public void setForumSelectionError(boolean forumSelectionError) {
		this.forumSelectionError = forumSelectionError;
	}
	
	public void setSourceForum(DBForum forum) {
	   this.sourceForum = forum;
	}
	
	public DBForum getSourceForum() {
	   return this.sourceForum;
	}
	
	
	/**
	 * Lists forums from every board on the source forum's site that has localeToUse, leaving out
	 * the source forum itself by reference comparison; requires sourceForum to be set.
	 */
	public NSArray targetForumList() {
		NSMutableArray targets = new NSMutableArray();
		
        Site site = sourceForum.discussionBoard().site();
		
		NSArray discussionBoards = site.discussionBoards();
		
		for(Object obj : discussionBoards) {
			DiscussionBoard db = (DiscussionBoard)obj;
			if(db.hasLocale(localeToUse)) {
				NSArray forums = db.forums();
				for(Object boardForum : forums) {
					DBForum boardForumInLoop = (DBForum)boardForum;
					if(boardForumInLoop!= sourceForum) {
						targets.add(boardForumInLoop);
					}
				}	
			}
		}
				
		return targets;
	}

	/**
	 * Labels the forum currently held in iterationForum as board name, colon, forum name in the
	 * active locale, e.g. board "Help" and forum "Billing" give "Help: Billing".
	 */
	public String getForumName() {
	
		DBForum forum = this.getIterationForum();
		DiscussionBoard db = forum.discussionBoard();		
		Locale loc = this.activeLocale();
		return db.name(loc) + ": " +forum.name(loc);
	}

	
	public void setSelectedForum(DBForum forum) {
		this.selectedForum=forum;
	}
	
	public DBForum getSelectedForum() {
		return this.selectedForum;
	}
	
	public String selectForumString() {
		return this.cvSession().getLocalizedResource("IMDISCUSSIONTOPICMOVE_SELECT_FORUM");
	}
	
	/**
	 * A future date keeps and returns whatever message was stored before, possibly null.
	 */
	public String getRedirectExpirationDateErrorMessage() {

		if (redirectExpirationDate == null ) {
			redirectExpirationDateErrorMessage = this.cvSession().getLocalizedResource("IMDISCUSSIONTOPICMOVE_EXPIRATIONDATE_ERROR_MESSAGE");
		} else if (redirectExpirationDate.before(new NSTimestamp()) ) {
			redirectExpirationDateErrorMessage = this.cvSession().getLocalizedResource("NOTIFICATION_DATE_ERROR_PAST");
		}
		
		return redirectExpirationDateErrorMessage;		
	}

	public void setRedirectExpirationDateErrorMessage(String redirectExpirationDateErrorMessage) {
		this.redirectExpirationDateErrorMessage = redirectExpirationDateErrorMessage;
	}


	public boolean isNoRedirect() {
		return noRedirect;
	}

	public void setNoRedirect(boolean noRedirect) {
		this.noRedirect = noRedirect;
	}

	public boolean isPermanentRedirect() {
		return permanentRedirect;
	}

	public void setPermanentRedirect(boolean permanentRedirect) {
		this.permanentRedirect = permanentRedirect;
	}

	public boolean isExpiringRedirect() {
		return expiringRedirect;
	}

	public void setExpiringRedirect(boolean expiringRedirect) {
		this.expiringRedirect = expiringRedirect;
	}

	public void setIterationForum(DBForum iterationForum) {
		this.iterationForum = iterationForum;
	}

	public DBForum getIterationForum() {
		return iterationForum;
	}

	public DBTopic getTopic() {
		return topic;
	}

	/**
	 * Replaces selectedTopics with a one-element list, so a later setSelectedTopics call overrides
	 * it and an earlier one is discarded.
	 */
	public void setTopic(DBTopic topic) {
		this.selectedTopics = new ArrayList<DBTopic>();
		this.selectedTopics.add(topic);
		this.topic = topic;
	}

	public Task getAttachedTask() {
		return attachedTask;
	}

	public void setAttachedTask(Task attachedTask) {
		this.attachedTask = attachedTask;
	}

	public boolean returnToInbox() {
		return returnToInbox;
	}

	public void setReturnToInbox(boolean returnToInbox) {
		this.returnToInbox = returnToInbox;
	}

	public void setSelectedTopics(List<DBTopic> selectedTopics) {
		this.selectedTopics = selectedTopics;
	}

	public List<DBTopic> getSelectedTopics() {
		return selectedTopics;
	}

	public void setRedirectExpirationDate(NSTimestamp redirectExpirationDate) {
		this.redirectExpirationDate = redirectExpirationDate;
	}

	public NSTimestamp getRedirectExpirationDate() {
		return redirectExpirationDate;
	}
	
	public boolean isRedirectExpirationDateError() {
		return redirectExpirationDateError;
	}
	
	/**
	 * Set by isValid and read by the page through isRedirectExpirationDateError.
	 */
	public boolean redirectExpirationDateError = false;

	public void setLocaleToUse(Locale localeToUse) {
		this.localeToUse = localeToUse;
	}

	public Locale getLocaleToUse() {
		return localeToUse;
	}

}
