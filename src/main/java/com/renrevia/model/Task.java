package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Entity Task (table TASK).
 */
public class Task extends DatedEO
{
	public static String eoEntityName()
	{
		return "Task";
	}

	public String taskID()
	{
		return (String) storedValueForKey("taskID");
	}

	public String taskName()
	{
		return (String) storedValueForKey("taskName");
	}

	public static String taskNameKey()
	{
		return "taskName";
	}

	public Integer taskType()
	{
		return (Integer) storedValueForKey("taskType");
	}

	public Integer priority()
	{
		return (Integer) storedValueForKey("priority");
	}

	public static String priorityKey()
	{
		return "priority";
	}

	public Integer status()
	{
		return (Integer) storedValueForKey("status");
	}

	public static String statusKey()
	{
		return "status";
	}

	public Locale locale()
	{
		return (Locale) storedValueForKey("locale");
	}

	public Content content()
	{
		return (Content) storedValueForKey("content");
	}

	protected String[] ownedRelationshipKeys()
	{
		return new String[] { "taskStatusList", "taskLogs" };
	}

	/** Resource keys of the status values 0..4: new, assigned, unassigned again, ignored, closed (3 and 4 end a task). */
	public static final String[] STATUS = { "TASK_STATUS_NEW", "TASK_STATUS_ASSIGNED", "TASK_STATUS_UNASSIGNED", "TASK_STATUS_IGNORED", "TASK_STATUS_CLOSED" };
	public static final int STATUS_NEW = 0;
	public static final int STATUS_ASSIGNED = 1;
	public static final int STATUS_UNASSIGNED = 2;
	public static final int STATUS_IGNORED = 3;
	public static final int STATUS_CLOSED = 4;

	/** Resource keys of the priority values 0..2 (low, medium, high, as the inbox filters read them); a task without priority has none. */
	public static final String[] PRIORITY = { "TASK_PRIORITY_LOW", "TASK_PRIORITY_MEDIUM", "TASK_PRIORITY_HIGH" };

	/**
	 * The task entities, by task type (the index; 0 is no type): 1 workflow, 4 workflow changed
	 * and 5 workflow expiration tasks show their workflow step, 11 (inactive accounts) shows no
	 * categories; task log entries of type 5 and 6 belong to workflow expiration and review date.
	 */
	private static final String[] TYPES = { null, "WorkflowTask", "TranslationTask", "ContentExpirationTask", "WorkflowChangedTask", "WorkflowExpirationTask",
			"ReviewDateTask", "ContentChangeTask", "RatingAnalysisTask", "DBForumModerationTask", "ContentRecommendationTask", "InactiveAccountTask" };

	/** Priority value to its resource key. */
	public static NSDictionary priorityDictionary()
	{
		NSMutableDictionary d = new NSMutableDictionary();
		for (int i = 0; i < PRIORITY.length; i++)
			d.setObjectForKey(PRIORITY[i], Integer.valueOf(i));
		return d;
	}

	/** Task type value to its resource key (TASK_TYPE_<ENTITY>). */
	public static NSDictionary taskTypeDictionary()
	{
		NSMutableDictionary d = new NSMutableDictionary();
		for (int i = 1; i < TYPES.length; i++)
			d.setObjectForKey("TASK_TYPE_" + TYPES[i].toUpperCase(), Integer.valueOf(i));
		return d;
	}

	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		for (int i = 1; i < TYPES.length; i++)
		{
			if (TYPES[i].equals(getClass().getSimpleName()))
				takeStoredValueForKey(Integer.valueOf(i), "taskType");
		}
		if (status() == null)
			takeStoredValueForKey(Integer.valueOf(STATUS_NEW), "status");
		if (taskID() == null)
			takeStoredValueForKey(nextTaskID(), "taskID");
	}

	private static long lastTaskID;

	/** The current time in milliseconds, raised past the last ID handed out so that no two are equal. */
	private static synchronized String nextTaskID()
	{
		long id = System.currentTimeMillis();
		if (id <= lastTaskID)
			id = lastTaskID + 1;
		lastTaskID = id;
		return String.valueOf(id);
	}

	/** The resource key of the task's type (TASK_TYPE_<ENTITY>), shown as its type. */
	public String getName()
	{
		return "TASK_TYPE_" + entityName().toUpperCase();
	}

	public String getStatusString()
	{
		Integer s = status();
		return s == null || s.intValue() < 0 || s.intValue() >= STATUS.length ? null : STATUS[s.intValue()];
	}

	public String getPriorityString()
	{
		Integer p = priority();
		return p == null || p.intValue() < 0 || p.intValue() >= PRIORITY.length ? null : PRIORITY[p.intValue()];
	}

	/** The status records, oldest first. */
	public NSArray taskStatusList()
	{
		NSArray list = (NSArray) storedValueForKey("taskStatusList");
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(list == null ? NSArray.EmptyArray : list,
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareAscending)));
	}

	/** The newest status record, or null. */
	public TaskStatus getLastStatus()
	{
		NSArray list = taskStatusList();
		return list.count() > 0 ? (TaskStatus) list.lastObject() : null;
	}

	public TaskStatus taskStatus()
	{
		return getLastStatus();
	}

	/** Adds a status record and takes its status and priority over as the task's own. */
	public void setTaskStatus(TaskStatus status)
	{
		addObjectToBothSidesOfRelationshipWithKey(status, "taskStatusList");
		if (status.status() != null)
			takeStoredValueForKey(status.status(), "status");
		if (status.priority() != null)
			takeStoredValueForKey(status.priority(), "priority");
		takeStoredValueForKey(status.userAssignedID() == null ? null : recordForID(editingContext(), UserInformation.eoEntityName(), status.userAssignedID()), "userAssigned");
	}

	/** A new status record, inserted in ec: assigned to assignee (none when null) by the modifier, with the task's current status and priority. */
	public TaskStatus createTaskStatus(EOEditingContext ec, UserInformation modifier, UserInformation assignee, String comments)
	{
		TaskStatus ts = new TaskStatus();
		ec.insertObject(ts);
		ts.setComments(comments);
		ts.setStatus(status());
		ts.setPriority(priority());
		ts.takeStoredValueForKey(assignee == null ? null : assignee.guid(), "userAssignedID");
		ts.takeStoredValueForKey(assignee == null ? null : assignee.fullName(), "userAssignedName");
		ts.takeStoredValueForKey(modifier == null ? null : modifier.fullName(), "userModifiedName");
		return ts;
	}

	public String userAssignedID()
	{
		AbstractEO user = (AbstractEO) storedValueForKey("userAssigned");
		return user == null ? null : user.guid();
	}

	public boolean isTaskAssigned()
	{
		return userAssignedID() != null;
	}

	public boolean isTaskAlreadyAssigned()
	{
		return isTaskAssigned();
	}

	/** Closes the task, recording who closed it and why. */
	public void closeTask(UserInformation user, String comments)
	{
		TaskStatus ts = createTaskStatus(editingContext(), user, user, comments);
		ts.setStatus(Integer.valueOf(STATUS_CLOSED));
		setTaskStatus(ts);
	}

	/** The assigned user, or anyone allowed in the task's site when it is not assigned. */
	public boolean canUserPerformTask(UserInformation user)
	{
		if (user == null)
			return false;
		if (isTaskAssigned())
			return user.guid().equals(userAssignedID()) || user.isSuperUserOrAdminOrSupportOrSiteAdmin();
		return user.isSuperUserOrAdminOrSupportOrSiteAdmin() || ((NSArray) usersForTask(false).valueForKey("guid")).containsObject(user.guid());
	}

	/**
	 * The active console users of the task's repository who may take the task; with skills on,
	 * only those whose assigned categories meet the document's categories.
	 */
	public NSArray usersForTask(boolean skillsOn)
	{
		Site site = (Site) storedValueForKey("site");
		if (site == null)
			return NSArray.EmptyArray;
		NSArray users = UserInformation.activeAdminUsers(editingContext(), site);
		if (!skillsOn || !(this instanceof ContentTask) || ((ContentTask) this).contentText() == null)
			return users;
		NSArray categories = ((ContentTask) this).contentText().categories();
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < users.count(); i++)
		{
			UserInformation user = (UserInformation) users.objectAtIndex(i);
			NSArray skills = user.assignedCategories();
			boolean matches = categories == null || categories.count() == 0;
			for (int j = 0; !matches && skills != null && j < skills.count(); j++)
				matches = categories.containsObject(skills.objectAtIndex(j));
			if (matches)
				result.addObject(user);
		}
		return result;
	}

	public static Task taskForRepositoryAndTaskID(EOEditingContext ec, Site site, String taskID)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("site = %@ and taskID = %@", new NSArray(new Object[] { site.rootParent(), taskID }));
		NSArray tasks = fetchWithQualifier(ec, eoEntityName(), q, 1);
		return tasks.count() > 0 ? (Task) tasks.objectAtIndex(0) : null;
	}

	private static EOQualifier anyOf(String key, NSArray values)
	{
		NSMutableArray or = new NSMutableArray();
		for (int i = 0; i < values.count(); i++)
			or.addObject(equalsQualifier(key, values.objectAtIndex(i)));
		return new com.webobjects.eocontrol.EOOrQualifier(or);
	}

	/** The unassigned tasks of the repository with one of the statuses, limited (when given) to the view, locale and channel. */
	public static NSArray allUnasignedTasksForFilters(EOEditingContext ec, Site repository, NSMutableArray statuses, Site view, Locale locale, ContentChannel channel)
	{
		NSMutableArray and = new NSMutableArray();
		and.addObject(equalsQualifier("site", repository.rootParent()));
		and.addObject(equalsQualifier("userAssigned", null));
		if (statuses != null && statuses.count() > 0)
			and.addObject(anyOf("status", statuses));
		return filtered(fetchWithQualifier(ec, eoEntityName(), new com.webobjects.eocontrol.EOAndQualifier(and)), null, null, null, null, null, false, view, locale, channel);
	}

	/**
	 * The tasks of the repository assigned to the user with one of the statuses; unless
	 * unrestricted, only those within the channel privileges, views and locales given; limited
	 * (when given) to the view, locale and channel.
	 */
	public static NSArray getAssignedTasksForFilters(EOEditingContext ec, boolean unrestricted, Site repository, UserInformation user, NSMutableArray statuses,
			NSArray channelPrivileges, NSArray views, NSArray locales, Site view, Locale locale, ContentChannel channel)
	{
		NSMutableArray and = new NSMutableArray();
		and.addObject(equalsQualifier("site", repository.rootParent()));
		and.addObject(equalsQualifier("userAssigned", user));
		if (statuses != null && statuses.count() > 0)
			and.addObject(anyOf("status", statuses));
		NSArray tasks = fetchWithQualifier(ec, eoEntityName(), new com.webobjects.eocontrol.EOAndQualifier(and));
		return unrestricted ? filtered(tasks, null, null, null, null, null, false, view, locale, channel)
				: filtered(tasks, channelPrivileges, views, null, null, locales, false, view, locale, channel);
	}

	/**
	 * The open, unassigned tasks of the entity in the repository that the user described by
	 * the arguments may take: on channels of the privileges, in the views, at the steps, with
	 * the skills (categories, when skills are on) and in the locales; limited (when given) to
	 * the view, locale and channel. Null lists do not restrict.
	 */
	protected static NSArray openTasksOfEntity(String entityName, EOEditingContext ec, Site repository, NSArray channelPrivileges, NSArray views, NSArray steps,
			NSArray skills, NSArray locales, boolean skillsOn, Site view, Locale locale, ContentChannel channel)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("site = %@ and userAssigned = nil and status < %@",
				new NSArray(new Object[] { repository.rootParent(), Integer.valueOf(STATUS_IGNORED) }));
		NSArray tasks = fetchWithQualifier(ec, entityName, q);
		return filtered(tasks, channelPrivileges, views, steps, skillsOn ? skills : null, locales, skillsOn, view, locale, channel);
	}

	private static NSArray filtered(NSArray tasks, NSArray channelPrivileges, NSArray views, NSArray steps, NSArray skills, NSArray locales, boolean skillsOn,
			Site view, Locale locale, ContentChannel channel)
	{
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < tasks.count(); i++)
		{
			Task task = (Task) tasks.objectAtIndex(i);
			Content content = task.content();
			ContentText text = task instanceof ContentTask ? ((ContentTask) task).contentText() : null;
			ContentChannel taskChannel = content == null ? null : content.contentChannel();
			NSArray taskViews = text == null ? null : text.views();
			if (locale != null && !locale.equals(task.locale()))
				continue;
			if (locales != null && task.locale() != null && !locales.containsObject(task.locale()))
				continue;
			if (channel != null && !channel.equals(taskChannel))
				continue;
			if (channelPrivileges != null && taskChannel != null && !hasChannel(channelPrivileges, taskChannel))
				continue;
			if (view != null && taskViews != null && taskViews.count() > 0 && !taskViews.containsObject(view))
				continue;
			if (views != null && taskViews != null && taskViews.count() > 0 && !intersects(views, taskViews))
				continue;
			if (steps != null && text != null && text.workflowStep() != null && !steps.containsObject(text.workflowStep()))
				continue;
			if (skillsOn && skills != null && text != null && text.categories() != null && text.categories().count() > 0 && !intersects(skills, text.categories()))
				continue;
			result.addObject(task);
		}
		return result;
	}

	private static boolean hasChannel(NSArray channelPrivileges, ContentChannel channel)
	{
		for (int i = 0; i < channelPrivileges.count(); i++)
		{
			if (channel.equals(((ContentChannelPrivilege) channelPrivileges.objectAtIndex(i)).contentChannel()))
				return true;
		}
		return false;
	}

	private static boolean intersects(NSArray a, NSArray b)
	{
		for (int i = 0; i < a.count(); i++)
		{
			if (b.containsObject(a.objectAtIndex(i)))
				return true;
		}
		return false;
	}

	/** This task as stored now, in the editing context. */
	public Task refetchObjectFromDBinEditingContext(EOEditingContext ec)
	{
		Task local = (Task) com.webobjects.eoaccess.EOUtilities.localInstanceOfObject(ec, this);
		ec.refaultObject(local);
		return local;
	}

	/** The newest workflow task of the version, or null. */
	public static Task latestWorkflowTaskForContentText(EOEditingContext ec, ContentText contentText)
	{
		NSArray tasks = fetchRecords(ec, WorkflowTask.eoEntityName(), equalsQualifier("contentText", contentText),
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)), false, 1);
		return tasks.count() > 0 ? (Task) tasks.objectAtIndex(0) : null;
	}

	/**
	 * The tasks of the site's repository that match the search: of the chosen kinds
	 * (translation, workflow; all when none is chosen), in the chosen states (open: new,
	 * assigned or unassigned again; completed: closed; rejected: ignored; duplicated: a newer
	 * task of the same kind exists for the version; all when none is chosen), with the chosen
	 * priorities (all when none), unassigned and/or assigned to the user (or to anyone), and
	 * that the allowed user may see.
	 */
	public static NSArray getTasksFromSearch(EOEditingContext ec, Site site, com.renrevia.model.delegate.TaskSearchWrapper search)
	{
		NSMutableArray entities = new NSMutableArray();
		if (search.isTranslation())
			entities.addObject(TranslationTask.eoEntityName());
		if (search.isWorkflow())
		{
			entities.addObject(WorkflowTask.eoEntityName());
			entities.addObject(WorkflowChangedTask.eoEntityName());
			entities.addObject(WorkflowExpirationTask.eoEntityName());
		}
		NSArray tasks = fetchWithQualifierAndSortOrdering(ec, eoEntityName(), equalsQualifier("site", site.rootParent()),
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)));
		boolean anyState = !(search.isOpen() || search.isCompleted() || search.isRejected() || search.isDuplicated());
		boolean anyPriority = !(search.isPriorityHigh() || search.isPriorityMedium() || search.isPriorityLow());
		boolean anyUser = !(search.isUnassigned() || search.isAllAssignedUsers() || search.getAssignedUser() != null);
		NSMutableArray seen = new NSMutableArray();
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < tasks.count(); i++)
		{
			Task task = (Task) tasks.objectAtIndex(i);
			String kind = task.entityName() + "/" + (task instanceof ContentTask && ((ContentTask) task).contentText() != null ? ((ContentTask) task).contentText().guid() : task.guid());
			boolean duplicate = seen.containsObject(kind);
			seen.addObject(kind);
			if (entities.count() > 0 && !entities.containsObject(task.entityName()))
				continue;
			int status = task.status() == null ? STATUS_NEW : task.status().intValue();
			if (!anyState && !((search.isOpen() && status < STATUS_IGNORED) || (search.isCompleted() && status == STATUS_CLOSED)
					|| (search.isRejected() && status == STATUS_IGNORED) || (search.isDuplicated() && duplicate)))
				continue;
			int priority = task.priority() == null ? -1 : task.priority().intValue();
			if (!anyPriority && !((search.isPriorityHigh() && priority == 2) || (search.isPriorityMedium() && priority == 1) || (search.isPriorityLow() && priority == 0)))
				continue;
			String assigned = task.userAssignedID();
			if (!anyUser && !((search.isUnassigned() && assigned == null) || (search.isAllAssignedUsers() && assigned != null)
					|| (search.getAssignedUser() != null && search.getAssignedUser().guid().equals(assigned))))
				continue;
			if (search.getAllowedUser() != null && !search.getAllowedUser().isSuperUserOrAdminOrSupportOrSiteAdmin() && !task.canUserPerformTask(search.getAllowedUser()))
				continue;
			result.addObject(task);
		}
		return result;
	}
}
