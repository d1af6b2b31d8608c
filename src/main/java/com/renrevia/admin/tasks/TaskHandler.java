/*
 * Chooses and prepares the page that works on a given task, based on the task's runtime class.
 * handleTask is the entry point. nextPage tests subclasses in a fixed order and calls a helper
 * that builds the target page through the application with the session's context and configures
 * it. Helpers record the tab to highlight under the session key CURRENTTABVALUE. A task with no
 * matching page makes handleTask throw.
 */
package com.renrevia.admin.tasks;

import com.renrevia.admin.collaboration.IMDiscussionMessagePreview;
import com.renrevia.admin.collaboration.IMDiscussionTopicPreview;
import com.renrevia.admin.collaboration.RecommendedPerform;
import com.renrevia.admin.content.ContentLocalizeForm;
import com.renrevia.admin.content.ContentReview;
import com.renrevia.admin.user.UserList;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChangeTask;
import com.renrevia.model.ContentExpirationTask;
import com.renrevia.model.ContentRecommendationTask;
import com.renrevia.model.ContentTask;
import com.renrevia.model.ContentText;
import com.renrevia.model.DBForumModerationTask;
import com.renrevia.model.EOFactory;
import com.renrevia.model.InactiveAccountTask;
import com.renrevia.model.Locale;
import com.renrevia.model.RatingAnalysisTask;
import com.renrevia.model.ReviewDateTask;
import com.renrevia.model.Task;
import com.renrevia.model.TranslationTask;
import com.renrevia.model.WorkflowChangedTask;
import com.renrevia.model.WorkflowExpirationTask;
import com.renrevia.model.WorkflowTask;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class TaskHandler {
	
	private static final Logger logger = Logger.getLogger(TaskHandler.class.getName());
	
	private CVSession session = null;
	
	public TaskHandler(CVSession session) {
		this.session = session;
	}
	
	/**
	 * The tab key is set to "goInbox" after the helpers run, so it overwrites any value a helper
	 * stored, such as "goContentHome". A null page, from a null task, an unmatched type or missing
	 * content, throws CVException.
	 */
	public WOComponent handleTask(Task task) throws CVException {
		WOComponent nextPage = nextPage(task);
		if (nextPage != null) {
			session.setObjectForKey("goInbox", "CURRENTTABVALUE");
		} else {
			throw new CVException("No page found for task handler");
		}
		return nextPage;
	}
	
	/**
	 * Determines which page to show next for the given task.
	 * 
	 * @throws CVDatabaseException
	 */
	private WOComponent nextPage(Task task) throws CVDatabaseException {
		// The first matching instanceof wins. Seven task types share goToContentReview, which
		// takes any ContentTask.
		WOComponent nextPage = null;
		if (task != null) { 
			if (task instanceof WorkflowTask) {
				nextPage = goToContentReview((WorkflowTask)task);
			} else if (task instanceof WorkflowChangedTask) {
				nextPage = goToContentReview((WorkflowChangedTask)task);
			} else if (task instanceof ContentChangeTask) {
				nextPage = goToContentReview((ContentChangeTask)task);
			} else if (task instanceof ContentExpirationTask) {
				nextPage = goToContentReview((ContentExpirationTask)task);
			} else if (task instanceof RatingAnalysisTask) {
				nextPage = goToContentReview((RatingAnalysisTask)task);
			} else if (task instanceof ReviewDateTask) {
				nextPage = goToContentReview((ReviewDateTask)task); 
			} else if (task instanceof WorkflowExpirationTask) {
				nextPage = goToContentReview((WorkflowExpirationTask)task);
			} else if (task instanceof ContentRecommendationTask) {
				nextPage = goToPerformRecommendation((ContentRecommendationTask)task);
			} else if (task instanceof TranslationTask) {
				nextPage = goToPerformTranslation((TranslationTask)task);
			} else if (task instanceof DBForumModerationTask) {
				nextPage = goToForumModerationTask((DBForumModerationTask)task);
			} else if ((Object)task instanceof InactiveAccountTask) {
				nextPage = goToUserList();
			}
		}
		return nextPage;
	}
	
	/**
	 * Opens the user list filtered to locked users with no text filter, flagged to return to the
	 * task list.
	 */
	private WOComponent goToUserList() {
		session.setObjectForKey("goUserHome", "CURRENTTABVALUE");
		UserList nextPage = (UserList)getPageWithName(session.context(), "UserList");
		nextPage.setReturnToTaskList(true);
		nextPage.setIsAdminUser(true);
		nextPage.setSelectedStatus(UserXMLWrapper.UserFilterStatus.LOCKED);
		nextPage.setFilter(null);
		return nextPage;
	}
	
	/**
	 * The wrapper's page flow is given "TaskList" and the task is attached, so the recommendation
	 * page can return to the task list.
	 */
	private WOComponent goToPerformRecommendation(ContentRecommendationTask task) {
		RecommendedPerform nextPage = (RecommendedPerform)getPageWithName(session.context(), "RecommendedPerform");
		nextPage.useRecommendation(task.recommendation());
		nextPage.wrapper.addPageToFlow("TaskList");
		nextPage.wrapper.setAttachedTask(task);
		return nextPage;
	}
	
	/**
	 * Returns null when the task has no content. Otherwise the destination is the latest text in
	 * the task's locale, and the source comes from determineDefaultSourceWrapper.
	 */
	private WOComponent goToPerformTranslation(TranslationTask task) throws CVDatabaseException {		
		ContentLocalizeForm nextPage = null;
		Content content = null;
		if (task.content()!=null) {
			content = task.content();
			session.setObjectForKey("goContentHome", "CURRENTTABVALUE");
			nextPage = (ContentLocalizeForm)getPageWithName(session.context(), "ContentLocalizeForm");		
			ContentText ctToLocalize = content.latestContentTextForLocale(task.locale());
			nextPage.setLatestVersion(true);
			ContentWrapper contentWrapper = determineDefaultSourceWrapper(ctToLocalize, task);
			contentWrapper.setPreviousPage("TaskList");
			contentWrapper.setReturnToInBox(true);
			contentWrapper.setAttachedTask(task);
			nextPage.useWrapper(contentWrapper);
			nextPage.setDesinationLocale(task.locale());
			nextPage.setDestinationContentText(ctToLocalize);			
		}
		return nextPage;
	}
	
	/*
	 * If the user can view the latest content text in the content's own locale,
	 * that is chosen as the default source. Otherwise the source falls back to
	 * the locale the content text to localize was based on, if it has one.
	 */
	private ContentWrapper determineDefaultSourceWrapper(ContentText ctToLocalize, TranslationTask task) {
		// The wrapper is returned even if no text was set. This happens when the user can't view
		// the master text and there is no text to localize or no based locale, and also after a
		// logged CVDatabaseException.
		ContentWrapper sourceContentWrapper = new ContentWrapper();
		try {
			ContentText basedContentText = null;
			basedContentText = task.content().latestContentTextForLocale(task.content().locale());
			boolean userCanViewMasterLocale = basedContentText.userCanViewDocument(session.activeUser());
			if (userCanViewMasterLocale) {
				sourceContentWrapper.setContentText(basedContentText);
			} else {
				if (ctToLocalize != null) {
					// An empty basedLocaleID counts as no based locale.
					if (ctToLocalize.basedLocaleID() != null && !"".equals(ctToLocalize.basedLocaleID())) {		
						EOEditingContext ec = EOFactory.editingContext();
						basedContentText = ctToLocalize.content().latestContentTextForLocale(Locale.determineLocaleForCode(ec, ctToLocalize.basedLocaleID()));
						sourceContentWrapper.setContentText(basedContentText);
					} 
				} 
			}
		} catch (CVDatabaseException e) {
			logger.error("ContentReview.", e);			
		}
		return sourceContentWrapper;
	}
	
	/**
	 * Reviews the task's own content text when it has one, otherwise the latest text in the task's
	 * locale. When the reviewed text is not that latest text, the wrapper is marked as a revert.
	 * Returns null when the task has no content.
	 */
	private WOComponent goToContentReview(ContentTask task) throws CVDatabaseException {
		ContentReview nextPage = null;
		Content content = null;
		if (task.content()!=null) {
			content = task.content();
			ContentText latestContentTextInLocale = content.latestContentTextForLocale(task.locale());
			session.setObjectForKey("goContentHome", "CURRENTTABVALUE");
			nextPage = (ContentReview)getPageWithName(session.context(), "ContentReview");
			ContentWrapper contentWrapper = new ContentWrapper();
			if (task.contentText() != null) {
				contentWrapper.setContentText(task.contentText());
			} else {
				contentWrapper.setContentText(latestContentTextInLocale);
			}
			contentWrapper.setPreviousPage("TaskList");
			contentWrapper.setReturnToInBox(true);
			contentWrapper.setAttachedTask(task);
			// Example: a task pointing at an older text while a newer text exists in its locale
			// sets isRevert to true.
			if (!contentWrapper.contentText().equals(latestContentTextInLocale)) {
				contentWrapper.setIsRevert(true);
			}
			nextPage.useWrapper(contentWrapper);
			nextPage.doScan();
		}  
		return nextPage;		
	}
	
	/**
	 * A topic takes precedence over a message. With neither, null is returned and handleTask
	 * throws.
	 */
	private WOComponent goToForumModerationTask(DBForumModerationTask task) {
		WOComponent nextPage = null;
		if (task.topic()!=null) {
			nextPage =  getPageWithName(session.context(), "IMDiscussionTopicPreview");
			((IMDiscussionTopicPreview)nextPage).useTopic(task.topic(),task,true);
		} else if (task.message() != null) {
		    nextPage =  getPageWithName(session.context(), "IMDiscussionMessagePreview");
		    ((IMDiscussionMessagePreview)nextPage).useMessage(task.message(), task.message().parent(), task.message().topic(), task.forum(), task, true);		    
		}
		return nextPage;
	}
	
	/**
	 * Pages come from the application instance because this class is not itself a component.
	 */
	private WOComponent getPageWithName(WOContext context, String pageName) {
		return Application.appInstance().pageWithName(pageName, context);
	}

}
