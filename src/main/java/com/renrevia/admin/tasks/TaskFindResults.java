/*
 * Lists the tasks found by a search and lets the user act on them. A caller supplies the results
 * through setResults, and the row getters read the current row from taskItem. processForm sends an
 * action string to a method that returns the next page. Checkbox bindings collect tasks in
 * selectedTasks, and assignToMe gives each of them a new status assigned to the active user. The
 * history and reassign pages get this page as their return page.
 */
package com.renrevia.admin.tasks;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.model.Task;
import com.renrevia.model.TaskStatus;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.text.SimpleDateFormat;

/**
* TaskFindResults -> Class that forms the interface between the Database and
* the Task Find Results
*/
public class TaskFindResults extends AdminListPage implements INavigationForm {
	/**
	 * Created when the page is built, so returnAction opens a new TaskFind page unless
	 * setReturnPage has replaced it.
	 */
	private WOComponent returnPage = pageWithName("TaskFind");
	/**
	 * Tasks ticked across requests; setIsChecked checks membership first, so each task appears at
	 * most once.
	 */
	public NSMutableArray selectedTasks = new NSMutableArray();

	public NSArray taskResults;
	public Task taskItem ;

	protected boolean isChecked;
	protected boolean shouldShowCheckbox;

    /**
     * A null or unknown action returns null.
     */
    public WOComponent processForm( String actionChoice ) {
        if ( actionChoice != null ) {
            if ( actionChoice.equals("actionHistory") ) return actionHistory();
            if ( actionChoice.equals("returnAction"))   return returnAction();
            if ( actionChoice.equals("assignToMe")) return assignToMe();
            if ( actionChoice.equals("reassign")) return reassign();
        }
        return null;
    }

    public TaskFindResults(WOContext context) {
        super(context);
    }

    public WOComponent returnAction() {
    	return returnPage;
    }
    	
	/**
	 * If setup throws, the error is logged and the page is still returned, possibly without its
	 * task or return page.
	 */
	public WOComponent actionHistory() {
		TaskHistory ret = (TaskHistory)pageWithName("TaskHistory");
		try {
			ret.setTask(taskItem);
			ret.setSelectedUser(null);
			ret.setReturnPage(this);
		} catch  (Exception e) {
			logger.error("TaskFind.actionHistory - error setting task/returnPage");
			logger.error(e,e);
		}
		return ret;
	}
	
	public void setResults(NSArray res) {
		taskResults =res;
	}

    /**
     * Example: three results give the title followed by " (3)"; null results give " (0)".
     */
    public String getResultsTitle() {

        String ret = getLocalizedResource("TASK_FINDRESULTS_SECTION_TITLE");
        if (taskResults == null) {
            ret = ret + " (0)";
        } else {
            ret = ret + " ("+taskResults.count()+")";
        }
        return ret;
    }
    public NSArray taskResults() {
        return taskResults;
    }

    public EOEnterpriseObject taskItem() {
        return taskItem;
    }
    /**
     * Chooses a pattern by age: a task added today shows like "Today 02:15:07 PM", yesterday with
     * "Yesterday", anything older as "MM/dd/yy hh:mm:ss a". A null status or any exception yields
     * "".
     */
    public String getTaskDate(TaskStatus ts) {
		String ret = "";
		try {
	   		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy 'at' hh:mm:ss a"); 
	   		if (ts!= null) {
	   			NSTimestamp dadded = ts.dateAdded();
	   			if (DateTimeUtils.isToday(dadded)) {
	   				sdf = new SimpleDateFormat("'Today' hh:mm:ss a");
	   			} else if (DateTimeUtils.isYesterday(dadded)) {
	   				sdf = new SimpleDateFormat("'Yesterday' hh:mm:ss a");
	   			} else {
	   				sdf = new SimpleDateFormat("MM/dd/yy hh:mm:ss a");
	   			}
	   			ret = sdf.format(dadded);
	   		} else {
	   			ret = "";
	   		}
		} catch  (Exception e) {
			logger.error("TaskFind.getTaskDate error ");
			logger.error(e,e);
		}
		return ret;
	}
    
	/**
	 * Dates the row by getLastStatus(), not by taskStatus().
	 */
	public String getTaskDate() {	
    	TaskStatus ts = taskItem.getLastStatus();
    	return getTaskDate(ts);
	}
	public String getTitle() {
	return taskItem.taskName();
	}
    public String getTaskType() {
    	return getLocalizedResource(taskItem.getName());
    }
	public String getTaskPriority() {
		return getLocalizedResource(taskItem.getPriorityString());
	}
    /**
     * index is zero-based, so the first row shows "1. ".
     */
    public String itemNumber(){
    	StringBuffer sb = new StringBuffer();
    	sb.append(index+1);
    	sb.append(". ");
    	return sb.toString();
    }
    public WOComponent findTasks() {
    	return pageWithName("TaskFind");
    }
    /**
     * Builds text such as "<status>, <assigned label> <name>", or ends with the unassigned label
     * when no name is set. Nothing is appended when taskStatus() is null, and a null taskItem
     * gives "".
     */
    public String getTaskStatus() {
    	String ret = "";
    	try {
    		if (taskItem!= null) {
    			ret = ret +getLocalizedResource( taskItem.getStatusString());
    			if (taskItem.taskStatus()!= null) {
    				if (taskItem.taskStatus().userAssignedName()!=null) {
    					ret = ret +", "+getLocalizedResource("ASSIGNED_TO");
						ret = ret+" "+ taskItem.taskStatus().userAssignedName();
    				} else {
    					ret = ret +", "+getLocalizedResource("UNASSIGNED");
    				}
    			}
    		}
    	} catch (Exception e) {
    		logger.error(e,e);
    	}
    	return ret;
    }
    
    public WOComponent getReturnPage() {
        return returnPage;
    }
    public void setReturnPage(WOComponent returnPage) {
        this.returnPage = returnPage;
    }
    


	/**
	 * Cases: a null status value shows the box; an assigned task shows it unless its
	 * userAssignedID equals the active user's guid; every other status hides it.
	 */
	public boolean shouldShowCheckbox() {
		boolean ret = true;//default to true
		TaskStatus ts = taskItem.taskStatus();
		if (ts.status()!= null) {
			if (ts.status().intValue() == Task.STATUS_ASSIGNED) {
				ret = true;
				if (ts.userAssignedID()!=null) {
					if (ts.userAssignedID().equals(activeUser().guid())) {
						ret = false;
					}
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Shown only for an assigned task; a null status hides it.
	 */
	public boolean shouldShowReassignButton() {
		boolean ret = false;
		TaskStatus ts = taskItem.taskStatus();
		if (ts.status()!= null) {
			if (ts.status().intValue() == Task.STATUS_ASSIGNED) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Both the getter and the setter act on the current row, taskItem.
	 */
	public boolean isChecked() {
		boolean ret =selectedTasks.containsObject(taskItem);
		return ret;
	}
	
	public void setIsChecked(boolean newAssignedChecked) {
		
		if (newAssignedChecked) {
			if (!selectedTasks.containsObject(taskItem)) {
				selectedTasks.addObject(taskItem);
			}
		} else {
			if (selectedTasks.containsObject(taskItem)) {
				selectedTasks.removeObject(taskItem);
			}
		}
	}
	/**
	 * The active user fills both user arguments of createTaskStatus, and priority, status and
	 * comments are copied from the previous status. Changes are saved after each task, so tasks
	 * handled before a failure stay saved and revert only discards the rest. selectedTasks is not
	 * cleared afterwards.
	 */
	public WOComponent assignToMe() {
		EOEditingContext ec = cvSession().defaultEditingContext();
		try {
			for (int y=0;y<selectedTasks.count();y++) {
				Task t = (Task)selectedTasks.objectAtIndex(y);
				TaskStatus prevts = t.taskStatus();
				TaskStatus ts = t.createTaskStatus(ec,activeUser(), activeUser(),"");
				ts.setPriority(prevts.priority());
				ts.setStatus(prevts.status());
				ts.setComments(prevts.comments());
				t.setTaskStatus(ts);
				ec.saveChanges();
			}
		} catch (Exception e) {
			ec.revert();
			logger.error(e,e);
		}
		return this;
	}
	/**
	 * Acts on the current row only, not on selectedTasks.
	 */
	public WOComponent reassign() {
		Task t = taskItem;
		TaskAssignment ta = (TaskAssignment)pageWithName("TaskAssignment");
		try {
			ta.setTask(t);
			ta.setReturnPage(this);
		} catch  (Exception e) {
			logger.error(e,e);
		}
		return ta;
	}
}
