/*
 * Backs an admin task inbox page that lists the tasks held by a chosen user and the tasks that
 * user may pick up, each side in its own WODisplayGroup. getAssignedTasks and getUnassignedTasks
 * load the task arrays lazily, cache them in fields and reload them while filterChanged is set.
 * dropdownMayHaveChangedAction sets that flag, reloads both sides, pushes the arrays into the
 * display groups and clears it; applyFilters then narrows each group with qualifiers built from
 * filter choices kept in the session. Mode, user, view, locale, channel, sort objects and batch
 * positions are also kept in the session, so a newly created page restores them in its constructor
 * and initViewMode, and sleep saves the batch indexes at the end of each request. The assign,
 * unassign, ignore, restore and close actions write new task statuses into the session's editing
 * context, save once and revert on an exception.
 */
package com.renrevia.admin.tasks;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChangeTask;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentChannelPrivilege;
import com.renrevia.model.ContentExpirationTask;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentRecommendationTask;
import com.renrevia.model.ContentTask;
import com.renrevia.model.ContentText;
import com.renrevia.model.DBAbuse;
import com.renrevia.model.DBForumModerationTask;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.Locale;
import com.renrevia.model.RatingAnalysisTask;
import com.renrevia.model.ReviewDateTask;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.Task;
import com.renrevia.model.TaskStatus;
import com.renrevia.model.TranslationTask;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.WorkflowChangedTask;
import com.renrevia.model.WorkflowExpirationTask;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.WorkflowTask;
import com.renrevia.model.utilities.OwnerResourceComparator;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.components.Message;
import com.renrevia.services.tasks.TaskFactory;
import com.renrevia.services.tasks.events.AbstractTaskEvent;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOSession;
import com.webobjects.eoaccess.EODatabaseDataSource;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import er.extensions.appserver.ERXSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Task inbox page showing the tasks assigned to the selected user and the tasks available to that user, each in its
 * own display group. Only the current batch number of each display group is kept in the session.
 */
public class TaskList extends AdminHoverListPage implements INavigationForm {

    /**
     * Cached assigned list. Null, or a set filterChanged flag, makes the next getAssignedTasks
     * call fetch it again. The sort actions replace it with a reordered copy that the display
     * group then receives.
     */
    protected NSArray assignedTasks;
    /**
     * Cached unassigned list. changeUserAction, changeTypeAction and changeSkillsAction set it to
     * null so that the next getUnassignedTasks call fetches it again.
     */
    protected NSArray unassignedTasks;

    /**
     * Row variables set by the template while it repeats over each display group. Most per-row
     * getters read them without a null check, so they are only meaningful during rendering or
     * during an action fired from a row.
     */
    public Task assignedTaskItem;
    public Task unAssignedTaskItem;

    /**
     * Tasks picked with the row checkboxes. They are kept on this page instance across requests
     * and batches, so a selection survives paging. The bulk actions walk these arrays in order.
     */
    public NSMutableArray _selectedAssignedTasks = new NSMutableArray();
    public NSMutableArray _selectedUnassignedTasks = new NSMutableArray();

    /**
     * Session key under which this page parks itself while a task page built by TaskHandler is
     * shown. getTaskListFromSession takes it back out.
     */
    private static final String TASKLIST_PAGE_SESSION_KEY = "com.renrevia.admin.tasks.TaskList";

    /**
     * Session keys for the inbox state. The constructor reads them back, so the filters survive
     * the creation of a new TaskList page.
     */
    public final static String SELECTED_TASK_TYPE_KEY = "TASKLIST_SELECTED_TASK_TYPE";
    public final static String SELECTED_USER_KEY = "SELECTED_USER_KEY";
    public final static String SELECTED_MODE_KEY = "SELECTED_MODE_KEY";
    public final static String SELECTED_STATUS_KEY = "SELECTED_STATUS_KEY";
    public final static String SELECTED_LOCALE_KEY = "SELECTED_LOCALE_KEY";
    public final static String SELECTED_CHANNEL_KEY = "SELECTED_CHANNEL_KEY";
    public final static String SELECTED_VIEW_KEY = "SELECTED_VIEW_KEY";
    public final static String SELECTED_SKILL_SELECTOR_KEY = "SELECTED_SKILL_SELECTOR_KEY";

    /**
     * Written by sleep and read by initViewMode. Together they bring each side back to the batch
     * it showed at the end of the previous request.
     */
    public final static String TASKINBOX_UNASSIGNED_CURRENT_BATCH_KEY = "TASKINBOX_UNASSIGNED_CURRENT_BATCH";
    public final static String TASKINBOX_ASSIGNED_CURRENT_BATCH_KEY = "TASKINBOX_ASSIGNED_CURRENT_BATCH";

    /**
     * Session key for the assigned side's TaskSortObject. getSortTaskObject toggles it, and
     * initAssignedDisplayGroup reapplies it.
     */
    public final static String ASSIGNED_TASKLIST_TASK_SORT_OBJECT = "ASSIGNED_TASKLIST_TASK_SORT_OBJECT";

    public final static String UNASSIGNED_TASKLIST_TASK_SORT_OBJECT = "UNASSIGNED_TASKLIST_TASK_SORT_OBJECT";

    /**
     * Lazily filled by userList(). It stays null until a fetch succeeds.
     */
    private NSArray userList = null;

    public UserInformation nextUser = null;
    public UserInformation selectedUser = null;

    /**
     * Height handed to the template. initViewMode sets it for the chosen mode.
     */
    public String boxHeight = "8";

    public WODisplayGroup assignedDisplayGroup = null;
    public WODisplayGroup unAssignedDisplayGroup = null;

    /**
     * Fallback batch sizes used when the configuration parameters below do not parse. BOTH_MODE
     * uses the smaller size because the two lists share the page.
     */
    public static int DISPLAYGROUP_BATCH = 20;
    public static int DISPLAYGROUP_BATCH_BOTH_MODE = 10;

    /**
     * Names of configuration parameters read through getConfigParameter. The assigned and
     * unassigned sides can have separate batch sizes.
     */
    public final String ASSIGNED_NUMBER_OF_OBJECTS_PER_BATCH = "ASSIGNED_NUMBER_OF_OBJECTS_PER_BATCH";
    public final String UNASSIGNED_NUMBER_OF_OBJECTS_PER_BATCH = "UNASSIGNED_NUMBER_OF_OBJECTS_PER_BATCH";

    /**
     * Row counters bound by the template. assignedNumber and the row colour methods derive the row
     * label and the striping from them.
     */
    public int assignedIndex = 0;
    public int unassignedIndex = 0;

    /**
     * When true, the next getAssignedTasks and getUnassignedTasks calls refetch from the database
     * and store the filters in the session. Only dropdownMayHaveChangedAction sets and clears it,
     * after both getters have seen it.
     */
    private boolean filterChanged = false;
    /**
     * Argument passed to dropdownMayHaveChangedAction. It asks for a real refetch rather than a
     * repush of the cached arrays.
     */
    private static final boolean FILTER_CHANGED = true;

    /**
	 * Cached display names of the task types for the assigned tasks, indexed by task type
	 */
    @SuppressWarnings("unchecked")
    private Object[] assignedTypes = null;

    /**
	 * Map that stores for a given display type all the assigned tasks of that type.
	 */
    private HashMap<String, ArrayList<Task>> assignedTypesForSorting = null;

    /**
	 * Cached display names of the task types for the unassigned tasks, indexed by task type
	 */
    @SuppressWarnings("unchecked")
    private Object[] unassignedTypes = null;

    /**
	 * Map that stores for a given display type all the unassigned tasks of that type.
	 */
    private HashMap<String, ArrayList<Task>> unassignedTypesForSorting = null;

    /**
	 * Constructor
	 *
	 * @param context
	 */
    public TaskList(WOContext context) {
        super(context);
        // Java runs the field initializers, including those declared further down such as
        // selectedTaskType = null, before this body. The values restored here are therefore not
        // overwritten.
        selectedTaskType = (Integer) super.cvSession().objectForKey(SELECTED_TASK_TYPE_KEY);
        // No stored type falls back to 1. The stored value is only written back to the session by
        // changeTypeAction.
        if (selectedTaskType == null) {
            selectedTaskType = new Integer(1);
        }

        selectedUser = (UserInformation) super.cvSession().objectForKey(SELECTED_USER_KEY);
        if (selectedUser == null) {
            // A fresh session shows the inbox of the logged-in user.
            selectedUser = super.activeUser();
        }

        selectedMode = (Integer) super.cvSession().objectForKey(SELECTED_MODE_KEY);
        if (selectedMode == null) {
            // Users for whom showModes is true start with both lists side by side. Everyone else
            // sees only the assigned list.
            if (showModes()) {
                selectedMode = new Integer(BOTH_MODE);
            } else {
                selectedMode = new Integer(ASSIGNED_MODE);
            }
        }

        // The locale is restored without a site check, unlike the channel and view below.
        selectedLocale = (Locale) super.cvSession().objectForKey(SELECTED_LOCALE_KEY);

        selectedChannel = (ContentChannel) super.cvSession().objectForKey(SELECTED_CHANNEL_KEY);
        // A channel saved while another site was active is discarded, both here and in the
        // session, so that it cannot narrow this site's fetches.
        if (selectedChannel != null && !selectedChannel.site().equals(activeSite())) {
            super.cvSession().removeObjectForKey(SELECTED_CHANNEL_KEY);
            selectedChannel = null;
        }

        selectedView = (Site) super.cvSession().objectForKey(SELECTED_VIEW_KEY);
        // A view is kept only when its objectID begins with the active site's objectID. Any other
        // stored view is dropped from the session.
        if (selectedView != null && !selectedView.objectID().startsWith(activeSite().objectID())) {
            super.cvSession().removeObjectForKey(SELECTED_VIEW_KEY);
            selectedView = null;
        }

        selectedSkillSelector = (Integer) super.cvSession().objectForKey(SELECTED_SKILL_SELECTOR_KEY);

        // Both groups must exist before initViewMode runs, because it sets their batch sizes and
        // fills them, even in single-list modes.
        assignedDisplayGroup = createDisplayGroup();
        unAssignedDisplayGroup = createDisplayGroup();

        // Loads, sorts and filters the lists for the restored mode, then restores the saved batch
        // positions.
        initViewMode();

    }

    /**
     * One-shot handoff: the page stored by handleTask, handleUnassignedTask, actionHistory or
     * unassignedHistory is removed when it is read. A second call returns null until another
     * action parks a page again.
     */
    public static TaskList getTaskListFromSession(WOSession theSession) {
        TaskList taskList = (TaskList) theSession.objectForKey(TASKLIST_PAGE_SESSION_KEY);
        if (taskList != null)
            theSession.removeObjectForKey(TASKLIST_PAGE_SESSION_KEY);
        return taskList;
    }

    private WODisplayGroup createDisplayGroup() {
        // The data source is bound to the Task entity in the session's default editing context.
        // The rows themselves are always supplied with setObjectArray, not fetched by the group.
        EODatabaseDataSource ds = new EODatabaseDataSource(super.cvSession().defaultEditingContext(), "Task");
        WODisplayGroup dg = new WODisplayGroup();
        dg.setDataSource(ds);
        dg.setNumberOfObjectsPerBatch(DISPLAYGROUP_BATCH);
        return dg;
    }

    /**
	 *
	 * Call this from a dispatch action where you need to set the current batch
	 * for the assigned taskList and unassigned tasks after the task list is
	 * recreated.
	 *
	 * @param assignedBatchIndex
	 * @param unassignedBatckIndex
	 */
    public void setDisplayGroupsBatch(int assignedBatchIndex, int unassignedBatckIndex) {

        // sleep copies these indexes to the session at the end of the request, so a value set here
        // also carries over to the next TaskList page.
        assignedDisplayGroup.setCurrentBatchIndex(assignedBatchIndex);
        unAssignedDisplayGroup.setCurrentBatchIndex(unassignedBatckIndex);
    }

    public void initViewMode() {
        // selectedMode is unboxed here. The constructor always supplies a value, and
        // changeModeAction stores the value picked in the template before it calls this method.
        switch (selectedMode) {
        case BOTH_MODE:

            showAssignedSection = true;
            showUnassignedSection = true;
            boxHeight = "8";
            boxHeight = "20";

            // In BOTH_MODE each side's batch size falls back to DISPLAYGROUP_BATCH_BOTH_MODE,
            // unless the configuration gives a number.
            assignedDisplayGroup.setNumberOfObjectsPerBatch(assignedNumberOfObjectsPerBatch(true));
            unAssignedDisplayGroup.setNumberOfObjectsPerBatch(unAssignedNumberOfObjectsPerBatch(true));

            // Applies any stored sort objects to the cached arrays before the reload below pushes
            // data into the groups.
            initUnAssignedDisplayGroup();
            initAssignedDisplayGroup();

            // Forces a refetch of both lists, even in the single-list modes, and resets both
            // groups to batch 1.
            dropdownChangedAction();
            // Filters are applied without a batch reset, because the saved batch positions are
            // restored right after the switch.
            applyFilters(true, false);
            applyFilters(false, false);

            break;
        case ASSIGNED_MODE:
            showAssignedSection = true;
            showUnassignedSection = false;
            boxHeight = "20";

            assignedDisplayGroup.setNumberOfObjectsPerBatch(assignedNumberOfObjectsPerBatch(false));

            initAssignedDisplayGroup();
            dropdownChangedAction();
            applyFilters(true, false);

            break;
        case UNASSIGNED_MODE:
            showAssignedSection = false;
            showUnassignedSection = true;
            boxHeight = "20";

            unAssignedDisplayGroup.setNumberOfObjectsPerBatch(unAssignedNumberOfObjectsPerBatch(false));

            initUnAssignedDisplayGroup();
            dropdownChangedAction();
            applyFilters(false, false);

            break;
        }

        // This must come after the reloads, which set both groups back to batch 1. Otherwise the
        // restored position would be lost.
        if (super.cvSession().objectForKey(TASKINBOX_UNASSIGNED_CURRENT_BATCH_KEY) != null) {
            Integer batch = (Integer) super.cvSession().objectForKey(TASKINBOX_UNASSIGNED_CURRENT_BATCH_KEY);
            unAssignedDisplayGroup.setCurrentBatchIndex(batch.intValue());
        }

        if (super.cvSession().objectForKey(TASKINBOX_ASSIGNED_CURRENT_BATCH_KEY) != null) {
            Integer batch = (Integer) super.cvSession().objectForKey(TASKINBOX_ASSIGNED_CURRENT_BATCH_KEY);
            assignedDisplayGroup.setCurrentBatchIndex(batch.intValue());
        }

    }

    /**
     * The argument named BOTH_MODE is a boolean that picks the fallback; it is not the class
     * constant. Example: a configured "15" gives 15 in any mode, and an absent or non-numeric
     * value gives 10 when true and 20 when false.
     */
    public int assignedNumberOfObjectsPerBatch(boolean BOTH_MODE) {
        int result = 0;
        try {
            // Integer.parseInt also throws NumberFormatException for a null string, so a missing
            // parameter takes the fallback path too.
            result = Integer.parseInt(getConfigParameter(ASSIGNED_NUMBER_OF_OBJECTS_PER_BATCH));
        } catch (NumberFormatException e) {
            // No big deal, use default.
            if (BOTH_MODE) {
                result = DISPLAYGROUP_BATCH_BOTH_MODE;
            } else {
                result = DISPLAYGROUP_BATCH;
            }

        }
        return result;

    }

    public int unAssignedNumberOfObjectsPerBatch(boolean BOTH_MODE) {
        int result = 0;
        try {
            result = Integer.parseInt(getConfigParameter(UNASSIGNED_NUMBER_OF_OBJECTS_PER_BATCH));
        } catch (NumberFormatException e) {
            // No big deal, use default.
            if (BOTH_MODE) {
                result = DISPLAYGROUP_BATCH_BOTH_MODE;
            } else {
                result = DISPLAYGROUP_BATCH;
            }

        }
        return result;

    }

    /**
     * Reorders the cached unassigned array with the session's stored sort choice. Without a stored
     * choice, the array is left as fetched.
     */
    public void initUnAssignedDisplayGroup() {
        TaskSortObject unAssignedTaskSortObject = (TaskSortObject) super.cvSession()
                .objectForKey(UNASSIGNED_TASKLIST_TASK_SORT_OBJECT);

        // Calling getUnassignedTasks here can itself trigger the first fetch of the list, which
        // also fills the display group and resets its batch.
        if (unAssignedTaskSortObject != null && getUnassignedTasks() != null) {
            unassignedTasks = sortArray(getUnassignedTasks(), sortOrderingsForTaskObject(unAssignedTaskSortObject));
        }

    }

    public void initAssignedDisplayGroup() {
        TaskSortObject assignedTaskSortObject = (TaskSortObject) super.cvSession()
                .objectForKey(ASSIGNED_TASKLIST_TASK_SORT_OBJECT);

        if (assignedTaskSortObject != null && getAssignedTasks() != null) {
            assignedTasks = sortArray(getAssignedTasks(), sortOrderingsForTaskObject(assignedTaskSortObject));
        }

    }

    /**
     * Users offered in the user drop-down. The list is built once per page instance and returned
     * sorted by UserInformation.sortUserArray.
     */
    public NSArray userList() {
        if (userList == null) {
            try {
                // Administrators, support staff and site admins see the site's active admin users.
                if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
                    NSArray tmp = UserInformation.activeAdminUsersForDomain(super.defaultEditingContext(),
                            super.activeSite());
                    if (tmp != null) {
                        NSMutableArray tmp2 = new NSMutableArray(tmp);
                        // The logged-in user is added when the fetch did not include them, so they
                        // can always pick their own inbox.
                        if (!tmp2.containsObject(super.activeUser())) {
                            tmp2.addObject(super.activeUser());
                        }
                        userList = tmp2;
                    }
                } else {
                    // Other users see users sharing their views. When the site has work teams,
                    // that set is narrowed to the user's teammates.
                    userList = UserInformation.usersForValues(super.activeSite(), true, null, null, super.activeUser()
                            .views(true), AbstractEO.yes(), false);

                    NSMutableSet allowedUsersSet = new NSMutableSet(userList);

                    NSArray teams = WorkTeam.fetchTeamsForRepository(super.defaultEditingContext(), super
                            .activeSite());

                    // Without teams on the site, the view-based set is used as it is.
                    if (teams != null && teams.count() > 0) {
                        NSArray teammates = activeUser().allTeammates();
                        NSMutableSet teammatesSet = new NSMutableSet(teammates);
                        allowedUsersSet.intersectSet(teammatesSet);
                    }

                    userList = allowedUsersSet.allObjects();
                }

                // If any step throws, the exception is logged and whatever userList holds by then
                // is returned. If it is still null, the next call tries again.
                if (userList != null) {
                    userList = UserInformation.sortUserArray(userList);
                }

            } catch (Exception e) {
                super.logException(e, "TaskList.userList()");
            }
        }
        return userList;
    }

    /**
	 * @return the tasks assigned to the selected user
	 */
    public NSArray getAssignedTasks() {

        // Example: on first render assignedTasks is null, so it is fetched. After
        // dropdownChangedAction, filterChanged forces a refetch even though a cached array exists.
        if (assignedTasks == null || filterChanged) {
            // Assigned tasks are fetched with the statuses that the Open and New filter options match on.
            NSMutableArray statuses = new NSMutableArray();
            // When the open view is not selected, the same two slots ask for ignored and closed
            // tasks instead.
            statuses.addObject(new Integer(viewingOpenTasks() ? Task.STATUS_ASSIGNED : Task.STATUS_IGNORED));
            statuses.addObject(new Integer(viewingOpenTasks() ? Task.STATUS_NEW : Task.STATUS_CLOSED));

            try {
                // Filter values are written to the session only on an explicit change, where the
                // constructor of the next page will find them. A null selection removes its key.
                if (filterChanged) {

                    if (selectedView != null) {
                        super.cvSession().setObjectForKey(selectedView, SELECTED_VIEW_KEY);
                    } else {
                        super.cvSession().removeObjectForKey(SELECTED_VIEW_KEY);
                    }

                    if (selectedLocale != null) {
                        super.cvSession().setObjectForKey(selectedLocale, SELECTED_LOCALE_KEY);
                    } else {
                        super.cvSession().removeObjectForKey(SELECTED_LOCALE_KEY);
                    }

                    if (selectedChannel != null) {
                        super.cvSession().setObjectForKey(selectedChannel, SELECTED_CHANNEL_KEY);
                    } else {
                        super.cvSession().removeObjectForKey(SELECTED_CHANNEL_KEY);
                    }

                }

                // Administrators, and users looking at their own inbox, get the fetch without the
                // privilege, view and locale restrictions (null arguments).
                if ((activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()) || activeUser().equals(selectedUser)) {
                    assignedTasks = Task.getAssignedTasksForFilters(cvSession().defaultEditingContext(), true,
                            activeSite(), selectedUser, statuses, null, null, null, selectedView, selectedLocale,
                            selectedChannel);
                } else {
                    // Do Intersection
                    NSArray views = Site.parentSitesForAllowedSites(views());
                    // Anyone else looking at another user's inbox gets only the tasks that fall
                    // inside the intersection of both users' channel privileges, allowed views
                    // (with their parent sites) and locales.
                    assignedTasks = Task.getAssignedTasksForFilters(cvSession().defaultEditingContext(), false,
                            activeSite(), selectedUser, statuses, channelPrivileges(), views, locales(), selectedView,
                            selectedLocale, selectedChannel);
                }
                // A null fetch result becomes an empty array, so the display group and the loop
                // below never see null.
                if (assignedTasks == null) {
                    assignedTasks = new NSArray();
                }

                // This method does not reset the batch index. Callers such as
                // dropdownMayHaveChangedAction do that.
                assignedDisplayGroup.setObjectArray(assignedTasks);

                // The type caches are rebuilt from scratch on each fetch, so display names from an
                // earlier user or filter never linger. They are indexed by task type, so every
                // type value must be below 18.
                assignedTypes = new Object[18];
                assignedTypesForSorting = new HashMap<String, ArrayList<Task>>();
                for (Task t : (NSArray<Task>) assignedTasks) {
                    setType(t, true);
                }
            } catch (Exception e) {
                logger.error("TaskList.getAssignedTasks() - error", e);
            }
        }
        return assignedTasks;
    }

    /**
	 * @return the tasks available to the selected user
	 */
    public NSArray getUnassignedTasks() {

        // Same reload rule as getAssignedTasks. Unlike that method, this one also resets the
        // display group to batch 1 on every reload.
        if (unassignedTasks == null || filterChanged) {
            // The unassigned list also includes STATUS_UNASSIGNED, the status that the Unassigned filter
            // option and unassignAction use.
            NSMutableArray statuses = new NSMutableArray();
            statuses.addObject(new Integer(Task.STATUS_ASSIGNED));
            statuses.addObject(new Integer(Task.STATUS_NEW));
            statuses.addObject(new Integer(Task.STATUS_UNASSIGNED));

            try {
                // Skill matching is on unless the selector holds SKILLS_OFF. A null or unknown
                // selector keeps it on.
                boolean skillsAreOn = true;

                if (selectedSkillSelector != null) {
                    if (selectedSkillSelector.intValue() == SKILLS_ON) {
                        skillsAreOn = true;
                    } else if (selectedSkillSelector.intValue() == SKILLS_OFF) {
                        skillsAreOn = false;
                    }
                }

                if (filterChanged) {

                    if (selectedView != null) {
                        super.cvSession().setObjectForKey(selectedView, SELECTED_VIEW_KEY);
                    } else {
                        super.cvSession().removeObjectForKey(SELECTED_VIEW_KEY);
                    }

                    if (selectedLocale != null) {
                        super.cvSession().setObjectForKey(selectedLocale, SELECTED_LOCALE_KEY);
                    } else {
                        super.cvSession().removeObjectForKey(SELECTED_LOCALE_KEY);
                    }

                    if (selectedChannel != null) {
                        super.cvSession().setObjectForKey(selectedChannel, SELECTED_CHANNEL_KEY);
                    } else {
                        super.cvSession().removeObjectForKey(SELECTED_CHANNEL_KEY);
                    }

                }

                // Only when both the logged-in user and the selected user are administrators is
                // every unassigned task of the site fetched. The view, locale and channel
                // selections still apply.
                if ((activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin())
                        && (selectedUser.isSuperUserOrAdminOrSupportOrSiteAdmin())) {
                    unassignedTasks = Task.allUnasignedTasksForFilters(super.defaultEditingContext(), super
                            .activeSite(), statuses, selectedView, selectedLocale, selectedChannel);
                } else {
                    // Any other combination builds a union of the open tasks of each task class
                    // that the selected user may work on, restricted by the intersected
                    // privileges, views and locales.
                    NSMutableArray results = new NSMutableArray();
                    NSArray temp = null;

                    NSArray<Site> views = Site.parentSitesForAllowedSites(views());
                    NSArray<Locale> locales = locales();
                    NSArray<ContentChannelPrivilege> channelPrivileges = channelPrivileges();
                    NSArray<WorkflowStep> workflowSteps = workflowSteps();

                    NSArray<Tag> skills = null;

                    if (skillsAreOn) {
                        // With skills on, only tasks tagged with the selected user's assigned
                        // categories are matched. With skills off, skills stays null.
                        skills = selectedUser.assignedCategories();
                    }

                    // Only workflow tasks and workflow expiration tasks are also restricted to the
                    // selected user's workflow steps.
                    temp = WorkflowTask.openTasksForUser(super.defaultEditingContext(), super.activeSite(),
                            channelPrivileges, views, workflowSteps, skills, locales, false, skillsAreOn, selectedView,
                            selectedLocale, selectedChannel);

                    if (temp != null) {
                        results.addObjectsFromArray(temp);
                    }

                    temp = ContentExpirationTask.openTasksForUser(super.defaultEditingContext(), super.activeSite(),
                            channelPrivileges, views, skills, locales, false, skillsAreOn, selectedView, selectedLocale,
                            selectedChannel);

                    if (temp != null) {
                        results.addObjectsFromArray(temp);
                    }

                    temp = WorkflowChangedTask.openTasksForUser(super.defaultEditingContext(), super.activeSite(),
                            channelPrivileges, views, skills, false, skillsAreOn, selectedView, selectedLocale,
                            selectedChannel);

                    if (temp != null) {
                        results.addObjectsFromArray(temp);
                    }

                    temp = RatingAnalysisTask.openTasksForUser(super.defaultEditingContext(), super.activeSite(),
                            channelPrivileges, views, skills, locales, false, skillsAreOn, selectedView, selectedLocale,
                            selectedChannel);

                    if (temp != null) {
                        results.addObjectsFromArray(temp);
                    }

                    temp = ReviewDateTask.openTasksForUser(super.defaultEditingContext(), super.activeSite(),
                            channelPrivileges, views, skills, locales, false, skillsAreOn, selectedView, selectedLocale,
                            selectedChannel);

                    if (temp != null) {
                        results.addObjectsFromArray(temp);
                    }

                    temp = WorkflowExpirationTask.openTasksForUser(super.defaultEditingContext(), super.activeSite(),
                            channelPrivileges, views, workflowSteps, skills, locales, false, skillsAreOn, selectedView,
                            selectedLocale, selectedChannel);

                    if (temp != null) {
                        results.addObjectsFromArray(temp);
                    }

                    temp = ContentChangeTask.openTasksForUser(super.defaultEditingContext(), super.activeSite(),
                            channelPrivileges, views, skills, locales, false, skillsAreOn, selectedView, selectedLocale,
                            selectedChannel);

                    if (temp != null) {
                        results.addObjectsFromArray(temp);
                    }

                    // Recommendation tasks join the union only for users allowed to view
                    // recommendations.
                    if (super.canViewRecommendations(selectedUser)) {
                        temp = ContentRecommendationTask.openTasksForUser(super.defaultEditingContext(), super
                                .activeSite(), channelPrivileges, views, skills, locales, false, skillsAreOn,
                                selectedView, selectedLocale, selectedChannel);

                        if (temp != null) {
                            results.addObjectsFromArray(temp);
                        }
                    }

                    temp = TranslationTask.openTasksForUser(super.defaultEditingContext(), super.activeSite(),
                            channelPrivileges, views, skills, locales, false, skillsAreOn, selectedView, selectedLocale,
                            selectedChannel);

                    if (temp != null) {
                        results.addObjectsFromArray(temp);
                    }

                    // Forum moderation tasks need the MODERATE_MESSAGES activity. They are not
                    // narrowed by channel.
                    if (selectedUser.hasSecuredActivity("MODERATE_MESSAGES")) {
                        temp = DBForumModerationTask.openTasksForUsers(super.defaultEditingContext(), super
                                .activeSite(), views, skills, false, skillsAreOn, locales, selectedView, selectedLocale);

                        if (temp != null) {
                            results.addObjectsFromArray(temp);
                        }
                    }

                    // The union of separate queries has no common order, so it is sorted newest
                    // first by dateAdded.
                    NSMutableArray orderings = new NSMutableArray();

                    orderings.addObject(EOSortOrdering.sortOrderingWithKey("dateAdded",
                            EOSortOrdering.CompareDescending));

                    unassignedTasks = sortArray(results, orderings);
                }

                // Rebuilt on every load, exactly as on the assigned side, and with the same limit
                // of type values below 18.
                unassignedTypes = new Object[18];
                unassignedTypesForSorting = new HashMap<String, ArrayList<Task>>();
                for (Task t : (NSArray<Task>) unassignedTasks) {
                    setType(t, false);
                }

            } catch (Exception e) {
                // A failed load is logged. Whatever unassignedTasks holds by then is kept, and it
                // falls back to an empty array below when it is null.
                logger.error("TaskList.getUnassignedTasks() - error");
                logger.error(e, e);
                e.printStackTrace();
            }
            // This guarantees a non-null array for the display group and for the callers that
            // count it.
            if (unassignedTasks == null) {
                unassignedTasks = new NSArray();
            }

            unAssignedDisplayGroup.setObjectArray(unassignedTasks);

            // Every reload starts the unassigned side on its first batch. A saved position is
            // restored only by initViewMode or setDisplayGroupsBatch.
            unAssignedDisplayGroup.setCurrentBatchIndex(1);

        }

        return unassignedTasks;
    }

    /**
     * Formats the date a status was added with the active locale's date and time patterns. Today
     * and yesterday are replaced by localized words, for example "'Today' HH:mm". A null status or
     * any failure yields an empty string.
     */
    public String getTaskDate(TaskStatus ts) {
        String ret = "";
        try {
            String timeformat = cvSession().activeLocale().timeFormat();
            String dateformat = cvSession().activeLocale().dateFormat();
            NSTimestampFormatter sdf = new NSTimestampFormatter(dateformat + " " + timeformat);

            if (ts != null) {
                NSTimestamp dadded = ts.dateAdded();

                // The localized word is wrapped in single quotes, so the formatter prints it as
                // literal text and does not read it as pattern letters.
                if (DateTimeUtils.isToday(dadded)) {
                    sdf = new NSTimestampFormatter("'" + super.getLocalizedResource("SITE_WIDE_TODAY") + "' "
                            + timeformat);
                } else if (DateTimeUtils.isYesterday(dadded)) {
                    sdf = new NSTimestampFormatter("'" + super.getLocalizedResource("SITE_WIDE_YESTERDAY") + "' "
                            + timeformat);
                } else {
                    sdf = new NSTimestampFormatter(dateformat + " " + timeformat);
                }

                // dateAdded must be non-null here. Otherwise the exception is logged and the empty
                // string is returned.
                ret = sdf.format(dadded);
            } else {
                ret = "";
            }
        } catch (Exception e) {
            logger.error("Could not get TaskDate in TaskList");
            logger.error(e, e);
        }
        return ret;
    }

    /**
	 * Generates a verbal type string based on the time elapsed between the task's timestamp and the current timestamp.
	 *
	 * @param task
	 *            to extract timestamp
	 * @return the elapsed time as localized text
	 */
    public String getTaskAge(Task task) {

        // Reports the largest non-zero unit of the task's age with a localized singular or plural
        // pattern. Years are counted as 365 days and months are not used. A null task gives an
        // empty string.
        StringBuffer sb = new StringBuffer();

        if (task != null) {

            NSTimestamp taskTimestamp = task.dateAdded();

            // task.dateAdded() must be non-null. A timestamp ahead of the clock gives negative
            // parts, and then no branch below matches and the result is empty.
            long numericalDifference = System.currentTimeMillis() - taskTimestamp.getTime();

            // Example: 90061 seconds gives seconds 1, minutes 1 (1501 % 60), hours 1 (25 % 24) and
            // days 1, so the day branch yields TASKLIST_DAY formatted with "1".
            numericalDifference /= 1000; // take seconds
            int seconds = (int) numericalDifference % 60;
            numericalDifference /= 60; // take minutes
            int minutes = (int) numericalDifference % 60;
            numericalDifference /= 60; // take hours
            int hours = (int) numericalDifference % 24;
            numericalDifference /= 24; // take days
            int days = (int) numericalDifference % 365;
            numericalDifference /= 365; // take years
            int years = (int) numericalDifference;

            // Only one unit is printed. 400 days shows as one year, and the remaining 35 days are
            // dropped.
            if (years > 0) {
                if (years > 1) {
                    sb.append(String.format(getLocalizedResource("TASKLIST_YEARS"), String.valueOf(years)));
                } else {
                    sb.append(String.format(getLocalizedResource("TASKLIST_YEAR"), String.valueOf(years)));
                }
            } else if (days > 0) {
                if (days > 1) {
                    sb.append(String.format(getLocalizedResource("TASKLIST_DAYS"), String.valueOf(days)));
                } else {
                    sb.append(String.format(getLocalizedResource("TASKLIST_DAY"), String.valueOf(days)));
                }
            } else if (hours > 0) {
                if (hours > 1) {
                    sb.append(String.format(getLocalizedResource("TASKLIST_HOURS"), String.valueOf(hours)));
                } else {
                    sb.append(String.format(getLocalizedResource("TASKLIST_HOUR"), String.valueOf(hours)));
                }
            } else if (minutes > 0) {
                if (minutes > 1) {
                    sb.append(String.format(getLocalizedResource("TASKLIST_MINUTES"), String.valueOf(minutes)));
                } else {
                    sb.append(String.format(getLocalizedResource("TASKLIST_MINUTE"), String.valueOf(minutes)));
                }
            } else if (seconds >= 0) {
                if (seconds != 1) {
                    sb.append(String.format(getLocalizedResource("TASKLIST_SECONDS"), String.valueOf(seconds)));
                } else {
                    sb.append(String.format(getLocalizedResource("TASKLIST_SECOND"), String.valueOf(seconds)));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Accepts and discards the value. The shown text always comes from getTaskAge on the current
     * row.
     */
    public void setAssignedTaskDate(String value) {
    }

    public String getAssignedTaskDate() {
        return getTaskAge(assignedTaskItem);
    }

    public void setUnassignedTaskDate(String value) {
    }

    public String getUnassignedTaskDate() {
        return getTaskAge(unAssignedTaskItem);
    }

    /**
	 * @return the title of the current assigned task
	 */
    public String getAssignedTitle() {

        // A name made only of whitespace counts as missing and shows the localized placeholder.
        if (assignedTaskItem.taskName() != null && assignedTaskItem.taskName().trim().length() > 0) {
            return scanForTokens(assignedTaskItem.taskName());

        } else {
            return super.getLocalizedResource("TASKLIST_TASK_HAS_NO_NAME");
        }
    }

    /**
	 * Parse the string to resolve all tokens.
	 *
	 * @param input
	 * @return the resolved text, or the input if resolving fails
	 */
    public String scanForTokens(String input) {

        // Task names may contain tokens. They are resolved with the non-formatting scanner, and if
        // scanning throws, the raw input is returned unchanged.
        String resolvedOutput = "";

        try {
            TokenScanner tokenScanner = getNonFormattingTokenScanner();
            resolvedOutput = tokenScanner.scanForTokens(input);

        } catch (Exception e) {
            logger.error(e, e);
            resolvedOutput = input;
        }

        return resolvedOutput;
    }

    /**
	 * @return the display type of the current assigned task
	 */
    public String getAssignedTaskType() {
        return getDisplayType(assignedTaskItem, true);
    }

    public String getAssignedTaskPriority() {
        String ret = "";
        try {
            // The priority string is itself a resource key, so it is localized. An empty or null
            // string maps to the "none" label, and an exception leaves the result empty.
            if (assignedTaskItem.getPriorityString() != null && assignedTaskItem.getPriorityString().length() > 0) {
                ret = getLocalizedResource(assignedTaskItem.getPriorityString());
            } else {
                ret = getLocalizedResource("TASK_PRIORITY_NONE");
            }

        } catch (Exception e) {
            logger.error(e, e);
        }
        return ret;
    }

    /**
	 * @return the title of the current unassigned task
	 */
    public String getUnassignedTitle() {
        if (unAssignedTaskItem.taskName() != null && unAssignedTaskItem.taskName().trim().length() > 0) {
            return scanForTokens(unAssignedTaskItem.taskName());
        } else {
            return super.getLocalizedResource("TASKLIST_TASK_HAS_NO_NAME");
        }
    }

    /**
	 * @return the display type of the current unassigned task
	 */
    public String getUnassignedTaskType() {
        return getDisplayType(unAssignedTaskItem, false);
    }

    public String getUnassignedTaskPriority() {
        String ret = "";
        try {
            if (unAssignedTaskItem.getPriorityString() != null && unAssignedTaskItem.getPriorityString().length() > 0) {
                ret = getLocalizedResource(unAssignedTaskItem.getPriorityString());
            } else {
                ret = getLocalizedResource("TASK_PRIORITY_NONE");
            }

        } catch (Exception e) {
            logger.error(e, e);
        }
        return ret;
    }

    /**
	 * @return true if the current assigned task is selected
	 */
    public boolean assignedChecked() {
        // Containment uses the array's equality test, so a task is shown as checked whenever an
        // equal Task object is in the selection.
        boolean ret = _selectedAssignedTasks.containsObject(assignedTaskItem);
        return ret;
    }

    /**
	 * @param newAssignedChecked
	 */
    public void setAssignedChecked(boolean newAssignedChecked) {
        // The contains checks keep the selection free of duplicates when a checked box is
        // submitted twice, and make removal of an absent task a no-op.
        if (newAssignedChecked) {
            if (!_selectedAssignedTasks.containsObject(assignedTaskItem)) {
                _selectedAssignedTasks.addObject(assignedTaskItem);
            }
        } else {
            if (_selectedAssignedTasks.containsObject(assignedTaskItem)) {
                _selectedAssignedTasks.removeObject(assignedTaskItem);
            }
        }
    }

    /**
	 * This method collects all navigation actions which used to be handled in
	 * this class
	 *
	 * @param actionChoice
	 * @return the next page
	 */
    public WOComponent processForm(String actionChoice) {
        // Dispatches a submitted action name to the matching method and returns that method's
        // page. An unknown or null name keeps this page.
        WOComponent nextPage = this;

        if (actionChoice != null) {
            // Names are compared after trimming and without regard to case. The batch index names
            // below are the exception: they use a case-sensitive prefix test.
            if (actionChoice.trim().equalsIgnoreCase("actionHistory")) {
                nextPage = actionHistory();
            } else if (actionChoice.trim().equalsIgnoreCase("unassignAction")) {
                nextPage = unassignAction();
            } else if (actionChoice.trim().equalsIgnoreCase("reassign")) {
                nextPage = reassign();
            } else if (actionChoice.trim().equalsIgnoreCase("unassignedHistory")) {
                nextPage = unassignedHistory();
            } else if (actionChoice.trim().equalsIgnoreCase("assignToSelectedUser")) {
                nextPage = assignToSelectedUser();
            } else if (actionChoice.trim().equalsIgnoreCase("reassignToOthers")) {
                nextPage = reassignToOthers();
            } else if (actionChoice.trim().equalsIgnoreCase("changeTypeAction")) {
                nextPage = changeTypeAction();
            } else if (actionChoice.trim().equalsIgnoreCase("changeUserAction")) {
                // A user change clears the caches and filters. The reload that follows fetches
                // both lists for the new user and sends both groups back to their first batch.
                nextPage = changeUserAction();
                dropdownChangedAction();
                applyFilters(true, true);
                applyFilters(false, true);
            } else if (actionChoice.trim().equalsIgnoreCase("changeModeAction")) {
                nextPage = changeModeAction();
            } else if (actionChoice.trim().equalsIgnoreCase("dropdownChangedAction")) {
                nextPage = dropdownChangedAction();
                // Both sides were reloaded by dropdownChangedAction, so both are refiltered.
                applyFilters(true, true);
                applyFilters(false, true);
            } else if (actionChoice.trim().equalsIgnoreCase("changeSkillsAction")) {
                nextPage = changeSkillsAction();
                // Skills change only the unassigned list, but both sides are reloaded and refiltered.
                dropdownChangedAction();
                applyFilters(true, false);
                applyFilters(false, true);
            } else if (actionChoice.trim().equalsIgnoreCase("closeAssignedAction")) {
                nextPage = closeAssignedTasks();
            } else if (actionChoice.trim().equalsIgnoreCase("closeUnassignedAction")) {
                nextPage = closeUnassignedTasks();
            }
            // Start - Forms from displayGroup button clicks
            // unAssignedDisplayGroup navigation
            else if (actionChoice.trim().equalsIgnoreCase("cvdisplaybatchsubmitnextunassigned")) {
                nextPage = nextUnassignedAction();
            } else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("cvdisplaybatchsubmitprevunassigned")) {
                nextPage = prevUnassignedAction();
            } else if (actionChoice.trim().startsWith("cvdisplaybatchindexunassigned")) {
                // This prefix test must stay ahead of the plain cvdisplaybatchindex test further
                // down, since a name like "cvdisplaybatchindexunassigned+2" also starts with that
                // shorter prefix. The text after the first '+' is the zero-based batch, so 2 opens
                // batch 3. A missing token or a non-number throws out of this method.
                StringTokenizer st = new StringTokenizer(actionChoice, "+");

                st.nextToken();
                String index = st.nextToken();

                if (index != null) {
                    int indexToUse = Integer.parseInt(index);
                    nextPage = goToUnassignedIndex(indexToUse);
                }
            }

            // assignedDisplayGroup navigation
            else if (actionChoice.trim().equalsIgnoreCase("cvdisplaybatchsubmitnext")) {
                nextPage = nextAction();
            } else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("cvdisplaybatchsubmitprev")) {
                nextPage = prevAction();
            } else if (actionChoice.trim().startsWith("cvdisplaybatchindex")) {
                // Example: "cvdisplaybatchindex+0" passes 0 to goToIndex, which shows batch 1 of
                // the assigned list.
                StringTokenizer st = new StringTokenizer(actionChoice, "+");

                st.nextToken();
                String index = st.nextToken();

                if (index != null) {
                    int indexToUse = Integer.parseInt(index);
                    nextPage = goToIndex(indexToUse);
                }
            }

            // End - Forms from displayGroup button clicks
        }

        return nextPage;
    }

    /**
     * Read by the template to show a selection error next to the matching list. Each validity
     * check clears both flags first, so only the latest check's error shows.
     */
    public boolean invalidAssignedSelection = false;
    public boolean invalidUnassignedSelection = false;

    /**
	 * Checks if user has selected at least one Assigned Task
	 *
	 * @return true if at least one assigned task is selected
	 */
    public boolean isAssignedSelectionValid() {
        // Both flags are reset before the check, so an error from an earlier action on the other
        // list does not remain visible.
        boolean result = true;
        invalidAssignedSelection = false;
        invalidUnassignedSelection = false;

        result = _selectedAssignedTasks != null && _selectedAssignedTasks.count() > 0;
        if (result == false) {
            invalidAssignedSelection = true;
        }

        return result;
    }

    /**
	 * Checks if user has selected at least one UnAssigned Task
	 *
	 * @return true if at least one unassigned task is selected
	 */
    public boolean isUnassignedSelectionValid() {
        boolean result = true;
        invalidUnassignedSelection = false;
        invalidAssignedSelection = false;

        result = _selectedUnassignedTasks != null && _selectedUnassignedTasks.count() > 0;

        if (result == false) {
            invalidUnassignedSelection = true;
        }

        return result;
    }

    /**
     * Opens the history page for the current row and passes this page as its return page. The cast
     * assumes that the TaskHistory name resolves to a TaskHistory component.
     */
    public WOComponent assignedTaskHistory() {
        WOComponent nextPage = null;
        nextPage = pageWithName("TaskHistory");
        ((TaskHistory) nextPage).setTask(assignedTaskItem);
        ((TaskHistory) nextPage).setReturnPage(this);
        return nextPage;
    }

    public WOComponent unassignedTaskHistory() {
        WOComponent nextPage = null;
        nextPage = pageWithName("TaskHistory");
        ((TaskHistory) nextPage).setTask(unAssignedTaskItem);
        ((TaskHistory) nextPage).setReturnPage(this);
        return nextPage;
    }

    /**
     * The select-all-batches buttons appear only when the list spans more than one batch.
     */
    public boolean showAllBatchesSelectionButtons() {
        return assignedDisplayGroup != null && assignedDisplayGroup.batchCount() > 1;
    }

    /**
	 * @return String label for selecting all assigned tasks
	 */
    public String selectAllBatchesText() {
        // The count is the size of the display group's whole array, across all batches. After
        // applyFilters that array is the filtered list.
        String count = "0";
        if (assignedDisplayGroup != null && assignedDisplayGroup.allObjects() != null) {
            count = "" + assignedDisplayGroup.allObjects().count();

        }
        return getLocalizedResource("CONTENTSEARCHRESULTS_SELECT_ALL") + " " + count + " "
                + getLocalizedResource("SITE_WIDE_TASK_LABEL");

    }

    /**
	 * @return String label for unselecting all assigned tasks
	 */
    public String unselectAllBatchesText() {
        String count = "0";
        if (assignedDisplayGroup != null && assignedDisplayGroup.allObjects() != null) {
            count = "" + assignedDisplayGroup.allObjects().count();

        }
        return getLocalizedResource("CONTENTSEARCHRESULTS_UNSELECT_ALL") + " " + count + " "
                + getLocalizedResource("SITE_WIDE_TASK_LABEL");

    }

    public boolean showAllUnassignedBatchesSelectionButtons() {
        return unAssignedDisplayGroup != null && unAssignedDisplayGroup.batchCount() > 1;
    }

    /**
	 * @return String label for selecting all unassigned tasks
	 */
    public String selectAllUnassignedBatchesText() {
        String count = "0";
        if (unAssignedDisplayGroup != null && unAssignedDisplayGroup.allObjects() != null) {
            count = "" + unAssignedDisplayGroup.allObjects().count();

        }
        return getLocalizedResource("CONTENTSEARCHRESULTS_SELECT_ALL") + " " + count + " "
                + getLocalizedResource("SITE_WIDE_TASK_LABEL");

    }

    /**
	 * @return String label for unselecting all unassigned tasks
	 */
    public String unselectAllUnassignedBatchesText() {
        String count = "0";
        if (unAssignedDisplayGroup != null && unAssignedDisplayGroup.allObjects() != null) {
            count = "" + unAssignedDisplayGroup.allObjects().count();

        }
        return getLocalizedResource("CONTENTSEARCHRESULTS_UNSELECT_ALL") + " " + count + " "
                + getLocalizedResource("SITE_WIDE_TASK_LABEL");

    }

    /**
     * Selects every task in the assigned display group across all batches, which after filtering
     * means the filtered array. Any earlier selection is replaced.
     */
    public WOComponent selectAllForEveryBatch() {

        _selectedAssignedTasks.removeAllObjects();
        _selectedAssignedTasks.addObjectsFromArray(assignedDisplayGroup.allObjects());
        return this;

    }

    public WOComponent deselectAllForEveryBatch() {

        _selectedAssignedTasks.removeAllObjects();
        return this;

    }

    public WOComponent selectAllUnassignedForEveryBatch() {

        _selectedUnassignedTasks.removeAllObjects();
        _selectedUnassignedTasks.addObjectsFromArray(unAssignedDisplayGroup.allObjects());
        return this;

    }

    public WOComponent deselectAllUnassignedForEveryBatch() {

        _selectedUnassignedTasks.removeAllObjects();
        return this;

    }

    @Override
    public WOComponent prevAction() {
        // Paging goes through the display group. sleep later records the new batch index in the
        // session.
        return (WOComponent) assignedDisplayGroup.displayPreviousBatch();
    }

    @Override
    public WOComponent nextAction() {
        return (WOComponent) assignedDisplayGroup.displayNextBatch();
    }

    // The display group compoenet handles the 1 off thing with the next and prev
    // we need to handle in our code
    public WOComponent goToIndex(int indexToUse) {
        // The template passes a zero-based index, while the display group counts batches from 1.
        // Example: index 0 shows batch 1.
        assignedDisplayGroup.setCurrentBatchIndex(indexToUse + 1);
        return null;
    }

    public WOComponent prevUnassignedAction() {
        return (WOComponent) unAssignedDisplayGroup.displayPreviousBatch();
    }

    public WOComponent nextUnassignedAction() {
        return (WOComponent) unAssignedDisplayGroup.displayNextBatch();
    }

    // The display group compoenet handles the 1 off thing with the next and prev
    // we need to handle in our code
    public WOComponent goToUnassignedIndex(int indexToUse) {
        unAssignedDisplayGroup.setCurrentBatchIndex(indexToUse + 1);
        return null;
    }

    /**
	 * User has changed the mode drop down
	 *
	 * @return <b>null</b> to stay on this page
	 */
    public WOComponent changeModeAction() {
        // The mode is stored before initViewMode, so pages created later open in the same mode.
        super.cvSession().setObjectForKey(selectedMode, SELECTED_MODE_KEY);
        initViewMode();
        return null;
    }

    public WOComponent dropdownChangedAction() {
        // Always requests a real refetch. Use dropdownMayHaveChangedAction(false) to repush the
        // cached arrays instead.
        return dropdownMayHaveChangedAction(FILTER_CHANGED);
    }

    /*
	 * The dropdown has changed, or Change User has been called. We don't know, and
	 * it doesn't matter. All we know is that we should update our displayGroups to
	 * reflect the changes.
	 */
    public WOComponent dropdownMayHaveChangedAction(boolean filterDidChange) {
        // With false, a flag that is still set from an earlier call is logged as an error and
        // cleared, so the getters below reuse the cached (possibly freshly sorted) arrays and do
        // not refetch.
        if (filterDidChange) {
            filterChanged = true;
        } else {
            if (filterChanged) {
                logger.error("ERROR: dropdownMayHaveChangedAction(): filterChanged: [" + filterChanged
                        + "], filterDidChange=[" + filterDidChange + "]");
            }
            filterChanged = false;
        }

        // This will grab the list again and put it in the proper format
        NSArray assignedArray = getAssignedTasks();
        // Both groups get the full unfiltered array and go back to batch 1. Callers reapply
        // filters afterwards with applyFilters.
        assignedDisplayGroup.setObjectArray(assignedArray);
        assignedDisplayGroup.setCurrentBatchIndex(1);

        NSArray unassignedArray = getUnassignedTasks();
        unAssignedDisplayGroup.setObjectArray(unassignedArray);
        unAssignedDisplayGroup.setCurrentBatchIndex(1);

        // The flag is cleared only after both getters have run, so both sides see the same change.
        // Clearing it earlier would leave the unassigned side on its old data.
        filterChanged = false;

        return null;
    }

    /**
	 * User has changed the user drop down
	 *
	 * @return <b>null</b> to stay on this page
	 */
    public WOComponent changeUserAction() {
        // Dropping both caches, together with the view, channel and locale filters, makes the next
        // fetch start clean for the new user. The reload itself is triggered by processForm.
        unassignedTasks = null;
        assignedTasks = null;

        selectedView = null;
        selectedChannel = null;
        selectedLocale = null;

        super.cvSession().setObjectForKey(selectedUser, SELECTED_USER_KEY);
        super.cvSession().removeObjectForKey(SELECTED_VIEW_KEY);
        super.cvSession().removeObjectForKey(SELECTED_CHANNEL_KEY);
        super.cvSession().removeObjectForKey(SELECTED_LOCALE_KEY);

        // Unassigned selections are cleared because they belong to the previous user's pool.
        // Assigned selections are left as they are.
        if (_selectedUnassignedTasks != null) {
            _selectedUnassignedTasks.removeAllObjects();
        }

        return null;
    }

    /**
	 * User has changed the type drop down
	 *
	 * @return <b>null</b> to stay on this page
	 */
    public WOComponent changeTypeAction() {
        // Only the unassigned cache is dropped. The type itself is not passed to either fetch.
        unassignedTasks = null;
        super.cvSession().setObjectForKey(selectedTaskType, SELECTED_TASK_TYPE_KEY);

        return null;
    }

    public WOComponent reassign() {
        // Keeps the user on this page.
        return null;
    }

    /**
	 * If the task id has a corresponding action, this method will be called to set up the form
	 *
	 * @return WOCOmponent generated form
	 */
    public WOComponent actionHistory() {
        // Opens the task page for the current assigned row and parks this page in the session so
        // the task page can return to it. Without a row or on an exception the result is null.
        WOComponent nextPage = null;
        try {
            if (assignedTaskItem != null) {
                TaskHandler handler = new TaskHandler(super.cvSession());
                nextPage = handler.handleTask(assignedTaskItem);
                // Parking happens only after handleTask returns without throwing, so a failed
                // handoff leaves no stale page in the session.
                session().setObjectForKey(this, TASKLIST_PAGE_SESSION_KEY);

            }
        } catch (Exception e) {
            ExceptionLogWriter.logException(e, "TaskList.actionHistory()");
        }
        return nextPage;
    }

    /**
	 * If the task id has a corresponding action, this method will be called to set up the form
	 *
	 * @return WOCOmponent generated form
	 */
    public WOComponent unassignedHistory() {
        WOComponent nextPage = null;
        try {
            if (unAssignedTaskItem != null) {
                TaskHandler handler = new TaskHandler(super.cvSession());
                nextPage = handler.handleTask(unAssignedTaskItem);
                session().setObjectForKey(this, TASKLIST_PAGE_SESSION_KEY);
            }
        } catch (Exception e) {
            ExceptionLogWriter.logException(e, "TaskList.unassignedHistory()");
        }
        return nextPage;
    }

    /**
	 * Assigns selected tasks to selected user
	 *
	 * @return WOComponent
	 */
    public WOComponent assignToSelectedUser() {
        // Assigns every selected unassigned task that nobody holds yet to the selected user, sends
        // optional notifications and saves once. Tasks already taken are reported on a Message
        // page. With no selection the result is null and the error flag shows instead.
        WOComponent nextPage = null;

        if (isUnassignedSelectionValid()) {

            try {
                NSMutableArray okTasks = new NSMutableArray();
                NSMutableArray notOkTasks = new NSMutableArray();

                for (int y = 0; y < _selectedUnassignedTasks.count(); y++) {
                    Task task = (Task) _selectedUnassignedTasks.objectAtIndex(y);

                    // A task taken by someone since the list was rendered is not reassigned. It is
                    // collected and reported below instead.
                    if (!task.isTaskAlreadyAssigned()) {

                        TaskStatus ts = assignTask(task, selectedUser, Task.STATUS_ASSIGNED);
                        // Applies the priority picked in this row's priority combo, which
                        // setSelectedPriority recorded by task.
                        ts.setPriority((Integer) prioritySelected.objectForKey(task));
                        okTasks.addObject(task);

                        // Notify selected user if the selected user is someone other than the
                        // current user and she's configured to get notifications
                        if (!super.activeUser().equals(selectedUser) && selectedUser.receiveAssignedNotifications()) {
                            TaskFactory.generateAssignedNotificationForTask(task, super.mailInfo(), selectedUser, null);
                        }

                    } else {
                        notOkTasks.addObject(task);
                    }
                }

                // A single save commits all the assignments together. Any exception before or
                // during it reverts all of them and shows the generic error page.
                super.defaultEditingContext().saveChanges();

                // Even when some tasks were skipped, the successful assignments are already saved
                // at this point. The message lists both groups.
                if (notOkTasks.count() > 0) {
                    // show a message listing the already assigned tasks
                    nextPage = (Message) pageWithName("Message");
                    ((Message) nextPage).useHyperlinkData(super.getLocalizedResource("TASKLIST_RETURN_TO_INBOX"),
                            "TaskList");
                    ((Message) nextPage).useTitle(super.getLocalizedResource("TASKS_ALREADY_ASSIGNED_TITLE"));

                    StringBuffer sb = new StringBuffer();

                    sb.append(super.getLocalizedResource("TASKS_ALREADY_ASSIGNED_NOT_OK_MESSAGE"));
                    sb.append("<BR>");
                    sb.append("<UL>");

                    for (int i = 0; i < notOkTasks.count(); i++) {
                        Task task = (Task) notOkTasks.objectAtIndex(i);

                        // Format arguments for TASKS_ALREADY_ASSIGNED_TO: task ID, name of the
                        // current holder and the date of the status, in the active locale's
                        // date-time format.
                        String[] replacementText = { task.taskID(), task.taskStatus().userAssignedName(),
                                DateTimeUtils.formatDate(task.taskStatus().dateAdded(), super.activeLocale()
                                        .dateTimeFormat()) };

                        sb.append("<li>");
                        sb.append(String.format(super.getLocalizedResource("TASKS_ALREADY_ASSIGNED_TO"),
                                (Object[]) replacementText));
                        sb.append("</li>");

                    }
                    sb.append("</UL>");

                    // The successful tasks are listed with the same resource, and by now they show
                    // the selected user as their holder.
                    if (okTasks.count() > 0) {

                        sb.append("<BR>");
                        sb.append(super.getLocalizedResource("TASKS_ALREADY_ASSIGNED_OK_MESSAGE"));
                        sb.append("<BR>");
                        sb.append("<UL>");

                        for (int i = 0; i < okTasks.count(); i++) {
                            Task task = (Task) okTasks.objectAtIndex(i);

                            String[] replacementText = { task.taskID(), task.taskStatus().userAssignedName(),
                                    DateTimeUtils.formatDate(task.taskStatus().dateAdded(), super.activeLocale()
                                            .dateTimeFormat()) };

                            sb.append("<li>");
                            sb.append(String.format(super.getLocalizedResource("TASKS_ALREADY_ASSIGNED_TO"),
                                    (Object[]) replacementText));
                            sb.append("</li>");
                        }

                        sb.append("</UL>");
                    }
                    ((Message) nextPage).useMessage(sb.toString());
                } else {
                    // A fresh TaskList page rebuilds its state from the session, so it shows the
                    // new assignments.
                    nextPage = pageWithName("TaskList");
                }

            } catch (Exception e) {
                logger.error("Could not assign Task - TaskList.assignToSelectedUser()");
                logger.error(e, e);
                super.defaultEditingContext().revert();
                nextPage = super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_RETURN_TO_INBOX"));
            }
        }

        return nextPage;
    }

    /**
	 * Assign this task to the selected user
	 *
	 * @return TaskList page
	 */
    public WOComponent assignSingleTaskToSelectedUser() {

        // Assigns only the current unassigned row, without the already-assigned check that the
        // bulk action makes. Notifications and the save work as in the bulk action.
        try {

            TaskStatus ts = assignTask(unAssignedTaskItem, selectedUser, Task.STATUS_ASSIGNED);
            ts.setPriority((Integer) prioritySelected.objectForKey(unAssignedTaskItem));

            if (!super.activeUser().equals(selectedUser) && selectedUser.receiveAssignedNotifications()) {
                TaskFactory.generateAssignedNotificationForTask(unAssignedTaskItem, super.mailInfo(), selectedUser,
                        null);
            }

            super.defaultEditingContext().saveChanges();

        } catch (Exception e) {
            logger.error("Could not assign Task - TaaskList.assignToSelectedUser()");
            logger.error(e, e);
            super.defaultEditingContext().revert();
            return super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_RETURN_TO_INBOX"));
        }
        return pageWithName("TaskList");
    }

    /**
	 * Creates a new status for the task that assigns it to the given user, keeping the previous priority and
	 * comments.
	 *
	 * @param t
	 *            Task to assign
	 * @param userToUse
	 *            the user to assign to
	 * @param status
	 *            the status of the new task status
	 */
    public TaskStatus assignTask(Task t, UserInformation userToUse, int status) {
        // Status history is kept by adding a new TaskStatus rather than editing the old one.
        // t.taskStatus() must be non-null. A null userToUse is passed on unchanged, which is how
        // unassignAction returns tasks to the pool. Nothing is saved here; callers save.
        TaskStatus prevts = t.taskStatus();
        TaskStatus ts = t.createTaskStatus(super.defaultEditingContext(), activeUser(), userToUse, "");
        ts.setPriority(prevts.priority());
        ts.setStatus(new Integer(status));
        ts.setComments(prevts.comments());
        t.setTaskStatus(ts);

        return ts;
    }

    /**
	 * Go to the reassign by users page
	 *
	 * @return WOComponent TaskAssignment page
	 */
    public WOComponent reassignToOthers() {
        // Opens the assignment page for the current unassigned row and preselects the selected
        // user there. Setup errors are logged, and the page is returned anyway.
        Task t = unAssignedTaskItem;
        TaskAssignment ta = (TaskAssignment) pageWithName("TaskAssignment");
        try {
            ta.setTask(t);
            ta.selectedUser = selectedUser;
        } catch (Exception e) {
            logger.error("Error setting task or return page - TaskList.reassignToOthers");
            logger.error(e, e);
        }

        return ta;
    }

    /**
	 * @return true if the current unassigned task is selected
	 */
    public boolean unassignedChecked() {
        // Same selection rules as assignedChecked, applied to the unassigned list.
        return _selectedUnassignedTasks.containsObject(unAssignedTaskItem);
    }

    /**
	 * @param newUnassignedChecked
	 */
    public void setUnassignedChecked(boolean newUnassignedChecked) {
        if (newUnassignedChecked) {
            if (!_selectedUnassignedTasks.containsObject(unAssignedTaskItem)) {
                _selectedUnassignedTasks.addObject(unAssignedTaskItem);
            }
        } else {
            if (_selectedUnassignedTasks.containsObject(unAssignedTaskItem)) {
                _selectedUnassignedTasks.removeObject(unAssignedTaskItem);
            }
        }

    }

    public String getAssignedHeadingText() {
        NSArray assignedTasksDisplayGroupObjects = null;

        // Ensures the list is loaded. The count comes from the display group, so it reflects the
        // filters that are currently applied.
        getAssignedTasks();

        if (assignedTasks != null) {
            assignedTasksDisplayGroupObjects = assignedDisplayGroup.allObjects();
        }

        return getHeadingText("TASKLIST_ASSIGEDTO_LABEL", assignedTasksDisplayGroupObjects);
    }

    /**
	 * Prepares the text that will appear on the Unassigned task section heading.
	 *
	 * @return String containing the text for the heading
	 */
    public String getUnassignedHeadingText() {

        NSArray unassignedTasksDisplayGroupObjects = null;

        getUnassignedTasks();

        if (unassignedTasks != null) {
            unassignedTasksDisplayGroupObjects = unAssignedDisplayGroup.allObjects();
        }

        return getHeadingText("TASKLIST_AVAILABLETO_USER_LABEL", unassignedTasksDisplayGroupObjects);
    }

    // convenience method
    private String getHeadingText(String resourceToUse, NSArray displayGroupObjects) {

        // A null or empty array counts as 0. The resource receives the selected user's full name
        // and the count.
        int count = 0;

        if (displayGroupObjects != null && !displayGroupObjects.isEmpty()) {
            count = displayGroupObjects.count();
        }

        return super.getLocalizedResourceWithReplacementText(resourceToUse, selectedUser.fullName(), count);
    }

    /**
	 * @return String String for next assigned task
	 */
    public String assignedNumber() {
        // One-based row label. Example: index 0 gives "1. ".
        StringBuffer sb = new StringBuffer();
        sb.append(assignedIndex + 1);
        sb.append(". ");
        return sb.toString();
    }

    /**
	 * @return String String for next unassigned task
	 */
    public String unassignedNumber() {
        StringBuffer sb = new StringBuffer();
        sb.append(unassignedIndex + 1);
        sb.append(". ");
        return sb.toString();
    }

    /**
	 * @return the CSS class of the current assigned row
	 */
    public String assignedRowColor() {
        // Even zero-based indexes are the odd one-based rows, so row "1." gets the "odd" class.
        if ((assignedIndex % 2) == 0) {
            return "odd";
        } else {
            return "";
        }
    }

    /**
	 * @return the CSS class of the current unassigned row
	 */
    public String unAssignedRowColor() {
        if ((unassignedIndex % 2) == 0) {
            return "odd";
        } else {
            return "";
        }
    }

    /**
	 * @return script restoring the CSS class of the current unassigned row
	 */
    public String unassignedMouseOut() {
        // The script restores the row's stripe class when the mouse leaves it, undoing the hover
        // highlight.
        String color = unAssignedRowColor();

        return "javascript:this.className='" + color + "';";
    }

    /**
	 * @return script restoring the CSS class of the current assigned row
	 */
    public String assignedMouseOut() {
        String color = assignedRowColor();

        return "javascript:this.className='" + color + "';";
    }

    /**
	 * @return String
	 */
    public String getTaskStatus() {
        // The status string is a resource key and is localized. Without a current row the result
        // is empty.
        String ret = "";
        if (assignedTaskItem == null) {
            ret = "";
        } else {
            ret = getLocalizedResource(assignedTaskItem.getStatusString());
        }
        return ret;
    }

    /**
	 * @return String
	 */
    public String getUnassignedTaskStatus() {
        String ret = "";
        if (unAssignedTaskItem == null) {
            ret = "";
        } else {
            ret = getLocalizedResource(unAssignedTaskItem.getStatusString());
        }
        return ret;
    }

    public String assignedLocale() {
        String ret = "";
        // A non-breaking space keeps the table cell from collapsing when the task has no locale.
        if (assignedTaskItem != null && assignedTaskItem.locale() != null) {
            ret = assignedTaskItem.locale().localeDesc();
        } else {
            ret = "&nbsp;";
        }

        return ret;
    }

    public String unAssignedLocale() {
        String ret = "";
        if (unAssignedTaskItem != null && unAssignedTaskItem.locale() != null) {
            ret = unAssignedTaskItem.locale().localeDesc();
        } else {
            ret = "&nbsp;";
        }

        return ret;
    }

    /**
	 * If the task id has a corresponding action, this method will be called to set up the form
	 *
	 * @return WOCOmponent generated form
	 */
    public WOComponent handleTask() {
        // Same handoff as actionHistory, but a failure shows the generic error page rather than
        // returning null.
        WOComponent nextPage = null;
        try {

            TaskHandler handler = new TaskHandler(super.cvSession());
            nextPage = handler.handleTask(assignedTaskItem);
            session().setObjectForKey(this, TASKLIST_PAGE_SESSION_KEY);
        } catch (Exception e) {
            logger.error(e, e);
            nextPage = super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_ERROR_RETURN_LINK"));
        }
        return nextPage;
    }

    /**
	 * If the task id has a corresponding action, this method will be called to set up the form
	 *
	 * @return WOCOmponent generated form
	 */
    public WOComponent handleUnassignedTask() {
        WOComponent nextPage = null;
        try {

            TaskHandler handler = new TaskHandler(super.cvSession());
            nextPage = handler.handleTask(unAssignedTaskItem);
            session().setObjectForKey(this, TASKLIST_PAGE_SESSION_KEY);
        } catch (Exception e) {
            logger.error(e, e);
            super.defaultEditingContext().revert();
            nextPage = super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_ERROR_RETURN_LINK"));
        }

        return nextPage;
    }

    /**
	 * Close the task selected
	 *
	 * @return WOCOmponent
	 */
    public WOComponent closeAssignedTasks() {
        // Closes every selected assigned task and saves once. Moderation tasks are cleared through
        // clearModerationTask instead of closeTask. Any exception reverts the whole batch.
        WOComponent nextPage = null;
        Task selectedTask;

        if (isAssignedSelectionValid()) {

            try {
                for (int i = 0; i < _selectedAssignedTasks.count(); i++) {

                    selectedTask = (Task) _selectedAssignedTasks.objectAtIndex(i);

                    // Moderation tasks also switch moderation off on their topic or message and
                    // clear its abuse reports.
                    if (selectedTask instanceof DBForumModerationTask) {
                        clearModerationTask((DBForumModerationTask) selectedTask);
                    } else {
                        selectedTask.closeTask(super.activeUser(), "");
                    }
                }

                // The changes from clearModerationTask are committed here as well, since that
                // method does not save.
                super.defaultEditingContext().saveChanges();
                nextPage = pageWithName("TaskList");
            } catch (Exception e) {
                super.defaultEditingContext().revert();
                nextPage = super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_RETURN_TO_INBOX"));
            }
        }

        return nextPage;
    }

    /**
     * Mirrors closeAssignedTasks for the unassigned selection.
     */
    public WOComponent closeUnassignedTasks() {

        WOComponent nextPage = null;
        Task selectedTask;

        if (isUnassignedSelectionValid()) {

            try {
                for (int i = 0; i < _selectedUnassignedTasks.count(); i++) {

                    selectedTask = (Task) _selectedUnassignedTasks.objectAtIndex(i);

                    if (selectedTask instanceof DBForumModerationTask) {
                        clearModerationTask((DBForumModerationTask) selectedTask);
                    } else {
                        selectedTask.closeTask(super.activeUser(), "");
                    }
                }

                super.defaultEditingContext().saveChanges();
                nextPage = pageWithName("TaskList");
            } catch (Exception e) {
                super.defaultEditingContext().revert();
                nextPage = super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_RETURN_TO_INBOX"));
            }
        }

        return nextPage;
    }

    /**
	 * Unassign the tasks selected
	 *
	 * @return WOCOmponent
	 */
    public WOComponent unassignAction() {
        // Returns each selected assigned task to the unassigned pool with a new status and no
        // holder, then saves once.
        WOComponent nextPage = null;

        if (isAssignedSelectionValid()) {

            try {

                // When the session reports that the user has backtracked, the task statuses are
                // not changed and nothing is saved, but a fresh inbox page is still returned.
                if (!ERXSession.session().didBacktrack()) {

                    for (int i = 0; i < _selectedAssignedTasks.count(); i++) {

                        Task selectedTask = (Task) _selectedAssignedTasks.objectAtIndex(i);

                        // Passing a null user with STATUS_UNASSIGNED puts each task back into the
                        // unassigned pool.
                        assignTask(selectedTask, null, Task.STATUS_UNASSIGNED);
                    }

                    // One save covers all the selected tasks, so an exception reverts every new
                    // status in this batch.
                    super.defaultEditingContext().saveChanges();
                }

                nextPage = pageWithName("TaskList");
            } catch (Exception e) {
                super.defaultEditingContext().revert();
                nextPage = super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_RETURN_TO_INBOX"));
            }
        }

        return nextPage;
    }

    /**
	 * Ignore the task selected
	 *
	 * @return WOCOmponent
	 */
    public WOComponent ignoreAction() {
        // Marks the current assigned row as ignored while keeping it with the selected user.
        // Ignored tasks leave the open view, since that view fetches only assigned and new tasks.
        WOComponent nextPage = null;

        try {
            assignTask(assignedTaskItem, selectedUser, Task.STATUS_IGNORED);
            super.defaultEditingContext().saveChanges();
            nextPage = pageWithName("TaskList");
        } catch (Exception e) {
            super.defaultEditingContext().revert();
            nextPage = super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_RETURN_TO_INBOX"));
        }

        return nextPage;
    }

    /**
	 * Restore the task selected
	 *
	 * @return WOCOmponent
	 */
    public WOComponent restoreAction() {
        // Undoes an ignore by giving the task a new assigned status for the selected user.
        WOComponent nextPage = null;

        try {

            // Restoring reassigns to the same user.
            assignTask(assignedTaskItem, selectedUser, Task.STATUS_ASSIGNED);

            super.defaultEditingContext().saveChanges();
            nextPage = pageWithName("TaskList");
        } catch (Exception e) {
            super.defaultEditingContext().revert();
            nextPage = super.genericErrorPage("TaskList", super.getLocalizedResource("TASKLIST_RETURN_TO_INBOX"));
        }
        return nextPage;
    }

    // Combo box for available task types
    public Integer selectedTaskType = null;
    /**
     * Loop variable for the task type combo box.
     */
    public Integer nextTaskType = null;

    private NSArray _avaialableTaskTypes = null;

    /**
	 * Returns a list of all "enabled" task types (i.e., Rating Analysis, Reports, Content Recommendation, etc..).
	 *
	 * @return NSArray of Task types
	 */
    public NSArray availableTaskTypes() {
        // Keys of Task.taskTypeDictionary that are enabled for the active site. The list is built
        // once per page instance.
        if (_avaialableTaskTypes == null) {
            NSMutableArray results = new NSMutableArray(Task.taskTypeDictionary().allKeys());

            Integer val;

            for (int i = 0; i < results.count(); i++) {
                val = (Integer) results.objectAtIndex(i);

                if (!AbstractTaskEvent.isTaskEnabled(val, super.activeSite())) {
                    results.removeObject(val);
                    // Removing an element shifts the rest left, so the index is stepped back to
                    // examine the element that moved into this slot.
                    i--;
                }
            }

            _avaialableTaskTypes = results;
        }
        return _avaialableTaskTypes;
    }

    /**
	 * @return String
	 */
    public String selectedTaskTypeName() {
        // Localizes the resource key stored for the type in the current combo row.
        return super.getLocalizedResource((String) Task.taskTypeDictionary().objectForKey(nextTaskType));
    }

    // Combo box for priorities
    private Integer selectedPriority = null; // Provide access to the selected priority
    /**
     * Loop variable for the priority combo. prioritySelected maps each unassigned task to the
     * priority picked for it.
     */
    public Integer nextPriority = null;

    // Keeps track of the priority picked for each task
    public NSMutableDictionary prioritySelected = new NSMutableDictionary();

    /**
     * The offered priorities are the keys of Task.priorityDictionary, in that dictionary's key
     * order.
     */
    public NSArray priorityArray() {
        return Task.priorityDictionary().allKeys();
    }

    /**
	 * @return String
	 */
    public String priorityName() {
        return super.getLocalizedResource((String) Task.priorityDictionary().objectForKey(nextPriority));
    }

    public Integer selectedPriority() {
        // The combo shows the task's stored priority, not an earlier pick recorded in
        // prioritySelected.
        selectedPriority = unAssignedTaskItem.priority();
        return selectedPriority;
    }

    public void setSelectedPriority(Integer val) {
        selectedPriority = val;
        // A null pick is not recorded, so the assign actions then look up no priority for that
        // task.
        if (val != null) {
            prioritySelected.setObjectForKey(val, unAssignedTaskItem);
        }
    }

    // Combo box for modes
    private static NSMutableDictionary modes = null;
    /**
     * Lazily built and shared by all instances, since both fields are static.
     */
    private static NSMutableDictionary statuses = null;

    /**
     * Values of the mode combo. initViewMode switches on them.
     */
    public static final int BOTH_MODE = 1;
    public static final int ASSIGNED_MODE = 2;
    public static final int UNASSIGNED_MODE = 3;

    public Integer nextMode = null;
    public Integer selectedMode = null;

    public Integer aStatus = null;
    /**
     * Starts at FILTER_STATUS_OPEN, so a new page fetches open assigned tasks.
     */
    public Integer selectedStatus = new Integer(FILTER_STATUS_OPEN);

    public Locale aLocale = null;
    public Locale selectedLocale = null;

    public ContentChannel aChannel = null;
    public ContentChannel selectedChannel = null;

    public Site aView = null;
    public Site selectedView = null;

    /**
     * Maps each mode to its resource key. The map is built on first use.
     */
    private static NSMutableDictionary viewModes() {
        if (modes == null) {
            modes = new NSMutableDictionary();
            modes.setObjectForKey("TASKLIST_ASSIGNMENTS", new Integer(BOTH_MODE));
            modes.setObjectForKey("TASK_LIST_ASSIGNED_MODE", new Integer(ASSIGNED_MODE));
            modes.setObjectForKey("TASK_LIST_UNASSIGNED_MODE", new Integer(UNASSIGNED_MODE));
        }

        return modes;
    }

    public NSArray modes() {
        return viewModes().allKeys();
    }

    /**
	 * @return String
	 */
    public String modeName() {
        // Reads the static map directly, so modes() must already have built it during the same
        // render.
        return super.getLocalizedResource((String) modes.objectForKey(nextMode));
    }

    public NSMutableDictionary statusesDictionary() {
        if (statuses == null) {
            statuses = new NSMutableDictionary();
            statuses.setObjectForKey("FILTER_STATUS_OPEN", new Integer(FILTER_STATUS_OPEN));
            statuses.setObjectForKey("FILTER_STATUS_CLOSED", new Integer(FILTER_STATUS_CLOSED));
        }

        return statuses;
    }

    public NSArray statuses() {
        return statusesDictionary().allKeys();
    }

    /**
	 * @return String
	 */
    public String statusName() {
        // Like modeName, this relies on statusesDictionary() having built the static map first.
        return super.getLocalizedResource((String) statuses.objectForKey(aStatus));
    }

    // Convenience method to get locales for either the selected user or
    // superuser/admin
    public NSArray<Locale> locales() {
        // Administrators, support staff and site admins are given every locale of the site. Other
        // users are limited to their own locales.
        return selectedUser.isSuperUserOrAdminOrSupportOrSiteAdmin() ? activeSite().availableLocales() : selectedUser
                .locales();
    }

    /**
     * Administrators are matched against every workflow step in the repository, other users
     * against their own steps. The returned array is an immutable copy.
     */
    public NSArray<WorkflowStep> workflowSteps() throws CVDatabaseException {
        NSMutableArray<WorkflowStep> usersWorkflowSteps = new NSMutableArray<WorkflowStep>();
        if (selectedUser.isSuperUserOrAdminOrSupportOrSiteAdmin()) {
            usersWorkflowSteps.addAll(activeSite().allWorkflowStepsInRepository());
        } else {
            usersWorkflowSteps.addAll(selectedUser.workflowStepsForUser());
        }

        return usersWorkflowSteps.immutableClone();

    }

    // Convenience method to get channels for either the active user or
    // superuser/admin
    public NSArray<ContentChannel> channels() {
        // Channels offered in the channel filter. Example: if the logged-in user can view A, B and
        // C and the selected user can view B, C and D, a non-admin sees B and C.
        NSMutableArray<ContentChannel> intersection = new NSMutableArray<ContentChannel>();
        NSArray<ContentChannel> activeUsersContentChannels = cvSession().allowedToViewContentChannelsForActiveUser();
        if (selectedUser == null || selectedUser.isSuperUserOrAdminOrSupportOrSiteAdmin()
                || activeUser().equals(selectedUser)) {
            intersection.addAll(activeUsersContentChannels);
        } else {
            NSArray<ContentChannel> selectedUsersContentChannels = cvSession().allowedToViewContentChannelsForUser(
                    selectedUser);
            // An administrator looking at another user's inbox sees all of that user's channels.
            if (activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
                intersection.addAll(selectedUsersContentChannels);
            } else if (activeUsersContentChannels != null && selectedUsersContentChannels != null) {
                for (ContentChannel activeUsersContentChannel : activeUsersContentChannels) {
                    if (selectedUsersContentChannels.contains(activeUsersContentChannel)) {
                        intersection.add(activeUsersContentChannel);
                    }
                }
            }
        }

        try {
            // If the comparator fails, the failure is logged and the unsorted list is returned.
            intersection.sortUsingComparator(new OwnerResourceComparator(activeLocale(), true));
        } catch (NSComparator.ComparisonException ce) {
            logger.error(ce, ce);
        }

        return intersection.immutableClone();
    }

    private NSArray<ContentChannelPrivilege> channelPrivileges() throws CVDatabaseException {
        // The intersection is computed by the logged-in user's model object against the selected
        // user for the active site.
        return new NSArray((Collection) activeUser().intersectionOfChannelPrivileges(selectedUser, activeSite()));
    }

    /**
	 * @return String
	 */
    public String channelName() {
        return aChannel.name(activeLocale());
    }

    // Convenience method to get views for either the active user or
    // superuser/admin
    @SuppressWarnings("unchecked") // For sort ordering call
    public NSArray<Site> views() {
        // Views both users share in the active site, sorted by objectID ascending and returned as
        // an immutable copy.
        NSMutableArray<Site> unsortedViews = new NSMutableArray((Collection) activeUser().intersectionOfViews(
                selectedUser, activeSite()));
        NSMutableArray orderings = new NSMutableArray(EOSortOrdering.sortOrderingWithKey("objectID",
                EOSortOrdering.CompareAscending));

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(unsortedViews, orderings).immutableClone();
    }

    /**
	 * Convenience method for checking to see if the a sub view needs to be rendered
	 *
	 * @return <b>true</b> if at least one view is available.
	 */
    public boolean hasMoreThanOneView() {
        // Despite the name, one shared view is enough to return true.
        boolean ret = false;
        NSArray<Site> viewsAllowed = views();
        if (viewsAllowed != null && viewsAllowed.size() > 0) {
            ret = true;
        }

        return ret;
    }

    /**
	 * @return String
	 */
    public String viewName() {
        return aView.displayName(activeLocale());
    }

    // Control vars for showing different sections (UI control)
    private boolean showAssignedSection = false;
    /**
     * Set by initViewMode for the chosen mode and read by the template.
     */
    private boolean showUnassignedSection = false;

    // Types of sorts
    public static final int SORT_BY_DATE = 1;
    /**
     * Sort kinds used by getSortTaskObject and sortOrderingsForTaskObject.
     */
    public static final int SORT_BY_TITLE = 2;
    public static final int SORT_BY_PRIORITY = 3;
    public static final int SORT_BY_STATUS = 4;
    public static final int SORT_BY_TYPE = 5;
    public static final int SORT_BY_ID = 6;
    public static final int SORT_BY_LOCALE = 7;

    public boolean showAssignedSection() {
        return showAssignedSection;
    }

    public boolean showUnassignedSection() {
        return showUnassignedSection;
    }

    // Access permissions
    public boolean userCanAssignTaskToCurrent() {
        // Users who may assign to others may also assign to themselves.
        return super.canAssignTasksToCurrent() || super.canAssignTasksToOThers();
    }

    public boolean userCanAssignTasksToOthers() {
        return super.canAssignTasksToOThers();
    }

    public boolean userCanUnAssign() {
        return super.canAssignTasksToCurrent() || super.canAssignTasksToOThers();
    }

    public boolean userCanIgnore() {
        return super.canIgonereTaks();
    }

    // Convenience method to determine if Perofrm button should show up on
    // Assigned (right) section
    public boolean showPerformInAssigned() {
        // Perform buttons on the assigned list show only in the user's own inbox.
        return selectedUser != null && selectedUser.equals(super.activeUser());
    }

    // Convenience method to determine if Perofrm button should show up on
    // UnAssigned (left) section
    public boolean showPerformInUnAssigned() {
        // Administrators can perform unassigned tasks while looking at any user's inbox.
        return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()
                || (selectedUser != null && selectedUser.equals(super.activeUser()));
    }

    /**
     * The mode combo is shown only to users who may assign tasks. The constructor also uses this
     * to pick the default mode.
     */
    public boolean showModes() {
        return userCanAssignTaskToCurrent();
    }

    public boolean isClosed() {
        int statVal = assignedTaskItem.status().intValue();
        // Closed and ignored tasks both count as closed
        return (statVal == Task.STATUS_CLOSED) || (statVal == Task.STATUS_IGNORED);
    }

    public boolean isIgnored() {
        // Unlike isClosed, this is true only for ignored tasks.
        int statVal = assignedTaskItem.status().intValue();
        return (statVal == Task.STATUS_IGNORED);
    }

    // Filter support
    // Array that will hold all the options for the two columns
    private NSMutableArray dateOptions = null;
    /**
     * Option lists built once per page instance. The selected options themselves live in the
     * session through filtersForType.
     */
    private NSMutableArray priorityOptions = null;
    private NSMutableArray statusOptions = null;
    private NSMutableArray assignedStatusOptions = null;
    private NSMutableArray localeOptions = null;

    private NSMutableArray assignedLocaleOptions = null;

    private NSMutableArray taskTypeOptions = null;

    /**
     * Date options (1 and 2) and the filter values (3 to 11) never share a value.
     * FilterOption.equals compares values only, so distinct values keep the options apart in the
     * session lists.
     */
    public static final int SORT_DATE_ASCENDING = 1;
    public static final int SORT_DATE_DESCENDING = 2;

    public static final int FILTER_PRIORITY_LOW = 3;
    public static final int FILTER_PRIORITY_MEDIUM = 4;
    public static final int FILTER_PRIORITY_HIGH = 5;

    public static final int FILTER_STATUS_NEW = 6;
    public static final int FILTER_STATUS_OPEN = 7;
    public static final int FILTER_STATUS_IGNORED = 8;
    public static final int FILTER_STATUS_UNASSIGNED = 9;
    public static final int FILTER_STATUS_CLOSED = 10;

    public static final int FILTER_PRIORITY_NONE = 11;

    /**
     * Keys of the per-side session dictionary of selected filter lists.
     */
    public static final int FILTER_TYPE_PRIORITY = 1;
    public static final int FILTER_TYPE_STATUS = 2;
    public static final int FILTER_TYPE_TASKTYPE = 3;
    public static final int FILTER_TYPE_DATE = 4;
    public static final int FILTER_TYPE_LOCALE = 5;

    // Offsets that keep the task type and locale filter values apart from the other filter values
    public static final int PLUS_FACTOR_FOR_TASK_TYPES = 1000;
    public static final int PLUS_FACTOR_FOR_TASK_LOCALES = 5000;

    // Grab the filterType from here, you shouldn't create them or modify them
    public FilterOption nextFilterValue = null;

    // Keep track of the index for each section for CSS
    public int dateOptionsIndex = 0;
    /**
     * Row counters bound by the template for styling each option column.
     */
    public int priorityOptionsIndex = 0;
    public int statusOptionsIndex = 0;
    public int typesOptionsIndex = 0;
    public int localeOptionsIndex = 0;

    public int assignedOptionTypeIndex = 0;
    public int assignedOptionPriorityIndex = 0;
    public int assignedOptionStatusIndex = 0;
    public int assignedOptionLocaleIndex = 0;

    // Grab the image for the checkbox depending if it has been selected or not
    /**
	 * @return String
	 */
    public String filterImageTouse() {
        // Chooses the checkbox image by whether the current option is in the unassigned side's
        // session list for that option's type.
        if (filtersForType(false).containsObject(nextFilterValue)) {
            return "checkBoxOn.gif";
        }

        return "CheckboxOff.gif";
    }

    /**
	 * @return String
	 */
    public String assignedFilterImageTouse() {
        if (filtersForType(true).containsObject(nextFilterValue)) {
            return "checkBoxOn.gif";
        }

        return "CheckboxOff.gif";
    }

    /**
	 * Holds the sort options
	 *
	 * @return NSArray
	 */
    public NSMutableArray dateOptions() {
        // The date options carry FILTER_TYPE_DATE. qualifierForFiltersAndType reads only the
        // priority and task type lists, so they never narrow the rows.
        if (dateOptions == null) {
            dateOptions = new NSMutableArray();

            dateOptions.addObject(new FilterOption(new Integer(SORT_DATE_ASCENDING), "SORT_DATE_ASCENDING",
                    FILTER_TYPE_DATE));
            dateOptions.addObject(new FilterOption(new Integer(SORT_DATE_DESCENDING), "SORT_DATE_DESCENDING",
                    FILTER_TYPE_DATE));
        }

        return dateOptions;
    }

    /**
	 * Holds the priority options
	 *
	 * @return NSArray
	 */
    public NSMutableArray priorityOptions() {
        if (priorityOptions == null) {
            priorityOptions = new NSMutableArray();

            // The "none" option matches tasks whose priority is null.
            priorityOptions.addObject(new FilterOption(new Integer(FILTER_PRIORITY_NONE), "FILTER_PRIORITY_NONE",
                    FILTER_TYPE_PRIORITY));
            priorityOptions.addObject(new FilterOption(new Integer(FILTER_PRIORITY_LOW), "FILTER_PRIORITY_LOW",
                    FILTER_TYPE_PRIORITY));
            priorityOptions.addObject(new FilterOption(new Integer(FILTER_PRIORITY_MEDIUM), "FILTER_PRIORITY_MEDIUM",
                    FILTER_TYPE_PRIORITY));
            priorityOptions.addObject(new FilterOption(new Integer(FILTER_PRIORITY_HIGH), "FILTER_PRIORITY_HIGH",
                    FILTER_TYPE_PRIORITY));
        }

        return priorityOptions;
    }

    /**
	 * Holds the status options
	 *
	 * @return NSArray
	 */
    public NSMutableArray statusOptions() {
        // The unassigned side's status options. The default flag is consulted only by
        // applyDefaultFilters, which fills the assigned side.
        if (statusOptions == null) {
            statusOptions = new NSMutableArray();

            // Defaults to NEW assignments
            statusOptions.addObject(new FilterOption(new Integer(FILTER_STATUS_NEW), "FILTER_STATUS_NEW",
                    FILTER_TYPE_STATUS, true));
            statusOptions.addObject(new FilterOption(new Integer(FILTER_STATUS_UNASSIGNED), "FILTER_STATUS_UNASSIGNED",
                    FILTER_TYPE_STATUS));
        }

        return statusOptions;
    }

    /**
	 * Holds the assigned status options
	 *
	 * @return NSArray
	 */
    public NSMutableArray assignedStatusOptions() {
        // OPEN is marked default, and applyDefaultFilters preselects it when the assigned side's
        // filter dictionary is first created.
        if (assignedStatusOptions == null) {
            assignedStatusOptions = new NSMutableArray();

            // Defaults to OPEN assignments
            assignedStatusOptions.addObject(new FilterOption(new Integer(FILTER_STATUS_OPEN), "FILTER_STATUS_OPEN",
                    FILTER_TYPE_STATUS, true));
            assignedStatusOptions.addObject(new FilterOption(new Integer(FILTER_STATUS_IGNORED),
                    "FILTER_STATUS_IGNORED", FILTER_TYPE_STATUS));
            assignedStatusOptions.addObject(new FilterOption(new Integer(FILTER_STATUS_CLOSED),
                    "FILTER_STATUS_CLOSED", FILTER_TYPE_STATUS));
        }

        return assignedStatusOptions;
    }

    /**
	 * Holds the locale options.
	 *
	 * @return The locale options.
	 */
    public NSMutableArray localeOptions() {
        // Locales come from the logged-in user, not the selected user, so they may differ from the
        // locales used for fetching.
        if (localeOptions == null) {
            localeOptions = new NSMutableArray();

            // Locales used in the options
            NSArray locales = (super.activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()) ? activeSite()
                    .availableLocales() : activeUser().locales();

            for (int i = 0; i < locales.count(); i++) {
                Locale aLocale = (Locale) locales.objectAtIndex(i);

                // Example: the third locale in the list gets value 5002. qualifierForFilter treats
                // any value of 5000 or more as a locale and matches on its description.
                localeOptions.addObject(new FilterOption(new Integer(PLUS_FACTOR_FOR_TASK_LOCALES + i), aLocale
                        .localeDesc(), FILTER_TYPE_LOCALE, true));
            }
        }

        return localeOptions;
    }

    /**
	 * Holds the locale options for the right assigned column.
	 *
	 * @return The assigned locale options.
	 */
    public NSMutableArray assignedLocaleOptions() {
        // Built exactly like localeOptions, but kept as separate objects for the assigned column.
        if (assignedLocaleOptions == null) {
            assignedLocaleOptions = new NSMutableArray();

            // Locales used in the options
            NSArray locales = (super.activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()) ? activeSite()
                    .availableLocales() : activeUser().locales();

            for (int i = 0; i < locales.count(); i++) {
                Locale aLocale = (Locale) locales.objectAtIndex(i);

                assignedLocaleOptions.addObject(new FilterOption(new Integer(PLUS_FACTOR_FOR_TASK_LOCALES + i),
                        aLocale.localeDesc(), FILTER_TYPE_LOCALE, true));
            }
        }

        return assignedLocaleOptions;
    }

    /**
	 * Holds all the task types options
	 *
	 * @return Array of all the task type options
	 */
    public NSMutableArray taskTypeOptions() {
        // Each enabled type becomes an option whose value is the type plus
        // PLUS_FACTOR_FOR_TASK_TYPES. Example: type 3 gives 1003, and qualifierForFilter subtracts
        // 1000 again.
        if (taskTypeOptions == null) {
            taskTypeOptions = new NSMutableArray();

            // Only enabled task types are offered
            for (int i = 0; i < availableTaskTypes().count(); i++) {
                Integer intVal = (Integer) availableTaskTypes().objectAtIndex(i);
                // Hide the following task types from the filter options
                if (intVal.intValue() != 10 && intVal.intValue() != 11 && intVal.intValue() != 12
                        && intVal.intValue() != 13 && intVal.intValue() != 14 && intVal.intValue() != 16
                        && intVal.intValue() != 17) {
                    // I add PLUS_FACTOR_FOR_TASK_TYPES to the values of the tasks so we can match them up. If the type
                    // is valued less than 1000 then it is not a task type
                    taskTypeOptions.addObject(new FilterOption(
                            new Integer(intVal.intValue() + PLUS_FACTOR_FOR_TASK_TYPES), (String) Task
                            .taskTypeDictionary().objectForKey(intVal), FILTER_TYPE_TASKTYPE));
                }
            }
        }

        return taskTypeOptions;
    }

    /**
	 * Locale options show their description as is, the other options are localized.
	 *
	 * @return Name of the of filter selected
	 */
    public String sortValueName() {

        // Locale options store the locale description itself, so it is shown as it is. All other
        // options store a resource key.
        if (nextFilterValue.type == FILTER_TYPE_LOCALE) {
            return nextFilterValue.resourceSelector;
        }

        return super.getLocalizedResource(nextFilterValue.resourceSelector);
    }

    /**
	 * Grabs the filter list for a given session, if the list is not found we'll create one
	 *
	 * @return The filter list to use
	 */
    private NSMutableArray filtersForType(boolean isAssign) {
        // Uses the type of the option that the template is currently rendering or toggling.
        return filtersForType(nextFilterValue.type, isAssign);
    }

    /**
	 * Grabs the filter list for a given session, if the list is not found we'll create one
	 *
	 * @param val
	 *            - The type of filter list to grab
	 * @return The filter list to use
	 */
    @SuppressWarnings("unchecked")
    private NSMutableArray filtersForType(int val, boolean isAssign) {
        // Each side keeps its own dictionary in the session, mapping a filter type to the list of
        // selected options.
        String keyToUse = "TASKLIST_UNASSIGNED_FILTER_DICT";

        if (isAssign) {
            keyToUse = "TASKLIST_ASSIGNED_FILTER_DICT";
        }

        // Used to hold all the filter lists for the given type
        NSMutableDictionary filterDict = (NSMutableDictionary) super.cvSession().objectForKey(keyToUse);

        // The new dictionary is stored in the session before applyDefaultFilters runs. That method
        // calls back into this one, which must then find the dictionary rather than create it
        // again and recurse without end.
        if (filterDict == null) {
            filterDict = new NSMutableDictionary();
            super.cvSession().setObjectForKey(filterDict, keyToUse);

            if (isAssign) {
                // Only the assigned side gets preselected defaults, and only on the first access
                // in a session.
                applyDefaultFilters();

            }
        }

        // Grab our filter list
        NSMutableArray result = (NSMutableArray) filterDict.objectForKey(new Integer(val));

        // No luck, create it and add
        if (result == null) {
            // An empty list is stored, so later toggles change the list held by the session.
            result = new NSMutableArray();
            filterDict.setObjectForKey(result, new Integer(val));
        }

        return result;
    }

    // Applies all the default filters for a given section
    private void applyDefaultFilters() {
        // Adds every default assigned status option that is not already selected. The contains
        // check prevents duplicates.
        FilterOption filter;

        // Grab the list of filters
        NSMutableArray filters = filtersForType(FILTER_TYPE_STATUS, true);

        // Loop through and add the default filters
        for (int i = 0; i < assignedStatusOptions().count(); i++) {
            filter = (FilterOption) assignedStatusOptions().objectAtIndex(i);

            // Make sure it is default and it has not been inserted
            if (filter.isDefault && !filters.containsObject(filter)) {
                filters.addObject(filter);
            }
        }
    }

    // Creates the qualifier for both assigned and unassigned sections
    private EOQualifier qualifierForFiltersAndType(boolean isAssign) {
        // Builds an AND of two ORs: the selected priorities and the selected task types. Example:
        // LOW, HIGH and type 1001 give (priority 0 or priority 2) and taskType 1. With nothing
        // selected, the AND is empty and every task passes.
        NSMutableArray filters = null;
        NSMutableArray finalArgs = new NSMutableArray();

        // Priority qualifier
        filters = filtersForType(FILTER_TYPE_PRIORITY, isAssign);

        if (filters != null && filters.count() > 0) {
            final NSMutableArray args = new NSMutableArray();
            FilterOption filter;
            EOQualifier qual;

            for (int i = 0; i < filters.count(); i++) {
                filter = (FilterOption) filters.objectAtIndex(i);

                qual = qualifierForFilter(filter);

                if (qual != null) {
                    args.addObject(qual);
                }
            }

            // An OR is added only when the list has entries, so an unused filter group does not
            // narrow the rows.
            finalArgs.addObject(new EOOrQualifier(args));
        }

        // Type qualifier
        filters = filtersForType(FILTER_TYPE_TASKTYPE, isAssign);

        if (filters != null && filters.count() > 0) {
            final NSMutableArray args = new NSMutableArray();
            FilterOption filter;
            EOQualifier qual;

            for (int i = 0; i < filters.count(); i++) {
                filter = (FilterOption) filters.objectAtIndex(i);

                qual = qualifierForFilter(filter);

                if (qual != null) {
                    args.addObject(qual);
                }
            }

            finalArgs.addObject(new EOOrQualifier(args));
        }

        // Status and locale selections are not part of this qualifier.
        final EOQualifier finalQualifier = new EOAndQualifier(finalArgs);

        return finalQualifier;
    }

    // Applies the new selected filters to the assigned and unassigned
    // sections... I leverage another method for grabbing the qualifiers
    private void applyFilters(boolean isAssigned, boolean resetBatch) {
        // The qualifier is evaluated in memory over the display group's current array, without a
        // database fetch.
        final EOQualifier finalQualifier = qualifierForFiltersAndType(isAssigned);

        // Show assigned
        if (isAssigned) {
            // Filtering starts from the group's current array. Removing a filter therefore widens
            // the list only when the full array was pushed back first, which processFilters and
            // the processForm branches do through dropdownChangedAction.
            final NSArray temp = EOQualifier.filteredArrayWithQualifier(assignedDisplayGroup.allObjects(),
                    finalQualifier);

            assignedDisplayGroup.setObjectArray(temp);

            if (resetBatch) {
                assignedDisplayGroup.setCurrentBatchIndex(1);
            }
        }
        // Unassigned
        else {
            final NSArray temp = EOQualifier.filteredArrayWithQualifier(unAssignedDisplayGroup.allObjects(),
                    finalQualifier);

            unAssignedDisplayGroup.setObjectArray(temp);

            if (resetBatch) {
                unAssignedDisplayGroup.setCurrentBatchIndex(1);
            }
        }
    }

    // Process all the filters
    private void processFilters(boolean isAssigned) {

        // Toggles the clicked option, reloads both sides, then reapplies both sides' filters.
        NSMutableArray filters = filtersForType(isAssigned);

        // Containment relies on FilterOption.equals, so an option equal in value to a stored one
        // is removed even when it is a different instance.
        if (filters.containsObject(nextFilterValue)) {
            filters.removeObject(nextFilterValue);
        } else {
            filters.addObject(nextFilterValue);
        }

        // The reload restores the unfiltered arrays, so a removed option really widens the list.
        dropdownChangedAction();

        // The filtered side goes back to its first batch, the other side keeps its batch
        if (isAssigned) {
            applyFilters(isAssigned, true);
            applyFilters(false, false);
        } else {
            applyFilters(!isAssigned, false);
            applyFilters(isAssigned, true);
        }

    }

    /**
	 * Called when the user clicks the filter checkboxes, applies filter for a given column
	 *
	 * @return <b>null</b> - Used to stay on the same page
	 */
    public WOComponent applyFilterAction() {
        // Unassigned checkbox handler. It stays on this page.
        processFilters(false);
        return null;
    }

    /**
	 * Called when the user clicks the filter checkboxes, applies filter for a asigned column
	 *
	 * @return <b>null</b> - Used to stay on the same page
	 */
    public WOComponent applyAssignedFilterAction() {
        processFilters(true);
        return null;
    }

    // Gets the respective qualifier based on the value of the filter
    private EOQualifier qualifierForFilter(FilterOption filter) {
        // Maps an option to a qualifier by its value range: 5000 and above is a locale, below 1000
        // is a priority or status, anything in between is a task type. Unknown small values are
        // logged and yield null, which the callers skip.
        EOQualifier result = null;

        // It is locale!
        if (filter.value.intValue() >= PLUS_FACTOR_FOR_TASK_LOCALES) {
            // resourceSelector of a locale option holds the locale description, which is matched
            // against locale.localeDesc.
            result = AbstractEO.equalsQualifier("locale.localeDesc", filter.resourceSelector);
        }
        // Priority and status filters
        else if (filter.value.intValue() < PLUS_FACTOR_FOR_TASK_TYPES) {
            switch (filter.value.intValue()) {
            case FILTER_PRIORITY_LOW:
                result = AbstractEO.equalsQualifier(Task.priorityKey(), new Integer(0));
                break;
            case FILTER_PRIORITY_MEDIUM:
                result = AbstractEO.equalsQualifier(Task.priorityKey(), new Integer(1));
                break;
            case FILTER_PRIORITY_HIGH:
                result = AbstractEO.equalsQualifier(Task.priorityKey(), new Integer(2));
                break;
            case FILTER_STATUS_NEW:
                result = AbstractEO.equalsQualifier(Task.statusKey(), new Integer(Task.STATUS_NEW));
                break;
            case FILTER_STATUS_OPEN:
                result = AbstractEO.equalsQualifier(Task.statusKey(), new Integer(Task.STATUS_ASSIGNED));
                break;
            case FILTER_STATUS_IGNORED:
                result = AbstractEO.equalsQualifier(Task.statusKey(), new Integer(Task.STATUS_IGNORED));
                break;
            case FILTER_STATUS_UNASSIGNED:
                result = AbstractEO.equalsQualifier(Task.statusKey(), new Integer(Task.STATUS_UNASSIGNED));
                break;
            case FILTER_STATUS_CLOSED:
                result = AbstractEO.equalsQualifier(Task.statusKey(), new Integer(Task.STATUS_CLOSED));
                break;
            case FILTER_PRIORITY_NONE:
                result = AbstractEO.equalsQualifier(Task.priorityKey(), NSKeyValueCoding.NullValue);
                break;
            default:
                logger.error("TaskList.qualifierForFilter() - Trying to create qualifier for unknown filter type");
            }

        }
        // Default to task type
        else {
            // Example: value 1005 matches taskType 5.
            result = AbstractEO.equalsQualifier("taskType", new Integer(filter.value.intValue()
                    - PLUS_FACTOR_FOR_TASK_TYPES));
        }

        return result;
    }

    /*************************************
	 * Sort Ordering Methods ************************************
	 *
	 */

    // Sorts the given array using the given orderings
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private NSArray sortArray(NSArray arrayToOrder, NSArray orderings) {
        // Returns a new sorted array. The input is not reordered.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(arrayToOrder, orderings);
    }

    /**
	 * Note: Tricky logic so read this first. - This method determines whether the chosen sort by link was selected by
	 * the user or if a new one is passed. - If the user selected the same sort we simply switch the direction. - If the
	 * user changes sort we take the default direction
	 *
	 * @param key
	 *            - Type of sort in the session
	 * @param sortType
	 *            - The current sort
	 * @return TaskSortObject
	 */
    public TaskSortObject getSortTaskObject(String key, int sortType) {
        // See if we can find one in the session first
        TaskSortObject taskSortObject = (TaskSortObject) super.cvSession().objectForKey(key);

        // No stored object yet: a new one is created with the default direction for the sort kind.
        if (taskSortObject == null) {
            switch (sortType) {

            // Priorities default to descending
            case SORT_BY_PRIORITY:
                taskSortObject = new TaskSortObject(sortType, TaskSortObject.DESCENDING);
                break;
            // Anything else we default to ascending
            default:
                taskSortObject = new TaskSortObject(sortType, TaskSortObject.ASCENDING);
            }
        } else if (taskSortObject.sortBy == sortType) {
            // The same link clicked again flips the direction of the stored object in place.
            // Example: date ascending becomes date descending.
            if (taskSortObject.direction == TaskSortObject.ASCENDING) {
                taskSortObject.direction = TaskSortObject.DESCENDING;
            } else if (taskSortObject.direction == TaskSortObject.DESCENDING) {
                taskSortObject.direction = TaskSortObject.ASCENDING;
            }
        } else {
            switch (sortType) {

            // Priorities default to descending
            case SORT_BY_PRIORITY:
                taskSortObject = new TaskSortObject(sortType, TaskSortObject.DESCENDING);
                break;
            // Anything else we default to ascending
            default:
                taskSortObject = new TaskSortObject(sortType, TaskSortObject.ASCENDING);
            }

        }

        // The object is stored even when it was only flipped. Marking the request as processed
        // stops a second sort link from acting in the same request; awake clears the mark.
        super.cvSession().setObjectForKey(taskSortObject, key);

        // Set it up so we don't process twice
        this.hasBeenProcessed = true;

        return taskSortObject;
    }

    /**
	 * Sorts the unassigned tasks and refreshes the unassigned display group.
	 *
	 * @param orderings
	 *            - The orderings to be used
	 */
    @SuppressWarnings("unchecked")
    public void sortUnAssignedDisplayGroup(NSMutableArray orderings) {
        // The cached array is sorted, and the repush with false keeps that order rather than
        // refetching it. Both groups go back to batch 1, and the unassigned filters are reapplied.
        unassignedTasks = sortArray(unassignedTasks, orderings);

        dropdownMayHaveChangedAction(false);

        applyFilters(false, true);
    }

    /**
	 * Sorts the assigned tasks and refreshes the assigned display group.
	 *
	 * @param orderings
	 *            - The orderings to be used
	 */
    @SuppressWarnings("unchecked")
    public void sortAssignedDisplayGroup(NSMutableArray orderings) {
        assignedTasks = sortArray(assignedTasks, orderings);

        dropdownMayHaveChangedAction(false);

        applyFilters(true, true);
    }

    /**
	 * Returns the sort orderings to pass so we can sort the display group
	 *
	 * @param taskSortObject
	 *            - The sort object to attain the sort from
	 * @return The sort ordering conditions
	 */
    @SuppressWarnings("unchecked")
    public NSMutableArray sortOrderingsForTaskObject(TaskSortObject taskSortObject) {
        // Builds a single ordering from the sort kind and direction. taskSortObject is
        // dereferenced after the switch, so callers must pass a non-null object.
        final NSMutableArray orderings = new NSMutableArray();
        // Dates are the fallback key path. An unknown sortBy value falls to taskIDNumber in the
        // switch.
        String keyPath = "dateAdded";

        if (taskSortObject != null) {
            switch (taskSortObject.sortBy) {
            case SORT_BY_DATE:
                keyPath = "dateAdded";
                break;
            case SORT_BY_TITLE:
                keyPath = "taskName";
                break;
            case SORT_BY_PRIORITY:
                keyPath = "priority";
                break;
            case SORT_BY_STATUS:
                keyPath = "status";
                break;
            case SORT_BY_TYPE:
                keyPath = "taskType";
                break;
            case SORT_BY_ID:
                keyPath = "taskIDNumber";
                break;
            case SORT_BY_LOCALE:
                keyPath = "locale.localeDesc";
                break;
            default:
                keyPath = "taskIDNumber";
            }
        }

        // To be used to define the sort order
        orderings.addObject(EOSortOrdering.sortOrderingWithKey(keyPath, taskSortObject.directionToUse()));

        return orderings;
    }

    // Order by task date
    public WOComponent orderUnassignedByDate() {
        // The hasBeenProcessed guard makes repeated invocations within one request act once. A
        // null cached list only updates the stored sort object.
        if (!hasBeenProcessed) {
            final TaskSortObject taskSortObject = getSortTaskObject(UNASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_DATE);

            if (unassignedTasks != null) {
                sortUnAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    // Order by task date
    public WOComponent orderAssignedByDate() {
        if (!hasBeenProcessed) {

            final TaskSortObject taskSortObject = getSortTaskObject(ASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_DATE);

            if (assignedTasks != null) {
                sortAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }

        return null;
    }

    // Order by task title
    public WOComponent orderUnassignedByName() {
        if (!hasBeenProcessed) {
            final TaskSortObject taskSortObject = getSortTaskObject(UNASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_TITLE);

            if (unassignedTasks != null) {
                sortUnAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    // Order by task title
    public WOComponent orderAssignedByName() {
        if (!hasBeenProcessed) {

            final TaskSortObject taskSortObject = getSortTaskObject(ASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_TITLE);

            if (assignedTasks != null) {
                sortAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    // Order by priority
    public WOComponent orderUnassignedByPriority() {
        if (!hasBeenProcessed) {
            final TaskSortObject taskSortObject = getSortTaskObject(UNASSIGNED_TASKLIST_TASK_SORT_OBJECT,
                    SORT_BY_PRIORITY);

            if (unassignedTasks != null) {
                sortUnAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    // Order by task type
    public WOComponent orderUnassignedByType() {
        if (!hasBeenProcessed) {
            final TaskSortObject taskSortObject = getSortTaskObject(UNASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_TYPE);

            if (unassignedTasks != null) {
                // Type sorting groups tasks by display name and does not use an ordering on a key
                // path, so it needs its own repush and filter step.
                unassignedTasks = sortByTypeWithDirection(taskSortObject.direction, false);
                dropdownMayHaveChangedAction(false);
                applyFilters(false, true);
            }
        }

        return null;
    }

    /**
	 * @return the rejected or approved status of the content's last history entry, or a blank
	 */
    public String getPreviousStatus(ContentText ct, Task task) {
        // Returns " (name) " from the last history entry of the content text when its lookup code
        // is REJECTED, or APPROVED for type 4 tasks (the type setType casts to
        // WorkflowChangedTask). Otherwise the result is a single space.
        String ret = " ";
        if (ct != null) {
            try {
                ContentHistory aContentHistory = ContentText.getLastContentHistory(cvSession()
                        .defaultEditingContext(), ct);

                if (aContentHistory != null && aContentHistory.descLookupCode() != null
                        && aContentHistory.descLookupCode().systemValue() != null) {

                    // Lookup codes are compared without regard to case. The localized name of the
                    // code is what is shown.
                    if (aContentHistory.descLookupCode().systemValue().equalsIgnoreCase("REJECTED")) {
                        ret = " (" + aContentHistory.descLookupCode().name(activeLocale()) + ") ";
                    } else if (task.taskType().intValue() == 4
                            && aContentHistory.descLookupCode().systemValue().equalsIgnoreCase("APPROVED")) {
                        ret = " (" + aContentHistory.descLookupCode().name(activeLocale()) + ") ";
                    }

                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        return ret;
    }

    // Order by priority
    public WOComponent orderAssignedByPriority() {
        if (!hasBeenProcessed) {

            final TaskSortObject taskSortObject = getSortTaskObject(ASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_PRIORITY);

            if (assignedTasks != null) {
                sortAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    // Order by status
    public WOComponent orderUnassignedByStatus() {
        if (!hasBeenProcessed) {
            final TaskSortObject taskSortObject = getSortTaskObject(UNASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_STATUS);

            if (unassignedTasks != null) {
                sortUnAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    // Order by status
    public WOComponent orderAssignedByStatus() {
        if (!hasBeenProcessed) {

            final TaskSortObject taskSortObject = getSortTaskObject(ASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_STATUS);

            if (assignedTasks != null) {
                sortAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    // Order by locale
    public WOComponent orderUnassignedByLocale() {
        if (!hasBeenProcessed) {
            System.out.println("orderUnassignedByLocale");
            final TaskSortObject taskSortObject = getSortTaskObject(UNASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_LOCALE);

            if (unassignedTasks != null) {
                sortUnAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    // Order by locale
    public WOComponent orderAssignedByLocale() {
        if (!hasBeenProcessed) {
            System.out.println("orderAssignedByLocale");
            final TaskSortObject taskSortObject = getSortTaskObject(ASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_LOCALE);

            if (assignedTasks != null) {
                sortAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    // Order by task type
    public WOComponent orderAssignedByType() {
        if (!hasBeenProcessed) {
            final TaskSortObject taskSortObject = getSortTaskObject(ASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_TYPE);

            if (assignedTasks != null) {
                assignedTasks = sortByTypeWithDirection(taskSortObject.direction, true);
                dropdownMayHaveChangedAction(false);
                applyFilters(true, true);
            }
        }

        return null;
    }

    /**
     * Computes the task's display type and caches it for getDisplayType. Types 1, 4 and 5 get a
     * per-task name stored in a map keyed by guid; other types share one string per type. The task
     * is also added to the grouping used by type sorting.
     */
    private void setType(Task task, boolean assigned) {
        String taskDisplayType = null;
        int type = task.taskType().intValue();

        // The display name of each task type is cached here to avoid repeated lookups while rendering the table.
        // Workflow related tasks get a display name per task, since it also shows the content status and the
        // workflow step.
        WorkflowStep step = null;
        boolean isWorkflowType = false;

        // Type values 1, 4 and 5 are cast to their workflow task classes, so a task of that type
        // with a different class throws ClassCastException.
        switch (type) {
        case 1:
            step = ((WorkflowTask) task).workflowStep();
            isWorkflowType = true;
            break;
        case 4:
            step = ((WorkflowChangedTask) task).workflowStep();
            isWorkflowType = true;
            break;
        case 5:
            step = ((WorkflowExpirationTask) task).workflowStep();
            isWorkflowType = true;
            break;
        default:
            break;
        }

        if (!isWorkflowType) {
            // Not cached yet for this side, so look it up and cache it
            if (((assigned) && (assignedTypes[type] == null)) || ((!assigned) && (unassignedTypes[type] == null))) {
                taskDisplayType = getLocalizedResource(task.getName());

                if (assigned) {
                    assignedTypes[type] = taskDisplayType;
                } else {
                    unassignedTypes[type] = taskDisplayType;
                }
            } else {
                if (assigned) {
                    taskDisplayType = (String) assignedTypes[type];
                } else {
                    taskDisplayType = (String) unassignedTypes[type];
                }
            }
        } else {
            // Set the type name and the content status if one exists
            taskDisplayType = getLocalizedResource(task.getName());

            String status = "";
            String stepName = "";

            if (step != null) {
                stepName = step.name(activeLocale());
            }

            try {
                // The content status comes from the latest content text in the task's locale.
                // Database errors are logged, and the status stays empty.
                ContentText contentText = task.content().latestContentTextForLocale(task.locale());
                status = getPreviousStatus(contentText, task);
            } catch (CVDatabaseException e) {
                logger.error(e, e);
            }

            // Example: name "Review", status " (Rejected) " and step "Editing" give "Review
            // (Rejected) Editing".
            taskDisplayType += status + stepName;

            // Display names are kept per task guid
            if (assigned) {

                // For workflow types the array slot holds a map rather than a string.
                // getDisplayType must read the same types the same way.
                HashMap<String, String> map = (HashMap<String, String>) assignedTypes[type];

                if (map == null) {
                    map = new HashMap<String, String>();
                    assignedTypes[type] = map;
                }

                map.put(task.guid(), taskDisplayType);
            } else {

                HashMap<String, String> map = (HashMap<String, String>) unassignedTypes[type];

                if (map == null) {
                    map = new HashMap<String, String>();
                    unassignedTypes[type] = map;
                }

                map.put(task.guid(), taskDisplayType);
            }

        }

        /*
		 * Group the tasks by display type so they can be sorted by type later on.
		 */
        if (assigned) {
            // Tasks that share a display type share one list. For workflow types that means the
            // same name, status and step.
            ArrayList<Task> tasksForDisplayType = assignedTypesForSorting.get(taskDisplayType);
            if (tasksForDisplayType == null) {
                tasksForDisplayType = new ArrayList<Task>();
                assignedTypesForSorting.put(taskDisplayType, tasksForDisplayType);
            }
            tasksForDisplayType.add(task);
        } else {
            ArrayList<Task> tasksForDisplayType = unassignedTypesForSorting.get(taskDisplayType);
            if (tasksForDisplayType == null) {
                tasksForDisplayType = new ArrayList<Task>();
                unassignedTypesForSorting.put(taskDisplayType, tasksForDisplayType);
            }
            tasksForDisplayType.add(task);
        }
    }

    /*
	 * Returns the cached display type of the given task.
	 */
    @SuppressWarnings({ "unchecked" })
    private String getDisplayType(Task task, boolean assigned) {
        // Reads only the caches filled by setType. A task not seen by the last load, or a cache
        // never built, gives null or an exception.
        String localizedType = null;
        int type = task.taskType().intValue();

        switch (type) {
            // Case to handle aspects of task type. If you add a new case you must add to setType() above.
        case 1:
        case 4:
        case 5:
            HashMap<String, String> map;

            if (assigned) {
                map = (HashMap<String, String>) assignedTypes[type];
            } else {
                map = (HashMap<String, String>) unassignedTypes[type];
            }

            if (map != null) {
                localizedType = map.get(task.guid());
            }
            break;
        default:
            if (assigned) {
                localizedType = (String) assignedTypes[type];
            } else {
                localizedType = (String) unassignedTypes[type];
            }
        }

        return localizedType;
    }

    @SuppressWarnings("unchecked")
    private NSArray<Task> sortByTypeWithDirection(int direction, boolean assigned) {

        // The selector orders tasks by name within each display type, ignoring case.
        NSSelector selector = EOSortOrdering.CompareCaseInsensitiveAscending;
        if (direction == TaskSortObject.DESCENDING) {
            selector = EOSortOrdering.CompareCaseInsensitiveDescending;
        }

        HashMap<String, ArrayList<Task>> typesForSorting = null;
        if (assigned) {
            typesForSorting = assignedTypesForSorting;
        } else {
            typesForSorting = unassignedTypesForSorting;
        }

        // Sort the display types, then within each display type sort the tasks by name
        ArrayList<String> displayTypes = new ArrayList<String>(typesForSorting.keySet());
        // Display types use String's natural order, which is case-sensitive, and descending simply
        // reverses it. Example: ascending lists the "Approval" group before the "Review" group.
        Collections.sort(displayTypes);
        if (direction == TaskSortObject.DESCENDING) {
            Collections.reverse(displayTypes);
        }

        NSMutableArray<Task> orderedTasks = new NSMutableArray<Task>();

        NSMutableArray<EOSortOrdering> orderings = new NSMutableArray<EOSortOrdering>();
        orderings.addObject(EOSortOrdering.sortOrderingWithKey(Task.taskNameKey(), selector));

        for (String displayType : displayTypes) {
            // Each group is copied into an NSArray so it can be ordered by taskName with
            // sortArray.
            NSArray<Task> tasksWithDisplayType = new NSArray<Task>(typesForSorting.get(displayType));
            orderedTasks.addAll(sortArray(tasksWithDisplayType, orderings));
        }

        return orderedTasks;
    }

    // Order by ID
    public WOComponent orderAssignedByID() {
        if (!hasBeenProcessed) {

            final TaskSortObject taskSortObject = getSortTaskObject(ASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_ID);

            if (assignedTasks != null) {
                sortAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    // Order by ID
    public WOComponent orderUnAssignedByID() {
        if (!hasBeenProcessed) {
            final TaskSortObject taskSortObject = getSortTaskObject(UNASSIGNED_TASKLIST_TASK_SORT_OBJECT, SORT_BY_ID);

            if (unassignedTasks != null) {
                sortUnAssignedDisplayGroup(sortOrderingsForTaskObject(taskSortObject));
            }
        }
        return null;
    }

    /*****************************
	 * Inner Classes ***************************
	 *
	 */

    /**
	 * Class to keep track of values for sorting
	 */
    public class TaskSortObject implements Serializable {

        /**
         * The sort state kept in the session for each side.
         */
        public int sortBy = SORT_BY_DATE;
        public int direction = ASCENDING;

        /**
         * Chooses between plain and case-insensitive comparison. The constructor sets it from the
         * sort kind.
         */
        public boolean isNumeric = false;

        // Direction Types
        public static final int ASCENDING = 1;
        public static final int DESCENDING = 2;

        /**
		 * Default constructor
		 *
		 * @param sortBy
		 *            - Type of sort
		 * @param direction
		 *            - Direction of the sort
		 */
        public TaskSortObject(int sortBy, int direction) {
            // Title and locale sorts compare text without regard to case. Every other kind uses
            // plain comparison.
            this.sortBy = sortBy;
            this.direction = direction;

            if (sortBy == SORT_BY_TITLE || sortBy == SORT_BY_LOCALE) {
                isNumeric = false;
            } else {
                isNumeric = true;
            }
        }

        /**
		 * @return selector
		 */
        public NSSelector directionToUse() {
            // Any direction other than ASCENDING sorts descending.
            if (direction == ASCENDING) {
                return compareAscending();
            }

            return compareDescending();
        }

        /**
		 * Compare the ascending sort
		 *
		 * @return The compare sort ascending
		 */
        public NSSelector compareAscending() {
            if (isNumeric) {
                return EOSortOrdering.CompareAscending;
            }

            return EOSortOrdering.CompareCaseInsensitiveAscending;
        }

        /**
		 * @return The compare sort descending
		 */
        public NSSelector compareDescending() {
            if (isNumeric) {
                return EOSortOrdering.CompareDescending;
            }

            return EOSortOrdering.CompareCaseInsensitiveDescending;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();

            sb.append("TaskList.TaskSortObject[");
            sb.append("sortBy=").append(this.sortBy).append(";");
            sb.append("direction=").append(this.direction).append(";");
            sb.append("]");

            return sb.toString();
        }
    }

    /**
	 * Class used to support our filter options
	 */
    public class FilterOption implements Serializable {

        /**
         * value is the option's identity. equals compares only this field.
         */
        public Integer value = null; // Used as the object and to get the
        // resource selector
        public String resourceSelector = null;
        /**
         * One of the FILTER_TYPE values. It picks the session list that the option is stored in.
         */
        public int type = 0;

        /**
         * Read only by applyDefaultFilters.
         */
        public boolean isDefault = false;

        /**
		 * Default constructor
		 *
		 * @param value
		 *            - Value of the filter
		 * @param resourceSelector
		 *            - The resource key of the selector (SORT_BY_DATE etc)
		 * @param type
		 *            - The type of filter
		 */
        public FilterOption(Integer value, String resourceSelector, int type) {
            this.value = value;
            this.resourceSelector = resourceSelector;
            this.type = type;
        }

        /**
		 * Overidden constructor support
		 *
		 * @param value
		 *            - Value of the filter
		 * @param resourceSelector
		 *            - The resource key of the selector (SORT_BY_DATE etc)
		 * @param type
		 *            - The type of filter
		 * @param isDefault
		 *            - Defines if this filter should be default selected
		 */
        public FilterOption(Integer value, String resourceSelector, int type, boolean isDefault) {
            this.value = value;
            this.resourceSelector = resourceSelector;
            this.type = type;
            this.isDefault = isDefault;
        }

        @Override
        public boolean equals(Object object) {
            // Options with a null value never equal anything, not even themselves.
            return ((object != null) && (object instanceof FilterOption) && (((FilterOption) object).value != null) && ((FilterOption) object).value
                    .equals(value));
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();

            sb.append("TaskList.FilterOption[");
            sb.append("value=").append(this.value).append(";");
            sb.append("resourceSelector=").append(this.resourceSelector).append(";");
            sb.append("type=").append(this.type).append(";");
            sb.append("]");

            return sb.toString();
        }
    }

    // Set once a sort has been processed in the current request
    public boolean hasBeenProcessed = false;

    @Override
    public void awake() {
        // Clears the one-sort-per-request guard at the start of each request, before the
        // superclass awake runs.
        hasBeenProcessed = false;
        super.awake();
    }

    /**
	 * @return true if the assigned task item has comments, false otherwise
	 */
    public boolean hasAssignedComments() {
        // Reads the comments of the current status. A row without a status throws.
        return (assignedTaskItem.taskStatus().comments() != null && assignedTaskItem.taskStatus().comments().length() > 0);
    }

    /**
	 * @return true if the unassigned task item has comments, false otherwise
	 */
    public boolean hasUnAssignedComments() {
        return (unAssignedTaskItem.taskStatus().comments() != null && unAssignedTaskItem.taskStatus().comments()
                .length() > 0);
    }

    /**
     * Values of the skills combo. getUnassignedTasks turns matching off only for SKILLS_OFF.
     */
    public static final int SKILLS_ON = 1;
    public static final int SKILLS_OFF = 2;

    public Integer selectedSkillSelector = null; // Provide access to the selected skills setting
    /**
     * Loop variable for the skills combo.
     */
    public Integer skillSelector = null;

    private NSMutableArray _skillsSelectorArray = null;

    /**
     * The combo offers the on and off values. The list is built once per page instance.
     */
    public NSMutableArray skillsSelectorArray() {
        if (_skillsSelectorArray == null) {
            _skillsSelectorArray = new NSMutableArray();
            _skillsSelectorArray.addObject(new Integer(SKILLS_ON));
            _skillsSelectorArray.addObject(new Integer(SKILLS_OFF));
        }
        return _skillsSelectorArray;
    }

    /**
	 * @return String
	 */
    public String skillSelectorName() {

        String result = null;
        // Any value other than the two known values gives null.
        switch (skillSelector.intValue()) {
        case SKILLS_ON:
            result = super.getLocalizedResource("TASKLIST_ON_LABEL");
            break;
        case SKILLS_OFF:
            result = super.getLocalizedResource("TASKLIST_OFF_LABEL");
            break;
        }
        return result;
    }

    public WOComponent changeSkillsAction() {
        // The setting is stored for later pages, and the unassigned cache is dropped so the next
        // load applies it.
        unassignedTasks = null;
        super.cvSession().setObjectForKey(selectedSkillSelector, SELECTED_SKILL_SELECTOR_KEY);

        return null;
    }

    @Override
    public void sleep() {
        // Saves each group's batch position after the superclass sleep. initViewMode reads the
        // positions on the next page creation.
        super.sleep();

        super.cvSession().setObjectForKey(new Integer(unAssignedDisplayGroup.currentBatchIndex()),
                TASKINBOX_UNASSIGNED_CURRENT_BATCH_KEY);
        super.cvSession().setObjectForKey(new Integer(assignedDisplayGroup.currentBatchIndex()),
                TASKINBOX_ASSIGNED_CURRENT_BATCH_KEY);

    }

    /**
	 * This method checks to see if a task is content related. This will always be a ContentTask type of task.
	 *
	 * @return true if the task is a content child.
	 */
    public boolean isContentRelated(Task task) {
        // Null counts as not content related.
        return task != null ? task instanceof ContentTask : false;
    }

    /**
	 * Checks whether more than one locale is available.
	 *
	 * @return true if more than one locale is available.
	 */
    public boolean hasMoreThanOneLocale() {
        // A single locale returns false, so the template can hide a locale filter with only one
        // choice.
        final NSArray locales = locales();
        return locales != null ? locales.count() > 1 : false;
    }

    /**
	 * Users who can assign tasks to others assign to the selected user, the others assign to themselves
	 *
	 * @return the resource key of the assign label
	 */
    public String assignToResource() {
        // Picks the label key of the assign button: "assign to selected user" when the user may
        // assign to others, otherwise "assign to me".
        String result = "";
        if (userCanAssignTasksToOthers()) {
            result = "TASKHOME_ASSIGNTOSELECTEDUSER";
        } else {
            result = "TASKHOME_ASSIGNTOME";
        }

        return result;
    }

    // Full name of the current user in the user list
    public String userFullName() {
        // Last name first, separated by a single space.
        return nextUser.lastName() + " " + nextUser.firstName();
    }

    public String getPerformResource() {
        // Tasks of these classes are labelled View; every other task keeps the Perform label.
        // Without a current row the result is Perform.
        String resource = "TASKLIST_PERFORM_ACTION_LABEL";
        if (assignedTaskItem != null
                && (assignedTaskItem instanceof ContentExpirationTask
                        || assignedTaskItem instanceof WorkflowChangedTask
                        || assignedTaskItem instanceof WorkflowExpirationTask
                        || assignedTaskItem instanceof ReviewDateTask
                        || assignedTaskItem instanceof RatingAnalysisTask || assignedTaskItem instanceof ContentChangeTask)) {
            resource = "SITE_WIDE_VIEW_LABEL";
        }

        return resource;
    }

    public String getUnassignedPerformResource() {
        String resource = "TASKLIST_PERFORM_ACTION_LABEL";
        if (unAssignedTaskItem != null
                && (unAssignedTaskItem instanceof ContentExpirationTask
                        || unAssignedTaskItem instanceof WorkflowChangedTask
                        || unAssignedTaskItem instanceof WorkflowExpirationTask
                        || unAssignedTaskItem instanceof ReviewDateTask
                        || unAssignedTaskItem instanceof RatingAnalysisTask || unAssignedTaskItem instanceof ContentChangeTask)) {
            resource = "SITE_WIDE_VIEW_LABEL";
        }

        return resource;
    }

    /**
     * Decides which two statuses getAssignedTasks fetches. selectedStatus starts as
     * FILTER_STATUS_OPEN.
     */
    public boolean viewingOpenTasks() {
        // A null status counts as not open.
        return selectedStatus != null ? selectedStatus.intValue() == FILTER_STATUS_OPEN : false;
    }

    /**
	 * This method clears all the tasks matching this topic for this user, as well as turns moderation off on this topic.
	 *
	 * PRECONDITION: This should only be called if task is of type DBForumModerationTask.
	 */
    private void clearModerationTask(DBForumModerationTask task) {
        // A task is handled through its topic when it has one, and through its message otherwise.
        // In both cases moderation is switched off and every active abuse report is cleared.
        if (task.topic() != null) {
            // clearTasksForIMessage is given the logged-in user along with the topic or message.
            DBTopic topic = task.topic();
            DBForumModerationTask.clearTasksForIMessage(topic, super.activeUser());
            topic.setModerate(false);

            NSArray activeAbuses = DBAbuse.activeAbusesForTopic(super.defaultEditingContext(), topic, null);

            if (activeAbuses != null && activeAbuses.count() > 0) {
                Enumeration e = activeAbuses.objectEnumerator();

                while (e.hasMoreElements()) {
                    DBAbuse abuse = (DBAbuse) e.nextElement();
                    // Abuse reports are only retyped here. The save is done by the closing action
                    // that called this method.
                    abuse.setType(new Integer(DBAbuse.TYPE_CLEARED));
                }
            }
        } else if (task.message() != null) {
            DBMessage message = task.message();

            DBForumModerationTask.clearTasksForIMessage(message, super.activeUser());
            message.setModerate(false);

            NSArray activeAbuses = DBAbuse.activeAbusesForMessage(super.defaultEditingContext(), message, null);

            if (activeAbuses != null && activeAbuses.count() > 0) {
                Enumeration e = activeAbuses.objectEnumerator();

                while (e.hasMoreElements()) {
                    DBAbuse abuse = (DBAbuse) e.nextElement();
                    abuse.setType(new Integer(DBAbuse.TYPE_CLEARED));
                }
            }
        }
    }

    /**
     * Localized placeholder shown when no view, channel or locale is picked in the matching
     * filter.
     */
    public String viewsFilterNoSelectionString() {
        return getLocalizedResource("TASKLIST_VIEWS");
    }

    public String channelsFilterNoSelectionString() {
        return getLocalizedResource("TASKLIST_CHANNELS");
    }

    public String localesFilterNoSelectionString() {
        return getLocalizedResource("TASKLIST_LOCALES");
    }
}
