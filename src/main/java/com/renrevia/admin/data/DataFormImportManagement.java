/*
 * Admin page that lists the data forms into which the current user may import records, and opens
 * the import page or the log page for one of them. dataFormList fetches the list once and caches
 * it, and sectionHeader counts its entries. surveyName, logAction and importAction all work on the
 * survey field, which must hold a row's form before any of them is called.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Privilege;
import com.renrevia.model.Survey;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class DataFormImportManagement extends AdminHoverListPage
{
  // IVARS
  private NSArray _dataFormList = null;
   /**
    * Form of the row being shown or acted on; surveyName and both actions dereference it, so it
    * must be non-null when they run.
    */
   public Survey survey = null;

  /** Initializes and constructs a new DataFormImportManagement object */
  public DataFormImportManagement(WOContext context)
  {
    super(context);
  }
  
  public NSArray dataFormList()
  {
    if (_dataFormList == null)
    {
      try
      {
        // Users with any of the admin roles see every form of the user, newsletter or
        // channel-alert types assigned to the active site in the active locale. Everyone else gets
        // only the forms for which they hold the import privilege.
        if ( super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() )
        {
          NSMutableArray types = new NSMutableArray();
          types.addObject( LookupCode.userFormCode(super.defaultEditingContext()) );
          types.addObject( LookupCode.newsLetterFormCode(super.defaultEditingContext()) );
          types.addObject( LookupCode.channelAlertFormCode(super.defaultEditingContext()) );
          _dataFormList = Survey.surveysAssignedToSitesInLocaleAndTypes(super.defaultEditingContext(),
                                                                     activeLocale(),
                                                                     new NSArray(activeSite()),
                                                                     types,
                                                                     false);
        }
        else
        {
          _dataFormList = Survey.sortedSurveysForSiteAndTypesAndUserAndPrivilegeByLocale(
            super.defaultEditingContext(),
            activeSite(),
            activeLocale(),
            activeUser(),
            Privilege.importPrivilege(super.defaultEditingContext()));
        }
      }
      catch (Throwable e)  
      {
        // Errors are logged and swallowed, so callers get null rather than an exception.
        ExceptionLogWriter.logException(e, "DataFormImportManagement.dataFormList() Unable to Fetch a list of Surveys with import privilege for user: " + activeUser() );
      }
    }
    return(_dataFormList); 
  }
  
  /**
   * Calls dataFormList, so building the header also fills the cache.
   */
  public String sectionHeader() { return( super.sectionHeadingTitleWithCount("SITE_WIDE_DATA_FORMS_SECTION_LABEL", dataFormList()) ); }

  /** 
   *  This method returns the name of the survey uswing the properties active locale.
   */
  public String surveyName() { return(survey.name(super.activeLocale())); }

  public WOComponent logAction()
  {
    WOComponent nextPage = pageWithName("ChannelLogs");
    ((ChannelLogs)nextPage).useObject(survey, 2, true);
    return(nextPage);
  }

  /** 
   *  This method is the actionfor the import data form image button
   *
   *  @return WoComponent The dataForm Import page
   */
  public WOComponent importAction()
  {
    WOComponent nextPage = pageWithName("DataFormImport");
    ((DataFormImport)nextPage).useSurvey(survey);
    return(nextPage);
  }

}
