/*
 * Builds the page where a task is handed to a user, with a priority and a comment. setTask seeds
 * the chosen user and priority from the task's current status. usersForTask supplies the users
 * that can be picked; the list is cached until changeSkillsAction clears it, and it is filtered by
 * the skills selector and by the active user's role, views and teams. processForm routes the
 * submitted action name to assignAction, the cancel path or the skills toggle. assignAction
 * validates the form, writes a new TaskStatus, may send an assignment notification, saves the
 * editing context and returns the caller's page, TaskList, a message page or an error page.
 */
package com.renrevia.admin.tasks;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Task;
import com.renrevia.model.TaskStatus;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkTeam;
import com.renrevia.services.components.Message;
import com.renrevia.services.tasks.TaskFactory;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableSet;

/**
 * 'OK' - make assignment :: 'CANCEL' - back to previous page
 *
 * 
 */
public class TaskAssignment extends AdminBasePage implements INavigationForm {

    /**
     * Bound comment text; it is passed to createTaskStatus and then set again with setComments on
     * the new status.
     */
    public String commentValue = "";
    protected NSArray getUsers;
    public Task task;
    /**
     * Page returned after an assignment or a cancel; when it is null, TaskList is used instead.
     */
    private WOComponent returnPage;
    public UserInformation nextUser = null;
    public UserInformation selectedUser = null;
    /**
     * Cache of the computed user list; null means the list is rebuilt on the next call to
     * usersForTask.
     */
    private NSArray<UserInformation> usersForTask = null;
    public boolean pageError = false;
    public Integer selectedPriority = null;
    public Integer nextPriority = null;

    /**
     * Maps the submitted action name to a handler; a null or unrecognised name returns null.
     */
    public WOComponent processForm(String actionChoice) {
        if (actionChoice != null) {
            if (actionChoice.equals("assignAction")) {
                return this.assignAction();
            }
            if (actionChoice.equals("cancelAction")) {
                return this.nextPageToUse();
            }
            if (actionChoice.equals("changeSkillsAction")) {
                return this.changeSkillsAction();
            }
        }
        return null;
    }

    /**
     * Creates a new instance of TaskAssignment
     */
    public TaskAssignment(WOContext context) {
        super(context);
        // This session value, which may be null, is what stays in the field: Java runs the field's
        // "= null" initializer right after super(context) and before the rest of this constructor
        // body.
        selectedSkillSelector = (Integer) super.cvSession().objectForKey("SELECTED_SKILL_SELECTOR_KEY");
    }

    /**
     * set the task that we are working with
     *
     * @param tas task we are using
     */
    public void setTask(Task tas) {
        task = tas;
        // set initial values from the last task assignment
        try {
            // With a null task nothing changes. Priority and user are copied only when the status
            // holds a value, so the previous assignee and priority come preselected.
            if (task != null) {
                TaskStatus ts = task.taskStatus();
                if (ts != null) {
                    if (ts.priority() != null) {
                        selectedPriority = ts.priority();
                    }
                    if (ts.userAssignedID() != null) {
                        // Looks up the assignee by its stored ID in the page's default editing
                        // context, the same context that assignAction later saves.
                        selectedUser = (UserInformation) AbstractEO.objectForID(super.defaultEditingContext(), UserInformation.eoEntityName(), ts.userAssignedID());
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged; any field set before the failure keeps its value.
            logger.error("TaskAssignment.setTask error");
            logger.error(e, e);
        }

    }

    public NSArray usersForTask() {
        if (usersForTask == null) {
            try {
                // Skills default to on. Only a stored SKILLS_OFF turns them off; null or any other
                // number leaves them on.
                boolean skillsAreOn = true;
                if (selectedSkillSelector != null) {
                    if (selectedSkillSelector.intValue() == SKILLS_ON) {
                        skillsAreOn = true;
                    } else if (selectedSkillSelector.intValue() == SKILLS_OFF) {
                        skillsAreOn = false;
                    }
                }
                usersForTask = task.usersForTask(skillsAreOn);

                // if it has site level admin, all users that have site admin can be seen
                if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
                    // Privileged sessions get a union of the task's users, every site user holding
                    // the site admin role, and the active user, with the set dropping duplicates.
                    // For example, task users {A,B}, admins {B,C} and active user D give
                    // {A,B,C,D}.
                    NSMutableSet set = new NSMutableSet();
                    if (usersForTask != null) {
                        set.addObjectsFromArray(usersForTask);
                    }
                    NSArray adminUsers = UserInformation.adminUsersWithRoles(super.defaultEditingContext(), super.activeSite(), new NSArray(super.cvSession().siteAdminRole()), true);
                    if (adminUsers != null && adminUsers.count() > 0) {
                        set.addObjectsFromArray(adminUsers);
                    }
                    // include the active user as well
                    set.addObject(super.activeUser());
                    usersForTask = set.allObjects();
                } else // filter users against the active user's views and teams
                if (usersForTask != null && usersForTask.count() > 0) {
                    // Other sessions can only narrow the list. It keeps the users visible through
                    // the active user's views and then, if the site has any work teams, only the
                    // active user's teammates. For example, task users {A,B,C}, visible {A,B} and
                    // teammates {B} give {B}. A null or empty task list is left as it is.
                    NSArray usersThatCanBeSeen = UserInformation.usersForValues(super.activeSite(), true, null, null, super.activeUser().views(true), AbstractEO.yes(), false);
                    NSMutableSet allUsers = new NSMutableSet(usersForTask);
                    NSMutableSet restrictedUsers = new NSMutableSet(usersThatCanBeSeen);
                    allUsers.intersectSet(restrictedUsers);

                    NSArray teams = WorkTeam.fetchTeamsForRepository(super.defaultEditingContext(), super.activeSite());
                    if (teams != null && teams.count() > 0) {
                        NSMutableSet teammatesSet = new NSMutableSet(activeUser().allTeammates());
                        allUsers.intersectSet(teammatesSet);
                    }
                    usersForTask = allUsers.allObjects();
                }
                // Sorting applies after either branch; a null or empty list is returned unsorted.
                if (usersForTask != null && usersForTask.count() > 0) {
                    usersForTask = UserInformation.sortUserArray(usersForTask);
                }
            } catch (Throwable e) {
                // Errors are logged and swallowed. The cache keeps what it held at the failure:
                // null if the first lookup failed, so the next call retries, otherwise the list as
                // built up to the failing step.
                super.logException(e, "");
            }
        }
        return usersForTask;
    }

    public boolean isValid() {
        // Valid only when a user is selected and fail4Comments is false. pageError and
        // commentsFailed are left set as side effects of the check.
        pageError = false;
        commentsFailed = fail4Comments;
        // check for selected user
        pageError = ((selectedUser == null) || commentsFailed);
        return !pageError;
    }

    public boolean canAssignTask() {
        return super.canAssignTasksToOThers();
    }

    /**
     * Assign task to selected user
     *
     * @return the next page, or a message page if the task is already assigned
     */
    public WOComponent assignAction() {
        WOComponent nextPage = null;
        // task must be set before this action runs; currentStatus is the status as it was before
        // this reassignment.
        TaskStatus currentStatus = task.taskStatus();
        // When the form is invalid, nothing is created or saved and null is returned, which in
        // WebObjects redisplays the current page.
        if (isValid()) {
            try {
                // Only tasks whose status is NEW or UNASSIGNED are checked for an existing
                // assignment. Tasks with no status or any other status always proceed.
                boolean shouldProcess = true;
                // if the task is unassigned or canceled, make sure it is not already assigned
                if (currentStatus != null && currentStatus.status() != null && (currentStatus.status().intValue() == Task.STATUS_NEW || currentStatus.status().intValue() == Task.STATUS_UNASSIGNED)) {
                    //make sure it is not assigned first
                    if (task.isTaskAlreadyAssigned()) {
                        shouldProcess = false;
                    }
                }
                if (shouldProcess) {
                    // determine if the recipient is the same as the current
                    String currentUserAssignedID = (currentStatus != null) ? currentStatus.userAssignedID() : null;
                    // The flag starts true and turns false only when the selected user's guid
                    // equals the current assignee ID. It is therefore true when the recipient
                    // differs or there was no previous assignee, and it gates the notification
                    // below.
                    boolean itISAssignedToSameUser = true;
                    if ((currentUserAssignedID != null) && (selectedUser != null) && (selectedUser.guid().equals(currentUserAssignedID))) {
                        itISAssignedToSameUser = false;
                    }

                    // Each assignment creates a fresh TaskStatus; it becomes the task's current
                    // status through setTaskStatus further down.
                    TaskStatus ts = task.createTaskStatus(super.defaultEditingContext(), super.activeUser(), selectedUser, commentValue);
                    ts.setPriority(selectedPriority);
                    // keep the previous status if we had one;
                    // if we were cancelled before, or we never had one before,
                    // we treat it as if we had never had one before
                    if (currentStatus == null || currentStatus.status() == null || currentStatus.status().intValue() == Task.STATUS_NEW
                            || currentStatus.status().intValue() == Task.STATUS_UNASSIGNED) {
                        //We need to default it to assigned.
                        ts.setStatus(new Integer(Task.STATUS_ASSIGNED));
                    } else {
                        // Any other previous status value is carried over, so a reassignment keeps
                        // the task's existing status.
                        ts.setStatus(currentStatus.status());
                    }
                    ts.setComments(commentValue);
                    task.setTaskStatus(ts);

                    // A notification goes out only when the flag above is true, the recipient is
                    // not the user making the assignment, and the recipient accepts assigned
                    // notifications.
                    if (itISAssignedToSameUser && !super.activeUser().equals(selectedUser)) {
                        if (selectedUser.receiveAssignedNotifications()) {
                            TaskFactory.generateAssignedNotificationForTask(task, super.mailInfo(), selectedUser, null);
                        }
                    }
                    // Nothing is persisted until this save; if the save or an earlier step throws,
                    // the catch block reverts the context.
                    super.defaultEditingContext().saveChanges();
                    // go to the next page
                    nextPage = nextPageToUse();
                } else {
                    // We need to send them an error message
                    String[] replacementText = new String[]{task.taskID(), task.taskStatus().userAssignedName(), DateTimeUtils.formatDate(task.taskStatus().dateAdded(), activeLocale().dateTimeFormat())};
                    // The task is already assigned, so nothing is saved and a Message page with a
                    // link back to TaskList is shown. The localized pattern receives, through
                    // String.format, the task ID, the current assignee's name and the status date
                    // formatted with the active locale's date-time pattern.
                    nextPage = (Message) this.pageWithName("Message");
                    ((Message) nextPage).useHyperlinkData(this.getLocalizedResource("TASKLIST_RETURN_TO_INBOX"), "TaskList");
                    ((Message) nextPage).useTitle(this.getLocalizedResource("TASKS_ALREADY_ASSIGNED_TITLE"));
                    // The message HTML is built by hand: the intro text, a line break, then a
                    // one-item list holding the formatted already-assigned line.
                    StringBuffer sb = new StringBuffer();
                    sb.append(this.getLocalizedResource("TASKASSIGNEMENT_ALREADY_ASSIGNED_MESSAGE"));
                    sb.append("<BR>");
                    sb.append("<UL>");
                    sb.append("<li>");
                    sb.append(String.format(this.getLocalizedResource("TASKS_ALREADY_ASSIGNED_TO"), (Object[]) replacementText));
                    sb.append("</li>");
                    sb.append("</UL>");
                    ((Message) nextPage).useMessage(sb.toString());
                }
            } catch (Exception e) {
                logger.error(e, e);
                // revert discards the unsaved new status and any other pending changes before the
                // generic error page is returned.
                super.defaultEditingContext().revert();
                nextPage = super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_RETURN_TO_INBOX"));
            }
        }
        return nextPage;
    }

    public String getTaskTitle() {
        // Returns an empty string when no task is set.
        String ret = "";
        if (task != null) {
            ret = task.taskName();
        }
        return ret;
    }

    public WOComponent nextPageToUse() {
        // A return page supplied by the caller takes precedence; otherwise a fresh TaskList page
        // is created.
        if (returnPage != null) {
            return returnPage;
        }
        return this.pageWithName("TaskList");
    }

    public void setReturnPage(WOComponent returnPage) {
        this.returnPage = returnPage;
    }

    public NSArray priorityArray() {
        // Keys of the priority dictionary; priorityName reads each key through nextPriority.
        return Task.priorityDictionary().allKeys();
    }

    public String priorityName() {
        // nextPriority selects the localization key; a priority missing from the dictionary passes
        // null to getLocalizedResource.
        return super.getLocalizedResource((String) Task.priorityDictionary().objectForKey(nextPriority));
    }
    // a null selection is treated as skills ON
    public Integer selectedSkillSelector = null;
    public Integer skillSelector = null;
    public static final int SKILLS_ON = 1;
    public static final int SKILLS_OFF = 2;
    private NSMutableArray _skillsSelectorArray = null;

    public NSMutableArray skillsSelectorArray() {
        // Built once, holding SKILLS_ON followed by SKILLS_OFF.
        if (_skillsSelectorArray == null) {
            _skillsSelectorArray = new NSMutableArray();
            _skillsSelectorArray.addObject(new Integer(SKILLS_ON));
            _skillsSelectorArray.addObject(new Integer(SKILLS_OFF));
        }
        return _skillsSelectorArray;
    }

    public String skillSelectorName() {
        String result = null;
        // Label for skillSelector; values other than the two constants return null.
        switch (skillSelector.intValue()) {
            case SKILLS_ON:
                result = super.getLocalizedResource("TASKLIST_ON_LABEL");
                break;
            case SKILLS_OFF:
                result = super.getLocalizedResource("TASKLIST_OFF_LABEL");
                break;
            default:
        }
        return result;
    }

    public WOComponent changeSkillsAction() {
        // clearing the cache makes the user list reload with the new selector
        usersForTask = null;
        // Returning null keeps the user on this page.
        return null;
    }
    /**
     * Copied into commentsFailed by isValid; when true, the assignment is refused.
     */
    public boolean fail4Comments;

    public boolean commentsFailed;
}
