package com.renrevia.admin.design;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.content.ContentFind;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Query;
import com.renrevia.model.Tag;
import com.renrevia.model.delegate.QueryDelegate;
import com.renrevia.services.adaptor.EOProvider;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.query.DocumentQueryFactory;
import com.renrevia.services.query.QueryDateFilter;
import com.renrevia.services.query.QueryDateRestrictions;
import com.renrevia.services.query.SiteQueryFactory;
import com.renrevia.services.query.TagQueryFactory;
import com.renrevia.services.wrappers.QueryWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;
import com.webobjects.foundation.NSArray;

import java.util.Hashtable;

/**
 * Edit page for one query, held in a QueryWrapper. It covers the query's type, its tag or document
 * selections, site and date restrictions, validation, saving, and test runs against the edited
 * query.
 */
public class QueryEdit extends AdminListPage implements INavigationForm

{

	public boolean noNameError = false;
	public boolean noReferenceKeyError = false;
	public boolean noTagsError = false;
	public boolean noDocsError = false;
	public boolean pageError = false;
	public boolean noQueryTypeError = false;

	private NSArray _sitesAllowed = null;

	/**
	 * Class name used for the security check of this page
	 */
	private static final String _className = "QueryEdit";

	/**
	 * Reference to the current query wrapper object
	 */
	public QueryWrapper wrapperForQuery = null;
	
	/**
	 * Represents a classification for a query
	 */
	public LookupCode currentQueryType = null;
	
	/**
	 * Contains the current selection of query type classification
	 */
	public LookupCode selectedQueryType = null;

	// Used to display list of available and selected tags
	public NSArray selectedTags = null;

	// All tagable documents in the content channel for a query
	private NSArray _documentList = null;
	
	public NSArray selectedSites;

	// Used to show total number of records available for the channel of a query
	private String _totalRecordsText = null;
	
	// Used to cache the name of the system value for display
	private Hashtable _nameTable = new Hashtable();
	


	/**
	 * Used to display the names of the current tag for display
	 */
	public Tag currentTag = null;
	
	/**
	 * Used to set the docs selected for the query
	 */
	public ContentTextPub currentContentText;

	// Usage options for the date filter 'No Restriction...",etc
	public NSArray usageOptions = null;

	// Current usage option to be used in a repeating list for display
	public LookupCode currentUsageOption = null;

	// Current selection of usage option by the user
	public LookupCode selectedUsageOption = null;

	// Contains the date options for the date filter
	public NSArray dateOptions = null;

	// Currently displayed date option
	public LookupCode currentDateOption = null;

	// Selected value for the range option for the date filter
	public LookupCode selectedDateOption = null;

	// Selected value for start range qualifier
	public String selectedStartRangeQualifier = null;

	// Selected value for end range qualifier
	public String selectedEndRangeQualifier = null;

	// Storage area for currently selected start qualifer
	public String currentStartRangeQualifier = null;

	// Storage area for currently selected end range qualifier
	public String currentEndRangeQualifier = null;

	// List of parameters for the float range operation
	public NSArray dateParameters = null;

	// Current start date parameter to be used with the list for display
	public LookupCode currentStartDateParameter = null;

	// Curenet end date parameter to be used with the list for display
	public LookupCode currentEndDateParameter = null;

	// Current selection for start date parameter to be used in a WOPopup
	public LookupCode selectedStartDateParameter = null;

	// Selected end date parameter to be used in a WOPopup
	public LookupCode selectedEndDateParameter = null;

	// Used only when this query is based upon a date filter
	public QueryDateFilter queryDateFilter = null;

	// Used to store the value of the Solid range operator for the filter
	public String startDate = null;
	public String endDate = null;

	// Used to store the value of the Float range operator for the filter
	public String rangeStartValue = null;
	public String rangeEndValue = null;

	// Used to store the value of the older than x days operator for the filter
	public String rangeValue = null;

	// Boolean to see if errors need to be shown
	public boolean dateRestrictionError = false;
	


	// Security tags for the active site or user
	private NSArray _siteSecurityTags = null;

	private NSArray _availableLocales = null;

	//Used to display list of security tags for query
	public NSArray selectedSecurityTags = null;
	
	public Tag testTag = null;

	//Used to display list of locales for query
	public Locale selectedLocale = null;
	
	public Locale testLocale = null;

	private EOProvider providerForTesting = null;

	// Used to show/hide total count after query count has run
	private boolean _showCount = false;

	/**
	 * This is true when the last test validation found an error. See validateQuery.
	 */
	public boolean validQuery = false;
	
	public int testCount;
	
	// Used to display error message close to select box
	public String testErrorMessage = "";
	
	// String to define the error requiring the reference key
	private String _refKeyErrorMessage = "";
	
	
	/**
	 * Constructor
	 * @param context
	 */
	public QueryEdit(WOContext context)
	{
		super(context);
		
		// Option lists are loaded once at construction. A failed fetch leaves the list null for
		// the life of the page.
		setUsageOptions();

		setDateOptions();

		setDateParameters();

	}
	
	/**
	 * Returns the security setting for the page
	 * A false result will display the page with all components
	 * disabled. i.e. : WOHyperlinks. WOImageButtons, WOSubmit and WOCheckboxes
	 * in a disabled state
	 * 
	 * @return
	 * boolean indicating if current user can modify queries
	 */
	public boolean canModify()
	
	{
		
		return CVSecurityProvider.authorize(
			(CVSession)session(),
			_className,
			"canModify");
		
	}

	/**
	 * Returns the name of the current content channel
	 */
	public String contentChannelName()
	
	{

		if (wrapperForQuery != null && wrapperForQuery.queryOwner() != null)
			return wrapperForQuery.queryOwner().name(((CVSession) session()).activeLocale());
		else
			return "";

	}

	public String pageTitle()
	
	{
		
		String result = null;
		// This stays null when there is no owner, or when the owner is none of the site, system or
		// external types.
		if (wrapperForQuery != null && wrapperForQuery.queryOwner() != null)
		{

			if (wrapperForQuery.queryOwner().isSiteType())
				result = ((CVSession) session()).getLocalizedResource("QUERYEDIT_INTERNAL_PAGETITLE_LABEL");
			else
			{
									
				if (wrapperForQuery.queryOwner().isSystemType())
					
					result = ((CVSession) session()).getLocalizedResource("QUERYEDIT_SYSTEM_PAGETITLE_LABEL");
				
				else if (wrapperForQuery.queryOwner().isExternalType())
					
					result = ((CVSession) session()).getLocalizedResource("QUERYLEDIT_EXTERNAL_PAGETITLE_LABEL");
					
			}

		}


		return result;
	}
	
	public boolean showSiteAndDateRestirctions()
	{
		boolean result = true;
		
		// Site and date restrictions stay hidden until a type is chosen, and stay hidden for
		// document-based queries.
		if (this.selectedQueryType == null || isDocumentBased())
	
			result = false;		

		
		return result;
	
	}

	public boolean isTypeDefined()
	{
		return this.selectedQueryType != null;
	}

	/**
	 * List of all query type definitions for the locale
	 * 
	 * @return NSArray of LookupCodes used to secondarily classify a Query
	 */
	public NSArray queryTypeList()
	
	{
		NSArray typesList = null;

		try
		{
			typesList =
				LookupCode.queryTypesForLocale(
					cvSession().defaultEditingContext(),
					((Session) session()).activeLocale());
		}
		catch (CVDatabaseException dbException)
		{
			dbException.appendLogInfo(
				"QueryEdit.queryTypeList(). Lookup code fetch for query type drop menu failed.");
			ExceptionHandler.logException(dbException);
		}

		// This is null when the lookup fails.
		return typesList;

	}

	/**
	 * Error message to display when query has no name string
	 */
	public String noNameMessage()
		
	{
		
		return ((CVSession)session()).getLocalizedResource("QUERYEDIT_NO_NAME_ERROR_MSG");
	
	}
	
	/**
	 * Error message to display when query has no reference key
	 */
	public String noReferenceKeyMessage()
		
	{
		
		// This is empty until validate sets it to the missing-key, duplicate-key or database-error
		// message.
		return _refKeyErrorMessage;
	
	}
	
	/**
	 * Error message displayed when no selections made for query values
	 */
	public String noSelectionsErrorMessage()
	
	{
		
		String errorMessage = null;
		
		if (wrapperForQuery.isTagBased())
			
			errorMessage = ((CVSession)session()).getLocalizedResource("QUERYEDIT_TAG_ERROR_MSG");		
		
		else if (wrapperForQuery.isDocumentOrGeneralQuery())
			
			errorMessage = ((CVSession)session()).getLocalizedResource("QUERYEDIT_DOCUMENT_ERROR_MSG");
					
		// This is null for query types that are neither tag nor document based.
		return errorMessage;
		
	}
	
	/**
	 * Display helper string for query type
	 */
	public String queryTypeName()
	
	{

		String name = null;
		if (this.currentQueryType != null)
			name = this.currentQueryType.name(((CVSession) session()).activeLocale());
		return ((name == null) ? "" : name);
	
	}
	
	/**
	 * Display helper string for query type
	 */
	public String selectedQueryTypeName()
	
	{
		
		String name = null;
		if (this.selectedQueryType != null)
			
			name = this.selectedQueryType.name(((CVSession) session()).activeLocale());
		
		return ((name == null) ? "" : name);
	
	}

	/**
	 * Use this method to pass in a query wrapper object to
	 * be the self contained object for editing
	 */
	public void useQueryWrapper(QueryWrapper queryWrapper)
	
	{
		

		// This entry point keeps the wrapper's current selections instead of reparsing XML.
		// deleteAction uses it to redisplay edits that are not yet saved.
		this.wrapperForQuery = queryWrapper;
		this.selectedQueryType = queryWrapper.queryClassification();
		
		
		if ( wrapperForQuery.isTagBased() )
			this.selectedTags = wrapperForQuery.selectedValuesForQuery();

		dateRestrictionDefaults();

		prepareDisplayGroup();

		if (dataDisplayGroup != null)
			dataDisplayGroup.setObjectArray(wrapperForQuery.selectedValuesForQuery());
	
	}

	/**
	 * Use this method o pass in a query to be the enhanced object for editing
	 * functionality
	 */
	
	public void useQuery( Query queryForEdit, ContentChannel queryOwner )
	
	{

		try
		
		{

			// A fresh wrapper is built on every call. For a new query (null), the usage option
			// defaults to "no restriction". For an existing query, its stored type drives the
			// wrapper.
			wrapperForQuery = new QueryWrapper() ;
			
			if ( queryForEdit != null )
				
				selectedQueryType = queryForEdit.queryType();
		
			
			else
				
				selectedUsageOption=QueryDelegate.noRestrictionCode(cvSession().defaultEditingContext());
			

			wrapperForQuery.useQueryWithOwner(
				((Session)session()).activeLocale(),
				queryForEdit,
				queryOwner,
				this.selectedQueryType);
			
			if ( queryForEdit != null )
			{
				// Selected sites are recovered from the stored query XML, not from a separate
				// relation.
				NSArray   sitesInQuery = SiteQueryFactory.parseQueryForSites(cvSession().defaultEditingContext(), wrapperForQuery.queryXML());				
				wrapperForQuery.setSelectedSites(sitesInQuery);
				
			}
			
			NSArray queryDependencyList = null;
			
			if ( this.wrapperForQuery.isTagBased())
			{	
				// The XML is parsed only when the wrapper has no selections yet and XML exists.
				// Selections already held by the wrapper win over the stored XML.
				if ( (wrapperForQuery.hasSelectedValues() == false) &&
								( wrapperForQuery.queryXML() != null))
				{
					boolean useOrs =false;
					boolean hierarchical = false;
					useOrs = TagQueryFactory.parseQueryForUseOrBoolean(this.cvSession().defaultEditingContext()
																			, wrapperForQuery.queryXML());
									
					hierarchical = TagQueryFactory.parseQueryForUseHierarchical(this.cvSession().defaultEditingContext()
																					, this.wrapperForQuery.queryXML());
	
					// Each pair of flags is set as complements, so exactly one radio choice of
					// each pair is on.
					wrapperForQuery.setMatchAllTopics(!useOrs);
					wrapperForQuery.setMatchAnyTopic(useOrs);
					wrapperForQuery.setUseHierarchical(hierarchical);
					wrapperForQuery.setDoNotUseHierarchical(!hierarchical);				
						
					queryDependencyList = TagQueryFactory.parseQueryForTags(
											this.cvSession().defaultEditingContext()
											, this.wrapperForQuery.queryXML());					

					this.selectedTags = queryDependencyList;
					
					wrapperForQuery.setSelectedValuesForQuery(queryDependencyList);
					
				}
				else
				{					
					queryDependencyList = this.wrapperForQuery.selectedValuesForQuery();					
				}
				
			}
				
			else{
				
				if ( wrapperForQuery.isDocumentBased())				
				{
					
					if ( (wrapperForQuery.hasSelectedValues() == false) &&
						( wrapperForQuery.queryXML() != null))
					{	
						queryDependencyList = DocumentQueryFactory.parseQueryForDocuments(
								cvSession().defaultEditingContext()
								,((CVSession) session()).activeLocale()	
								, this.wrapperForQuery.queryXML());		
						
						wrapperForQuery.setSelectedValuesForQuery(queryDependencyList);					
						
					}
					else
					{
						queryDependencyList = this.wrapperForQuery.selectedValuesForQuery();
					}	
				}
	
			}			
			
			// This runs after useQueryWithOwner so that the wrapper's date filter is already
			// loaded.
			dateRestrictionDefaults();
			
			// The display group is rebuilt only when there are dependencies to show. Otherwise the
			// previous group is kept.
			if ( queryDependencyList != null)
			{
				prepareDisplayGroup();			
				if (dataDisplayGroup != null)
					dataDisplayGroup.setObjectArray(queryDependencyList);							
			}
		}
		catch (Exception e)
		{
			// Failures are logged only. The page still opens with whatever state was set before
			// the exception.
			ExceptionLogWriter.logException(e, "QueryEdit.useQuery()");
		}
	
	}

	/**
	 * List of all sites allowed for the user See: CVSession
	 */
	public NSArray sitesAllowed()
		
		{
		
			// This is fetched once per page. On failure it stays null and is fetched again on the
			// next call.
			if (_sitesAllowed == null)
				try
			{
	
				_sitesAllowed = super.cvSession().allowedSitesForActiveUserFull();
			}
			catch (Throwable exception)
					{
							ExceptionLogWriter.logException(exception, "QueryEdit.sitesAllowed() problem creating the allowed sites for content type" + this.wrapperForQuery.queryOwner(),cvSession().defaultEditingContext());
					}
			
				return _sitesAllowed;
		
	
		}
	
	
	
	
	

	/**
	 * Recreates the state of the date operation values in the UI
	 * from the date filter of the wrapped query, if it has one
	 */
	public void dateRestrictionDefaults()
	
	{
		
		try
		{
			// This copies the stored filter into the UI fields. When the filter has no range key,
			// selectedDateOption keeps its previous value, and the three option checks below use
			// that value.
			queryDateFilter = wrapperForQuery.queryDateFilter();
			
			if ( queryDateFilter != null)
			{

				// usage if no usage, then reflect the default value
				
				if ( queryDateFilter.usageValue() != null)

					selectedUsageOption =  QueryDelegate.usageValueLookupCodeForSystemValue(
							this.cvSession().defaultEditingContext()
							, queryDateFilter.usageValue());
				else
				
					selectedUsageOption = LookupCode.noDateRestrictionCode(this.cvSession().defaultEditingContext());
				
				
					
				
				// date option
				if ( queryDateFilter.rangeKey() != null) 
					
					selectedDateOption = 	QueryDelegate.dateOptionLookupCodeForSystemValue(
												this.cvSession().defaultEditingContext()
												, queryDateFilter.rangeKey());
				
				// older than x days
				if (QueryDelegate.isOlderThanXDaysDateOption(selectedDateOption))
					
					rangeValue = queryDateFilter.rangeValue();
				
				// solid range 
				
				if (QueryDelegate.isSolidRangeDateOption(selectedDateOption))	
					
				{
					
					startDate = queryDateFilter.startDate();								
					endDate = queryDateFilter.endDate();
				}
				
				// float range
				
				if ( QueryDelegate.isFloatRangeDateOption(selectedDateOption))
				{

					rangeStartValue = queryDateFilter.rangeStart();
					selectedStartRangeQualifier = queryDateFilter.rangeStartQual();
					selectedStartDateParameter = QueryDelegate.dateParamLookupCodeForSystemValue(  this.cvSession().defaultEditingContext()
																									, queryDateFilter.rangeStartUnits());					
					rangeEndValue = queryDateFilter.rangeEnd();					
					selectedEndRangeQualifier = queryDateFilter.rangeEndQual();
					 selectedEndDateParameter = QueryDelegate.dateParamLookupCodeForSystemValue( 
																this.cvSession().defaultEditingContext()
																, queryDateFilter.rangeEndUnits());
				}
	
			}
		}
		catch (Throwable exception)
		{
			ExceptionLogWriter.logException(
				exception,
				"QueryEdit.dateRestrictionDefaults(). Unable to set date restriction defautl values for query. ",
				this.cvSession().defaultEditingContext());
		}
	}
		

	/**
	 * Display helper string to determine the owner of a query
	 * @return
	 * String containing the name of the query owner
	 */
	public String queryOwnerName()
	
	{
		
		String name = null;
		
		if ( wrapperForQuery.queryOwner() != null )
			
			name = wrapperForQuery.queryOwner().name(((CVSession)session()).activeLocale());		
		
		return name == null ? "" : name;
		
	}	
	
	/**
	 * Provides the total number of published records for the content channel with the current
	 * locale and site. The value is cached after the first successful fetch.
	 * @return
	 * String Total number of records available for channel
	 */
	public String totalRecordsForChannel()
	
	{
		
		// The count is cached only after a successful fetch. It stays null, and is retried on the
		// next call, when there is no owner or the fetch fails. For example, 42 published records
		// gives "42".
		if (_totalRecordsText == null)
			
			if ( wrapperForQuery != null && wrapperForQuery.queryOwner() != null)
			
			{
				try
				
				{

					NSArray totalRecordsFound=ContentTextPub.publishedContentForOwnerSiteAndContentChannel(cvSession().defaultEditingContext(),   	
																		( (CVSession) session() ).activeLocale() ,
																		wrapperForQuery.queryOwner() ,
																		( (CVSession) session() ).activeSite());
					
					int count=totalRecordsFound.count();
					Integer countDisplay=Integer.valueOf(count);
					_totalRecordsText =countDisplay.toString() ;							
				}
				catch (CVDatabaseException dbException )
				
				{
					dbException.appendLogInfo( "QueryEdit.totalRecordsForChannel() Uanbel to fetch total records for channel.");
					ExceptionLogWriter.logException(dbException, dbException.loggedInfo());		
					
				}
				
				catch (Throwable thrownCondition )
				
				{

					CVDatabaseException exception = new CVDatabaseException(thrownCondition);
					exception.appendLogInfo( "QueryEdit.totalRecordsForChannel() Uanbel to fetch total records for channel.");
					ExceptionLogWriter.logException(exception, exception.loggedInfo());									
				}
			}
		
		return _totalRecordsText;
	
	}

	/**
	 * Action for the save link
	 * @return screen to be displayed after menu
	 */
	public WOComponent saveAction()
	
	{
		
		WOComponent nextPage = null;
		if (validate())		
		
		{
			try
			
				{	
				
				
					// Document-based queries never carry a date restriction. Forcing "no
					// restriction" here makes saveDateRestrictionAction take its reset branch.
					if (isDocumentBased() )
					{
						selectedUsageOption = QueryDelegate.noRestrictionCode(this.cvSession().defaultEditingContext());			
					}
					
					// The tag list on screen is bound to selectedTags, not to the wrapper, so it
					// has to be copied back before saving.
					if ( wrapperForQuery.isTagBased() )
					{
						wrapperForQuery.setSelectedValuesForQuery(selectedTags);
					}
					// The date filter must be attached to the wrapper before doSave, which writes
					// the query.
					saveDateRestrictionAction();
					
					wrapperForQuery.doSave(this.cvSession().defaultEditingContext(),
							((CVSession) session()).activeLocale(), 
							((CVSession) session()).activeSite());					
					
					cvSession().defaultEditingContext().saveChanges();
				
					nextPage = pageWithName("QueryList");
					((QueryList) nextPage).useContentChannel(wrapperForQuery.queryOwner());
					
				} 
			catch (Throwable t)
			{
				
				ExceptionLogWriter.logException(t, "QueryEdit.saveAction(). Query save failed.",cvSession().defaultEditingContext());
				// On any failure the shared editing context is reverted so partial changes are not
				// saved later by other pages. nextPage stays null, so the same page is shown
				// again.
				cvSession().defaultEditingContext().revert();
				
			}
			
		}
		
		return nextPage;
	
	}
	
	/**
	 * Action for the cancel action
	 */
	public WOComponent cancelAction()
	
	{

		// This returns to the list for the same channel without saving.
		WOComponent nextPage = pageWithName("QueryList");
		((QueryList) nextPage).useContentChannel(wrapperForQuery.queryOwner());
		return nextPage;

	}
	

	/**
	 * Invokes all reset for error behaviour
	 */
	private void resetErrors()
	
	{
		
		this.dateRestrictionError = false;
		this.noNameError = false;
		this.noTagsError = false;
		this.noDocsError = false;
		this.noReferenceKeyError = false;
		this.pageError = false;
		this.noQueryTypeError = false;

	}
	
	/**
	 * Validation logic for this page
	 * @return
	 * boolean indicating the success or failure of the validation
	 */
	private boolean validate()
	
	{
		
		// reset all errors 
		
		resetErrors();
		
		// test for name  
		if ( this.wrapperForQuery.queryName() == null || this.wrapperForQuery.queryName().trim().equals(""))

			noNameError = true;

		// test for reference key		
		if ( this.wrapperForQuery.referenceKey() == null || this.wrapperForQuery.referenceKey().trim().equals(""))
		{	
		
			noReferenceKeyError = true;
			_refKeyErrorMessage = ((CVSession)session()).getLocalizedResource("QUERYEDIT_NO_REFERENCEKEY_ERROR_MSG");
	
		}
		else
		{
			try
			{
				// find existing query with the same reference key
				Query existingQuery = null;
			
				existingQuery = Query.queryForRefKey(
										cvSession().defaultEditingContext()
										, ((CVSession)session()).activeSite()
										, this.wrapperForQuery.referenceKey());
				// A reference key counts as a duplicate only if another query on the active site
				// already uses it. No match, or a match that is the query being edited, passes.
				noReferenceKeyError = (existingQuery != null && existingQuery.equals(this.wrapperForQuery.wrappedQuery())==false);
				if (noReferenceKeyError == true)
				{	
					_refKeyErrorMessage = ((CVSession)session()).getLocalizedResource("QUERYEDIT_DUPLICATEREFKEYFOUND_ERROR");
				}
				
			
			}
			catch(CVDatabaseException dbException)
			{
				
				// If the uniqueness lookup fails, the key is treated as invalid, so a save cannot
				// go ahead while the check is unavailable.
				dbException.appendLogInfo("QueryEdit.validate() Unable to fetch Query for reference key: " + this.wrapperForQuery.referenceKey());
				this.noReferenceKeyError = true;
				_refKeyErrorMessage = ((CVSession)session()).getLocalizedResource("QUERYEDIT_VALIDATE_DATABASE_ERROR");
				
			}
			
		}
		
		// A type must be chosen before saving.
		this.noQueryTypeError = selectedQueryType == null;
		
		
		// now test for selections , if Tags were selected
		if ( isTagBased()) 
		{
			// Tag-based queries need at least one selected tag.
			noTagsError = selectedTags==null || selectedTags.count() == 0 ;
		}
		
		// test for documents
		if ( isDocumentBased()
		)
		{	
			// Document-based queries need at least one document in the display group. All other
			// queries go through the date check in the else branch instead. That check fails when
			// no usage option is chosen, or when no date option is chosen and the usage is not "no
			// restriction". For example, no usage option fails, and "no restriction" with no date
			// option passes.
			noDocsError =  (
					dataDisplayGroup == null 
					||  dataDisplayGroup.displayedObjects().count() == 0);
		}
		else  // a usage option is required, and a date option unless no restriction is used
		
			dateRestrictionError = 
								( ( selectedDateOption == null ) && ! QueryDelegate.isNoRestriction(selectedUsageOption) )
								||
								( selectedUsageOption == null );
		
				
		// Any single error blocks the save. pageError controls the page-level message.
		this.pageError = this.dateRestrictionError || this.noNameError || this.noTagsError || this.noDocsError|| noReferenceKeyError || noQueryTypeError;
		
		return  !this.pageError;
	
	}

	/**
	 * Helper method to initialize the display group component
	 */
	private void prepareDisplayGroup()
	
	{
		
		// A new display group replaces the old one on every call. Only document-based queries get
		// a ContentTextPub data source. Other types rely only on setObjectArray.
		this.dataDisplayGroup = new WODisplayGroup();
		EODatabaseDataSource dataSourceForDisplayedObjects = null;
		
		if ( wrapperForQuery.isDocumentBased() )

			dataSourceForDisplayedObjects = new EODatabaseDataSource( cvSession().defaultEditingContext(), ContentTextPub.eoEntityName());
		
		if ( dataSourceForDisplayedObjects != null)
			
			dataDisplayGroup.setDataSource(dataSourceForDisplayedObjects);	
	
	}
		
	/**
	 * Navigational action to show ContentFind page
	 * @return
	 * WOComponent ContentFind
	 */
	public WOComponent addDocsAction()
	
	{

		
		ContentFind nextPage = (ContentFind) pageWithName("ContentFind");
		nextPage.useWrapper(wrapperForQuery);
		

		return nextPage;

	}
	
	/**
	 * Action for deleting document selections
	 * 
	 * @return
	 *         a new QueryEdit page for the same wrapper
	 */
	
	
	public WOComponent deleteAction()
	
	{
		
				QueryEdit nextPage = null;
				
				if ( wrapperForQuery.isDocumentBased() )
				{
					// Only document selections can be removed here. A new page is built from the
					// same wrapper so the list reloads without the removed document.
					wrapperForQuery.removeSelectedValueForQuery(currentContentText);
					
				}
						
				nextPage = (QueryEdit) pageWithName("QueryEdit");
				nextPage.useQueryWrapper(wrapperForQuery);

				return nextPage;

	}
	
	/**
	 * Helper accessor. Using with WOConditionals in .wo files
	 * @return boolean indicating if the query is document based
	 */
	public boolean isDocumentBased()
	
	{
		
		boolean result = false;
		
		// This returns false until a query type is set, so page checks stay off before
		// classification.
		if ( this.wrapperForQuery.queryClassification() != null)	
		
			result = this.wrapperForQuery.isDocumentBased();
	
		else
		
			result = false;
		
		return result;
	
	}
	
	/**
	 * Helper accessor. Using with WOConditionals in .wo files
	 * @return boolean indicating if the query is tag based
	 */
	public boolean isTagBased()
	
	{
		boolean result = false;
		
		// This returns false until a query type is set, so tag checks stay off before
		// classification.
		if ( this.wrapperForQuery.queryClassification() != null)	
			
			result = this.wrapperForQuery.isTagBased();
	
		else
		
			result = false;
		
		return result;
	
	}
	
		
	/**
	 * Applies the selected query type to the query wrapper
	 * @return
	 * calling page
	 */
	public WOComponent changeQueryType()

	{
		this.pageError = false;
		this.noQueryTypeError = false;

		
		if (selectedQueryType != null)
			
		{	
			// The classification is set before updateQueryModel so the model is rebuilt for the
			// new type. Returning null redisplays this page.
			wrapperForQuery.setQueryClassification(selectedQueryType);
			wrapperForQuery.updateQueryModel();
			resetErrors();
		}	
		else
		
		{
			this.pageError = true;
			this.noQueryTypeError = true;	
		}
		
		return null;
		
	}
	
	
	
	public NSArray availableDocs()
	
	{
		
		// This is cached after the first successful fetch. On failure it stays null and is
		// retried.
		if (this._documentList == null)
				
				try
				
				{
				// Documents come from every site in the active site's family, and duplicates are
				// removed before caching.
				NSArray docs = ContentTextPub.publishedContent(
													cvSession().defaultEditingContext(), 
													( (CVSession) session() ).activeLocale() ,
													this.wrapperForQuery.queryOwner(),
													( (CVSession) session() ).activeSite().allSitesInFamily());
				this._documentList = AbstractEO.uniqueEOsFromList(docs);
				docs = null;
			}
			catch (Throwable exception)
			{
				ExceptionLogWriter.logException(
					exception,
					"QueryEdit.availbaleDocs() unable to fetch all documents for content channel: " + this.wrapperForQuery.queryOwner());
			}


		return _documentList;

	}
		

	public WOComponent processForm( String actionChoice )
	{
		WOComponent nextPage = null;
		
		if ( actionChoice != null )
		{
			// Action names are matched after trimming and ignoring case. A null or unknown action
			// returns null, which keeps the current page.
			if (actionChoice.trim().toUpperCase().equals("SAVEACTION"))
			{				
				nextPage = this.saveAction();
			}
			else if (actionChoice.trim().toUpperCase().equals("ADDDOCSACTION"))
			{				
				nextPage = this.addDocsAction();
			}	
			else if (actionChoice.trim().toUpperCase().equals("SHOWTESTRESULTS"))
			{				
				nextPage = this.showTestResults();
			}
			else if (actionChoice.trim().toUpperCase().equals("CHANGEQUERYTYPE"))
			{				
				nextPage = this.changeQueryType();
			}
			else if (actionChoice.trim().toUpperCase().equals("SHOWQUERYTESTCOUNT"))
			{				
				nextPage = this.showQueryTestCount();
			}			
			else if (actionChoice.trim().toUpperCase().equals("CANCELACTION"))
			{				
				nextPage = this.cancelAction();
			}
		}
		
		return nextPage;
	}	

	/**
	 * Obtains from the Db all possible usage options for query
	 */
	private void setUsageOptions()
		
	{
		try
		{
			usageOptions = LookupCode.queryUsageOptions(cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale());
		}
		catch (CVDatabaseException dbException)
		{
			dbException.appendLogInfo("QueryEdit.setUsageOptions(). Failed to fetch the query usage options with values:\nSession:\n");

			dbException.appendLogInfo(session().toString());
			ExceptionHandler.logException(dbException);
		}


	}

	/**
	 * Usage option display name
	 * @return
	 * display string corrsponding to a LookupCode attribute "name"
	 */
	public String usageOptionDisplayString()
	
	{
		
		// This caches the localized name per lookup code, so it is resolved only once for each row
		// of the repetition.
		String displayText = (String) _nameTable.get(currentUsageOption);

		if (displayText == null && currentUsageOption != null)
		{
			displayText = currentUsageOption.name(((CVSession) session()).activeLocale());
			_nameTable.put(currentUsageOption, displayText);
		}

		return displayText;
	
	}
	
	/**
	 * Obtains from the Db all possible date filter options for query
	 */
	private void setDateOptions()
	
	{
		
		try
		
		{
			dateOptions =LookupCode.queryDateOptions(cvSession().defaultEditingContext(),((CVSession)session()).activeLocale());
		}
		catch (CVDatabaseException dbException )
		
		{
			dbException.appendLogInfo("QueryEdit.setDateOptions(). Failed to fetch the query date options with values:\nSession:\n");
			dbException.appendLogInfo(session().toString());
			ExceptionHandler.logException(dbException);
		}
	
	}
	
	/**
	 * Date filter option display name
	 * @return
	 * display string corrsponding to a LookupCode attribute "name"
	 */
	public String dateOptionDisplayString()
	
	{
		
		String displayText = (String) _nameTable.get(currentDateOption);

		if (displayText == null && currentDateOption != null )
		{
			displayText = currentDateOption.name(((CVSession) session()).activeLocale());
			_nameTable.put(currentDateOption, displayText);
		}

		return displayText;
	
	}
	
	/**
	 * Obtains from the Db the set of date parameter for range choices
	 */
	public void setDateParameters()
		
	{
		
		try
		
		{
			dateParameters =LookupCode.dateParameters(cvSession().defaultEditingContext(),	((CVSession)session()).activeLocale());
		}
		catch (CVDatabaseException dbException )
		
		{
			
			dbException.appendLogInfo("QueryEdit.setDateParameters(). Failed to fetch the query date parameters.\nCurrent values:\nSession:\n");			
			dbException.appendLogInfo(session().toString());
			ExceptionHandler.logException(dbException);
		}
	
	}

	/**
	 * Start date parameter display name
	 * @return
	 * display string corrsponding to a LookupCode for date parameters
	 */

	public String startDateParameterDisplayString()

	{
	
		return currentStartDateParameter.name(((CVSession) session()).activeLocale());
	
	}

	/**
	 * END date parameter display name
	 * @return
	 * display string corrsponding to a LookupCode for date parameters
	 */

	public String endDateParameterDisplayString()
		
	{
			
		return currentEndDateParameter.name(((CVSession)session()).activeLocale());
			
	}
		
	/**
	 * NSArray list for the operation within the general float range used by the date filter
	 * @return NSArray of Strings
	 */

	public NSArray rangeQualifierOptions()
	
	{
		
		// This builds a new two-element array on each call: plus first, then minus.
		String[] qualifiers = { QueryDateRestrictions.qualifierPlusKey(), QueryDateRestrictions.qualifierMinusKey()};

		return new NSArray(qualifiers);

	}

	/**
	 * For use with WORadioButton to determine currently selected usage method
	 * @return
	 * boolean indicating if this row's value is selected
	 */
	public boolean usageOptionSelected()
	
	{
		// Compared by reference, so a row matches only if it is the same LookupCode instance as
		// the selection.
		return this.currentUsageOption == this.selectedUsageOption;
	}
	
	/**
	 * for use with WORadioButton
	 * @param if true sets the current selection value of the UI to match the value in the WORepetition
	 */

	public void setUsageOptionSelected(boolean showSelected)
	
	{
		
		if (showSelected)

			this.selectedUsageOption = this.currentUsageOption;
	
	}

	/**
	 * for use with WORadioButton to reflect the value in the Db to drive the UI
	 */
	
	public boolean dateOptionSelected()
	
	{
		
		// test the fetched CurrentDateOption has same value as one in UI
		return this.currentDateOption == this.selectedDateOption;
	
	}
	
	/**
	 * for use with WORadioButton
	 * @param if true sets the current selection value of the UI to match the value in the WORepetition
	 */

	public void setDateOptionSelected(boolean showSelected)
		
	{
			
		if (showSelected)
		
			selectedDateOption = currentDateOption;
		
	}

	/**
	 * Show hide logic for range value supporting the date filter
	 */
	

	public boolean showRangeValue()
	
	{
		return QueryDelegate.showRangeValue(currentDateOption);
	}


	/**
	 * Show hide logic for range start supporting the date filter
	 */
	

	public boolean showRangeStart()
	
	{
		return QueryDelegate.showRangeStart(currentDateOption);
	}

	/**
	 * Show hide logic for range end supporting the date filter
	 */
	
	public boolean showRangeEnd()
	
	{
			
		return QueryDelegate.showRangeEnd(currentDateOption);
			
	}

	/**
	 * Show hide logic for range date queries supporting the date filter
	 */

	public boolean showStartDate()
	
	{
		
		return QueryDelegate.showStartDate(currentDateOption);
		
	}

	/**
	 * Show hide logic for range date queries supporting the date filter
	 */

	public boolean showEndDate()
	
	{
		
		return QueryDelegate.showEndDate(currentDateOption);
	
	}

	
	public String dateRangeLabel()
	
	{
		
		String result = "";
		
		// This returns a resource key, not localized text. It depends on whether the owning
		// channel is an event channel.
		if ( ! wrapperForQuery.queryOwner().channelIsEvent())
			
			result = "SITE_WIDE_PUBLISHED_DATE_RANGE";			
				
		else
			
			result = "SITE_WIDE_EVENT_DATE_RANGE";
	
		
		return result;
			
	}

	/**
	 * Action to save the date range restriction to a QueryWrapper
	 *
	 */
	public void saveDateRestrictionAction()

	{

		// A restricted usage reuses the filter loaded by dateRestrictionDefaults when there is
		// one. Solid ranges are "fixed" and every other option is "variable". Only the fields that
		// belong to the selected date option are written. The rangeKey line needs
		// selectedDateOption to be set, which validate requires whenever the usage is not "no
		// restriction".
		if (QueryDelegate.isNoRestriction(selectedUsageOption) == false)
		{

			if (queryDateFilter == null)

				queryDateFilter = new QueryDateFilter();

			if( wrapperForQuery.queryOwner().channelIsEvent())			
				
				queryDateFilter.setEventQuery(AbstractEO.yes());
		

			if (QueryDelegate.isSolidRangeDateOption(selectedDateOption))
					
				queryDateFilter.setFilterType("fixed");
			
			else
			
				queryDateFilter.setFilterType("variable");
			
			queryDateFilter.setUsageValue(selectedUsageOption.systemValue());
		

			
				if (QueryDelegate.isSolidRangeDateOption(selectedDateOption) )
		
				{
					queryDateFilter.setStartDate(startDate);
					queryDateFilter.setEndDate(endDate);
					// Solid range dates are plain strings, so the active locale's date format is
					// stored with them so they can be read back later.
					queryDateFilter.setDateFormat(((CVSession) session()).activeLocale().dateFormat());
				}			 
		
				queryDateFilter.setRangeKey(selectedDateOption.systemValue());
		
				if (QueryDelegate.isOlderThanXDaysDateOption(selectedDateOption))
					
					queryDateFilter.setRangeValue(rangeValue);

				if (QueryDelegate.isFloatRangeDateOption(selectedDateOption))
							
				{
								
					queryDateFilter.setRangeStart(rangeStartValue);					
					queryDateFilter.setRangeStartQual(selectedStartRangeQualifier);											
					queryDateFilter.setRangeStartUnits(selectedStartDateParameter.systemValue());
					queryDateFilter.setRangeEnd(rangeEndValue);									
					queryDateFilter.setRangeEndQual(selectedEndRangeQualifier);											
					queryDateFilter.setRangeEndUnits(selectedEndDateParameter.systemValue());
		
				}
				
			

		}
		else
		{		

			// With no restriction the existing filter is cleared rather than dropped. The wrapper
			// always receives a non-null filter.
			if (queryDateFilter != null)

				queryDateFilter.resetFilter();

			else
			
				queryDateFilter = new QueryDateFilter();
		
		}

		wrapperForQuery.setQueryDateFilter(queryDateFilter);
		
	
	}

		
	/**
	 * Used to show list of checkboxes for necessary security tags
	 * @return
	 * NSArray of tags used to determine visibility of documents
	 */
	
	public NSArray siteSecurityTags()
		
	{
			
		// This is cached after the first successful fetch. On failure it stays null and is
		// retried.
		if ( _siteSecurityTags == null )
				
			try
				
			{
							
				// Superusers, admins and support staff see the site's parent security tags. Other
				// users see only the role tags of their own account.
				if ( ((CVSession)session()).isSuperUserOrAdminOrSupport())
					
					_siteSecurityTags = 
						Tag.parentSecurityTagsForSite(
							this.cvSession().defaultEditingContext()
							, ((CVSession) session()).activeLocale(),  ((CVSession) session()).activeSite());
				else 
					
					_siteSecurityTags = Tag.fetchRoleTagsForUser(
							this.cvSession().defaultEditingContext()
							,((CVSession)session()).activeUser()
							,((CVSession)session()).activeLocale());
				
			}
			catch ( Throwable e )
			
			{
					ExceptionLogWriter.logException(e, "QueryEdit.siteSecurityTags()");
			}				
		
		return _siteSecurityTags;
	}
		
	
	/**
	 * Used in segmentation section to display display name for security tag
	 * @return
	 * String tag name
	 */
	
	public String groupName()
	
	{
						
		// Tag names are cached in the same table as lookup code names, keyed by object.
		String tagName = (String) _nameTable.get(testTag);
		if (tagName == null)
		{
			
			
			try
			
				{
				tagName = testTag.displayName(((CVSession) session()).activeLocale());
				_nameTable.put(testTag, tagName);
			}
			catch (Throwable exception)			
			{
				ExceptionLogWriter.logException(
					exception,
					"QueryEdit.groupName() problem fetching the tag name for tag : "+ testTag+" in locale:" + ((CVSession)session()).activeLocale());
			}
		}
		
		return tagName;
	
	}
	
	/**
	 * Locales available for the active site
	 * @return
	 * NSArray of locales
	 */
	
	public NSArray availableLocales()
		
	{
			
		// This is cached after the first successful fetch. On failure it stays null and is
		// retried.
		if ( this._availableLocales == null )
								
			try
				
			{											
					_availableLocales = ((CVSession)session()).activeSite().availableLocales();
				
			}
			catch ( Throwable exception )			
			{
					ExceptionLogWriter.logException(
						exception,
						"QueryEdit.availableLocales()");
			}				
		
		return this._availableLocales;
		
	}	
	
	/**
	 * Runs the current query for the selected locale and security tags
	 * @return
	 * NSArray of content found, or null on failure
	 */

	private NSArray testResultArray()
	
	{
		
		NSArray contentTextList=null;
		
		try
		
		{		
			// One provider is created lazily and reused for every test run on this page.
			if (providerForTesting == null)
				
					providerForTesting = new EOProvider();

			NSArray categoryTags = null;
			
			// The test runs the query as currently edited. Tags and date restriction are pushed
			// into the wrapper and the XML is regenerated, all without saving.
			if ( wrapperForQuery.isTagBased() )			
				wrapperForQuery.setSelectedValuesForQuery(selectedTags);
							
			this.saveDateRestrictionAction();
			String queryXML = wrapperForQuery.regenerateQueryXML();		

			contentTextList = providerForTesting.contentForQueryXML(
									this.cvSession().defaultEditingContext()
									, selectedLocale
									, null
									, wrapperForQuery.queryOwner()
									, ((CVSession) session()).activeUser()
									, categoryTags
									, 0
									, queryXML
									, this.selectedSecurityTags);
			

		}
		catch (Throwable e)
		
		{
			// On failure this returns null, which callers treat as no results.
			ExceptionLogWriter.logException(e, "QueryEdit.showTestResults()");
		}

		return contentTextList;
		
	}
	
	/**
	 * validQuery ends true exactly when a locale, tag or date restriction error was found, and the
	 * method returns its negation. testErrorMessage holds a resource key, not display text.
	 */
	public boolean validateQuery()
	
	{
		
		validQuery = false;
		boolean localeError = false;
		boolean tagError = false;
		
		// for no value test
		if (this.selectedLocale == null)
	
		{	
			
			localeError = true;
			this.testErrorMessage = "QUERYEDIT_TESTERROR_LABEL";
		
		}
		else if ( this.isTagBased())
		
		{
								
			this.noTagsError = this.selectedTags==null || this.selectedTags.count() <= 0 ;
			tagError = this.noTagsError;
			if (tagError)
				
			{
				this.testErrorMessage = "QUERYEDIT_SELECT_TAG_LABEL";				
			}			
		}
		
		// a usage option is required, and a date option unless no restriction is used
		if ( ! isDocumentBased() )
			this.dateRestrictionError =
								( ( selectedDateOption == null ) && ! QueryDelegate.isNoRestriction(selectedUsageOption) )
								||
								( selectedUsageOption == null );
		
		validQuery = (localeError || tagError || this.dateRestrictionError);
					
		return !validQuery;
		
	}

	/**
	 * Test for validation errors, then runs the test query
	 * and stores the number of results found
	 */
	public WOComponent showQueryTestCount()
	
	{

		
		resetErrors();

		if (validateQuery())
		
		{
			int result;
			if ( this.testResultArray() != null)		
			
				result = this.testResultArray().count();
			
			else 			
			
				result = 0;
			
			// Setting this makes the count visible after the first successful validation. It is
			// never cleared here.
			_showCount = true;
			this.testCount = result;
			
		}
		
		return null;
		
	}

	public boolean showCount()
	
	{
		
		return this._showCount;
		
	}

	/**
	 * Test for validation errors
	 * Invoke the detailed preview when all the detailed query information is known
	 * @return
	 * QueryTestResults
	 */

	public WOComponent showTestResults()
	
	{

		resetErrors();
		// If validation fails this returns null, so the page redisplays with testErrorMessage set.
		if (validateQuery())

		{
			
			QueryTestResults nextPage = (QueryTestResults)pageWithName("QueryTestResults");
			nextPage.useQueryTestResults(testResultArray(), wrapperForQuery);
			

			return nextPage;
		
		}
		return null;

	}
	

}
