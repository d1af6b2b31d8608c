/*
 * Backs an admin form where the user picks a content channel, a source locale, a different target
 * locale and scope flags, then starts a translation export in the background. processForm routes
 * the EXPORTACTION choice to exportAction. exportAction checks the selections through valid(),
 * hands a ContentTranslationExportThread to the thread pool and returns a progress page that is
 * given the export summary as its next page. The channel choices come from availableChannels,
 * cached per page instance and filtered by the user's roles.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.admin.management.ManagementHome;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Privilege;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.io.File;
import java.io.IOException;

public class ContentTranslationExport extends AdminListPage implements INavigationForm {
	private static final long serialVersionUID = 1L;

	public ContentChannel selectedChannel = null;

	public Locale selectedLocale = null;

	public Locale selectedTargetLocale = null;

	public Locale localeItem = null;

	public ContentChannel channelItem = null;

	public Locale targetLocaleItem = null;

	public boolean pageError = false;

	public boolean selectedChannelError = false;

	public boolean selectedLocaleError = false;

	public boolean selectedTargetLocaleError = false;

	/**
	 * Scope flags passed as they stand to the export thread; requestedOnly starts true.
	 */
	public boolean requestedOnly = true;

	public boolean allMaster = false;

	public boolean allRecords = false;

	/***********************************************************************
	 * Attributes
	 **********************************************************************/
	private NSArray<ContentChannel> channelList = null;

	/**
	 * Message shown for the target locale error; only valid() sets it, and resetErrors() leaves it
	 * unchanged.
	 */
	public String targetLocaleErrorResource = null;

	/***********************************************************************
	 * Constructors
	 **********************************************************************/
	public ContentTranslationExport(WOContext context) {
		super(context);
	}

	public WOComponent exportAction() {
		WOComponent nextPage = null;

		if (this.valid()) {
			try {
				// An IOException raised anywhere in this block sends the user to the summary page
				// flagged as an error instead of to the progress page.
				File tempDir = cvSession().sessionTempDirectory();

				// Create progress and thread components
				ProgressComponent progressComponent = this.pageWithName(ProgressComponent.class);
				ContentTranslationExportThread thread = new ContentTranslationExportThread(this.activeSite().referenceKey(), this.cvSession().stagingConnectionInfo(), this.activeLocale().guid(), this.selectedLocale.guid(), this.selectedTargetLocale.guid(), this.selectedChannel.guid(), tempDir, this.requestedOnly, this.allMaster, this.allRecords);
				thread.setProgressComponent(progressComponent);
				thread.setNextPageComponent(pageWithName(TranslationExportSummary.class));
				// Both pages are attached before the thread is queued, since after
				// ThreadPool.execute the thread may start at any time.
				progressComponent.useThread(thread);
				progressComponent.setWrapperPage("ClearWrapper");
				progressComponent.setPageTitle(super.getLocalizedResource("EXPORTDATA_PAGE_TITLE"));

				// Use thread pool to start generation
				ThreadPool.execute(thread);
				nextPage = progressComponent;
			} catch (IOException ioe) {
				logger.error(ioe, ioe);
				nextPage = pageWithName(TranslationExportSummary.class);
				((TranslationExportSummary) nextPage).setError(true);
				((TranslationExportSummary) nextPage).setErrorMessage(cvSession().getLocalizedResource("EXPORTDATA_ERROR_MESSAGE"));
			}
		} else {
			// On invalid input null is returned, which in WebObjects redisplays this page with the
			// error flags set by valid().
			pageError = true;
		}
		return nextPage;
	}

	public NSArray<ContentChannel> availableChannels() {
		// A failed fetch leaves channelList null, so the next call retries. Super users, admins,
		// support and site admins see every site channel; others see only channels for which their
		// roles hold the import privilege.
		if (channelList == null) {
			try {
				if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
					channelList = ContentChannel.sortedContentChannelForSiteAndLookupCodeByLocale(super.defaultEditingContext(), super.activeSite(), LookupCode.applicationSiteCode(super.defaultEditingContext()), super.activeLocale());
				} else {
					channelList = ContentChannel.sortedContentChannelForSiteAndLookupCodeAndSecurityRolesAndPrivilegeByLocale(super.defaultEditingContext(), super.activeSite(), LookupCode.applicationSiteCode(super.defaultEditingContext()), super.activeLocale(), super.activeUser().securityRoles(), Privilege.importPrivilege(super.defaultEditingContext()));
				}
			} catch (CVDatabaseException exception) {
				exception.appendLogInfo("ContentImport.channelList() Unable to fetch list of contentChannels for site: " + super.activeSite());
				ExceptionLogWriter.logException(exception, exception.loggedInfo());
			}
		}

		return channelList;
	}

	/**
	 * Label for the channel currently being iterated in the list, in the admin's active locale.
	 */
	public String channelName() {
		return this.channelItem.name(this.activeLocale());
	}

	public WOComponent summaryPage() {
		WOComponent nextPage = this.pageWithName(TranslationExportSummary.class);

		return nextPage;
	}

	// ---------------------------------------------------------
	// Utility methods
	// ---------------------------------------------------------
	private boolean valid() {
		// Flags are cleared first so an earlier failed submission does not keep the form invalid.
		this.resetErrors();
		if (this.selectedChannel == null) {
			this.selectedChannelError = true;
		}
		if (this.selectedLocale == null) {
			this.selectedLocaleError = true;
		}
		if (this.selectedTargetLocale == null) {
			this.selectedTargetLocaleError = true;
			this.targetLocaleErrorResource = this.cvSession().getLocalizedResource("CONTENTTRANSLATIONEXPORT_TARGETLOCALEERROR");
		} else if (this.selectedLocale != null) {
			// This check only runs when both locales are chosen, and it compares their GUIDs
			// ignoring case, so two GUIDs that differ only in letter case still count as the same
			// locale.
			if (this.selectedLocale.guid().equalsIgnoreCase(this.selectedTargetLocale.guid())) {
				this.selectedTargetLocaleError = true;
				this.targetLocaleErrorResource = this.cvSession().getLocalizedResource("CONTENTTRANSLATIONEXPORT_SIMILARTARGETLOCALEERROR");
			}
		}

		return (this.selectedChannelError == false && this.selectedLocaleError == false && this.selectedTargetLocaleError == false);
	}

	public void resetErrors() {
		this.pageError = false;
		this.selectedChannelError = false;
		this.selectedLocaleError = false;
		this.selectedTargetLocaleError = false;
	}

	public String noSelectionString() {
		return cvSession().getLocalizedResource("CONTENTTRANSLATION_NO_SELECTION");
	}

	public WOComponent doneAction() {
		ManagementHome nextPage = pageWithName(ManagementHome.class);

		return nextPage;
	}

	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		// The choice is trimmed and upper-cased, so " exportAction " triggers the export; anything
		// else, including null, returns null.
		if (actionChoice != null && actionChoice.trim().toUpperCase().equals("EXPORTACTION")) {
			nextPage = exportAction();
		}

		return nextPage;
	}
}
