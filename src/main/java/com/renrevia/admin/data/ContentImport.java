/*
 * Collects the settings for a delimited content import into a channel and hands them to
 * ContentImportProcess. The page fills the channel choice from channelList, and useContentChannel
 * preselects a channel and the user's email. On the next action, isValid checks channel, file and
 * delimiter and sets the flags read by showPageError and showNoChannelError. File, delimiter, text
 * qualifier and date and time masks come from fields of DataImportBase. A failed upload instead
 * deletes the uploaded file and shows an error page leading back to RepositoryImport.
 */
package com.renrevia.admin.data;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Privilege;
import com.renrevia.services.application.CVSecurityProvider;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class ContentImport extends DataImportBase implements INavigationForm {
	private static String _className = "ContentImport";
	private NSArray _channelList = null;
	public ContentChannel channel = null;
	public ContentChannel selectedChannel;
	/**
	 * Starts true so no missing-channel error shows before the first validation.
	 */
	private boolean isChannelSelected = true;
	public boolean deleteContent = false;
	public boolean appendToContent = true;
	public boolean publishRecord = true;
	public String userEmail = null;
	public boolean notifyUserWhenDone = true;

	public ContentImport(WOContext context) {
		super(context);
	}

	/**
	 * Both the security provider check for this class and the system site permission must pass.
	 */
	public boolean canDeleteContent() {
		return CVSecurityProvider.authorize(super.cvSession(), _className, "canDeleteContent") && systemSitePermission();
	}

	public void useContentChannel(ContentChannel value) {
		selectedChannel = value;
		// The email is copied only when the active user has a non-empty address; otherwise
		// userEmail keeps its previous value.
		if (super.activeUser() != null && super.activeUser().email() != null && !super.activeUser().email().equals("")) {
			userEmail = super.activeUser().email();
		}
	}

	public boolean showDateTimeMasks() {
		return true;
	}

	/**
	 * The list is cached after the first successful fetch; when a fetch throws, the field stays
	 * null, the error is logged, and the next call tries again. Superusers, admins, support and
	 * site admins get every channel of the site for the application site code. Other users only
	 * get channels their security roles reach with the import privilege.
	 */
	public NSArray channelList() {
		if (_channelList == null) {
			try {
				if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
					_channelList = ContentChannel.sortedContentChannelForSiteAndLookupCodeByLocale(super.defaultEditingContext(),
							super.activeSite(), com.renrevia.model.LookupCode.applicationSiteCode(super.defaultEditingContext()),
							super.activeLocale());
				} else {
					_channelList = ContentChannel.sortedContentChannelForSiteAndLookupCodeAndSecurityRolesAndPrivilegeByLocale(
							super.defaultEditingContext(), super.activeSite(), com.renrevia.model.LookupCode.applicationSiteCode(super
									.defaultEditingContext()), super.activeLocale(), super.activeUser().securityRoles(), Privilege
									.importPrivilege(super.defaultEditingContext()));
				}
			} catch (CVDatabaseException exception) {
				exception.appendLogInfo("ContentImport.channelList() Unable to fetch list of contentChannels for site: "
						+ super.activeSite());
				ExceptionLogWriter.logException(exception, exception.loggedInfo());
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception,
						"ContentImport.channelList() Unable to fetch list of contentChannels for site: " + super.activeSite());
			}
		}
		return _channelList;
	}

	public String contentChannelName() {
		// Caches each channel's localized name in nameDict, keyed by the channel, so the locale
		// lookup runs once per channel; the public channel field must be set before the call.
		String localizedName = (String) nameDict.objectForKey(channel);
		if (localizedName == null) {
			localizedName = channel.name(super.activeLocale());
			nameDict.setObjectForKey(localizedName, channel);
		}
		return localizedName;
	}

	public boolean showNoChannelError() {
		return !isChannelSelected;
	}

	@Override
	public boolean showPageError() {
		return (!hasFile || !hasDelimiter || !isChannelSelected);
	}

	@Override
	public boolean isValid() {
		// All three flags are reset first so a problem from an earlier submit does not remain
		// after it is corrected.
		isChannelSelected = true;
		hasFile = true;
		hasDelimiter = true;
		if (selectedChannel == null) {
			isChannelSelected = false;
		}
		if (importFile == null || !importFile.exists()) {
			hasFile = false;
		}
		if (selectedDelimiter == null) {
			hasDelimiter = false;
		} else {
			// Choosing the other delimiter counts as missing when no other character, or only
			// whitespace, was entered.
			if (selectedDelimiter.equals(otherDelimiterDict) && (otherCharacter == null || otherCharacter.trim().length() == 0)) {
				hasDelimiter = false;
			}
		}
		return (isChannelSelected && hasFile && hasDelimiter);
	}

	public WOComponent nextAction() {
		WOComponent nextPage = null;
		if (uploadFailureException != null) {
			if (importFile != null && !importFile.delete()) {
				logger.warn("Unable to remove invalid upload file: " + importFile.getAbsolutePath());
			}
			nextPage = detailedErrorPage(pageWithName("RepositoryImport"), super.getLocalizedResource("CONTENTIMPORT_ERROR_RETURN_LINK"),
					super.getLocalizedResource("CONTENTIMPORT_ERROR_TITLE"), super.getLocalizedResource("CONTENTIMPORT_IO_ERROR"));
		} else if (isValid()) {
			// Stays 0 when no text qualifier was chosen; otherwise only the first character of the
			// choice is used.
			char selectedTextQualiferChar = 0;
			if (selectedTextQualifier != null) {
				selectedTextQualiferChar = selectedTextQualifier.charAt(0);
			}


			String dateMask = null;
			String timeMask = null;
        	if (selectedTimeMaskDict != null) {
        		// Only the first of the mask dictionary's values is used.
        		timeMask = (String) selectedTimeMaskDict.allValues().objectAtIndex(0);
        	}
			if (selectedDateMaskDict != null) {
				dateMask = (String) selectedDateMaskDict.allValues().objectAtIndex(0);
			}

			// Only pass an address on when the user asked to be notified
			String emailToUse = null;
			if (notifyUserWhenDone) {
				emailToUse = userEmail;
			}

			// The cast holds only while the page named ContentImportProcess is of that class.
			nextPage = pageWithName("ContentImportProcess");
			((ContentImportProcess) nextPage).useParameters(selectedChannel, importFile, charDelimiter(selectedDelimiter),
					selectedTextQualiferChar, deleteContent, dateMask, timeMask, publishRecord, emailToUse);
		}
		return nextPage;
	}

	@Override
	public WOComponent cancelAction() {
		return pageWithName("RepositoryImport");
	}

	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if (actionChoice != null) {
			// Action names are trimmed and compared without case; unknown or null actions give
			// null.
			if (actionChoice.trim().equalsIgnoreCase("nextAction")) {
				nextPage = nextAction();
			} else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
				nextPage = cancelAction();
			}
		}
		return nextPage;
	}
}
