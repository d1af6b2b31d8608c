/*
 * Backs an admin search form for the content of one channel. useWrapper binds the page to a
 * content or query wrapper, restores any earlier criteria and decides whether only published
 * records are searched; the getters and setters then collect the criteria. On submit, processForm
 * or searchAction checks the site selection, copies every criterion into a ContentSearchWrapper
 * stored on the wrapper, and routes to a document ID lookup, a parametric search or a full-text
 * search. The engine searches return primary keys, which are turned into ContentText records and
 * handed to a ContentSearchResults page with the batch, subscription and related-content state.
 * Per-attribute accessors share parametricSearchDict and dataListDict, keyed by the current
 * attribute's xpath, so aXMLSchemaAttribute must be set before any of them runs.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.admin.design.QueryEdit;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.SortFieldHolder;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.CaseLink;
import com.renrevia.model.ContentBatchRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.delegate.SchemaAttributeDelegate;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.datalists.DataListItemWrapper;
import com.renrevia.services.search.LuceneQuery;
import com.renrevia.services.search.SearchEngine;
import com.renrevia.services.search.SearchEngineFactory;
import com.renrevia.services.wrappers.ContentSearchWrapper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.QueryWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Fields prefixed with "a", and also workTeam and localeItem, hold the item currently being
 * iterated. Most methods that render one attribute or one list entry read them instead of taking a
 * parameter.
 */
public class ContentFind extends AdminListPage implements INavigationForm, IWrappedBasePage {
	private String _pageTitle =null;

	// resolved search attributes for the content channel object
	private NSArray _searchAttributes = null;
	/**
	 * Current entry of the sort list. It may be a LookupCode or a SortFieldHolder, and
	 * searchSortDisplay handles each kind separately.
	 */
	public Object aLookupCode;
	/**
	 * Attribute currently being rendered. Every parametric accessor calls its xpath(), so it must
	 * be set before those accessors run or they throw a NullPointerException.
	 */
	public XMLSchemaAttribute aXMLSchemaAttribute;
	private NSArray _totalRecords = null;
	public NSArray selectedSites = null;
	private WOComponent _returnToUserProfile = null;	
	public boolean blankFieldError = false;
	NSArray _codes=null;
	

	/**
	 * Parametric criteria keyed by attribute xpath. Each value is the typed text, an escaped date,
	 * a yes/no flag or joined list terms. A cleared field removes its key, so count() reflects
	 * only filled fields, and searchAction relies on that count.
	 */
	private NSMutableDictionary<String,String> parametricSearchDict = new NSMutableDictionary<String,String>();
	/**
	 * Starts as a mutable array because categoryComponent casts it to NSMutableArray and hands
	 * this same array to the selector as its selection.
	 */
	private NSArray selectedContentTags= new NSMutableArray();
	public Object selectedSearchSortLookupCode ;
	/**
	 * Set by isValid when a search method is chosen but no site is selected.
	 */
	private boolean siteSelectionError=false;

	// set to true if parametric search error occurrs(e.g. wrong or incomplete date
	public boolean parametricSearchError=false;
	
	public boolean pageError = false;
	private NSArray _siteArray = null;
	private NSArray _allSitesInFamily = null;
   
    /**
     * The search methods chosen on the form, with full text on by default. If either flag is on,
     * isValid requires a site selection; searchAction also reads the full-text flag to decide on
     * its last fallback.
     */
    private boolean UseFullTextSearchMethod = true;
    private boolean UseSearchAttributeMethod = false;

	public ContentChannel contentChannel =null;
	public ContentWrapper contentWrapper = null;
	public QueryWrapper queryWrapper = null;
	public String wrapperComponent = null;

	public NSTimestamp displayEndDate =null;
	public NSTimestamp displayStartDate =null;

	/**
	 * Cache of localized display names shared by saDisplayName, keyed by schema attribute, and
	 * searchSortDisplay, keyed by sort entry.
	 */
	private Hashtable _nameTable = null;
	private String _sideBoxTitle = null;
	private boolean _hasSearchAttributes = false;
	private NSArray _tagArray = null;

	private String fullTextSearchText = null;

	/**
	 * MatchAll and MatchAny become match types 2 and 3 in parametricSearch. MatchAll is tested
	 * first, so it wins when both are set.
	 */
	private boolean MatchAll=true;
	private boolean MatchAny = false;

	/**
	 * Set by useWrapper: false for a ContentWrapper and true for a QueryWrapper. Both engine
	 * searches receive it.
	 */
	public boolean publishedRecordsOnly = false;
	public boolean relatedContent = false;

	/**
	 * Only matchAllTopics reaches the engine, as the matchAllCategories criterion. matchAnyTopic
	 * is stored on the search wrapper only.
	 */
	private boolean matchAllTopics = false;
	private boolean matchAnyTopic = true;
	public boolean DoNotShow = true;

	/**
	 * Sent to the parametric search as the parametric_exact_match criterion.
	 */
	public  boolean performExactMatch = true;
	/**
	 * A non-blank value makes searchAction run the document ID lookup ahead of both engine
	 * searches.
	 */
	public String docIDText = "";
	private String ownerName = null;
	private String authorName = null;
	private String originalAuthorName = null;
	private String caseNumber = null;

	public int remainder =0;
	private NSArray _workflowSteps = null;
	private NSArray _workTeams = null;
	private String[] names;
	/**
	 * Localized status labels filled by statusList: index 0 any, 1 published, 2 unpublished, 3
	 * expired. setStatusString matches incoming labels against them, ignoring case.
	 */
	public String[] statusNames = new String[4];
	/**
	 * Localized lock labels filled by lockStatusList: index 0 any, 1 locked, 2 unlocked.
	 */
	public String[] lockStatusNames = new String[3];
	private String statusString = null, selectedLock = null;
	/**
	 * Holds "Y", "N", "E" or null. "E" is never sent as isPublishedKey; instead searchAction sets
	 * the end date to now.
	 */
	private String status = null;
	private String sortDirection = "descending";
    /**
     * Selected DataListItemWrapper arrays keyed by attribute xpath. They are kept apart from the
     * joined string that setDataListValues writes into parametricSearchDict.
     */
    private NSMutableDictionary dataListDict = new NSMutableDictionary();
    private NSArray _allowedTags = null;
	public String default_error_image_sm = "warn.gif";	

	public Locale selectedLocale = null;
	public ContentChannel selectedChannel =  null;
	public ContentChannel channel =null; 
	public Locale localeItem = null;
	public Locale webUserLocale = null;
	public NSArray locales = null;
	public NSArray translationRequestLocales = null;
	/**
	 * The record limits offered on the form come from this config parameter as a comma-separated
	 * list. maxRecords holds the chosen entry as text, and resolveMaxRecords parses it.
	 */
	public final String CONTENT_FIND_MAX_SEARCH_LIMITS = "CONTENT_FIND_MAX_SEARCH_LIMITS";
	public String aMaxValue ="100"; public String maxRecords ="100";
	public WorkflowStep aWorkflowStep = null;
	public WorkTeam workTeam = null, selectedWorkTeam = null;  
	public WorkflowStep selectedWorkflowStep = null;
	private WOComponent subscriptionReturnPage = null;
	private boolean subscriptionSearch = false, contentBatchMode = false;
	private ContentBatchRequest batch = null;
	public NSMutableArray<Locale> destinationLocales = null;
	/**
	 * Limit passed to the user group lookup in securityTags. It stays 100 unless
	 * SELECT_LIST_MAX_COUNT can be read as an int.
	 */
	private int MAX_COUNT = 100;
    private String aCheckBoxValue;
    private NSArray<String> checkBoxValues;   
    
    /**
     * Filled by useWrapper only for related-content searches.
     */
    public NSArray contentChannelList = null;
	
	// ~~~ Constructors ~~~
	
	public ContentFind(WOContext context) {
		super(context);
		_nameTable = new Hashtable();
		// The locale choices are the active site's available locales. translationRequestLocales
		// starts as the same array and is replaced by the batch's locales in batch mode.
		locales = super.activeSite().availableLocales();
		translationRequestLocales = locales;
		selectedLocale = super.activeLocale();
		// A locale saved by an earlier searchAction under CONTENT_DISPLAY_LOCALE overrides the
		// session's active locale, so the choice carries over to the next ContentFind page.
		if (super.cvSession().objectForKey("CONTENT_DISPLAY_LOCALE")!=null)
			selectedLocale = (Locale)super.cvSession().objectForKey("CONTENT_DISPLAY_LOCALE");
		try {
			// MAX_COUNT keeps its default if the config parameter can't be read
			MAX_COUNT = cvSession().getConfigParameterAsInt("SELECT_LIST_MAX_COUNT");
		}
		catch (CVException cve) {
			logger.error("Config parameter SELECT_LIST_MAX_COUNT not set properly");			
		}		
	}

	// ~~~ Getters/Setters ~~~
	public void setSelectedContentTags(NSArray s)
	{
		// Null or empty input is ignored, which keeps the previous selection and the array already
		// held by the category selector.
		if (s!=null && s.count()>=1)
		selectedContentTags = s;
	}

	public NSArray getSelectedContentTags()
	{
		return selectedContentTags;
	}

	public String getStatusString(){
		return statusString;
	}

	public void setSelectedChannel(ContentChannel selectedChannel){
		this.selectedChannel = selectedChannel;
	}

	/**
	 * Method to return the name of the content channel under focus
	 * @return String
	 **/
	public String selectedChannelName() {
		if (channel != null)
			return channel.name(super.activeLocale());
		else
			return null;
	}

	public void setStatusString(String s){
		// Empty input, or a value equal to the any-status label, leaves statusString and status
		// unchanged. If statusList has not run, statusNames holds nulls, so a label is stored in
		// statusString but status keeps its old value.
		if (s != null && s.length()> 0 && !s.equalsIgnoreCase(statusNames[0])){ // 0 = any status
			statusString = s;
			if (s.equalsIgnoreCase(statusNames[0])) // 0 = any status
				status = null;
			else if (s.equalsIgnoreCase(statusNames[1])) // 1 = published
				status = "Y";
			else if (s.equalsIgnoreCase(statusNames[2])) // 2 = unpublished
				status = "N";
			else if (s.equalsIgnoreCase(statusNames[3])) // 3 = expired
				status = "E";
		}
	}

	public String getSelectedLock(){
		return selectedLock;
	}

	public void setSelectedLock(String s){
		// Empty input is ignored. The locked label maps to AbstractEO.yes(), the unlocked label to
		// AbstractEO.no(), and the any label clears the filter.
		if (s != null && s.length()> 0 && !s.equalsIgnoreCase(statusNames[0])){
			selectedLock = s;
			if (s.equalsIgnoreCase(lockStatusNames[0])) // 0 = any lock status
				selectedLock = null;
			else if (s.equalsIgnoreCase(lockStatusNames[1])) // 1 = "SITE_WIDE_LOCKED_LABEL"
				selectedLock = AbstractEO.yes();
			else if (s.equalsIgnoreCase(lockStatusNames[2])) // 2 = "SITE_WIDE_UNLOCKED_LABEL"
			  	selectedLock = AbstractEO.no();
	     }
    }

  	/**
	 * Method to determine whether or not to display a boolean radio button option set.
	 */
	public boolean useBoolean() {
		// Returns false when no attribute is current; otherwise the attribute's lookup code
		// decides through SchemaAttributeDelegate.
		boolean result = false;

		if (aXMLSchemaAttribute != null)
			result = SchemaAttributeDelegate.isBooleanType(aXMLSchemaAttribute.lookupCode());

		return result;
	}

	public void setUseFullTextSearchMethod(boolean b) 	{	 	
		UseFullTextSearchMethod = b;
	}

	public boolean getUseFullTextSearchMethod() 	{	 	
		return UseFullTextSearchMethod;
	}

	public void setUseSearchAttributeMethod(boolean b) 	{	 	
		UseSearchAttributeMethod = b;
	}

	public boolean getUseSearchAttributeMethod() 	{	 	
		return UseSearchAttributeMethod;
	}

  	/**
	 * Method to determine whether or not to display a list control dialog.
	 */
	public boolean useDataListComponent() {
		boolean result = false;

		// retrieves schema attribute from currently iterated object
		if (aXMLSchemaAttribute != null)
			result = SchemaAttributeDelegate.isListType(aXMLSchemaAttribute.lookupCode());

		return result;
	}

	public void setOwnerName(String s)
	{
		if (s != null && s.length()> 0 )
			ownerName = s;
	}

	public String getOwnerName()
	{
		return ownerName;
	}

	public void setAuthorName(String s)
	{
		if (s != null && s.length()> 0 )
			authorName = s;
	}

	public String getAuthorName()
	{
		return authorName;
	}

	public void setOriginalAuthorName(String s)
	{
		originalAuthorName = s;
	}

	public String getOriginalAuthorName()
	{
		return originalAuthorName;
	}

	public void setRelatedContentFlag(boolean value)
	{
		relatedContent = value;
	}
	private NSArray allSitesInFamily() {
		// Fetched from the session's active site on first use and then reused for the life of this
		// page.
		if (_allSitesInFamily == null)
			_allSitesInFamily = ((CVSession) session()).activeSite().allSitesInFamily();
		return _allSitesInFamily;
	}

	public void setWorkflowStep(WorkflowStep step){
		selectedWorkflowStep = step;
	}
	
	public WorkflowStep getWorkflowStep(){
		return selectedWorkflowStep;
	}
	
	/**
	 * Method to return string GUID ID for selected workflow step for fetch
	 * @return	String
	 **/
	public String selectedWorkflowStepID() {
		// The step's guid, or null when none is chosen. The result is passed as the workFlowStep
		// criterion to both engine searches.
		return selectedWorkflowStep != null ? selectedWorkflowStep.guid() : null;
	}
	
	public NSArray parentTags()	{
		// Fetched from the session on first call and cached in _tagArray.
		if (_tagArray==null)
			_tagArray = super.cvSession().parentCategories();
		return _tagArray;
	}

	public Site aView = null;

	/**
     *  Method to return a list of the allowed sites for active author
	 */
	public NSArray allowedSitesForActiveUser() {
		// The cached array is cleared first, so every call asks the session again. A failure is
		// logged and yields null, which the callers check before counting.
		_siteArray = null;
		if(_siteArray== null) {
			try {
				_siteArray = super.cvSession().allowedSitesForActiveUserFull();
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "ContentFind.allowedSitesForActiveUser()");
			}
		}
		return _siteArray;
	}


	/**
	This is a message for getting all tags allowed in the scope of a channel object.
	@return NSArray allTags
	*/
	public NSArray allowedTags() {
		// Cached once a fetch succeeds. After a database failure it stays null and the fetch is
		// tried again on the next call.
		if (_allowedTags==null) {
			try {
				_allowedTags =  Tag.allowedTagsForAllowedViews(super.defaultEditingContext(),contentChannel,allowedSitesForActiveUser());
			} catch (CVDatabaseException e) {
				e.appendLogInfo("ContentFind.allowedTags() Unable to generate list of allowed tags");
				super.logException(e);
			}
		}
		return _allowedTags;
	}

	private NSArray  _parentCategories = null; ParentChildSelector catPage;

	public NSArray parentCategoriesForAllowedOnes() {
		// Parent tags of the allowed tags, sorted by name in the active locale. Any failure is
		// logged and leaves the field null, so the next call tries again.
		if(_parentCategories==null) {
			try {				
				_parentCategories = Tag.parentTagsForAllowedTags(allowedTags());	
				if(_parentCategories!=null)  _parentCategories = Tag.sortListByName(_parentCategories,super.activeLocale());
			} catch (Exception e) {
				ExceptionLogWriter.logException(e,"");
			} 		}		
			return _parentCategories;
	}

	public WOComponent categoryComponent(){
		// Built once per page. The selector gets the allowed tags, their parents and
		// selectedContentTags itself as its selection, so fullTextSearch and searchAction read the
		// tags chosen there from that same array. Tag type 0 is passed here, and 1 is passed for
		// user groups.
		if(catPage==null){
			catPage  = (ParentChildSelector)pageWithName("ParentChildSelector");
			catPage.setAllowedObjects(allowedTags());
			catPage.setAdminComponent(false);
			catPage.setClassNameToUse("Tag");
			catPage.setTagtype(0);
			catPage.setParents(parentCategoriesForAllowedOnes());
			catPage.setSelectedObjects( (NSMutableArray) selectedContentTags );
			catPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
			catPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
			catPage.setHeading(getLocalizedResource("CONTENTREVIEW_CATEGORIES"));
		}
		return catPage;
	}

  	/**
	 * Method to determine whether or not to display site selection tree.
	 * If there is only one view, it is set and the tree will not be shown
	 * @return     boolean
	 */
	public boolean showSiteTree() {
		// This check also sets selectedSites. With exactly one allowed site, that site is
		// preselected and the tree is hidden: allowed [A] gives selectedSites [A] and false. With
		// several, the parent sites of the allowed set become the selection and the tree is shown.
		boolean result = true;
		if (allowedSitesForActiveUser() != null && allowedSitesForActiveUser().count() == 1){
			selectedSites = new NSArray(allowedSitesForActiveUser().objectAtIndex(0));
			result = false;
		}
		else if (allowedSitesForActiveUser() != null && allowedSitesForActiveUser().count() > 1){
			NSArray parentSites = Site.parentSitesForAllowedSites(allowedSitesForActiveUser());
			if (parentSites != null && parentSites.count() > 0)
				selectedSites = new NSArray(parentSites);
		}
		return result;
	}		
	
	public WOComponent fullTextSearchAction() {
		
		// The results stay null when the engine returns no keys, and the results page is still
		// built with that null list. Without a contentWrapper no page is built and null is
		// returned.
		WOComponent nextPage = null;		
		NSArray results = null;
		NSArray recordIDs = null;

		try{
			recordIDs = fullTextSearch();

			if (recordIDs != null && recordIDs.count() >0) {

				if (logger.isDebugEnabled()) {
					logger.debug("Content Recordids Found = "+recordIDs.count());
				}
				// The engine returns only primary keys; this call loads the matching ContentText
				// records into the session's editing context.
				results = ContentText.contentTextArrayForGuids(cvSession().defaultEditingContext(), recordIDs);
			}

			if (contentWrapper != null){
				contentWrapper.setContentSearchResults(results,false);
				nextPage = pageWithName("ContentSearchResults");
				((ContentSearchResults) nextPage).useWrapper(contentWrapper);
				((ContentSearchResults) nextPage).setRelatedContentFlag(relatedContent);
				((ContentSearchResults) nextPage).setSelectedChannel(selectedChannel);
				((ContentSearchResults) nextPage).setSubscriptionReturnPage(getSubscriptionReturnPage());
				((ContentSearchResults) nextPage).setReturnToUserProfile(getReturnToUserProfile());
				((ContentSearchResults) nextPage).setContentBatchMode(contentBatchMode());
				((ContentSearchResults) nextPage).setBatch(getBatch());
			}	
		}
		catch (CVDatabaseException dbException) {
			// A database failure is logged through ExceptionHandler and answered with a Message
			// page. Its title and text are localized, and its link leads back to ApplicationHome.
			dbException.appendLogInfo("ContentFind.fullTextSearchAction() unable to fetch content for"+ contentChannel);
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());

			// return error page
			nextPage = pageWithName("Message");
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("GENERAL_ERROR_TITLE", ((CVSession) session()).activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession) session()).activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("BACK_TO_ADMIN_HOME", ((CVSession) session()).activeLocale()), "ApplicationHome");
		}
		return nextPage;
	}
	
	private int resolveMaxRecords() {
		// Example: "250" gives 250, while "all" or null makes parseInt throw
		// NumberFormatException, which is logged and gives 100.
		int result = 100;
		try {
			result = Integer.parseInt(maxRecords);
		}
		catch (NumberFormatException e) {
			logger.error("resolveMaxRecords() : error", e);
			result = 100;
		}
		
		return result;
	}

	public boolean hasSearchAttributes() {
		// Set by useWrapper from the channel's response schema. searchAction checks it before
		// taking the parametric path.
		return _hasSearchAttributes;
	}

	/**
	 * Method to return aggregate page title
	 * @return     name string
	 */
	public String pageTitle() {
		// Built once and cached. With CONTENTFIND_FIND as "Find" and channel "News", the title is
		// "Find News". If that resource is empty, the title is "News", a space and
		// CONTENTFIND_FIND_AFTER. A related-content search shows only the find label, and an alias
		// search uses the subscription-target or alias-target label, depending on
		// getReturnToUserProfile.
		if (_pageTitle == null) {
			try {
				StringBuffer sb = new StringBuffer();
				boolean textAfter =false;

				if (contentWrapper != null && contentWrapper.getLookingForRelatedContent())
					sb.append(super.getLocalizedResource("CONTENTFIND_FIND"));
				else {
					if (contentWrapper != null && contentWrapper.getLookingForAlias()){
						if (getReturnToUserProfile() != null){ // we are looking for a related subscription target
							sb.append(super.getLocalizedResource("CONTENTFIND_FIND_SUBSCRIPTION_TARGET"));
							sb.append(" ");
						}
						else{
							sb.append(super.getLocalizedResource("CONTENTFIND_FIND_ALIAS_TARGET"));
							sb.append(" ");
						}
					}
					else{
						sb.append(super.getLocalizedResource("CONTENTFIND_FIND"));
						if (sb.toString().trim().length() > 0) {
							sb.append(" ");
							textAfter = false;
						}
						else textAfter = true;
					}

					sb.append(contentChannel.name(super.activeLocale()));
					if (textAfter) {
						sb.append(" ");
						sb.append(super.getLocalizedResource("CONTENTFIND_FIND_AFTER"));
					}
				}
				_pageTitle = sb.toString();
			}  catch (Throwable exception) {
				// Any failure, such as a null contentChannel, is logged and leaves the title null,
				// so the next call tries again.
				ExceptionLogWriter.logException(exception, "ContentFind.pageTitle(). Unable to generate page title for contentWrapper: " + contentChannel );
			}
		}
		return _pageTitle;
	}

	public void setSiteSelectionError(boolean b){
		siteSelectionError = b;
	}

	public boolean getSiteSelectionError(){
		return siteSelectionError;
	}

	/**
	* Method to validate aggregate page input.
	*/
	public boolean isValid()	{

		// All four flags are reset on every call and only the site rule is checked here, so the
		// result depends on that rule and invalidInput. Example: no sites selected with full text
		// on gives siteSelectionError true, pageError true and a false result.
		pageError = siteSelectionError = parametricSearchError = blankFieldError = false;

		if ((selectedSites == null || selectedSites.count() == 0) && (UseFullTextSearchMethod || UseSearchAttributeMethod) ) {
			siteSelectionError = true;
		}

		pageError =  siteSelectionError || parametricSearchError || blankFieldError || invalidInput;

		return ! pageError;
	}
	 
	 
	public WOComponent processForm(String actionChoice) 	{
		WOComponent nextPage = null;

		// Action names are matched after trimming and ignoring case. A null or unknown name
		// returns null.
		if (actionChoice != null) {
			// ~~~ Process searchAction ~~
			if (actionChoice.trim().equalsIgnoreCase("searchAction")) {
				nextPage = searchAction();
			}
			else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
			  nextPage = cancelAction();
			}
			// ~~~ Process changeSelectedLocales ~~~
			else if (actionChoice.trim().equalsIgnoreCase("changeSelectedLocale")) {
			  nextPage = changeSelectedLocale();
			}
		}
		return nextPage;
	}


	public void setMatchAny(boolean b) {
		MatchAny = b;
	}

	public void setMatchAll(boolean b) {
		MatchAll = b;
	}

	public boolean getMatchAll() {
		return MatchAll;
	}

	public boolean getMatchAny() {
		return MatchAny;
	}

	public void setMatchAllTopics(boolean b) {
		matchAllTopics = b;
	}

	public boolean getMatchAllTopics() {
		return matchAllTopics;
	}

	public void setMatchAnyTopic(boolean b) {
		matchAnyTopic = b;
	}

	public boolean getMatchAnyTopic() {
		return matchAnyTopic;
	}

	public String saDisplayName() {
		// Cached per attribute. An attribute with no localized name falls back to its system value
		// in brackets, so a system value of title shows as "[title]".
		String localizedAttributeName =(String)_nameTable.get(aXMLSchemaAttribute);

		if (localizedAttributeName == null && aXMLSchemaAttribute!=null) {
			localizedAttributeName = aXMLSchemaAttribute.name(((Session) session()).activeLocale());

			if ((localizedAttributeName == null || localizedAttributeName.trim().equals("")) && aXMLSchemaAttribute.systemValue() != null)
				localizedAttributeName= "["+aXMLSchemaAttribute.systemValue()+"]";

			 _nameTable.put(aXMLSchemaAttribute, localizedAttributeName);
		}

		return localizedAttributeName;
	}


	/**
	 * Method to execute default search action.
	 *
	 * @return WOComponent
	 */
	public WOComponent searchAction()	{
		// Nothing is searched unless isValid passes; otherwise null is returned and the error
		// flags set by isValid stay on the page.
		WOComponent nextPage = null;

		if(isValid()){
			// Holds every criterion. It is stored on the query and content wrappers so that a
			// later useWrapper can restore this form.
			ContentSearchWrapper searchWrapper = new ContentSearchWrapper();

			searchWrapper.setSortCode(selectedSearchSortLookupCode);
			searchWrapper.setSortDirection(sortDirection);
			searchWrapper.setMaxRecords(maxRecords);
			// A missing search text is replaced by a single space, both in the saved criteria and
			// in the full-text query.
			if (fullTextSearchText == null) fullTextSearchText = " ";
			searchWrapper.setFullTextSearchString(fullTextSearchText);
			searchWrapper.setSearchAttributtesValues(parametricSearchDict);
			searchWrapper.setDocIdText(docIDText);
			searchWrapper.setOwnerName(ownerName);
			searchWrapper.setAuthorName(authorName);
			searchWrapper.setOriginalAuthorName(originalAuthorName);
			searchWrapper.setCaseNumber(caseNumber);
			searchWrapper.setWorkflowStep(selectedWorkflowStep);
			searchWrapper.setWorkTeam(selectedWorkTeam);
			searchWrapper.setSelectedSites(selectedSites);
			searchWrapper.setSelectedTags(selectedContentTags);
			searchWrapper.setSelectedLocale(selectedLocale);
			searchWrapper.setStatus(status);
			searchWrapper.setLockStatus(selectedLock);
			searchWrapper.setMatchAnyTopics(matchAnyTopic);
			searchWrapper.setMatchAllTopics(matchAllTopics);
			searchWrapper.setStartDate(displayStartDate);
			
			// Expired status is expressed as an end date of now rather than as a published flag;
			// both engine searches leave "E" out of isPublishedKey.
			if (status != null && status.equalsIgnoreCase("E")) 
				displayEndDate = new NSTimestamp(); // expired content: current date is end date
			
			searchWrapper.setEndDate(displayEndDate);
			searchWrapper.setMatchAll(MatchAll);
			searchWrapper.setMatchAny(MatchAny);
			searchWrapper.setUseFullTextSearch(UseFullTextSearchMethod);
			searchWrapper.setUseParametricSearch(UseSearchAttributeMethod);
			searchWrapper.setRetPage(this);
			searchWrapper.setDataListValues(dataListDict);
			
			if (queryWrapper != null)
				queryWrapper.setContentSearchWrapper(searchWrapper);
			if (contentWrapper != null)
				contentWrapper.setContentSearchWrapper(searchWrapper);

			searchWrapper.setUsergroups(selectedObs);
			searchWrapper.setDestinationLocales(destinationLocales);

			// Saved in the session so the next ContentFind constructor starts with this locale.
			super.cvSession().setObjectForKey(selectedLocale, "CONTENT_DISPLAY_LOCALE");

			// Order of precedence: a document ID first, then parametric criteria if the channel
			// has search attributes, then full text. If none of these applies, nextPage stays
			// null.
			if (docIDText != null && docIDText.trim().length() > 0)
				nextPage = docIDSearchAction();

			else if (hasSearchAttributes() && parametricSearchDict != null && parametricSearchDict.count()> 0)
				nextPage = parametricAction();

			else if (UseFullTextSearchMethod)
				nextPage = fullTextSearchAction();
		}
		return nextPage;
	}


	/**
	 * Method to execute the doc ID Search.
	 *
	 * @return WOComponent
	 * @see  <code>ContentText.java</code>
	 */
	public WOComponent docIDSearchAction(){
		WOComponent nextPage = null;
		NSArray results = null;
		// The active user's views limit the lookup for users without elevated rights.
		NSArray sites = super.activeUser().views();

		try{
			// if user has security enforced through site access
			// restrict the search to the user's views
			if (!super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()){
				// The ID is upper-cased before the lookup. Users who are not super user, admin,
				// support or site admin are limited to their own views; the others pass null
				// views.
				results = ContentText.searchResultsForDocId(cvSession().defaultEditingContext(), docIDText.toUpperCase(), contentChannel.guid(), activeSite().guid(), "Y", sites, selectedLocale, false);
			}
			else // if user is Super or Admin
				results = ContentText.searchResultsForDocId(cvSession().defaultEditingContext(), docIDText.toUpperCase(), contentChannel.guid(), activeSite().guid(),"Y", null, selectedLocale,false);

			if (contentWrapper != null){
				// Only a plain search records ContentFind as the previous page. A related-content
				// search leaves the wrapper's previous page as it was.
				if (!relatedContent)
					contentWrapper.setPreviousPage("ContentFind");

				contentWrapper.setContentSearchResults(results,false);
				nextPage = pageWithName("ContentSearchResults");
				((ContentSearchResults) nextPage).useWrapper(contentWrapper);
				((ContentSearchResults) nextPage).setRelatedContentFlag(relatedContent);
				((ContentSearchResults) nextPage).setSelectedChannel(selectedChannel);
				((ContentSearchResults) nextPage).setSubscriptionReturnPage(getSubscriptionReturnPage());
				((ContentSearchResults) nextPage).setReturnToUserProfile(getReturnToUserProfile());
				((ContentSearchResults) nextPage).setContentBatchMode(contentBatchMode());
				((ContentSearchResults) nextPage).setBatch(getBatch());
			}

		}
		catch (Exception e) {
			// Any failure is logged and null is returned, so no results page is shown.
			logger.error(e, e);
		}
		return nextPage;
	}

	/**
	 * Method to execute the parametric or xpath search.
	 *
	 * @return WOComponent
	 * @see  <code>ContentText.java</code>

	 */
	public WOComponent parametricAction()	{
		WOComponent nextPage = null;
		NSArray results = null, recordIDs = null;

		// With no parametric criteria, this falls back to the full-text path.
		if (parametricSearchDict == null || parametricSearchDict.count()== 0)
			return fullTextSearchAction();

		try {
			recordIDs = parametricSearch();

			if (recordIDs != null && recordIDs.count() >0)
				results = ContentText.contentTextArrayForGuids(cvSession().defaultEditingContext(), recordIDs);

			if (contentWrapper != null)	{
				contentWrapper.setContentSearchResults(results,false);
				nextPage = pageWithName("ContentSearchResults");
				((ContentSearchResults) nextPage).useWrapper(contentWrapper);
				((ContentSearchResults) nextPage).setRelatedContentFlag(relatedContent);
				((ContentSearchResults) nextPage).setSelectedChannel(selectedChannel);
				((ContentSearchResults) nextPage).setSubscriptionReturnPage(getSubscriptionReturnPage());
				((ContentSearchResults) nextPage).setReturnToUserProfile(getReturnToUserProfile());
				((ContentSearchResults) nextPage).setContentBatchMode(contentBatchMode());
				((ContentSearchResults) nextPage).setBatch(getBatch());
			}
		}

		catch (CVDatabaseException dbException) {
			// Database failures get the same logging and Message page as in fullTextSearchAction.
			dbException.appendLogInfo("ContentFind.searchAction() unable to fetch content for"+ contentChannel);
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());

			// return error page
			nextPage = pageWithName("Message");
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("GENERAL_ERROR_TITLE", ((CVSession) session()).activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession) session()).activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("BACK_TO_ADMIN_HOME", ((CVSession) session()).activeLocale()), "ApplicationHome");
		}
		return nextPage;
	}

	/**
	 * @return sort code list
	 **/	
	public NSArray searchSortCodeList(){

		if (_codes==null) {
			try {				
				// get lookup code objects from cache....
				_codes = (NSArray) super.cachedObjectForKey(1,"CONTENTSEARCHRESULTS_SEARCHSORTCODES");

				// ...and if not there get from database
				if(_codes==null) 
				{
					_codes =  LookupCode.searchSortCodes(super.defaultEditingContext(), super.activeLocale());	
					super.addObjectToCache(1,_codes, "CONTENTSEARCHRESULTS_SEARCHSORTCODES");
				}

				_codes = new NSArray();
				NSMutableArray tmp = new NSMutableArray(_codes);

				// Add additional sort codes to the lookup list
				String sortBY = getLocalizedResource("CONTENTFIND_SORT_BY");
				// Each SortFieldHolder id matches a case in getSortOrderKey: 10 date modified, 5
				// last modified by, 4 doc ID, 2 version, 6 master identifier, 8 end date, 7 start
				// date, 9 date added, and 1 workflow, which is added only when the channel has a
				// workflow.
				tmp.addObject(new SortFieldHolder(sortBY + " " + getLocalizedResource("SITE_WIDE_DATE_MODIFIED_LABEL"), 10));
				tmp.addObject(new SortFieldHolder(sortBY + " " + getLocalizedResource("LAST_MODIFIED_BY"), 5));
				tmp.addObject(new SortFieldHolder(sortBY + " " + getLocalizedResource("DOCID"), 4));
				tmp.addObject(new SortFieldHolder(sortBY + " " + getLocalizedResource("SITEWIDE_VERSION"), 2));
				tmp.addObject(new SortFieldHolder(sortBY + " " + getLocalizedResource("MASTER_IDENTIFIER"), 6));
				tmp.addObject(new SortFieldHolder(sortBY + " " + getLocalizedResource("SITE_WIDE_END_DATE_LABEL"), 8));
				tmp.addObject(new SortFieldHolder(sortBY + " " + getLocalizedResource("SITE_WIDE_START_DATE_LABEL"), 7));
				tmp.addObject(new SortFieldHolder(sortBY + " " + getLocalizedResource("SITE_WIDE_DATE_ADDED_LABEL"), 9));
				if (contentChannel.hasWorkflow())
					tmp.addObject(new SortFieldHolder(sortBY + " " + getLocalizedResource("WORKFLOW"), 1));
				_codes = tmp;
				
			} catch (Throwable exception) {
				// A failure, for example a null contentChannel, is logged and not rethrown.
				ExceptionLogWriter.logException(exception, "ContentSearchResults.searchSortCodeList(). Unable to fetch search sort lookup code list");
			}
		}
		return _codes;
	}

	/**
	 * Method to perform full text search
	 *
	 * @return NSArray of primary keys, or null if the search found nothing.
	 */
	public NSArray fullTextSearch() throws CVDatabaseException	{
		// Builds one engine query from every criterion field. Criteria left null on the form are
		// passed to addCriteria as null.
		NSArray results=null;
		try{
			SearchEngine search = SearchEngineFactory.newInstance().newSearchEngine();
			search.setSearchType(0);
			search.setPublishedRecordsOnly(publishedRecordsOnly);

			if (relatedContent && contentWrapper != null) // setting related content search text
				search.setRelatedSearchContentText( contentWrapper.contentText());

			search.setRepositoryReferenceKey(activeSite().referenceKey());

			search.addCriteria("channels",	contentChannel.referenceKey());
			search.addCriteria("domain", super.activeSite().referenceKey());
			search.addCriteria("locale", selectedLocale.localeCode());
			search.addCriteria("searchstring", fullTextSearchText);
			search.addCriteria("ownerName", ownerName);
			search.addCriteria("authorName", authorName);
			search.addCriteria("originalAuthorName", originalAuthorName);
			search.addCriteria("workFlowStep", selectedWorkflowStepID());
			search.addCriteria("domainObject", super.activeSite());
			search.addCriteria("displayStartdate", displayStartDate);
			search.addCriteria("displayEnddate", displayEndDate);
			search.addCriteria("workTeam", selectedWorkTeam);
			search.addCriteria("destinationLocale", destinationLocales);
		
			// "E" is left out here; expired content is filtered through the displayEndDate that
			// searchAction sets.
			if (status != null && !status.equalsIgnoreCase("E")) 
				search.addCriteria("isPublishedKey", status);
			
			if (selectedLock != null)
				search.addCriteria("isLockedKey", selectedLock);
			
			// The entered case number is resolved to a CaseLink guid within the active site. An
			// unknown number is still sent, as an empty casenumber criterion, rather than being
			// left out.
			if (caseNumber != null && !caseNumber.equals("")){
				// determine if case number is value or it's a guid 
				CaseLink cl = CaseLink.getCaseLinkWithValue(cvSession().defaultEditingContext(), activeSite(), caseNumber);
				if (cl != null)
					search.addCriteria("casenumber", cl.guid());
				else
					search.addCriteria("casenumber", "");
			}
			
			// Sites and tags are sent as "+"-joined object IDs built by the two helpers below.
			if (selectedSites != null && selectedSites.count() > 0)
				search.addCriteria("viewsParams", createObjectIdsStringForViews(selectedSites));
      		  	
			if (selectedContentTags != null && selectedContentTags.count() > 0) {
				search.addCriteria("categoryParams",createObjectIdsStringForCategories(selectedContentTags));
				search.addCriteria("matchAllCategories", matchAllTopics ? "true" : "false");
			}
			// User groups are sent only in the full-text search. A non-empty selection also turns
			// on the engine's security check.
			if (selectedObs != null && selectedObs.count()>0) {
				search.addCriteria("securitytags", selectedObs);
				search.checkSecurity(true);
			}

			// The sort key comes from the selected sort entry; an entry with no mapping gives an
			// empty key.
			search.setSortBy( getSortOrderKey(selectedSearchSortLookupCode) );
			search.setDirection(sortDirection);
			search.setMaxRecords(resolveMaxRecords());

			// Keys are read only when performSearch reports success; otherwise null is returned.
			if(search.performSearch())
			{
				results = search.getPrimaryKeys();
			}
		}
		catch (Throwable thrownCondition) {
			// Every failure, checked or not, is rewrapped as CVDatabaseException with the site and
			// search text added to its log info. fullTextSearchAction turns that into a Message
			// page.
			CVDatabaseException exception = new CVDatabaseException(thrownCondition);
			exception.appendLogInfo("ContentFind.fullTextSearch() problem performing fullText search for site:"+((CVSession) session()).activeSite() +"\n and searchstring "+fullTextSearchText);
			throw exception;
		}
		
		return  results;
	} 
	
	/**
	 * create a String of view ids based on selected sites 
	 * 
	 * @param selectedSites
	 * @return  String
	 */
	private String createObjectIdsStringForViews(NSArray selectedSites){
			
		// Example: sites with object IDs 11, 12 and 13 give "11+12+13". An empty array gives an
		// empty string, a null array gives null, and null entries add no ID.
		String result = null;
		
		if (selectedSites != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < selectedSites.count(); i++) {
				Site view = (Site)selectedSites.objectAtIndex(i);
				if (view != null) {
					sb.append(view.objectID());
					if (i < selectedSites.count() - 1) {
						sb.append("+");
					}
				}
			}
			result = sb.toString();
		}
		return result;
	}	
	
	/**
	 * create a String of category ids based on selected categories
	 * 
	 * @param selectedContentTags
	 * @return  String
	 */
	private String createObjectIdsStringForCategories(NSArray selectedContentTags){
		// Same joining as for views, applied to tags: tags with object IDs 7 and 9 give "7+9".
		String result = null;
		
		if (selectedContentTags != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < selectedContentTags.count(); i++) {
				Tag tag = (Tag)selectedContentTags.objectAtIndex(i);
				if (tag != null) {
					sb.append(tag.objectID());
					if (i < selectedContentTags.count() - 1) {
						sb.append("+");
					}
				}
			}
			result = sb.toString();
		}		
		return result;
	}

	public static String getSortOrderKey(Object sortCodeObject){
		
		// Only a SortFieldHolder produces a key, for example id 10 gives "dateModified" and id 4
		// gives "contentdocid". An id with no case, such as 3, any other object type, and null all
		// give an empty string.
		String results = "";
		
		if (sortCodeObject instanceof LookupCode) {
			LookupCode sortCode = (LookupCode)sortCodeObject;
			System.out.println(sortCode.systemValue() + " is a LookupCode!");
		}
		else if (sortCodeObject instanceof SortFieldHolder) {
			SortFieldHolder sortCode = (SortFieldHolder) sortCodeObject;
			switch (sortCode.getId()) {
			case 1:
				results = "workFlowStep";
				break;
			case 2:
				results = "version";
				break;
			case 4:
				results = "contentdocid";
				break;
			case 5:
				results = "authorName";
				break;
			case 6:
				results = "indexMasterIdentifiers";
				break;
			case 7:
				results = "displayStartDate";
				break;
			case 8:
				results = "displayEndDate";
				break;
			case 9:
				results = "dateAdded";
				break;
			case 10:
				results = "dateModified";
				break;
			default:
				break;
			}
		}		
		return results;
	}

	/**
	 * Method to perform parametric search
	 *
	 * @return NSArray of primary keys, or null if the search found nothing.
	 */
	public NSArray parametricSearch() throws CVDatabaseException 	{
		// Uses the same criteria as fullTextSearch, except that parametricSearchDict replaces the
		// search string, exact matching is added, and no user groups or related content text are
		// set.
		NSArray results=null;
		try{
			SearchEngine search = SearchEngineFactory.newInstance().newSearchEngine();
			search.setSearchType(1);
			search.setPublishedRecordsOnly(publishedRecordsOnly);
			search.setRepositoryReferenceKey(activeSite().referenceKey());

			// MatchAll is checked first, so it wins when both are set. With neither set, no match
			// type is given to the engine.
			if (MatchAll)
				search.setMatchType(2);
			else if ( MatchAny)
				search.setMatchType(3);

			// Tells the engine whether attribute values must match exactly.
			search.addCriteria("parametric_exact_match",	new Boolean(performExactMatch));
			search.addCriteria("channels",	contentChannel.referenceKey());
			search.addCriteria("domain", super.activeSite().referenceKey());
			search.addCriteria("locale", selectedLocale.localeCode());
			search.addCriteria("xpathparms", parametricSearchDict);
			search.addCriteria("ownerName", ownerName);
			search.addCriteria("authorName", authorName);
			search.addCriteria("originalAuthorName", originalAuthorName);
			search.addCriteria("workFlowStep", selectedWorkflowStepID());
			search.addCriteria("domainObject", super.activeSite());
			search.addCriteria("displayStartdate", displayStartDate);
			search.addCriteria("displayEnddate", displayEndDate);
			search.addCriteria("workTeam", selectedWorkTeam);
			search.addCriteria("destinationLocale", destinationLocales);
			if (status != null && !status.equalsIgnoreCase("E")) 
				search.addCriteria("isPublishedKey", status);
			
			if (selectedLock != null)
				search.addCriteria("isLockedKey", selectedLock);

			if (caseNumber != null && !caseNumber.equals("")){
				// determine if case number is value or it's a guid 
				CaseLink cl = CaseLink.getCaseLinkWithValue(cvSession().defaultEditingContext(), activeSite(), caseNumber);
				if (cl != null)
					search.addCriteria("casenumber", cl.guid());
				else
					search.addCriteria("casenumber", "");
			}

			if (selectedSites != null && selectedSites.count() > 0)
				search.addCriteria("viewsParams", createObjectIdsStringForViews(selectedSites));
      		  	
			if (selectedContentTags != null && selectedContentTags.count() > 0) {
				search.addCriteria("categoryParams",createObjectIdsStringForCategories(selectedContentTags));
				search.addCriteria("matchAllCategories", matchAllTopics ? "true" : "false");
			}
	
			search.setSortBy( getSortOrderKey(selectedSearchSortLookupCode) );
			search.setDirection(sortDirection);
			search.setMaxRecords(resolveMaxRecords());

			if(search.performSearch())
			{
				results = search.getPrimaryKeys();
			}
		}
		catch (Throwable thrownCondition) {
			// Failures are rewrapped as in fullTextSearch, with the parametric dictionary added to
			// the log info.
			CVDatabaseException exception = new CVDatabaseException(thrownCondition);
			exception.appendLogInfo("ContentFind.parametricSearch() problem performing parametric search for site:"+((CVSession) session()).activeSite() +"\n and xpath dictionary "+parametricSearchDict);
			throw exception;
		}
		
		return  results;
	} 


	
	/**
	 * @return localized display name of the current sort code
	 **/	
	public String searchSortDisplay()
	{
		// Cached per entry. A LookupCode uses its name in the active locale, and anything else,
		// such as a SortFieldHolder, uses its string form. A null LookupCode name gives an empty
		// string and is not cached.
		String localizedCodeName = (String) _nameTable.get(aLookupCode);

		if (localizedCodeName == null)
		{
			if (aLookupCode instanceof LookupCode) 
				localizedCodeName = ((LookupCode) aLookupCode).name(((CVSession) session()).activeLocale()); 
			else localizedCodeName = ""+aLookupCode;

			if (localizedCodeName == null)
				localizedCodeName = "";
			else _nameTable.put(aLookupCode, localizedCodeName);
		}
		return localizedCodeName;		
	}


	public boolean useDateTypes() {
		// Needs a current attribute; a date, date-time or time attribute each counts.
		return aXMLSchemaAttribute.isDateType() || aXMLSchemaAttribute.isDateTimeType() || aXMLSchemaAttribute.isTimeType();
	}

	public boolean isTextType() {
		// Anything that is neither boolean nor a date kind, which includes list attributes, counts
		// as text here.
		return (!(useBoolean()) && ! (useDateTypes()));
	}

	/**
	 * Method to generate format string for date type parameters
	 */
	public String dateTimeFormat() {
		// Example: a date-time attribute with date format "MM/dd/yyyy" and time format "HH:mm"
		// gives "MM/dd/yyyy HH:mm". A date attribute gets only the date part, and any other kind
		// gets null.
		String format = null;
		Locale localeToUse = null;
		try {
			localeToUse = super.activeLocale();

			if (aXMLSchemaAttribute.isDateType()){
				format = localeToUse.dateFormat();
			}
			else if (aXMLSchemaAttribute.isDateTimeType()){
				format = localeToUse.dateFormat() + " " + localeToUse.timeFormat();
			}
			else if (aXMLSchemaAttribute.isTimeType()){
				format = localeToUse.timeFormat();
			}			
			else  format = null;
		}catch (RuntimeException e) {
			ExceptionLogWriter.logException(e, "ContentFind.dateTimeFormat() Unable to generate format for locale: "+localeToUse);
		}
		return format;
	}

	/**
	 * Read by isValid as part of pageError; this class only reads it.
	 */
	public boolean invalidInput = false ;  ParentChildSelector groupsPage;
	
	public NSTimestamp parametricDate() {
		NSTimestamp date = null;
		// Reads the stored string for the current attribute back through dateTimeFormat. A value
		// that cannot be parsed is logged and shows as no date.
		String dateString = parametricSearchDict.objectForKey(aXMLSchemaAttribute.xpath());
		if (dateString != null && dateString.trim().length() > 0) {
			try {
				date = DateTimeUtils.formatDate(dateString, new NSArray(dateTimeFormat()));
			}
			catch (CVDataFormatException e) {
				logger.error("ContentFind.parametricDate() - Can't format date", e);
			}				
		}
		return date;
	}

	/** The setParametricDate method is invoked during WebObjects Set Values Model.
	 *  used with DateEdit page
	*/
	public void setParametricDate(NSTimestamp dateToUse) {
		if (dateToUse != null) {
			// Stores the timestamp's string form with Lucene special characters escaped. A null
			// date removes the attribute's criterion altogether.
			parametricSearchDict.setObjectForKey(LuceneQuery.escapeLuceneSpecialChar(dateToUse.toString()), aXMLSchemaAttribute.xpath());
		}				
		else {
			parametricSearchDict.removeObjectForKey(aXMLSchemaAttribute.xpath());
		}
	}
 
	/**
	 * retrieves text from parametric search
	 */
	public String searchText () {
		// Returns an empty string rather than null when the attribute has no criterion.
		String result = parametricSearchDict.objectForKey(aXMLSchemaAttribute.xpath());
		return result == null ? "" : result;
	}
    
	/**
	 * sets text in parametric search
	 */
	public void setSearchText (String value) {
		// Empty text removes the key, so the count that searchAction checks covers only filled
		// fields.
		if (value != null && !value.equals("")) {
			parametricSearchDict.setObjectForKey(value, aXMLSchemaAttribute.xpath()); 		  
		}
		else {
			parametricSearchDict.removeObjectForKey(aXMLSchemaAttribute.xpath()); 
		}
	}
    
	/**
   	 * @return selected data list values for the current attribute
	 */
	public NSMutableArray dataListValues() {
		// Returns null when nothing has been chosen for the current attribute.
		return (NSMutableArray)dataListDict.objectForKey(aXMLSchemaAttribute.xpath());
	}
    
	/**
	 * @param values selected data list values for the current attribute
	 */
	public void setDataListValues (NSMutableArray values) {		
		// The raw selection goes into dataListDict, and the attribute's parametric string is
		// rebuilt from scratch on every call.
		if (values != null) {
			dataListDict.setObjectForKey(values, aXMLSchemaAttribute.xpath() );
			parametricSearchDict.removeObjectForKey(aXMLSchemaAttribute.xpath());

			// next let's process data list items into a string and put into parameter dictionary

			if (values != null && values.count() > 0) {
				StringBuffer sb = new StringBuffer();

				Enumeration e = values.objectEnumerator();
				while (e.hasMoreElements()) {					
					DataListItemWrapper item = (DataListItemWrapper) e.nextElement();
					// Example: items "red car" and "blue" give "red AND car blue". Words inside
					// one value are joined with AND, and values are separated by a single space.
					StringTokenizer st = new StringTokenizer (item.value());
					if (st != null && st.countTokens() > 1) {
						sb.append(st.nextToken());
						while (st.hasMoreTokens()) {
							sb.append(" AND ");
							sb.append(st.nextToken());
						}
					}
					else {
						sb.append(item.value());
					}
	
					if (e.hasMoreElements()){
						sb.append(" "); //this must be set so you can have more to search on
					}
				}
				parametricSearchDict.setObjectForKey(sb.toString(), aXMLSchemaAttribute.xpath());  
			}
			else {
				// An empty selection removes the attribute from both dictionaries, just as a null
				// one does.
				dataListDict.removeObjectForKey(aXMLSchemaAttribute.xpath());
				parametricSearchDict.removeObjectForKey(aXMLSchemaAttribute.xpath());
			}
		}
		else {
			dataListDict.removeObjectForKey(aXMLSchemaAttribute.xpath());
			parametricSearchDict.removeObjectForKey(aXMLSchemaAttribute.xpath());
		}
	}    
  
	/**
	 * Method to return aggregate sidebox view title
	 * @return     name string
	 */
	public String sideboxTitle() {
		// Example: channel "News" gives "News", a space and the SITEWIDE_PROPERTIES resource. The
		// title is cached, and a failure leaves it null so the next call tries again.
		if (_sideBoxTitle==null) {
			try {
				StringBuffer sb = new StringBuffer();

				sb.append(contentChannel.name(((CVSession) session()).activeLocale()));
				sb.append(" ");
				sb.append(((CVSession) session()).getLocalizedResource("SITEWIDE_PROPERTIES"));
				_sideBoxTitle = sb.toString();

			}  catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "ContentFind.pageTitle(). Unable to generate page title for contentWrapper: " + contentChannel );
			}
		}
		return _sideBoxTitle;
	}

	/**
	 * Initializes the page from a content or query wrapper and restores
	 * the previous search criteria if the wrapper holds any.
	 */
	@Override
	public void useWrapper(EOBaseWrapper value) {
		ContentSearchWrapper searchWrapper = null;
		
		// A ContentWrapper searches all records and a QueryWrapper only published ones. Either
		// supplies the channel, the wrapper component name and any saved criteria.
		if (value instanceof	ContentWrapper)	{
			contentWrapper = (ContentWrapper)value;
			contentChannel = contentWrapper.schemaOwner();
			wrapperComponent = contentWrapper.wrapperComponent();
			publishedRecordsOnly = false;
			
			if (contentWrapper.contentSearchWrapper() != null)
				searchWrapper = contentWrapper.contentSearchWrapper();
		}
		else if (value instanceof QueryWrapper) {
			queryWrapper = (QueryWrapper)value;
			contentChannel = queryWrapper.queryOwner();
			wrapperComponent = queryWrapper.wrapperComponent();
			publishedRecordsOnly = true;
			
			if (queryWrapper.contentSearchWrapper() != null)
				searchWrapper = queryWrapper.contentSearchWrapper();
		}

		// A related-content search gets the site's channel list. A selectedChannel set before this
		// call is kept, which changeSelectedLocale relies on; otherwise it defaults to the
		// wrapper's channel.
		if (contentWrapper != null && contentWrapper.getLookingForRelatedContent()){

			contentChannelList = super.activeSite().contentChannelList();

			if (selectedChannel == null)
				selectedChannel = contentChannel;
		}
 		
		if (contentChannel != null) {
			try {
				// Decides whether searchAction may take the parametric path. A failure is logged
				// and leaves the flag unchanged.
				_hasSearchAttributes = contentChannel.responseSchema().hasNonFileSearchAttributes();
			} catch (Throwable dbException) {
				ExceptionLogWriter.logException(dbException, "ContentFind.useWrapper(). Unable to check if schema has search attributes");
			}
		}
		
		
		// restore the criteria from the searchWrapper
		if (searchWrapper != null){	
			// Every criterion is copied back from the saved search, overwriting values set by the
			// constructor, such as selectedLocale.
			selectedSites = searchWrapper.selectedSites();
			if (searchWrapper.selectedTags() != null)
				selectedContentTags = new NSMutableArray(searchWrapper.selectedTags());
			else selectedContentTags = new NSMutableArray();
			selectedSearchSortLookupCode = searchWrapper.sortCode();
			sortDirection = searchWrapper.sortDirection();
			maxRecords = searchWrapper.maxRecords();
			fullTextSearchText = searchWrapper.fullTextSearchString();
			parametricSearchDict = searchWrapper.searchAttributtesValues();
			docIDText = searchWrapper.docIdText();
			ownerName = searchWrapper.ownerName();
			authorName = searchWrapper.authorName();
			originalAuthorName = searchWrapper.originalAuthorName();
			caseNumber = searchWrapper.caseNumber();
			selectedWorkflowStep = searchWrapper.workflowStep();
			selectedWorkTeam = searchWrapper.workTeam();
			selectedLocale = searchWrapper.selectedLocale();
			status = searchWrapper.status();
			selectedLock = searchWrapper.lockStatus();
			displayStartDate = searchWrapper.startDate();
			displayEndDate = searchWrapper.endDate();
			MatchAll = searchWrapper.matchAll();
			MatchAny = searchWrapper.matchAny(); 
			UseFullTextSearchMethod = searchWrapper.useFullTextSearch();
			UseSearchAttributeMethod = searchWrapper.useParametricSearch();
            dataListDict = searchWrapper.dataListValues();
            destinationLocales = searchWrapper.getDestinationLocales();
			
		}

		// Batch mode must be set before this call to take effect. It then uses the batch's locales
		// for translation requests and the EditPageWrapper component.
		if (contentBatchMode()) {
			if (getBatch() != null)
				translationRequestLocales = getBatch().locales();
			wrapperComponent = "EditPageWrapper";
		}
	}

 	/**
	 * Method to execute default cancel action.
	 *
	 * @return  the related page will depend on:
	 *		if(case:lookingforRelatedContent)
	 *		if(case:lookingForAliasTarget)
	 *		or by default
	 */
	public WOComponent cancelAction()	{

		// For a content search the checks run in order: related-content results, the subscription
		// return page, the batch request list, then ContentHome. A query wrapper always leads to
		// QueryEdit and overrides any content choice.
		WOComponent nextPage = null;

		if (contentWrapper != null) {
			if (relatedContent) {
				try {
					nextPage = (ContentSearchResults) pageWithName("ContentSearchResults");
					// Rebuilds the related content list of the current content, limited to allowed
					// sites and the selected locale. An empty relation gives a null list. A
					// failure is logged, and the results page is still returned without that list.
					NSArray contentList = contentWrapper.contentText().content().relatedContents();
					NSArray relatedContentTextList = null;
					
					if (contentList != null && contentList.count() > 0 )
						relatedContentTextList = ContentText.contentTextListForContentListAndLocaleAndSites(cvSession().defaultEditingContext(), contentList, allowedSitesForActiveUser(), selectedLocale);

					((ContentSearchResults) nextPage).useWrapperForRelatedContent(contentWrapper, relatedContentTextList);
				}
				catch (CVDatabaseException dbException){
					dbException.printStackTrace();
					dbException.appendLogInfo("ContentFind.cancelAction() Unable to fetch contenTextList for content list.");
					ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
				}
				catch (Throwable exception) {
					ExceptionLogWriter.logException(exception, "ContentFind.cancelAction() Unable to fetch contenTextList for content list.");
				}
			}
			else if (getReturnToUserProfile() != null) // the user is doing an alias profile subscription search
				nextPage = getSubscriptionReturnPage();
			else if (contentBatchMode()) // the user is doing a search on content as part of selecting it to add to an external batch request
				nextPage = goToExternalContentCreation();
			else nextPage = pageWithName("ContentHome");
		}
		if (queryWrapper != null){
			nextPage = (QueryEdit) pageWithName("QueryEdit");
			((QueryEdit)nextPage).useQueryWrapper(queryWrapper);
		}
		return nextPage;
	}

	/**
	* Method to change the selected Locale
	* @return WOComponent
	*/
	public WOComponent changeSelectedLocale(){
		// Builds a fresh ContentFind for the chosen channel. The channel is set before useWrapper
		// so that useWrapper keeps it, and the shared contentWrapper is first pointed at that
		// channel. It needs a contentWrapper, and the new page is always flagged as a
		// related-content search.
		WOComponent nextPage = pageWithName("ContentFind");
		((ContentFind) nextPage).setSelectedChannel(selectedChannel);

		contentWrapper.setSchemaOwner(selectedChannel);
		((ContentFind) nextPage).useWrapper(contentWrapper);
		((ContentFind) nextPage).setRelatedContentFlag(true);
		return nextPage;
	}

	public WOComponent goToExternalContentCreation(){
		// Prepares the batch request list's display group before the page is returned.
		WOComponent nextPage = pageWithName("ContentBatchRequestList");
		((ContentBatchRequestList) nextPage).setWODisplayGroup();
		return nextPage;
	}

	public NSArray xmlSchemaAttributes() {
		// The searchable non-file attributes of the channel's schema come first, followed by those
		// of its metadata schema when it has one. The result is cached, and a failure is logged
		// and leaves what was fetched so far.
		if (_searchAttributes == null) {
			try {				
				_searchAttributes = ContentChannel.searchableNonFileXMLSchemaAttributesForContentChannelObject(contentChannel);
				if (contentChannel.hasMetaDataSchema()) {
					NSArray metaAtts = ContentChannel.searchableNonFileMetaSchemaAttributesForContentChannelObject(contentChannel);
					if (metaAtts != null && metaAtts.count()  > 0) {
						NSMutableArray tmp = new NSMutableArray();
						if (_searchAttributes != null && _searchAttributes.count()>0)
							tmp.addObjectsFromArray(_searchAttributes);
						tmp.addObjectsFromArray(metaAtts);
						_searchAttributes = tmp;
					}
				}
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "ContentFind.searchAttributes(). Unable to fetch for search attribute list for " + contentChannel);
			}
		}
		return _searchAttributes;
	}


	public NSArray statusList(){
		// Refills statusNames on every call, and setStatusString depends on these labels for its
		// matching. The order here fixes the meaning of each index.
		statusNames[0] = cvSession().getLocalizedResource("CONTENTFIND_ANYSTATUS");
		statusNames[1] = cvSession().getLocalizedResource("CONTENTFIND_PUBLISHED");
		statusNames[2] = cvSession().getLocalizedResource("CONTENTFIND_UNPUBLISHED");
		statusNames[3] = cvSession().getLocalizedResource("CONTENTFIND_EXPIRED");
		return new NSArray(statusNames);
	}


	public NSArray lockStatusList(){
		// Refills lockStatusNames; setSelectedLock matches against these three labels by index.
		lockStatusNames[0] = cvSession().getLocalizedResource("CONTENTFIND_ANYLOCKSTATUS");
		lockStatusNames[1] = cvSession().getLocalizedResource("SITE_WIDE_LOCKED_LABEL");
		lockStatusNames[2] = cvSession().getLocalizedResource("SITE_WIDE_UNLOCKED_LABEL");
		return new NSArray(lockStatusNames);
	}

	public String workTeamName() {
		// Needs workTeam to be set to the team currently being iterated.
		return workTeam.name(activeLocale());
	}

	public NSArray workTeams() {
		// The active site's work teams, cached after the first successful fetch; a failure is
		// logged and leaves null.
		if (_workTeams == null)	{
			try {
				if (activeSite().workTeams()!= null) 
					_workTeams  = activeSite().workTeams();
			}
			catch (Exception e){
				logger.error(e, e);
			}
		}
		return _workTeams;
	}

	public boolean hasWorkTeams(){
		return workTeams() != null && workTeams().count() > 0;
	}

	public String workTeamsSelectionString(){
		return  getLocalizedResource("CONTENTFIND_SELECT_WORKTEAM");
	}
	public String workflowStepName() {

		return aWorkflowStep.name(activeLocale());
	}

	public NSArray workflowSteps() {
		// Cached steps of the channel's workflow. A channel without a workflow, or a failure,
		// leaves null, which makes hasWorkFlow false.
		if (_workflowSteps == null)	{
			try {
				if (contentChannel.workflow()!= null) 
					_workflowSteps  = contentChannel.workflow().workflowSteps();
			}
			catch (Exception e){
				logger.error("workflowSteps:"+e);
			}
		}
		return _workflowSteps;
	}

	public boolean hasWorkFlow(){
		return workflowSteps() != null && workflowSteps().count() > 0;
	} 

	public String workflowSelectionString(){
		return  getLocalizedResource("CONTENTFIND_SELECT_WORKFLOW_STEP");
	}

	public boolean showLocales(){
		return locales != null && locales.count() > 0;
	}

	public boolean allowedLocaleChange(){
		// True only after setWebUserLocale has received a non-null locale.
		return webUserLocale != null;
	}
	
	/**
	 * @return the caseNumber
	 */
	public String getCaseNumber() {
		return caseNumber;
	}

	/**
	 * @param val the caseNumber to set
	 */
	public void setCaseNumber(String val) {
		this.caseNumber = val;
	}
	
	/**
	 * @param text the fullTextSearchText to set
	 */
	public void setFullTextSearchText(String text) {
		fullTextSearchText = text;
	}
	
	
	/**
	 * @return the fullTextSearchText
	 */
	public String getFullTextSearchText() {
		return fullTextSearchText;
	}
	/**
	 * @return maxValues
	 */
	public NSArray maxValues() {	
		NSMutableArray maxValues= new NSMutableArray();
		// Example: a parameter of "50,100,500" gives ["50", "100", "500"], with entries kept
		// untrimmed. A missing or empty parameter gives ["100"], which matches the default
		// maxRecords.
		String values = getConfigParameter(CONTENT_FIND_MAX_SEARCH_LIMITS);
		
		if (values != null && values.length() > 0) {
			StringTokenizer st = new StringTokenizer(values, ",");
			while (st.hasMoreTokens()) {
				String value = st.nextToken();
				if (value != null) 
					maxValues.addObject(value);
			}
		}
		else maxValues.addObject("100");
		
		return maxValues;
	}

	/**
	* Method to retrieve the reference to the subscriptionReturnPage
	* @return WOComponent
	*/
	public WOComponent getSubscriptionReturnPage() {
		return subscriptionReturnPage;
	}

	/**
	* Method to set the reference to the subscriptionReturnPage
	* @param subPage
	*/
	public void setSubscriptionReturnPage(WOComponent subPage) {
		subscriptionReturnPage = subPage;
	}

	/**
	* Method to retrieve the flag to indicate a content search in a subscription scenario
	* @return  boolean
	*/
	public boolean getSubscriptionSearch() {
		return subscriptionSearch;
	}

	/**
	* Method to set the flag to indicate a content search in a subscription scenario
	* @param boolean
	*/
	public void setSubscriptionSearch(boolean value) {
		subscriptionSearch = value;
		/* Target content must be published for a Subscription to be allowed*/
		if (subscriptionSearch)
			status = "Y";
	}

	/**
	* Method to set current web user locale
	* @param  Locale
	*/
	public void setWebUserLocale(Locale locale) {
		// Null is ignored. A non-null locale also becomes the locale that is searched.
		if (locale!=null){
			webUserLocale = locale;
			selectedLocale = locale;
		}
	}

	/**
	* Method to return current web user locale
	* @return  Locale
	*/
	public Locale getWebUserLocale() {
		return webUserLocale;
	}

	/**
	* Method to return boolean indicating whether in Content Batch mode
	* @return boolean
	*/
	public boolean contentBatchMode() {
		return contentBatchMode;
	}

	/**
	* Method to set the boolean indicating whether in Content Batch mode
	* @param boolean
	*/
	public void setContentBatchMode(boolean value) {
		contentBatchMode  = value;
	}

	/**
	* Method to return content batch
	* @return  ContentBatchRequest
	*/
	public ContentBatchRequest getBatch() {
		return batch;
	}

	/**
	* Method to set batch
	* @param ContentBatchRequest batch
	*/
	public void setBatch(ContentBatchRequest batch) {
		this.batch = batch;
	}

	/**
	* Method to retrieve the reference to the previous page in an alias subscription scenario
	* @return WOComponent
	*/
	public WOComponent getReturnToUserProfile() {
		return _returnToUserProfile;
	}

	/**
	* Method to set the reference to the previous page in an alias subscription scenario
	* @param retPage
	*/
	public void setReturnToUserProfile(WOComponent retPage) {
		_returnToUserProfile = retPage;
	}
	
	 /**
	 * Method to return boolean indicating whether channel allows content in checkedout state 
	 * @return boolean
	 */
	public boolean channelAllowsCheckout() {
		// Returns false when the page was opened with a query wrapper.
		return contentWrapper != null && contentWrapper.channelAllowsCheckedOut();
	}
	
	/**
	 * User group tags chosen through userGroupsComponent. They are passed to the search wrapper
	 * and, when non-empty, to the full-text search as securitytags.
	 */
	NSArray _securityTags = null;  	NSMutableArray selectedObs = new NSMutableArray();
	
	public WOComponent userGroupsComponent(){
		// Built once per page. It needs a contentWrapper, because the channel comes from the
		// wrapper's schema owner, and it receives selectedObs itself as its selection.
		if(groupsPage==null){
			groupsPage  = (ParentChildSelector)pageWithName("ParentChildSelector");
			groupsPage.setTagtype(1); //security tag type code
			groupsPage.setClassNameToUse("Tag");		
			groupsPage.setParents(  securityTags());  
			groupsPage.setAllowedObjects(securityTags());
			groupsPage.setSelectedObjects( selectedObs );
			groupsPage.setAvailableObjectsLabel("LISTUSERGROUP_SECTION_TITLE");
			groupsPage.setSelectedObjectsLabel("SELECTED_USER_GROUPS");
			groupsPage.setUser(activeUser()); // and propagate user information appropriately
			groupsPage.setChannel(contentWrapper.schemaOwner());
			groupsPage.setHeading(getLocalizedResource("CONTENTREVIEW_USERGROUPS"));	
		}	
		return groupsPage;
	}
	
	/**
	 * Method to return the user groups of the active site, channel and user,
	 * sorted by name.
	 *
	 * @return     array of user group tags
	 */
	public NSArray securityTags() {
		
		if (_securityTags == null) {
		
			// MAX_COUNT is passed as the limit. A null result is not cached, so the lookup runs
			// again on the next call.
			_securityTags = Tag.userGroupsForSiteAndContentChannelAndUser(defaultEditingContext(), activeSite(),
					contentWrapper.schemaOwner(), activeUser(), MAX_COUNT); 

			if (_securityTags != null) {
				try {
					// If the sort fails, the error is logged and the unsorted list is kept.
					_securityTags =  Tag.sortListByName(_securityTags, super.activeLocale());
				} catch (NSComparator.ComparisonException e) {
					logger.error(e, e);			
				}
			}
		}
		return _securityTags;
	}

	public void setDestinationLocaleChecked(boolean val){
		// Adds or removes the current localeItem. The list is created on the first check, holds no
		// duplicates, and unchecking an absent locale does nothing.
		if (val){
			if (destinationLocales == null){
				destinationLocales = new NSMutableArray<Locale>();
			}
			if (!destinationLocales.containsObject(localeItem)){
				destinationLocales.addObject(localeItem);
			}
		}
		else {
			if (destinationLocales != null && destinationLocales.containsObject(localeItem)){
				destinationLocales.removeObject(localeItem);
			}
		}
	}

	public boolean getDestinationLocaleChecked(){
		boolean result = false;
		// True only when the list exists and holds the current localeItem.
		if (destinationLocales != null && destinationLocales.containsObject(localeItem)){
			result = true;
		}
		return result;
	}
	public String parametricHtmlName(){
		// Example: an index of 3 gives "parametricField3", so each rendered attribute field gets
		// its own name.
		return "parametricField"+index;
	}
	
    /**
     * @return the aCheckBoxValue
     */
    public String aCheckBoxValue() {
        return aCheckBoxValue;
    }

    /**
     * @param aCheckBoxValue the aCheckBoxValue to set
     */
    public void setACheckBoxValue(String aCheckBoxValue) {
        this.aCheckBoxValue = aCheckBoxValue;
    }  
    
    /** The localizedCheckBoxValue method returns the localized value of
     *  the current checkbox option.  This is used rather than aCheckBoxValue
     *  directly to ensure that the display is localized.
     */
    public String localizedCheckBoxValue() {
        // A yes value shows SITEWIDE_YES and every other value SITEWIDE_NO. aCheckBoxValue must be
        // set, or equals throws a NullPointerException.
        String resourceKey = (aCheckBoxValue().equals(AbstractEO.yes()) ? "SITEWIDE_YES" :
            "SITEWIDE_NO");       
        return ((CVSession)(Object)session()).getLocalizedResource(resourceKey);
    } 

    /** The setLocalizedCheckBoxValue method is invoked during WebObjects Set Values
     *  Model. This method is null implemented.
     */
    public void setLocalizedCheckBoxValue (String localizedCheckBoxValue) { }
  
    /**
     * Method returns a list of possible values for the checkbox
     * @return NSArray
     */
    public NSArray<String> checkBoxValues() {
        // Built once as [yes, no] from AbstractEO, unless a list has been supplied through the
        // setter.
        if (checkBoxValues == null) {
            NSMutableArray<String> values = new NSMutableArray<String>();
            values.add(AbstractEO.yes());
            values.add(AbstractEO.no());
            checkBoxValues = values;
        }
        return checkBoxValues;
    }    
   
    /**
     * Method to set checkBoxValues
     * @param checkBoxValues
     */
    public void setCheckBoxValues(NSArray<String>checkBoxValues) {
        this.checkBoxValues = checkBoxValues;
    }
    
    /**
     * Method to retrieve the current selected check box value
     * @return String
     */
    public String selectedCheckBoxValue() {
        // Returns null when no value is stored for the current attribute.
        String result = parametricSearchDict.objectForKey(aXMLSchemaAttribute.xpath());
        return result;
    }

    /**
     * Method to set the selected check box value
     * @param selectedCheckBoxValue
     */
    public void setSelectedCheckBoxValue(String selectedCheckBoxValue) {
        String value = null;
        // Only the exact yes or no value is stored; anything else, including null, removes the
        // attribute's criterion.
        if (selectedCheckBoxValue != null && (selectedCheckBoxValue.equals(AbstractEO.yes()) 
            || selectedCheckBoxValue.equals(AbstractEO.no()))) {
            value = selectedCheckBoxValue;
        }            
        if (value != null) {            
            parametricSearchDict.setObjectForKey(value, aXMLSchemaAttribute.xpath());
        }
        else {
            parametricSearchDict.removeObjectForKey(aXMLSchemaAttribute.xpath());
        }
    }
    
    /**
     * Method to return the text shown when no check box value is selected
     * @return String
     */
    public String checkBoxNoSelectionString() {
        // Text for the list entry shown when nothing is selected.
        return getLocalizedResource("SITE_WIDE_MENU_SELECT_MSG");
    }
  

}
