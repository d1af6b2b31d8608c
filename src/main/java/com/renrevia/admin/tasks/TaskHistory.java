/*
 * Shows a task's status history, newest first, with actions to return, assign and perform the
 * task. A caller sets the task with setTask. statuses() sorts the task's status list once and
 * caches it, and the row getters read the current entry from statusItem. processForm sends an
 * action string to a method that returns the next page. handleTask passes the task to TaskHandler
 * and falls back to an error page if that fails.
 */
package com.renrevia.admin.tasks;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.model.Task;
import com.renrevia.model.TaskStatus;
import com.renrevia.model.UserInformation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

/**
* Site Management Class that creates the TaskHistory object
*
*/
public class TaskHistory extends AdminHoverListPage implements INavigationForm {
	public Task task;
	/**
	 * Sorted cache, null until statuses() first succeeds. assignAction resets it; setTask does
	 * not.
	 */
	private NSArray statuses=null;
	public TaskStatus statusItem=null;
	private WOComponent returnPage = null;



	public  TaskHistory(WOContext context) {
		super(context);
	}

	 
    /**
     * A null or unknown action returns null.
     */
    public WOComponent processForm( String actionChoice ) {
        if ( actionChoice != null ) {
            if ( actionChoice.equals("returnAction")) return returnAction();
            if ( actionChoice.equals("assignAction")) return assignAction();
            if ( actionChoice.equals("handleTask")) return handleTask();
        }
        return null;
    }

    /**
     * Without a return page, a new TaskList page is opened.
     */
    public WOComponent returnAction() {
    	WOComponent ret= null;
    	if (returnPage != null) {
    		ret= returnPage;
    	} else {
    		ret = pageWithName("TaskList");
    	}
    		
    	return ret;
    }
    
    

	
	
    public void setTask(Task t) {
    	task = t;
    }

    /**
     * Sorts by dateAdded in descending order. If the task has no status list, null is returned and
     * the sort is tried again on the next call.
     */
    public NSArray statuses() {
    	if (statuses==null && task!=null) {
    		if (task!=null) {
    			if (task.taskStatusList() != null) {
    			NSMutableArray orderings = new NSMutableArray();
        	   
        	    orderings.addObject(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending));
        	    statuses = EOSortOrdering.sortedArrayUsingKeyOrderArray(task.taskStatusList(),orderings);
    			}
    		}
    	}
    	return statuses;
    }
    /**
     * Returns a resource key, not localized text. An ID that is empty or only whitespace counts as
     * unassigned and gets the assign label.
     */
    public String assignButtonText() {
    	if ((task.taskStatus().userAssignedID()!=null)&&(task.taskStatus().userAssignedID().trim().length()>0)) {
    		return "TASKHISTORY_MODIFYBUTTON_ACTION_LABEL";
    	} else {
    		return "TASKHISTORY_ASSIGNBUTTON_ACTION_LABEL";
    	}
    }
	public String getAssignedTaskDate() {
   	return getTaskDate(statusItem);
	}

	/**
	 * The pattern is built from the active locale's date and time formats. Today and yesterday
	 * replace the date with a localized word, wrapped in quotes so the formatter prints it
	 * literally. A null status or any exception yields "".
	 */
	public String getTaskDate(TaskStatus ts) {
		String ret = "";
		try {
		   String timeformat = cvSession().activeLocale().timeFormat();
		   String dateformat = cvSession().activeLocale().dateFormat();
		   NSTimestampFormatter sdf = new NSTimestampFormatter(dateformat+" "+timeformat); 
		   if (ts!= null) {
		   		NSTimestamp dadded = ts.dateAdded();
		   		if (DateTimeUtils.isToday(dadded)) {
		   			sdf = new NSTimestampFormatter("'" + super.getLocalizedResource("SITE_WIDE_TODAY") +"' "+timeformat);
		   		} else if (DateTimeUtils.isYesterday(dadded)) {
		   			sdf = new NSTimestampFormatter("'" + super.getLocalizedResource("SITE_WIDE_YESTERDAY") +"' "+timeformat);
		   		} else {
		   			sdf = new NSTimestampFormatter(dateformat+" "+timeformat);
		   		}
		   		
		   		ret = sdf.format(dadded);
		   } else {
		   	ret = "";
		   }
		} catch  (Exception e) {
		   logger.error("Could not get TaskDate in TaskList");
		   logger.error(e,e);
		}
		return ret;
	}


	public String getStatus() {
	   String ret="";
	    
	   try {
	   	if (statusItem==null) {
	   		ret = "";
	   	} else {
	   		ret = getLocalizedResource(statusItem.getStatusString());
	   	}
	   } catch (Exception e) {
	      logger.error(e,e);
	   }
	   return ret;
	}

	/**
	 * The priority number indexes Task.PRIORITY, so an index outside that array, or a null
	 * statusItem, throws. The exception is caught and logged, and "" is returned.
	 */
	public String getPriority() {
		String res = "";
		try {
			if (statusItem.priority()!=null) {
				//only if it is not null, check the number
				int n = statusItem.priority().intValue();
				res=getLocalizedResource(Task.PRIORITY[n]);
			} else {
				res = super.getLocalizedResource("SITEWIDE_NONE_LABEL");
			}
		} catch (Exception e) {
			logger.error(e,e);
		}
		return res;
	}

    public String getTaskType() {
    	return getLocalizedResource(task.getName());
    }

    /**
     * Null is tested on userAssignedID, but userAssignedName is returned.
     */
    public String userAssigned() {
        String ret="";
        if (statusItem!=null && statusItem.userAssignedID() != null) {
            ret = statusItem.userAssignedName();
        } else {
        	ret=super.getLocalizedResource("SITEWIDE_NONE_LABEL");
        }
        return ret;
    }


    public String userModify() {
        String ret="";
        if (statusItem!=null && statusItem.userModifiedName() != null) {
            ret = statusItem.userModifiedName();
        } else {
        	ret=super.getLocalizedResource("SITEWIDE_NONE_LABEL");
        }
        return ret;
    }
	public void setReturnPage(WOComponent returnPage) {
		this.returnPage = returnPage;
	}


	// Used to decide whether the perform action is shown.
	public UserInformation selectedUser = null;
	public void setSelectedUser(UserInformation user) {
		selectedUser = user;
	}

	/**
	 * Clearing the cache makes the history be sorted again when the assignment page returns here.
	 */
	public WOComponent assignAction() {
	        TaskAssignment ta = (TaskAssignment)pageWithName("TaskAssignment");
	        try {
	        	ta.setTask(task);
	        	statuses = null;
	        	ta.setReturnPage((WOComponent)this);
	        } catch (Exception e) {
	           logger.error(e,e);
	        }
	        return ta;
		}

	/**
	 * Closed and ignored tasks never allow assignment. Otherwise an assigned task, or a user who may
	 * assign to others, allows it. The task needs a status with a non-null value.
	 */
	public boolean canAssignTask() {
	    boolean result = false;
	    int taskStatusInt = task.taskStatus().status().intValue();
	    if ( (taskStatusInt == Task.STATUS_CLOSED) || (taskStatusInt == Task.STATUS_IGNORED) ) {
	        result = false;
	    }
	    else {
	        if (task.isTaskAssigned()) {
	            result = true;
	        }
	        else {
	            if (super.canAssignTasksToOThers()) {
	                result = true;
	            }
	        }
	    }
	    return result;
	}

	/**
	 * Privileged roles always see the action; anyone else only when selectedUser equals the active
	 * user. TaskFindResults passes a null user, so from there only the role decides.
	 */
	public boolean showPerform() {
		return (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || (selectedUser != null && selectedUser.equals(super.activeUser())));
	}

	

	/**
	 * Copies priority and comments from the previous status and sets the given status code. On
	 * failure it logs, reverts the editing context and returns whatever status object was created
	 * before the exception, or null.
	 */
	public TaskStatus assignTask(Task t, UserInformation userToUse, int status ) {
	        TaskStatus ts=null;
	        try {
	                TaskStatus prevts = t.taskStatus();
	                ts = t.createTaskStatus(super.defaultEditingContext(),activeUser(), userToUse,"");
	                ts.setPriority(prevts.priority());
	                ts.setStatus(new Integer( status ));
	                ts.setComments(prevts.comments());
	                t.setTaskStatus(ts);
	                super.defaultEditingContext().saveChanges();
	        } catch (Exception e) {
	           logger.error(e,e);
	           super.defaultEditingContext().revert();
	        }
	        return ts;
		}

	/**
	 * Any exception, including CVException for a task with no handler page, leads to a generic
	 * error page that links back to TaskList.
	 */
	public WOComponent handleTask() {
            WOComponent nextPage = null;
            try {
                TaskHandler handler = new TaskHandler(super.cvSession());
                nextPage = handler.handleTask(task);
            } catch (Exception e) {
                logger.error(e,e);
                nextPage = super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_ERROR_RETURN_LINK"));
            }

            return nextPage;
        }

}
