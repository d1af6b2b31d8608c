/*
 * Lists the topics of one discussion forum for a chosen locale and filter, shows per-row icons,
 * reply counts and last-post dates, and lets the user add, edit, view, move or delete topics. A
 * caller must pass the forum to useForum before the page renders. That method settles the locale
 * from the session or the board's locales and fills the display group through the lazily cached
 * topics(). Locale and filter choices are stored in the session, and each change action clears the
 * cached topic array before reloading. Checked rows collect in _selectedObjects; processForm
 * routes to confirmDeletion or moveTopic, both gated by isValid, and deleteAction removes, logs
 * and deletes the selection, then saves once.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DBTopicLog;
import com.renrevia.model.Locale;
import com.renrevia.model.utilities.logs.audit.DiscussionTopicActivityLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

/**
 * Implements IDeletableContentContainer so that confirmDeletion can hand this page itself to the
 * delete confirmation page.
 */
public class IMDiscussionTopicList extends AdminHoverListPage implements
        INavigationForm, IDeletableContentContainer {

    /**
     * Set by useForum; most methods dereference it without a null check, so it must be set before
     * rendering.
     */
    public DBForum forum = null;

    /**
     * Current row of the topic repetition; the per-row methods such as topicImageName,
     * repliesValue and publishImage read it.
     */
    public DBTopic topic = null;

    /**
     * Cached result of topics(); setting it to null forces a fresh query on the next call.
     */
    private NSArray _topics = null;

    private NSArray _locales = null;

    /**
     * Locale whose topics are listed; changeLocaleAction saves it in the session so later pages
     * start from it.
     */
    public Locale selectedLocale = null;

    /**
     * Current item of the locale repetition, read by localeTopicCount.
     */
    public Locale locale = null;

    public NSMutableArray _selectedObjects = new NSMutableArray();

    /**
     * isValid calls equals on this, so it must be set first; confirmDeletion and moveTopic set it
     * before validating.
     */
    public String actionChoice = null;

    public boolean pageError = false;

    public boolean selectionError = false;

    public boolean moveRedirectError = false;
    
    /**
     * Per-instance memo for row labels, keyed by Locale objects for topic counts and by "REPLIES_"
     * or "LASTPOST_" plus a topic guid; it is never cleared, so values stay fixed for the life of
     * this page instance.
     */
    private NSMutableDictionary cacheDict = new NSMutableDictionary();

    public final static String CACHE_LOCALE_KEY = "IMDISCUSSION_TOPIC_LOCALE";

    public final static String CACHE_FILTER_KEY = "IMDISCUSSION_TOPIC_FILTER";

    /**
     * Icons for closed topics are derived from these names by inserting "_lock" before the size
     * suffix.
     */
    public final static String TYPE_NORMAL_IMAGE = "message_16x16.gif";

    public final static String TYPE_QUESTION_ANSWERED_IMAGE = "message_question_red_16x16.gif";
    
    public final static String TYPE_QUESTION_SOLVED_IMAGE = "message_ok_16x16.gif";
    
    public final static String TYPE_QUESTION_HELPFUL_IMAGE = "message_question_yellow_16x16.gif";
    
    public final static String TYPE_ANNOUNCEMENT_IMAGE = "message_information_16x16.gif";
    
    public final static String FILTER_NONE = "FILTER_NONE";
    
    public final static String FILTER_MODERATE = "FILTER_MODERATE";
    
    public final static String MODERATION_IMG = "warning_yellow.gif";
    
    public final static String PUBLISHED_IMG = "green.gif";
    
    public final static String NOT_PUBLISHED_IMG = "red.gif";
    
    /**
     * Current item of the filter repetition, read by filterName.
     */
    public String nextFilter = null;
    
    public String selectedFilter = null;
    
    private NSMutableArray _filters = null;

    /**
     * Restores the filter saved in the session, falling back to FILTER_NONE; the locale is
     * resolved later, in useForum, because it needs the forum.
     */
    public IMDiscussionTopicList(WOContext context) {
        super(context);
        initializeDisplayGroups(DBTopic.eoEntityName());
        
        if (super.cvSession().objectForKey(CACHE_FILTER_KEY) == null) {
            selectedFilter = FILTER_NONE;
        } else {
            selectedFilter = (String)super.cvSession().objectForKey(CACHE_FILTER_KEY);
        }
    }

    /**
     * Built once, with FILTER_NONE listed before FILTER_MODERATE.
     */
    public NSMutableArray filters() {
        if (_filters == null) {
            _filters = new NSMutableArray();
            
            _filters.addObject(FILTER_NONE);
            _filters.addObject(FILTER_MODERATE);            
        }
        
        return _filters;
    }
    
    /**
     * Builds the resource key from the filter value, e.g. FILTER_MODERATE looks up
     * "IMDISCUSSIONTOPIC_FILTER_MODERATE".
     */
    public String filterName() {
        return super.getLocalizedResource("IMDISCUSSIONTOPIC_" + nextFilter);
    }
    
    public String sectionTitle() {
        return super.sectionHeadingTitleWithCount(
                "IMDISCUSSIONTOPICLIST_SECTION_LABEL",
                dataDisplayGroup.allObjects());
    }

    /**
     * Picks the locale in this order: a valid session value, then the active locale if the board
     * offers it, then the board's first sorted locale. For example, with no session value, board
     * locales [en, fr] and active locale de, it picks en. If the board has no locales, a session
     * value is kept as is, even if stale.
     */
    public void useForum(DBForum forum) {
        this.forum = forum;
        
        if (super.cvSession().objectForKey(IMDiscussionTopicList.CACHE_LOCALE_KEY) == null) {            
            if (locales() == null || locales().count() == 0) {
                selectedLocale = super.activeLocale();
            } else if (locales().containsObject(super.activeLocale())) {
                selectedLocale = super.activeLocale();
            } else {
                selectedLocale = (Locale) locales().objectAtIndex(0);
            }
        } else {
            selectedLocale = (Locale)super.cvSession().objectForKey(CACHE_LOCALE_KEY);
            if (locales() != null && locales().count() > 0) {
                if (!locales().containsObject(selectedLocale)) {
                    if (locales().containsObject(super.activeLocale())) {
                        selectedLocale = super.activeLocale();
                    } else {
                        selectedLocale = (Locale) locales().objectAtIndex(0);
                    }
                }
            }
        }
        
        // The reload must follow locale resolution, because topics() queries with selectedLocale.
        initializeDisplayGroups(DBTopic.eoEntityName());
        dataDisplayGroup.setObjectArray(topics());
    }

    /**
     * Among question topics, answered is checked before helpful and helpful before solved; a
     * question with none of these, or a topic of no known type, gets null. A closed announcement
     * yields "message_information_lock_16x16.gif".
     */
    public String topicImageName() {
        String imageName = null;
        
        if (topic.isNormalType()) {
            imageName = TYPE_NORMAL_IMAGE;
        } else if (topic.isQuestionType()) {
            if (topic.isAnswered()) {
                imageName = TYPE_QUESTION_ANSWERED_IMAGE;
            } else if (topic.isHelpful()) {
                imageName = TYPE_QUESTION_HELPFUL_IMAGE;
            } else if (topic.isSolved()) {
                imageName = TYPE_QUESTION_SOLVED_IMAGE;
            }
        } else if (topic.isAnnouncementType()) {         
            imageName = TYPE_ANNOUNCEMENT_IMAGE;
        }
        
        if (topic.isClosed() && imageName != null) {
            imageName = imageName.replace("_16x16.gif", "_lock_16x16.gif");
        }
        
        return imageName;
    }

    public String forumName() {
        return forum.name(super.activeLocale());
    }

    /**
     * Falls back to the localized "none" label when the forum has no category.
     */
    public String categoryName() {
        if (forum.category() != null) {
            return forum.category().name(super.activeLocale());
        }
        return super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
    }

    /**
     * Privileged roles always pass; other users pass only when selectedLocale is among the board
     * locales they also hold, as computed by availableLocales.
     */
    public boolean localePermissions() {
        boolean result = false;

        if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
            result = true;
        } else {
            result = availableLocales() != null && availableLocales().containsObject(selectedLocale);
        }

        return result;
    }

    public boolean canMoveTopic() {
        return localePermissions() && super.canMoveMessageBoardTopics();
    }

    public boolean canDeleteTopic() {
        return localePermissions() && super.canDeleteMessageBoardMessages();
    }

    /**
     * Unlike move and delete, this ignores selectedLocale and only needs at least one shared
     * locale plus modify permission.
     */
    public boolean canAddTopic() {
        return availableLocales() != null && availableLocales().count() > 0 && super.canModifyMessageBoardMessages();
    }

    /**
     * Announcements have no message list, so the view-messages link is hidden for them.
     */
    public boolean canViewMessages() {
        return !topic.isAnnouncementType();
    }

    /**
     * Produces the locale description followed directly by the count in parentheses, e.g. three
     * topics give the description then "(3)". The cache makes this one query per locale per page
     * instance.
     */
    public String localeTopicCount() {
        String result = (String)cacheDict.objectForKey(locale);
        
        if (result == null) {
            int localizedCount = DBTopic.topicCountForForumAndLocale(super.defaultEditingContext(), forum, locale);
            StringBuffer sb = new StringBuffer();
            sb.append(locale.localeDesc()).append("(").append(localizedCount).append(")");
            result = sb.toString();
            cacheDict.setObjectForKey(result, locale);
        }
        
        return result;
    }

    /**
     * Counts are cached per topic guid, so repeated bindings in one render query only once.
     */
    public String repliesValue() {
        String result = (String) cacheDict.objectForKey("REPLIES_" + topic.guid());

        if (result == null) {
            int count = 0;

            count = topic.messageCountForTopic();

            result = String.valueOf(count);
            cacheDict.setObjectForKey(result, "REPLIES_" + topic.guid());
        }

        return result;
    }

    /**
     * A null date formats to an empty string, which is cached. If the lookup throws, nothing is
     * cached and null is returned, so the next call retries.
     */
    public String lastPostValue() {
        String result = (String) cacheDict.objectForKey("LASTPOST_" + topic.guid());

        if (result == null) {

            try {
                NSTimestamp lastPostResult = topic.lastPostDateForTopic();
                result = DateTimeUtils.formatDate(lastPostResult, super.activeLocale().dateTimeFormat());
                if (result == null) {
                    result = "";
                }
                cacheDict.setObjectForKey(result, "LASTPOST_" + topic.guid());
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        
        return result;
    }

    /**
     * Only FILTER_MODERATE, trimmed and compared without case, selects the moderation query, which
     * is given null orderings; any other value, including null, lists all topics.
     */
    public NSArray topics() {
        if (_topics == null) {
            if (selectedFilter == null || !selectedFilter.trim().equalsIgnoreCase(FILTER_MODERATE)) {
                _topics = DBTopic.topicsForForumAndLocale(super.defaultEditingContext(), forum, selectedLocale);
            } else {
                _topics = DBTopic.topicsForForumAndModerationAndLocaleAndOrderings(super.defaultEditingContext(), forum, selectedLocale, null);
            }
        }
        return _topics;
    }

    /**
     * Returns null when the board has no locale list; callers check for this.
     */
    public NSArray locales() {
        if (_locales == null) {
            _locales = forum.discussionBoard().locales();

            if (_locales != null) {
                _locales = Locale.sortLocaleArray(_locales);
            }
        }

        return _locales;
    }

    private NSArray _availableLocales = null;

    /**
     * Intersects the board's locales with the user's, then sorts the result. For example, board
     * [en, fr, de] and user [fr, es] give [fr]. If the user has no locales or the intersection
     * throws, the board's unsorted list is kept instead.
     */
    public NSArray availableLocales() {
        if (_availableLocales == null) {
            _availableLocales = forum.discussionBoard().locales();
            NSSet resultingSet = null;
            NSMutableSet discussionSet = null;
            NSMutableSet userSet = null;

            try {
                if (_availableLocales != null && super.activeUserLocales() != null) {
                    discussionSet = new NSMutableSet(_availableLocales);
                    userSet = new NSMutableSet(super.activeUserLocales());

                    resultingSet = discussionSet.setByIntersectingSet(userSet);
                }
            } catch (Exception e) {
                logger.error(e, e);
            }

            // An empty intersection still yields an empty array here, which makes canAddTopic
            // false.
            if (resultingSet != null && resultingSet.allObjects() != null) {
                _availableLocales = Locale.sortLocaleArray(resultingSet.allObjects());
            }

        }
        return _availableLocales;
    }


    /**
     * Opens the edit page with no topic, so it works as a create form for this forum.
     */
    public WOComponent addTopicAction() {
        IMDiscussionTopicEdit nextPage = (IMDiscussionTopicEdit) pageWithName(IMDiscussionTopicEdit.class.getSimpleName());
        nextPage.useTopic(null, forum, null, false);
        return nextPage;
    }

    /**
     * Follows only one level of redirection; a topic that is not redirected is returned unchanged.
     */
    public DBTopic getRedirectedTopic(DBTopic topic) {
        // Get ourselves a redirected topic if one exists
        if (topic.redirectedTopic() != null) {
            topic = topic.redirectedTopic();
        }
        
        return topic;
    }
    
    /**
     * Edit and view both act on the redirect target, not the redirected stub that the row shows.
     */
    public WOComponent editTopicAction() {
        IMDiscussionTopicPreview nextPage = (IMDiscussionTopicPreview) pageWithName(IMDiscussionTopicPreview.class.getSimpleName());

        DBTopic topic = this.getRedirectedTopic(this.topic);
        
        nextPage.useTopic(topic, null, false);
        return nextPage;
    }

    public WOComponent viewMessagesAction() {
        IMDiscussionMessageList nextPage = (IMDiscussionMessageList) pageWithName(IMDiscussionMessageList.class.getSimpleName());

        // Get ourselves a redirected topic if one exists
        DBTopic topic = this.getRedirectedTopic(this.topic);
            
        nextPage.useTopic(topic);
        return nextPage;
    }


    /**
     * Returns to the forum list of the same board and category.
     */
    public WOComponent returnPage() {
        IMDiscussionForumList nextPage = (IMDiscussionForumList) pageWithName(IMDiscussionForumList.class.getSimpleName());
        nextPage.useDiscussion(forum.discussionBoard(), forum.category());
        return nextPage;
    }

    /**
     * All three flags are reset first so errors from an earlier submit do not linger. For example,
     * moving two topics where one is redirected sets moveRedirectError and returns false. Deletion
     * checks only that something is selected.
     */
    public boolean isValid() {
        pageError = false;
        selectionError = false;
        moveRedirectError = false;

        selectionError = _selectedObjects == null || _selectedObjects.count() == 0;

        if (!selectionError && actionChoice.equals("moveTopic")) {
            for (DBTopic topic : (NSArray<DBTopic>) _selectedObjects) {
                if (topic.redirectedTopic() != null) {
                    moveRedirectError = true;
                }
            }
        }

        pageError = selectionError || moveRedirectError;

        return !pageError;
    }


    /**
     * Returns null when validation fails, which re-renders this page with the error flags set; a
     * failure while building the confirmation page is logged and also yields null.
     */
    public WOComponent confirmDeletion() { 
        actionChoice = "confirmDeletion";

        DeleteConfirmationPage nextPage = null;

        if (isValid()) {
            try {
                nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
                nextPage.useDeletableContentPage(this);
                nextPage.useDeleteConfirmationMessage(confirmDeletionMessage(_selectedObjects.count()));
            } catch (Throwable e) {
                ExceptionLogWriter.logException(e, "IMDiscussionList.confirmDeletion()");
            }
        }

        return nextPage;
    }

    /**
     * A count of exactly one selects the singular label; zero and any larger count use the plural.
     */
    private String confirmDeletionMessage(int count) {
        StringBuffer sb = new StringBuffer();
        String recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL");

        if (count == 1) {
            recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
        }

        sb.append(super.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE")).append(" ").append(count).append(" ").append(recordsLabel).append(". ").append(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));

        return sb.toString();
    }

    /**
     * Walks the selection from the last index down. Each topic's attachments are removed and the
     * deletion logged before the topic itself is deleted. Child message ids are collected before
     * prepareForDeletion so the messages can still be queried.
     */
    public WOComponent deleteAction() {
        WOComponent nextPage = null;
        EOEditingContext ec = super.defaultEditingContext();

        try {
            // Holds one dictionary per child message; equal dictionaries collapse in the set.
            NSMutableSet<NSMutableDictionary> messageDeleteIDs = new NSMutableSet<NSMutableDictionary>();
            int i = _selectedObjects.count();
            DBTopic dbTopic = null;
            while (i > 0) {
                dbTopic = (DBTopic) _selectedObjects.objectAtIndex(--i);
                CVFTPHelper.removeDBTopicAttachments(cvSession(), dbTopic);
                DiscussionTopicActivityLog.logDeleteTopic(dbTopic);
                DBTopicLog.createLogForTopicDeleted(dbTopic.guid(), forum,
                        selectedLocale, super.activeUser());
                addChildIdsForDeletedRecords(dbTopic, messageDeleteIDs);
                dbTopic.prepareForDeletion();
                ec.deleteObject(dbTopic);
            }

            // A single save covers all selected topics; message deletion logs are written only
            // after it succeeds.
            ec.saveChanges();
            if (messageDeleteIDs != null && messageDeleteIDs.count() > 0) {
                for (Enumeration e = messageDeleteIDs.objectEnumerator(); e.hasMoreElements();) {
                    NSMutableDictionary<String, String> messageStructure = (NSMutableDictionary<String, String>) e.nextElement();
                    String guid = messageStructure.objectForKey("MESSAGEID");
                    String topicguid = messageStructure.objectForKey("TOPICID");
                    DBTopicLog.createLogForMessageDeleted(guid, forum.guid(), topicguid, selectedLocale,
                            super.activeUser());
                }
            }

            // A fresh instance is needed so the topics and counts are queried again without the
            // deleted rows, and it keeps the current batch index so the user stays on the same
            // page of results.
            IMDiscussionTopicList pageToUse = (IMDiscussionTopicList) pageWithName(IMDiscussionTopicList.class.getSimpleName());
            pageToUse.useForum(forum);

            pageToUse.dataDisplayGroup.setCurrentBatchIndex(dataDisplayGroup.currentBatchIndex());

            nextPage = pageToUse;

        } catch (Exception e) {
            // Reverting discards every pending deletion in the editing context before the generic
            // error page is shown.
            ec.revert();
            super.logException(e, "");

            nextPage = super.genericErrorPage(returnPage(), "IMDISCUSSIONTOPICLIST_RETURN_LINK");

        }

        return nextPage;
    }

    /**
     * Records each message's guid with its topic guid under "MESSAGEID" and "TOPICID", the keys
     * deleteAction reads back.
     */
    private void addChildIdsForDeletedRecords(DBTopic dbTopic, NSMutableSet set) {
        if (dbTopic != null) {
            NSArray<DBMessage> childrenToDelete = DBMessage.messagesForTopic(super.defaultEditingContext(), dbTopic, null);
            if (childrenToDelete != null) {
                for (Enumeration e = childrenToDelete.objectEnumerator(); e.hasMoreElements();) {
                    DBMessage theMessage = (DBMessage) e.nextElement();
                    NSMutableDictionary messageStructure = new NSMutableDictionary();
                    messageStructure.setObjectForKey(theMessage.guid(), "MESSAGEID");
                    messageStructure.setObjectForKey(dbTopic.guid(), "TOPICID");
                    set.addObject(messageStructure);
                }
            }
        }
    }


    /**
     * Checkbox setter for the current row; it adds or removes the topic only when needed, so the
     * selection never holds duplicates.
     */
    public void setItemChecked(boolean newItemChecked) {
        if (newItemChecked == true) {
            if (!_selectedObjects.containsObject(topic)) {
                _selectedObjects.addObject(topic);
            }
        } else {
            if (_selectedObjects.containsObject(topic)) {
                _selectedObjects.removeObject(topic);
            }
        }
    }

    public boolean itemChecked() {
        return (_selectedObjects.containsObject(topic));
    }

    /**
     * Returning null re-renders this page with the topics for the new locale.
     */
    public WOComponent changeLocaleAction() {
        _topics = null;
        super.cvSession().setObjectForKey(selectedLocale, CACHE_LOCALE_KEY);
        dataDisplayGroup.setObjectArray(topics());
        return null;
    }
    
    /**
     * Same flow as changeLocaleAction, but stores the filter value in the session.
     */
    public WOComponent changeFilterAction() {
        _topics = null;
        super.cvSession().setObjectForKey(selectedFilter, CACHE_FILTER_KEY);
        dataDisplayGroup.setObjectArray(topics());
        return null;
    }

    /**
     * Passes the selection array itself to the move page, together with the source forum and the
     * current locale.
     */
    public WOComponent moveTopic() {
        actionChoice = "moveTopic";

        WOComponent nextPage = null;

        if (isValid()) {
            nextPage = pageWithName(IMDiscussionTopicMove.class);
            ((IMDiscussionTopicMove) nextPage).setSourceForum(forum);
            ((IMDiscussionTopicMove) nextPage).setSelectedTopics(_selectedObjects);
            ((IMDiscussionTopicMove) nextPage).setLocaleToUse(selectedLocale);
        }

        return nextPage;
    }


    /**
     * Dispatches on the submitted choice; any other value, or null, re-renders this page.
     */
    public WOComponent processForm(String actionChoice) {
        this.actionChoice = actionChoice;

        if (actionChoice != null) {
            if (actionChoice.equals("confirmDeletion")) {
                return confirmDeletion();
            } else if (actionChoice.equals("moveTopic")) {
                return moveTopic();
            }
        }

        return null;
    }

    public String moderationImage() {
        return MODERATION_IMG;
    }

    public String publishImageName()            { return PUBLISHED_IMG;}
    public String notPublishImageName()            { return NOT_PUBLISHED_IMG;}


    /**
     * Picks the green or red indicator from the current row's published state.
     */
    public String publishImage() {
        if (topic.isPublished()) {
            return PUBLISHED_IMG;
        }

        return NOT_PUBLISHED_IMG;
    }
}
