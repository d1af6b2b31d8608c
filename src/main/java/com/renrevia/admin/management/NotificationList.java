/*
 * Lists the notification task types and opens the preview page for the chosen one. Types come from
 * the keys of Task.taskTypeDictionary, each shown with a localized name and a 1-based number.
 * editNotificationAction builds the template for the selected type in the active site and locale
 * and hands it to NotificationPreview.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.model.Task;
import com.renrevia.services.notification.templates.AbstractNotificationTemplate;
import com.renrevia.services.notification.templates.NotificationTemplateFactory;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

/** 
 * Lists the available notification types and opens one for editing.
 **/

public class NotificationList extends AdminHoverListPage {

	protected NSArray			availableNotifications;
	public Integer				nextTaskType	= null;

	public NotificationList(WOContext context) {
		super(context);
	}

	public NSArray getAvailableNotifications() {
		if (availableNotifications == null) {
			// Loaded once per page instance and reused on later renders.
			availableNotifications = Task.taskTypeDictionary().allKeys();
		}

		return availableNotifications;
	}

	
	public String taskTypeName() {
		return super.getLocalizedResource((String)Task.taskTypeDictionary().objectForKey(nextTaskType));
	}
	
	public String itemNumber()
	{
		StringBuffer sb = new StringBuffer();
		// index is zero-based, so index 0 renders as "1. ".
		sb.append(index + 1);
		sb.append(". ");
		return sb.toString();
	}

	public WOComponent editNotificationAction() {
		WOComponent nextPage = pageWithName("NotificationPreview");
		
		try {
			AbstractNotificationTemplate template = NotificationTemplateFactory.getTemplate(nextTaskType, super.activeSite(), super.activeLocale(), false);		
			try {
				template.init();	//to see if the current value can work; failures are ignored
			} catch (Exception ex) {
			}		
			((NotificationPreview)nextPage).setTemplateAndLocale(template, super.activeLocale(), taskTypeName());		
			((NotificationPreview)nextPage).taskType = nextTaskType;
		} catch (Throwable e) {
			// Any failure building or handing over the template, errors included, is logged and
			// replaced by the generic error page leading back to NotificationList.
			logger.error(e, e);
			nextPage = super.genericErrorPage("NotificationList", super.getLocalizedResource("NOTIFICATIONLIST_RETURN_PAGE"));
		}


		return nextPage;
	}

}
