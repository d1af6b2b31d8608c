package com.renrevia.admin.content;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.im.exceptions.IMEffectivityDateWarning;
import com.renrevia.im.exceptions.IMNotUpdateableException;
import com.renrevia.im.exceptions.IMObjectNotFoundException;
import com.renrevia.model.ContentMetrics;
import com.renrevia.model.ContentPreviewUrl;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Tag;
import com.renrevia.model.Task;
import com.renrevia.model.TaskStatus;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.WorkflowTask;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.tasks.TaskFactory;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;

public class ContentReview extends AdminListPage implements IWrappedBasePage, INavigationForm, IDeletableContentContainer, ICancelableContentContainer
{
	public boolean					commentsFailed;
	public boolean					fail4Comments;
	private boolean					notUpdateableError					= false;
	private boolean					notApprovableError					= false;
	public int						indexForReject						= 0;					// Index
																								// of
																								// current
																								// reject
																								// object.

	private Integer					_userStepDifference					= null;
	public ContentMetrics			defaultMetric						= null;
	public ContentPreviewUrl		previewObject						= null;
	public ContentWrapper			contentWrapper;
	private NSArray					_channelMetricTags					= null;
	private NSArray					_contentMetrics						= null;
	private NSArray					_previewArray						= null;
	private NSMutableDictionary		metricDict							= null;
	private NSMutableDictionary		nameTable							= new NSMutableDictionary();
	protected NSTimestamp			notificationFireDate;
	public Tag						metricTag							= null;

	private WorkflowStep			_maxStepForUser						= null;
	private WorkflowStep			currentReject						= null;

	public boolean userHasSecurityRoleChangeWorkflow()
	{
		boolean result = false;

		if (((CVSession)session()).isSuperUserOrAdminOrSupportOrSiteAdmin())
		{
			result = true;
		}
		else
		{
			result = userCanApproveCurrentStep();
		}
		if (result)
		{
			// A checked-out item locked by another user denies the action even to admin-type
			// users. A revert always denies it.
			if (contentWrapper.channelAllowsCheckedOut() && isContentCheckedOut() && !(isCheckedOutByActiveUser()))
			{
				result = false;
			}
		}
		return result && !contentWrapper.isRevert();
	}

	public boolean userCanApproveCurrentStep()
	{
		boolean result = false;

		// This is false when there is no content text or no current step, even for admin-type
		// users.
		if (contentWrapper.contentText() != null && contentWrapper.contentText().workflowStep() != null)
		{
			if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
			{
				result = true;
			}
			else
			{
				NSArray userSteps = super.activeUser().workflowStepsForUser();

				if (userSteps != null)
				{
					NSSet set = new NSSet(userSteps);

					if (set.containsObject(contentWrapper.contentText().workflowStep()))
					{
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the difference between the sort order of the highest workflow step the user has approval rights on and the sort order of the
	 * current content step, or -1 if it cannot be determined.
	 */
	private Integer userStepDifference()
	{
		// The value is recomputed on every call. The field only holds the latest result.
		try
		{
			Integer maxStepOrder;
			if (maxStepForUser() != null)
			{
				maxStepOrder = (Integer)maxStepForUser().sortOrder();
			}
			else
			{
				maxStepOrder = new Integer(0);
			}
			Integer currentStepOrder = (Integer)contentWrapper.contentText().workflowStep().sortOrder();

			// Now determine the difference between the current workflow step and the maximum workflow step that user can approve.
			_userStepDifference = new Integer(maxStepOrder.intValue() - currentStepOrder.intValue());
		}
		catch (Throwable e)
		{
			// Any failure, such as content text with no workflow step, yields -1, so the fast
			// approve button stays hidden for non-admins.
			_userStepDifference = new Integer(-1);
		}
		return _userStepDifference;
	} // userStepDifference

	/**
	 * Returns true if there are existing version comments.
	 */
	public boolean existingVersioncomments()
	{
		boolean ret = true;
		String comments = contentWrapper.comments();

		// Comments made only of whitespace count as no comments.
		if (comments == null || comments.trim().equals(""))
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns current version comments.
	 */
	public String currentVersionComments()
	{
		String comments = contentWrapper.comments();

		// Blank comments are replaced by a localized placeholder, so this never returns the raw
		// blank text.
		if (comments == null || comments.trim().equals(""))
		{
			comments = ((CVSession)session()).getLocalizedResource("CONTENTWORKFLOW_NO_COMMENTS_AVAILABLE_LABEL");
		}
		return comments;
	}

	/**
	 * Returns the maximum workflow step that the user has approval rights on or null if none.
	 */
	private WorkflowStep maxStepForUser()
	{
		// The whole step list is walked in order and each match overwrites the last, so the result
		// is the latest step in list order that the user holds. Admin-type users get every step,
		// so theirs is the final step. A non-null result is cached for the page, while a null
		// result is recomputed on every call.
		if (_maxStepForUser == null && workflowStepList() != null)
		{
			NSArray stepsForUser = null;

			if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
			{
				// Count all workflow steps.
				stepsForUser = workflowStepList();

			}
			else
			{
				// Set properly based on the users
				stepsForUser = super.activeUser().workflowStepsForUser();

			}
			if (stepsForUser != null)
			{
				NSSet set = new NSSet(stepsForUser);

				NSArray<WorkflowStep> workFlowStepList = (NSArray<WorkflowStep>)workflowStepList();
				int workFlowStepCount = workFlowStepList.count();
				for (int i = 0; i < workFlowStepCount; i++)
				{
					if (set.containsObject(workFlowStepList.objectAtIndex(i)))
					{
						_maxStepForUser = (WorkflowStep)workFlowStepList.objectAtIndex(i);
					}
				}
			}
		}
		return _maxStepForUser;
	} // maxStepForUser

	/**
	 * Returns true if the user can publish directly.
	 */
	private boolean userCanPublishDirectly()
	{
		boolean result = false;

		// Admin-type users, or users whose highest step is the last step in the list, can push the
		// content through to the end.
		if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || (maxStepForUser() != null && maxStepForUser().equals((WorkflowStep)workflowStepList().lastObject())))
		{
			result = true;
		}
		return result;
	}

	/**
	 * Returns the localized publish label. Convenience method.
	 */
	private String publishLabel()
	{
		return ((CVSession)session()).getLocalizedResource("SITE_WIDE_PUBLISH_LABEL");
	}

	/**
	 * Returns true if the user can approve beyond the current step and the current step is not the last one.
	 */
	public boolean showFastApproveButton()
	{
		boolean result = false;

		if (((CVSession)session()).isSuperUserOrAdminOrSupportOrSiteAdmin())
		{
			result = true;
		}
		else
		{
			result = userStepDifference().intValue() > 0;
		}
		// No fast approve is offered on the last step, because there is nothing beyond it.
		return result && !currentStepIsLastStep();
	} // showFastApproveButton

	/**
	 * Returns true if the current step is the last step.
	 */
	private boolean currentStepIsLastStep()
	{
		boolean ret = false;

		if (contentWrapper.contentText().workflowStep() != null)
		{
			ret = contentWrapper.contentText().workflowStep().isLastWorkflowStep();
		}
		return ret;
	}

	/**
	 * Returns the label for the approve button, based on how far the user can move the object.
	 */
	public String approveToMaxStepLabel()
	{
		String result = null;

		// First handle publishing directly:
		if (userCanPublishDirectly())
		{
			// When the workflow does not publish at its end, the button bypasses the workflow
			// instead of offering publish.
			if (contentWrapper.schemaOwner().workflow().doNotPublishAtEnd())
			{
				result = super.getLocalizedResource("CONTENTREVIEW_BYPASS_WORKFLOW_LABEL");
			}
			else
			{
				result = publishLabel();
			}
		}
		else
		{ // Otherwise, give them an "approve to <blah> label.
			// The label names the step after the user's highest step. Without a name in the table,
			// the plain approve label is used.
			String name = (String)nameTable.objectForKey(maxStepForUser().nextWorkflowStep());

			if (name != null)
			{
				result = super.getLocalizedResourceWithReplacementText("CONTENTREVIEW_APPROVE_TO_LABEL", name);
			}
			else
			{
				result = super.getLocalizedResource("CONTENTREVIEW_APPROVE");
			}
		}
		return result;
	}

	/**
	 * This discards the value so the label stays derived from the workflow state.
	 */
	public void setApproveToMaxStepLabel(String value)
	{
	}

	/**
	 * Returns the label for the approve-to-next-step button.
	 */
	public String approveToNextStepLabel()
	{
		return super.getLocalizedResource("CONTENTREVIEW_APPROVE");
	}

	public void setApproveToNextStepLabel(String value)
	{
	}

	public WOComponent fastApprovalAction()
	{
		return approve(maxStepForUser());
	}

	public WOComponent approveAction()
	{
		WOComponent nextPage = null;
		resetErrorMessageFlags();
		try
		{
			String fileFormat = super.cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));
			// The attachment is checked against the configured upload format before any workflow
			// change. A mismatch redisplays this page with notApprovableError set.
			if (ContentWrapper.contentTextHasInvalidAttachment(contentWrapper.contentText(), fileFormat))
			{
				notApprovableError = true;
				nextPage = this;
			}
			else
			{
				nextPage = approve(null);
			}
		}
		catch (CVDatabaseException e)
		{
			logger.error(e, e);
			nextPage = detailedErrorPage(pageWithName("Message"), super.getLocalizedResource(("CONTENT_SAVE_ERROR_RETURN_LINK")), super.getLocalizedResource(("CONTENT_SAVE_ERROR_TITLE")), super.getLocalizedResource(("CONTENT_SAVE_IO_ERROR")));
		}
		return nextPage;
	}

	/**
	 * Method to generate the javascript for the reject submit form function.
	 */
	public String rejectScript()
	{
		StringBuffer sb = new StringBuffer();
		// For example, an indexForReject of 3 gives javascript:SubmitForm('rejectAction*3');
		sb.append("javascript:SubmitForm('rejectAction*");
		sb.append(indexForReject);
		sb.append("');");
		return sb.toString();
	} // rejectScript

	/**
	 * Writes a history record containing the comment to the content.
	 */
	public WOComponent addComment()
	{
		WOComponent nextPage = null;
		resetErrorMessageFlags();
		try
		{
			ContentHelper.writeHistoryForWorkflowComment(super.defaultEditingContext(), contentWrapper.contentText(), cvSession().activeUser(), nextVersionComments());
			// The comment field is cleared before saving, so a failed save still empties it. A
			// database error is only logged.
			setNextVersionComments(null);
			super.defaultEditingContext().saveChanges();
		}
		catch (CVDatabaseException e)
		{
			logger.error(e, e);
		}
		// Returning null keeps the user on the current page.
		return nextPage;
	}

	/**
	 * Called on an approve action.
	 */
	private WOComponent approve(WorkflowStep step)
	{
		WOComponent nextPage = null;

		commentsFailed = false;
		IMEffectivityDateWarning warningFromWorkflowMovement = null;
		// When comment validation failed, nothing is changed and only commentsFailed is set for
		// redisplay.
		if (!fail4Comments)
		{
			try
			{
				try
				{
					// A null step advances the workflow by one step. A non-null step moves
					// straight to the given step.
					if (step != null)
					{
						ContentHelper.advanceWorkflowToStep(session().defaultEditingContext(), contentWrapper, (Session)session(), nextVersionComments(), step);
					}
					else
					{
						ContentHelper.advanceWorkflow(session().defaultEditingContext(), contentWrapper, (Session)session(), nextVersionComments());
					}
				}
				catch (IMEffectivityDateWarning e)
				{
					logger.warn(e);
					warningFromWorkflowMovement = e;
				}

				// Task generation and indexing failures are only logged. By this point the
				// workflow has already moved, so they do not undo it or change the next page.
				try
				{
					ContentHelper.generateWorkFlowTask(contentWrapper, nextVersionComments(), "APPROVED", activeSite(), super.mailInfo(), super.activeUser(), super.activeLocale(), session().defaultEditingContext());
				}
				catch (IMObjectNotFoundException e)
				{
					logger.error(e, e);
				}
				try
				{
					LuceneIndexerConsumer.indexContentTextRecord(contentWrapper.contentText());
				}
				catch (Exception e)
				{
					logger.error(e, e);
				}
				nextPage = pageWithName(ContentReview.class);
				// Refetch the attached task into the default editing context
				Task currentTask = contentWrapper.attachedTask();
				if (currentTask != null)
				{
					contentWrapper.setAttachedTask((Task)currentTask.refetchObjectFromDBinEditingContext(super.defaultEditingContext()));
				}

				((ContentReview)nextPage).useWrapper(contentWrapper);
				((ContentReview)nextPage).setEffectivityDateWarning(warningFromWorkflowMovement);
			}
			catch (IMNotUpdateableException e)
			{
				notUpdateableError = true;
				nextPage = this;
			}
			catch (CVException cvException)
			{
				cvException.appendLogInfo("ContentWorkflow.processForm() [APPROVE]. Failed to approve content. Values: ContentWrapper: " + contentWrapper);
				cvException.setErrorNumber(3001);
				ExceptionHandler exceptionHandler = new ExceptionHandler(cvException);
				exceptionHandler.logException(super.defaultEditingContext());
				nextPage = pageWithName(Message.class);
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		}
		else
		{
			commentsFailed = true;
			nextPage = this;
		}
		return nextPage;
	} // approve

	public Object getCurrentReject()
	{
		return currentReject;
	}

	/**
	 * Sets the reject step.
	 */
	public void setCurrentReject(Object newval)
	{
		currentReject = (WorkflowStep)newval;
	}

	/**
	 * Called from 'reject' action code on the ui.
	 */
	public WOComponent rejectAction()
	{
		WOComponent nextPage = null;
		commentsFailed = false;

		resetErrorMessageFlags();
		if (!fail4Comments)
		{
			try
			{
				if (rejectionSteps() != null)
				{
					// Auto-Set the reject step if there is only one choice for the reject.
					if (rejectionSteps().count() == 1)
					{
						currentReject = (WorkflowStep)rejectionSteps().objectAtIndex(0);
					}
				}
				if (currentReject == null)
				{
					ContentHelper.rejectWorkflow(session().defaultEditingContext(), contentWrapper, (Session)session(), nextVersionComments(), null);
				}
				else
				{
					ContentHelper.rejectWorkflow(session().defaultEditingContext(), contentWrapper, (Session)session(), nextVersionComments(), currentReject);
				}

				try
				{
					ContentHelper.generateWorkFlowTask(contentWrapper, nextVersionComments(), "REJECTED", activeSite(), super.mailInfo(), super.activeUser(), super.activeLocale(), session().defaultEditingContext());
				}
				catch (IMObjectNotFoundException e)
				{
					logger.error(e, e);
				}
				try
				{
					LuceneIndexerConsumer.indexContentTextRecord(contentWrapper.contentText());
				}
				catch (Exception e)
				{
					logger.error(e, e);
				}
				nextPage = pageWithName(ContentReview.class);

				// Refetch the attached task into the default editing context
				Task currentTask = contentWrapper.attachedTask();
				if (currentTask != null)
				{
					contentWrapper.setAttachedTask((Task)currentTask.refetchObjectFromDBinEditingContext(super.defaultEditingContext()));
				}
				((ContentReview)nextPage).useWrapper(contentWrapper);
			}
			catch (CVDatabaseException dbException)
			{
				dbException.appendLogInfo("ContentReview.processForm() [REJECT]. Failed to reject content. Values: ContentWrapper: " + contentWrapper);
				dbException.setErrorNumber(3001);
				ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
				exceptionHandler.logException(super.defaultEditingContext());
				nextPage = pageWithName("Message");
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
			catch (Throwable exception)
			{
				CVDatabaseException dbException = new CVDatabaseException(exception);
				dbException.appendLogInfo("ContentReview.processForm() [REJECT]. Failed to reject content. Values: ContentWrapper: " + contentWrapper);
				dbException.setErrorNumber(3001);
				ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
				exceptionHandler.logException(super.defaultEditingContext());
				nextPage = pageWithName("Message");
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		}
		else
		{
			commentsFailed = true;
			nextPage = this;
		}
		return nextPage;
	} // rejectAction

	/**
	 * Assign the open task for the content to userToAssignTo.
	 */
	public void autoAssignTask(UserInformation userToAssignTo)
	{
		try
		{
			// Only the first open task is reassigned. Nothing is saved when there is no open task.
			NSArray openTasks = WorkflowTask.openTaskForRecord(contentWrapper.contentText());
			if (openTasks != null && openTasks.count() > 0)
			{
				WorkflowTask task = (WorkflowTask)openTasks.objectAtIndex(0);
				if (task != null)
				{
					// The new status is 1 and its priority is forced to 0, replacing the priority
					// copied in assignTask.
					TaskStatus ts = assignTask(task, userToAssignTo, 1);
					ts.setPriority(new Integer(0)); // Change priority to 0.

					// Send the email notification if the assigned user is not the active user and they receive assigned notifications
					if (!(super.activeUser().equals(userToAssignTo)) && userToAssignTo.receiveAssignedNotifications())
					{
						TaskFactory.generateAssignedNotificationForTask(task, super.mailInfo(), userToAssignTo, null);
					}
				}
				super.defaultEditingContext().saveChanges();
			}
		}
		catch (Exception e)
		{
			logger.error(e, e);
		}
	}

	private TaskStatus assignTask(Task t, UserInformation userToUse, int status)
	{
		// This expects the task to already have a status, because priority and comments are
		// carried over from it into the new status.
		TaskStatus prevts = t.taskStatus();
		TaskStatus ts = t.createTaskStatus(super.defaultEditingContext(), activeUser(), userToUse, "");
		ts.setPriority(prevts.priority());
		ts.setStatus(new Integer(status));
		ts.setComments(prevts.comments());
		t.setTaskStatus(ts);

		return ts;
	} // assignTask

	/**
	 * Method to display the ChangeNotificationDateTime page, used to change the date/time of the notification.
	 */
	public WOComponent changeNotificationTime()
	{
		WOComponent ret = pageWithName("ChangeNotificationDateTime");
		((ChangeNotificationDateTime)ret).setTimestamp(notificationFireDate);
		((ChangeNotificationDateTime)ret).setReturnPage(this);
		return ret;
	}

	public NSArray channelMetricTags()
	{
		if (_channelMetricTags == null && contentWrapper.contentText().contentChannel().metricTags() != null)
		{
			try
			{
				_channelMetricTags = contentWrapper.contentText().contentChannel().metricTags();
				// If sorting fails, the unsorted list stays cached and is returned.
				_channelMetricTags = Tag.sortListByName(_channelMetricTags, super.activeLocale());
			}
			catch (NSComparator.ComparisonException e)
			{
				super.logException(e, "");
			}
		}
		return _channelMetricTags;
	}

	public NSArray customMetrics()
	{
		if (_contentMetrics == null)
		{
			_contentMetrics = contentWrapper.contentText().content().getCustomMetrics();
		}
		return _contentMetrics;
	}

	/**
	 * Return true if we should show the custom metrics.
	 */
	public boolean showCustomMetrics()
	{
		return channelMetricTags() != null && channelMetricTags().count() > 0;
	}

	public ContentMetrics defaultMetric()
	{
		if (defaultMetric == null)
		{
			defaultMetric = contentWrapper.contentText().content().getDefaultMetric();
		}
		return defaultMetric;
	}

	/**
	 * Return the number of viewed count.
	 */
	public String defaultViewedCount()
	{
		String result = null;
		ContentMetrics m = defaultMetric();

		if (m != null)
		{
			result = String.valueOf(m.countAsInt());
		}
		else
		{
			// A missing default metric is shown as zero views.
			result = "0";
		}
		return result;
	}

	/**
	 * Return the date the content was last viewed.
	 */
	public String lastImpressionsText()
	{
		String result = null;
		ContentMetrics m = defaultMetric();

		result = metricLastAccessed(m);
		return result;
	}

	/**
	 * Return the custom metrics keyed by their tag.
	 */
	public NSMutableDictionary customMetricDict()
	{
		// A null dictionary is not cached, so it is rebuilt on each call while there are no
		// metrics.
		if (metricDict == null && customMetrics() != null && customMetrics().count() > 0)
		{
			metricDict = new NSMutableDictionary();
			NSArray<ContentMetrics> customMetrics = (NSArray<ContentMetrics>)customMetrics();
			int customMetricsCount = customMetrics().count();
			for (int i = 0; i < customMetricsCount; i++)
			{
				ContentMetrics cm = (ContentMetrics)customMetrics.objectAtIndex(i);
				if (cm != null)
				{
					// The dictionary is keyed by tag. Of two metrics with the same tag, the later
					// one wins, and null entries are skipped.
					metricDict.setObjectForKey(cm, cm.tag());
				}
			}
		}
		return metricDict;
	}

	/**
	 * Return the count of the custom metric for the current metric tag.
	 */
	public String customMetricCount()
	{
		// "0" is shown when there are no custom metrics or none for the current tag.
		String result = "0";

		if (customMetricDict() != null)
		{
			ContentMetrics m = (ContentMetrics)customMetricDict().objectForKey(metricTag);
			if (m != null)
			{
				result = String.valueOf(m.countAsInt());
			}
		}

		return result;
	}

	/**
	 * Return the last accessed date.
	 */
	public String customMetricLastAccessed()
	{
		String result = null;
		if (customMetricDict() != null)
		{
			ContentMetrics m = (ContentMetrics)customMetricDict().objectForKey(metricTag);
			result = metricLastAccessed(m);
		}
		else
		{
			result = super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
		}
		return result;
	}

	/**
	 * Return the last accessed date in a human-readable way.
	 */
	public String metricLastAccessed(ContentMetrics m)
	{
		StringBuffer sb = new StringBuffer();

		// The none label covers a missing metric, a missing date and a date that fails to format.
		if (m == null || m.lastAccessed() == null)
		{
			sb.append(super.getLocalizedResource("SITE_WIDE_NONE_LABEL"));
		}
		else
		{
			String dateFormat;
			dateFormat = super.activeLocale().dateFormat();
			String date = null;
			try
			{
				date = DateTimeUtils.formatDate(m.lastAccessed(), dateFormat);
			}
			catch (CVDataFormatException e)
			{
				super.logException(e);
			}
			if (date != null)
			{
				sb.append(date);
			}
			else
			{
				sb.append(super.getLocalizedResource("SITE_WIDE_NONE_LABEL"));
			}
		}
		return sb.toString();
	}

	public String metricName()
	{
		return metricTag.displayName(super.activeLocale());
	}

	public NSArray previewArray()
	{
		if (_previewArray == null)
		{
			_previewArray = contentWrapper.contentText().contentChannel().sortedChannelPreviews();
		}
		return _previewArray;
	}

	/**
	 * Return the preview url of the current channel preview for the content.
	 */
	public String previewUrl()
	{
		return previewObject.urlPreserveIQSession(contentWrapper.contentText());
	}

	/**
	 * Return the change owner action.
	 */
	public WOComponent changeOwner()
	{
		WOComponent nextPage = null;

		// Non-admin users without a valid view get the preview instead of the owner editor.
		if (!(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) && !isUserHasValidView())
		{
			nextPage = previewAction();
		}
		else
		{
			nextPage = pageWithName("ContentOwnerEdit");
			((ContentOwnerEdit)nextPage).useWrapper(contentWrapper);
		}
		return nextPage;
	}

}
