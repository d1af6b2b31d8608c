package com.renrevia.admin.tasks;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOContext;

/**
 * Page class that adds no fields or actions to AdminBasePage.
 */
public class TaskAdd extends AdminBasePage {

    /**
     * Creates a new instance of TaskAdd
     */
    public TaskAdd(WOContext context) {
        super(context);
    }

}
