/*
 * Reassigns the owner of the content text held in a ContentWrapper. useWrapper must run first: it
 * stores the wrapper and preselects the current owner, and userList reads channel, views and
 * locale from that wrapper. processForm routes a cancel or save choice, and save checks that a
 * user is chosen, changes the owner, and returns to ContentReview with the same wrapper.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.UserInformation;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableSet;

public class ContentOwnerEdit extends AdminBasePage implements INavigationForm {
	/**
	 * Stays null when the query fails or finds nobody, so the next call queries again.
	 */
	private NSArray _userList = null;

	public ContentOwnerEdit(WOContext context) {
		super(context);
	}

	public ContentWrapper contentWrapper = null;
	public UserInformation selectedUser = null;
	public UserInformation user = null;
	public boolean noUserError = false;
	public boolean pageError = false;

	/**
	 * Merges users with MODIFY privilege for the channel, views and locale with the site admins of
	 * the active site; the set keeps one entry for a user found in both lists before sorting.
	 */
	public NSArray userList() {
		if (_userList == null) {
			try {
				NSArray regUsers = UserInformation.usersForPrivilegeAndContentChannelAndLocale(super.defaultEditingContext(), contentWrapper.schemaOwner(), "MODIFY", contentWrapper.contentText().views(), contentWrapper.contentText().locale());
				NSArray adminUsers = UserInformation.adminUsersWithRoles(super.defaultEditingContext(), super.activeSite(), new NSArray(super.cvSession().siteAdminRole()), true);

				NSMutableSet set = new NSMutableSet();
				if(regUsers != null) {
					set.addObjectsFromArray(regUsers);
				}
				if(adminUsers != null) {
					set.addObjectsFromArray(adminUsers);
				}
				if(set.allObjects() != null && set.allObjects().count() > 0) {
					_userList = UserInformation.sortUserArray(set.allObjects());
				}
			} catch (CVDatabaseException e) {
				super.logException(e);
			}
		}
		return _userList;
	}

	public void useWrapper(EOBaseWrapper value) {
		if (value instanceof ContentWrapper) {
			this.contentWrapper = (ContentWrapper) value;
			String userid = contentWrapper.contentText().ownerID();
			if(userid != null) {
				try {
					// A failed lookup is logged and leaves selectedUser unset, which isValid then
					// reports as an error.
					selectedUser = (UserInformation) AbstractEO.objectForID(super.defaultEditingContext(), UserInformation.eoEntityName(), userid);
				} catch (CVDatabaseException e) {
					super.logException(e, "");
				}
			}
		}
	}

	public String userName() {
		// Shown as last name, a space, then first name.
		return user.lastName() + " " + user.firstName();
	}


	/**
	 * Resets both flags, then sets them from whether a user is selected; the page reads them to
	 * show the error.
	 */
	public boolean isValid(){
		noUserError = false;
		pageError = false;
		noUserError = (selectedUser == null);
		pageError = noUserError;
		return !pageError;
	}

	public WOComponent saveAction() {
		WOComponent nextPage = null;
		// Null when invalid, which in WebObjects keeps this page displayed so the error flags
		// show.
		if(isValid()) {
			try {
				ContentHelper.changeOwnerInformation(super.defaultEditingContext(), contentWrapper.contentText(), selectedUser);
				nextPage = returnPage();
			} catch (Exception e) {
				// On a failed change the generic error page links back to ContentReview.
				nextPage = super.genericErrorPage(returnPage(), super.getLocalizedResource("CONTENTOWNEREDIT_ERROR_LINK"));
			}
		}
		return nextPage;
	}

	public WOComponent returnPage() {
		WOComponent returnPage = pageWithName("ContentReview");
		((ContentReview)returnPage).useWrapper(contentWrapper);
		return returnPage;
	}

	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;

		if (actionChoice != null) {
			// Choices match after trimming and upper-casing, so "cancelAction" and " SaveAction "
			// both work; any other value returns null.
			if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
				nextPage = returnPage();
			} else if (actionChoice.trim().toUpperCase().equals("SAVEACTION")) {
				nextPage = saveAction();
			}
		}

		return nextPage;
	}
}
