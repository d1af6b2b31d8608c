/*
 * Admin page where the user exports either the whole repository or selected content channels and
 * then watches a progress page. processForm routes the action names to generateExport,
 * cancelAction or continueAction. isValid checks the selection and collects the data lists and
 * channel-type dependencies of the selected channels. When any data list is found, generateExport
 * stays on the page with showMessage set, and continueAction starts the export anyway. exportPage
 * builds the export wrapper and an ExportDataThread from the page's fields and hands the thread to
 * the thread pool.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.data.ExportDataWrapper;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.DataList;
import com.renrevia.model.XMLSchemaAttribute;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class ExportData extends AdminBasePage implements INavigationForm {
   /**
    * Cached on first access; after a CVDatabaseException it stays null, so the next call queries
    * again.
    */
   private NSArray contentChannels = null;

   public boolean exportContents = true;
   public NSArray selectedChannels = null;
   public ContentChannel channel = null;

   /**
    * When true the selected channels are not validated, and isValid leaves both dependency lists
    * empty.
    */
   public boolean exportAll = true;

   public boolean channelsError = false;
   public boolean pageError = false;
   public boolean showMessage = false;
   /**
    * Filled by isValid and handed to the export thread by exportPage; continueAction reuses
    * whatever the last validation left here.
    */
   public NSMutableArray dependentChannels = new NSMutableArray();
   public NSMutableArray dataListsForChannel = new NSMutableArray();
   public DataList dataList = null;
   public boolean includeCategories = false;
   public boolean includeUserGroups = false;

   public ExportData(WOContext context) {
      super(context);
   }

   /**
    * Loads the active site's channels, sorted for the active locale and the session's application
    * site code.
    */
   public NSArray contentChannels() {
      if (this.contentChannels == null) {
         try {
            this.contentChannels =
                   ContentChannel.sortedContentChannelForSiteAndLookupCodeByLocale(
                         super.defaultEditingContext(), super.activeSite(),
                         super.cvSession().applicationSiteCode(),
                         super.activeLocale());
         } catch (CVDatabaseException e) {
            super.logException(e);
         }
      }
      return this.contentChannels;
   }

   /**
    * Resets all flags and lists on each call and then recomputes them. For example, with exportAll
    * false and no channels selected, channelsError becomes true and it returns false. With
    * channels selected, every list-type attribute adds its data list, plus the list's channel when
    * the list is channel type.
    */
   public boolean isValid() {
      this.pageError = false;
      this.channelsError = false;
      this.showMessage = false;
      this.dependentChannels.removeAllObjects();
      this.dataListsForChannel.removeAllObjects();
      if (!this.exportAll) {
         if (this.selectedChannels == null ||
             this.selectedChannels.count() == 0)
            this.channelsError = true;
         else {
            for (int i = 0; i < this.selectedChannels.count(); i++) {
               ContentChannel c =
                  (ContentChannel)this.selectedChannels.objectAtIndex(i);
               NSArray atts = c.allAttributesForChannel();
               for (int j = 0; j < atts.count(); j++) {
                  XMLSchemaAttribute att =
                     (XMLSchemaAttribute)atts.objectAtIndex(j);
                  if (att.isListType()) {
                     if (att.dataList() != null &&
                         att.dataList().isChannelType() &&
                         att.dataList().contentChannel() !=
                         null &&
                         !this.dependentChannels.containsObject(att.dataList().contentChannel()))
                        this.dependentChannels.addObject(att.dataList().contentChannel());
                     // These lists are cleared at the start of each call.
                     // containsObject keeps out duplicates.
                     if (att.dataList() != null &&
                         !this.dataListsForChannel.containsObject(att.dataList()))
                        this.dataListsForChannel.addObject(att.dataList());
                  }
               }
            }
         }
      }
      // Any dependent data list makes generateExport stop on this page. showMessage stays true
      // until continueAction clears it or the next validation recomputes it.
      if (dataListsForChannel.count() > 0)
         this.showMessage = true;
      // Only a missing channel selection makes the page invalid; found data lists only set
      // showMessage.
      this.pageError = this.channelsError;
      return !this.pageError;
   }

   public WOComponent errorPage() {
      return super.detailedErrorPage(super.pageWithName("ExportData"),
                                     super.getLocalizedResource("EXPORTDATA_ERROR_BACK_LINK"),
                                     super.getLocalizedResource("EXPORTDATA_ERROR_TITLE"),
                                     super.getLocalizedResource("EXPORTDATA_ERROR_MESSAGE"));
   }

   /**
    * Returns null when validation fails or dependencies must be confirmed, which in WebObjects
    * re-renders the current page with the error or message shown.
    */
   public WOComponent generateExport() {
      WOComponent nextPage = null;
      if (this.isValid() && !this.showMessage) {
         nextPage = this.exportPage();
      }
      return nextPage;
   }

   /**
    * Builds the progress page, the summary page and the wrapper from the session's mail settings,
    * starts the export on the thread pool and returns the progress page at once while the export
    * runs.
    */
   public WOComponent exportPage() {
      ProgressComponent nextPage = null;
      nextPage = (ProgressComponent)super.pageWithName("ProgressComponent");

      ExportSummary donePage =
         (ExportSummary)super.pageWithName("ExportSummary");

      ExportDataWrapper wrapper =
         new ExportDataWrapper(super.cvSession().smtpServer(),
                               super.cvSession().useSmtpAuthentication(),
                               super.cvSession().smtpUserName(),
                               super.cvSession().smtpPassword(),
                               super.cvSession().getConfigParameter("ADMIN_EMAIL"));

      wrapper.setExportRepository(this.exportAll);
      // Passes the selected channel guids even when exportAll is true; the list is empty when
      // nothing is selected.
      wrapper.setContentChannels(this.guidsForSelectedChannels());
      wrapper.setExportContentData(this.exportContents);
      wrapper.setExportCategories(this.includeCategories);
      wrapper.setExportUserGroups(this.includeUserGroups);
      wrapper.setFullName(super.activeUser().fullName());
      wrapper.setLeaveOnServer(true);

      ExportDataThread thread =
         new ExportDataThread(wrapper, this.activeLocale().guid(), this.activeSite().guid());

      thread.setProgressComponent(nextPage);
      thread.setNextPageComponent(donePage);
      // data lists and channels the selected channels depend on
      thread.setDataListsForChannel(this.dataListsForChannel);
      thread.setDependentChannels(this.dependentChannels);
      thread.setErrorPage(this.errorPage());

      nextPage.useThread(thread);
      nextPage.setWrapperPage("ClearWrapper");
      nextPage.setPageTitle(super.getLocalizedResource("EXPORTDATA_PAGE_TITLE"));

      ThreadPool.execute(thread);

      return nextPage;
   }


   /**
    * Returns an empty array when selectedChannels is null.
    */
   public NSArray guidsForSelectedChannels() {
      NSMutableArray ret = new NSMutableArray();
      if (this.selectedChannels != null) {
         for (int i = 0; i < this.selectedChannels.count(); i++) {
            ContentChannel cc =
               (ContentChannel)this.selectedChannels.objectAtIndex(i);
            ret.addObject(cc.guid());
         }
      }
      return ret;
   }

   /**
    * Requires the channel field to be set before it is called.
    */
   public String channelName() {
      return this.channel.name(super.activeLocale());
   }

   public String dataListName() {
      return this.dataList.name(super.activeLocale());
   }

   /** Interface Methods * */

   public WOComponent cancelAction() {
      return super.pageWithName("ManagementHome");
   }

   /**
    * Starts the export without validating again, so it relies on the lists from the preceding
    * isValid call.
    */
   public WOComponent continueAction() {
      this.showMessage = false;
      return this.exportPage();
   }

   /**
    * Matching is case-insensitive for all three names; a null or unknown action returns null.
    */
   public WOComponent processForm(String actionChoice) {

      WOComponent nextPage = null;
      if (actionChoice != null) {
         if (actionChoice.trim().toUpperCase().equalsIgnoreCase("generateExport"))
            nextPage = this.generateExport();
         else if (actionChoice.trim().equalsIgnoreCase("cancelAction"))
            nextPage = this.cancelAction();
         else if (actionChoice.trim().equalsIgnoreCase("continueAction"))
            nextPage = this.continueAction();
      }
      return nextPage;
   }
}
