/*
 * Holds a content recommendation's values in plain fields while pages edit them, and writes them
 * back to the record only in doSave (new record, task, commit, notification) or rejectAction
 * (rejection status, task closing, mail to the requester). useRecommendation loads the fields from
 * a stored record; the setters change only the fields until one of those two methods runs.
 * storedIDsUnresolved carries a failed locale or channel lookup from useRecommendation to doSave.
 * The flow array is a stack of pages shared by the pages of one recommendation.
 */
package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.ContentRecommendationTask;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Task;
import com.renrevia.model.TaskStatus;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVMail;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.tasks.events.AbstractTaskEvent;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Wraps a content recommendation (a request to write or change a document) while the
 * recommendation pages create, edit, perform or reject it, and keeps the flow of pages (page
 * names or components) to return to when done.
 */
public class ContentRecommendationWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	/** Status a rejection gets when none was chosen (rejected: no action needed). */
	public static final int DEFAULT_REJECTION_STATUS = 5;

	/**
	 * Null until useRecommendation gives one or doSave creates one; rejectAction does nothing
	 * while it is null.
	 */
	private ContentRecommendation recommendation = null;
	private ContentRecommendationTask attachedTask = null;
	private String title = null;
	private String caseNumber = null;
	private String recommendationText = null;
	private Integer status = null;
	private Integer selectedPriority = null;
	private String requestUserName = null;
	private Locale locale = null;
	private Content content = null;
	private ContentChannel selectedChannel = null;
	/**
	 * Never null: it starts empty, and useRecommendation and setSelectedCategories replace a null
	 * with an empty array.
	 */
	private NSMutableArray selectedCategories = new NSMutableArray();
	private NSArray selectedViews = null;
	/**
	 * Used as a stack: addPageToFlow pushes on the end, getCurrentPageFromFlow peeks at the end,
	 * removeObjectFromFlow pops it.
	 */
	private NSMutableArray flow = new NSMutableArray();
	/**
	 * Set when the stored locale or channel id could not be resolved; doSave then leaves localeID
	 * and contentChannelID as stored instead of overwriting them with the null fields.
	 */
	private boolean storedIDsUnresolved = false;

	/** Wraps a stored recommendation and reads its values. */
	public void useRecommendation(ContentRecommendation value) {
		recommendation = value;
		// Cleared before the null check, so a wrapper that held an unresolved record does not
		// carry the flag over.
		storedIDsUnresolved = false;
		// With null only the recommendation and the flag are reset; the other fields keep their
		// values.
		if (value == null) {
			return;
		}
		title = value.title();
		caseNumber = (String) value.valueForKey("caseNumber");
		recommendationText = (String) value.valueForKey("recommendation");
		status = value.status();
		selectedPriority = value.priority();
		requestUserName = (String) value.valueForKey("requestUserName");
		content = value.content();
		try {
			// The record stores the locale and channel as id strings, so the objects are looked up
			// in the record's own editing context.
			locale = (Locale) AbstractEO.objectForID(value.editingContext(), Locale.eoEntityName(), (String) value.valueForKey("localeID"));
			selectedChannel = (ContentChannel) AbstractEO.objectForID(value.editingContext(), ContentChannel.eoEntityName(),
					(String) value.valueForKey("contentChannelID"));
		} catch (CVDatabaseException e) {
			locale = null;
			selectedChannel = null;
			// Both fields are nulled even if only the channel lookup failed, since one flag guards
			// both ids in doSave.
			storedIDsUnresolved = true;
			logger.error("ContentRecommendationWrapper.useRecommendation() unable to fetch the locale and channel of " + value, e);
		}
		NSArray categories = (NSArray) value.valueForKey("categories");
		// A copy, so adding or removing categories on the page leaves the record's array alone
		// until doSave.
		selectedCategories = (categories != null) ? new NSMutableArray(categories) : new NSMutableArray();
		selectedViews = (NSArray) value.valueForKey("views");
	}

	public ContentRecommendation getRecommendation() {
		return recommendation;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		title = value;
	}

	public String getCaseNumber() {
		return caseNumber;
	}

	public void setCaseNumber(String value) {
		caseNumber = value;
	}

	/** The text of the recommendation. */
	public String getRecommendationText() {
		return recommendationText;
	}

	public void setRecommendationText(String value) {
		recommendationText = value;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer value) {
		status = value;
	}

	public Integer getSelectedPriority() {
		return selectedPriority;
	}

	public void setSelectedPriority(Integer value) {
		selectedPriority = value;
	}

	public String getRequestUserName() {
		return requestUserName;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale value) {
		locale = value;
	}

	/** The document the recommendation is about (null for a new document). */
	public Content getContent() {
		return content;
	}

	public void setContent(Content value) {
		content = value;
		// The document's channel only fills an empty choice; a channel already chosen is kept.
		if (value != null && selectedChannel == null) {
			selectedChannel = value.contentChannel();
		}
	}

	public ContentChannel getSelectedChannel() {
		return selectedChannel;
	}

	public void setSelectedChannel(ContentChannel value) {
		selectedChannel = value;
	}

	/** The channel the recommended work is done in: the document's, or else the chosen one. */
	public ContentChannel getPerformChannel() {
		// For a document in channel A with channel B chosen this gives A; with no document, or one
		// without a channel, it gives B.
		return (content != null && content.contentChannel() != null) ? content.contentChannel() : selectedChannel;
	}

	public NSMutableArray getSelectedCategories() {
		return selectedCategories;
	}

	public void setSelectedCategories(NSMutableArray value) {
		selectedCategories = (value != null) ? value : new NSMutableArray();
	}

	public NSArray getSelectedViews() {
		return selectedViews;
	}

	public void setSelectedViews(NSArray value) {
		selectedViews = value;
	}

	public ContentRecommendationTask attachedTask() {
		return attachedTask;
	}

	/** The task the recommendation was opened from. */
	public void setAttachedTask(ContentRecommendationTask value) {
		attachedTask = value;
	}

	// Page flow: the pages (names or components) to go back to, the last added first.

	public void addPageToFlow(Object page) {
		// Null pages are ignored, so the stack never holds null and a null peek means the stack is
		// empty.
		if (page != null) {
			flow.addObject(page);
		}
	}

	public Object getCurrentPageFromFlow() {
		return flow.count() > 0 ? flow.lastObject() : null;
	}

	public void removeObjectFromFlow() {
		if (flow.count() > 0) {
			// Popping an empty stack is a no-op.
			flow.removeLastObject();
		}
	}

	/**
	 * Writes the recommendation into the editing context and commits: a new one is inserted for the
	 * site, requested by the user, with status new.
	 */
	public void doSave(EOEditingContext ec, UserInformation user, Site site, CVMailInfo mailInfo) throws CVDatabaseException {
		try {
			// Only a new record gets the status, site, requester and request user name; later
			// saves keep what the first save wrote.
			if (recommendation == null) {
				recommendation = new ContentRecommendation();
				ec.insertObject(recommendation);
				recommendation.takeValueForKey(Integer.valueOf(ContentRecommendation.STATUS_NEW), "status");
				recommendation.takeValueForKey(site != null ? site.guid() : null, "siteID");
				recommendation.takeValueForKey(user != null ? user.guid() : null, "requestUserID");
				requestUserName = (user != null) ? user.login() : null;
				recommendation.takeValueForKey(requestUserName, "requestUserName");
				// Keeps the field in step with the record so rejectAction and the pages see the
				// new status.
				status = Integer.valueOf(ContentRecommendation.STATUS_NEW);
			}
			recommendation.takeValueForKey(title, "title");
			recommendation.takeValueForKey(caseNumber, "caseNumber");
			recommendation.takeValueForKey(recommendationText, "recommendation");
			recommendation.takeValueForKey(selectedPriority, "priority");
			if (!storedIDsUnresolved) {
				recommendation.takeValueForKey(locale != null ? locale.guid() : null, "localeID");
			}
			recommendation.takeValueForKey(content, "content");
			recommendation.takeValueForKey(content != null ? content.documentID() : null, "documentID");
			if (!storedIDsUnresolved) {
				recommendation.takeValueForKey(getPerformChannel() != null ? getPerformChannel().guid() : null, "contentChannelID");
			}
			syncToMany(recommendation, "categories", selectedCategories);
			syncToMany(recommendation, "views", selectedViews);
			// Read before createTask links a task, so it records whether this save created one;
			// the notification below uses it.
			boolean raiseTask = recommendation.task() == null;
			if (raiseTask) {
				createTask(ec, user, site);
			}
			// Commits before notifying, so the notification is only sent for a stored task.
			ec.saveChanges();
			// Notification needs a created task, mail settings and the task type enabled for the
			// site.
			if (raiseTask && mailInfo != null && AbstractTaskEvent.isTaskEnabled(recommendation.task().taskType(), site)) {
				AbstractTaskEvent.notifyForTask(recommendation.task(), mailInfo, null, "");
			}
		} catch (Throwable e) {
			// Any failure, including one while notifying after the commit, reaches the caller as
			// CVDatabaseException with the title in the log info.
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentRecommendationWrapper.doSave() unable to save recommendation " + title);
			throw exception;
		}
	}

	/** The recommendation's task: open and unassigned, in the repository and locale of the recommendation, named and prioritized after it. */
	private void createTask(EOEditingContext ec, UserInformation user, Site site) {
		ContentRecommendationTask task = new ContentRecommendationTask();
		ec.insertObject(task);
		if (site != null) {
			// The task is linked to the site's root parent, not to the site passed in.
			task.addObjectToBothSidesOfRelationshipWithKey(site.rootParent(), "site");
		}
		task.addObjectToBothSidesOfRelationshipWithKey(locale, "locale");
		task.addObjectToBothSidesOfRelationshipWithKey(recommendation, "recommendation");
		if (content != null) {
			task.addObjectToBothSidesOfRelationshipWithKey(content, "content");
		}
		task.takeStoredValueForKey(title, "taskName");
		task.takeStoredValueForKey(selectedPriority, "priority");
		// This local status is the task's TaskStatus and hides the status field of the wrapper.
		TaskStatus status = task.createTaskStatus(ec, user, null, "");
		status.setStatus(Integer.valueOf(Task.STATUS_NEW));
		task.setTaskStatus(status);
	}

	/**
	 * Closes the recommendation as rejected by the user, with the chosen rejection status (or
	 * DEFAULT_REJECTION_STATUS), and mails the requester. The caller commits.
	 */
	public void rejectAction(UserInformation user, CVMailInfo mailInfo) {
		if (recommendation == null) {
			return;
		}
		// The current status is kept only when it is a key of the rejection dictionary; for
		// example null, or a status missing from it, becomes DEFAULT_REJECTION_STATUS (5).
		Integer rejection = (status != null && ContentRecommendation.statusRejectionDictionary().objectForKey(status) != null)
				? status : Integer.valueOf(DEFAULT_REJECTION_STATUS);
		status = rejection;
		recommendation.takeValueForKey(rejection, "status");
		recommendation.takeValueForKey(user != null ? user.guid() : null, "completedUserID");
		recommendation.takeValueForKey(user != null ? user.login() : null, "completedUserName");
		Task task = recommendation.task();
		// The task is closed only when its status is below Task.STATUS_IGNORED; a task without a
		// status is left as it is.
		if (task != null && task.status() != null && task.status().intValue() < Task.STATUS_IGNORED) {
			task.closeTask(user, "");
		}
		// A null mailInfo fails inside mailRequester and is only logged there, so the rejection
		// still stands.
		mailRequester(user, mailInfo);
	}

	/** Tells the requester (when the user has an e-mail address) why the recommendation was rejected; a failure is logged. */
	private void mailRequester(UserInformation user, CVMailInfo mailInfo) {
		try {
			// The requester is looked up from the stored requestUserID, not from requestUserName.
			UserInformation requester = (UserInformation) AbstractEO.objectForID(recommendation.editingContext(), UserInformation.eoEntityName(),
					(String) recommendation.valueForKey("requestUserID"));
			if (requester == null || requester.email() == null || requester.email().trim().length() == 0) {
				return;
			}
			// The requester's own locale picks the mail language; without one the recommendation's
			// locale is used.
			Locale mailLocale = (requester.locale() != null) ? requester.locale() : locale;
			// Overwrites the recipients, subject and text of the caller's mailInfo object.
			mailInfo.tos = new NSArray(requester.email());
			mailInfo.subject = String.format(CVLocalizedResourceManager.resourceForKeyAndLocale("RECOMMENDATION_REJECTED_MAIL_SUBJECT", mailLocale), title);
			// The text template gets three arguments: title, the localized name of the rejection
			// status and the rejecting user's full name (empty when there is no user).
			mailInfo.textContent = String.format(CVLocalizedResourceManager.resourceForKeyAndLocale("RECOMMENDATION_REJECTED_MAIL_TEXT", mailLocale), title,
					CVLocalizedResourceManager.resourceForKeyAndLocale(ContentRecommendation.resourceForStatusInt(status), mailLocale),
					(user != null) ? user.fullName() : "");
			CVMail.sendPlainTextMail(mailInfo);
		} catch (Exception e) {
			// Failures are logged, not thrown, so a mail problem never undoes the rejection.
			logger.error("ContentRecommendationWrapper.rejectAction() unable to mail the requester of " + title, e);
		}
	}
}
