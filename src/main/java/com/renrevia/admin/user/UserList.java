/*
 * A WebObjects page that lists the users of the active site and offers actions on them: add, edit,
 * activate or deactivate, add to a team, search again and filter by status. useWrapper or
 * setFilter builds an EOQualifier, and when none is given it derives one from selectedStatus.
 * setWODisplayGroup then makes sure the display group exists, and userArray fetches at most 500
 * users sorted by name into userList, which is loaded into the group in batches of 20. processForm
 * routes submitted action names to the action methods. Those methods use the page flow, returnPage
 * and parentTeam to choose the next page. Many methods read the per-row user field, so it must
 * hold the current row before they run.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.tasks.TaskList;
import com.renrevia.foundation.database.SQLHelper;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.InactiveAccountTask;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.utilities.HasPageFlow;
import com.renrevia.model.utilities.StackPageFlow;
import com.renrevia.model.utilities.StackPageFlow.HasPageMemento;
import com.renrevia.model.utilities.StackPageFlow.PageMemento;
import com.renrevia.model.utilities.logs.audit.UserActivityLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog.SecurityAction;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.renrevia.services.wrappers.UserXMLWrapper.UserFilterStatus;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Displays a list of all Users and provides action buttons for these Users
 */
public class UserList extends AdminHoverListPage implements INavigationForm, IWrappedBasePage, HasPageFlow<String>,
        		HasPageMemento<UserFind>  {

    /**
     * Prefix for the messages that this class writes to the exception log.
     */
    private static final String _className = "UserList";

    /**
     * Qualifier used for the fetch. When setFilter receives null, it replaces this with a default
     * built from selectedStatus and isAdminUser.
     */
    public EOQualifier filter = null;

    /**
     * Chooses between console and web users. It decides the permission check in canModifyUser, the
     * default qualifier, which count sectionTitles asks for, and what newSearch and
     * applyStatusFilter pass on.
     */
    public boolean isAdminUser = true;

    /**
     * Result of the most recent userArray fetch, which usersInList also checks. It keeps its
     * previous value when a fetch fails.
     */
    public NSArray userList = null;

    /**
     * Style name that the status label methods set as a side effect: "normal" for active users and
     * "normalactive" for every other status. Read it after statusString to get the style for that
     * row.
     */
    public String statusFont = "normal";

    /**
     * Current row. changeStatus, adminUserImage, editAction, statusString, the name strings and
     * the selection checkbox accessors all act on whatever user this holds.
     */
    public UserInformation user = null;

    /**
     * Upper bound on the fetch in userArray. sectionTitles takes a result of exactly this size
     * (500) to mean more users may exist.
     */
    private final int fetchLimit = 500;

    /**
     * Batch size, applied only when setWODisplayGroup first creates the display group.
     */
    private final int numberOfObjectsPerBatch = 20;

    /**
     * Page that led here. refineSearch returns it, and referredBySearch checks whether its name
     * ends in "UserFind".
     */
    private WOComponent retPage = null;

    /**
     * Team that addMembers adds selected users to. Non-null means this list is a team-member
     * search, and cancelAction needs it to go back to TeamMembersList.
     */
    private WorkTeam parentTeam = null;

    /**
     * Users ticked through setAddThisUser, held without duplicates. addMembers iterates over them.
     */
    protected NSMutableArray _selectedObjects = new NSMutableArray();

    /**
     * Set by validateAddition when addMembers is called with nothing selected.
     */
    public boolean selectionError = false;

    /**
     * Read only by cancelAction, and only when the page flow does not point to TeamMembersList.
     */
    private boolean returnToTaskList = false;

    public List mylist = null;

    public Object mystring = null;

    /**
     * Stack of page names. Its current page names the place that addMembers and cancelAction
     * return to.
     */
    private StackPageFlow<String> pageFlow;

    // STATUS FILTER RELATED
    private UserFilterStatus statusFilterType = UserFilterStatus.ACTIVE;

    /**
     * Status that drives the default qualifier in setFilter and the heading key in sectionTitles.
     * It starts as ACTIVE.
     */
    private UserFilterStatus selectedStatus = UserFilterStatus.ACTIVE;

    /**
     * Options for the status popup. statusList builds it lazily, and setSelectedStatus replaces
     * it.
     */
    private NSArray<UserFilterStatus> statusList;

    /** Constructor */
    public UserList(WOContext context) {
        super(context);
    }

    /**
     * This is the default team parent object that will be initialized
     * by the page that is using the list page. This is used so that
     * users can be added directly from one team
     */
    public void setParentTeam(WorkTeam team) {
        // Only stored here. editAction passes it on to UserPreview, and addMembers and
        // cancelAction hand it to TeamMembersList.
        parentTeam = team;
    }

    public WorkTeam getParentTeam() {
        return parentTeam;
    }

    public void setReturnToTaskList(boolean val) {
        // Makes cancelAction return to the task list instead of UserHome.
        returnToTaskList = val;
    }

    public boolean returnToTaskList() {
        return returnToTaskList;
    }

    public void setIsAdminUser(boolean val) {
        isAdminUser = val;
    }

    public boolean notTeamMemberSearch() {
        // A null parent team means a general user search rather than picking members for a team.
        return getParentTeam() == null;
    }

    public String activeStatus() {
        // Sets statusFont as a side effect so the row's style matches its label. Only the active
        // status uses "normal".
        statusFont = "normal";
        return ((CVSession) session()).getLocalizedResource("USERLIST_ACTIVESTATUS");
    }

    public WOComponent addNewUser() {
        // Hands the current filter and status to UserInfo in a wrapper. It starts a new page flow
        // with "UserList" as its first entry instead of extending this page's flow.
        UserXMLWrapper wrapper = new UserXMLWrapper(true);

        UserInfo nextPage = pageWithName(UserInfo.class);

        wrapper.setAdminUser(true);
        wrapper.setSelectedFilterStatus(selectedStatus());
        wrapper.setFilter(filter);

        nextPage.useWrapper(wrapper);

        StackPageFlow<String> pageFlow = StackPageFlow.newPageFlowStartingWith("UserList");
        nextPage.setPageFlow(pageFlow);

        return (nextPage);
    }

    /** This method pushes a new screen onto the stack requesting data about a new web user */
    public WOComponent addNewWebUser() {
        // Identical to addNewUser except that the wrapper is marked as a web user, with
        // setAdminUser(false).
        UserXMLWrapper wrapper = new UserXMLWrapper(true);

        UserInfo nextPage = pageWithName(UserInfo.class);

        wrapper.setAdminUser(false);
        wrapper.setSelectedFilterStatus(selectedStatus());
        wrapper.setFilter(filter);

        nextPage.useWrapper(wrapper);

        StackPageFlow<String> pageFlow = StackPageFlow.newPageFlowStartingWith("UserList");
        nextPage.setPageFlow(pageFlow);

        return (nextPage);
    }

    /**
     * This method determines whether we have Admin or Web user
     * and provides authorization for each
     */
    public boolean canModifyUser() {
        // Console user lists need the "canAddUser" permission on "UserList". Web user lists defer
        // to the base class check.
        if (isAdminUser) {
            return CVSecurityProvider.authorize((CVSession) session(), "UserList", "canAddUser");
        } else {
            return super.canModifyWebUsers();
        }
    }

    public void changeStatus() {
        try {
            String action = null;
            SecurityAction securityAction = null;
            // The branch tests the state after toggling. Activation also stamps the last login
            // with the current time and clears the user's pending inactive-account tasks.
            user.toggleActive();
            if (user.isActive()) {
                action = "ACTIVATED";
                securityAction = SecurityAction.USER_ACTIVATED;
                user.setLastlogin(new NSTimestamp());
                // An activated user no longer needs the InactiveAccountTasks
                // that were created for the user.
                InactiveAccountTask.clearTasksForUser(defaultEditingContext(), this.user);
            } else {
                action = "INACTIVATED";
                securityAction = SecurityAction.USER_INACTIVATED;
            }
            // Saving comes before both log calls, so the activity and security logs are written
            // only once the change has been committed.
            cvSession().defaultEditingContext().saveChanges();
            UserActivityLog.logUpdateUser(user);
            // Builds the audit text, for example "USER ACTIVATED WEB USER USERGUID=" followed by
            // the user's guid for a web user being activated.
            String userType = user.isAdminUser() ? "CONSOLE" : "WEB";
            String comments = "USER " + action + " " + userType + " USER USERGUID=" + user.guid();
            SecurityAuditLog.info(securityAction, super.activeLocale(), super.activeSite(), super.activeUser(),
                            comments, super.clientIpAddress());
        } catch (Throwable exception) {
            // Any Throwable, including one from the save, is logged. The editing context is then
            // reverted, which discards the pending toggle and the other unsaved changes.
            ExceptionLogWriter.logException(exception, _className + ".changeStatus()  Unable to change status for user "
                            + user, cvSession().defaultEditingContext());
            cvSession().defaultEditingContext().revert();
        }
    }

    public String adminUserImage() {

        String result = "";
        // Picks one of four icons from console or web crossed with active or not. Locked, imported
        // and inactive users all get the "_locked" icon because only isActive is tested.
        if (user.isAdminUser()) {
            if (user.isActive()) {
                result = "adminuser.gif";
            } else {
                result = "adminuser_locked.gif";
            }
        } else {
            if (user.isActive()) {
                result = "webuser.gif";
            } else {
                result = "webuser_locked.gif";
            }
        }
        return (result);
    }

    /** This method edits a user's information and returns a component on the stack */
    public WOComponent editAction() {

        // Passes the filter, the current row's user and the status to UserPreview, along with
        // parentTeam.
        UserXMLWrapper wrapper = new UserXMLWrapper();

        wrapper.setFilter(filter);
        wrapper.setUser(user);
        wrapper.setSelectedFilterStatus(selectedStatus());

        WOComponent nextPage = (WOComponent) pageWithName(UserPreview.class);
        ((UserPreview) nextPage).useWrapper(wrapper);
        ((UserPreview) nextPage).setParentTeam(this.parentTeam);

        // When a search page led here, a memento holding that UserFind page is pushed with
        // "UserList" on the flow, and setPageMemento can later restore it as the return page.
        // Otherwise only the page name is pushed, onto this page's flow or onto a new one if there
        // is none.
        if (referredBySearch()) {
        	PageMemento<UserFind> pageMemento = createPageMemento();
        	((UserPreview) nextPage).setPageFlow(StackPageFlow.addToOrCreatePageFlowWith("UserList", pageMemento, this.getPageFlow()));
        } else {
        	((UserPreview) nextPage).setPageFlow(StackPageFlow.addToOrCreatePageFlowWith("UserList", this.getPageFlow()));
        }
        return (nextPage);
    }

    /** A wrapper for the return hyperlink's text */
    public String hyperlinkText() {
        return ((CVSession) session()).getLocalizedResource("USERLIST_RETURN_TO_USER_MAINTENANCE");
    }

    public String importedStatus() {
        // Same pattern as activeStatus, but with the highlighted "normalactive" style.
        statusFont = "normalactive";
        return ((CVSession) session()).getLocalizedResource("USERLIST_IMPORTEDSTATUS");
    }

    public String inactiveStatus() {
        statusFont = "normalactive";
        return ((CVSession) session()).getLocalizedResource("USERLIST_INACTIVESTATUS");
    }

    public String lockedStatus() {
        statusFont = "normalactive";
        return ((CVSession) session()).getLocalizedResource("USERLIST_LOCKEDSTATUS");
    }

    /** Uses the 'action' string to determine which command was entered and calls the appropriate method */
    public WOComponent processForm(String actionChoice) {

        // Matches the trimmed action name without regard to case and calls the matching action. A
        // null or unrecognized name returns null.
        WOComponent nextPage = null;
        if (actionChoice != null) {
            if (actionChoice.trim().toUpperCase().equals("ADDNEWUSER")) {
                nextPage = addNewUser();
            } else if (actionChoice.trim().toUpperCase().equals("EDITACTION")) {
                nextPage = editAction();
            } else if (actionChoice.trim().equalsIgnoreCase("addNewWebUser")) {
                nextPage = addNewWebUser();
            } else if (actionChoice.trim().equalsIgnoreCase("refineSearch")) {
                nextPage = refineSearch();
            } else if (actionChoice.trim().equalsIgnoreCase("newSearch")) {
                nextPage = newSearch();
            } else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
                nextPage = cancelAction();
            } else if (actionChoice.trim().equalsIgnoreCase("addToTeam")) {
                nextPage = addMembers();
            }

            // Paging next/prev actions
            else if (actionChoice.trim().equalsIgnoreCase("cvdisplaybatchsubmitnext")) {
                // These two paging names come from the batch navigation controls and move the
                // shared display group one batch.
                nextPage = nextAction();
            } else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("cvdisplaybatchsubmitprev")) {
                nextPage = prevAction();
            }
            // Status filter action
            else if (actionChoice.trim().equalsIgnoreCase("applyStatusFilter")) {
            	nextPage = applyStatusFilter();
            }

            else if (actionChoice.trim().startsWith("cvdisplaybatchindex")) {
                // Handles names such as "cvdisplaybatchindex+3". The first token is skipped, "3"
                // is parsed and goToIndex(3) runs. Unlike the other names, this prefix test is
                // case-sensitive, and the text after the first "+" must be an integer.
                StringTokenizer st = new StringTokenizer(actionChoice, "+");
                st.nextToken();
                String index = st.nextToken();
                if (index != null) {
                    int indexToUse = Integer.parseInt(index);

                    nextPage = goToIndex(indexToUse);

                }
            }

        }
        return nextPage;
    }

    @Override
	public WOComponent prevAction() {

        // Steps the display group back one batch. The cast is there because processForm returns a
        // WOComponent.
        return (WOComponent) dataDisplayGroup.displayPreviousBatch();
    }

    @Override
	public WOComponent nextAction() {

        return (WOComponent) dataDisplayGroup.displayNextBatch();
    }

    public WOComponent goToIndex(int indexToUse) {
        // Converts a zero-based index to the display group's one-based batch index, so 0 selects
        // batch 1. Returning null keeps the request on this page.
        dataDisplayGroup.setCurrentBatchIndex(indexToUse + 1);
        return null;

    }

    /**
     * Uses the users that are currently selected from the list and adds
     * them as members to the parent team
     */
    public WOComponent addMembers() {
        WOComponent nextPage = null;
        // Nothing happens and null is returned unless at least one user is selected. Each user is
        // saved and logged on its own, so users handled before a failing save stay added, and the
        // exception propagates.
        if (validateAddition()) {
            for (int i = 0; i < _selectedObjects.count(); i++) {
                UserInformation user = (UserInformation) _selectedObjects.objectAtIndex(i);
                // Add the parent team as a relationship object for the user
                user.addObjectToBothSidesOfRelationshipWithKey(getParentTeam(), UserInformation.workTeamsKey());
                defaultEditingContext().saveChanges();
                UserActivityLog.logUpdateUser(user);
                String userType = user.isAdminUser() ? "CONSOLE" : "WEB";
                String comments = "USER MODIFIED " + userType + " USER USERGUID=" + user.guid();
                SecurityAuditLog.info(SecurityAction.USER_MODIFIED, super.activeLocale(), super.activeSite(), super
                                .activeUser(), comments, super.clientIpAddress());
            }

            // The only return destination supported is TeamMembersList. Any other current page in
            // the flow is logged as an error and null is returned.
            String returnPageName = (getPageFlow() != null ? getPageFlow().getCurrentPage() : null);

            if (TeamMembersList.class.getSimpleName().equals(returnPageName)) {
                nextPage = pageWithName("TeamMembersList");
                ((TeamMembersList) nextPage).setParentTeam(getParentTeam());
                ((TeamMembersList) nextPage).setWODisplayGroup();
            } else {
                logger.error("PAGEFLOW: UserList.addMembers(): " + "returnPageName [" + returnPageName
                                + "] is not TeamMembersList!");
            }
        }
        return nextPage;
    }

    /** This method validates whether we have users in a selection */
    private boolean validateAddition() {
        // Reset on every call so that an error from an earlier attempt does not linger.
        selectionError = false;
        if (_selectedObjects == null || _selectedObjects.count() == 0) {
            selectionError = true;
        }
        return (!selectionError);
    }

    /*
     * The page that referred here, such as a UserFind.
     */
    public void setReturnPage(WOComponent ret) {
        retPage = ret;
    }

    public WOComponent getReturnPage() {
        return retPage;
    }

    /** This method sends one back to the UserFind component for further narrowing of search results */
    public WOComponent refineSearch() {
        // Returns whatever page was set with setReturnPage, which may be null.
        return (getReturnPage());
    }

    /** This method returns a component for the ability to search for a new object */
    public WOComponent newSearch() {
        // A new search page keeps only the console or web choice. The filter and status are not
        // passed on.
        UserFind nextPage = pageWithName(UserFind.class);
        nextPage.setIsAdminUser(isAdminUser);
        return (nextPage);
    }

    /** This method cancels the action and will return one to the parent component or the UserHome */
    public WOComponent cancelAction() {
        // Checks are made in order: TeamMembersList from the page flow first, then the task list
        // flag, then UserHome as the default.
        WOComponent nextPage = null;

        String returnPageName = (getPageFlow() != null ? getPageFlow().getCurrentPage() : null);

        // If the page flow is set to return to the TeamMembersList,
        // do so.
        if (TeamMembersList.class.getSimpleName().equals(returnPageName)) {
            // Returning to TeamMembersList needs the team. Without it the error is logged and null
            // is returned.
            if (getParentTeam() != null) {
                nextPage = pageWithName(TeamMembersList.class);
                ((TeamMembersList) nextPage).setParentTeam(getParentTeam());
                ((TeamMembersList) nextPage).setWODisplayGroup();
            } else {
                logger.error("PAGEFLOW: UserList.cancelAction(): " + "returnPageName [" + returnPageName
                                + "] - parentTeam is null!");
            }
        }
        // If the page flow indicates return to the TaskList
        else if (returnToTaskList()) {
            // Try to retrieve the TaskList from the session.
            nextPage = TaskList.getTaskListFromSession(session());
            // We'll reload it if it's no longer there.
            if (nextPage == null) {
                // Used when the session no longer holds a task list page.
                nextPage = (WOComponent) pageWithName(TaskList.class);
            }
        }
        // By default we just return to the UserHome
        else {
            nextPage = (WOComponent) pageWithName(UserHome.class);
        }
        return (nextPage);
    }

    public boolean referredBySearch() {
        WOComponent searchPage = getReturnPage();
        // Matches on the component name suffix, so any component whose name ends in "UserFind"
        // counts as a search.
        return (searchPage != null && searchPage.name().endsWith("UserFind"));
    }

    /*
     * Opens a new user list using the current filter
     */
    public WOComponent goUserList() {
        // setFilter on the new page fetches right away. Because a filter is passed, that page's
        // own default status matters only if filter is null.
        WOComponent nextPage = pageWithName(UserList.class);
        ((UserList) nextPage).setFilter(filter);
        return (nextPage);
    }

    /** Determines the header for the section on the page */

    public String sectionTitles() {
        // Relies on setFilter having already created and loaded the display group. Each status
        // maps to database codes: Y for active, L for locked, N for inactive and M for imported.
        // ALL passes null instead of a list.
        String sectionTitle = "";
        CVSession session = (CVSession) session();
        String userFilterSectionResource = "";

        boolean isfetchLimitReached = false;
        int totalUserCount = 0;
        // Exactly 500 loaded users means the fetch may have been cut off, so only then is the real
        // total counted.
        isfetchLimitReached = (dataDisplayGroup.allObjects().count() == fetchLimit);

        NSMutableArray<String> status = new NSMutableArray();

        // Derive the resource key from the selected status.
        if (selectedStatus() != null) {

            if (selectedStatus().equals(UserFilterStatus.ACTIVE)) {
                userFilterSectionResource = "USERLIST_ACTIVEUSERS";
                status.addObject("Y");
            } else if (selectedStatus().equals(UserFilterStatus.LOCKED)) {
                userFilterSectionResource = "USERLIST_LOCKEDUSERS";
                status.addObject("L");
            } else if (selectedStatus().equals(UserFilterStatus.INACTIVE)) {
                userFilterSectionResource = "USERLIST_INACTIVEUSERS";
                status.addObject("N");
            } else if (selectedStatus().equals(UserFilterStatus.IMPORTED)) {
                userFilterSectionResource = "USERLIST_IMPORTEDUSERS";
                status.addObject("M");
            } else if (selectedStatus().equals(UserFilterStatus.ALL)) {
                userFilterSectionResource = "USERLIST_ALLUSERS";
                status = null;
            }else if (selectedStatus().equals(UserFilterStatus.ACTIVE_INACTIVE)) {
                userFilterSectionResource = "USERLIST_ACTIVE_INACTIVEUSERS";
                status.addObject("Y");
                status.addObject("N");
            }else if (selectedStatus().equals(UserFilterStatus.INACTIVE_LOCKED)) {
                userFilterSectionResource = "USERLIST_INACTIVE_LOCKEDUSERS";
                status.addObject("N");
                status.addObject("L");
            }else if (selectedStatus().equals(UserFilterStatus.ACTIVE_LOCKED)) {
                userFilterSectionResource = "USERLIST_ACTIVE_LOCKEDUSERS";
                status.addObject("Y");
                status.addObject("L");
            }else if (selectedStatus().equals(UserFilterStatus.ACTIVE_IMPORTED)) {
                userFilterSectionResource = "USERLIST_ACTIVE_IMPORTEDUSERS";
                status.addObject("Y");
                status.addObject("M");
            }else if (selectedStatus().equals(UserFilterStatus.INACTIVE_IMPORTED)) {
                userFilterSectionResource = "USERLIST_INACTIVE_IMPORTEDUSERS";
                status.addObject("N");
                status.addObject("M");
            }
            else if (selectedStatus().equals(UserFilterStatus.LOCKED_IMPORTED)) {
                userFilterSectionResource = "USERLIST_LOCKED_IMPORTEDUSERS";
                status.addObject("L");
                status.addObject("M");
            }
            else if (selectedStatus().equals(UserFilterStatus.ACTIVE_IMPORTED_INACTIVE)) {
                userFilterSectionResource = "USERLIST_ACTIVE_IMPORTED_INACTIVEUSERS";
                status.addObject("Y");
                status.addObject("M");
                status.addObject("N");
            }
            else if (selectedStatus().equals(UserFilterStatus.ACTIVE_IMPORTED_LOCKED)) {
                userFilterSectionResource = "USERLIST_ACTIVE_IMPORTED_LOCKEDUSERS";
                status.addObject("Y");
                status.addObject("M");
                status.addObject("L");
            }
            else if (selectedStatus().equals(UserFilterStatus.ACTIVE_INACTIVE_LOCKED)) {
                userFilterSectionResource = "USERLIST_ACTIVE_INACTIVE_LOCKEDUSERS";
                status.addObject("Y");
                status.addObject("N");
                status.addObject("L");
            }
            else if (selectedStatus().equals(UserFilterStatus.IMPORTED_INACTIVE_LOCKED)) {
                userFilterSectionResource = "USERLIST_IMPORTED_INACTIVE_LOCKEDUSERS";
                status.addObject("M");
                status.addObject("N");
                status.addObject("L");
            }

        }

        // Test for the fetch limit and get the total user count based on admin or not.
        if (isfetchLimitReached) {
            if (isAdminUser) {
                totalUserCount = UserInformation.numberOfAdminUsersForDomain(session.defaultEditingContext(),
                		session.activeSite(), status);
            } else {
                totalUserCount = UserInformation.numberOfWebUsersForDomain(session.defaultEditingContext(),
                		session.activeSite(), status);
            }
        }

        // Example: ACTIVE with 500 loaded and 1200 counted gives the
        // "USERLIST_ACTIVEUSERS_LIMITED_TO" text filled with 500 and 1200. A count of exactly 500,
        // or fewer than 500 loaded (the count stays 0), gives the normal heading with the loaded
        // count.
        if (totalUserCount > fetchLimit) {
            sectionTitle = super.getLocalizedResourceWithReplacementText(userFilterSectionResource + "_LIMITED_TO", fetchLimit, totalUserCount);
        } else {
            sectionTitle = super.sectionHeadingTitleWithCount(userFilterSectionResource, dataDisplayGroup.allObjects());
        }

        return (sectionTitle);
    }

    public void setFilter(EOQualifier value) {

        // The value is stored as given. Only a null value is replaced by a default qualifier.
        this.filter = value;

        try {

            if (filter == null) {

                NSMutableArray<String> selectedStatuses = new NSMutableArray();
                // Only the four single statuses add a code. ALL and the combined statuses leave
                // the list empty. A null status throws here and ends in the catch block.
                switch (selectedStatus()) {

                    case ACTIVE:
                        selectedStatuses.add("Y");
                        break;
                    case LOCKED:
                        selectedStatuses.add("L");
                        break;
                    case INACTIVE:
                        selectedStatuses.add("N");
                        break;
                    case IMPORTED:
                        selectedStatuses.add("M");
                        break;
                }

                // Privileged roles get a qualifier without a views restriction. Other users are
                // limited to the views of the active user, and the final flag differs between the
                // two calls.
                if(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()){

                    filter = UserInformation.qualifierForUsers(super.activeSite(), isAdminUser, null, null ,
                            null, null, null, null, null, null, selectedStatuses, null, null, true, true, true);

                } else {

                    filter = UserInformation.qualifierForUsers(super.activeSite(), isAdminUser, null, null, null, null, null, null,
                            super.activeUser().views(true),
                            null, selectedStatuses, null, null, true, true, false);
                }
            }

            // The group must exist before it is loaded. Any failure is logged with the value
            // passed in, and the group keeps whatever objects it had before.
            setWODisplayGroup();
            dataDisplayGroup.setObjectArray(userArray());

        } catch (Throwable dbException) {
            ExceptionLogWriter.logException(dbException, _className + ".setFilter() value=" + value);
        }
    }

    /**
     * Creates the WODisplayGroup object that is used to hold the
     * user list, if it does not exist yet.
     */
    public void setWODisplayGroup() {
        // Created only once. Later calls keep the existing group, its objects and its batch
        // position.
        if (dataDisplayGroup == null) {
            dataDisplayGroup = new WODisplayGroup();
            dataDisplayGroup.setNumberOfObjectsPerBatch(numberOfObjectsPerBatch);
        }
    }

    public boolean addThisUser() {
        // Checkbox getter for the current row: true when that user is already selected.
        return _selectedObjects.containsObject(user);
    }

    /**
     * Adds the current row on true and removes it on false, so repeated submissions leave at most
     * one entry per user.
     */
    public void setAddThisUser(boolean val) {
        if (val == true) {
            if (_selectedObjects.containsObject(user) == false) {
                _selectedObjects.addObject(user);
            }
        } else if (_selectedObjects.containsObject(user) == true) {
            _selectedObjects.removeObject(user);
        }
    }

    public String statusString() {
        String status = null;
        // Order of precedence is active, then locked, then imported, with inactive as the
        // fallback. Each call also sets statusFont.
        if (user.isActive()) {
            status = activeStatus();
        } else if (user.isAccountLocked()) {
            status = lockedStatus();
        } else if (user.isAccountImported()) {
            status = importedStatus();
        } else {
            // Else assume the user is inactive
            status = inactiveStatus();
        }

        return (status);
    }

    /** Uses the EOBaseWrapper to initialize the EOQualifier for this object */
    @Override
    public void useWrapper(EOBaseWrapper wrapperToUse) {
        // Only a UserXMLWrapper is used. setFilter runs before setSelectedStatus, so a null
        // wrapper filter is replaced using the status already held. The wrapper's status then
        // updates the popup list and the heading.
        if (wrapperToUse != null && wrapperToUse instanceof UserXMLWrapper) {

            setFilter(((UserXMLWrapper) wrapperToUse).filter());
            if (((UserXMLWrapper) wrapperToUse).getSelectedFilterStatus() != null) {
                setSelectedStatus(((UserXMLWrapper) wrapperToUse).getSelectedFilterStatus());
            }
        }
    }

    public NSArray userSortOrder() {

        // Sorts by last name, then first name, both case-insensitive and ascending.
        NSMutableArray userSortOrder = new NSMutableArray();
        userSortOrder.addObject(EOSortOrdering.sortOrderingWithKey("lastName",
                        SQLHelper.compareCaseInsensitiveAscending()));
        userSortOrder.addObject(EOSortOrdering.sortOrderingWithKey("firstName",
                        SQLHelper.compareCaseInsensitiveAscending()));

        return (userSortOrder);
    }

    public NSArray userArray() {

        try {
            // The fetch is capped at fetchLimit. On a CVDatabaseException, userList keeps its
            // previous value, which is null on the first fetch.
            userList = UserInformation.usersWithQualifier(super.defaultEditingContext(), filter, this.userSortOrder(),
                            fetchLimit);
        } catch (CVDatabaseException e) {
            ExceptionLogWriter.logException(e, _className + ".setFilter() Problem generating the user list array, "
                            + "fetch failed for filter: " + this.filter);
        }

        return (userList);
    }

    public String userInformationString() {

        StringBuffer sb = new StringBuffer();
        sb.append(user.login());

        return (sb.toString());
    }

    public String userNameString() {

        // Formats the name as "Last, First".
        StringBuffer sb = new StringBuffer();
        sb.append(user.lastName());
        sb.append(", ");
        sb.append(user.firstName());

        return (sb.toString());
    }

    /**
     * Checks to see if there are users in the list
     */
    public boolean usersInList() {
        boolean retValue = false;
        // Checks the last fetch result rather than the display group. It is false on null or
        // empty.
        retValue = ((userList != null) && (userList.count() > 0));
        return (retValue);
    }

    public StackPageFlow<String> getPageFlow() {
        return pageFlow;
    }

    public void setPageFlow(StackPageFlow<String> pageFlow) {
        this.pageFlow = pageFlow;
    }

    public PageMemento<UserFind> createPageMemento() {
    	// A memento is only made when a UserFind led here. Otherwise null is returned.
    	if (referredBySearch()) {
    		PageMemento<UserFind> pageMemento = new PageMemento<UserFind>();
    		pageMemento.setState((UserFind) getReturnPage());
    		return pageMemento;
    	}
    	return null;
    }

    public void setPageMemento(PageMemento<UserFind> pageMemento) {
    	// A null memento is ignored, so the current return page stays.
    	if (pageMemento != null) {
    		UserFind userFind = pageMemento.getState();
    		setReturnPage(userFind);
    	}
    }

    // STATUS FILTER RELATED
    public UserFilterStatus selectedStatus() {
        return this.selectedStatus;
    }

    public void setSelectedStatus(UserFilterStatus selectedStatus) {

        // Rebuilds the popup from the current list. All combined statuses are removed, and the
        // selected one, if combined, goes first. For example, the default five with ACTIVE_LOCKED
        // selected become ACTIVE_LOCKED, ACTIVE, LOCKED, IMPORTED, INACTIVE, ALL. Choosing ACTIVE
        // afterwards returns the list to the original five. A null argument throws at the first
        // equals.
        this.selectedStatus = selectedStatus;

        // Create a new list of statuses for the popup based on the current
        // selection: drop the combined statuses and put the selected
        // combined status, if any, first.
        NSMutableArray<UserFilterStatus> list = new NSMutableArray();
        list.addAll(statusList());

        list.removeObject(UserFilterStatus.ACTIVE_INACTIVE);
        list.removeObject(UserFilterStatus.ACTIVE_LOCKED);
        list.removeObject(UserFilterStatus.INACTIVE_LOCKED);

        list.removeObject(UserFilterStatus.ACTIVE_IMPORTED);
        list.removeObject(UserFilterStatus.INACTIVE_IMPORTED);
        list.removeObject(UserFilterStatus.LOCKED_IMPORTED);

        list.removeObject(UserFilterStatus.ACTIVE_IMPORTED_INACTIVE);
        list.removeObject(UserFilterStatus.ACTIVE_IMPORTED_LOCKED);
        list.removeObject(UserFilterStatus.ACTIVE_INACTIVE_LOCKED);
        list.removeObject(UserFilterStatus.IMPORTED_INACTIVE_LOCKED);

        if(selectedStatus.equals(UserFilterStatus.ACTIVE_INACTIVE)){
            list.insertObjectAtIndex(UserFilterStatus.ACTIVE_INACTIVE, 0);
        }else if(selectedStatus.equals(UserFilterStatus.INACTIVE_LOCKED)){
            list.insertObjectAtIndex(UserFilterStatus.INACTIVE_LOCKED, 0);
        }else if(selectedStatus.equals(UserFilterStatus.ACTIVE_LOCKED)){
            list.insertObjectAtIndex(UserFilterStatus.ACTIVE_LOCKED, 0);
        }else if(selectedStatus.equals(UserFilterStatus.ACTIVE_IMPORTED)){
            list.insertObjectAtIndex(UserFilterStatus.ACTIVE_IMPORTED, 0);
        }else if(selectedStatus.equals(UserFilterStatus.INACTIVE_IMPORTED)){
            list.insertObjectAtIndex(UserFilterStatus.INACTIVE_IMPORTED, 0);
        }else if(selectedStatus.equals(UserFilterStatus.LOCKED_IMPORTED)){
            list.insertObjectAtIndex(UserFilterStatus.LOCKED_IMPORTED, 0);
        }else if(selectedStatus.equals(UserFilterStatus.ACTIVE_IMPORTED_INACTIVE)){
            list.insertObjectAtIndex(UserFilterStatus.ACTIVE_IMPORTED_INACTIVE, 0);
        }else if(selectedStatus.equals(UserFilterStatus.ACTIVE_IMPORTED_LOCKED)){
            list.insertObjectAtIndex(UserFilterStatus.ACTIVE_IMPORTED_LOCKED, 0);
        }else if(selectedStatus.equals(UserFilterStatus.ACTIVE_INACTIVE_LOCKED)){
            list.insertObjectAtIndex(UserFilterStatus.ACTIVE_INACTIVE_LOCKED, 0);
        }else if(selectedStatus.equals(UserFilterStatus.IMPORTED_INACTIVE_LOCKED)){
            list.insertObjectAtIndex(UserFilterStatus.IMPORTED_INACTIVE_LOCKED, 0);
        }


        setStatusList(list);
    }

    public String statusFilterName() {

        String filterName = null;
        // Reads statusFilterType, not selectedStatus. Each constant maps to its own resource key,
        // except ALL, which uses the generic "ALL" key.
        switch (statusFilterType()) {

        case ACTIVE:
            filterName = getLocalizedResource("USERLIST_ACTIVESTATUS");
            break;
        case LOCKED:
            filterName = getLocalizedResource("USERLIST_LOCKEDSTATUS");
            break;
        case INACTIVE:
            filterName = getLocalizedResource("USERLIST_INACTIVESTATUS");
            break;
        case IMPORTED:
            filterName = getLocalizedResource("USERLIST_IMPORTEDSTATUS");
            break;
        case ALL:
            filterName = getLocalizedResource("ALL");
            break;
        case ACTIVE_INACTIVE:
            filterName = getLocalizedResource("USERLIST_ACTIVE_INACTIVESTATUS");
            break;
        case INACTIVE_LOCKED:
            filterName = getLocalizedResource("USERLIST_INACTIVE_LOCKEDSTATUS");
            break;
        case ACTIVE_LOCKED:
            filterName = getLocalizedResource("USERLIST_ACTIVE_LOCKEDSTATUS");
            break;
        case ACTIVE_IMPORTED:
            filterName = getLocalizedResource("USERLIST_ACTIVE_IMPORTEDSTATUS");
            break;
        case INACTIVE_IMPORTED:
            filterName = getLocalizedResource("USERLIST_INACTIVE_IMPORTEDSTATUS");
            break;
        case LOCKED_IMPORTED:
            filterName = getLocalizedResource("USERLIST_LOCKED_IMPORTEDSTATUS");
            break;
        case ACTIVE_IMPORTED_INACTIVE:
            filterName = getLocalizedResource("USERLIST_ACTIVE_IMPORTED_INACTIVESTATUS");
            break;
        case ACTIVE_IMPORTED_LOCKED:
            filterName = getLocalizedResource("USERLIST_ACTIVE_IMPORTED_LOCKEDSTATUS");
            break;
        case ACTIVE_INACTIVE_LOCKED:
            filterName = getLocalizedResource("USERLIST_ACTIVE_INACTIVE_LOCKEDSTATUS");
            break;
        case IMPORTED_INACTIVE_LOCKED:
            filterName = getLocalizedResource("USERLIST_IMPORTED_INACTIVE_LOCKEDSTATUS");
            break;
        }
        return filterName;
    }

    public UserFilterStatus statusFilterType() {
        return this.statusFilterType;
    }

    public void setStatusFilterType(UserFilterStatus statusFilterType) {
        this.statusFilterType = statusFilterType;
    }

    public WOComponent applyStatusFilter() {

        // Builds a fresh list page. The admin flag and status must be set before setFilter(null),
        // because that call builds the default qualifier and fetches using both values.
        WOComponent nextPage = pageWithName("UserList");
        ((UserList) nextPage).setIsAdminUser(isAdminUser);
        ((UserList) nextPage).setSelectedStatus(selectedStatus());
        ((UserList) nextPage).setFilter(null); // to initialize filter in new object

        // Shares this page's flow object, when there is one, so return destinations survive the
        // refilter.
        if (getPageFlow() != null) {
        	((UserList) nextPage).setPageFlow(getPageFlow());
        }

        return (nextPage);
    }

    /**
     * Returns the statuses offered in the popup, building the basic list on first use.
     */
    public NSArray<UserFilterStatus> statusList() {
        // Built lazily with the five basic options in display order. setSelectedStatus may later
        // replace it.
        if (this.statusList == null) {

            NSMutableArray<UserFilterStatus> list = new NSMutableArray();

            list.add(UserFilterStatus.ACTIVE);
            list.add(UserFilterStatus.LOCKED);
            list.add(UserFilterStatus.IMPORTED);
            list.add(UserFilterStatus.INACTIVE);
            list.add(UserFilterStatus.ALL);

            this.statusList = list;
        }
        return this.statusList;
    }

    public void setStatusList(NSArray<UserFilterStatus> statusList) {
        // Replaces the popup options outright. setSelectedStatus passes a list derived from the
        // current one.
        this.statusList = statusList;
    }

}
