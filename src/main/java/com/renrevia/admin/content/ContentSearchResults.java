package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.database.Order;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.SortFieldHolder;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.BulkUpdateDocDetail;
import com.renrevia.model.Content;
import com.renrevia.model.ContentBatchDocument;
import com.renrevia.model.ContentBatchRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentLog;
import com.renrevia.model.ContentMetrics;
import com.renrevia.model.ContentText;
import com.renrevia.model.IContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.delegate.ContentSortDelegate;
import com.renrevia.model.utilities.logs.audit.ContentRelatedActivityLog;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.batchjobs.BulkUpdateAction;
import com.renrevia.services.download.MSExcelFileDownload;
import com.renrevia.services.spreadsheet.SpreadSheetDetails;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The public fields aContentText, aLookupCode, aTypeCode and localeItem each hold one item at a
 * time. Methods such as checkOutImage, disableCheckBox, getWorkflowStepName and isPublished read
 * aContentText instead of taking an argument, so it must be set to the row being evaluated before
 * they are called. The selections (_selectedObjects, _aliasSelectedObjects) and the loaded list
 * (_latestResultsArray) belong to each page instance.
 */
public class ContentSearchResults extends AdminHoverListPage implements IWrappedBasePage, INavigationForm {
    private static Logger logger = Logger.getLogger(ContentSearchResults.class);

	/**
	 * Starts from the active site's locales and the active locale, then lets session values
	 * override them. A locale stored by changeLocale under CHANGE_LOCALE_KEY and the filter stored
	 * by applyDocumentFilter under LAST_FILTER_APPLIED are read back, so a fresh page keeps the
	 * user's last choices.
	 */
	public ContentSearchResults(WOContext context) {
	    super(context);
	    locales = super.activeSite().availableLocales();
	    selectedLocale = super.activeLocale();
	    if(super.cvSession().objectForKey(CHANGE_LOCALE_KEY) != null){
	        selectedLocale = (Locale)super.cvSession().objectForKey(CHANGE_LOCALE_KEY);
	    }
	    if(super.cvSession().objectForKey(LAST_FILTER_APPLIED) != null){
            selectedDocFilter = (Integer)super.cvSession().objectForKey(LAST_FILTER_APPLIED);
        }
	    // Each new instance resets this bulk-update session flag to false, whatever an earlier
	    // page left there.
	    session().setObjectForKey(false, "com.renrevia.admin.content.bulkupdate_initiated");
	}
	
	/**
	 * Returns the inherited index plus one; goToIndex applies the same plus-one offset when a
	 * batch index is submitted.
	 */
	public int adjustedIndex(){
	    return index + 1;
	}
	
	/**
	 * Chooses the list icon for the current row. It is usercheckout.gif when aContentText is
	 * checked out by the active user, and checkout.gif in every other case, including rows that
	 * are not checked out at all.
	 */
	public String checkOutImageToUse(){
	    String imageToUse = "checkout.gif";
	    if(aContentText.checkedOutById() != null && aContentText.checkedOutById().equals(super.activeUser().guid())){
	        imageToUse = "usercheckout.gif";
	    }
        return imageToUse;
	}
	
	/**
	 * Picks the master (md_) or translation (td_) lock icon for aContentText. A key variant is
	 * returned only when the active user holds the checkout. For example, a translation checked
	 * out by someone else keeps td_lock.gif and a master one keeps md_lock.gif. Callers reach this
	 * only after contentIsCheckedOut returned true.
	 */
	public String checkOutImage(boolean isBaseLocale){
	    String imageToUse = isBaseLocale ? "md_lock.gif" : "td_lock.gif";
	    if(aContentText.checkedOutById() != null){
	        if(aContentText.checkedOutById().equals(super.activeUser().guid()))
	        {
	            imageToUse = isBaseLocale ? "md_lock_key.gif" : "td_lock_key.gif";
	        } else {
	            if(isBaseLocale){
                    imageToUse = "md_lock.gif";
                }
	        }
	    }
	    return imageToUse;
	}
	
	/**
	 * Returns true if the actual checkbox should be disabled for document selection.
	 * @return boolean
	 */
	public boolean disableCheckBox(){
		// The row is disabled in three cases: it is checked out in a channel that allows checkout,
		// the batch has status E, or an unprocessed bulk-update detail exists for it. In batch
		// mode outside the read-only batch view, a row already in a batch is disabled too. If that
		// batch lookup throws, the error is logged and the row stays enabled.
		boolean result = contentIsCheckedOut() || batchWasExported() || contentIsPartOfBulkUpdate(aContentText);
		if(!result && contentBatchMode() && !batchView()){
    	    try {
    	        result = ContentBatchDocument.documentAlreadyInABatch(super.defaultEditingContext(), aContentText, batch);
            } catch (Exception e) {
                logger.error(e, e);
            }
    	}
    	return result;
	}
	
	/**
	 * This method will return true if the content can be selected for addition to the set of
	 * documents to be processed in a bulk update, false otherwise.
	 * @param aContentText the content text to be evaluated
	 * @return true if canBeSelected
	 * @see	#disableCheckBox()
	 */
	public boolean canBeSelected(ContentText aContentText)
	{
		// Applies the same rules as disableCheckBox, negated, but to the argument. The parameter
		// shadows the aContentText field, which lets selectAllForEveryBatch test every object in
		// the display group rather than only the current row.
		boolean result = (contentWrapper.channelAllowsCheckedOut() && aContentText != null &&
			aContentText.isCheckedOut()) || 
			batchWasExported() || contentIsPartOfBulkUpdate(aContentText);
		if(!result && contentBatchMode() && !batchView()){
    	    try {
    	        result = ContentBatchDocument.documentAlreadyInABatch(super.defaultEditingContext(), aContentText, batch);
            } catch (Exception e) {
                logger.error(e, e);
            }
    	}
		return(!result);
	}
	
	
	/**
	 * Returns true if this content is part of a bulk update, false otherwise.
	 * @param contentText the content text to evaluate.
	 * @return boolean
	 */
	private boolean contentIsPartOfBulkUpdate(ContentText contentText) {
		// Looks up bulk-update details that are not yet processed, by the text's guid, so a
		// document already queued for a bulk update cannot be picked for another.
		return(BulkUpdateDocDetail.existingUnprocessedBulkUpdateDocDetailForContentText(
			super.defaultEditingContext(), contentText.guid()));
	}
	
	/**
	 * returns true if content is checked out and the selected channel allows for checkout.
	 * @return true if still checkedOut
	 */
	public boolean contentIsCheckedOut() 
	{
		// True only when all three hold: the channel allows checkout, aContentText is non-null,
		// and it is checked out. The null check comes before isCheckedOut, so a missing row yields
		// false instead of failing.
		boolean allowsCheckouts = contentWrapper.channelAllowsCheckedOut();
		boolean isContentTextNull = aContentText != null;
		return allowsCheckouts && isContentTextNull && aContentText.isCheckedOut();
	}
    
    private static final String _className = "ContentSearchResults";
    /**
     * The result list behind the display group. latestResults fills it only while it is null;
     * orderArray, fetchAndSortResults, checkArrayForRelatedContent and the qualifier fetches
     * replace it.
     */
    private NSArray _latestResultsArray = null;
    /**
     * Cached section heading. It is set back to null whenever the alias or related-content filters
     * change the list, so the next sectionTitle call recounts.
     */
    private String _sectionTitle = null;
    public ContentWrapper contentWrapper = null;
    public Object aLookupCode;
    /**
     * Shared cache of localized display names, keyed by the sort code or sort type code object;
     * used by searchSortDisplay and searchSortTypeDisplay.
     */
    private Hashtable _nameTable = new Hashtable();
    /**
     * The offered sort choices, built once by searchSortCodeList. After that call it holds
     * SortFieldHolder entries, which setSortCodeHolder searches by id.
     */
    private NSArray _codes = null;
    private NSArray _typeCodes = null;
    public LookupCode aTypeCode = null;
    /**
     * The current sort choice, either a LookupCode (from the session or the wrapper) or a
     * SortFieldHolder. Many methods branch on which of the two it is.
     */
    public Object selectedSortCode = null;
    /**
     * The chosen sort direction. In getKeyForSortType only a systemValue of ASCENDING gives
     * ascending order; anything else, including null, sorts descending.
     */
    public LookupCode selectedSortTypeCode = null;
    /**
     * Set when the page lists related content. It changes the behaviour of cancelAction,
     * canDeleteContent, showListCheckBox and orderArray's filtering.
     */
    public boolean relatedContent = false;
    public boolean showAddRelatedContent = false;
    public ContentChannel selectedChannel = null;
    public boolean channelIsEvent = false;
    public boolean selectionError = false;

	/**
	 * Only a SortFieldHolder changes the selection, by selecting the offered holder with the same
	 * id. A null argument or a LookupCode leaves selectedSortCode as it was.
	 */
	public void setSortFieldHolder(Object obj) {
		if (obj == null) {
			return;
		} else {
			if (obj instanceof LookupCode) {
				LookupCode code = (LookupCode)obj;
			} else if(obj instanceof SortFieldHolder){
				setSortCodeHolder(((SortFieldHolder)obj).getId());
			}
		}
	}
    
    public void setSelectedChannel(ContentChannel selectedChannel) {
        this.selectedChannel = selectedChannel;
    }

    /**
     * Documents ticked for bulk actions, batch membership, related-content changes and export.
     * setItemChecked keeps each ContentText in it at most once.
     */
    private NSMutableArray _selectedObjects = new NSMutableArray();
    /**
     * Single-item selection for alias and subscription choices. setAliasItemChecked clears it
     * before adding, so it never holds more than one text.
     */
    private NSMutableArray _aliasSelectedObjects = new NSMutableArray();
    public ContentText aContentText;
    public NSArray contentChannelWorkflowSteps = new NSArray();
    /**
     * Maps a workflow step guid to that step's name in the active locale. useWrapper fills it and
     * getWorkflowStepName reads it.
     */
    public NSMutableDictionary workflowDictionary = new NSMutableDictionary();
    /**
     * Direction toggle used by reverseSortTypeCodeOrder. It becomes 0 after DESCENDING is picked
     * and 1 after ASCENDING. The starting value 1 makes the first toggle pick DESCENDING.
     * fetchObjectsWithQualifierNonCodes reads it for status ordering.
     */
    public int sortSortClass = 1;
    /**
     * Status of the row last passed through getContentTextStatus; getCSSClass refreshes it before
     * reading it.
     */
    private IContentText.Status currentContentTextStatus = null;
    public boolean aliasError = false;
    
    public NSArray locales = null;
    public Locale localeItem = null;
    public Locale selectedLocale = null;
    /**
     * Session key holding the display locale chosen in changeLocale; the constructor reads it.
     */
    public static final String CHANGE_LOCALE_KEY = "CONTENT_DISPLAY_LOCALE";
    /**
     * Session key holding the document filter last applied by applyDocumentFilter; the constructor
     * reads it back into selectedDocFilter.
     */
    public static final String LAST_FILTER_APPLIED = "LAST_FILTER_APPLIED";
    /**
     * This field is static, so one value is shared by every page instance, and fetchLimit()
     * overwrites it from the configuration on each call.
     */
    public static int fetchLimit = 200;
    /**
     * The filter currently applied: one of the FILTER_TYPE values, or a workflow-step code from
     * 100 or 200 upward. fetchAndSortResults and fetchObjectsWithQualifierNonCodes branch on it.
     */
    public Integer selectedDocFilter = new Integer(0);
    /**
     * The filter value being labelled by docFilterName, one menu entry at a time. It is kept apart
     * from selectedDocFilter so labelling never changes the applied filter.
     */
    public Integer docFilterType = new Integer(0);
    /**
     * Document filter codes. filterDocuments offers them in its own order, docFilterName labels
     * them, and fetchAndSortResults maps each one to a query builder.
     */
    public static final int FILTER_TYPE_DOCUMENTS_I_LAST_MODIFIED = 0;
    public static final int FILTER_TYPE_DOCUMENTS_NEEDING_APPROVAL = 1;
    public static final int FILTER_TYPE_DOCUMENTS_NEEDING_TRANSLATION = 2;
    public static final int FILTER_TYPE_MY_DOCUMENTS = 3;
    public static final int FILTER_TYPE_MY_PUBLISHED_DOCUMENTS = 4;
    public static final int FILTER_TYPE_MY_UNPUBLISHED_DOCUMENTS = 5;
    public static final int FILTER_TYPE_MY_DOCUMENTS_IN_WORKFLOW = 6;
    public static final int FILTER_TYPE_ALL_DOCUMENTS = 7;
    public static final int FILTER_TYPE_ALL_PUBLISHED_DOCUMENTS = 8;
    public static final int FILTER_TYPE_ALL_UNPUBLISHED_DOCUMENTS = 9;
    public static final int FILTER_TYPE_ALL_DOCUMENTS_IN_WORKFLOW = 10;
    public static final int FILTER_TYPE_MY_PENDING_DOCUMENTS = 11;
    public static final int FILTER_TYPE_ALL_PENDING_DOCUMENTS = 12;
    public static final int FILTER_TYPE_MY_EXPIRED_DOCUMENTS = 13;
    public static final int FILTER_TYPE_ALL_EXPIRED_DOCUMENTS = 14;
    public static final int FILTER_TYPE_MY_MASTER_DOCUMENTS = 15;
    public static final int FILTER_TYPE_ALL_MASTER_DOCUMENTS = 16;
    public static final int FILTER_TYPE_MY_TRANSLATED_DOCUMENTS = 17;
    public static final int FILTER_TYPE_ALL_TRANSLATED_DOCUMENTS = 18;
    
    /**
     * A per-step filter code is one of these bases plus the step's position in workflowSteps().
     * With three steps, 100 to 102 list all documents in each step and 200 to 202 only the user's.
     * The 200 range must be tested first, because 200 and up also pass a test for 100 and up.
     */
    public static final int STARTING_INDEX_FOR_WORKFLOW_STEPS = 100;
    public static final int STARTING_INDEX_FOR_MY_WORKFLOW_STEPS = 200;
    public BulkUpdateAction action = null;
    public BulkUpdateAction selectedAction = null;
    private static final String CONTENTTEXT_ENTITY = "ContentText";
    private static final String CONTENTTEXTPUB_ENTITY = "ContentTextPub";
    private static final String CONTENTLOCALEREQUEST_ENTITY = "ContentLocaleRequest";
    /**
     * Lazy cache for canTranslate; null means it has not been computed yet.
     */
    private Boolean _canTranslate = null;
    /**
     * True only while reorderArray runs, so that orderArray refetches from the database before it
     * sorts.
     */
    private boolean reorderArray = false;
    private NSMutableArray _myUnpublishedDocs = null;
    private NSMutableArray _unpublishedDocs = null;
    /**
     * Name of the configuration parameter that fetchLimit reads.
     */
    private static final String CONTENTSEARCHRESULTS_MAX = "CONTENTSEARCHRESULTS_MAX";
    
    private WOComponent retPage = null;
    private WorkflowStep aWorkflowStep = null;
    private NSArray _workflowSteps = null;
    private WOComponent subscriptionReturnPage = null;
    private WOComponent _returnToUserProfile = null;
    /**
     * When true the page works on a content batch. This changes the routing in cancelAction, hides
     * the locale and filter choosers, and makes fetchAndSortResults skip its database query.
     */
    private boolean contentBatchMode = false;
    private boolean batchView = false;
	/**
	 * The batch being worked on in batch mode. addToBatch, removeFromBatch, the batch status
	 * checks and the in-batch test for checkboxes use it.
	 */
	private ContentBatchRequest batch = null;
    /**
     * Result of the background spreadsheet export, set by ReturnPageFlow; a non-null value means a
     * download is ready.
     */
    private SpreadSheetDetails spreadSheetDetails;
    private boolean spreadSheetExportError;
	
	/**
	 * Returns true if the active user may add content to the current channel.
	 * @return boolean
	 */
	public boolean canAddContent() {
		boolean result = false;
		try {
			// Site-wide admin roles may always add content; everyone else needs the channel's
			// modify permission. A failure in either check is logged and gives false.
			if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
				result = true;
			} else {
				ContentChannel type = contentWrapper.schemaOwner();
				if (type != null) {
					result = type.userCanModify(super.activeUser());
				}
			}
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "ContentSearchResults.canAddContent()");
		}
		return result;
	}
	
	/**
	 * A bulk action needs at least one ticked document.
	 */
	private boolean validateSelection() 
	{
		return (_selectedObjects != null && _selectedObjects.count() > 0);
	}
	
	/**
	 * Builds the delete warning with a singular label for a count of 1 and a plural one otherwise.
	 * For 3 it reads: the about-to-delete text, 3, the plural records label, a period, then the
	 * confirmation text.
	 */
	private String confirmDeletionMessage(int count) 
	{
		StringBuffer sb = new StringBuffer();
		String recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL");
		if(count == 1){
			recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
		}
		sb.append(super.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE"))
			.append(" ")
			.append(count)
			.append(" ")
			.append(recordsLabel)
			.append(". ")
			.append(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));
		return sb.toString();
	}

	/**
	 * Builds the sort menu once per page and keeps it in _codes, so channelIsEvent and the
	 * channel's workflow must already be set when it is first called; later changes to either do
	 * not rebuild it. Any failure is logged, and _codes keeps whatever it held at that point.
	 */
	public NSArray searchSortCodeList() {
		if (_codes == null) {
			try {
				// The lookup-code list comes from the page cache when present; otherwise it is
				// fetched and cached, so later calls reuse one fetch.
				_codes = (NSArray)super.cachedObjectForKey(1, "CONTENTSEARCHRESULTS_SEARCHSORTCODES");
				if (_codes == null) {
					_codes = LookupCode.searchSortCodes(super.defaultEditingContext(), super.activeLocale());
					super.addObjectToCache(1, _codes, "CONTENTSEARCHRESULTS_SEARCHSORTCODES");
				}
				// For channels that are not events, the two event-date lookup codes are dropped
				// from the fetched list.
				if (!channelIsEvent && _codes != null) {
					NSMutableArray nonEventCodes = new NSMutableArray();
					for (int i = 0; i < _codes.count(); i++) {
						LookupCode sortCode = (LookupCode)_codes.objectAtIndex(i);
						if(logger.isDebugEnabled())
							logger.debug(" lookup code = " + sortCode.systemValue() + " guid " + sortCode.guid());
						if (!sortCode.systemValue().equals("SEARCH_SORT_EVENT_START_DATE")
								&& !sortCode.systemValue().equals("SEARCH_SORT_EVENT_END_DATE")) {
							nonEventCodes.addObject(sortCode);
						}
					}
					_codes = nonEventCodes;
				}
				// the offered sort list is made of sort field holders only
				_codes = new NSArray();
				// Each holder pairs a localized sort-by label with a numeric id that
				// getKeyForSortType and the sortBy actions use; for example, id 10 carries the
				// date-modified label and id 4 the document id label. With both a workflow and an
				// event channel the list has eleven holders; with neither it has eight.
				NSMutableArray holders = new NSMutableArray(_codes);
				String sortBy = getLocalizedResource("CONTENTSEARCHRESULTS_SORT_BY");
				holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("SITE_WIDE_DATE_MODIFIED_LABEL"), 10));
				holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("LAST_MODIFIED_BY"), 5));
				holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("DOCID"), 4));
				holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("SITEWIDE_VERSION"), 2));
				holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("MASTER_IDENTIFIER"), 6));
				holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("SITE_WIDE_END_DATE_LABEL"), 8));
				holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("SITE_WIDE_START_DATE_LABEL"), 7));
				holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("SITE_WIDE_DATE_ADDED_LABEL"), 9));
				// Workflow ordering (id 1) is offered only when the channel has a workflow with a
				// guid.
				if (hasWorkflow()) {
					holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("WORKFLOW"), 1));
				}
				if (channelIsEvent) {
					holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("SITE_WIDE_EVENT_START_DATE"), 11));
					holders.addObject(new SortFieldHolder(sortBy + " " + getLocalizedResource("SITE_WIDE_EVENT_END_DATE"), 12));
				}
				_codes = holders;
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "ContentSearchResults.searchSortCodeList(). Unable to fetch search sort lookup code list");
			}
		}
		return _codes;
	}

	/**
	 * Fetches the ascending and descending type codes once per page, through the page cache like
	 * the sort codes. A failure is logged and leaves the field null, so the next call tries again.
	 */
	public NSArray searchSortTypeCodeList() {
		if (_typeCodes == null) {
			try {
				_typeCodes = (NSArray)super.cachedObjectForKey(1, "CONTENTSEARCHRESULTS_TYPETCODES");
				if (_typeCodes == null) {
					_typeCodes = LookupCode.sortTypeCodes(super.defaultEditingContext(), super.activeLocale());
					super.addObjectToCache(1, _typeCodes, "CONTENTSEARCHRESULTS_TYPETCODES");
				}
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "ContentSearchResults.searchSortTypeCodeList(). Unable to fetch search sort lookup code list");
			}
		}
		return _typeCodes;
	}

	/**
	 * Returns the label for aLookupCode and caches it in _nameTable. A LookupCode is named in the
	 * active locale; any other object, such as a SortFieldHolder, is shown through string
	 * concatenation.
	 */
	public String searchSortDisplay() {
		String localizedCodeName = (String) _nameTable.get(aLookupCode);
		if (localizedCodeName == null) {
			if (aLookupCode instanceof LookupCode) {
				localizedCodeName = ((LookupCode) aLookupCode).name(super.activeLocale());
			} else {
				localizedCodeName = "" + aLookupCode;
			}
			// A null name is returned as an empty string and is not cached, so it is looked up
			// again on the next call.
			if (localizedCodeName == null) {
				localizedCodeName = "";
			} else {
				_nameTable.put(aLookupCode, localizedCodeName);
			}
		}
		return localizedCodeName;
	}

	/**
	 * Maps a sort id to the column list used in the SQL ORDER BY. Id 1 reads T7.SORTORDER, which
	 * exists only after fetchAndSortResults joins WORKFLOWSTEP as T7. Ids with no case, such as 0
	 * or 3, give an empty column, and fetchAndSortResults then adds no ORDER BY.
	 */
	public String getKeyForSortType(int sortTypeRequested, boolean appendDirection){
		
		String results = "";
		String sortDirection = "";
		switch(sortTypeRequested){
			case 2:
				results = "T0.MAJORVERSION, T0.MINORVERSION ";
				break;
			case 5:
				results = "T0.USERNAME ";
				break;
			case 6:
				results = "T0.INDEXMASTERIDENTIFIERS ";
				break;
			case 8:
				results = "T0.DISPLAYENDDATE ";
				break;
			case 7:
				results = "T0.DISPLAYSTARTDATE ";
				break;
			
			case 10:
				results = "T0.DATEADDED ";
				break;
			case 9:
				results = "T0.CREATEDATE ";
				break;
			case 4:
				results = "T0.DOCUMENTID ";
				break;
				
			case 1:
				results = "T7.SORTORDER ";
				break;
			case 11:
				results = "T0.EVENTSTARTDATE ";
				break;
			case 12:
				results = "T0.EVENTENDDATE ";
				break;
		}
		
		// With appendDirection, id 4 and an ASCENDING type code give "T0.DOCUMENTID asc ", while a
		// null or descending type code gives "T0.DOCUMENTID desc ". Without appendDirection only
		// the column part is returned; this is the form the query builders receive.
		if(appendDirection)
		{
			if((selectedSortTypeCode != null) && selectedSortTypeCode.systemValue().equals("ASCENDING")){
				sortDirection = "asc ";
			} else {
				sortDirection = "desc ";
			}
			results += sortDirection;
		}
		return(results);
	}
	
    /**
     * Labels aTypeCode the same way searchSortDisplay labels sort codes, sharing _nameTable.
     * aTypeCode must be non-null.
     */
    public String searchSortTypeDisplay() {
        String localizedCodeName = (String)_nameTable.get(aTypeCode);
        if (localizedCodeName == null) {
            localizedCodeName = aTypeCode.name(super.activeLocale());
            if (localizedCodeName == null) {
                localizedCodeName = "";
            } else {
                _nameTable.put(aTypeCode, localizedCodeName);
            }
        }
        return localizedCodeName;
    }

    /**
     * Admin roles pass. Others need the channel's modify permission and must have the selected
     * display locale among their own locales. A null channel or any other failure is logged and
     * gives false.
     */
    public boolean canModifyContent() 
    { 
    	boolean result = false;
        try {
            ContentChannel type = contentWrapper.schemaOwner();
            return(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || (type.userCanModify(super.activeUser()) && super.activeUser().hasLocale(selectedLocale)));
        } catch (Exception e) {
        	ExceptionLogWriter.logException(e, "ContentSearchResults.canModifyContent()");
        }
        return result;
    }

    /**
     * Publishing rights are asked of the active user for this channel and the selected locale. An
     * exception is logged and gives false.
     */
    public boolean canPublishContent()
	{
    	boolean result = false;
         try {
        	 result = super.activeUser().canPublishInContentChannelAndLocale(contentWrapper.schemaOwner(), selectedLocale);
        } catch (Exception e) {
            logger.error(e, e);
        }
        return(result);
    }
    
    /**
     * Same shape as canModifyContent, using the channel's bulk-category permission instead.
     */
    public boolean canBulkUpdateCategories() 
    { 
    	boolean result = false;
        try {
            ContentChannel type = contentWrapper.schemaOwner();
            return(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || (type.userCanBulkUpdateCategories(super.activeUser()) && super.activeUser().hasLocale(selectedLocale)));
        } catch (Exception e) {
        	ExceptionLogWriter.logException(e, "ContentSearchResults.canBulkUpdateCategories()");
        }
        return result;
    }
    
    /**
     * Same shape as canModifyContent, using the channel's bulk-view permission instead.
     */
    public boolean canBulkUpdateViews() 
    { 
    	boolean result = false;
        try {
            ContentChannel type = contentWrapper.schemaOwner();
            return(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || (type.userCanBulkUpdateViews(super.activeUser()) && super.activeUser().hasLocale(selectedLocale)));
        } catch (Exception e) {
        	ExceptionLogWriter.logException(e, "ContentSearchResults.canBulkUpdateViews()");
        }
        return result;
    }
    
    private Boolean canDelete = null;
    /**
     * Computed once per page and cached in canDelete, so later changes to relatedContent or
     * selectedLocale are not seen. Admin roles and related-content mode always pass. Otherwise the
     * user must hold the selected locale and the channel's delete permission. A failure caches
     * false.
     */
    public boolean canDeleteContent() 
    { 
    	if(canDelete == null)
    	{
	    	boolean result = false;
	        try {
	            ContentChannel type = contentWrapper.schemaOwner();
	            if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
	                result = true;
	            } else if (relatedContent) {
	                result = true;
	            } else if (super.activeUser().hasLocale(selectedLocale)) {
	                result = type.userCanDelete(super.activeUser());
	            }
	            canDelete = new Boolean(result);
	        } catch (Exception e) {
	        	canDelete = new Boolean(false);
	        	ExceptionLogWriter.logException(e, "ContentSearchResults.canDeleteContent()");
	        }
    	}
        return canDelete;
    }
    
    public boolean deleteAll = false;
        
    protected NSArray searchResults;
    
    /**
     * Number of loaded results; 0 before any list is loaded.
     */
    public int resultCount() 
    {
        if (_latestResultsArray != null) {
            return _latestResultsArray.count();
        } else {
            return 0;
        }
    }
                                                           
    public int selectCount()
    {
        if (_selectedObjects != null) {
            return _selectedObjects.count();
        } else {
            return 0;
        }
    }

    
    /**
     * Opens the XML form on the current row. A LookupCode sort choice is passed along, and this
     * page is named as the previous page so the form can route back here.
     */
    protected WOComponent editContent() 
    {
        WOComponent nextPage = pageWithName("XMLForm");
        try {
            contentWrapper.setContentText(aContentText);
            if (selectedSortCode instanceof LookupCode) contentWrapper.setSortCode((LookupCode)selectedSortCode);
            contentWrapper.setPreviousPage("ContentSearchResults");
            ((IWrappedBasePage)nextPage).useWrapper(contentWrapper);
        } catch (Throwable e) {
            ExceptionLogWriter.logException(e, "ContentSearchResults.editContent()");
        }
        return nextPage;
    }

	public boolean itemChecked() 
    {
        return _selectedObjects.containsObject(aContentText);
    }

	public boolean aliasItemChecked() 
    {
        return _aliasSelectedObjects.containsObject(aContentText);
    }

	/**
	 * Replaces the selection with every object in the display group across all batches, not just
	 * the visible one, keeping only those that canBeSelected accepts. With nothing loaded, the
	 * selection is left untouched.
	 */
	public WOComponent selectAllForEveryBatch() 
	{
		NSArray<ContentText> displayGroupObject = dataDisplayGroup.allObjects();
        
        if(displayGroupObject != null)
        {
        		//Select all valid CTs for inclusion in the bulk update.	
        		_selectedObjects.removeAllObjects();
				int displayGroupCount = displayGroupObject.count();				
            	for(int i = 0;i < displayGroupCount;i++)
            	{
            		ContentText ct = displayGroupObject.objectAtIndex(i);
            		if(canBeSelected(ct)){
            			_selectedObjects.addObject(ct);
            		}
            	}
        }
		return this;

	}

	public WOComponent deselectAllForEveryBatch() 
	{
			_selectedObjects.removeAllObjects();
			return this;
	}

	
    /**
     * Setter for the row checkbox: adds aContentText once when ticked and removes it when
     * unticked, so repeated submissions never duplicate entries.
     */
    public void setItemChecked(boolean newItemChecked) 
    {
        if (newItemChecked) {
            if (!_selectedObjects.containsObject(aContentText)) {
                _selectedObjects.addObject(aContentText);
            }
        } else {
            if (_selectedObjects.containsObject(aContentText)) {
                _selectedObjects.removeObject(aContentText);
            }
        }
    }

    public void setAliasItemChecked(boolean newItemChecked) 
    {
        if (newItemChecked) {
        	// Clearing first makes the alias choice behave like a radio button: ticking a row
        	// drops any row ticked before.
        	_aliasSelectedObjects.removeAllObjects();
            if (!_aliasSelectedObjects.containsObject(aContentText)) {
                _aliasSelectedObjects.addObject(aContentText);
            }
        } else {
            if (_aliasSelectedObjects.containsObject(aContentText)) {
                _aliasSelectedObjects.removeObject(aContentText);
            }
        }
    }
    
    /**
     * Returns a resource key, not text: the related-content title, the wrapper's own title key, or
     * the generic documents key when no wrapper is set.
     */
    public String pageTitle() 
    {
        String selector = null;
        if(relatedContent) {
            selector = "CONTENTSEARCHRESULTS_RELATED_CONTENT_PAGE";
        } else {
            if (contentWrapper != null) {
                selector = contentWrapper.pageResourceSelectorTitle();
            } else {
                selector = "SITE_WIDE_DOCUMENTS";
            }
        }
        return selector;
    }
    
    /**
     * Loads the list only once. While _latestResultsArray is null, the argument is taken and, for
     * a LookupCode sort choice, ordered by ContentSortDelegate; after that the argument is ignored
     * and the stored list is returned. A null argument leaves the field null, so a later call can
     * still load.
     */
    public NSArray latestResults(NSArray value) {
        if (_latestResultsArray == null) {
            _latestResultsArray = value;
            if ((selectedSortCode != null) && (selectedSortCode instanceof LookupCode)) {
                _latestResultsArray = ContentSortDelegate.orderArray(_latestResultsArray, (LookupCode)selectedSortCode, selectedSortTypeCode);
            }
        }
        return _latestResultsArray;
    }
    
    /**
     * Runs orderArray with the refetch flag set, so the database query runs again before the
     * in-memory sort. The flag is cleared afterwards so plain orderArray calls do not refetch.
     */
    public void reorderArray(){
        reorderArray = true;
        orderArray();
        reorderArray = false;
    }
    
    /**
     * Records the sort choice in the session first, where useWrapper reads it on the next page
     * instance, then re-sorts only when a list is loaded. With a fetch qualifier the list is
     * fetched again in the chosen order. Otherwise it is sorted in memory, the alias or
     * related-content filter is applied again, and the result goes to the display group.
     */
    public void orderArray() {
        super.cvSession().contentSortTypeCode = selectedSortTypeCode;
        if (selectedSortCode instanceof LookupCode) {
            super.cvSession().contentSortbyCode = (LookupCode) selectedSortCode;
        }
        if (_latestResultsArray != null) {
            // On the qualifier path, a LookupCode choice fetches with sort orderings built from
            // the code; any other choice goes through fetchObjectsWithQualifierNonCodes and is
            // treated as a SortFieldHolder.
            if(contentWrapper.getFetchEOQualifier() != null){
                if (selectedSortCode instanceof LookupCode) {
                	_latestResultsArray = fetchObjectsWithQualifier(contentWrapper.getFetchEOQualifier());
                } else {
                	_latestResultsArray = fetchObjectsWithQualifierNonCodes(contentWrapper.getFetchEOQualifier());
                	SortFieldHolder sfh = (SortFieldHolder)selectedSortCode;
                	super.cvSession().sortCodeValue = sfh.getId();
                }
            } else {
            	if (selectedSortCode instanceof LookupCode) {
                	// When a refetch is requested, a LookupCode choice refetches with id 1 and
                	// then sorts by the code itself.
                	if(reorderArray){
                		fetchAndSortResults(1);
                	}
                	_latestResultsArray = ContentSortDelegate.orderArray(_latestResultsArray, (LookupCode) selectedSortCode, selectedSortTypeCode);
				} else if (selectedSortCode instanceof SortFieldHolder) {
					SortFieldHolder sfh = (SortFieldHolder)selectedSortCode;
					if(reorderArray){
						fetchAndSortResults(sfh.getId());
					}
					_latestResultsArray = ContentSortDelegate.orderArray(_latestResultsArray, sfh.getId(), selectedSortTypeCode);
                	super.cvSession().sortCodeValue = sfh.getId();
				}
            	// Filtering runs after the sort, so rows removed by the filter do not come back.
            	// Alias mode takes precedence over related-content mode.
            	if(contentWrapper != null && contentWrapper.getLookingForAlias()){
                    _latestResultsArray = checkArrayForAlias(_latestResultsArray);
            	} else if(contentWrapper.getLookingForRelatedContent()) {
                    _latestResultsArray = checkArrayForRelatedContent(_latestResultsArray);
                    relatedContent = true;
                }
            }
            dataDisplayGroup.setObjectArray(_latestResultsArray);
        }
    }

    /**
     * Copies the list and removes every text whose content is already linked to the original
     * document's alias, plus the original itself, so a document cannot be aliased to itself or
     * twice. Without an original wrapper the copy is returned unfiltered. An empty or null list
     * comes back as it was.
     */
    public NSArray checkArrayForAlias(NSArray existingArray){
        if (existingArray != null && existingArray.count() > 0) {
            NSMutableArray temp = new NSMutableArray();
            temp.addObjectsFromArray(existingArray);
            if(contentWrapper.getOriginalContentWrapper() != null){
                ContentText origCT = contentWrapper.getOriginalContentWrapper().contentText();
                origCT.aliasID();
                EOEditingContext ec = cvSession().defaultEditingContext();
                for(int x=0; x<existingArray.count(); x++){
                boolean checked = origCT.isContentLinkedToAlias(ec, ((ContentText)existingArray.objectAtIndex(x)).content());
	                if(checked){
	                    temp.removeObject(existingArray.objectAtIndex(x));
	            	}
                }
                if(temp.indexOfObject(origCT) > -1){
                    temp.removeObject(origCT);
                }
            }
            existingArray = temp;
            // The list has changed, so the cached heading and its count are dropped.
            _sectionTitle = null;
        }
        return existingArray;
    }

    /**
     * Copies the list and removes texts whose content is already among the original's related
     * contents, plus the original text itself. Unlike checkArrayForAlias, it also stores the
     * result in _latestResultsArray, and it needs an original wrapper to be set.
     */
    public NSArray checkArrayForRelatedContent(NSArray existingArray){
        if (existingArray != null && existingArray.count() > 0) {
            NSMutableArray temp = new NSMutableArray();
            temp.addObjectsFromArray(existingArray);
            ContentText origCT = contentWrapper.getOriginalContentWrapper().contentText();
            NSArray contentList = origCT.content().relatedContents();
            if(contentList != null && contentList.count() > 0){
                cvSession().defaultEditingContext();
                for(int x=0; x<existingArray.count(); x++){
                   boolean checked = contentList.containsObject(((ContentText)existingArray.objectAtIndex(x)).content()); 
	                if(checked){
	                    temp.removeObject(existingArray.objectAtIndex(x));
	            	}
                }
            }
            if(temp.indexOfObject(origCT) > -1){
                temp.removeObject(origCT);
            }
            // Returned as an immutable copy of the working array.
            existingArray = new NSArray(temp);
            _sectionTitle = null;
            _latestResultsArray = existingArray;
        }
        return existingArray;
    }
    
    /**
     * Dispatches a submitted action name, trimmed and compared case-insensitively, to the matching
     * handler; unknown names give null. Authorization is checked before anything else, and only
     * addAction is gated there.
     */
    public WOComponent processForm(String actionChoice) 
	{
		WOComponent nextPage = null;

		if (actionChoice != null) {
			if(!isUserAuthorizedForAction(actionChoice)){
				nextPage = invalidRequestPage();
			} else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
				nextPage = cancelAction(); 
			}  else if (actionChoice.trim().equalsIgnoreCase("addRelatedContent")) {
				nextPage = addRelatedContent();
			} else if (actionChoice.trim().equalsIgnoreCase("addAction")) {
				nextPage = addAction();	
			} else if (actionChoice.trim().equalsIgnoreCase("removeFromRelatedContent")) {
				nextPage = removeFromRelatedContent();
			} else if (actionChoice.trim().equalsIgnoreCase("findRelatedContent")) {
				nextPage = findRelatedContent();
			} else if (actionChoice.trim().equalsIgnoreCase("searchAgain")) {
				nextPage = searchAgain();	
			} else if(actionChoice.trim().equalsIgnoreCase("aliasThis")){
				nextPage = aliasThis();
			} else if(actionChoice.trim().equalsIgnoreCase("performAction")){
				nextPage = performAction();
			} else if( actionChoice.trim().equalsIgnoreCase("cvdisplaybatchsubmitnext") ) {
				nextPage = nextAction();
			} 	else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("cvdisplaybatchsubmitprev")) {
				nextPage = prevAction();
			} else if (actionChoice.trim().startsWith("cvdisplaybatchindex")) {
				// Expects "cvdisplaybatchindex+N". The text after the first '+' must be present
				// and numeric; otherwise StringTokenizer or parseInt throws, and nothing here
				// catches it. For example, "cvdisplaybatchindex+2" calls goToIndex(2). This prefix
				// test is case-sensitive, unlike the other branches.
				StringTokenizer st = new StringTokenizer(actionChoice, "+");
				st.nextToken();
				String index = st.nextToken();
				if (index != null) {
					int indexToUse = Integer.parseInt(index);
					nextPage = goToIndex(indexToUse);
				}
			} else if (actionChoice.trim().equalsIgnoreCase("refineSearch")) {
 				nextPage = refineSearch();
 			} else if (actionChoice.trim().equalsIgnoreCase("newSearch")) {
 				nextPage = newSearch();
 			} else if (actionChoice.trim().equalsIgnoreCase("subscribeTo")) {
				nextPage = subscribeTo();
			} else if( actionChoice.trim().equalsIgnoreCase("addToBatch")) {
				nextPage = addToBatch();
			} else if (actionChoice.trim().equalsIgnoreCase("removeFromBatch")) {
 				nextPage = removeFromBatch();
 			} else if( actionChoice.trim().equalsIgnoreCase("exportSpreadSheet")) {
				nextPage = exportSpreadSheet();
			} else if( actionChoice.trim().equalsIgnoreCase("bulkUpdateList")) {
				nextPage = bulkUpdateList();
			} 
		}

		return nextPage;
	}

	/**
	 * Shows the select-all buttons only when the results span more than one batch.
	 */
	public boolean showAllBatchesSelectionButtons() {
        return dataDisplayGroup != null && dataDisplayGroup.batchCount() > 1;
    }

    public String selectAllBatchesText() {
    	// Building this label also resets selectionError to false. With 350 loaded documents, the
    	// label is the select-all text, then 350, then the documents label.
    	selectionError = false;
        String count = "0";
        if (dataDisplayGroup != null && dataDisplayGroup.allObjects() != null) {
            count = "" + dataDisplayGroup.allObjects().count();
        }
        return getLocalizedResource("CONTENTSEARCHRESULTS_SELECT_ALL") + " " + count + " " + getLocalizedResource("SITE_WIDE_DOCUMENTS");
    }

    public String unselectAllBatchesText() {
        String count = "0";
        if (dataDisplayGroup != null && dataDisplayGroup.allObjects() != null) {
            count = "" + dataDisplayGroup.allObjects().count();
        }
        return getLocalizedResource("CONTENTSEARCHRESULTS_UNSELECT_ALL") + " " + count + " " + getLocalizedResource("SITE_WIDE_DOCUMENTS");
    }

    @Override
    public WOComponent prevAction() {
        return (WOComponent)dataDisplayGroup.displayPreviousBatch();
    }

    @Override
    public WOComponent nextAction() {
        return (WOComponent)dataDisplayGroup.displayNextBatch();
    }

    /**
     * Moves the display group to the given index plus one, matching adjustedIndex, and returns
     * null.
     */
    public WOComponent goToIndex(int indexToUse) {
        dataDisplayGroup.setCurrentBatchIndex(indexToUse + 1);
        return null;
    }
    
    /**
     * Every listed action leads to the confirmation page through confirmAction. With no action
     * chosen, or any other value, the result is null. Exceptions are logged and also give null.
     */
    public WOComponent performAction() {
		WOComponent nextPage = null;
		try{
			if(selectedAction != null)
			{
				switch(selectedAction)
				{
					case CHANGESTARTDATE:
					case CHANGEENDDATE:
					case DELETE: 
					case PUBLISH:
					case UNPUBLISH:
					case TRANSLATE:
					case CHANGEOWNER:
					case CHANGECATEGORIES:
					case CHANGEVIEWS: nextPage = confirmAction();
				}
			}
		}
		catch(Exception e){
			logger.error(e, e);
		}
		return nextPage;
 	}
    
    /**
     * Hands the chosen action, the ticked documents, their count as text, the selected locale and
     * the wrapper to ConfirmBatchAction. With nothing ticked, or if the wrapper cannot be applied,
     * the result is null; only the empty case sets selectionError.
     */
    public WOComponent confirmAction() {
        WOComponent nextPage = pageWithName("ConfirmBatchAction");
    	selectionError = false;
		if (validateSelection()) {
            try {
                ((ConfirmBatchAction)nextPage).setActionToPerform(selectedAction);
                ((ConfirmBatchAction)nextPage).setSelectedDocuments(_selectedObjects);
				((ConfirmBatchAction)nextPage).setNumberOfDocumentsAffected("" + _selectedObjects.count());
				((ConfirmBatchAction)nextPage).setSelectedLocale(selectedLocale);
                ((ConfirmBatchAction)nextPage).useWrapper(contentWrapper);
            } catch (CVDatabaseException e) {
                logger.error(e, e);
                nextPage = null;
            }
        } else {
            
            selectionError = true;
            nextPage = null;
        }

        return nextPage;
    }
    
    /**
     * Builds the heading once and caches it. When the total equals fetchLimit(), the "limited to"
     * resource is used because the list may have been cut off. With a limit of 200, 200 results
     * give the limited message and 199 give the normal one.
     */
    public String sectionTitle() {
    	if(_sectionTitle == null)
    	{
        	String resourceToUse = "SITE_WIDE_BATCH_DOCS_FOUND";
        	if(dataDisplayGroup != null && dataDisplayGroup.allObjects() != null 
        		&& dataDisplayGroup.allObjects().count() == fetchLimit()){
        		resourceToUse = "CONTENTSEARCHRESULTS_DOCS_FOUND_LIMITED_TO";
        	}
        	_sectionTitle = super.sectionHeadingTitleWithCount(resourceToUse, dataDisplayGroup.allObjects());
    	}
        return _sectionTitle;
    }
    
    @Override
    public void useWrapper(EOBaseWrapper value) 
    {
        // The display group is created on first use, with the entity and batch size, before any
        // result can be pushed into it.
        if(dataDisplayGroup == null) {
            super.initializeDisplayGroups(CONTENTTEXT_ENTITY);
            dataDisplayGroup.setNumberOfObjectsPerBatch(DEFAULT_OBJECS_PER_BATCH);
        }
        if (value instanceof ContentWrapper) {
            try {
                contentWrapper = (ContentWrapper)value;
                // The sort direction comes from the session, else from the page cache, else from
                // the descending lookup code in the database, which is then cached.
                selectedSortTypeCode = super.cvSession().contentSortTypeCode;
                if(selectedSortTypeCode == null){
                	selectedSortTypeCode = (LookupCode)super.cachedObjectForKey("CONTENTSEARCHRESULTS_SORTDESC_CODE");
                	if(selectedSortTypeCode == null){
                		selectedSortTypeCode = LookupCode.sortDescendingLookupCode(super.cvSession().defaultEditingContext());
                		if(selectedSortTypeCode != null){
                			super.addObjectToCache(selectedSortTypeCode, "CONTENTSEARCHRESULTS_SORTDESC_CODE");
                		}
                	}
                }
                // Builds workflowDictionary from the channel's workflow steps, so each row can
                // show its step name without another fetch.
                if(contentWrapper != null && contentWrapper.schemaOwner()!= null){
                    contentChannelWorkflowSteps = contentWrapper.schemaOwner().workflowSteps();
                    if(contentChannelWorkflowSteps != null){
                        workflowDictionary = new NSMutableDictionary();
                        for(int x = 0; x<contentChannelWorkflowSteps.count(); x++ ){
                            WorkflowStep wfs = (WorkflowStep)contentChannelWorkflowSteps.objectAtIndex(x);
                            workflowDictionary.takeValueForKey(wfs.name(activeLocale()), wfs.guid());
                        }
                    }
                }
                // The sort choice comes from the session, then from the wrapper, then from a
                // cached or freshly fetched date-modified lookup code.
                selectedSortCode = super.cvSession().contentSortbyCode;
                if(selectedSortCode == null) {
                	if(contentWrapper.sortCode() != null){
                		selectedSortCode = contentWrapper.sortCode();
                	} else {
                		selectedSortCode = (LookupCode)super.cachedObjectForKey("CONTENTSEARCHRESULTS_DATEMODIFIEDEDCODE");
                    	if(selectedSortCode == null){
                    		selectedSortCode = LookupCode.searchResultSortDateModifiedLookupCode(super.cvSession().defaultEditingContext());
                    		if(selectedSortCode != null){
                    			super.addObjectToCache(selectedSortCode, "CONTENTSEARCHRESULTS_DATEMODIFIEDCODE");
                    		}
                    	}
                	}
                }
                
                // A sort id remembered in the session overrides the choice above when an offered
                // holder has that id. A sort code carried by an advanced search then overrides
                // that in turn.
                setSortCodeHolder(super.cvSession().sortCodeValue);
                if(contentWrapper != null && contentWrapper.schemaOwner() != null){
                    channelIsEvent = contentWrapper.schemaOwner().channelIsEvent();
                }
                if(contentWrapper != null && contentWrapper.contentSearchWrapper()!= null){
                	setSortFieldHolder(contentWrapper.contentSearchWrapper().sortCode());
                }
                
                // With a fetch qualifier, the list is fetched now in the chosen order and only
                // alias filtering applies. Otherwise the wrapper's search results are loaded
                // through latestResults and filtered for alias or related-content mode.
                if(contentWrapper.getFetchEOQualifier() != null){
                    if (selectedSortCode instanceof LookupCode) {
                    	_latestResultsArray = fetchObjectsWithQualifier(contentWrapper.getFetchEOQualifier());
                	} else {
                		_latestResultsArray = fetchObjectsWithQualifierNonCodes(contentWrapper.getFetchEOQualifier());
                    	SortFieldHolder sfh = (SortFieldHolder)selectedSortCode;
                    	super.cvSession().sortCodeValue = sfh.getId();
                	}
                	if(contentWrapper != null && contentWrapper.getLookingForAlias()){
                        _latestResultsArray = checkArrayForAlias(_latestResultsArray);
                	}
                	dataDisplayGroup.setObjectArray(_latestResultsArray);
                } else {
                	NSArray results = latestResults(contentWrapper.contentSearchResults());
                	if(contentWrapper != null) {
	                    if(contentWrapper.getLookingForAlias()){
	                        results = checkArrayForAlias(results);
	                	} else if(contentWrapper.getLookingForRelatedContent()){
	                        results = checkArrayForRelatedContent(results);
	                        relatedContent = true;
	                    }
                	}
                    dataDisplayGroup.setObjectArray(results);
                }
                // Restores the batch the user last viewed, as stored by viewContent or
                // viewAliasContent.
                if(contentWrapper.getCurrentBatchIndex() != null){
                    dataDisplayGroup.setCurrentBatchIndex(contentWrapper.getCurrentBatchIndex().intValue());
                }

                // orderArray sorts once more and republishes the list, so the display group ends
                // up with the final order and filtering.
                orderArray();
                
            } catch (CVDatabaseException dbException) {
                dbException.appendLogInfo("ContentSearchResult.useWrapper() Unable to fetch searchCode");
                ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            }
        }
    }
    
    
    /**
     * Shows the row's master identifiers with tokens resolved by a non-formatting scanner.
     */
    public String getIndexMasterIdentifiers() {
        TokenScanner tokenScanner = getNonFormattingTokenScanner();
        return tokenScanner.scanForTokens(aContentText.indexMasterIdentifiers());
    }
    
    public void setIndexMasterIdentifiers(String ims) {
        System.out.println("setIndexMasterIdentifiers() called with " + ims);
    }
    
    /**
     * Fetches ContentText rows matching the qualifier, ordered by the LookupCode sort choice and
     * capped at fetchLimit(). selectedSortCode must be a LookupCode here. A database error is
     * logged and gives null.
     */
    private NSArray fetchObjectsWithQualifier(EOQualifier qualifier){
        NSArray results = null;
        try{
            results = AbstractEO.fetchWithQualifierAndSortOrdering(super.defaultEditingContext(), ContentText.eoEntityName(), qualifier, ContentSortDelegate.eoSortOrderingsForCodes((LookupCode)selectedSortCode, selectedSortTypeCode), true, this.fetchLimit());
        } catch (CVDatabaseException e){
            super.logException(e);
        }
        return results;
    }

    /**
     * Fetches when the sort choice is a SortFieldHolder. The entity depends on the applied filter:
     * the translation filter reads ContentLocaleRequest, the two published filters read
     * ContentTextPub, and the rest read ContentText. Ids 1 and 0 run their own queries built from
     * locale, channel and site, without the qualifier or the entity choice. Other ids fetch the
     * chosen entity with orderings from ContentSortDelegate, capped at fetchLimit().
     */
    private NSArray fetchObjectsWithQualifierNonCodes(EOQualifier qualifier)
	{
    	String ENTITY_NAME = CONTENTTEXT_ENTITY;
    	if((selectedDocFilter != null) && (selectedDocFilter.intValue() == FILTER_TYPE_DOCUMENTS_NEEDING_TRANSLATION)){
    		ENTITY_NAME = CONTENTLOCALEREQUEST_ENTITY;
    	} else if((selectedDocFilter != null) && ((selectedDocFilter.intValue() == FILTER_TYPE_MY_PUBLISHED_DOCUMENTS) ||
        		(selectedDocFilter.intValue() == FILTER_TYPE_ALL_PUBLISHED_DOCUMENTS))){
        	ENTITY_NAME = CONTENTTEXTPUB_ENTITY;
        } 
    	NSArray results = null;
    	try
		{
			NSArray orderings = null;
			String sql = null;
			
			contentWrapper.schemaOwner().guid();
			
			if(((SortFieldHolder)selectedSortCode).getId() == 1)
			{
				NSArray relate = new NSArray(new Object[] { 
						"workflowStep.sortOrder", 
						"aliasID", 
						"recordID", 
						"Trec" });
				
				
				// Only a DESCENDING type code gives descending order; anything else sorts
				// ascending.
				Order sortOrder = (selectedSortTypeCode.systemValue().equals("DESCENDING") ? 
							Order.DESCENDING : Order.ASCENDING);

				// The raw rows are fetched with the keys listed in relate. Each row is then turned
				// into a ContentText through EOUtilities.objectFromRawRow, so this path yields the
				// same kind of objects as the others.
				sql = ContentSearchResultsQueries.getInstance().fetchObjectsWithQualifierNonCodes(
						activeLocale().guid(),
						contentWrapper.schemaOwner().guid(),
						activeSite().objectID(),
						sortOrder);
				
				//query the DB directly to get back data for the records, we're looking for the recordID
				NSArray ret = EOUtilities.rawRowsForSQL(defaultEditingContext(), AbstractEO.modelName(), sql, relate);
				results = ret; 
				
				if(logger.isDebugEnabled())
					logger.debug("array . count = " + results.count());
				
				NSMutableArray<ContentText> nsm = new NSMutableArray();
				
				//turn each raw row into a ContentText
				for(int x = 0; x < ret.count(); x++) {
					Object t = results.objectAtIndex(x);
					NSMutableDictionary di = (NSMutableDictionary)t;
					ContentText tr = (ContentText) EOUtilities.objectFromRawRow(super.defaultEditingContext(), CONTENTTEXT_ENTITY, di);
					nsm.addObject(tr);
				}
				
				results = (NSArray)nsm;
				
			}
			else if(((SortFieldHolder)selectedSortCode).getId() == 0)
			{
				// Status ordering (id 0) asks the channel for ids by status, ascending when
				// sortSortClass is 0, and converts each raw row to a ContentText as above.
				boolean asc = (sortSortClass == 0);  
				results = ContentChannel.getContentTextIDsByStatus(defaultEditingContext(), activeLocale().guid(), contentWrapper.schemaOwner().guid(), activeSite().objectID(), asc);
				
				if(logger.isDebugEnabled())
					logger.debug("array . count = " + results.count());
				
				NSMutableArray<ContentText> nsm = new NSMutableArray();
				
				//turn each raw row into a ContentText
				for(int x = 0; x < results.count(); x++) {
					Object t = results.objectAtIndex(x);
					
					if(logger.isDebugEnabled())
						logger.debug(t);
					
					NSMutableDictionary di = (NSMutableDictionary)t;
					ContentText tr = (ContentText) EOUtilities.objectFromRawRow(super.defaultEditingContext(), CONTENTTEXT_ENTITY, di);
					nsm.addObject(tr);
				}
				
				results = (NSArray)nsm;
			}
			else if(((SortFieldHolder)selectedSortCode).getId() == 13)
			{
				// Id 13 fetches the same way as the default branch but also logs the count when
				// debugging is on.
				orderings = ContentSortDelegate.eoSortOrderingsForNonCodes(((SortFieldHolder)selectedSortCode).getId(), selectedSortTypeCode);
				results = AbstractEO.fetchWithQualifierAndSortOrdering(super.defaultEditingContext(), ENTITY_NAME, qualifier, orderings, true, this.fetchLimit());
				
				if(logger.isDebugEnabled())
					logger.debug("array . count = " + results.count());
			} 
			else 
			{
				results = AbstractEO.fetchWithQualifierAndSortOrdering(super.defaultEditingContext(), ENTITY_NAME, qualifier, ContentSortDelegate.eoSortOrderingsForNonCodes(((SortFieldHolder)selectedSortCode).getId(), selectedSortTypeCode), true, this.fetchLimit());
            }
        } catch (CVDatabaseException e){
            super.logException(e);
        }
        return results;
    }    
    
    /**
     * Shows a given list of related texts. It sets the wrapper and sort direction like useWrapper,
     * but restores no sort choice and runs no fetch, so latestResults sorts the list only if
     * selectedSortCode is already a LookupCode. The page is then marked as being in
     * related-content mode.
     */
    public void useWrapperForRelatedContent(EOBaseWrapper value, NSArray contentTextList) {
        if (value instanceof ContentWrapper) {
            try {
                contentWrapper = (ContentWrapper)value;
                selectedSortTypeCode = super.cvSession().contentSortTypeCode;
                if(selectedSortTypeCode == null){
                	selectedSortTypeCode = (LookupCode)super.cachedObjectForKey("CONTENTSEARCHRESULTS_SORTDESC_CODE");
                	if(selectedSortTypeCode == null){
                		selectedSortTypeCode = LookupCode.sortDescendingLookupCode(super.cvSession().defaultEditingContext());
                		if(selectedSortTypeCode != null){
                			super.addObjectToCache(selectedSortTypeCode, "CONTENTSEARCHRESULTS_SORTDESC_CODE");
                		}
                	}
                }
                if(contentWrapper != null && contentWrapper.schemaOwner() != null){
                    channelIsEvent = contentWrapper.schemaOwner().channelIsEvent();
                }
                if(dataDisplayGroup == null) {
                    super.initializeDisplayGroups(CONTENTTEXT_ENTITY);
                    dataDisplayGroup.setNumberOfObjectsPerBatch(DEFAULT_OBJECS_PER_BATCH);
                }
                dataDisplayGroup.setObjectArray(latestResults(contentTextList));
                relatedContent = true;
            } catch (CVDatabaseException dbException) {
                dbException.appendLogInfo("ContentSearchResult.useWrapperForRelatedContent() Unable to fetch searchCode");
                ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            }
        }
    }
    
    /**
     * Turning the flag on also shows the add button; turning it off leaves showAddRelatedContent
     * as it was.
     */
    public void setRelatedContentFlag(boolean value){
        relatedContent = value;
        if(relatedContent){
            showAddRelatedContent = true;
        }
    }
    
    public void setShowAddRelatedContentFlag(boolean value){
        showAddRelatedContent = value;
    }
    
    public WOComponent removeFromRelatedContent() 
    {
        WOComponent nextPage = null;
        // The result page is created first, so on failure it is returned without a wrapper or a
        // list.
        try {
            nextPage = pageWithName("ContentSearchResults");
            Content content = contentWrapper.contentText().content();
            Content relatedContent = null;
            ArrayList<Content> relatedContentList = new ArrayList<Content>();
            int i = _selectedObjects.count();
            // Walks the selection from the end and removes each link in both directions: the
            // selected content leaves the document's relatedContents, and the document leaves the
            // selected content's masterContents.
            while(i > 0){
                i--;
                relatedContent = ((ContentText)_selectedObjects.objectAtIndex(i)).content();
                content.removeObjectFromBothSidesOfRelationshipWithKey(relatedContent, "relatedContents");
                relatedContent.removeObjectFromBothSidesOfRelationshipWithKey(content, "masterContents");
                relatedContentList.add(relatedContent);
            }
            // Log entries are written only after the save succeeds, so a failed save leaves no
            // removal entries. The revert in the catch blocks undoes the unsaved link changes.
            cvSession().defaultEditingContext().saveChanges();
            for (Content actOnContent : relatedContentList) {
                ContentRelatedActivityLog.logRemoveRelatedContent(cvSession().activeUser(), actOnContent, content.guid());
            }
            // Reloads the remaining related contents as texts for the user's sites and the active
            // locale. With none left, the new page gets a null list.
            NSArray contentList = contentWrapper.contentText().content().relatedContents();
            NSArray relatedContentTextList = null;
            if(contentList != null && contentList.count() > 0){
                relatedContentTextList = ContentText.contentTextListForContentListAndLocaleAndSites(cvSession().defaultEditingContext(), contentList, allowedSitesForActiveUser(), super.cvSession().activeLocale());
            }
            ((ContentSearchResults)nextPage).useWrapperForRelatedContent(contentWrapper, relatedContentTextList);
        } catch (CVDatabaseException dbException) {
            dbException.appendLogInfo("ContentSearchResults.addRelatedContent() Unable to fetch contenTextList for content list.");
            ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            cvSession().defaultEditingContext().revert();
        } catch (Throwable exception) {
            ExceptionLogWriter.logException(exception, "ContentSearchResults.addRelatedContent() Unable to fetch contenTextList for content list.");
            cvSession().defaultEditingContext().revert();
        }
        return nextPage;
    }
    
    public WOComponent addRelatedContent() {
        WOComponent nextPage = null;
        try {
            // With nothing ticked, returns null without creating a page or touching the database.
            if(_selectedObjects == null || _selectedObjects.count() == 0){
                return nextPage;
            }
            nextPage = pageWithName("ContentReview");
            Content content = contentWrapper.getOriginalContentWrapper().contentText().content();
            Content relatedContent = null;
            ArrayList<Content> contentList = new ArrayList<Content>();
            int i = _selectedObjects.count();
            while(i > 0){
                i--;
                relatedContent = ((ContentText)_selectedObjects.objectAtIndex(i)).content();
                // Links are added in both directions under relatedContents, each guarded by a
                // contains check so an already-linked pair is not added twice. Only newly linked
                // contents are logged.
                if(!content.relatedContents().containsObject(relatedContent)){
                    content.addObjectToBothSidesOfRelationshipWithKey(relatedContent, "relatedContents");
                    contentList.add(relatedContent);
                }
                if(!relatedContent.relatedContents().containsObject(content)){
                    relatedContent.addObjectToBothSidesOfRelationshipWithKey(content, "relatedContents");
                }
            }
            // Saves before logging, and reverts on any failure, so the log entries match what was
            // stored.
            cvSession().defaultEditingContext().saveChanges();
            for (Content actOnContent : contentList) {
                ContentRelatedActivityLog.logAddRelatedContent(cvSession().activeUser(), actOnContent, content.guid());
            }
            ((ContentReview)nextPage).useWrapper(contentWrapper.getOriginalContentWrapper());
        } catch (Throwable exception) {
            ExceptionLogWriter.logException(exception, "ContentSearchResults.addRelatedContent() Unable to fetch contenTextList for content list.");
            cvSession().defaultEditingContext().revert();
        }
        return nextPage;
    }
    
    public WOComponent findRelatedContent() {
        ContentFind nextPage = (ContentFind)pageWithName("ContentFind");
        nextPage.useWrapper(contentWrapper);
        nextPage.setRelatedContentFlag(true);
        return nextPage;
    }
    
    /**
     * Returns the active user's allowed sites, or null when that lookup fails. The fetch helpers
     * treat null like an empty list and build no query.
     */
    private NSArray allowedSitesForActiveUser() {
        NSArray _siteArray = null;
        try {
            _siteArray = super.cvSession().allowedSitesForActiveUser();
        } catch (Throwable exception) {
            ExceptionLogWriter.logException(exception, "ContentSearchResults.allowedSitesForActiveUser()");
        }
        return _siteArray;
    }
    
    /**
     * Resource key for the leave button: cancel while adding related content, done otherwise.
     */
    public String cancelLabel(){
        String result = "";
        if(showAddRelatedContent){
            result = "SITE_WIDE_CANCEL_LABEL";
        } else {
            result = "SITE_WIDE_DONE_LABEL";
        }
        return result;
    }
    
    /**
     * Chooses the page to return to; the first match wins. In related-content mode: the original
     * document's review page. In batch mode with a search wrapper: a fresh ContentFind. In batch
     * mode otherwise: the batch list. After a search: a fresh ContentFind for the same channel.
     * Otherwise: the wrapper's previous page, or ContentHome. Errors are logged and give null.
     */
    public WOComponent cancelAction(){
        WOComponent nextPage = null;
        try{
            if(relatedContent){
                nextPage = pageWithName("ContentReview");
                ((IWrappedBasePage)nextPage).useWrapper(contentWrapper.getOriginalContentWrapper());                
            } else if(contentWrapper.contentSearchWrapper() != null && contentBatchMode()){
                nextPage = pageWithName("ContentFind");
                ((ContentFind)nextPage).setContentBatchMode(contentBatchMode());
                ((ContentFind)nextPage).setBatch(batch);
        		ContentWrapper newContentWrapper = new ContentWrapper();
                newContentWrapper.setSchemaOwner(contentWrapper.schemaOwner());
                ((ContentFind)nextPage).useWrapper(newContentWrapper);
        	} else if(contentBatchMode()){
        		nextPage = goToExternalContentCreation();
            } else if(contentWrapper.contentSearchWrapper() != null){
                nextPage = pageWithName("ContentFind");
                ContentWrapper newContentWrapper = new ContentWrapper();
                newContentWrapper.setSchemaOwner(contentWrapper.schemaOwner());
                ((ContentFind)nextPage).useWrapper(newContentWrapper);
            } else if(contentWrapper.previousPage() != null && !contentWrapper.previousPage().equals("") && !contentWrapper.previousPage().equals("ContentSearchResults")){
                nextPage = pageWithName(contentWrapper.previousPage());
                ((IWrappedBasePage)nextPage).useWrapper(contentWrapper);
            } else {
                nextPage = pageWithName("ContentHome");    
            }
        } catch (Exception e){
            ExceptionLogWriter.logException(e, "ContentSearchResults.cancelAction()");
        }
        return nextPage;
    }
    
    /**
     * Opens the review page for the current row. It records the sort code, this page as the return
     * target, and the current batch index, which useWrapper reads back to show the same batch on
     * return.
     */
    public WOComponent viewContent() {
        WOComponent nextPage = pageWithName("ContentReview");
        try {
            contentWrapper.setContentText(aContentText);
            if (selectedSortCode instanceof LookupCode) contentWrapper.setSortCode((LookupCode)selectedSortCode);
            contentWrapper.setPreviousPage("ContentSearchResults");
            contentWrapper.setCurrentBatchIndex(new Integer(dataDisplayGroup.currentBatchIndex()));
            ((IWrappedBasePage)nextPage).useWrapper(contentWrapper);
            ((ContentReview)nextPage).setRetPage(this);
            ((ContentReview)nextPage).doScan();
        } catch (Exception e) {
           ExceptionLogWriter.logException(e, "ContentSearchResults.viewContent()");
        }
        return nextPage;
    }
    
    /**
     * Starts a new document. It finds the channel's RESPONSE root schema attribute, creates an
     * empty XML document with that root, and lets the current wrapper fill the root element. The
     * new wrapper carries the previous results, the fetch qualifier and the search results, so the
     * form can come back to this list. Without a root attribute, the form page is returned without
     * a wrapper.
     */
    public WOComponent addAction() 
    {
        WOComponent nextPage = pageWithName("XMLForm");
        try {
            ContentChannel aContentChannel = contentWrapper.schemaOwner();
            ContentWrapper newWrapper = new ContentWrapper();
            XMLSchemaAttribute rootSA;
            rootSA = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(super.cvSession().defaultEditingContext(), "RESPONSE", aContentChannel);
            if (rootSA != null) {
                Document doc = DOMHelper.createDocumentWithRoot(rootSA.systemValue(), true);
                Element rootElement = doc.getDocumentElement();
                contentWrapper.initXmlForAttribute(rootSA, rootElement);
                newWrapper.setXMLSchema(rootSA.schema());
                newWrapper.setDocument(doc);
                newWrapper.setSchemaOwner(aContentChannel);
                if (selectedSortCode instanceof LookupCode) newWrapper.setSortCode((LookupCode)selectedSortCode);
                newWrapper.setPreviousResults(contentWrapper.previousResults());
                newWrapper.setFetchEOQualifier(contentWrapper.getFetchEOQualifier());
                newWrapper.setContentSearchResults(contentWrapper.contentSearchResults(), false);
                newWrapper.setPreviousPage("ContentSearchResults");
                ((XMLForm)nextPage).useWrapper(newWrapper);
            }
        } catch (Exception e) {
            ExceptionLogWriter.logException(e, "ContentSerachResults.addAction()");
        }
        return nextPage;
    }
    
    private NSMutableDictionary metricDict = new NSMutableDictionary(); 
    /**
     * Caches each content's default metric for the page's lifetime. A missing metric is stored as
     * NSKeyValueCoding.NullValue, so later rows for the same content do not ask again; that marker
     * is not a ContentMetrics and so maps back to null.
     */
    private ContentMetrics getDefaultMetric(Content contentToUse)
    {
        Object m = metricDict.objectForKey(contentToUse);
        if(m == null){
            m = contentToUse.getDefaultMetric();
            if(m != null){
                metricDict.setObjectForKey(m, contentToUse);
            } else {
                metricDict.setObjectForKey(NSKeyValueCoding.NullValue, contentToUse);
            }
        } 
        if(m instanceof ContentMetrics){
            return (ContentMetrics)m;
        }
        return null;
    }
    
    /**
     * Builds "Total impressions: N" from the default metric, or shows 0 when there is no metric.
     */
    public String totalImpressionsText(){
        StringBuffer sb = new StringBuffer();
        sb.append(super.getLocalizedResource("SITE_WIDE_TOTAL_IMPRESSIONS")).append(": ");
        ContentMetrics m = getDefaultMetric(aContentText.content());
        if(m != null){
            sb.append(m.countAsInt());
        } else {
            sb.append("0");
        }
        return sb.toString();
    }
        
    public String lastImpressionsText(){
        StringBuffer sb = new StringBuffer();
        sb.append(super.getLocalizedResource("SITE_WIDE_LAST_IMPRESSION")).append(": ");
        ContentMetrics m = getDefaultMetric(aContentText.content());
        if(m != null && m.lastAccessed() != null){
            // The date pattern joins the locale's date format, a localized "at" and the locale's
            // time format. A formatting failure is logged and shows the none label instead.
            String dateFormat = super.activeLocale().dateFormat() + " " + super.getLocalizedResource("SITEWIDE_AT") + " " + super.activeLocale().timeFormat();
            String date = null;
            try {
                date = DateTimeUtils.formatDate(m.lastAccessed(), dateFormat);
            } catch (CVDataFormatException e) {
                super.logException(e);
            }
            if(date != null){
                sb.append(date);
            } else {
                sb.append(super.getLocalizedResource("SITE_WIDE_NONE_LABEL"));
            }
        } else 
        {
            sb.append(super.getLocalizedResource("SITE_WIDE_NONE_LABEL"));
        }
        return sb.toString();
    }
    
    /**
     * Fills the localized add pattern with the channel name in the active locale. Without a
     * wrapper it logs an error and returns an empty string.
     */
    public String addLinkText(){
        StringBuffer sb = new StringBuffer();
        if(contentWrapper != null){
            sb.append(String.format(cvSession().getLocalizedResource("SITEWIDE_LOCALIZED_ADD"), contentWrapper.contentChannelName(super.activeLocale())));
        }
        else {
            logger.error("ERROR:ContentWrapper is Null and hence the ChannelName is null");
        }
        return sb.toString();
    }
    
    public void setAddLinkText(String val){}
    
    protected NSArray getAliasList;
    
    /**
     * @return the getAliasList
     */
    public NSArray getAliasList() {
        // Fetches the texts linked to the current row's alias on every call. When the fetch fails,
        // it returns the value stored by the previous call or set through setGetAliasList.
        NSArray ret = null;
        try {
            ret = aContentText.allContentLinkedToAlias(cvSession().defaultEditingContext(), activeLocale());
            getAliasList = ret;
        } catch (Exception e) {
            logger.error(e, e);
        }
        return getAliasList;
    }

    /**
     * @param getAliasList the getAliasList to set
     */
    public void setGetAliasList(NSArray getAliasList) {
        this.getAliasList = getAliasList;
    }

    protected ContentText aliasItem;
    
    /**
     * @return the aliasItem
     */
    public ContentText getAliasItem() {
        return aliasItem;
    }

    /**
     * @param aliasItem the aliasItem to set
     */
    public void setAliasItem(ContentText aliasItem) {
        this.aliasItem = aliasItem;
    }
    
    protected String getAliasItemText;
    
    /**
     * Returns a space followed by the alias item's document id, or an empty string when no alias
     * item is set.
     */
    public String getAliasItemText() {
        String ret = "";
        if(aliasItem != null){
            ret = ret + " " + aliasItem.documentID();
        }
        return ret;
    }

    /**
     * @param getAliasItemText the getAliasItemText to set
     */
    public void setGetAliasItemText(String getAliasItemText) {
        this.getAliasItemText = getAliasItemText;
    }
    
    /**
     * Works like viewContent but opens the alias item, and does not run the scan.
     */
    public WOComponent viewAliasContent() {
        WOComponent nextPage = pageWithName("ContentReview");
        try {
            contentWrapper.setContentText(aliasItem);
            if (selectedSortCode instanceof LookupCode) contentWrapper.setSortCode((LookupCode)selectedSortCode);
            contentWrapper.setPreviousPage("ContentSearchResults");
            contentWrapper.setCurrentBatchIndex(new Integer(dataDisplayGroup.currentBatchIndex()));
            ((IWrappedBasePage)nextPage).useWrapper(contentWrapper);
            ((ContentReview)nextPage).setRetPage(this);
        } catch (Exception e) {
           ExceptionLogWriter.logException(e, "ContentSearchResults.viewContent()");
        }
        return nextPage;
    }
    
    /**
     * getContentTextStatus must run first, because it refreshes currentContentTextStatus for
     * aContentText. Any status other than PUBLISHED, including none, gives the warning class.
     */
    public String getCSSClass(){
        String ret = "";
        getContentTextStatus();
        if(currentContentTextStatus != IContentText.Status.PUBLISHED) {
        	ret = "warning";
        }
        return ret;
    }
    
    /**
     * Resource key: the subscription message when this page serves a subscription search, the
     * generic no-selection message otherwise.
     */
    public String aliasErrorMessage(){
        String result = "";
        if(getSubscriptionReturnPage() != null){
            result = "CONTENTSEARCHRESULT_SUBSCRIPTION_NODOCSERROR";
        } else {
            result = "CONTENTSEARCHRESULT_NO_CONTENT_SELECTED";
        }
        return result;
    }
    
    /**
     * Returns to the search form with the same wrapper. For a subscription search, the
     * subscription flag and both return pages are carried over.
     */
    public WOComponent searchAgain() {
		WOComponent ret = null;
		ret = pageWithName("ContentFind");
		((ContentFind)ret).useWrapper(contentWrapper);
		if(this.getSubscriptionReturnPage() != null){
		    ((ContentFind)ret).setSubscriptionSearch(true);
		    ((ContentFind)ret).setReturnToUserProfile(this.getReturnToUserProfile());
		    ((ContentFind)ret).setSubscriptionReturnPage(getSubscriptionReturnPage());
		}
		return ret;
    }
    
    public WOComponent getReturnToUserProfile() {
        return _returnToUserProfile;
    }

    public void setReturnToUserProfile(WOComponent retPage) {
        this._returnToUserProfile = retPage;
    }

    /**
     * Needs exactly one alias selection; otherwise aliasError is set and null is returned. The
     * chosen text's content, locale and document id are handed to the subscription return page. If
     * that page's subscription name is blank, it defaults to the document id. Errors are logged,
     * and nextPage keeps whatever was set before the failure.
     */
    public WOComponent subscribeTo() {
        WOComponent nextPage = null;
        aliasError = false;
        if(_aliasSelectedObjects != null && _aliasSelectedObjects.count() == 1){
            try {
                nextPage = getSubscriptionReturnPage();
                ContentText ct = (ContentText)_aliasSelectedObjects.objectAtIndex(0);
                ((SubscriptionEdit)nextPage).setSelectedContent(ct.content());
                ((SubscriptionEdit)nextPage).setSelectedContentLocale(ct.locale());
                String subscriptionName = ((SubscriptionEdit)nextPage).getSubscriptionName();
                if(subscriptionName == null || subscriptionName.trim().length() == 0){
                    ((SubscriptionEdit)nextPage).setSubscriptionName(ct.documentID());
                }
                ((SubscriptionEdit)nextPage).documentID = ct.documentID();
            } catch (Exception e){
                ExceptionLogWriter.logException(e, "ContentSearchResults.subscribeTo()");
            }
        } else {
            aliasError = true;
        }
		return nextPage;
    }
    
    /**
     * Adds each ticked document to the batch once for every batch locale other than its own. For
     * example, a document in locale A with batch locales A, B and C gets two batch documents. One
     * save covers all of them, and any failure reverts the whole set. The batch list is returned
     * in every case.
     */
    public WOComponent addToBatch() {
    	if(_selectedObjects != null && _selectedObjects.count() > 0)
    	{
    		try {
    			for(int i=0; i < _selectedObjects.count(); i++){
                    ContentText ct = (ContentText)_selectedObjects.objectAtIndex(i);
                    NSArray<Locale> batchLocale = batch.locales();
                    int batchLocaleCount = batchLocale.count();
                    for(int j = 0;j < batchLocaleCount;j++)
                    {
                    	Locale destinationLocale = batchLocale.objectAtIndex(j);
                    	// Locales are compared by object identity, not by value.
                    	if(ct.locale() != destinationLocale)
                    	{        
							batch.createContentBatchDocument(ct,destinationLocale);
                    	}
                    }
                }
                super.defaultEditingContext().saveChanges();
            } catch (Exception e){
                super.defaultEditingContext().revert();
                logger.error(e,e);
            }
    	}
    	return goToExternalContentCreation();
	}
    
    /**
     * For each ticked document, every batch document returned for it is detached from this batch
     * and deleted; one save then commits everything. A failure reverts everything. The batch list
     * is returned in every case.
     */
    public WOComponent removeFromBatch() {
    	if(_selectedObjects != null && _selectedObjects.count() > 0)
    	{
    		try {
    			for(int i=0; i < _selectedObjects.count(); i++){
                    ContentText ct = (ContentText)_selectedObjects.objectAtIndex(i);
                    NSArray documents = ContentBatchDocument.batchDocumentsForContentText(super.defaultEditingContext(), ct);
                    for(int j = 0;j < documents.count();j++)
                    {
                    	ContentBatchDocument document = (ContentBatchDocument)documents.objectAtIndex(j);
                    	if(document != null)
    					{
							// The document is detached before prepareForDeletion and the delete,
							// so the relationship is cleared on both sides first.
							document.removeObjectFromBothSidesOfRelationshipWithKey(batch, "batchRequest");
						 	document.prepareForDeletion();
	        				super.defaultEditingContext().deleteObject(document);
					  	}
                    }
                }
                super.defaultEditingContext().saveChanges();
            } catch (Exception e){
                super.defaultEditingContext().revert();
                logger.error(e, e);
            }
    	}
    	return goToExternalContentCreation();
	}
    
    /**
     * Replaces this page's own wrapper with one holding the batch's channel and texts, then opens
     * a new results page in batch mode for the same batch.
     */
    public WOComponent goToViewBatchDocuments(){
    	WOComponent nextPage = pageWithName("ContentSearchResults");
		contentWrapper = new ContentWrapper();
		contentWrapper.setSchemaOwner(batch.channel());
		contentWrapper.setContentSearchResults(batch.contentTexts(), false);
		((ContentSearchResults)nextPage).setContentBatchMode(true);
		((ContentSearchResults)nextPage).setBatch(batch);
		((ContentSearchResults)nextPage).useWrapper(contentWrapper);
		return nextPage;
	}
	
    /**
     * Returns to the batch request list, asking it to set up its display group first.
     */
    public WOComponent goToExternalContentCreation(){
    	WOComponent nextPage = pageWithName("ContentBatchRequestList");
		((ContentBatchRequestList)nextPage).setWODisplayGroup();
		return nextPage;
	}
	
    public boolean isSubscriptionSearch() {
        return getSubscriptionReturnPage() != null;
    }

    public WOComponent getSubscriptionReturnPage() {
        return subscriptionReturnPage;
    }

    public void setSubscriptionReturnPage(WOComponent subPage) {
        subscriptionReturnPage = subPage;
    }

    /**
     * Needs exactly one alias selection; a wrong selection count sets aliasError. The original
     * document gets the chosen content's guid as its alias id and an alias relationship to that
     * content. A content log entry is created, and everything is saved in one step before the
     * original's review page opens. Failures are reverted and logged.
     */
    public WOComponent aliasThis() {
        WOComponent nextPage = null;
        aliasError = false;
        if(_aliasSelectedObjects != null && _aliasSelectedObjects.count() == 1){
            try {
                
                contentWrapper.setContentText((ContentText)_aliasSelectedObjects.objectAtIndex(0));
                ContentText ctext = contentWrapper.getOriginalContentWrapper().contentText();
                ctext.setAliasID(contentWrapper.contentText().content().guid());
                ctext.content().addObjectToBothSidesOfRelationshipWithKey(contentWrapper.contentText().content(), "alias");
                ContentLog.createLogForAliasedContent(super.cvSession().defaultEditingContext(), ctext.content().guid(), ctext.locale(), ctext.content().contentChannel(), super.activeSite(), 5);
                super.cvSession().defaultEditingContext().saveChanges();
                
                nextPage = pageWithName("ContentReview");
                ((ContentReview)nextPage).useWrapper(contentWrapper.getOriginalContentWrapper());                
            } catch (Exception e){
                cvSession().defaultEditingContext().revert();
                logger.error(e,e);
            }
        } else {
            aliasError = true;
        }
        
        return nextPage;
    }
    
    /**
     * True only when the wrapper, its channel, the channel's workflow and that workflow's guid are
     * all non-null.
     */
    public boolean hasWorkflow(){
        boolean ret = false;
        if(contentWrapper!= null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().workflow() != null && contentWrapper.schemaOwner().workflow().guid() != null){
            ret = true;
        }
        return ret;
    }
    
    /**
     * A step name is shown only for rows that have a step and a minor version above 0. The name
     * comes from workflowDictionary, so a step missing from it gives null.
     */
    public String getWorkflowStepName(){
        String ret = "";
        if(aContentText != null && aContentText.workflowStep() != null && (aContentText.minorVersion().intValue() > 0) && workflowDictionary != null){
            ret = (String)workflowDictionary.valueForKey(aContentText.workflowStep().guid());
        }
        return ret;
    }
    
    public boolean hasAlias(){
        boolean ret = false;
        if(aContentText != null && aContentText.aliasID() != null && !aContentText.aliasID().equals("")){
            ret = true;
        }
        return ret;
    }

    /**
     * A row counts as published when its content has a current display text in the selected
     * locale; the true flag is passed through as given.
     */
    public boolean isPublished(){
        boolean ret = false;
        if(aContentText != null){
        	ContentText ct = aContentText.content().currentDisplayContentText(selectedLocale, true);
            if(ct != null){
                ret = true;
            }
        }
        return ret;
    }
    
    public boolean isExpired(){
        boolean ret = false;
        if(aContentText != null){
            ret = aContentText.isExpired();
        }
        return ret;
    }
    
    /**
     * Besides returning the localized status and version for aContentText, sets
     * currentContentTextStatus, which getCSSClass reads. Without status details, both stay empty.
     */
    public String getContentTextStatus(){
        String ret = "";
        currentContentTextStatus = null;
        if(aContentText != null){
        	IContentText.StatusDetails statusDetails = aContentText.statusAndVersion();
            if(statusDetails != null){
            	currentContentTextStatus = statusDetails.getStatus();
        		ret = ContentStatus.getLocalizedStatusAndVersion(statusDetails, activeLocale().localeCode());
            }
        }
        return ret;
    }
    
    /**
     * A row counts as pending when its display start date is later than now.
     */
    public boolean isPending(){
        boolean ret = false;
        if(aContentText != null && aContentText.displayStartDate() != null && aContentText.displayStartDate().after(new NSTimestamp())){
        	ret = true;
        }
        return ret;
    }
    
    /**
     * Toggles the direction by scanning the type codes in list order. With sortSortClass 1, the
     * first DESCENDING code wins and sortSortClass becomes 0. With sortSortClass 0, the first code
     * that is either ASCENDING or DESCENDING wins. For a list [ASCENDING, DESCENDING], successive
     * calls give descending, ascending, descending.
     */
    public void reverseSortTypeCodeOrder(){
    	
    	boolean found = false;
    	if(_typeCodes == null){
    		searchSortTypeCodeList();
    	}
    	
    	for(int i = 0; i < _typeCodes.count() && !found; i++){
    		if(_typeCodes.objectAtIndex(i) instanceof LookupCode){
                LookupCode sortCode = (LookupCode)_typeCodes.objectAtIndex(i);
                if((sortSortClass == 0) && sortCode.systemValue().equals("ASCENDING")){
                	selectedSortTypeCode = sortCode;
                	sortSortClass = 1;
                	found = true;
                }
                else if(sortCode.systemValue().equals("DESCENDING"))
                {
                	selectedSortTypeCode = sortCode;
                	sortSortClass = 0;
                	found = true;
                }
      		}
	    }
    }
    
    /**
     * Selects the LookupCode whose systemValue equals field, flips the direction and reorders.
     * Entries that are not LookupCode objects are skipped, so with no match the previous choice
     * stays and only the direction changes.
     */
    public void orderByLookupCode(String field){
    
        
        if(_codes == null){
            _codes = searchSortCodeList();
        }
        
        if(_codes != null){
            for(int i=0; i< _codes.count(); i++){
                
                if(_codes.objectAtIndex(i) instanceof LookupCode){
                    LookupCode sortCode = (LookupCode)_codes.objectAtIndex(i);
                    if(sortCode.systemValue().equals(field)){
                        selectedSortCode = sortCode;
                        break;
                    }
                }
            }
        
        reverseSortTypeCodeOrder();
        }
        
        orderArray();
    }
    
    /**
     * Selects the offered holder with the given id, building the list first if needed. An id with
     * no holder leaves selectedSortCode unchanged; for example, the list from searchSortCodeList
     * has no holder for 0 or 13.
     */
    public void setSortCodeHolder(int id) {
		if (_codes == null) {
			searchSortCodeList();
		}
		
		for (int i = 0; i < _codes.count(); i++) {
			if (_codes.objectAtIndex(i) instanceof SortFieldHolder) {
				SortFieldHolder sortCode = (SortFieldHolder) _codes.objectAtIndex(i);
				if (sortCode.getId() == id) {
					selectedSortCode = sortCode;
					return;
				}
			}
		}
	}
    
    /**
     * Each sortBy action follows the same order: flip the direction, select the holder, refetch
     * from the database with that id, then sort in memory and republish through orderArray. The
     * page itself is returned.
     */
    public WOComponent sortByMaster() {
        reverseSortTypeCodeOrder();
        setSortCodeHolder(6);
        fetchAndSortResults(6);
        orderArray();
        return this;
    }
    
    public WOComponent sortByModifiedDate(){
        reverseSortTypeCodeOrder();
		setSortCodeHolder(10);
        fetchAndSortResults(10);
        orderArray();
        return this;
    }
        
    public WOComponent sortByWorkflow() {
		reverseSortTypeCodeOrder();
		setSortCodeHolder(1);
		fetchAndSortResults(1);
        orderArray();
        return this;
    }    
    
    public WOComponent sortByVersion() {
        reverseSortTypeCodeOrder();
		setSortCodeHolder(2);
		fetchAndSortResults(2);
        orderArray();
        return this;
    }
    
    public WOComponent sortByModifyAuthor(){
        reverseSortTypeCodeOrder();
		setSortCodeHolder(5);
		fetchAndSortResults(5);
        orderArray();
        return this;
    }
    
    /**
     * Unlike the other sortBy actions, this one does not refetch; it only reorders the loaded
     * list.
     */
    public WOComponent sortByTranslationType(){
    	reverseSortTypeCodeOrder();
		setSortCodeHolder(13);
		orderArray();
		return this;
    }
    
    public WOComponent sortByDocID(){
    	reverseSortTypeCodeOrder();
		setSortCodeHolder(4);
		fetchAndSortResults(4);
        orderArray();
        return this;
    }
    
    public WOComponent sortByStatus() {
        reverseSortTypeCodeOrder();
		setSortCodeHolder(0);
		fetchAndSortResults(0);
        orderArray();
        return this;
    }
    
    /**
     * This method fetches and sorts the results by database
     *
     */
    public void fetchAndSortResults(int sortTypeRequested){
    	
    	//Sort only if not from advanced search
    	if(contentWrapper != null && contentWrapper.contentSearchWrapper() == null && !contentBatchMode()){
    		
    		// Only plain filtered lists are refetched here: no advanced search, not batch mode.
    		// The method picks the query builder for selectedDocFilter, adds ORDER BY and a row
    		// cap for the database in use, and loads the matching texts through executeFetch into
    		// _latestResultsArray. When no query is built, the list is left unchanged.
    		String sql = null;
	    	// Workflow-step filters are decoded before the fixed codes. With three steps, 201
	    	// means the user's documents in the second step and 101 all documents there. An index
	    	// past the last step builds no query.
	    	if(selectedDocFilter.intValue() >= STARTING_INDEX_FOR_MY_WORKFLOW_STEPS){
	    		//Documents in my workflow step
	    		int indexIntoArray = selectedDocFilter.intValue() - STARTING_INDEX_FOR_MY_WORKFLOW_STEPS;
	    		NSArray steps = workflowSteps();
	    		if(steps != null && indexIntoArray < steps.count()){
	    			sql = fetchMyDocumentsInWorkflowStep((WorkflowStep)steps.objectAtIndex(indexIntoArray), sortTypeRequested);
	    		}
	    	} else if(selectedDocFilter.intValue() >= STARTING_INDEX_FOR_WORKFLOW_STEPS){
	    		//All documents in workflow step
	    		int indexIntoArray = selectedDocFilter.intValue() - STARTING_INDEX_FOR_WORKFLOW_STEPS;
	    		NSArray steps = workflowSteps();
	    		if(steps != null && indexIntoArray < steps.count()){
	    			sql = fetchAllDocumentsInWorkflowStep((WorkflowStep)steps.objectAtIndex(indexIntoArray), sortTypeRequested);
	    		}
	    	} else {
		    	switch(selectedDocFilter.intValue()){
		    	case FILTER_TYPE_DOCUMENTS_I_LAST_MODIFIED:
		    		sql = fetchDocumentsILastModified(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_DOCUMENTS_NEEDING_APPROVAL:
		    		sql = fetchDocumentsNeedingApproval(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_DOCUMENTS_NEEDING_TRANSLATION:
		    		sql = fetchDocumentsNeedingTranslation(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_MY_DOCUMENTS:
		    		sql = fetchMyDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_MY_PUBLISHED_DOCUMENTS:
		    		sql = fetchMyPublishedDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_MY_UNPUBLISHED_DOCUMENTS:
		    		sql = fetchMyUnpublishedDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_MY_DOCUMENTS_IN_WORKFLOW:
		    		sql = fetchMyDocumentsInWorkflow(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_ALL_DOCUMENTS:
		    		sql = fetchAllDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_ALL_PUBLISHED_DOCUMENTS:
		    		sql = fetchAllPublishedDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_ALL_UNPUBLISHED_DOCUMENTS:
		    		sql = fetchAllUnpublishedDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_ALL_DOCUMENTS_IN_WORKFLOW:
		    		sql = fetchAllDocumentsInWorkflow(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_MY_PENDING_DOCUMENTS:
		    		sql = fetchMyPendingDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_ALL_PENDING_DOCUMENTS:
		    		sql = fetchAllPendingDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_MY_EXPIRED_DOCUMENTS:
		    		sql = fetchMyExpiredDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_ALL_EXPIRED_DOCUMENTS:
		    		sql = fetchAllExpiredDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_MY_MASTER_DOCUMENTS:
		    		sql = fetchMyMasterDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_ALL_MASTER_DOCUMENTS:
		    		sql = fetchAllMasterDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_MY_TRANSLATED_DOCUMENTS:
		    		sql = fetchMyTranslatedDocuments(sortTypeRequested);
		    		break;
		    	case FILTER_TYPE_ALL_TRANSLATED_DOCUMENTS:
		    		sql = fetchAllTranslatedDocuments(sortTypeRequested);
		    		break;
		    	}
	    	}
	    	
	    	try{
		    	if(sql != null && sql.length() > 0){
		    		String outerSql = "";
		    		
		    		// Except on SQL Server, the query is wrapped as a subquery so that Oracle's
		    		// row cap applies after the ORDER BY.
		    		if(!DataBaseTypes.isMsSqlServer()){
		    			outerSql = "SELECT * FROM ( ";
		    		}
		    		
		    		// The ORDER BY is added only when the id has a column; for example, id 4 gives
		    		// " ORDER BY T0.DOCUMENTID desc ".
		    		if (this.getKeyForSortType(sortTypeRequested,false).length() > 0) sql += " ORDER BY " + this.getKeyForSortType(sortTypeRequested,true);
		    		
		    		// SQL Server caps rows with TOP inside the first SELECT DISTINCT instead of
		    		// with an outer clause.
		    		if(DataBaseTypes.isMsSqlServer()){
		    			sql = sql.replaceFirst("SELECT DISTINCT", "SELECT DISTINCT" + appendFetchLimitToFront());
		    		}
		    		
		    		outerSql += sql;
		    		
		    		outerSql += (DataBaseTypes.isMsSqlServer() ? "" : " ) ");
		    		
		    		// Oracle adds " where rownum <= N" after the closing parenthesis; with a limit
		    		// of 200 the full shape is "SELECT * FROM ( ... ORDER BY ... )  where rownum
		    		// <= 200". Other databases get no cap in SQL, only the fetch limit in
		    		// executeFetch.
		    		outerSql += appendFetchLimitToEnd();
		    		
		    		// Sorting by workflow (id 1) orders on T7.SORTORDER, so WORKFLOWSTEP is
		    		// left-joined as T7 into the FROM clause; the outer join keeps texts that have
		    		// no step.
		    		if(sortTypeRequested == 1)
		    		{
		    			outerSql = outerSql.replaceFirst("FROM CONTENTTEXT T0,", "FROM CONTENTTEXT T0" +
		    					" LEFT OUTER JOIN " +
		    					" WORKFLOWSTEP T7 ON T0.WFSTEPID = T7.RECORDID " +
		    					", ");
		    		}
		    		
		    		_latestResultsArray = executeFetch(outerSql);
		    	}
	    	} catch (Exception e){
	    		logger.error(e, e);
	    	}
    	
    	//When advanced search
    	}
    	else if(contentWrapper != null && contentWrapper.contentSearchWrapper() != null)
    	{
    		 try {
    			 	// For an advanced search, only a LookupCode choice is handled. The search
    			 	// wrapper's direction is flipped, the search is re-run through a ContentFind
    			 	// page, and its results become the new list. A holder choice does nothing
    			 	// here.
    			 	if(!(selectedSortCode instanceof SortFieldHolder))
    			 	{
                     	super.cvSession().contentSortTypeCode = selectedSortTypeCode;
                     	if(contentWrapper.contentSearchWrapper().sortDirection().equalsIgnoreCase("ascending")){
                     		contentWrapper.contentSearchWrapper().setSortDirection("descending");
                     	} else {
                     		contentWrapper.contentSearchWrapper().setSortDirection("ascending");
                     	}
						
						contentWrapper.contentSearchWrapper().setSortCode(selectedSortCode);
                     	WOComponent nextPage = pageWithName("ContentFind");
                        ((ContentFind)nextPage).useWrapper(contentWrapper);
                        
                        WOComponent searchResults = ((ContentFind)nextPage).searchAction();
                     	if(searchResults != null){
	                        if(((ContentSearchResults)searchResults).contentWrapper != null){
	                        	_latestResultsArray = ((ContentSearchResults)searchResults).contentWrapper.contentSearchResults();
	                        }
                     	}
                    }
                 } catch (Exception e){
                     logger.error(e,e);
                 }
    	//if neither, it is in a batch
    	}
    }
    
    /**
     * Stores the chosen locale in the session, where the next results page's constructor reads it,
     * then rebuilds the channel list through ContentNavBar.
     */
    public WOComponent changeLocale() {
        super.cvSession().setObjectForKey(selectedLocale, CHANGE_LOCALE_KEY);
        ContentNavBar listComponent = (ContentNavBar)super.pageWithName("ContentNavBar");
    	listComponent.aContentChannel = contentWrapper.schemaOwner();
        return listComponent.listAction();
    }
    
    /**
     * Checkboxes show on every row in related-content mode; otherwise only on base-locale rows the
     * user may delete.
     */
    public boolean showListCheckBox(){
        return (relatedContent	|| canDeleteContent() && aContentText.isBaseLocale());
    }
    
    /**
     * The locale chooser appears only for plain lists in a site with more than one locale: not
     * after an advanced search and not in batch mode.
     */
    public boolean showLocales(){
        return locales != null && locales.count() > 1 && contentWrapper != null && contentWrapper.contentSearchWrapper() == null && !contentBatchMode();
    }
    
    public boolean showDocsDropDown(){
        return !contentBatchMode() && (contentWrapper == null || contentWrapper.contentSearchWrapper() == null);
    }
    
    /**
     * Cached after the first call. Admin roles or the channel's translate permission give true; a
     * database error gives false, which is cached as well.
     */
    public boolean canTranslate()
	{
		if(_canTranslate == null)
		{
            try {
            	boolean val = super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || contentWrapper.schemaOwner().userCanTranslate(super.activeUser());
            	_canTranslate = new Boolean(val);
            } catch (CVDatabaseException e) {
                super.logException(e);
                _canTranslate = new Boolean(false);
            }
		}
        return (_canTranslate != null && _canTranslate);
    }
    
    /**
     * Cached list of the channel workflow's steps, null when the channel has no workflow. A
     * failure is logged, and the next call tries again. The list's order defines the step codes
     * that start at 100 and 200.
     */
    public NSArray workflowSteps(){
        if(_workflowSteps == null){
            try{
                if(contentWrapper.schemaOwner().workflow() != null){
                    _workflowSteps = contentWrapper.schemaOwner().workflow().workflowSteps();
                }
            } catch (Exception e){
                logger.error("workflowSteps:" + e);
            }
        }
        return _workflowSteps;   
    }
    
    /**
     * Builds the filter menu in display order: the user's own filters first, then the all-document
     * filters. The approval entry needs a workflow and the translation entry needs canTranslate.
     * The per-step entries follow their in-workflow entry, one per step.
     */
    public NSArray filterDocuments(){
        NSMutableArray filter = new NSMutableArray();
        filter.addObject(new Integer(FILTER_TYPE_DOCUMENTS_I_LAST_MODIFIED));
        if(contentWrapper.schemaOwner().workflow() != null){
            filter.addObject(new Integer(FILTER_TYPE_DOCUMENTS_NEEDING_APPROVAL));
        }
        if(canTranslate()){
            filter.addObject(new Integer(FILTER_TYPE_DOCUMENTS_NEEDING_TRANSLATION));
        }
        filter.addObject(new Integer(FILTER_TYPE_MY_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_MY_MASTER_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_MY_TRANSLATED_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_MY_PUBLISHED_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_MY_PENDING_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_MY_EXPIRED_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_MY_UNPUBLISHED_DOCUMENTS));
        if(workflowSteps() != null){
            filter.addObject(new Integer(FILTER_TYPE_MY_DOCUMENTS_IN_WORKFLOW));
            for(int i=0; i < workflowSteps().count(); i++){
                filter.addObject(new Integer(STARTING_INDEX_FOR_MY_WORKFLOW_STEPS + i));
            }
        }
        filter.addObject(new Integer(FILTER_TYPE_ALL_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_ALL_MASTER_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_ALL_TRANSLATED_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_ALL_PUBLISHED_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_ALL_PENDING_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_ALL_EXPIRED_DOCUMENTS));
        filter.addObject(new Integer(FILTER_TYPE_ALL_UNPUBLISHED_DOCUMENTS));
        if(workflowSteps() != null){
            filter.addObject(new Integer(FILTER_TYPE_ALL_DOCUMENTS_IN_WORKFLOW));
            for(int i=0; i < workflowSteps().count(); i++){
                filter.addObject(new Integer(STARTING_INDEX_FOR_WORKFLOW_STEPS + i));
            }
        }
        
        return filter;
    }
    
    /**
     * Labels docFilterType, decoding step codes from the 200 range first. For 201 it returns the
     * my-documents-in-step text followed by the second step's name. A step index beyond the list,
     * or an unknown code, gives an empty string. It also leaves the matched step in aWorkflowStep.
     */
    public String docFilterName(){
        String filterName = "";
	    if(docFilterType.intValue() >= STARTING_INDEX_FOR_MY_WORKFLOW_STEPS){
            int indexIntoArray = docFilterType.intValue() - STARTING_INDEX_FOR_MY_WORKFLOW_STEPS;
    		NSArray steps = workflowSteps();
    		if(steps != null && indexIntoArray < steps.count()){
	    		aWorkflowStep = (WorkflowStep)steps.objectAtIndex(indexIntoArray);
	    		return (getLocalizedResource("FILTER_TYPE_MY_DOCUMENTS_IN_STEP") + " " + aWorkflowStep.name(activeLocale()));
    		}
    	} else if(docFilterType.intValue() >= STARTING_INDEX_FOR_WORKFLOW_STEPS){
    		int indexIntoArray = docFilterType.intValue() - STARTING_INDEX_FOR_WORKFLOW_STEPS;
    		NSArray steps = workflowSteps();
    		if(steps != null && indexIntoArray < steps.count()){
	    		aWorkflowStep = (WorkflowStep)steps.objectAtIndex(indexIntoArray);
	    		return (getLocalizedResource("FILTER_TYPE_ALL_DOCUMENTS_IN_STEP") + " " + aWorkflowStep.name(activeLocale()));
    		}
	    } else {
	    	switch(docFilterType.intValue()){
	            case FILTER_TYPE_DOCUMENTS_I_LAST_MODIFIED:
	                filterName = getLocalizedResource("FILTER_TYPE_DOCUMENTS_I_LAST_MODIFIED");
	                break;
	            case FILTER_TYPE_DOCUMENTS_NEEDING_APPROVAL:
	                filterName = getLocalizedResource("FILTER_TYPE_DOCUMENTS_NEEDING_APPROVAL");
	                break;
	            case FILTER_TYPE_DOCUMENTS_NEEDING_TRANSLATION:
	                filterName = getLocalizedResource("FILTER_TYPE_DOCUMENTS_NEEDING_TRANSLATION");
	                break;
	            case FILTER_TYPE_MY_DOCUMENTS:
	                filterName = getLocalizedResource("FILTER_TYPE_MY_DOCUMENTS");
	                break;
	            case FILTER_TYPE_MY_PUBLISHED_DOCUMENTS:
	                filterName = getLocalizedResource("FILTER_TYPE_MY_PUBLISHED_DOCUMENTS");
	                break;
	            case FILTER_TYPE_MY_UNPUBLISHED_DOCUMENTS:
	                filterName = getLocalizedResource("FILTER_TYPE_MY_UNPUBLISHED_DOCUMENTS");
	                break;
	            case FILTER_TYPE_MY_DOCUMENTS_IN_WORKFLOW:
	                filterName = getLocalizedResource("FILTER_TYPE_MY_DOCUMENTS_IN_WORKFLOW");
	                break;
	            case FILTER_TYPE_ALL_DOCUMENTS:
	                filterName = getLocalizedResource("FILTER_TYPE_ALL_DOCUMENTS");
	                break;
	            case FILTER_TYPE_ALL_PUBLISHED_DOCUMENTS:
	                filterName = getLocalizedResource("FILTER_TYPE_ALL_PUBLISHED_DOCUMENTS");
	                break;
	            case FILTER_TYPE_ALL_UNPUBLISHED_DOCUMENTS:
	                filterName = getLocalizedResource("FILTER_TYPE_ALL_UNPUBLISHED_DOCUMENTS");
	                break;
	            case FILTER_TYPE_ALL_DOCUMENTS_IN_WORKFLOW:
	                filterName = getLocalizedResource("FILTER_TYPE_ALL_DOCUMENTS_IN_WORKFLOW");
	                break;
	    		case FILTER_TYPE_MY_PENDING_DOCUMENTS:
	    			filterName = getLocalizedResource("FILTER_TYPE_MY_PENDING_DOCUMENTS");
	                break;
	    		case FILTER_TYPE_MY_EXPIRED_DOCUMENTS:
	    			filterName = getLocalizedResource("FILTER_TYPE_MY_EXPIRED_DOCUMENTS");
	                break;
	    		case FILTER_TYPE_ALL_PENDING_DOCUMENTS:
	    			filterName = getLocalizedResource("FILTER_TYPE_ALL_PENDING_DOCUMENTS");
	                break;
	    		case FILTER_TYPE_ALL_EXPIRED_DOCUMENTS:
	    			filterName = getLocalizedResource("FILTER_TYPE_ALL_EXPIRED_DOCUMENTS");
	                break;
	    		case FILTER_TYPE_MY_MASTER_DOCUMENTS:
	    			filterName = getLocalizedResource("FILTER_TYPE_MY_MASTER_DOCUMENTS");
	                break;
	    		case FILTER_TYPE_ALL_MASTER_DOCUMENTS:
	    			filterName = getLocalizedResource("FILTER_TYPE_ALL_MASTER_DOCUMENTS");
	                break;
	    		case FILTER_TYPE_MY_TRANSLATED_DOCUMENTS:
	    			filterName = getLocalizedResource("FILTER_TYPE_MY_TRANSLATED_DOCUMENTS");
	                break;
	    		case FILTER_TYPE_ALL_TRANSLATED_DOCUMENTS:
	    			filterName = getLocalizedResource("FILTER_TYPE_ALL_TRANSLATED_DOCUMENTS");
	                break;
	        }
	    }
        return filterName;
    }
    
	public void setWrapper(ContentWrapper wrapper) {
		contentWrapper = wrapper;
	}
	    
    /**
     * Applies selectedDocFilter and opens a fresh results page on the new list. The sort id
     * defaults to 10. A LookupCode choice becomes id 1 when the channel has a workflow; without a
     * workflow it is cleared, in the session too. A holder keeps its own id.
     */
    public WOComponent applyDocumentFilter(){
        WOComponent nextPage = null;
        int sortID = 10;
        if(selectedSortCode != null && selectedSortCode instanceof LookupCode && hasWorkflow()){
        	sortID = 1;
        } else if(selectedSortCode != null && selectedSortCode instanceof LookupCode) {
        	selectedSortCode = null;
        	super.cvSession().contentSortbyCode = null;
        } else if(selectedSortCode != null && selectedSortCode instanceof SortFieldHolder) {
        	sortID = ((SortFieldHolder)selectedSortCode).getId();
        }
        setSortCodeHolder(sortID);
        
        // After an advanced search no query runs, and the current list is handed on as it is.
        if(contentWrapper != null && contentWrapper.contentSearchWrapper() == null) {
        	fetchAndSortResults(sortID);
        }
        
        try {
            // The filter is saved in the session so that the new page's constructor restores it
            // into selectedDocFilter.
            super.cvSession().setObjectForKey(selectedDocFilter, LAST_FILTER_APPLIED);
            nextPage = pageWithName("ContentSearchResults");
            ContentWrapper wrapper = new ContentWrapper();
            wrapper.setPreviousPage("ContentSearchResults");
            wrapper.setSchemaOwner(contentWrapper.schemaOwner());
        	wrapper.setContentSearchResults(_latestResultsArray, false);
            ((ContentSearchResults)nextPage).useWrapper(wrapper);
        } catch (Exception e){
            logger.error(e,e);
        }
        return nextPage;
    }
    
    /**
     * The query builders below share one contract. They return null when the user has no allowed
     * sites or anything fails. Otherwise they return SQL from ContentSearchResultsQueries, built
     * from the sort column (without direction), the selected locale, the channel and a site
     * condition that sqlForViews makes on alias T3. This one also passes the active user's guid.
     */
    private String fetchDocumentsILastModified(int sortTypeRequested){
    	
    	String results = null;
    	try {
    		NSArray allowedSites = allowedSitesForActiveUser();
    		if(allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				contentWrapper.schemaOwner();
				sql = ContentSearchResultsQueries.getInstance().fetchDocumentsILastModified(
						this.getKeyForSortType(sortTypeRequested, false),
						activeUser().guid(),
						selectedLocale.guid(), 
						contentWrapper.schemaOwner().guid(), 
						sqlForViews(allowedSites, "T3"));
	    		results = sql;
    		}
		} catch (Exception e2) {
			logger.error(e2, e2);
		}
    	return results;
    }
    
    private String fetchDocumentsNeedingApproval(int sortTypeRequested){
		
    	String results = null;
    	try {
			NSArray allowedSites = allowedSitesForActiveUser();
			NSArray stepsForUser = workflowStepsForUser();
			// Non-admin users need at least one workflow step assigned through their roles; admins
			// see every document that has a step.
			if(((stepsForUser != null && stepsForUser.count() > 0) || super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) && allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				String sqlForWrkflowSteps = " AND ( ";
	    		if(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()){
	    			sqlForWrkflowSteps += "T0.WFSTEPID IS NOT NULL ) ";
			    } else {
				    // Builds one condition per step row; two steps give " AND ( T0.WFSTEPID = 'a'
				    // OR T0.WFSTEPID = 'b'  ) ". Rows without a RECORDID are skipped.
				    for(int i=0; i<stepsForUser.count(); i++){
				        NSMutableDictionary dic = (NSMutableDictionary)stepsForUser.objectAtIndex(i);
				        if(dic.valueForKey("RECORDID") != null){
				            if(i==0){
			            		sqlForWrkflowSteps += "T0.WFSTEPID = '" + dic.valueForKey("RECORDID") + "' ";
				            } else {
				            	sqlForWrkflowSteps += "OR T0.WFSTEPID = '" + dic.valueForKey("RECORDID") + "' ";
				            }
				        }
				    }
				    sqlForWrkflowSteps += " ) ";
			    }
	    		
				contentWrapper.schemaOwner();
				sql = ContentSearchResultsQueries.getInstance().fetchDocumentsNeedingApproval(
						this.getKeyForSortType(sortTypeRequested, false),
						selectedLocale.guid(), 
						contentWrapper.schemaOwner().guid(), 
						sqlForViews(allowedSites, "T3"),
			    		sqlForWrkflowSteps);
				
	    		results = sql;
			} 
    	} catch(Exception e){
    		logger.error(e, e);
    	}
    	return results;
    }
    
    private String fetchDocumentsNeedingTranslation(int sortTypeRequested){
    	
    	String results = null;
    	try {
    		NSArray allowedSites = allowedSitesForActiveUser();
    		NSArray userLocales = null;
    		// Admins are checked against every locale of the active site, other users against
    		// their own locales. No locales means no query.
    		if(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()){
    			userLocales = super.activeSite().availableLocales();
    		} else {
    			userLocales = activeUser().locales();
    		}
    		if(userLocales != null && userLocales.count() > 0 && allowedSites != null && allowedSites.count() > 0){
    			String localeQualifier = "";
    			localeQualifier = "AND (T0.LOCALEID = '"; 
	    		// Two locales give "AND (T0.LOCALEID = 'x'  OR T0.LOCALEID = 'y' ) "; one locale
	    		// gives "AND (T0.LOCALEID = 'x' ) ".
	    		if(userLocales != null && userLocales.count() > 1){
	    			for(int i=0; i< userLocales.count(); i++){
	    				if(i == 0){
	    					localeQualifier += ((Locale)userLocales.objectAtIndex(i)).guid() + "' ";
	    				} else {
	    					localeQualifier += " OR T0.LOCALEID = '"+((Locale)userLocales.objectAtIndex(i)).guid() +"' ";
	    				}
	    			}
	    			localeQualifier += ") ";
	    		} else if(userLocales != null && userLocales.count() == 1){
	    			localeQualifier += ((Locale)userLocales.objectAtIndex(0)).guid() + "' ) ";
	    		}
	    		
	    		String subQuery = " AND T0.CONTENTID IN (SELECT T0.CONTENTID FROM CONTENTLOCALEREQUEST T0, CONTENT T1 WHERE T0.DATETRANSLATED IS NULL AND T0.ACTIVEREQUEST = 'Y' " + localeQualifier +
	    					" AND T1.LOCALEID = '" + selectedLocale.guid() + 
							"' AND T1.CONTENTCHANNELID = '" + contentWrapper.schemaOwner().guid() + 
							"'AND T0.CONTENTID = T1.RECORDID ) ";
	    		
				String sql = null;
				sql = ContentSearchResultsQueries.getInstance().fetchDocumentsNeedingTranslation(
						this.getKeyForSortType(sortTypeRequested, false),
						selectedLocale.guid(), 
						contentWrapper.schemaOwner().guid(), 
						sqlForViews(allowedSites, "T3"),
						localeQualifier);
	    		results = sql;
    		}
        } catch(Exception e){
        	logger.error(e, e);
        }
    	return results;
	}
	
	/**
	 * Calls the builder of the same name, passing the active user's guid.
	 */
	private String fetchMyDocuments(int sortTypeRequested){
		String results = null;
		try {
			NSArray allowedSites = allowedSitesForActiveUser();
			if(allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				sql = ContentSearchResultsQueries.getInstance().fetchMyDocuments(
						this.getKeyForSortType(sortTypeRequested, false), 
						activeUser().guid(), 
						selectedLocale.guid(), 
						contentWrapper.schemaOwner().guid(), 
						sqlForViews(allowedSites, "T3"));
	    		results = sql;
			}
		} catch (Exception e){
        	logger.error(e, e);
		}
		return results;
	}
	
	/**
	 * Calls the builder of the same name, passing the active user's guid.
	 */
	private String fetchMyMasterDocuments(int sortTypeRequested){
		String results = null;
		try {
			NSArray allowedSites = allowedSitesForActiveUser();
			if(allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				sql = ContentSearchResultsQueries.getInstance().fetchMyMasterDocuments(
						this.getKeyForSortType(sortTypeRequested, false),
						activeUser().guid(), 
						selectedLocale.guid(),
						contentWrapper.schemaOwner().guid(), 
						sqlForViews(allowedSites, "T3"));
	    		results = sql;
			}
		} catch(Exception e){
        	logger.error(e, e);
		}
		return results;
	}
	
	/**
	 * Calls the builder of the same name without a user guid.
	 */
	private String fetchAllMasterDocuments(int sortTypeRequested){
		String results = null;
		try {
			NSArray allowedSites = allowedSitesForActiveUser();
			if(allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				contentWrapper.schemaOwner();
				sql = ContentSearchResultsQueries.getInstance().fetchAllMasterDocuments(
						this.getKeyForSortType(sortTypeRequested, false),
						selectedLocale.guid(), 
						contentWrapper.schemaOwner().guid(), 
						sqlForViews(allowedSites, "T3"));
	    		results = sql;
			}
		} catch (Exception e){
        	logger.error(e, e);
		}
		return results;
	}
	
	/**
	 * Calls the builder of the same name, passing the active user's guid.
	 */
	private String fetchMyTranslatedDocuments(int sortTypeRequested){
		String results = null;
		try {
			NSArray allowedSites = allowedSitesForActiveUser();
			if(allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				sql = ContentSearchResultsQueries.getInstance().fetchMyTranslatedDocuments(
						this.getKeyForSortType(sortTypeRequested, false),
						activeUser().guid(),
						selectedLocale.guid(),
						contentWrapper.schemaOwner().guid(), 
						sqlForViews(allowedSites, "T3"));
	    		results = sql;
			}
		} catch(Exception e){
        	logger.error(e, e);
		}
		return results;
	}
	
	/**
	 * Calls the builder of the same name without a user guid.
	 */
	private String fetchAllTranslatedDocuments(int sortTypeRequested){
		String results = null;
		try {
			NSArray allowedSites = allowedSitesForActiveUser();
			if(allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				contentWrapper.schemaOwner();
				sql = ContentSearchResultsQueries.getInstance().fetchAllTranslatedDocuments(
						this.getKeyForSortType(sortTypeRequested, false),
						selectedLocale.guid(), 
						contentWrapper.schemaOwner().guid(), 
						sqlForViews(allowedSites, "T3"));
	    		results = sql;
			}
		} catch(Exception e){
        	logger.error(e, e);
		}
		return results;
	}
	
	/**
	 * Calls the builder of the same name, passing the active user's guid.
	 */
	private String fetchMyPendingDocuments(int sortTypeRequested){
	    String results = null;
	    try {
	    	NSArray allowedSites = allowedSitesForActiveUser();
	    	if(allowedSites != null && allowedSites.count() > 0){
	    		String sql = null;
	    		DataBaseTypes.sqlDate();
	    		sql = ContentSearchResultsQueries.getInstance().fetchMyPendingDocuments(
	    				this.getKeyForSortType(sortTypeRequested, false),
	    				activeUser().guid(), 
	    				selectedLocale.guid(), 
	    				contentWrapper.schemaOwner().guid(), 
	    				sqlForViews(allowedSites, "T3"));
	    					
	    		results = sql;
	    	}
	    } catch (Exception e){
	    	logger.error(e, e);
	    }
	    return results;
	}
	    
    /**
     * Calls the builder of the same name, passing the active user's guid.
     */
    private String fetchMyExpiredDocuments(int sortTypeRequested){
        String results = null;
        try {
            NSArray allowedSites = allowedSitesForActiveUser();
            if(allowedSites != null && allowedSites.count() > 0){
            	String sql = null;
            	DataBaseTypes.sqlDate();
                sql = ContentSearchResultsQueries.getInstance().fetchMyExpiredDocuments(
                		this.getKeyForSortType(sortTypeRequested, false),
                		activeUser().guid(), 
                		selectedLocale.guid(), 
                		contentWrapper.schemaOwner().guid(), 
                		sqlForViews(allowedSites, "T3"));
                				
            	results = sql;
            }
        } catch (Exception e){
        	logger.error(e, e);
        }
        return results;
    }
    	    
	/**
	 * Calls the builder of the same name, passing the active user's guid.
	 */
	private String fetchMyPublishedDocuments(int sortTypeRequested){
	    String results = null;
	    try {
	    	NSArray allowedSites = allowedSitesForActiveUser();
	    	if(allowedSites != null && allowedSites.count() > 0){
	    		String sql = null;
	    		DataBaseTypes.sqlDate();
	    		sql = ContentSearchResultsQueries.getInstance().fetchMyPublishedDocuments(
	    		    	this.getKeyForSortType(sortTypeRequested, false),
	    		    	activeUser().guid(), 
	    		    	selectedLocale.guid(), 
	    		    	contentWrapper.schemaOwner().guid(), 
	    				sqlForViews(allowedSites, "T3"));
	    					
	    		results = sql;
	    	}
	    } catch (Exception e){
	    	logger.error(e, e);
	    }
	    return results;
	}
	    
    /**
     * Calls the builder of the same name, passing the active user's guid.
     */
    private String fetchMyUnpublishedDocuments(int sortTypeRequested){
        String results = null;
        try {
            NSArray allowedSites = allowedSitesForActiveUser();
            if(allowedSites != null && allowedSites.count() > 0){
            	String sql = null;
                sql = ContentSearchResultsQueries.getInstance().fetchMyUnpublishedDocuments(
            			this.getKeyForSortType(sortTypeRequested, false),
		                activeUser().guid(), 
		                selectedLocale.guid(), 
		                contentWrapper.schemaOwner().guid(), 
		                sqlForViews(allowedSites, "T3"));
                				
         	   results = sql;
            }
        } catch (Exception e){
        	logger.error(e, e);
        }
        return results;
    }
    
    /**
     * Calls the builder of the same name, passing the active user's guid.
     */
    private String fetchMyDocumentsInWorkflow(int sortTypeRequested){
    	String results = null;
    	try {
    		NSArray allowedSites = allowedSitesForActiveUser();
			if(allowedSites != null && allowedSites.count() > 0){
	    		String sql = null;
	    		sql = ContentSearchResultsQueries.getInstance().fetchMyDocumentsInWorkflow(
	    				this.getKeyForSortType(sortTypeRequested, false),
	    				activeUser().guid(), 
	    				selectedLocale.guid(), 
	    				contentWrapper.schemaOwner().guid(), 
	    				sqlForViews(allowedSites, "T3"));
	    		results = sql;
			}
		} catch (Exception e){
        	logger.error(e, e);
		}
		return results;
    }
    
    /**
     * Calls the builder of the same name with the active user's guid and the given step's guid;
     * fetchAndSortResults picks the step from the filter code.
     */
    private String fetchMyDocumentsInWorkflowStep(WorkflowStep step, int sortTypeRequested){
    	String results = null;
    	try {
			NSArray allowedSites = allowedSitesForActiveUser();
    		if(allowedSites != null && allowedSites.count() > 0){
    			String sql = null;
    			sql = ContentSearchResultsQueries.getInstance().fetchMyDocumentsInWorkflowStep(
    					this.getKeyForSortType(sortTypeRequested, false),
    					activeUser().guid(), 
    					selectedLocale.guid(), 
    					contentWrapper.schemaOwner().guid(), 
    					step.guid(),
    					sqlForViews(allowedSites, "T3"));
    			
    			results = sql;
    		}
		} catch (Exception e){
        	logger.error(e, e);
		}
		return results;
    }
    
    /**
     * Calls the builder of the same name without a user guid.
     */
    private String fetchAllDocuments(int sortTypeRequested){
    	String results = null;
    	try {
    		NSArray allowedSites = allowedSitesForActiveUser();
			if(allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				contentWrapper.schemaOwner();
				sql = ContentSearchResultsQueries.getInstance().fetchAllDocuments(
						this.getKeyForSortType(sortTypeRequested, false),
						selectedLocale.guid(), 
						contentWrapper.schemaOwner().guid(), 
						sqlForViews(allowedSites, "T3"));
	    		results = sql;
			}
		} catch (Exception e){
        	logger.error(e, e);
		}
		return results;
    }
	
    /**
     * Calls the builder of the same name without a user guid.
     */
    private String fetchAllExpiredDocuments(int sortTypeRequested){
        String results = null;
        try {
            NSArray allowedSites = allowedSitesForActiveUser();
            if(allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				
				DataBaseTypes.sqlDate();
				contentWrapper.schemaOwner();
                sql = ContentSearchResultsQueries.getInstance().fetchAllExpiredDocuments(
		                this.getKeyForSortType(sortTypeRequested, false),
		                selectedLocale.guid(), 
		                contentWrapper.schemaOwner().guid(), 
		                sqlForViews(allowedSites, "T3"));
                				
            	results = sql;
            }
        } catch (Exception e){
        	logger.error(e, e);
        }
        return results;
    }
    	    
    /**
     * Calls the builder of the same name without a user guid.
     */
    private String fetchAllPendingDocuments(int sortTypeRequested){
        String results = null;
        try {
            NSArray allowedSites = allowedSitesForActiveUser();
            if(allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				DataBaseTypes.sqlDate();
				contentWrapper.schemaOwner();
                sql = ContentSearchResultsQueries.getInstance().fetchAllPendingDocuments(
                		this.getKeyForSortType(sortTypeRequested, false),
		                selectedLocale.guid(), 
		                contentWrapper.schemaOwner().guid(), 
		                sqlForViews(allowedSites, "T3"));
                				
            	results = sql;
            }
        } catch (Exception e){
        	logger.error(e, e);
        }
        return results;
    }
    	    
    /**
     * Calls the builder of the same name without a user guid.
     */
    private String fetchAllPublishedDocuments(int sortTypeRequested){
        String results = null;
        try {
            NSArray allowedSites = allowedSitesForActiveUser();
            if(allowedSites != null && allowedSites.count() > 0){
				String sql = null;
				
				DataBaseTypes.sqlDate();
				contentWrapper.schemaOwner();
                sql = ContentSearchResultsQueries.getInstance().fetchAllPublishedDocuments(
		                this.getKeyForSortType(sortTypeRequested, false),
		                selectedLocale.guid(), 
		                contentWrapper.schemaOwner().guid(), 
		                sqlForViews(allowedSites, "T3"));
                				
            	results = sql;
            }
        } catch (Exception e){
        	logger.error(e, e);
        }
        return results;
    }
        
    /**
     * Calls the builder of the same name without a user guid.
     */
    private String fetchAllUnpublishedDocuments(int sortTypeRequested){
        String results = null;
        try {
            NSArray allowedSites = allowedSitesForActiveUser();
            if(allowedSites != null && allowedSites.count() > 0){
            	String sql = null;
            	contentWrapper.schemaOwner();
                sql = ContentSearchResultsQueries.getInstance().fetchAllUnpublishedDocuments(
                		this.getKeyForSortType(sortTypeRequested, false),
		                selectedLocale.guid(), 
		                contentWrapper.schemaOwner().guid(), 
		                sqlForViews(allowedSites, "T3"));
                				
            	results = sql;
            }
        } catch (Exception e){
        	logger.error(e, e);
        }
        return results;
    }
    
    /**
     * Calls the builder of the same name without a user guid.
     */
    private String fetchAllDocumentsInWorkflow(int sortTypeRequested){
    	String results = null;
    	
    	try {
			NSArray allowedSites = allowedSitesForActiveUser();
    		if(allowedSites != null && allowedSites.count() > 0){
    			String sql = null;
    			contentWrapper.schemaOwner();
    			sql = ContentSearchResultsQueries.getInstance().fetchAllDocumentsInWorkflow(
    					this.getKeyForSortType(sortTypeRequested, false),
    					selectedLocale.guid(), 
    					contentWrapper.schemaOwner().guid(), 
    					sqlForViews(allowedSites, "T3"));
    			results = sql;
    		}
		} catch (Exception e){
        	logger.error(e, e);
		}
		return results;
    }
    
    /**
     * Calls the builder of the same name with the channel read once into cChannel and the given
     * step's guid, without a user guid.
     */
    private String fetchAllDocumentsInWorkflowStep(WorkflowStep step, int sortTypeRequested){
    	String results = null;
    	try {
			NSArray allowedSites = allowedSitesForActiveUser();
    		if(allowedSites != null && allowedSites.count() > 0){
	    		String sql = null;
	    		ContentChannel cChannel = contentWrapper.schemaOwner();
	    		sql = ContentSearchResultsQueries.getInstance().fetchAllDocumentsInWorkflowStep(
	    				this.getKeyForSortType(sortTypeRequested, false),
	    				selectedLocale.guid(), 
	    				cChannel.guid(), 
	    				step.guid(),
	    				sqlForViews(allowedSites, "T3"));
	    		
	    		results = sql;
    		}
		} catch (Exception e){
        	logger.error(e, e);
		}
		return results;
    }
	
	/**
	 * Runs the SQL to get record ids, then fetches the ContentText objects whose recordID equals
	 * any of them through one OR qualifier, capped at fetchLimit(). No ordering is passed to that
	 * second fetch, so callers sort the list afterwards. Empty SQL, no rows, or any failure gives
	 * null.
	 */
	public NSArray executeFetch(String sql){
		NSArray results = null;
		if(sql != null && sql.length() > 0){
			try {
				NSArray fetchResults = EOUtilities.rawRowsForSQL(defaultEditingContext(), "Content", sql, null);
				
				if(fetchResults != null && fetchResults.count() > 0){
					EOOrQualifier qualifiers = null;
					NSMutableArray orQualifier = new NSMutableArray();
					for(int i=0;  i<fetchResults.count(); i++){
						NSMutableDictionary dic = (NSMutableDictionary)fetchResults.objectAtIndex(i);
						// Each raw row must carry a RECORDID column; three rows give a three-term
						// OR qualifier.
						orQualifier.addObject(AbstractEO.equalsQualifier(AbstractEO.recordIDNonClassKey(), dic.valueForKey("RECORDID")));
					}
					qualifiers = new EOOrQualifier(orQualifier);
					
					results = AbstractEO.fetchWithQualifier(defaultEditingContext(), CONTENTTEXT_ENTITY, qualifiers, this.fetchLimit());
				}
			} catch (Exception e){
	        	logger.error(e, e);
	        }
		}
		if(logger.isDebugEnabled()) logger.debug("# RESULTS: " + (results==null ? -1 : results.size()) + ", SQL:" + sql);
		
		return results;
	}
     
    /**
     * Returns, as raw rows with a RECORDID key, the workflow steps linked through security roles
     * to the active user's roles. Any failure gives null, which fetchDocumentsNeedingApproval
     * treats as no steps.
     */
    private NSArray workflowStepsForUser(){
    	String SQL = "SELECT T0.RECORDID AS RECORDID FROM WORKFLOWSTEP T0, SECURITYROLE T2, USERROLE T3, USERINFORMATION T4, SECURITYROLEWORKFLOW T1 WHERE T4.RECORDID = '" + 
    				activeUser().guid() + "' AND T1.ROLEID = T2.RECORDID AND T2.RECORDID = T3.ROLEID AND T3.USERID = T4.RECORDID AND T0.RECORDID = T1.WORKFLOWSTEPID";
    	
		try{
	    	return EOUtilities.rawRowsForSQL(defaultEditingContext(), "Content", SQL, null);
    	}
    	catch(Exception e){
    		return null;
    	}
	}
	
	/**
	 * On Oracle, returns the row cap added after the closing parenthesis, such as " where rownum
	 * <= 200"; on other databases, an empty string.
	 */
	public String appendFetchLimitToEnd(){
		String sql = "";
		
		if(DataBaseTypes.isOracle()){
			sql = " where rownum <= " + fetchLimit();
		}
		return sql;
	}
	
	/**
	 * On SQL Server, returns " TOP 200 " (for a limit of 200), which is inserted after SELECT
	 * DISTINCT; elsewhere, an empty string.
	 */
	public String appendFetchLimitToFront(){
		String sql = "";
		
		if(DataBaseTypes.isMsSqlServer()){
			sql = " TOP " + fetchLimit() + " ";
		}
		return sql;
	}
	
	/**
	 * Reads the cap from CONTENTSEARCHRESULTS_MAX on every call and stores it in the static field.
	 * "500" gives 500, an unparsable value gives 200, and a missing value keeps the last stored
	 * number.
	 */
	public int fetchLimit() {
		
		String value = getConfigParameter(CONTENTSEARCHRESULTS_MAX);
        if (value != null && value.length() > 0) {
            try {
                fetchLimit = Integer.parseInt(value);
            }
            catch (Exception e) {
                fetchLimit = 200;
            }
            return fetchLimit;
        }
        return fetchLimit;
	}
	
	/**
	 * Builds an SQL condition matching rows whose OBJECTID starts with any allowed site's object
	 * id. The ids are reduced so that none is a prefix of another, with the shorter one kept:
	 * sites AB and ABC give " AND (T3.OBJECTID like 'AB%' ) ". No sites gives an empty string, and
	 * errors are logged.
	 */
	public static String sqlForViews(NSArray sites, String alias){
    	NSMutableArray objectIDArray = new NSMutableArray();
        String siteQualifier = "";
        if(sites != null){
			try{
		    	int i = sites.count();
		    	while (i > 0){
		    		i--;
		    		String siteObjectID = ((Site)sites.objectAtIndex(i)).objectID();
					
			    	boolean found = false;
			        if(objectIDArray == null && objectIDArray.count() <= 0){
			            if(!objectIDArray.containsObject(siteObjectID)){
			                objectIDArray.addObject(siteObjectID);
			            }
	    			}
	    			else {
	    				int j = objectIDArray.count();
	    				while(j > 0){
	    					j--;
	    					String candidate = (String)objectIDArray.objectAtIndex(j);
	    					// The new id extends one already kept, so that kept prefix covers it
	    					// and it is not added.
	    					if(siteObjectID.startsWith(candidate)){
	    						found = true;
	    					}
	    					else if(candidate.startsWith(siteObjectID)){
	    						// The new id is a prefix of a kept one, so it replaces that one.
	    						// Walking j downward means the removal does not shift entries
	    						// still to be visited.
	    						objectIDArray.removeObject(candidate);
			                    if(!objectIDArray.containsObject(siteObjectID)){
			                        objectIDArray.addObject(siteObjectID);
			                    }
                            found = true;
                        }
	    				}
	    				if(!found && !objectIDArray.containsObject(siteObjectID)){
	    					objectIDArray.addObject(siteObjectID);
	    				}
	    			}
		    	}

                // The terms are joined with OR inside one pair of parentheses, each a prefix match
                // on the given table alias.
                if(objectIDArray != null && objectIDArray.count() > 0){
                    siteQualifier = " AND (" + alias+".OBJECTID like '"+(String)objectIDArray.objectAtIndex(0)+"%' ";
                    for(int index=1; index < objectIDArray.count(); index++){
                        String stringID = (String)objectIDArray.objectAtIndex(index);
                        siteQualifier += "OR "+alias+".OBJECTID like '"+stringID+"%' ";
                    }
                    siteQualifier += ") ";
                }
	    	}
	    	catch(Throwable exception)
	    	{
                logger.error(exception, exception);
	    	}
	    }
        return(siteQualifier);
    }
	
    /**
     * Lists the bulk actions in a fixed order, each present only when its permission check passes.
     * Publish and unpublish share one check, as do change owner, start date and end date.
     */
    public NSArray<BulkUpdateAction> actionList() {
    	NSMutableArray actions = new NSMutableArray();
        if (canDeleteContent()) {
        	actions.addObject(BulkUpdateAction.DELETE);
        }
        if (canPublishContent()) {
        	actions.addObject(BulkUpdateAction.PUBLISH);
        	actions.addObject(BulkUpdateAction.UNPUBLISH);
        }
        if (canTranslate()) {
            actions.addObject(BulkUpdateAction.TRANSLATE);
        }
        if (canBulkUpdateCategories()){
            actions.addObject(BulkUpdateAction.CHANGECATEGORIES);
        }
        if (canBulkUpdateViews()){
            actions.addObject(BulkUpdateAction.CHANGEVIEWS);
        }
        if (canModifyContent()) {
        	actions.addObject(BulkUpdateAction.CHANGEOWNER);
        	actions.addObject(BulkUpdateAction.CHANGESTARTDATE);
        	actions.addObject(BulkUpdateAction.CHANGEENDDATE);
        }
        return actions;
    }
    
    public String noSelectionString() {
        return getLocalizedResource("SELECT_AN_ACTION");
    }
    
    /**
     * Returns the localized label for action, the current item of the action list; values without
     * a case give an empty string.
     */
    public String actionName() {
        String actionName = "";
        
        switch (action) {
	        case CHANGESTARTDATE: actionName = getLocalizedResource("CHANGESTARTDATE_ACTION"); break;
	        case CHANGEENDDATE: actionName = getLocalizedResource("CHANGEENDDATE_ACTION"); break;
            case DELETE                : actionName = getLocalizedResource("DELETE_ACTION"); break;
            case PUBLISH            : actionName = getLocalizedResource("PUBLISH_ACTION"); break;
            case UNPUBLISH            : actionName = getLocalizedResource("UNPUBLISH_ACTION"); break;
            case TRANSLATE            : actionName = getLocalizedResource("TRANSLATE_ACTION"); break;
            case CHANGEOWNER    : actionName = getLocalizedResource("CHANGEOWNER_ACTION"); break;
            case CHANGECATEGORIES   : actionName = getLocalizedResource("CHANGECATEGORIES_ACTION"); break;
            case CHANGEVIEWS        : actionName = getLocalizedResource("CHANGEVIEWS_ACTION"); break;
        }
            
        return actionName;
    }
    
    /**
     * Returns the page that started the advanced search; a search wrapper is required.
     */
    public WOComponent refineSearch() {
        return contentWrapper.contentSearchWrapper().retPage();
    }

    /**
     * Opens an empty search for the same channel, carrying over batch mode and the batch. In
     * related-content mode the original document and its wrapper go along, so the next results can
     * be linked to it. Database errors are logged and give null or a partly set-up page.
     */
    public WOComponent newSearch() {
		ContentFind nextPage = null;
		try {
			nextPage = pageWithName(ContentFind.class);
			nextPage.setContentBatchMode(contentBatchMode());
			nextPage.setBatch(batch);
			ContentWrapper newContentWrapper = new ContentWrapper();
			if(contentWrapper != null && contentWrapper.getLookingForRelatedContent()){
				newContentWrapper.setLookingForRelatedContent(true);
				newContentWrapper.setContentText(contentWrapper.contentText());
				newContentWrapper.setOriginalContentWrapper(contentWrapper.getOriginalContentWrapper());
				nextPage.setRelatedContentFlag(true);
				nextPage.setSelectedChannel(selectedChannel);
			}
			newContentWrapper.setSchemaOwner(contentWrapper.schemaOwner());
			nextPage.useWrapper(newContentWrapper);
 		} catch (CVDatabaseException exception) {
            ExceptionLogWriter.logException(exception, "ContentSearchResult.newSearch()");
 		}
 		return nextPage;
    }
    
    /**
     * True when this list came from an advanced search that recorded a return page.
     */
    public boolean referredBySearch(){
    	return (contentWrapper != null && contentWrapper.contentSearchWrapper() != null && contentWrapper.contentSearchWrapper().retPage() != null);
    }
    
    /**
     * Icon for a master-document row: a lock icon when it is checked out, otherwise
     * master_doc.gif.
     */
    public String imageForBaseLocale(){
    	String image = "";
    	if(contentIsCheckedOut()){
    		image = checkOutImage(true);
    	} else {
    		image = "master_doc.gif";
    	}
    	return image;
    }
    
    /**
     * Translation-row counterpart of imageForBaseLocale.
     */
    public String imageForTranslation(){
    	String image = "";
    	if(contentIsCheckedOut()){
    		image = checkOutImage(false);
    	} else {
    		image = "translated_doc.gif";
    	}
    	return image;
    }
    
    /**
     * Returns a complete HTML title attribute, quotes included. Its text says whether the row is
     * checked out by the active user or by someone else, or shows the master-document legend.
     */
    public String titleForBaseLocale(){
    	StringBuffer sb = new StringBuffer();
    	sb.append("title = \"");
    	if(contentIsCheckedOut()){
    		if(aContentText.checkedOutById() != null && aContentText.checkedOutById().equals(super.activeUser().guid())){
    			sb.append(cvSession().getLocalizedResource("CONTENTSEARCHRESULTS_CHECKOUT_BY_ACTIVE_USER"));
    		} else {
    			sb.append(cvSession().getLocalizedResource("CONTENTSEARCHRESULTS_CHECKOUT_BY_OTHER_USER"));
    		}
    	} else {
   			sb.append(cvSession().getLocalizedResource("CONTENTSEARCHRESULTS_MASTER_DOC_LEGEND"));
    	}
    	sb.append("\"");
    	return sb.toString();
    }
    
    /**
     * Translation-row counterpart of titleForBaseLocale.
     */
    public String titleForTranslation(){
    	StringBuffer sb = new StringBuffer();
    	sb.append("title = \"");
    	if(contentIsCheckedOut()){
    		if(aContentText.checkedOutById() != null && aContentText.checkedOutById().equals(super.activeUser().guid())){
    			sb.append(cvSession().getLocalizedResource("CONTENTSEARCHRESULTS_TRANSLATED_CHECKOUT_BY_ACTIVE_USER"));
    		} else {
    			sb.append(cvSession().getLocalizedResource("CONTENTSEARCHRESULTS_TRANSLATED_CHECKOUT_BY_OTHER_USER"));
    		}
    	} else {
    		sb.append(cvSession().getLocalizedResource("CONTENTSEARCHRESULTS_TRANSLATE_DOC_LEGEND"));
    	}
    	sb.append("\"");
    	return sb.toString();
    }
    public boolean contentBatchMode(){
		return(contentBatchMode);
	}
	
	public void setContentBatchMode(boolean value){
		contentBatchMode = value;
	}
	
	/**
	 * While in a content batch this will return the associated
	 * ContentBatchRequest.
	 * @return ContentBatchRequest
	 */
	public ContentBatchRequest getBatch() {
		return batch;
	}
    	
	/**
	 * Set the batch associated with the current content.
	 * @param batch ContentBatchRequest
	 */
	public void setBatch(ContentBatchRequest batch) {
		this.batch = batch;
	}

	/**
	 * Returns true if the batch was viewed in a read only environment.
	 * @return boolean
	 */
	public boolean	batchView(){
		return(batchView);
	}
	
	/**
	 * Sets whether the batch is viewed in a read only environment.
	 * @param value if true, this indicates the batch was viewed in a
	 * Read only environment.
	 */
	public void	setBatchView(boolean value){
		batchView = value;
	}
	
	/**
	 * Batch mode uses the edit page wrapper; other lists use the content page wrapper.
	 */
	public String wrapperComponent() 
	{
		String wrapper = "ContentPageWrapper";
		if (contentBatchMode()) {
			wrapper = "EditPageWrapper";
		}
		return(wrapper);
	}
	
	/**
	 * True for batch status E, compared case-insensitively; rows of such a batch cannot be
	 * selected.
	 */
	public boolean batchWasExported() {
		return(batch != null && batch.status() != null && batch.status().equalsIgnoreCase("E"));
	}
	
	/**
	 * True for batch status D, compared case-insensitively.
	 */
	public boolean batchWasCompleted()
	{
		return(batch != null && batch.status() != null && batch.status().equalsIgnoreCase("D"));
	}
	
	/**
	 * A batch is editable only while its status is neither E nor D; with no batch set, this is
	 * true.
	 */
	public boolean batchIsEditable()
	{
		return(!batchWasExported() && !batchWasCompleted());
	}
	
	public boolean hasSpreadsheetToDownload() {
		return(spreadSheetDetails != null);
	}
	
	/**
	 * Fills the download page named by the export details. Calling it without details throws
	 * IllegalStateException, so check hasSpreadsheetToDownload first.
	 */
	public WOComponent spreadSheetDownloadPage()
	{
		if(logger.isDebugEnabled())logger.debug("spreadSheetDownloadPage(): spreadSheetDetails=" + spreadSheetDetails);
		if(hasSpreadsheetToDownload())
		{
			MSExcelFileDownload excelPage = (MSExcelFileDownload)pageWithName(spreadSheetDetails.getDownloadPageName());
			spreadSheetDetails.populate(excelPage);
			return(excelPage);
		}
		else
		{
			throw new IllegalStateException("ERROR: There is no spreadsheet to download.");
		}
	}

	public SpreadSheetDetails getSpreadSheetDetails() {
		return spreadSheetDetails;
	}

	public void setSpreadSheetDetails(SpreadSheetDetails spreadSheetDetails) {
		this.spreadSheetDetails = spreadSheetDetails;
	}

	public boolean isSpreadSheetExportError() {
		return spreadSheetExportError;
	}


	public void setSpreadSheetExportError(boolean spreadSheetExportError) {
		this.spreadSheetExportError = spreadSheetExportError;
	}

	/**
	 * Decides which page the progress screen returns to when the export job finishes.
	 */
	public static class ReturnPageFlow implements BackgroundThread.IBackgroundJobPageFlow<SpreadSheetDetails>
	{
		/**
		 * Set by setErrorMessage when the job reports an unhandled exception; it takes precedence
		 * over the job's result.
		 */
		private boolean hasUnhandledException;
		private ContentSearchResults successPage;
		private ContentSearchResults errorPage;
		private WOComponent returnPage;

		public ReturnPageFlow(ContentSearchResults successPage, ContentSearchResults errorPage) {
			this.successPage = successPage;
			this.errorPage = errorPage;
		}

		@Override
		public WOComponent getReturnPage(BackgroundThread.IRunnableFuture<SpreadSheetDetails> spreadSheetBuilder) {
			// Works out the page once and caches it, so repeated calls get the same page and read
			// the job's result only once. With no reported error, the builder's result is stored
			// on the success page. An error, or an ExecutionException from get(), clears the
			// details and flags the export error on the error page.
			if(this.returnPage == null)
			{
				WOComponent returnPage;
				if(hasUnhandledException)
				{
					errorPage.setSpreadSheetDetails(null);
					errorPage.setSpreadSheetExportError(true);
					returnPage = errorPage;
				}
				else
				{
					try {
						successPage.setSpreadSheetDetails(spreadSheetBuilder.get());
						successPage.setSpreadSheetExportError(false);
						returnPage =  successPage;
					} catch (ExecutionException e) {
						errorPage.setSpreadSheetDetails(null);
						errorPage.setSpreadSheetExportError(true);
						returnPage = errorPage;
					}
				}
				this.returnPage = returnPage;
			}
			return this.returnPage;
		}

		@Override
		public void setErrorMessage(String errorMessage, Exception e) {
			// The message and exception are not kept; only the flag matters to getReturnPage.
			hasUnhandledException = true;
		}
		
	}
	/**
	 * Exports the ticked documents, but only when a list is loaded and something is ticked;
	 * otherwise selectionError is set, old details are cleared and null is returned. The sheet is
	 * named after the channel in the active locale, or UnknownChannel when that name is blank.
	 */
	public WOComponent exportSpreadSheet()
	{
		WOComponent nextPage = null;
		selectionError = false;
		if((_latestResultsArray != null && !_latestResultsArray.isEmpty()) && validateSelection())
		{
			String workbookName = "ContentList";
			String channelName = contentWrapper.contentChannelName(super.cvSession().activeLocale());
			if(channelName == null || channelName.trim().length() == 0) {
				channelName = "UnknownChannel";
			}
			
			String sheetName = channelName;
			
			ProgressComponent progressComponent = pageWithName(ProgressComponent.class);
			// Only record ids go to the builder, which runs on another thread; the page's own
			// objects are not passed.
			NSArray<String> contentTextGUIDs = AbstractEO.recordIDsForAbstractEOs(_selectedObjects);
			ContentTextSpreadSheetBuilder builder = new ContentTextSpreadSheetBuilder(sheetName, activeLocale().localeCode(), contentTextGUIDs, newUninitializedTokenScanner());
			// This page serves as both the success and the error target, so its details and error
			// flag show the outcome when the user comes back.
			BackgroundThread<SpreadSheetDetails> thread = new BackgroundThread<SpreadSheetDetails>("Content Search Results Excel Export",new ReturnPageFlow(this, this), builder);
			builder.setProgressStatus(thread);
			thread.setProgressComponent(progressComponent);
			progressComponent.useThread(thread);
			progressComponent.setWrapperPage("ClearWrapper");
			progressComponent.setPageTitle(super.getLocalizedResource("EXPORTDATA_PAGE_TITLE"));
			// The job runs on the thread pool while the progress page is returned at once.
			ThreadPool.execute(thread);
			nextPage = progressComponent;
		}
		else 
		{
			selectionError = true;
			setSpreadSheetDetails(null);
		}
		return(nextPage);
	}

	/**
	 * Opens the bulk update report list for this channel's wrapper, prepared for display.
	 */
	public WOComponent bulkUpdateList()
	{
		BulkUpdateReportList nextPage = pageWithName(BulkUpdateReportList.class);
		nextPage.useWrapper(contentWrapper);
		nextPage.initializeForRendering();
		return(nextPage);
	}
	/**
	 * Only addAction is checked here, against canAddContent; every other action name passes.
	 */
	private boolean isUserAuthorizedForAction(String action){
		boolean validRequest = true;
		if("addAction".equalsIgnoreCase(action) && !canAddContent()){
			validRequest = false;
		}
		return validRequest;
	}
}
