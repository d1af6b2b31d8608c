/*
 * Plain mutable bean: each field is stored and returned exactly as given, with no checks and no
 * links between fields, so every boolean starts false and both users start null until a caller
 * sets them.
 */
package com.renrevia.model.delegate;

import com.renrevia.model.UserInformation;

/**
 * The criteria of a task search (TaskFind), read by Task.getTasksFromSearch: the kinds of tasks,
 * their states and priorities, and the users.
 */
public class TaskSearchWrapper {

	/**
	 * Null until set; the bean itself does not apply this restriction, it only carries it to
	 * whoever reads the criteria.
	 */
	private UserInformation allowedUser;
	/**
	 * Null until set; setting it does not change allAssignedUsers or unassigned.
	 */
	private UserInformation assignedUser;
	/**
	 * Stored apart from assignedUser; setting either one leaves the other as it was.
	 */
	private boolean allAssignedUsers;
	private boolean unassigned;
	/**
	 * The state flags open, completed, rejected and duplicated are independent, so any mix of
	 * them, including none, can be set here.
	 */
	private boolean open;
	private boolean completed;
	private boolean rejected;
	private boolean duplicated;
	/**
	 * The priority flags are likewise independent booleans; all three false is a possible state.
	 */
	private boolean priorityHigh;
	private boolean priorityMedium;
	private boolean priorityLow;
	/**
	 * Task kind flags, independent of each other and of the state and priority flags.
	 */
	private boolean translation;
	private boolean workflow;

	/** Only tasks this user may see. */
	public UserInformation getAllowedUser() {
		return allowedUser;
	}

	public void setAllowedUser(UserInformation allowedUser) {
		this.allowedUser = allowedUser;
	}

	public UserInformation getAssignedUser() {
		return assignedUser;
	}

	public void setAssignedUser(UserInformation assignedUser) {
		this.assignedUser = assignedUser;
	}

	public boolean isAllAssignedUsers() {
		return allAssignedUsers;
	}

	public void setAllAssignedUsers(boolean allAssignedUsers) {
		this.allAssignedUsers = allAssignedUsers;
	}

	public boolean isUnassigned() {
		return unassigned;
	}

	public void setUnassigned(boolean unassigned) {
		this.unassigned = unassigned;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isRejected() {
		return rejected;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

	public boolean isDuplicated() {
		return duplicated;
	}

	public void setDuplicated(boolean duplicated) {
		this.duplicated = duplicated;
	}

	public boolean isPriorityHigh() {
		return priorityHigh;
	}

	public void setPriorityHigh(boolean priorityHigh) {
		this.priorityHigh = priorityHigh;
	}

	public boolean isPriorityMedium() {
		return priorityMedium;
	}

	public void setPriorityMedium(boolean priorityMedium) {
		this.priorityMedium = priorityMedium;
	}

	public boolean isPriorityLow() {
		return priorityLow;
	}

	public void setPriorityLow(boolean priorityLow) {
		this.priorityLow = priorityLow;
	}

	public boolean isTranslation() {
		return translation;
	}

	public void setTranslation(boolean translation) {
		this.translation = translation;
	}

	public boolean isWorkflow() {
		return workflow;
	}

	public void setWorkflow(boolean workflow) {
		this.workflow = workflow;
	}
}
