package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminSelectableListPage;
import com.renrevia.admin.management.ManagementHome;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.GSRRequest;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Admin list of GSR requests for the active site, filtered by status. Start and stop are offered
 * per row, but deletion is not.
 */
public class GSRReportList extends AdminSelectableListPage<GSRRequest> implements INavigationForm, IDeletableContentContainer
{
   private static final long serialVersionUID = 1L;

   private static Logger logger = Logger.getLogger(GSRReportList.class);

   public class MyDeleteAction extends AdminSelectableListPage<GSRRequest>.DeleteAction
   {
      public MyDeleteAction()
      {
         super();
      }

      protected void generateToBeDeletedList(StringBuilder sb)
      {
         //empty string here will do...
      }

      public String confirmDeletionMessage(int countToBeDeleted)
      {
         StringBuilder sb = new StringBuilder();
         // The singular label is used only for exactly one report. Zero and all other counts use
         // the plural.
         String recordsLabel = (countToBeDeleted == 1) ?  GSRReportList.this.getLocalizedResource("SITE_WIDE_REPORT_LOWERSCASE_LABEL"):
            GSRReportList.this.getLocalizedResource("SITE_WIDE_REPORTS_LOWERSCASE_LABEL");

         sb.append(GSRReportList.this.getLocalizedResource("SITE_WIDE_ABOUT_TO_PERMANENTLY_DELETE")).append(" ");
         sb.append(countToBeDeleted).append(" ").append(recordsLabel).append(". ");
         sb.append(GSRReportList.this.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));

         return sb.toString();
      }

      public String deleteErrorBackText()
      {
         return "GSR_REPORT_LIST_PAGE_BACK_MESSAGE";
      }

      public String deleteErrorTitle()
      {
         return "GSR_REPORT_LIST_PAGE_DELETE_ERROR_MESSAGE";
      }
   }//end inner class MyDeleteAction

   //  User Data
   private AdminSelectableListPage<GSRRequest>.DeleteAction deleter = null;
   private GSRRequest.RequestState selectedStatus = GSRRequest.RequestState.ALL;
   /**
    * Static, so the list is built once and shared by every page instance. Its order ALL, PENDING,
    * COMPLETED is the order shown in the status selector.
    */
   private static NSMutableArray<GSRRequest.RequestState> statuses = null;
   public GSRRequest.RequestState nextStatus = null;

   /**
    * Returns the localized filter label.
    *
    * @return label
    */
   public String filterLabel()
   {
      return getLocalizedResource("GSR_FILTER_LABEL");
   }

   public GSRReportList(WOContext context)
   {
      super(context);
   }

   public void initializeForRendering()
   {
      super.initializeForRendering();
      deleter = new MyDeleteAction();
   }


   public boolean deletable()
   {
      //We are NOT going to allow deletion of the GSR Request via the report list...
      return false;
   }//end deletable()

   /**
    * Fetches all GSRRequests for the active site with the selected status.
    *
    * @return list.
    */
   protected NSArray<GSRRequest> fetchList()
   {
      // The fetched list is cached until it is reset to null, as changeStatusAction does. If
      // loading fails, the list stays null and the next call queries again.
      if (list==null)
      {
         try
         {
            list = GSRRequest.requestsForSite(defaultEditingContext(), activeSite(), selectedStatus);
         }
         catch (Exception e)
         {
            logger.error("Cannot load GSRRequests from database for " + activeSite().referenceKey(), e);
         }
      }

      return list;
   }

   /**
    * Returns true if the GSRRequest is selectable for the deletion GUI.
    */
   public boolean isSelectable(GSRRequest t)
   {
      return t.isDeletable();
   }

   /**
    * Returns a short reference built from the find and replace texts of the GSRRequest.
    */
   protected String toString(GSRRequest t)
   {
      if(t == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder();
      sb.append("Find:").append(firstFewCharacters(t.findText())).append("| ");
      sb.append("Replace:").append(firstFewCharacters(t.replaceText())).append("| ");
      return sb.toString();
   }

   /**
    * Returns an array of GSRRequests statuses that will be displayed; must not be null.
    */
   public NSMutableArray<GSRRequest.RequestState> viewStatuses()
   {
      if(statuses == null) {
         statuses = new NSMutableArray<GSRRequest.RequestState>();
         statuses.addObject(GSRRequest.RequestState.ALL);
         statuses.addObject(GSRRequest.RequestState.PENDING);
         statuses.addObject(GSRRequest.RequestState.COMPLETED);
      }

      return statuses;
   }

   //Will return the localized label for a status.
   public String statusName()
   {
      // nextStatus must be set by the status iteration before this is called, because switching on
      // a null enum throws NullPointerException. ALL and any other state fall to the default
      // label.
      switch (nextStatus) {
         case PENDING:
            return getLocalizedResource("GSR_REQUEST_STATE_NOT_COMPLETED_REPORTS");
         case COMPLETED:
            return  getLocalizedResource("GSR_REQUEST_STATE_COMPLETED_REPORTS");
         default:
            return getLocalizedResource("GSR_REQUEST_STATE_ALL_REPORTS");
      }
   }

   /**
    * Returns the reference key for the translation of this page's title.
    */
   public String pageTitle()
   {
      return "GSR_REPORT_LIST_PAGE_TITLE";
   }

   /**
    * Returns the section title with the count of reports found.
    */
   public String sectionTitle()
   {
      return super.sectionHeadingTitleWithCount("SITE_WIDE_REPORTS_FOUND", super.getList());
   }

   /**
    * Returns the wrapper component for the list.
    */
   public String wrapperComponent()
   {
      return "EditPageWrapper";
   }

   /**
    * Returns a human-readable request state appropriate for a given request based on admin's locale.
    */
   public String requestState()
   {
      return GSRRequestWrapper.requestState(getItem(), cvSession().activeLocale().localeCode());
   }

   /**
    * Returns the find text of the GSR report currently being iterated in repetition.
    */
   public String findText()
   {
      return firstFewCharacters(getItem().findText());
   }

   public String replaceText()
   {
      return firstFewCharacters(getItem().replaceText());
   }

   private String firstFewCharacters(String text)
   {
      String rv = text;
      // Text longer than 25 characters is cut to 25 plus "...", e.g. a 30-character text becomes
      // 28 characters. Null or shorter text is returned unchanged.
      int DISPLAY_LENGTH = 25;
      if(text != null && text.length() > DISPLAY_LENGTH) {
         rv = text.substring(0, DISPLAY_LENGTH) + "...";
      }

      return rv;
   }

   public String startOrStopText()
   {
      // Startable is checked first. If the request is neither startable nor stoppable, null is
      // returned and there is no label key.
      String rv = null;
      if(getItem().isStartable()){
         rv = "SITE_WIDE_START_LABEL";
      }
      else if(getItem().isStoppable()) {
         rv = "SITE_WIDE_STOP_LABEL";
      }
      return rv;
   }//end startOrStopText()

   /**
    * Returns the total processing time of the current request.
    */
   public String timeToComplete()
   {
      return GSRRequestWrapper.calculateTotalTime(getItem());
   }

   public WOComponent changeStatusAction()
   {
      // Dropping the cache makes fetchList query again with the newly bound selectedStatus.
      list = null; // need to start fresh
      setSelectedStatus(selectedStatus);
      initializeForRendering(); // reload the list
      return null;
   }

   public WOComponent viewGSRReport()
   {
      // The wrapper uses the admin's locale code and date-time format and is bound to this page's
      // editing context.
      GSRReportSummary nextPage = pageWithName(GSRReportSummary.class);
      GSRRequestWrapper wrapper = new GSRRequestWrapper(cvSession().activeLocale().localeCode(),
                                                        cvSession().activeLocale().dateTimeFormat());
      wrapper.init(defaultEditingContext(), getItem());
      nextPage.setWrapper(wrapper);
      return nextPage;
   }

   public WOComponent processForm(String actionChoice)
   {
      WOComponent nextPage = null;

      if (actionChoice != null)
      {
         // Action names are matched trimmed and case-insensitively. The index action is matched by
         // a case-sensitive prefix. A null or unknown action returns null, which redisplays the
         // page.
         if(actionChoice.trim().equalsIgnoreCase("cancelAction"))//if user opted to cancel delete ...
         {
            nextPage = cancelAction(); // back to management home
         }
         else if (actionChoice.trim().equalsIgnoreCase("confirmDeletion"))//if user clicked confirm button ...
         {
            nextPage = confirmDeletion(); // show confirmation page
         }
         else if(actionChoice.trim().equalsIgnoreCase("cvdisplaybatchsubmitnext")) //if user clicked next ...
         {
            nextPage = nextAction(); // next page
         }
         else if(actionChoice.trim().toUpperCase().equalsIgnoreCase("cvdisplaybatchsubmitprev")) //user clicked prev
         {
            nextPage = prevAction(); // previous page
         }
         else if(actionChoice.trim().equalsIgnoreCase("changeStatusAction")) //user clicked change by status drop down
         {
            nextPage = changeStatusAction();
         }
         else if (actionChoice.trim().startsWith("cvdisplaybatchindex")) //user clicked on index
         {
            // The action must carry "+" followed by an integer, e.g. "cvdisplaybatchindex+3" goes
            // to index 3. Without a second token, nextToken throws, and a non-numeric token makes
            // parseInt throw.
            StringTokenizer st = new StringTokenizer(actionChoice,"+"); //get the token
            st.nextToken(); //pass first one
            String index = st.nextToken(); //get second
            if (index != null)
            {
               int indexToUse = Integer.parseInt(index);
               nextPage = goToIndex(indexToUse); //go to the index
            }
         }
      }

      return nextPage;
   }

   public WOComponent confirmDeletion()
   {
      // deleter is created in initializeForRendering, so that must have run before deletion
      // actions are used.
      WOComponent nextPage = deleter.confirmDeletion();
      return nextPage;
   }

   public WOComponent cancelAction()
   {
      WOComponent nextPage = pageWithName(ManagementHome.class);
      return nextPage;
   }

   public WOComponent deleteAction()
   {
      return deleter.deleteAction();
   }

   /**
    * Override to return a new instantiation of this page.
    */
   protected WOComponent newThisPage()
   {
      WOComponent nextPage = pageWithName(GSRReportList.class);
      ((GSRReportList)nextPage).initializeForRendering();
      return nextPage;
   }

   /**
    * Toggle a report between stopped or started based on what its present state is.
    */
   public WOComponent startOrStop()
   {
      GSRRequest request = getItem(); //item for this repetition

      // Stop is checked before start. Database failures are only logged, and the same page is
      // redisplayed either way.
      if(request.isStoppable())
      {
         try {
            GSRReplaceManager.getInstance().stopReplacer(request, cvSession());
         } catch(IllegalStateException ise) {
            //Ignored: the request changed state in the meantime
         }
         catch (CVDatabaseException cvdbe)
         {
            //TODO: add i18n file support
            logger.error(cvdbe, cvdbe);
         }
      }
      else if(request.isStartable())
      {
         try {
            GSRReplaceManager.getInstance().startReplacer(request, cvSession());
         } catch(IllegalStateException ise) {
            //Ignored: the request changed state in the meantime
         }
         catch (CVDatabaseException cvdbe)
         {
            //TODO: add i18n file support
            logger.error(cvdbe, cvdbe);
         }
      }//end else if ...

      return null;
   }//end startOrStop()

   public AdminSelectableListPage<GSRRequest>.DeleteAction getDeleter()
   {
      return deleter;
   }

   public void setDeleter(AdminSelectableListPage<GSRRequest>.DeleteAction deleter)
   {
      this.deleter = deleter;
   }

   public GSRRequest.RequestState getSelectedStatus()
   {
      return selectedStatus;
   }

   public void setSelectedStatus(GSRRequest.RequestState selectedStatus)
   {
      this.selectedStatus = selectedStatus;
   }
}//end GSRReportList
