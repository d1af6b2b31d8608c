package com.renrevia.admin.content;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.CaseLink;
import com.renrevia.model.CaseLinkContent;
import com.renrevia.model.ContentLocaleRequest;
import com.renrevia.model.ContentText;
import com.renrevia.model.DatedEO;
import com.renrevia.model.Locale;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.utilities.logs.audit.ContentWorkflowActivityLog;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.tasks.events.CreateWorkflowTask;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentTextXmlParser;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import java.sql.SQLException;
import org.w3c.dom.Document;

public class ContentReview extends AdminListPage implements IWrappedBasePage, INavigationForm, IDeletableContentContainer, ICancelableContentContainer 
{

  

	private boolean showChanges = false;
	private String currentVersion = "";
	private CaseLink caseLink = null;

	public ContentText contentTextVersion = null;
	public ContentText iteratorForRevision = null;
	public ContentText requestedRevision = null;
	public ContentText selectedContentTextVersion = null;

	public ContentWrapper contentWrapper;

	public Locale requestLocale = null;

	private NSArray _localizeRequests = null;

	private NSArray caseLinks = null;
	private NSArray latestVersionsForAllLocales = null;
	private NSMutableArray _availableLocalesForRequest = null;

	public NSMutableArray selectedRequestLocales = null;

  private WOComponent noChangesPage=null;


  private WOComponent retPage = null;

  private WOComponent returnPage= null;  



  private ContentVersionComparator.ContentDiffDetails diffDetails;
  
 

	public WOComponent initWorkflowForRecord() 
	{
		WOComponent nextPage = null;

		try 
		{
			WorkflowStep firstStep = WorkflowStep.firstWorkflowStepForWorkflow(contentWrapper.schemaOwner().workflow());
			contentWrapper.contentText().addObjectToBothSidesOfRelationshipWithKey(firstStep, "workflowStep");

			// The first workflow step is saved before the audit log entry and before any task is
			// posted, so both see the persisted step. Any failure in this outer block reverts the
			// editing context and returns the error page. A null return keeps the current page.
			super.defaultEditingContext().saveChanges();
			ContentWorkflowActivityLog.logStartWorkflow(contentWrapper.contentText(),activeUser() );

			boolean alreadyAssigned = false;

			// Auto-assignment failures are only logged. alreadyAssigned then stays false, so an
			// unassigned task is still posted below.
			try 
			{
				WorkflowStep currentStep = contentWrapper.contentText().workflowStep();

				// First choice: the site auto-assigns on init, and the acting user may perform the
				// first step, so the task goes to the acting user.
				if ((activeSite().autoAssignOnInit()!= null)&&
						(activeSite().autoAssignOnInit().equalsIgnoreCase("Y")&&
								(currentStep != null &&
										currentStep.isFirstWorkflowStep() &&
										userCanPerformStep(currentStep))))
				{
					CreateWorkflowTask.postEvent(contentWrapper.contentText(), super.activeUser(), null, super.mailInfo(), "NEW", activeSite(), contentWrapper.contentText().locale(),super.activeUser());
					alreadyAssigned = true;
				}

				// Second choice: the site does not auto-assign on reject but does on approve. The
				// task then goes to the last user who acted on this step, provided that user is
				// active and still allowed to perform it.
				if (!alreadyAssigned && 
						((activeSite().autoAssignOnReject()== null)||
								activeSite().autoAssignOnReject().equalsIgnoreCase("N"))&&
								(activeSite().autoAssignOnApprove() != null)&&
								(activeSite().autoAssignOnApprove().equalsIgnoreCase("Y")&&
										(currentStep != null && 
												currentStep.isFirstWorkflowStep()))) 
				{
					UserInformation lastKnownUser = null;
					if ((lastKnownUser = ContentHelper.getLastUserToActOnStep(defaultEditingContext(), contentWrapper.contentText(), currentStep)) != null &&
							lastKnownUser.isActive() &&
							currentStep.userCanPerformStep(lastKnownUser)) 
					{
						CreateWorkflowTask.postEvent(contentWrapper.contentText(), lastKnownUser, null, super.mailInfo(), "NEW", activeSite(), contentWrapper.contentText().locale(),super.activeUser());
						alreadyAssigned = true;
					}
				}
			}
			catch(Exception e) 
			{
				logger.error(e, e);
			}

			// Fallback is a task with no assignee.
			if (!alreadyAssigned) 
			{
				CreateWorkflowTask.postEvent(contentWrapper.contentText(), null, null, super.mailInfo(), "NEW", activeSite(), contentWrapper.contentText().locale(),super.activeUser());
			}
		}
		catch (Exception e) 
		{
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage(this);
			logger.error(e, e);
		}

		return nextPage;
	}


	public WOComponent goToCaseLinkRecord(){
    return null;
  }




	public boolean hasCaseLinks() 
	{

		boolean hasCaseLinks = false;

		// A count failure is logged and reported as no case links.
		try 
		{
			int val = CaseLinkContent.countForContent(contentWrapper.contentText().content().guid(), contentWrapper.contentText().content().ownerSite().guid());

			if (val > 0) {
				hasCaseLinks = true;
			}
		}
		catch (SQLException e) 
		{
			logger.error("Could not get count, returning false", e );
		}

		return hasCaseLinks;
	}


	public String getCaseText()
	{
		// "-" is shown when no case link is selected.
		String ret = "-";
		if(caseLink != null)
		{
			ret = caseLink.caseValue();
		}
		return ret;
	}

  public void setCaseLinks(NSArray newCaseLinks){
    caseLinks= newCaseLinks;
  }

  public String getCaseIncident()
    {
    String ret = "-";
    if(caseLink != null)
      {
      ret = getIncidentNum(caseLink)+"";
      }
    return ret;
    }

	public Object documentValue() 
	{
		int sum=0;
		// Any failure is logged and gives 0.
		try{
			sum = CaseLinkContent.incidentValueSumForContent(contentWrapper.contentText().content().guid());
		}catch (Exception e) {
			logger.error(e, e);
		}

		return new Integer(sum);
	}


  /**
   * 0 when there is no link or no link-to-content row.
   */
  public int getIncidentNum(CaseLink cl)
    {
    int ret = 0;
    if(cl != null)
      {
      CaseLinkContent clc = CaseLinkContent.getCaseLinkContent(cvSession().defaultEditingContext(), contentWrapper.contentText().content(),cl);
      if(clc != null)
        {
        ret = (Integer) clc.incidentNumber();
        }
      }
    return ret;
    }





  /**
   * Requires caseLinks to be loaded, for example through caseLinks(). Links without a join row add
   * 0.
   */
  public int addUpDocValues()
    {
    int ret = 0;
    for(int y=0;y<caseLinks.count();y++)
      {
      CaseLink cl = (CaseLink)caseLinks.objectAtIndex(y);
      ret += getIncidentNum(cl);
      if(logger.isDebugEnabled()){ logger.debug("The returned incident was "+ret);}
      }
    return ret;
    }


  public NSArray caseLinks()
    {
    // Cached. When there is no content text nothing is fetched, and the value stays null.
    if( caseLinks == null && contentWrapper.contentText()!= null)
      {
      caseLinks = CaseLink.getCaseLinksForContent(cvSession().defaultEditingContext(), contentWrapper.contentText().content());
      }
    return caseLinks;
    }





  public String reuseCount()
    {
    String ret = "0";
    if(caseLinks == null){caseLinks = caseLinks();}
    if(caseLinks != null)
      {
      ret = caseLinks.count()+"";
      }
    return ret;
    }







  public CaseLink caseLink()
    {
    return caseLink;
    }


  public void setCaseLink(CaseLink newCaseLink)
    {
    this.caseLink = newCaseLink;
    }


  public WOComponent goToCaseLink()
    {
    return null;
    }


  public WOComponent addCaseLink()
    {

    WOComponent ret = pageWithName("CaseLinkEdit");
    ((CaseLinkEdit)ret).setRetPage(this);
    ((CaseLinkEdit)ret).setContentWrapper(contentWrapper);
    return ret;
    }









  public NSArray revisionList()
    {
		NSArray contentHistory = getHistory();
		if(contentHistory != null && contentHistory.count() >= 1)
		  {
			NSMutableArray temp = new NSMutableArray(contentHistory);
			String curVersion = getCurrentVersion();
			for(int i = 0; i < temp.count(); i++)
        {
				String version = ((ContentText)temp.objectAtIndex(i)).majorVersion().intValue()+"."+((ContentText)temp.objectAtIndex(i)).minorVersion().intValue();
				if(curVersion.equalsIgnoreCase(version))
				  {
					temp.removeObjectAtIndex(i); // remove the current version from the list
				  }
		    }
			contentHistory = temp;
		  }
    return contentHistory;
    }



  public String getRevisionName()
    {
    String revisionName = "";
		ContentText ct = iteratorForRevision;
		if(ct != null)
      {
		  revisionName =  ct.prettyPrintVersion();
		  }
    return revisionName;
    }





  public WOComponent getNoChangesPage() {
    return noChangesPage;
    }

  public void setNoChangesPage(WOComponent page) {
	  // Only the first page set is kept. Chained compare pages therefore all return to the page
	  // that was open before any diff was shown.
	  if(noChangesPage == null) {
      noChangesPage = page;
		  }
		}


  public WOComponent hideChanges(){
    return noChangesPage;
    }


  public WOComponent revisionChanged()
    {
    // Without an explicit revision, the comparison falls back to the default older version from
    // the history.
    ContentText requestedRev = (requestedRevision != null ? requestedRevision : getOlderContentText(null));

    String msg = "revisionChanged(): RequestedRevision:"+ContentVersionComparator.displayableName(requestedRevision)+", RequestedRev:"+ContentVersionComparator.displayableName(requestedRev);
		if (logger.isTraceEnabled())
		  {
      logger.debug(msg);
		  }

    useWrapper(contentWrapper);

    String htmlDiffLibPath = CVResourcePathHelper.htmlDiffPath(context());

    ContentVersionComparator comparator = new ContentVersionComparator(this, session(), requestedRev, getContentLocale(),cvSession().activeUser().locale(),htmlDiffLibPath);

    ContentVersionComparator.ContentDiffDetails nextDiffDetails = comparator.generateDiffDetails();

    // A null result stays on the current page.
    if(nextDiffDetails == null) {
      return null;
    }

    ContentReview nextPage = (ContentReview)pageWithName(ContentReview.class);  

    nextPage.setShowChanges(true);

    nextPage.requestedRevision = requestedRevision;  
    nextPage.useWrapper(contentWrapper);
    nextPage.setRetPage(retPage);
    nextPage.diffDetails = nextDiffDetails;

    // The first diff returns to this page, and later diffs reuse the page already stored. Hiding
    // changes always lands on the non-diff view.
    if(getNoChangesPage() == null)
    {
      nextPage.setNoChangesPage(this);
    }
    else
    {
      nextPage.setNoChangesPage(getNoChangesPage());
    }

    return nextPage;
    }



  public String getCurrentVersion(){
    currentVersion = contentWrapper.contentText().prettyPrintVersion();
    return currentVersion;
    }




  /**
   * The current version is itself one entry of the history, so at least two entries are needed
   * before there is anything to compare. Also false while the page already shows a diff.
   */
  public boolean hasRevisions()
    {
    NSArray revList = getHistory();
				return (getShowChanges() == false && revList != null && revList.count() > 1);
    }



  public boolean showSidebySide()
    {
    NSArray revList = getHistory();
    return (revList != null && revList.count() > 1);
    }



  public void setShowChanges(boolean b)
    {
				showChanges = b;
    }



  public boolean getShowChanges(){
    return showChanges;
    }



  public ContentTextXmlParser getXmlParser(ContentText older) {

	  ContentTextXmlParser xmlParser = null;

		try {
		  xmlParser = new ContentTextXmlParser(defaultEditingContext(), cvSession().stagingConnectionInfo(), older, cvSession().activeSite());
		}
		catch(Exception e){
		  logger.error(e, e);
		}
    return xmlParser;
    }




  public boolean hasViews()
    {
    return (diffDetails != null && diffDetails.hasViews());
    }




  public NSArray<String> compareViews()
    {
    return diffDetails.getViews();
    }




  public boolean hasCats(){
    return (diffDetails != null && diffDetails.hasCategories());
    }




  public NSArray compareCategories() {
    return diffDetails.getCategories();
    }




  public boolean hasUserGroups(){
				return (diffDetails != null && diffDetails.hasUserGroups());
    }




  public NSArray<String> compareUserGroups() {
				return diffDetails.getUserGroups();
    }




  public String compareUsers(){
    return (diffDetails == null)? "" : diffDetails.getUsers();
    }




  public String compareUsersTitle(){
    return (diffDetails == null)? "" : diffDetails.getUsersTitle();
    }




  public WOComponent sideBySideDisplay(){

		WOComponent nextPage = null;

		try {

			nextPage = pageWithName("sideBySideDisplay");

			// An explicit revision is compared as is. Otherwise the default older version is
			// picked from the history. Errors are logged and the page built so far, or null, is
			// returned.
			ContentText older = (requestedRevision != null? requestedRevision : null);


			((sideBySideDisplay)nextPage).useWrapper(contentWrapper);


			if(requestedRevision != null){
				((sideBySideDisplay)nextPage).setOlderContentText(requestedRevision);
				((sideBySideDisplay)nextPage).requestedRevision = requestedRevision;         			
			}
			else{
		    ((sideBySideDisplay)nextPage).setOlderContentText(getOlderContentText(older));
			}

           					
			((sideBySideDisplay)nextPage).doScan();

			((sideBySideDisplay)nextPage).setPreviousPage(this);
		}
		catch(Exception e){
		  logger.error(e, e);
		}

		return nextPage;

		}
  




  public WOComponent compareVersions(){
    return compareVersions(null);
    }



  public WOComponent compareVersions(ContentText requestedRevision) {

    String htmlDiffLibPath = CVResourcePathHelper.htmlDiffPath(context());

    ContentVersionComparator comparator = new ContentVersionComparator(requestedRevision, this, session(), getContentLocale(),cvSession().activeUser().locale(),htmlDiffLibPath);

    ContentVersionComparator.ContentDiffDetails nextDiffDetails = comparator.generateDiffDetails();

    if(nextDiffDetails == null) {
      return null;
    }

    ContentReview nextPage = (ContentReview)pageWithName(ContentReview.class);  

    nextPage.setShowChanges(true);

    nextPage.useWrapper(contentWrapper);
    nextPage.setRetPage(this);
    nextPage.diffDetails = nextDiffDetails;

    if(getNoChangesPage() == null)
    {
      nextPage.setNoChangesPage(this);
    }
    else
    {
      nextPage.setNoChangesPage(getNoChangesPage());
    }

    return nextPage;
    }



  public WOComponent getReturnPage()
    {
	  return returnPage;
		}



  public ContentText getOlderContentText(ContentText revision){

		ContentText aContent = null;

		NSArray contentHistory = getHistory();

		// With an explicit revision, this returns the history entry with the same guid
		// (case-insensitive). If none matches, the last entry examined is returned.
		if(revision != null){

			for(int i = 0; i < contentHistory.count(); i++){
				aContent = (ContentText)contentHistory.objectAtIndex(i);
				if(revision.guid().equalsIgnoreCase(aContent.guid())) {
					return aContent;
					}
				}

			return aContent;
			}

		if(contentHistory.count() > 1){
			checkIfContentIsOld((ContentText)contentHistory.objectAtIndex(0));
			if(!contentWrapper.isUsingOlderVersion() || contentWrapper.contentText().guid().equalsIgnoreCase(((ContentText)contentHistory.objectAtIndex(0)).guid()))
				 { 
				aContent = (ContentText)contentHistory.objectAtIndex(1);
				 }
			 else
				 {
				 aContent = (ContentText)contentHistory.objectAtIndex(0); 
				 }
			}

		return aContent;
		}


	/**
	 * This is used to determine whether the older version should be compared against the latest version or not
	 */
	private void checkIfContentIsOld(ContentText ct){

		if(ct != null){

			// Compares versions as decimals. For example "2.0" against a current "1.3" gives 2.0 >
			// 1.3, so the wrapper is flagged as using an older version.
			float leftSideCTVersion = Float.parseFloat(ct.prettyPrintVersion());
			float rightSideCTVersion = Float.parseFloat(getCurrentVersion());

			contentWrapper.setUsingOlderVersion(leftSideCTVersion > rightSideCTVersion);

			}
		}


	public NSArray getHistory(){
		NSArray history = null;
		NSMutableArray args = new NSMutableArray();
		try
		{
			args.addObject(AbstractEO.equalsQualifier(ContentText.contentIDNonClassKey(), contentWrapper.contentText().content().guid()));
			args.addObject(AbstractEO.equalsQualifier(ContentText.localeIDKey(), contentWrapper.contentText().locale().guid()));
			EOAndQualifier qualifierToUse = new EOAndQualifier(args);

			history = AbstractEO.fetchWithQualifier(defaultEditingContext(), ContentText.eoEntityName(), qualifierToUse);

			if(history == null) {
				return history;
				}


			// Sorts newest first: major version, then minor version, then date added, all
			// descending. getOlderContentText and checkIfContentIsOld rely on index 0 being the
			// newest entry.
			Object[] orderings = {
					EOSortOrdering.sortOrderingWithKey(ContentText.majorVersionKey(), EOSortOrdering.CompareCaseInsensitiveDescending), 
					EOSortOrdering.sortOrderingWithKey(ContentText.minorVersionKey(), EOSortOrdering.CompareCaseInsensitiveDescending), 
					EOSortOrdering.sortOrderingWithKey(DatedEO.dateAddedKey(), EOSortOrdering.CompareCaseInsensitiveDescending) 
			};

			return EOSortOrdering.sortedArrayUsingKeyOrderArray(history, new NSArray(orderings));

			}
		catch(Exception e){
			logger.error(e, e);
			}





		return history;
	}

	
  public ContentText getCurrentContentText(){
    return contentWrapper.contentText();
    }



  /**
   * Returns null when metadata is requested but there is no metadata wrapper, and also when the
   * XML cannot be parsed.
   */
  public Document getDoc(boolean getMetaData){
		Document doc = null;

		try {
			if(getMetaData && contentWrapper.contentMetaDataWrapper() != null) {
        doc = contentWrapper.contentMetaDataWrapper().document();
			  }
				else if (!getMetaData) {
				  doc = DOMHelper.stringToDocument(contentWrapper.contentText().xml(),true);
			  }
			}
		catch (CVXMLException e) {
		  logger.error(e, e);
		}

		return doc;
		}




	public WOComponent changeDisplayedVersion(){

		WOComponent nextPage = pageWithName("ContentReview");


		try{
			// This changes the shared wrapper before the new page is built, so this page and the
			// new one show the same selected text.
			contentWrapper.setContentText(selectedContentTextVersion);
			((IWrappedBasePage)nextPage).useWrapper(contentWrapper);
			((ContentReview)nextPage).setRetPage(retPage);
			}
		catch(Exception e){
		  ExceptionLogWriter.logException(e, "ContentReview.viewContent()");
			}

		return nextPage;

		}

	public boolean showAvailableVersions(){
		boolean result = false;

		// A version choice is offered only when more than one locale is visible and the wrapper is
		// not in revert mode.
		if(!contentWrapper.isRevert() &&
				latestVersionsForAllLocales() != null &&
				latestVersionsForAllLocales().count() > 1)
		result = true;
		
		return result;
	}

	public String currentVersionDisplayText(){
		StringBuffer sb = new StringBuffer();
		sb.append(contentTextVersion.locale().localeDesc())
		.append(" ")
		.append(contentTextVersion.prettyPrintVersion());
		return sb.toString();
	}

	public NSArray latestVersionsForAllLocales(){
		// Cached. After a database error the value stays null and the fetch is retried on the next
		// call. Users without elevated roles see only the texts they can view.
		if(latestVersionsForAllLocales == null){

			try {

				NSArray<ContentText> allContentTexts =  contentWrapper.content().latestContentTextForAllLocales();

				if (activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
					latestVersionsForAllLocales = allContentTexts;
				}
				else {
					NSMutableArray<ContentText> viewableContentTexts =new NSMutableArray();
					for (ContentText ct : allContentTexts) {
						if (ct.userCanViewDocument(activeUser()))
							viewableContentTexts.add(ct);
					}
					latestVersionsForAllLocales = viewableContentTexts;
				}
			}
			catch (CVDatabaseException ex) {
				logger.error(ex,ex);
			}
		}
		return latestVersionsForAllLocales;

	}

	public String requestUpdateLabel(){
		return super.getLocalizedResourceWithReplacementText("CONTENTREVIEW_REQUEST_LOCALE_UPDATE", contentWrapper.content().currentDisplayContentText(contentWrapper.content().locale(), false).prettyPrintVersion());
	}

	public NSArray localizationRequests(){
		if(_localizeRequests == null)
			_localizeRequests= contentWrapper.content().activeLocalizedRequests();
		return _localizeRequests;
	}

	/**
	 * Cached after the first call. A locale is listed when the user may modify the content or
	 * holds that locale, and shouldIncludeLocaleInLocalization accepts it.
	 */
	public NSArray availableLocalesForRequest(){
		if(_availableLocalesForRequest == null){
			_availableLocalesForRequest = new NSMutableArray();
			NSArray<Locale> localeList = localeList();
			if(localeList != null){
				int localeListCount = localeList.count();
				for(int i = 0; i < localeListCount; i++){
					Locale locale = localeList.objectAtIndex(i);
					if((canModifyContent() || userHasLocale(locale))){
						if(shouldIncludeLocaleInLocalization(locale)){
							_availableLocalesForRequest.addObject(locale);
						}
					}
				}
			}
		}
		return _availableLocalesForRequest;
	}

	private boolean shouldIncludeLocaleInLocalization(Locale locale){
		boolean result = false;
		boolean found = false;

		NSArray localeRequests = localizationRequests();
		if(localeRequests != null && localeRequests.count() > 0){
			for(int i = 0; i < localeRequests.count(); i++){
				ContentLocaleRequest clr = (ContentLocaleRequest) localeRequests.objectAtIndex(i);
				if(clr.locale().equals(locale)){
					found = true;
					// A locale that already has a request is offered again only once that request
					// was translated and its major version is older than the current one. For
					// example, a translated request at major 2 with current major 3 is included,
					// but with current major 2 it is not.
					if(clr.dateTranslated() != null && clr.requestMajorVersion().intValue() < contentWrapper.contentText().majorVersion().intValue()){
						result = true;
						break;
					}
				}
			}
			// Locales with no request at all are always offered.
			if(!result && !found)
				result = true;
		}
		else{
			result = true;
		}

		return result;
	}

	/**
	 * Checkbox setter for the current requestLocale. Checking it adds the locale at most once, and
	 * unchecking it removes the locale if present.
	 */
	public void setRequestLocaleCheck(boolean val){
		if(val){
			if(selectedRequestLocales == null){
				selectedRequestLocales = new NSMutableArray();
			}
			if(!selectedRequestLocales.containsObject(requestLocale)){
				selectedRequestLocales.addObject(requestLocale);
			}
		}
		else{
			if(selectedRequestLocales != null && selectedRequestLocales.containsObject(requestLocale)){
				selectedRequestLocales.removeObject(requestLocale);
			}
		}
	}
	public boolean getRequestLocaleCheck(){
		boolean result = false;
		if(selectedRequestLocales != null && selectedRequestLocales.containsObject(requestLocale)){
			result = true;
		}
		return result;
	}




}
