package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSTimestamp;

/**
 * ChangeNotificationDateTime is needed to manage the Date/Time the
 * notification will fire.
 */

public class ChangeNotificationDateTime extends AdminBasePage implements INavigationForm {
	/**
	 * Choices must match exactly, including case. Anything else returns null.
	 */
	public WOComponent processForm(String actionChoice) {
		if(actionChoice != null){
			if(actionChoice.equals("saveAction")){
				return saveAction();
			} else
			if(actionChoice.equals("cancelAction")){
					return cancelAction();
			}
		}
		return null;
	}

    private NSTimestamp timestamp = null;
	protected NSTimestamp notificationDate;
	public boolean notificationDateError = false;
	private WOComponent returnPage;
	public String errorMessage = "";
	
	/**
	 * Constructor requires a context.
	 * @param context The WOContext of this object
	 */
	public ChangeNotificationDateTime(WOContext context) {
		super(context);
	}		
	
	/**
	 * Returns the Notification Date
	 * @return notificationDate
	 */
	public NSTimestamp getNotificationDate() {
		return notificationDate;
	}
	
	/**
	 * Sets the original timestamp and the notification date
	 * @param newtimestamp
	 */
	public void setTimestamp(NSTimestamp newtimestamp){
		// The original value is kept so it can be restored when the date field is cleared.
		timestamp = newtimestamp;
		notificationDate = newtimestamp;
	}		
	
	
	/**
	 * Sets the notificationDate
	 * @param newNotificationDate The new notification Date
	 */
	public void setNotificationDate(NSTimestamp newNotificationDate) {
		notificationDate = newNotificationDate;
	}
	
	
	/**
	 * Passes the notification date to the return page if it is not in the past.
	 * @return the return page, or null when the date is invalid
	 */
	public WOComponent saveAction() {
		// A null result leaves the user on this page to show the error.
		WOComponent ret = null;
		if (notificationDate != null){
			// The date is compared with the current time in milliseconds. A date one second in the
			// past is rejected; a date equal to now is accepted.
			if (notificationDate.getTime() < (new NSTimestamp()).getTime()){
				notificationDateError = true;
				errorMessage = getLocalizedResource("NOTIFICATION_DATE_ERROR_PAST");
			} else {
				((ContentReview)returnPage).setNotificationFireDate(notificationDate);	
				ret = returnPage;
			}
		}else{
			errorMessage = getLocalizedResource("CONTENTPROPERTIES_START_DATE_ERROR");
			// A cleared date is reset to the original timestamp so the form shows it again.
			notificationDate = timestamp;
			notificationDateError = true;
		}
		return ret;
	}
	
	public WOComponent cancelAction() {
		return returnPage;
	}

	/**
	 *Gets the returnpage for the component.
	 */
	public WOComponent getReturnPage() {
		return returnPage;
	}

	/**
	 *Sets the returnpage for the component.
	 * @param returnPage 
	 */
	public void setReturnPage(WOComponent returnPage) {
		this.returnPage = returnPage;
	}



}
