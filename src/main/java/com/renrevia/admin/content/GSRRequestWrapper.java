/*
 * Holds one GSRRequest plus the locale code and date-time format used to present it, and serves
 * localized labels, a total-time string and a state string for a report. Build it with a locale
 * code and a format, then call init(ec, request) to load the request, compute its total time and
 * fetch processing stats through GSRDocDetail. Every label getter looks up a fixed resource key
 * through CVLocalizedResourceManager using the current locale code. GSRRequestDataExtractor reads
 * all of these values when it builds its columns.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.model.GSRDocDetail;
import com.renrevia.model.GSRRequest;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.webobjects.eocontrol.EOEditingContext;

import javax.xml.datatype.Duration;

import org.apache.log4j.Logger;

public class GSRRequestWrapper {

    public static Logger logger = Logger.getLogger(GSRRequestWrapper.class);
    
    /**
     * Rejects a null locale code or format with IllegalArgumentException; the request and stats
     * stay null until init(ec, request) is called.
     */
    public GSRRequestWrapper(String activeLocaleCode, String activeLocaleDateTimeFormat) {
        init(activeLocaleCode, activeLocaleDateTimeFormat);
    }

    public GSRDocDetail.GSRProcessingStats getProcessingStats() { return processingStats; }
    public GSRRequest getRequest() { return request; }
    /**
     * Only replaces the request, so totalTime and processingStats still describe whatever init(ec,
     * request) last loaded.
     */
    public void setRequest(GSRRequest request) { this.request = request; }
    public String getTotalTime() { return totalTime; }
    protected String activeLocaleDateTimeFormat() { return activeLocaleDateTimeFormat; }

    /**
     * Must be called before the stats or total time are read; totalTime is computed from the
     * request just stored, and the stats are fetched through the given editing context.
     */
    public void init(EOEditingContext ec, GSRRequest request) {
        this.request = request;
        totalTime = calculateTotalTime();
        processingStats = GSRDocDetail.getProcessingStats(ec, request);
    }

    /**
     * Resource keys looked up through getLocalizedResource, one per label getter below.
     */
    private static final String BYPASS_WORKFLOW = "GSR_BYPASS_WORKFLOW";
    private static final String DOCUMENTS_FAILED = "GSR_DOCUMENTS_FAILED";
    private static final String DOCUMENTS_PENDING = "GSR_DOCUMENTS_PENDING";
    private static final String DOCUMENTS_PUBLISHED = "GSR_DOCUMENTS_PUBLISHED";
    private static final String DOCUMENTS_SELECTED = "GSR_DOCUMENTS_SELECTED";
    private static final String DOCUMENTS_UPDATED = "GSR_DOCUMENTS_UPDATED";
    private static final String END_DATE = "SITE_WIDE_COMPLETION_DATE_LABEL";
    private static final String FIND_TEXT = "SITE_WIDE_FIND_TEXT_LABEL";
    private static final String FIND_WHOLE_WORDS_ONLY = "GSR_FINDWHOLEWORDSONLY_LABEL";
    private static final String LOCALES = "GSR_LOCALES_LABEL";
    private static final String CHANNELS = "SITE_WIDE_CONTENT_CHANNELS_LABEL";
    private static final String MATCHCASE = "GSR_MATCHCASE_LABEL";
    private static final String REPLACETEXT = "GSR_REPLACETEXT_LABEL";
    private static final String REQUESTED_BY = "SITE_WIDE_REQUESTEDBY_LABEL";
    private static final String RETAINCASE = "GSR_RETAINCASE_LABEL";
    private static final String START_DATE = "SITE_WIDE_START_DATE_LABEL";
    private static final String STATUS = "SITE_WIDE_STATUS_LABEL";
    private static final String SUPPRESS_NOTIFICATION = "GSR_SUPPRESS_NOTIFICATION";
    private static final String SUPPRESS_SUBSCRIPTIONS = "GSR_SUPPRESS_SUBSCRIPTIONS";
    private static final String SUPPRESS_TRANSLATIONS = "GSR_SUPPRESS_TRANSLATIONS";
    private static final String TOTAL_TIME_TO_COMPLETE = "GSR_TOTAL_TIME_TO_COMPLETE";
    private static final String SECTION_HEADING_REPORT_SUMMARY = "GSR_PAGE_SECTION_HEADING_REPORT_SUMMARY";
    private static final String SECTION_HEADING_FIND_CRITERIA = "GSR_FIND_PAGE_SECTION_HEADING_FIND_CRITERIA";
    private static final String SECTION_HEADING_REPLACE_CRITERIA = "GSR_FIND_PAGE_SECTION_HEADING_REPLACE_CRITERIA";
    private static final String SECTION_HEADING_OPTIONS_SELECTED = "GSR_PAGE_SECTION_HEADING_OPTIONS_SELECTED";
    private static final String PAGE_TITLE = "GSR_REPORT_SUMMARY_PAGE_TITLE";
    
    /**
     * Stays null when the request is null or has no completion date.
     */
    private String totalTime = null;
    
    private GSRRequest request;
    private GSRDocDetail.GSRProcessingStats processingStats;
    private String activeLocaleCode;
    private String activeLocaleDateTimeFormat;
    

    /**
     * Checks both values before storing either, so a failure leaves both fields untouched.
     */
    private void init(String activeLocaleCode, String activeLocaleDateTimeFormat) {
        
        if (activeLocaleCode == null)
            throw new IllegalArgumentException("ERROR: activeLocaleCode cannot be null!");
        
        if (activeLocaleDateTimeFormat == null)
            throw new IllegalArgumentException("ERROR: activeLocaleDateTimeFormat cannot be null!");
        
        
        this.activeLocaleCode = activeLocaleCode;
        this.activeLocaleDateTimeFormat = activeLocaleDateTimeFormat;        
    }

    /**
     * Every label getter goes through here, so the result follows whatever activeLocaleCode holds
     * at call time.
     */
    private String getLocalizedResource(String resourceSelector) {
        return CVLocalizedResourceManager.getLocalizedResource(resourceSelector, activeLocaleCode);
    }

    //- Calculates the total amount of time it took to process the GSR request. 
    private String calculateTotalTime() {
        // Uses the request currently stored in the field.
        return calculateTotalTime(request);
    }

    //- Calculates the total amount of time it took to process a GSR request. 
    static String calculateTotalTime(GSRRequest gsrRequest)  {
        String result = null;
        // An unfinished request, one with no completion date, yields null rather than a zero time.
        if (gsrRequest != null && gsrRequest.dateCompleted() != null) {
            
            // Elapsed milliseconds from when the request was added to when it was completed.
            long duration = gsrRequest.dateCompleted().getTime() - gsrRequest.dateAdded().getTime();
            
            Duration timeSpan = DateTimeUtils.toDuration(duration);
            if (timeSpan != null)
            {
                int totalDays = 0;
                // Years count as 365 days and months as 30; for example 1 month and 2 days gives
                // 32 days.
                totalDays = (timeSpan.getYears() * 365) + (timeSpan.getMonths() * 30) + (timeSpan.getDays());

                // For example 1 day, 2 h, 3 min and 4 s gives "1 days, 02:03:04 hours", while 0
                // days, 5 h and 6 min gives "05:06:00 hours".
                if (totalDays > 0)
                    result = String.format("%d days, %02d:%02d:%02d hours", totalDays, timeSpan.getHours(), timeSpan.getMinutes(), timeSpan.getSeconds());
                else                
                    result = String.format("%02d:%02d:%02d hours", timeSpan.getHours(), timeSpan.getMinutes(), timeSpan.getSeconds());        
            }
        }
        return result;
    }

    //- Create a Request State string in the form STATE By USERNAME if the Last Modified By User is not the requestor 
    //- and if the request state is *not* RUNNING or COMPLETED.
    static String requestState(GSRRequest request, String localeCode) {
        
        GSRRequest.RequestState state = request.requestState();
        String stateStr = request.requestState().toString();
        // The key is built from the state's string form, so each state needs a matching
        // "GSR_REQUEST_STATE_" resource.
        String stateStrLocalized = CVLocalizedResourceManager.getLocalizedResource("GSR_REQUEST_STATE_" + stateStr, localeCode);
        
        String result = stateStrLocalized; 
        if (state != GSRRequest.RequestState.RUNNING && state != GSRRequest.RequestState.COMPLETED) {
            
            // The suffix is added only when a last modifier is recorded and differs from the
            // requestor.
            if (request.lastModifiedBy() != null && !request.lastModifiedBy().equals(request.requestor())) {
                result += " By ";
                result += request.lastModifiedByFullName();                              
            }
        }
        
        return result;
    }
    
    /**
     * Uses the wrapper's current locale code; the extractor reaches it through requestState()
     * below.
     */
    public String requestState(GSRRequest request) {
        return requestState(request, activeLocaleCode);
    }
    
    public String activeLocaleCode() {
        return activeLocaleCode;
    }

    /**
     * Changes the locale for all later label lookups and state strings; columns already cached by
     * an extractor are not rebuilt.
     */
    public void setActiveLocaleCode(String activeLocaleCode) {
        this.activeLocaleCode = activeLocaleCode;
    }
    
    /**
     * Each label getter from here down returns the localized text of its key in the current
     * locale; the extractor calls them to fill its header column.
     */
    public String getLocalizedBypassWorkflowLabel() {
        return getLocalizedResource(BYPASS_WORKFLOW);
    }

    public String getLocalizedDocumentsFailedLabel() {
        return getLocalizedResource(DOCUMENTS_FAILED);
    }

    public String getLocalizedDocumentsPendingLabel() {
        return getLocalizedResource(DOCUMENTS_PENDING);
    }

    public String getLocalizedDocumentsPublishedLabel() {
        return getLocalizedResource(DOCUMENTS_PUBLISHED);
    }

    public String getLocalizedDocumentsSelectedLabel() {
        return getLocalizedResource(DOCUMENTS_SELECTED);
    }

    public String getLocalizedDocumentsUpdatedLabel() {
        return getLocalizedResource(DOCUMENTS_UPDATED);
    }

    public String getLocalizedEndDateLabel() {
        return getLocalizedResource(END_DATE);
    }

    public String getLocalizedFindLabel() {
        return getLocalizedResource(FIND_TEXT);
    }

    public String getLocalizedFindWholeWordsOnlyLabel() {
        return getLocalizedResource(FIND_WHOLE_WORDS_ONLY);
    }

    public String getLocalizedLocalesLabel() {
        return getLocalizedResource(LOCALES);
    }

    public String getLocalizedChannelsLabel() {
        return getLocalizedResource(CHANNELS);
    }

    public String getLocalizedMatchCaseLabel() {
        return getLocalizedResource(MATCHCASE);
    }

    public String getLocalizedReplaceLabel() {
        return getLocalizedResource(REPLACETEXT);
    }

    public String getLocalizedRequestedByLabel() {
        return getLocalizedResource(REQUESTED_BY);
    }

    public String getLocalizedRetainCaseLabel() {
        return getLocalizedResource(RETAINCASE);
    }

    public String getLocalizedStartDateLabel() {
        return getLocalizedResource(START_DATE);
    }

    public String getLocalizedRequestStateLabel() {
        return getLocalizedResource(STATUS);
    }

    public String getLocalizedSuppressNotificationLabel() {
        return getLocalizedResource(SUPPRESS_NOTIFICATION);
    }

    public String getLocalizedSuppressSubscriptionsLabel() {
        return getLocalizedResource(SUPPRESS_SUBSCRIPTIONS);
    }

    public String getLocalizedSuppressTranslationsLabel() {
        return getLocalizedResource(SUPPRESS_TRANSLATIONS);
    }    

    public String getLocalizedTotalTimeToCompleteLabel() {
        return getLocalizedResource(TOTAL_TIME_TO_COMPLETE);
    }
    
    public String getLocalizedSummarySectionHeading() {
        return getLocalizedResource(SECTION_HEADING_REPORT_SUMMARY);
    }

    public String getLocalizedFindSectionHeading() {
        return getLocalizedResource(SECTION_HEADING_FIND_CRITERIA);
    }

    public String getLocalizedReplaceSectionHeading() {
        return getLocalizedResource(SECTION_HEADING_REPLACE_CRITERIA);
    }

    public String getLocalizedOptionsSectionHeading() {
        return getLocalizedResource(SECTION_HEADING_OPTIONS_SELECTED);
    }

    public String getLocalizedPageTitle() {
        return getLocalizedResource(PAGE_TITLE);
    }
    
    /**
     * Describes the request stored in the wrapper, so a request must be set before this is called.
     */
    public String requestState() {
        return requestState(this.request);
    }
}
