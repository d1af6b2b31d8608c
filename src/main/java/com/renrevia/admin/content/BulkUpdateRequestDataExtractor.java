/*
 * Builds a two-column bulk update report from one wrapper: an array of localized header labels and
 * a matching array of values, meant to be read side by side row by row. The first call to
 * getColumnHeaders or getData runs init, which fills both arrays at once and caches them in
 * fields, so later calls return the same arrays. Which sections appear depends on the request type
 * read from the wrapper in the constructor and compared case-insensitively with BulkUpdateAction
 * names. Dates are formatted with the wrapper's active locale date-time format.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.services.batchjobs.BulkUpdateAction;
import com.renrevia.services.spreadsheet.IDataExtractor;
import com.webobjects.foundation.NSTimestamp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class BulkUpdateRequestDataExtractor implements IDataExtractor<BulkUpdateRequestWrapper>
{
    /**
     * Matches runs of slashes, colons and whitespace; asFileName turns each run into one
     * underscore, so "x / y:z" becomes "x_y_z".
     */
    private static Pattern DATE_TO_FILENAME_RX = Pattern.compile( "[/:\\s]+" );

    private BulkUpdateRequestWrapper wrapper;
    /**
     * Stays empty when no wrapper is given, so it matches none of the action names compared in
     * init.
     */
    private String requestType = "";
    /**
     * Both arrays are null until init fills them together; by construction they have the same
     * length when the wrapper's parameter labels and values match in count.
     */
    private String[] allHeaders;
    private String[] allData;

    /**
     * The request type is read once here, so a later change to the wrapper's type is not seen by
     * init.
     */
    public BulkUpdateRequestDataExtractor(BulkUpdateRequestWrapper wrapper)
    {
        this.wrapper = wrapper;
        if (wrapper != null)
            requestType = wrapper.getRequestType();
    }

    public String getReportSummaryPageTitle()
    {
        return this.wrapper.getLocalizedPageTitleLabel();
    }

    /**
     * The ten labels are in the same order as the ten values in init's summary section; reordering
     * one list means reordering the other.
     */
    public String[] getReportSummaryHeaders()
    {
        String[] summaryHeaders = { this.wrapper.getLocalizedRequestTypLabel(),
            this.wrapper.getLocalizedRequestedByLabel(),
            this.wrapper.getLocalizedStartDateLabel(),
            this.wrapper.getLocalizedEndDateLabel(),
            this.wrapper.getLocalizedTotalTimeToCompleteLabel(),
            this.wrapper.getLocalizedStatusLabel(),
            this.wrapper.getLocalizedDocumentsToProcessLabel(),
            this.wrapper.getLocalizedDocumentsUpdatedLabel(),
            this.wrapper.getLocalizedDocumentsSkippedLabel(),
            this.wrapper.getLocalizedNumberOfErrors() };
        return summaryHeaders;
    }

    public String getChannelReportHeaders()
    {
        // Copies the label into a new String object; a null label throws NullPointerException
        // here.
        String channel = new String(this.wrapper.getLocalizedChannelLabel());
        return channel;
    }

    public String getReportRequestParameterHeader()
    {
        String requestParameter = new String(this.wrapper.getLocalizedRequestParameterHeadingLabel());
        return requestParameter;
    }

    public String getWorkflowBypassHeader()
    {
        String bypassWorkflow = new String(this.wrapper.getLocalizedByPassWorkLabel());
        return bypassWorkflow;
    }

    public String getLocalesHeader()
    {
        String localeList = new String(this.wrapper.getLocalizedLocaleLabel());
        return localeList;
    }

    public String getPageTitle()
    {
        return this.wrapper.getLocalizedPageTitleLabel();
    }

    /**
     * Formats the timestamp with the locale pattern first, then replaces its separators so the
     * text can be used in a file name.
     */
    String asFileName( NSTimestamp dateTime )
    {
        String formatted = formatDateTime( dateTime );
        return asFileName( formatted );
    }

    String asFileName( String value )
    {
        return DATE_TO_FILENAME_RX.matcher( value ).replaceAll( "_" );
    }

    String formatDateTime( NSTimestamp dateTime )
    {
        return StringUtils.nullAsBlank( DateTimeUtils.formatNullableTimeStamp( dateTime,
            wrapper.activeLocaleDateTimeFormat() ) );
    }

    /**
     * Turns the checked CVDataFormatException into an unchecked IllegalArgumentException that
     * names the value and the pattern, and returns "" in place of a null result.
     */
    public static String formatNullableTimeStamp( NSTimestamp dateTime, String formatStr )
    {
        String result = "";
        try
        {
            result = DateTimeUtils.formatDate( dateTime, formatStr );
        }
        catch ( CVDataFormatException e )
        {
            throw new IllegalArgumentException( "ERROR: Cannot format NSTimestamp: [" + dateTime
                    + "] with format: [" + formatStr + "]" );
        }
        if ( result == null )
        {
            result = "";
        }
        return result;
    }

    /**
     * Either this method or getData may trigger init; whichever comes first builds both arrays.
     */
    public String[] getColumnHeaders()
    {
        if ( this.allHeaders == null )
        {
            init();
        }
        return this.allHeaders;
    }

    // Builds the header and data entries together so both stay aligned.
    private void init()
    {
        // Values appear in the same order as the labels from getReportSummaryHeaders.
        String[] reportSummaryValueSection = { this.wrapper.getLocalizedRequestTypeLocalized(),
            this.wrapper.getRequest().requestorFullName(),
            formatDateTime( this.wrapper.getRequest().dateAdded() ),
            formatDateTime( this.wrapper.getRequest().dateCompleted() ),
            this.wrapper.getTotalTime(), this.wrapper.getLocalizedRequestStatus(),
            this.wrapper.getNumDocProcessed(), this.wrapper.getNumDocUpdated(),
            this.wrapper.getNumDocSkipped(), this.wrapper.getNumDocErrors() };


        String channelNameValueSection = this.wrapper.getChannelName();
        // Stays null for a request type equal to "DELETE" ignoring case; it is only read in the
        // publish, unpublish and translate section below.
        String[] requestedParametersValueSection = null;

        if ( !requestType.equalsIgnoreCase( "DELETE" ) )
        {
            requestedParametersValueSection = this.wrapper.getRequestParameterValues();
        }

        List<String> allData = new ArrayList<String>();
        // Two blank value rows sit opposite the leading blank header and the summary section
        // label.
        allData.add( "" );
        allData.add( "" );
        addAll( allData, reportSummaryValueSection );
        allData.add( "" );
        allData.add( channelNameValueSection );

        // The parameter section is shown for every type except delete, publish, unpublish and
        // translate, and the same test guards the header side below.
        if ( !requestType.equalsIgnoreCase( BulkUpdateAction.DELETE.toString() )
                && !requestType.equalsIgnoreCase( BulkUpdateAction.PUBLISH.toString() )
                && !requestType.equalsIgnoreCase( BulkUpdateAction.UNPUBLISH.toString() )
                && !requestType.equalsIgnoreCase( BulkUpdateAction.TRANSLATE.toString() ) )
        {
            // One blank row for spacing and one opposite the request parameter heading.
            allData.add( "" );
            allData.add( "" );
            if ( requestType.equalsIgnoreCase( BulkUpdateAction.CHANGECATEGORIES.toString() ) )
            {

                // This blank value sits on the "categories removed" label row, and each removed
                // value then gets a row whose header is blank; with two removed and one added the
                // values run "", r1, r2, "", a1 against headers removed, "", "", added, "".
                allData.add( "" );
                if ( wrapper.getCategoryRemovedParameterValues() != null
                        && wrapper.getCategoryRemovedParameterValues().length > 0 )
                {
                    addAll( allData, wrapper.getCategoryRemovedParameterValues() );
                }

                allData.add( "" );
                if ( wrapper.getCategoryAddedParameterValues() != null
                        && wrapper.getCategoryAddedParameterValues().length > 0 )
                {
                    addAll( allData, wrapper.getCategoryAddedParameterValues() );
                }

            }
            else if ( requestType.equalsIgnoreCase( BulkUpdateAction.CHANGEVIEWS.toString() ) )
            {
                // Same layout as the category branch: a blank row opposite each label, then one
                // row per view value.
                allData.add( "" );
                if ( wrapper.getViewsRemovedParameterValues() != null
                        && wrapper.getViewsRemovedParameterValues().length > 0 )
                {
                    addAll( allData, wrapper.getViewsRemovedParameterValues() );
                }

                allData.add( "" );
                if ( wrapper.getViewsAddedParameterValues() != null
                        && wrapper.getViewsAddedParameterValues().length > 0 )
                {
                    addAll( allData, wrapper.getViewsAddedParameterValues() );
                }
            }
            else
            {
                // Values pair with the labels added at the same point in the header list, so the
                // two arrays must have equal length or later rows shift; a null array throws
                // NullPointerException in addAll.
                addAll( allData, wrapper.getRequestParameterValues() );
            }
        }
        // For these types the parameter values are locales, listed under one label with blank
        // headers beside the later entries.
        if ( requestType.equalsIgnoreCase( BulkUpdateAction.PUBLISH.toString() )
                || requestType.equalsIgnoreCase( BulkUpdateAction.UNPUBLISH.toString() )
                || requestType.equalsIgnoreCase( BulkUpdateAction.TRANSLATE.toString() ) )
        {
            allData.add( "" );
            allData.add( "" );
            if ( requestedParametersValueSection != null
                    && requestedParametersValueSection.length > 0 )
            {
                addAll( allData, requestedParametersValueSection );
            }
        }
        // The row is added only when the wrapper says the bypass option applies; its value is the
        // localized yes or no text.
        if ( wrapper.getApplyIsBypassWorkflowAndPublish() )
        {
            allData.add( "" );
            if ( wrapper.getIsBypassWorflowAndPublish() )
            {
                allData.add( wrapper.getLocalizedResource( "SITEWIDE_YES" ) );
            }
            else
            {
                allData.add( wrapper.getLocalizedResource( "SITEWIDE_NO" ) );
            }
        }
        // The trailing blank row pairs with the final blank header.
        allData.add( "" );

        // Headers are added in exactly the order of the data rows above, so every label lands on
        // the same index as its value.
        List<String> allHeaders = new ArrayList<String>();
        allHeaders.add( "" );
        allHeaders.add( wrapper.getLocalizedReportSummarySectionLabel() );
        addAll( allHeaders, getReportSummaryHeaders() );
        allHeaders.add( "" );
        allHeaders.add( wrapper.getLocalizedChannelLabel() );
        if ( !requestType.equalsIgnoreCase( BulkUpdateAction.DELETE.toString() )
                && !requestType.equalsIgnoreCase( BulkUpdateAction.PUBLISH.toString() )
                && !requestType.equalsIgnoreCase( BulkUpdateAction.UNPUBLISH.toString() )
                && !requestType.equalsIgnoreCase( BulkUpdateAction.TRANSLATE.toString() ) )
        {
            allHeaders.add( "" );
            allHeaders.add( wrapper.getLocalizedRequestParameterHeadingLabel() );
            if ( requestType.equalsIgnoreCase( BulkUpdateAction.CHANGECATEGORIES.toString() ) )
            {
                allHeaders.add( wrapper.getLocalizedCategoriesRemovedLabel() );
                if ( wrapper.getCategoryRemovedParameterValues() != null
                        && wrapper.getCategoryRemovedParameterValues().length > 0 )
                {
                    addBlankRows( allHeaders, wrapper.getCategoryRemovedParameterValues().length );
                }
                allHeaders.add( wrapper.getLocalizedCategoriesAddedLabel() );
                if ( wrapper.getCategoryAddedParameterValues() != null
                        && wrapper.getCategoryAddedParameterValues().length > 0 )
                {
                    addBlankRows( allHeaders, wrapper.getCategoryAddedParameterValues().length );
                }
            }
            else if ( requestType.equalsIgnoreCase( BulkUpdateAction.CHANGEVIEWS.toString() ) )
            {
                allHeaders.add( wrapper.getLocalizedViewRemovedLabel() );
                if ( wrapper.getViewsRemovedParameterValues() != null
                        && wrapper.getViewsRemovedParameterValues().length > 0 )
                {
                    addBlankRows( allHeaders, wrapper.getViewsRemovedParameterValues().length );
                }
                allHeaders.add( wrapper.getLocalizedViewAddedLabel() );
                if ( wrapper.getViewsAddedParameterValues() != null
                        && wrapper.getViewsAddedParameterValues().length > 0 )
                {
                    addBlankRows( allHeaders, wrapper.getViewsAddedParameterValues().length );
                }
            }
            else
            {
                addAll( allHeaders, wrapper.getLocalizedRequestParameterLabels() );
            }
        }
        if ( requestType.equalsIgnoreCase( BulkUpdateAction.PUBLISH.toString() )
                || requestType.equalsIgnoreCase( BulkUpdateAction.UNPUBLISH.toString() )
                || requestType.equalsIgnoreCase( BulkUpdateAction.TRANSLATE.toString() ) )
        {
            allHeaders.add( "" );
            allHeaders.add( wrapper.getLocalizedLocaleLabel() );
            if ( requestedParametersValueSection != null
                    && requestedParametersValueSection.length > 0 )
            {
                addBlankRows( allHeaders, requestedParametersValueSection.length );
            }
        }

        if ( wrapper.getApplyIsBypassWorkflowAndPublish() )
        {
            allHeaders.add( "" );
            allHeaders.add( wrapper.getLocalizedBypassworflowAndPublishLabel() );
        }
        allHeaders.add( "" );
        // The empty array only tells toArray the element type; since its length is zero, toArray
        // returns a new array of the right size for each list.
        String[] stringArray = new String[] {};
        this.allHeaders = allHeaders.toArray( stringArray );
        this.allData = allData.toArray( stringArray );
    }

    /**
     * Pads the header list with one blank per value so the next label lines up with the next value
     * group.
     */
    private static void addBlankRows( List<String> list, int numRowsToAdd )
    {
        for ( int i = 0; i < numRowsToAdd; i++ )
        {
            list.add( "" );
        }
    }

    /**
     * Iterating a null array throws NullPointerException, so callers check for null where the
     * value may be missing.
     */
    private static void addAll( List<String> list, String[] array )
    {
        for ( String item : array )
        {
            list.add( item );
        }
    }

    /**
     * Compares by identity, not equals: the cached arrays were built from this exact wrapper, so
     * any other instance is rejected.
     */
    @Override
    public String[] getData( BulkUpdateRequestWrapper request )
    {
        if ( request != this.wrapper )
        {
            throw new IllegalArgumentException( "ERROR: Cannot handle this!" );
        }
        else
        {
            return getData();
        }
    }

    /**
     * Builds on first use, like getColumnHeaders, and returns the cached array, not a copy.
     */
    private String[] getData()
    {
        if ( this.allData == null )
        {
            init();
        }
        return this.allData;
    }

}
