/*
 * Shows a single task read-only: its name with tokens expanded, its localized type and status, the
 * assignee and last modifier, and the content, recommendation or forum item it concerns. Several
 * getters dereference task without a check, so task must be set before they run. Most getters test
 * the task's runtime subclass with instanceof and return null or an empty string for task kinds
 * they do not apply to. contentText, board and forum cache their first non-null answer in fields.
 * content() also stores its result in contentRecord, which contentText reuses. Forum moderation
 * details come from the task's topic when there is one and from its message otherwise.
 */
package com.renrevia.admin.tasks;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.Content;
import com.renrevia.model.ContentExpirationTask;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.ContentRecommendationTask;
import com.renrevia.model.ContentTask;
import com.renrevia.model.ContentText;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBForumModerationTask;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Locale;
import com.renrevia.model.Tag;
import com.renrevia.model.Task;
import com.renrevia.model.TranslationTask;
import com.renrevia.model.WorkflowChangedTask;
import com.renrevia.model.WorkflowExpirationTask;
import com.renrevia.model.WorkflowTask;
import com.renrevia.services.application.TokenScanner;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

public class TaskDisplay extends AdminBasePage {

    public Task task = null;
    public Content contentRecord = null;
    /**
     * Cached latest content text; while it is null, each call to contentText tries the lookup
     * again.
     */
    private ContentText contentTextRecord = null;

    /**
     * Creates a new instance of TaskDisplay
     */
    public TaskDisplay(WOContext context) {
        super(context);
    }

    public String getTaskName() {
        TokenScanner tokenScanner = getTokenScanner();
        // The raw task name may contain tokens, which the page's TokenScanner expands before
        // display.
        return tokenScanner.scanForTokens(task.taskName());
    }

    /**
     * Gets the localized task type
     *
     * @return String
     */
    public String getTaskType() {
        // The task's getName value serves as the localization key.
        return getLocalizedResource(task.getName());
    }

    /**
     * Gets the localized task status
     *
     * @return String
     */
    public String getTaskStatus() {
        return getLocalizedResource(task.getStatusString());
    }

    /**
     * Gets the task status css class
     *
     * @return String
     */
    public String getStatusClass() {
        // The status strings at indexes 3 and 4 of Task.STATUS, compared ignoring case, get the
        // "inactiveTask" class; any other status, or none, gets "normal".
        String result = "normal";
        String status = task.getStatusString();
        if (status != null && (status.equalsIgnoreCase(Task.STATUS[4]) || status.equalsIgnoreCase(Task.STATUS[3]))) {
            result = "inactiveTask";
        }
        return result;
    }

    public boolean isContentRelated() {
        return (task != null) && (task instanceof ContentTask);
    }

    public boolean isWorkflowTask() {
        // Three task classes count as workflow tasks.
        return (task != null) && ((task instanceof WorkflowTask) || (task instanceof WorkflowChangedTask) || (task instanceof WorkflowExpirationTask));
    }

    public boolean isContentAboutToExpireTask() {
        return (task != null) && (task instanceof ContentExpirationTask);
    }

    public boolean isContentRecommendationTask() {
        return (task != null) && (task instanceof ContentRecommendationTask);
    }

    public boolean isTranslationTask() {
        return (task != null) && (task instanceof TranslationTask);
    }

    public boolean isForumModerationTask() {
        return (task != null) && (task instanceof DBForumModerationTask);
    }

    /**
     * Gets the userAssigned for this task
     *
     * @return String userAssigned
     */
    public String userAssigned() {
        // Falls back to the localized "none" label when there is no status or no assignee name.
        String ret = "";
        if (task.taskStatus() != null && task.taskStatus().userAssignedName() != null) {
            ret = task.taskStatus().userAssignedName();
        } else {
            ret = super.getLocalizedResource("SITEWIDE_NONE_LABEL");
        }
        return ret;
    }

    /**
     * Gets the userModify for this task
     *
     * @return String user that modified this task
     */
    public String userModify() {
        String ret = "";
        if (task.taskStatus() != null && task.taskStatus().userModifiedName() != null) {
            ret = task.taskStatus().userModifiedName();
        } else {
            ret = super.getLocalizedResource("SITEWIDE_NONE_LABEL");
        }
        return ret;
    }

    /**
     * Puts related content as the {@link Content} variable
     *
     * @return Content
     */
    public Content content() {
        // For other task kinds the current contentRecord value is returned unchanged.
        if (isContentRelated()) {
            contentRecord = ((ContentTask) task).content();
        }
        return contentRecord;
    }

    public String channelName() {
        // Content tasks read the channel of their content, and recommendation tasks read the
        // recommendation's channel. Any other task kind, or a missing content or recommendation,
        // gives null.
        String result = null;
        if (isContentRelated()) {
            if (((ContentTask) task).content() != null) {
                result = ((ContentTask) task).content().contentChannel().name(super.activeLocale());
            }
        } else if (isContentRecommendationTask()) {
            if (((ContentRecommendationTask) task).recommendation() != null
                    && ((ContentRecommendationTask) task).recommendation().contentChannel() != null) {
                result = ((ContentRecommendationTask) task).recommendation().contentChannel().name(super.activeLocale());
            }
        }
        return result;
    }

    /**
     * Gets the related Content item's latest contentText
     *
     * @return ContentText
     */
    public ContentText contentText() {
        if (contentTextRecord == null) {
            //We set the contentText for this task
            if (isContentRelated()) {
                try {
                    contentRecord = this.content();
                    if (contentRecord != null) {
                        // Uses the task's own locale, not the active locale that the display names
                        // use.
                        contentTextRecord = contentRecord.latestContentTextForLocale(task.locale());
                    }
                } catch (CVDatabaseException e) {
                    super.logException(e);
                }
            }
        }
        return contentTextRecord;
    }

    public String getCategories() {
        String categories = "";
        NSArray categoryArray = null;

        try {
            // Content tasks take the categories of the latest text in the content's own locale,
            // except for task type 11. Recommendation tasks use their tags, and forum moderation
            // tasks use the forum's category as a one-item list.
            if (task instanceof ContentTask && !this.noCategoryTaskType()) {
                if (((ContentTask) task).content() != null) {
                    Locale locale = ((ContentTask) task).content().locale();
                    categoryArray = ((ContentTask) task).content().latestContentTextForLocale(locale).categories();
                }
            } else if (task instanceof ContentRecommendationTask) {
                categoryArray = ((ContentRecommendationTask) task).recommendation().tags();
            } else if (task instanceof DBForumModerationTask) {
                Tag cat = ((DBForumModerationTask) task).forum().category();
                if (cat != null) {
                    categoryArray = new NSArray(cat);
                }
            }
        } catch (CVDatabaseException e) {
            // A database error is logged and leaves the result empty.
            logger.error(e, e);
        }

        // Names are joined with ", " and no trailing separator. Tags A, B and C give "A, B, C"; no
        // categories give an empty string.
        if (categoryArray != null) {
            for (int i = 0; i < categoryArray.count(); i++) {
                categories += ((Tag) categoryArray.objectAtIndex(i)).displayName(super.activeLocale());
                if (i < categoryArray.count() - 1) {
                    categories += ", ";
                }
            }
        }
        return categories;
    }

    // tasks of type 11 show no categories
    private boolean noCategoryTaskType() {
        boolean result = false;
        // A null task or null type returns false.
        if (task != null && task.taskType() != null && task.taskType().intValue() == 11) {
            result = true;
        }
        return result;
    }

    /**
     * Gets the related Content item's workFlow Step Name
     *
     * @return String
     */
    public String workflowStepName() {
        String result = null;
        // Checked in order: the workflow step name; otherwise the published label if the text is
        // published; otherwise the ready-to-publish label when the minor version is 0; otherwise
        // null.
        if (this.contentText() != null) {
            if (this.contentText().workflowStep() != null) {
                result = this.contentText().workflowStep().name(super.activeLocale());
            } else if (this.contentText().isPublished()) {
                result = this.getLocalizedResource("SITE_WIDE_PUBLISHED_LABEL");
            } else if (this.contentText().minorVersion() != null && this.contentText().minorVersion().intValue() == 0) {
                result = this.getLocalizedResource("TASKDISPLAY_READYTOBEPUBLISHED");
            }
        }
        return result;
    }

    /**
     * Gets the Content Recommendation from this task
     *
     * @return ContentRecommendation
     */
    public ContentRecommendation recommendation() {
        ContentRecommendation val = null;
        if (isContentRecommendationTask()) {
            val = ((ContentRecommendationTask) task).recommendation();
        }
        return val;
    }
    /**
     * Caches for board() and forum(); each is looked up again until the lookup returns a value.
     */
    private DiscussionBoard _board = null;
    private DBForum _forum = null;

    public DiscussionBoard board() {
        if ((_board == null) && this.isForumModerationTask()) {
            DBForumModerationTask taskTouse = (DBForumModerationTask) task;
            // When both are present, the topic takes precedence over the message.
            if (taskTouse.topic() != null) {
                _board = taskTouse.topic().discussionBoard();
            } else if (taskTouse.message() != null) {
                _board = taskTouse.message().discussionBoard();
            }
        }
        return _board;
    }

    public DBForum forum() {
        if ((_forum == null) && this.isForumModerationTask()) {
            DBForumModerationTask taskTouse = (DBForumModerationTask) task;
            if (taskTouse.topic() != null) {
                _forum = taskTouse.topic().forum();
            } else if (taskTouse.message() != null) {
                // A message's forum is reached through its topic.
                _forum = taskTouse.message().topic().forum();
            }
        }
        return _forum;
    }

    public String discussionBoardName() {
        String result = "";
        if (this.isForumModerationTask()) {
            DiscussionBoard board = this.board();
            if (board != null) {
                result = board.name(super.activeLocale());
            }
        }
        return result;
    }

    public String forumName() {
        String result = "";
        if (this.isForumModerationTask()) {
            DBForum forum = this.forum();
            if (forum != null) {
                result = forum.name(super.activeLocale());
            }
        }
        return result;
    }

    public String forumCategoryName() {
        String result = "";
        // For forum moderation tasks, a missing forum or category gives the localized "none"
        // label; for any other task the result is an empty string.
        if (this.isForumModerationTask()) {
            DBForum forum = this.forum();
            if (forum != null && forum.category() != null) {
                result = forum.category().name(super.activeLocale());
            } else {
                result = super.getLocalizedResource("SITEWIDE_NONE_LABEL");
            }
        }
        return result;
    }

    public String iMessageAuthor() {
        String result = "";
        // Author of the moderated topic, otherwise of the moderated message; an empty string when
        // neither exists or the task is not a moderation task.
        if (this.isForumModerationTask()) {
            DBForumModerationTask taskTouse = (DBForumModerationTask) task;
            if (taskTouse.topic() != null) {
                result = taskTouse.topic().userName();
            } else if (taskTouse.message() != null) {
                result = taskTouse.message().userName();
            }
        }
        return result;
    }

    public NSTimestamp iMessageCreateDate() {
        NSTimestamp result = null;
        // Same topic-then-message order as the author; null when nothing applies.
        if (this.isForumModerationTask()) {
            DBForumModerationTask taskTouse = (DBForumModerationTask) task;
            if (taskTouse.topic() != null) {
                result = taskTouse.topic().dateAdded();
            } else if (taskTouse.message() != null) {
                result = taskTouse.message().dateAdded();
            }
        }
        return result;
    }
}
