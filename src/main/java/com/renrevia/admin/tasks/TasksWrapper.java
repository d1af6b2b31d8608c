package com.renrevia.admin.tasks;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/*
 * used to wrap the actions in the Task inbox
 */
public class TasksWrapper extends WOComponent {

	public TasksWrapper(WOContext context) {
		super(context);
		// Marks the inbox tab as current whenever this wrapper is created.
		session().setObjectForKey("goInbox", "CURRENTTABVALUE");
	}

	
}
