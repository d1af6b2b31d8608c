/*
 * Admin list of content channels that can receive imports, for the active site and locale.
 * channelList fetches the channels once per page and caches them. Superusers, admins, support and
 * site admins see every application-site channel. Other users see only the channels whose security
 * roles carry the import privilege. currentContentChannel, set from outside, picks the channel
 * that the name, log and import actions work on.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Privilege;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class ListImportChannelData extends AdminHoverListPage {

	private NSArray _channelList = null;
	public ContentChannel currentContentChannel = null;

	public ListImportChannelData(WOContext context) {
		super(context);
	}

    public NSArray channelList() {
        // A failed fetch is only logged and leaves the cache null, so the next call queries again.
        if (this._channelList == null) {
            try {
                // These administrative roles bypass role and privilege filtering.
                if (((CVSession)session()).isSuperUserOrAdminOrSupportOrSiteAdmin()) {
                    this._channelList = ContentChannel.sortedContentChannelForSiteAndLookupCodeByLocale(cvSession()
                            .defaultEditingContext(), ((CVSession)session()).activeSite(), LookupCode
                            .applicationSiteCode(cvSession().defaultEditingContext()), ((CVSession)session()).activeLocale());
                } else {
                    // Narrowed to channels that the active user's security roles grant the import
                    // privilege on.
                    this._channelList = ContentChannel
                            .sortedContentChannelForSiteAndLookupCodeAndSecurityRolesAndPrivilegeByLocale(cvSession()
                                    .defaultEditingContext(), ((CVSession)session()).activeSite(), LookupCode
                                    .applicationSiteCode(cvSession().defaultEditingContext()), ((CVSession)session()).activeLocale(),
                                    ((CVSession)session()).activeUser().securityRoles(), Privilege.importPrivilege(cvSession()
                                            .defaultEditingContext()));
                }

            } catch (CVDatabaseException exception) {
                exception
                        .appendLogInfo("ListImportChannelData.channelList() Unable to fetch list of contentChannels ");
                ExceptionLogWriter.logException(exception, exception.loggedInfo());
            } catch (Throwable exception) {
                ExceptionLogWriter.logException(exception,
                        "ListImportChannelData.channelList() Unable to fetch list of contentChannels ");
            }
        }

        return this._channelList;
    }

	/**
	 * @return Returns the sectionHeader.
	 */
	public String sectionHeader() {
		// The heading's count comes from channelList, so rendering it triggers the fetch.
		return super.sectionHeadingTitleWithCount("CONTENTCHANNELLIST_REPOSITORY_CHANNELS", this.channelList());
	}

	/**
	 * @return Returns the contentChannelName.
	 */
	public String contentChannelName() {
	    String name = null;
	    // Returns null when no channel is current.
	    if(currentContentChannel != null)
	        name = currentContentChannel.name(((CVSession)session()).activeLocale());
		return name;
	}

	/**
	 * @return Returns the logAction.
	 */
	public WOComponent logAction() {
		WOComponent nextPage = pageWithName("ChannelLogs");
		((ChannelLogs) nextPage).useObject(this.currentContentChannel, 1, true);
		return nextPage;
	}

	/**
	 * @return Returns the importAction.
	 */
	public WOComponent importAction() {
		WOComponent nextPage = pageWithName("ContentImport");
		((ContentImport) nextPage).useContentChannel(this.currentContentChannel);

		return nextPage;
	}

}
