package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.collaboration.IMDiscussionMessagePreview;
import com.renrevia.admin.collaboration.IMDiscussionTopicPreview;
import com.renrevia.admin.collaboration.RecommendedPerform;
import com.renrevia.admin.tasks.TaskAssignment;
import com.renrevia.admin.tasks.TaskHistory;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChangeTask;
import com.renrevia.model.ContentExpirationTask;
import com.renrevia.model.DBAbuse;
import com.renrevia.model.DBForumModerationTask;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.RatingAnalysisTask;
import com.renrevia.model.ReviewDateTask;
import com.renrevia.model.Task;
import com.renrevia.model.TaskStatus;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkflowChangedTask;
import com.renrevia.services.tasks.TaskFactory;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestampFormatter;

import java.util.Enumeration;

/**
 * TaskDetailPortlet
 * Main class for the Task portlet in the slider. This displays
 * part of the UI to perform an action on the task in the slider
 */
public class TaskDetailPortlet extends AdminHoverListPage {

	private static final long serialVersionUID = 1L;
	private Task attachedTask = null;
	private WOComponent returnPage = null;
	public boolean defaultPortlet = true;
	
	/**
	 * TaskDetailPortlet
	 * Normal constructor for page
	 * @param context
	 */
	public TaskDetailPortlet(WOContext context) {
        super(context);
    }
	
	/**
	 * setAttachedTask
	 * Sets the task attached to this component
	 * @param t
	 */
	public void setAttachedTask(Task t) {
		attachedTask = t;
	}
	
	/** 
	 * getAttachedTask()
	 * Returns the attached task to this task detail portlet
	 */
	public Task getAttachedTask() {
		return attachedTask;
	}
	
	/**
	 * cancelAction()
	 * Action invoked when someone cancels from this screen. This page reroutes
	 * them to the calling page.
	 */
    public WOComponent cancelAction() {
    	// Hands the cancel to the return page's own cancelAction. A null return page, or one of
    	// any other type, yields null.
    	if(logger.isDebugEnabled())
    		logger.debug("RETURNING RET PAGE + " + returnPage);
        WOComponent ret = null;
        
        if(returnPage instanceof IMDiscussionMessagePreview)
        	ret = ((IMDiscussionMessagePreview)returnPage).cancelAction();
        else if(returnPage instanceof IMDiscussionTopicPreview)
        	ret = ((IMDiscussionTopicPreview)returnPage).cancelAction();
        else if(returnPage instanceof RecommendedPerform)
        	ret = ((RecommendedPerform)returnPage).cancelAction();
        else if(returnPage instanceof ContentLocalizeForm)
        	ret = ((ContentLocalizeForm)returnPage).cancelAction();
        else if(returnPage instanceof ContentReview)
        	ret = ((ContentReview)returnPage).cancelAction();
        
        return ret;      
    }
    
    /** 
	 * getReturnPage
	 * Return source page for this list
	 * @return WOComponent
	 */
    public WOComponent getReturnPage() {
        return returnPage;
    }
    
    /** 
	 * setReturnPage
	 * Sets the return page for this task history
	 * @param sourcePage
	 */
    public void setReturnPage(WOComponent sourcePage) {
    	returnPage = sourcePage;
    }
    
    /**
     * getTaskStatus()
     * Returns a localized name for the task status
     * @return String "Task Status in readable format"
     */
    public String getTaskStatus() {
    	// Empty when no task is attached. getStatusClass, by contrast, requires an attached task.
    	return (attachedTask != null) ? this.getLocalizedResource(attachedTask.getStatusString()) : "";
    }
    
    /**
	 * getStatusClass()
	 * 
	 * Returns the style class name for the current block of text being displayed
	 * 
	 * @return String 'normal' or 'inactiveTask'
	 */
	public String getStatusClass() {
		String result = "inactiveTask";
		
		String status = attachedTask.getStatusString();

		if(status != null) {
            // Status strings matching STATUS[4] or STATUS[3], ignoring case, and a null status
            // string all give inactiveTask. Every other status gives normal.
            if(status.equalsIgnoreCase(Task.STATUS[4]) || status.equalsIgnoreCase(Task.STATUS[3])) {
                result = "inactiveTask";
            }
            else { 	      
                result = "normal";
            }
        }
		
		return result;
	}
	
	/**
	 * attachedTaskUserAssigned()
	 */
	public String attachedTaskUserAssigned() {
      // While the task is valid, this shows the assignee or the UNASSIGNED label. Otherwise it
      // shows the user who last modified it, or the none label.
      String ret = super.getLocalizedResource("UNASSIGNED");
      
      if(isTaskStillValid()) {
        if(attachedTask != null && attachedTask.taskStatus() != null && attachedTask.taskStatus().userAssignedName() != null)
          ret = attachedTask.taskStatus().userAssignedName();
      }
      else {
        if(attachedTask != null && attachedTask.taskStatus() != null && attachedTask.taskStatus().userModifiedName() != null)
          ret = attachedTask.taskStatus().userModifiedName();
        else 
          ret = super.getLocalizedResource("SITEWIDE_NONE_LABEL");
      }
      
      return ret;
    }
    
	/**
	 * attachedTaskPriority() 
	 */
	public String attachedTaskPriority() {
	  String ret = super.getLocalizedResource("SITEWIDE_NONE_LABEL");
	  if(attachedTask != null && attachedTask.taskStatus() != null && attachedTask.taskStatus().priority() != null) {
	    ret = super.getLocalizedResource((String)Task.priorityDictionary().objectForKey(attachedTask.taskStatus().priority()));
	  }
	  return ret;
	}
	
	/** 
	 * attachedTaskHasComments()
	 */
	public boolean attachedTaskHasComments() {
	  boolean ret = false;
	  if(attachedTask != null && attachedTask.taskStatus() != null) {
	    // A comment string of length 0 counts as no comments. attachedTaskComments itself needs
	    // both a task and a task status.
	    if(attachedTask.taskStatus().comments() != null && attachedTask.taskStatus().comments().length() > 0)
	      ret = true;
	  }
	  return ret;
	}
	
	/**
	 * attachedTaskComments()
	 */
	public String attachedTaskComments() {
	  return attachedTask.taskStatus().comments();
	}
	
    /**
     * openAttachedTask()
     * Invoked to open the task that is attached to the current notification
     * @return next page to display
     */
    public WOComponent openAttachedTask() {
    	WOComponent nextPage = null;
    	// Null when no task is attached, which keeps the current page.
    	if(attachedTask != null) {
            nextPage = this.pageWithName("TaskHistory");
            ((TaskHistory)nextPage).setTask(attachedTask);
            ((TaskHistory)nextPage).setReturnPage(getReturnPage());
        }
        
        return nextPage;
    }
	

    
    /** 
	 * goToTaskAssignmentPage()
	 * Redirects to the task assignment page
	 * @return Next page to navigate to
	 */
    public WOComponent goToTaskAssignmentPage() {  
    	WOComponent nextPage = pageWithName("TaskAssignment");
    	// The assignment page is returned even if passing the task to it throws; the exception is
    	// only logged.
    	try {
    		((TaskAssignment)nextPage).setTask(attachedTask);
    		((TaskAssignment)nextPage).setReturnPage(getReturnPage());
        } catch(Exception e) {
    		logger.error(e,e);
    	}
    	return nextPage;
    }
    
    /**
     * clearTask()
     * Closes the attached task, or clears a forum moderation task, and saves the changes
     * @return null, staying on the calling page
     */
    public WOComponent clearTask() {
    	// Returns null so the calling page is shown again. On any failure the default editing
    	// context is reverted, undoing partial changes.
    	WOComponent nextPage = null;
    	
    	try {
    		if(attachedTask instanceof DBForumModerationTask)
    			clearModerationTask((DBForumModerationTask)attachedTask);
    		else 
    			attachedTask.closeTask(super.activeUser(), ""); 
    		
    		super.defaultEditingContext().saveChanges();
    	} catch(Exception e) {
    		logger.error(e,e);
    		super.defaultEditingContext().revert();
    	}
    	return nextPage;
    }
    
    /**
     * The topic is checked first. A task with both a topic and a message only has its topic
     * handled. With neither, nothing changes here, but clearTask still saves.
     */
    private void clearModerationTask(DBForumModerationTask task) {
    	if(task.topic() != null) {
			DBTopic topic = task.topic();
			DBForumModerationTask.clearTasksForIMessage(topic,super.activeUser());
			
			topic.setModerate(false);
			
			//Get any active abuses for the topic
			NSArray activeAbuses = DBAbuse.activeAbusesForTopic(super.defaultEditingContext(), topic, null);
			
			//Change the type of each active abuse
			if(activeAbuses != null && activeAbuses.count() > 0) {
				for(Enumeration e = activeAbuses.objectEnumerator();e.hasMoreElements();){
					DBAbuse abuse = (DBAbuse)e.nextElement(); 
					abuse.setType(new Integer(DBAbuse.TYPE_CLEARED));
				}
			}
				
		} else if(task.message() != null) {
			DBMessage message = task.message();
			DBForumModerationTask.clearTasksForIMessage(message,super.activeUser());
			
			message.setModerate(false);
			
			//Get any active abuses for the message
			NSArray activeAbuses = DBAbuse.activeAbusesForMessage(super.defaultEditingContext(), message, null);
			
			//Change the type of each active abuse
			if(activeAbuses != null && activeAbuses.count() > 0) {
				for(Enumeration e = activeAbuses.objectEnumerator();e.hasMoreElements();){
					DBAbuse abuse = (DBAbuse)e.nextElement(); 
					abuse.setType(new Integer(DBAbuse.TYPE_CLEARED));
				}
			}
		}
    }
    
    /** 
	 * assignAttachedTaskToMe()
	 * Allow the task to be taken on by the current user
	 * this adds a "status" object to the "Task" which describes the "task"
	 * this new object is given a status of "1"
	 * @return null
	 */
    public WOComponent assignAttachedTaskToMe() {
    	// The new status is given status 1. Exceptions are logged and the default editing context
    	// is reverted, and null is returned to stay on the page.
    	try {
    		if(attachedTask != null) {
    			TaskStatus ts = assignTaskToCurrentUser(attachedTask,super.activeUser(),1);
    			
    			//Set the priority of the new task status
    			if(attachedTask != null && attachedTask.taskStatus() != null && attachedTask.taskStatus().priority() != null)
    				ts.setPriority(attachedTask.taskStatus().priority());
    			else
    				ts.setPriority(new Integer(0));
    			
    			//CREATE NOTIFICATION for Assigning
    			TaskFactory.generateAssignedNotificationForTask(attachedTask,super.mailInfo(),super.activeUser(),null);
				super.defaultEditingContext().saveChanges();
    		}
         }catch(Exception e) {
    	    logger.error(e,e);
    	    super.defaultEditingContext().revert();
        }
    	return null;
    }
    
	/**
	 * assignTaskToCurrentUser
	 * Creates a new task status for the task, assigned to the given user, which
	 * copies the priority and comments of the previous status.
	 * @param t Task
	 * @param userToUse UserInformation
	 * @param status of the new task status
	 * @return the new task status
	 */
	private TaskStatus assignTaskToCurrentUser(Task t, UserInformation userToUse, int status) {
		// The previous status is captured before setTaskStatus replaces it. It must not be null,
		// because its priority and comments are read.
		TaskStatus prevts = t.taskStatus();
  	    // Created by the active user for userToUse with an empty comment, which is then
  	    // overwritten with the previous comments.
  	    TaskStatus ts = t.createTaskStatus(super.defaultEditingContext(), super.activeUser(), userToUse, "");
   	 	ts.setPriority(prevts.priority());
		ts.setStatus(new Integer(status));
		ts.setComments(prevts.comments());
		t.setTaskStatus(ts);
		return ts;
	}

	/** 
	 * attachedTaskDateAssign()
	 */
	public String attachedTaskDateAssign() {
      String ret = "";
      
      // Uses the active locale's date-time format. The result is empty when there is no date or
      // formatting fails.
      NSTimestampFormatter formatterObject = new NSTimestampFormatter(super.activeLocale().dateTimeFormat());
      try {
        if(attachedTask != null && attachedTask.taskStatus() != null && attachedTask.taskStatus().dateAdded() != null) {
          ret = formatterObject.format(attachedTask.taskStatus().dateAdded());
        }
      }catch(Throwable e) {
        ExceptionLogWriter.logException(e, "ContentReview.attachedTaskDateAssign()");
      }
      
      return ret;
    }
	
	/** 
	 * attachedTaskType()
	 */
	public String attachedTaskType() {
	  String type = "";
	  if(attachedTask != null)
        type = this.getLocalizedResource(attachedTask.getName());          
	  return type;
    }
    
    /**
     * isTaskStillValid()
     * Returns true if the task is still valid, that is, its current status
     * is set and is not closed
     */
    public boolean isTaskStillValid() {
      boolean ret = false;
      if(attachedTask != null && attachedTask.taskStatus() != null && attachedTask.taskStatus().status() != null)
        if(attachedTask.taskStatus().status().intValue() != Task.STATUS_CLOSED)
          ret = true;
      return ret;
    }
    
    /** 
     * getShowAssignToMeButton
     */
    public boolean getShowAssignToMeButton() {
      boolean showAssignToMeButton = false;
      // Offered when the task is unassigned or assigned to someone else, and assigning to the
      // current user is allowed. userAssignedID is only read once the task is known to be
      // assigned. The final answer depends on whether the user can perform the task.
      if(attachedTask != null && (!attachedTask.isTaskAssigned() || !attachedTask.userAssignedID().equals(this.activeUser().guid())) && super.canAssignTasksToCurrent()) {
        showAssignToMeButton = attachedTask.canUserPerformTask(this.activeUser());
      }
      return showAssignToMeButton;
    }
    
    /**
     * isClearableTask
     * This is used for determining whether the "clear" action button should be shown
     * on this notification
     */
    public boolean isClearableTask() {
    	// instanceof is false for null, so with no attached task this returns false.
    	return (attachedTask instanceof ContentChangeTask || attachedTask instanceof ContentExpirationTask || 
    			attachedTask instanceof ReviewDateTask ||  attachedTask instanceof DBForumModerationTask ||
    			attachedTask instanceof RatingAnalysisTask || attachedTask instanceof WorkflowChangedTask );
    }
}
