/*
 * Collects task search criteria and shows the matches on a TaskFindResults page. The checkbox
 * fields start with unassigned, open, low priority and translation switched on. getUsers lazily
 * builds two user option lists in one pass. findAction copies the chosen users and flags into a
 * TaskSearchWrapper, runs Task.getTasksFromSearch and gives the results page a way back to this
 * page.
 */
package com.renrevia.admin.tasks;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Task;
import com.renrevia.model.UserInformation;
import com.renrevia.model.delegate.TaskSearchWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class TaskFind extends AdminBasePage implements INavigationForm {

    public NSArray getUsers;
    public NSArray getAllowedUsers;
    public UserHolder userItem;
    public UserHolder userItemAllow;
    public boolean unassigned = true;
    public boolean assigned = false;
    public boolean allowedfor = false;
    public boolean open = true;
    public boolean completed = false;
    public boolean duplicated = false;
    public boolean rejected = false;
    public boolean statusHigh = false;
    public boolean statusMedium = false;
    public boolean statusLow = true;
    public boolean translation = true;
    public boolean workflow = false;

    /**
     * A null or unknown action name returns null.
     */
    public WOComponent processForm(String actionChoice) {
        if (actionChoice != null) {
            if (actionChoice.equals("cancelAction")) {
                return this.cancelAction();
            }
            if (actionChoice.equals("findAction")) {
                return this.findAction();
            }
        }
        return null;
    }

    /**
     * Creates a new instance of TaskFind
     */
    public TaskFind(WOContext context) {
        super(context);
    }

    public NSArray getUsers() {
        // Builds both lists once. The allowed-user list is the "select one" entry followed by each
        // site user; the assigned-user list also has the "all users" entry in second place. Users
        // A and B give allowed [select one, A, B] and assigned [select one, all users, A, B].
        if (getUsers == null) {
            getUsers = new NSArray();

            try {

                getUsers = UserInformation.userListWithFilter(cvSession().defaultEditingContext(), activeSite(), "");
                NSMutableArray nsm = new NSMutableArray();
                // Add the "Select One" if nothing selected
                nsm.addObject(new UserHolder(null, getLocalizedResource("TASKASSIGNMENT_USERSELECTONE")));
                if (getUsers != null) {

                    for (int y = 0; y < getUsers.count(); y++) {
                        nsm.addObject(new UserHolder((UserInformation) getUsers.objectAtIndex(y)));
                    }
                }
                // Copied before "all users" is inserted, so the allowed-user list never offers
                // that entry.
                getAllowedUsers = nsm.immutableClone();
                nsm.insertObjectAtIndex(new UserHolder(null, getLocalizedResource("ALL_USERS")), 1);
                getUsers = nsm.immutableClone();

            } catch (Exception e) {
                // On failure, both lists become empty.
                logger.error(e, e);
                getUsers = new NSArray();
                getAllowedUsers = new NSArray();
            }
        }
        return getUsers;
    }

    public NSArray getAllowedUsers() {
        // Both lists are filled together, so a null getUsers is the signal that the allowed list
        // has not been built yet.
        if (getUsers == null) {
            this.getUsers();
        }
        return getAllowedUsers;
    }

    /**
     * Pairs an optional user with the label shown in an option list; placeholder entries carry a
     * null user.
     */
    public class UserHolder {

        public UserInformation uInfo;
        public String name;

        public UserHolder(UserInformation ui) {
            uInfo = ui;
            if (ui == null) {
                name = getLocalizedResource("TASKASSIGNMENT_USERSELECTONE");
            } else {
                name = ui.fullName();
            }
        }

        public UserHolder(UserInformation ui, String name) {
            uInfo = ui;
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    public WOComponent cancelAction() {
        return this.pageWithName("TaskList");
    }

    public WOComponent findAction() {
        TaskFindResults tfr = (TaskFindResults) pageWithName("TaskFindResults");
        TaskSearchWrapper twrap = new TaskSearchWrapper();
        // Placeholder choices pass a null user into the search wrapper.
        twrap.setAllowedUser(userItemAllow.uInfo);
        twrap.setAssignedUser(userItem.uInfo);
        twrap.setCompleted(completed);
        twrap.setDuplicated(duplicated);
        twrap.setOpen(open);
        twrap.setRejected(rejected);
        twrap.setPriorityHigh(statusHigh);
        twrap.setPriorityLow(statusLow);
        twrap.setPriorityMedium(statusMedium);
        twrap.setTranslation(translation);
        twrap.setUnassigned(unassigned);
        twrap.setWorkflow(workflow);
        // The "all users" choice has no user, so it is recognised by comparing its label with the
        // localized ALL_USERS text.
        if (userItem != null && userItem.name != null) {
            twrap.setAllAssignedUsers(userItem.name.equals(this.getLocalizedResource("ALL_USERS")));
        }

        try {
            tfr.setResults(Task.getTasksFromSearch(cvSession().defaultEditingContext(), activeSite(), twrap));
        } catch (Exception e) {
            logger.error("TaskFind.findAction error");
            logger.error(e, e);
        }
        // Lets the results page come back to this form with its criteria intact.
        tfr.setReturnPage(this);
        return tfr;
    }
}
