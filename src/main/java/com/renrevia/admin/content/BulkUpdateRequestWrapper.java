/*
 * Builds the localized text and the document counts for a report page about one bulk update
 * request. The constructor fixes a locale code and a date-time format, and `init` attaches an
 * editing context and the request and caches the request's summary. The getters then read from
 * that request and summary. `getRequestParameterValues` parses the request's parameter XML on
 * demand, and as a side effect it fills the category and view name arrays and the two
 * bypass-workflow flags. Count getters add per-locale counter rows to the summary totals, choosing
 * different columns for PUBLISH requests.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.batchjobs.BulkUpdateAction;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeCategoriesParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeDateParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeOwnerParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeViewsParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkPublishParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkTranslateParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkUnpublishParameters;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class BulkUpdateRequestWrapper
{
    /**
     * Used only by `requestParametersValues` to log parameter XML that could not be read, together
     * with the request guid.
     */
    public static Logger    logger              = Logger.getLogger (BulkUpdateRequestWrapper.class);

    /**
     * Picks the language for channel, tag and view names and for every resource lookup. The
     * constructor rejects null, but `setActiveLocaleCode` accepts any value.
     */
    private String          activeLocaleCode;
    /**
     * Pattern passed to `DateTimeUtils.formatDate` when a start or end date parameter is shown.
     */
    private String          activeLocaleDateTimeFormat;

    /**
     * These constants are resource keys, not display text; each label getter passes one to
     * `getLocalizedResource`.
     */
    private static final String PAGE_TITLE             = "BULKUPDATE_REPORT_PAGE_TITLE";
    private static final String STATUS                 = "SITE_WIDE_STATUS_LABEL";
    private static final String CHANNEL                = "SITE_WIDE_CONTENT_CHANNELS_LABEL";
    private static final String REQUEST_TYPE           = "BULKUPDATE_TYPE_LABEL";
    private static final String REQUESTED_BY           = "SITE_WIDE_REQUESTEDBY_LABEL";
    private static final String START_DATE             = "SITE_WIDE_START_DATE_LABEL";
    private static final String COMPLETION_DATE        = "SITE_WIDE_COMPLETION_DATE_LABEL";
    private static final String TOTAL_TIME_TO_COMPLETE = "BULKUPDATE_TOTAL_TIME_TO_COMPLETE";
    private static final String LOCALES                = "BULKUPDATE_SELECTED_LOCALES_LABEL";
    private static final String DOCUMENTS_UPDATED      = "BULKUPDATE_NUM_DOCS_UPDATED";
    private static final String DOCUMENTS_SKIPPED      = "BULKUPDATE_NUM_DOCS_SKIPPED";
    private static final String DOCUMENTS_PROCESSED    = "BULKUPDATE_NUM_DOCS_PROCESSED";
    private static final String NUMBER_OF_ERRORS       = "BULKUPDATE_NUM_OF_ERROR";
    private static final String BYPASS_WORKFLOW_AND_PUBLISH       = "BULKUPDATE_BYPASS_WORKFLOW_AND_PUBLISH";
    private static final String VERSION       = "SITEWIDE_VERSION";
    private static final String MASTER_INDENTIFIER       = "MASTER_IDENTIFIER";
    private static final String CHANGE_OWNER       = "BULKUPDATE_ACTION_CHANGEOWNER";
    private static final String REQUEST_PARAMETERS = "BULKUPDATE_REQUEST_PARAMETERS";
    private static final String WORKFLOW       = "WORKFLOW";
    private static final String REPORT_SUMMARY_SECTION_HEADER    = "BULKUPDATE_REPORT_SUMMARY_SECTION_HEADER";
    private static final String DISPLAY_ON_DATE    = "BULKUPDATE_DISPLAY_ON_DATE";
    private static final String REMOVE_ON_DATE    = "BULKUPDATE_REMOVE_ON_DATE";
    private static final String CATEGORIES_ADDED    = "BULKUPDATE_CATEGORIES_ADDED";
    private static final String CATEGORIES_REMOVED    = "BULKUPDATE_CATEGORIES_REMOVED";
    private static final String VIEWS_ADDED    = "BULKUPDATE_VIEWS_ADDED";
    private static final String VIEWS_REMOVED    = "BULKUPDATE_VIEWS_REMOVED";
    /**
     * Needed only to resolve category and view GUIDs into `Tag` and `Site` objects; it stays null
     * until `init` runs.
     */
    private EOEditingContext editingContext = null;

    private BulkUpdateRequest request;
    /**
     * Set to whether the request's channel has workflow, and only for the date, category and view
     * request types. Both flags keep false until `getRequestParameterValues` has run for such a
     * request.
     */
    private boolean applyIsBypassWorkflowAndPublish = false;
    private boolean isBypassWorkflowAndPublish = false;
    /**
     * Cached once in `init`. `setRequest` does not refresh it, so after `setRequest` the counts
     * still come from the request given to `init`.
     */
    private BulkUpdateRequest.BulkUpdateSummary bulkUpdateSummary;

    /**
     * Each of these four arrays stays null until a non-empty list of resolved names is copied in.
     * Nothing resets them, so a later call that finds no names leaves the earlier values in place.
     */
    private String[] removedCategoryValue;
    private String[] addedCategoryValue;

    private String[] removedViewValue;
    private String[] addedViewValue;

    /**
     * Fails fast with `IllegalArgumentException` so that name lookups and date formatting never
     * run with a null locale code or a null pattern.
     */
    public BulkUpdateRequestWrapper(String activeLocaleCode, String activeLocalDateTimeFormat)
    {
        if (activeLocaleCode == null)
        {
            throw new IllegalArgumentException("ERROR: activeLocaleCode cannot be null");
        }

        if (activeLocalDateTimeFormat == null)
        {
           throw new IllegalArgumentException("ERROR: activeLocaleDateTimeFormat cannot be null");
        }

        this.activeLocaleCode = activeLocaleCode;
        this.activeLocaleDateTimeFormat = activeLocalDateTimeFormat;

    }

    /**
     * Must be called before any getter that reads the request or the summary, since those getters
     * dereference `request` and `bulkUpdateSummary` directly.
     */
    public void init(EOEditingContext ec, BulkUpdateRequest request)
    {
        this.request = request;
        bulkUpdateSummary= request.getBulkUpdateSummary();
        this.editingContext = ec;
    }

    public BulkUpdateRequest getRequest()
    {
        return request;
    }

    public void setRequest(BulkUpdateRequest request)
    {
        this.request = request;
    }

    public BulkUpdateRequest.BulkUpdateSummary getBulkUpdateSummary()
    {
        return bulkUpdateSummary;
    }

    public String getChannelName()
    {
        return request.contentChannel().name(activeLocaleCode);
    }
    public boolean hasWorkflowInRequestContentChannel()
    {
            return request.contentChannel().hasWorkflow();
    }
    public String getRequestType()
    {
        // Maps the stored request type number to its `BulkUpdateAction` constant and returns that
        // constant's `toString`.
        return BulkUpdateAction.getEnum(request.requestTypeNum().intValue()).toString();
    }


    public String getLocalizedRequestTypeLocalized()
    {
        // Builds the resource key from the action's `toString`; for example, PUBLISH looks up
        // `BULKUPDATE_ACTION_PUBLISH`.
        return getLocalizedResource("BULKUPDATE_ACTION_"+BulkUpdateAction.getEnum(request.requestTypeNum().intValue()).toString());
    }

    public String getLocalizedRequestStatus()
    {
        // Builds the key the same way from the request state, as `BULKUPDATE_REQUEST_STATE_` plus
        // the state's `toString`.
        return getLocalizedResource("BULKUPDATE_REQUEST_STATE_"+request.requestState().toString());
    }

   /**
    * Returns labels positioned to match the parameter values. The single-value types get one
    * label, and CHANGECATEGORIES and CHANGEVIEWS get two, removed first and added second. Any
    * other type gets one empty string.
    */
   public String[] getLocalizedRequestParameterLabels()
   {
       String[] labels = null;

       switch (BulkUpdateAction.getEnum(request.requestTypeNum().intValue()))
        {
            case PUBLISH:
                labels = new String[] { getLocalizedLocaleLabel() };
                break;
            case UNPUBLISH:
                labels = new String[] { getLocalizedLocaleLabel() };
                break;
            case TRANSLATE:
                labels = new String[] { getLocalizedLocaleLabel() };
                break;
            case CHANGEOWNER:
                labels = new String[] { getLocalizedOwnerLabel() };
                break;
            case CHANGESTARTDATE:
                labels = new String[] { getLocalizedDisplayOnDateLabel() };
                break;
            case CHANGEENDDATE:
                labels = new String[] { getLocalizedRemoveOnDateLabel() };
                break;
            case CHANGECATEGORIES:

                // This order matches the removed and added getters that supply the values for
                // these two labels.
                labels = new String[] { getLocalizedCategoriesRemovedLabel(),getLocalizedCategoriesAddedLabel() };
                break;
            case CHANGEVIEWS:
                labels = new String[] { getLocalizedViewRemovedLabel(),getLocalizedViewAddedLabel() };
                break;

            default:
                labels= new String[] { "" };
                break;
        }

        return labels;
   }
   /**
    * Copies the parsed list into a plain array. The result is null when parsing failed or found
    * nothing. For CHANGECATEGORIES and CHANGEVIEWS the parsed list is always left empty, so this
    * returns null and the names must be read from the category and view getters.
    */
   public String[] getRequestParameterValues()
   {
       String[] parameterValues= null;
       NSArray<String> params = requestParametersValues();

                if (params != null && !params.isEmpty())
                {
                    parameterValues = new String[params.size()];
                    for (int i =0; i<params.size(); i++)
                    {
                        parameterValues[i]=params.objectAtIndex(i);
                    }
                }


        return parameterValues;
   }
    /**
     * Parses `parameterXML` with the parameter class that matches the request type. The parsed
     * list is returned for display, and the category, view and bypass fields are filled along the
     * way.
     */
    private  NSArray<String> requestParametersValues()
    {

		NSArray<String> parameters = null;
        // Any exception is logged and swallowed. The method then returns whatever `parameters`
        // held when the failure happened, for example null if `fromXML` threw.
        try
        {
            switch (BulkUpdateAction.getEnum(request.requestTypeNum().intValue()))
            {
                case PUBLISH:
                    BulkPublishParameters publishParameters = BulkPublishParameters.fromXML(request.parameterXML());
                    // PUBLISH, UNPUBLISH and TRANSLATE show their locale IDs as stored, one value
                    // per locale.
                    parameters = publishParameters.getLocaleIDs();
                    break;
                case UNPUBLISH:

                    BulkUnpublishParameters unpublishParameters = BulkUnpublishParameters.fromXML(request.parameterXML());
                    parameters = unpublishParameters.getLocaleIDs();
                    break;
                case TRANSLATE:

                    BulkTranslateParameters translateParameters = BulkTranslateParameters.fromXML(request.parameterXML());
                    parameters = translateParameters.getLocaleIDs();
                    break;
                case CHANGEOWNER:

                    BulkChangeOwnerParameters changeOwnerParameters = BulkChangeOwnerParameters.fromXML(request.parameterXML());
                    // A one-element list holding the new owner's user name.
                    parameters = new NSMutableArray<String>();
                    parameters.add(changeOwnerParameters.getUserName());
                    break;
                case CHANGESTARTDATE:

                    BulkChangeDateParameters changeStartDateParameters = BulkChangeDateParameters.fromXML(request.parameterXML());
                    parameters = new NSMutableArray<String>();
                    // The single timestamp is shown formatted with the active locale's pattern.
                    parameters.add(DateTimeUtils.formatDate(changeStartDateParameters.getTimestamp(), activeLocaleDateTimeFormat));
                    // The bypass option applies only when the channel has workflow; the bypass
                    // choice itself comes from the stored parameters.
                    applyIsBypassWorkflowAndPublish = hasWorkflowInRequestContentChannel();
                    isBypassWorkflowAndPublish = changeStartDateParameters.isBypassWorkflowAndPublish();
                    break;
                case CHANGEENDDATE:

                    BulkChangeDateParameters changeEndDateParameters = BulkChangeDateParameters.fromXML(request.parameterXML());

                    parameters = new NSMutableArray<String>();
                    parameters.add(DateTimeUtils.formatDate(changeEndDateParameters.getTimestamp(), activeLocaleDateTimeFormat));
                    applyIsBypassWorkflowAndPublish = hasWorkflowInRequestContentChannel();
                    isBypassWorkflowAndPublish = changeEndDateParameters.isBypassWorkflowAndPublish();
                    break;
                case CHANGECATEGORIES:

                    BulkChangeCategoriesParameters changeCategoriesParameters = BulkChangeCategoriesParameters.fromXML(request.parameterXML());

                    parameters = new NSMutableArray<String>();
                    // Resolves the removed category GUIDs to tags in the editing context, then
                    // collects each tag's name in the active locale.
                    NSArray<Tag> removedCategories = Tag.forGUIDs(editingContext, changeCategoriesParameters.getCategoryIDsToRemove());

                    // Stays null when no tags resolve, so the setter below leaves the
                    // removed-category array untouched.
                    NSArray<String> removedCategoryStrings = null;
                    if (removedCategories != null && !removedCategories.isEmpty())
                    {
                        removedCategoryStrings = new NSMutableArray<String>();
                        for (Tag category : removedCategories)
                        {
                            removedCategoryStrings.add(category.name(activeLocaleCode));
                        }

                    }

                    NSArray<Tag> addedCategories = Tag.forGUIDs(editingContext, changeCategoriesParameters.getCategoryIDsToAdd());
                    NSArray<String> addedCategoryStrings = null;

                    if (addedCategories != null && !addedCategories.isEmpty())
                    {
                        addedCategoryStrings = new NSMutableArray<String>();
                        for (Tag category : addedCategories)
                        {
                            addedCategoryStrings.add(category.name(activeLocaleCode));
                        }

                    }
                    // `parameters` remains an empty list here; the category names reach callers
                    // only through the two category arrays.
                    setCategoryParameterValues(removedCategoryStrings,addedCategoryStrings);
                    applyIsBypassWorkflowAndPublish = hasWorkflowInRequestContentChannel();
                    isBypassWorkflowAndPublish = changeCategoriesParameters.isBypassWorkflowAndPublish();
                    break;
                case CHANGEVIEWS:

                    BulkChangeViewsParameters changeViewsParameters = BulkChangeViewsParameters.fromXML(request.parameterXML());

                    parameters = new NSMutableArray<String>();
                    // Resolves view GUIDs to `Site` objects in the same way as categories, keeping
                    // removed and added names apart.
                    NSArray<Site> removedViews = Site.forGUIDs(editingContext, changeViewsParameters.getViewIDsToRemove());
                    NSArray<String> removedViewNames = null;
                    if (removedViews != null && !removedViews.isEmpty())
                    {
                        removedViewNames = new NSMutableArray<String>();
                        for (Site view : removedViews)
                        {
                            removedViewNames.add(view.name(activeLocaleCode));
                        }
                    }

                    NSArray<Site> addedViews = Site.forGUIDs(editingContext, changeViewsParameters.getViewIDsToAdd());
                    NSArray<String> addedViewNames =null;
                    if (addedViews != null && !addedViews.isEmpty())
                    {
                        addedViewNames = new NSMutableArray<String>();
                        for (Site view : addedViews)
                        {
                            addedViewNames.add(view.name(activeLocaleCode));
                        }
                    }
                    // As with categories, the returned list stays empty and the names go into the
                    // view arrays.
                    setViewParameterValues(removedViewNames,addedViewNames);
                    applyIsBypassWorkflowAndPublish = hasWorkflowInRequestContentChannel();
                    isBypassWorkflowAndPublish = changeViewsParameters.isBypassWorkflowAndPublish();
                    break;
                default:
                    break;
            }
        }
        catch(Exception e)
        {
            BulkUpdateRequestWrapper.logger.error("Request Parameter Values could not be retrieved for request, " + request.guid(), e);
        }

        return parameters;
    }

    /**
     * Null lists are skipped, so a side with no resolved views keeps its earlier array value.
     */
    private void setViewParameterValues(NSArray<String> removedViews,NSArray<String> addedViews)
    {

        if(removedViews!=null)
        setViewRemovedParameterValue(removedViews);
        if(addedViews!=null)
        setViewAddedParameterValue(addedViews);
    }

    /**
     * Copies the list element by element into a new array that replaces the field; an empty list
     * leaves the field unchanged.
     */
    private void setViewRemovedParameterValue(NSArray<String> removedViews)
    {
        if (removedViews != null && !removedViews.isEmpty())
        {
            removedViewValue = new String[removedViews.size()];
            for (int i = 0; i < removedViews.size(); i++)
            {
                removedViewValue[i] = removedViews.objectAtIndex(i);
            }
        }
    }

    private void setViewAddedParameterValue(NSArray<String> addedViews)
    {
        if (addedViews != null && !addedViews.isEmpty())
        {
            addedViewValue = new String[addedViews.size()];
            for (int i = 0; i < addedViews.size(); i++)
            {
                addedViewValue[i] = addedViews.objectAtIndex(i);
            }
        }

    }

    /**
     * Same null handling as for views: only a non-null side replaces its array.
     */
    private void setCategoryParameterValues(NSArray<String> removedCategories, NSArray<String> addedCategories)
    {
        if(removedCategories != null)
            setCategoryRemovedParameterValues(removedCategories);
        if(addedCategories != null)
            setCategoryAddedParameterValues(addedCategories);

    }


        private void setCategoryRemovedParameterValues(NSArray<String> removedCategories)
        {
            if (removedCategories != null && !removedCategories.isEmpty())
            {
                removedCategoryValue = new String[removedCategories.size()];
                for (int i = 0; i < removedCategories.size(); i++)
                {
                    removedCategoryValue[i] = removedCategories.objectAtIndex(i);
                }
            }
        }
        private void setCategoryAddedParameterValues(NSArray<String> addedCategories)
        {
            if (addedCategories != null && !addedCategories.isEmpty())
            {
                addedCategoryValue = new String[addedCategories.size()];
                for (int i = 0; i < addedCategories.size(); i++)
                {
                    addedCategoryValue[i] = addedCategories.objectAtIndex(i);
                }
            }
        }
        /**
         * The four getters below return null until a matching non-empty name list has been stored.
         */
        public String[] getCategoryRemovedParameterValues()
        {
            return removedCategoryValue;
        }

    public String[] getCategoryAddedParameterValues()
    {
        return addedCategoryValue;
    }
    public String [] getViewsRemovedParameterValues ()
            {

                return removedViewValue;
                }
    public String [] getViewsAddedParameterValues ()
            {

                return addedViewValue;
                }


    /**
     * Meaningful only after `getRequestParameterValues` has run for a date, category or view
     * request.
     */
    public boolean getIsBypassWorflowAndPublish()
    {
        return isBypassWorkflowAndPublish;
    }
    /**
     * True only when the request's channel has workflow and the request type is one of those that
     * read the flag.
     */
    public boolean getApplyIsBypassWorkflowAndPublish()
    {

        return applyIsBypassWorkflowAndPublish;
    }

    public String getNumDocProcessed()
    {
        // Reports the summary's processed total as stored, with no per-locale additions.
        return bulkUpdateSummary.getNumProcessed().toString();
    }

    /**
     * Adds one column of every locale counter row to the summary's skip count: column 1 for
     * non-PUBLISH requests and column 3 for PUBLISH. For example, 2 skips and two rows with column
     * 1 values of 3 and 4 give "9" for a CHANGEOWNER request.
     */
    public String getNumDocSkipped()
    {
        int count = bulkUpdateSummary.getNumSkips();
        // Null means there are no per-locale counts, so only the summary skip count is returned.
        Integer[][] localeCounters = bulkUpdateSummary.getLocaleCounters();

        if (localeCounters != null)
        {
            if (!BulkUpdateAction.getEnum(request.requestTypeNum().intValue()).equals(BulkUpdateAction.PUBLISH))
            {
                for (int i = 0; i < localeCounters.length; i++)
                {
                    count += localeCounters[i][1].intValue();
                }
            }
            else
            {
                for (int i = 0; i < localeCounters.length; i++)
                {
                    count += localeCounters[i][3].intValue();
                }
            }
        }
        return Integer.toString(count);
    }

    public String getNumDocErrors()
    {
        // Only PUBLISH adds per-locale errors from column 4 of each row; every other type reports
        // the summary error count alone.
        int count = bulkUpdateSummary.getNumErrors();

        if (BulkUpdateAction.getEnum(request.requestTypeNum().intValue()).equals(BulkUpdateAction.PUBLISH))
        {
            Integer[][] localeCounters = bulkUpdateSummary.getLocaleCounters();

            if (localeCounters != null)
            {
                for (int i = 0; i < localeCounters.length; i++)
                {
                    count += localeCounters[i][4].intValue();
                }
            }
        }
        return Integer.toString(count);
    }

    public int getNumDocSelected()
    {
        // The selected count is multiplied by the number of locale rows plus one, or by 1 when
        // there are no rows. For example, 10 selected with 2 rows gives 30.
        int multiplier = (bulkUpdateSummary.getLocaleCounters() != null ? bulkUpdateSummary.getLocaleCounters().length+1 : 1);

        return multiplier *bulkUpdateSummary.getNumSelected().intValue();
    }

    /**
     * For non-PUBLISH requests, adds column 0 of every locale row to the updated count.
     */
    public String getNumDocUpdated()
    {
        int count = bulkUpdateSummary.getNumUpdated();
        Integer[][] localeCounters = bulkUpdateSummary.getLocaleCounters();

        if (localeCounters != null)
        {
            if (!BulkUpdateAction.getEnum(request.requestTypeNum().intValue()).equals(BulkUpdateAction.PUBLISH))
            {
                for (int i = 0; i < localeCounters.length; i++)
                {
                    count += localeCounters[i][0].intValue();
                }
            }

            else
            {
                // For PUBLISH with locale rows, the updated count is discarded and rebuilt as live
                // + pending + expired publishes plus columns 0 to 2 of every row. For example, 5 +
                // 1 + 0 plus one row of 2, 1, 0 gives "9". PUBLISH without rows returns the plain
                // updated count.
                count = bulkUpdateSummary.getNumPublishedLive();
                count += bulkUpdateSummary.getNumPublishedPending().intValue();
                count += bulkUpdateSummary.getNumPublishedExpired().intValue();
                for (int i = 0; i < localeCounters.length; i++)
                {
                    count += localeCounters[i][0].intValue();
                    count += localeCounters[i][1].intValue();
                    count += localeCounters[i][2].intValue();
                }
            }
        }
        return Integer.toString(count);
    }
    public String getLocalizedResource (String resourceSelector)
    {
        // All label and status text goes through this method, so it always follows the current
        // `activeLocaleCode`.
        return CVLocalizedResourceManager.getLocalizedResource(resourceSelector, activeLocaleCode);
    }
    public String activeLocaleDateTimeFormat()
    {
        return activeLocaleDateTimeFormat;
    }
    public String activeLocaleCode()
    {
        return activeLocaleCode;
    }
    /**
     * Unlike the constructor, this does not reject null. It changes the language of later lookups
     * only, not of names already stored in the arrays.
     */
    public void setActiveLocaleCode(String activeLocaleCode)
    {
        this.activeLocaleCode = activeLocaleCode;
    }
    public String getTotalTime()
    {
        // The total time text comes entirely from the request's own calculation.
        return this.request.calculateTotalTime();
    }

    public String getLocalizedReportSummarySectionLabel()
    {
        return getLocalizedResource (REPORT_SUMMARY_SECTION_HEADER);
    }

    public String getLocalizedDocumentsUpdatedLabel()
    {
        return getLocalizedResource (DOCUMENTS_UPDATED);
    }

    public String getLocalizedPageTitleLabel()
    {
        return getLocalizedResource (PAGE_TITLE);
    }

    public String getLocalizedStatusLabel()
    {
        return getLocalizedResource (STATUS);
    }

    public String getLocalizedChannelLabel()
    {
        return getLocalizedResource (CHANNEL);
    }

    public String getLocalizedRequestTypLabel()
    {
        return getLocalizedResource (REQUEST_TYPE);
    }

    public String getLocalizedRequestedByLabel()
    {
        return getLocalizedResource (REQUESTED_BY);
    }

    public String getLocalizedStartDateLabel()
    {
        return getLocalizedResource (START_DATE);
    }

    public String getLocalizedTotalTimeToCompleteLabel()
    {
        return getLocalizedResource (TOTAL_TIME_TO_COMPLETE);
    }

    /**
     * The completion-date label is served under the end-date name.
     */
    public String getLocalizedEndDateLabel()
    {
        return getLocalizedResource (COMPLETION_DATE);
    }

    public String getLocalizedLocaleLabel()
    {
        return getLocalizedResource (LOCALES);
    }

    public String getLocalizedDocumentsSkippedLabel()
    {
        return getLocalizedResource (DOCUMENTS_SKIPPED);
    }

    public String getLocalizedDocumentsToProcessLabel()
    {
        return getLocalizedResource (DOCUMENTS_PROCESSED);
    }

    public String getLocalizedNumberOfErrors()
    {
        return getLocalizedResource (NUMBER_OF_ERRORS);
    }
    /**
     * Uses the same key as `getLocalizedBypassworflowAndPublishLabel`, so both return the same
     * text.
     */
    public String getLocalizedByPassWorkLabel()
        {
            return getLocalizedResource (BYPASS_WORKFLOW_AND_PUBLISH);
        }

    public String getLocalizedVersionLabel()
    {
        return getLocalizedResource (VERSION);
    }
    public String getLocalizedMasterIdentifierLabel()
    {
        return getLocalizedResource (MASTER_INDENTIFIER);
    }

    /**
     * Reuses the CHANGEOWNER action's key, the same key `getLocalizedRequestTypeLocalized` builds
     * for that action, so the owner parameter label reads the same as the action name.
     */
    public String getLocalizedOwnerLabel()
    {
        return getLocalizedResource (CHANGE_OWNER);
    }

    public String getLocalizedRequestParameterHeadingLabel()
    {
        return getLocalizedResource (REQUEST_PARAMETERS);
    }
    public String getLocalizedWorlflowLabel()
        {
            return getLocalizedResource (WORKFLOW);
        }
    /**
     * The view and category labels below feed the two-element arrays from
     * `getLocalizedRequestParameterLabels`.
     */
    public String getLocalizedViewAddedLabel()
    {
        return getLocalizedResource(VIEWS_ADDED);
    }
    public String getLocalizedViewRemovedLabel()
    {
        return getLocalizedResource(VIEWS_REMOVED);
    }

    public String getLocalizedCategoriesAddedLabel()
    {
        return getLocalizedResource(CATEGORIES_ADDED);
    }
    public String getLocalizedCategoriesRemovedLabel()
        {
            return getLocalizedResource(CATEGORIES_REMOVED);
        }
    /**
     * Serves as the parameter label for CHANGESTARTDATE requests.
     */
    public String getLocalizedDisplayOnDateLabel()
        {
            return getLocalizedResource(DISPLAY_ON_DATE);
        }
    /**
     * Serves as the parameter label for CHANGEENDDATE requests.
     */
    public String getLocalizedRemoveOnDateLabel()
        {
            return getLocalizedResource(REMOVE_ON_DATE);
        }
    public String getLocalizedBypassworflowAndPublishLabel()
        {
            return getLocalizedResource(BYPASS_WORKFLOW_AND_PUBLISH);
        }

}
